/*
 * The player-controlled hero entity. Each frame, update reads InputState, runs an action state
 * machine (idle, walk, attack, hurt, jump, crouch, landing, spell cast, a scripted pause and free
 * four-way movement), then moves with collision and clamps to the camera. Inventory lives in two
 * Hashtables keyed by the decimal string of an item id: equippedItems and bagItems. Equipping adds
 * an item's stat deltas into the shared stats array and clamps them, and unequipping subtracts
 * them. Combo, spawn-timer and double-jump state are static, so every HeroScene instance shares
 * them. draw renders the sprite and its overlay effects, and onTouch turns screen taps into key
 * presses.
 */
package unnamed;

import game.CGame;
import game.CMIDlet;
import game.Equipment;
import game.DebugFlags;
import game.IoUtil;
import game.MenuController;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HeroScene extends Entity implements ActionIds
{
    /**
     * Set in action 4 once the first death animation reports flag 4. tryRevive clears it after a
     * successful revive.
     */
    public boolean pendingRevive;
    // Set on jump, drop or fall; cleared on landing and by startAction.
    private boolean inAir;
    /**
     * Cycles through 0..6. update raises stat 2 by one on the update where it lands on 6.
     */
    private byte regenTick = 0;
    
    /**
     * Scratch reference used only by recordSpritePosition to rotate the two ghostSprites entries.
     */
    private ImageSprite previousSprite;
    /**
     * Created lazily in draw while showCastEffect is set, and dropped once its animation raises
     * flag 4, so the next cast builds a fresh sprite.
     */
    private ImageSprite castEffect;
    /**
     * Same lifecycle as castEffect, driven by showCriticalEffect and using animation 4 of slot 8.
     */
    private ImageSprite criticalEffect;
    
    /**
     * Obtained from sprite.animRef.getSuitInfo() and passed to sprite.draw. equipItem overwrites
     * element 0 with the suit number shifted left by 8 bits.
     */
    private short[] suitInfo;
    /**
     * Static countdown in frames. Action 13 sets it to spellData[..][7] << 3, and update fires a
     * volley each time the decremented value is a multiple of 8. reset stores -1, which fails the
     * > 0 test and stops volleys. Example: a table value of 3 gives 24, and volleys fire as the
     * timer reaches 16, 8 and 0, which is three volleys.
     */
    private static short spawnTimer = 0;
    
    /**
     * Fall height in 16-pixel tiles that selects the heavy landing animation. 7 tiles is 112
     * pixels, which is 28672 in the 8.8 fixed-point positions.
     */
    private static byte heavyLandingTiles = 7;

    /**
     * Held as a long. addGold copies it into stats[14] only while it stays within 30000.
     */
    public long gold = 0L;

    /**
     * Equipment added through addEquipment, keyed by String.valueOf of the serial id that method
     * assigns. equipItem, unequipItem and removeItem look items up here.
     */
    public Hashtable equippedItems = new Hashtable();

    /**
     * Consumables and other bag items keyed by String.valueOf(getId()). The count helpers build
     * keys as index | 0x1000, so index 0 maps to key "4096".
     */
    public Hashtable bagItems = new Hashtable();

    /**
     * Two spell slots. Key 512 casts slot 0 and key 256 casts slot 1. Both slots are rebuilt with
     * defaults by changeForm and by the form toggle in update.
     */
    public Equipment spells[] = new Equipment[2];

    /**
     * Filled by changeForm with the same defaults as spells whenever either spell slot is empty,
     * and replaced by empty arrays in resetInventory.
     */
    public Equipment spellsBackup[] = new Equipment[2];
    public Equipment spellsLocked[] = new Equipment[2];

    /**
     * Raised by a successful cast and lowered by draw when the effect animation ends.
     */
    private boolean showCastEffect = false;
    /**
     * 1 for a slot-0 cast and 0 for a slot-1 cast. draw adds 2 when the hero is not in form 0, so
     * the four combinations use animations 0 to 3 of slot 8.
     */
    private int castEffectVariant = 0;
    
    /**
     * Raised by applyAreaDamage on a critical hit and lowered by draw after the effect plays once.
     */
    private boolean showCriticalEffect = false;

    /**
     * The game canvas. onTouch injects key codes through its keyPressed.
     */
    private CGame cgame;
    
    /**
     * Frames left in which updateComboSelection may pick the next combo slot. resetCombo and
     * advanceCombo set it to 12, each frame in the window decrements it, and it becomes -1 once a
     * slot is picked, which stops selection until it is set to 12 again.
     */
    private int comboTimer;
    /**
     * Row per combo slot, column per step: the key mask that must be pressed or held to continue
     * that slot at that step. Every entry is currently 16384, the same key tryStartAttack checks.
     */
    private static int comboKeys[][] = {
    		{ 16384, 16384, 16384 }, 
    		{ 16384, 16384, 16384 }, 
    		{ 16384, 16384, 16384 } };
    /**
     * Animation played for each slot and step. Example: slot 0 plays 18, then 19, then 20. Each
     * row has three entries, so comboStep runs from 0 to 3.
     */
    private static int comboActions[][] = {
    		{ 18, 19, 20 }, 
    		{ 21, 22, 23 }, 
    		{ 24, 25, 26 } };
    /**
     * Evaluates to 3, the number of rows in comboKeys. The code assumes comboActions has at least
     * as many rows.
     */
    private static int comboSlotCount = comboKeys.length;
    
    /**
     * Step within the current combo row. resetCombo sets it to 0 and advanceCombo increments it.
     * Being static, it is shared by all instances.
     */
    private static byte comboStep;
    /**
     * One bit per combo slot that is still eligible. resetCombo sets it, and advanceCombo and
     * updateComboSelection clear bits.
     */
    private static int queuedMask;
    /**
     * Slot chosen by updateComboSelection, or -1 when none is chosen. advanceCombo consumes it and
     * sets it back to -1.
     */
    private static int queuedSlot;
    /**
     * Static, so it is shared across instances. handleLanding is the only place in this class that
     * clears it.
     */
    public static boolean doubleJumpUsed;
    
    /**
     * Next serial handed out by addEquipment. The value is taken modulo 32767 so it fits in a
     * short id.
     */
    public static int itemSerial = 1;
    /**
     * Not assigned in this class. startAction(10) compares posYFixed against it to choose between
     * the light and heavy landing animations.
     */
    public int jumpPeakY;
    
    public int ghostFrames;
    /**
     * Two-entry ring of trailing sprites. reset recreates both, and recordSpritePosition rotates
     * them so index 1 holds the newest pose.
     */
    private static ImageSprite ghostSprites[] = new ImageSprite[2];


    /**
     * Looks up bag key (short)(id | 0x1000), so id 5 reads key "4101", and returns that entry's
     * info[2] stack count, or 0 when absent. The potion keys 4096 to 4101 that update uses follow
     * the same scheme.
     */
    public final int countItemById(int id, int equipmentIndex)
    {
        Equipment equipment = (Equipment)bagItems.get(((short)(id | 0x1000)) + "");
        if (equipment == null)
            return 0;
        else
            return equipment.info[2];
    }
    
    // Forward (true) or backward (false) direction key, mirrored while state -2147483647 is set
    private int getDirKey(boolean forward)
    {
        // The XOR is evaluated before the conditional. With the state bit clear, forward gives 8
        // and backward gives 4; with the bit set the two swap.
        return hasState(-2147483647) ^ forward ? 8 : 4;
    }
    
    /**
     * forward != hasState(...) is the same XOR test as getDirKey, mapping to the diagonal jump
     * keys 64 and 32.
     */
    private int getDiagonalJumpKey(boolean forward)
    {
        return forward != hasState(-2147483647) ? 64 : 32;
    }

    /**
     * Applies an item already stored in equippedItems. The passed object only supplies the id, and
     * the stored entry with that id is used from then on. It returns false for a null item or when
     * hero level stats[19] is below the item's required level. Otherwise it maps the category to
     * stat slot 20 to 24, records the id there, adds the item's stat deltas, clamps, and for slot
     * 20 updates the suit.
     */
    public final boolean equipItem(Equipment equip) {
        
        boolean rslt = false;

        if (equip != null) {

            short equipID = equip.getId();

            Equipment storedEquip = (Equipment)equippedItems.get(String.valueOf(equipID));
        
            // storedEquip comes from equippedItems, so the item must have been added with
            // addEquipment beforehand. A null argument skips this block entirely.
            if (this.stats[19] < storedEquip.getRequiredLevel(2)) {
            
                System.out.println("putOnEquip()->equipID=" + equipID + ", heroLevel=" 
                    + this.stats[19] + ", equipLevel=" + storedEquip.getRequiredLevel(2) +
                    ",等级不够！无法穿");
            
            } else {
        
                int dressIndex;

                switch(storedEquip.getCategory()) {

                    case 0 : {
                
                        // Category 0 items also set stats[34] from their index: index 0 stores 0,
                        // index 1 stores 2, index 2 stores 1. Any other index leaves the stat as
                        // it was.
                        short equipDress = storedEquip.getIndex();
                
                        if (equipDress == 0) {

                            this.stats[34] = 0;

                        } else if (equipDress == 1) {

                            this.stats[34] = 2;

                        } else if (equipDress == 2) {

                            this.stats[34] = 1;
                        }
                
                        dressIndex = 20;
                        break;
                    }
            
                    case 1 :
                        dressIndex = 21;
                        break;

                    case 2 :
                        dressIndex = 22;
                        break;

                    case 3 :
                        dressIndex = 23;
                        break;

                    case 4 :
                        dressIndex = 24;
                        break;

                    default :
                        dressIndex = -1;
                        break;
                }

                // Only slot 20 takes off its previous item first, which subtracts that item's
                // deltas through unequipItem. For slots 21 to 24 the stored id is overwritten
                // directly.
                if (this.stats[dressIndex] != -1 && this.stats[dressIndex] != 0 && dressIndex == 20) {
            	
                    unequipItem(this.stats[dressIndex]);
                }
        
                this.stats[dressIndex] = equipID;

                short abilityList[] = storedEquip.getStats();

                // Delta index i adds to stats[i], so an item's stat array lines up with the hero's
                // stat layout from index 0. Zero entries are skipped.
                for (int i = 0; i < abilityList.length; i++) {
                
                    if (abilityList[i] != 0) {
        
                        this.stats[i] += abilityList[i];
        
                    }
                }

                // Runs after all deltas are added, so intermediate sums may leave range before
                // being clamped.
                clampStats();
        
                if (dressIndex == 20) {
        	
                    String changeSuit = storedEquip.getDetail();
            
                    if (changeSuit != null && changeSuit.length() > 0) {
            	
                        // The item detail is a decimal string whose thousands part is the suit
                        // number. Example: "3005" gives 3, and suitInfo[0] becomes 3 << 8 = 768.
                        int suitNO = Integer.parseInt(changeSuit) / 1000;

                        // Fetches suit data lazily when a form is loaded but suitInfo was never
                        // read. If it is still null afterwards, the suit change is skipped with a
                        // debug message.
                        if (this.suitInfo == null && this.animSetId != -1) {
                                    
                            this.suitInfo = this.sprite.animRef.getSuitInfo();
                        }
                
                        if (this.suitInfo == null) {

                            if (DebugFlags.debug) System.out.println("setSuit() -> suitInfo = null!!");

                        } else {

                            this.suitInfo[0] = (short)(suitNO << 8);
                        }
                    }
                }
        
                rslt = true;
            }
        }
        
        return rslt;
    }

    @Override
    public final void onFrameEnd()
    {
        // Walks the linked actor list starting at CGame.activeHead, following nextLinks until -1.
        for(int i = CGame.activeHead; i != -1; i = CGame.nextLinks[i])
        {
            Entity actor = CGame.actors[i];
            
            // Only actors carrying skill 32 are tested. For each one the hero runs canInteract
            // and, when that returns true, updateLinked.
            if(actor.hasSkill(32))
            {
                // The camera offset is added to horizontal velocity for the interaction test and
                // updateLinked, then taken off again.
                if(pendingVelX != 0)
                    velXFixed += pendingVelX;
                    
                // canInteract returns false only on its detach path. Every other path ends in
                // true, so updateLinked runs for almost every non-self actor with skill 32.
                if(actor != this && canInteract(actor))
                {
                    updateLinked();
                }
                
                if(pendingVelX != 0)
                    velXFixed -= pendingVelX;
            }
        }
    }

    /**
     * Switches the hero to another animation set. Scenes numbered below 2 ignore the call. It
     * fills default spells when either slot is empty, sets stats[37] (0 for set 0, 1 for any other
     * set), rebuilds the sprite at the current pixel position, reloads suitInfo and returns to
     * idle.
     */
    public final void changeForm(int animSetIndex)
    {
    	
        if(CGame.sceneId < 2)
            return;
            
        animSetId = animSetIndex;
        
        // Default spell indices depend on the player's animSetId, which was just assigned when the
        // player is this hero: set 0 gets 0 and 10, any other set gets 20 and 30.
        if((CGame.player.spells[0] == null) || (CGame.player.spells[1] == null))
        {
            CGame.player.spells[0] = Equipment.create((short)2, (short)(CGame.player.animSetId != 0 ? 20 : 0));
            CGame.player.spells[1] = Equipment.create((short)2, (short)(CGame.player.animSetId != 0 ? 30 : 10));
            
            CGame.player.spellsBackup[0] = Equipment.create((short)2, (short)(CGame.player.animSetId != 0 ? 20 : 0));
            CGame.player.spellsBackup[1] = Equipment.create((short)2, (short)(CGame.player.animSetId != 0 ? 30 : 10));
            
            CGame.player.spellsLocked[0] = Equipment.create((short)2, (short)(CGame.player.animSetId != 0 ? 20 : 0));
            CGame.player.spellsLocked[1] = Equipment.create((short)2, (short)(CGame.player.animSetId != 0 ? 30 : 10));
        }
        
        // stats[37] selects the attack style used elsewhere. 0 fires projectiles on specific
        // attack frames; 1 enables the forward-tap dash attack and the dash-only hits in
        // applyAreaDamage.
        if(animSetId == 0)
            stats[37] = 0;
          
        else
            stats[37] = 1;

        // Fixed-point positions carry 8 fractional bits, so >> 8 gives pixels. Example: posXFixed
        // 25600 is x 100.
        sprite = new ImageSprite(GameDataLoader.slots[animSetId], posXFixed >> 8, posYFixed >> 8);
        
        suitInfo = sprite.animRef.getSuitInfo();

        startAction(0, -1, true);
    }

    public HeroScene()
    {
        // 16754688 is one of the two values minimapColor toggles between in draw.
        minimapColor = 16754688;
        // The hero keeps the canvas so onTouch can feed it key codes.
        cgame = CMIDlet.canvas;
    }

    @Override
    public final void reset()
    {

        // The form is restored from script variable 23 (0 means set 0, otherwise set 11) before
        // super.reset, so the base reset and the ghost sprites below use the chosen animation set.
        changeForm(Script.variables[23] == 0 ? 0 : 11);
        
        super.reset();
        
        // Sets bits 24 and 0 of moveFlags after the base reset. setAction later clears or sets bit
        // 0 depending on the action.
        moveFlags |= 1 << 24 | 1;

        updateMove();

        startAction(0, -1, true);
        ghostSprites[0] = new ImageSprite(GameDataLoader.slots[animSetId], posXFixed >> 8, posYFixed >> 8);
        ghostSprites[1] = new ImageSprite(GameDataLoader.slots[animSetId], posXFixed >> 8, posYFixed >> 8);
        auxSprite = null;
        // -1 fails the > 0 test in update, so any pending projectile volley is cancelled.
        spawnTimer = -1;

    }

    /**
     * Like countItemById, but it derives the bag key from an item's index. Index 2 reads key
     * "4098".
     */
    public final int countItem(Equipment search) {
    	
        int key = search.getIndex() | 0x1000;
        
        Equipment eq = (Equipment)bagItems.get(key + "");
        
        if(eq == null) return 0;
        
        return eq.info[2];
        
    }

    /**
     * Subtracts count from the bag stack with the given key. The entry is removed once the result
     * is zero or less. Example: a stack of 3 with count 5 stores -2 and is removed. It returns
     * false only when the key is absent. Any exception inside the update is swallowed and true is
     * still returned.
     */
    public final boolean consumeBagItem(int id, int count) {
    	
        Equipment item = (Equipment) bagItems.get(String.valueOf(id));
        
        if(item == null) {

            // id & 0xfff strips the 0x1000 bag tag for the log. Example: 4101 prints 5.
            System.out.println("丢弃的物品不存在，id =  " + (id & 0xfff));
            
            return false;
        }
        
        try
        {
            int remaining = item.info[2] - count;
            if(remaining > 0)
                item.info[2] = (short)remaining;
            else
            {
                item.info[2] = (short)remaining;
                bagItems.remove(String.valueOf(id));
            }
        }
        catch(Exception exception) { }
        
        return true;
        
    }

    @Override
    public final boolean update()
    {

        // Both globals are re-enabled at the start of every update. Actions 13 and 14 switch them
        // off again later in the same frame while those actions run.
        TileRenderer.scrollEnabled = true;
        EnemyEntity.paused = false;
		
        // All hero logic runs only when the base update returns true. Otherwise the method returns
        // true without input handling or movement.
        if ( super.update() )
        {
            // A wall hit forces action 4 with animation 40 once. The actionId check keeps it from
            // restarting every frame.
            if ( hitWall && actionId != 4 )
            {
                startAction(4, -1, true);

                setAnim( 40 );
            }

            // At most one level is gained per frame. A large experience gain takes several frames
            // to resolve.
            if ( canLevelUp() )
            {

                if ( SoundPlayer.enabled )
                {
                    SoundPlayer.play(SoundPlayer.levelUpSound, 1);
                }
				
                levelUp( stats[ 19 ] + 1 );
					
            }

            // When this state bit is set, tryRevive returning false means the hero is still alive
            // or was just revived. A hit reaction is then chosen by action: jumping uses
            // ANIMS[6][9], crouching uses ANIMS[9][4], and anything else switches to action 5. The
            // bit and knockedBack are cleared either way.
            if ( hasState( 1074790400 ) )
            {
                if ( !tryRevive() )
                {
                    if ( actionId == 6 )
                    {
                        setAnim( ActionIds.ANIMS[ 6 ][ 9 ] );
                    }
                    else if ( actionId == 9 )
                    {
                        setAnim( ActionIds.ANIMS[ 9 ][ 4 ] );
                    }
                    else
                    {
                        setAction( 5 );
                        
                        // If knockedBack is already set, the hurt animation is not restarted and
                        // whatever animation the knockback set is kept.
                        if ( !knockedBack )
                        {
                            setAnim( ActionIds.ANIMS[ 5 ][ 0 ] );
                        }
                    }
                }
                
                removeState( 1074790400 );
                
                knockedBack = false;
            }
            
            // Energy regenerates by one point once every seven updates
            if ( regenTick < 6 ) {
                regenTick++;
            } else {
                regenTick = 0;
            }
            
            if ( regenTick == 6 ) {
                // Capped at stats[3]. Example: 49 of 50 becomes 50, and 50 stays at 50.
                stats[ 2 ] =  stats[2] < stats[3] ? ( short )( stats[ 2 ] + 1 ) : stats[ 3 ];
            }
            
            // Key 4096 toggles between animation sets 0 and 11. Script variable 23 records the
            // choice so reset and resetInventory restore it. stats is pointed at statsBase or
            // statsAlt, so each form keeps its own stat array from then on. Spells are recreated
            // afterwards because changeForm has just changed animSetId.
            if (InputState.isPressed(4096))
           	{
            	
            	if( animSetId == 11 )
            	{
            		Script.variables[ 23 ] = 0;
            		changeForm(0);
            		
                    stats = statsBase;
                    spells[0] = Equipment.create((short)2, (short)(animSetId == 0 ? 0 : 20));
                    spells[1] = Equipment.create((short)2, (short)(animSetId == 0 ? 10 : 30));
            	}
            	else
            	{
            		Script.variables[ 23 ] = 1;
            		
            		changeForm(11);
            		
                    stats = statsAlt;
                    spells[0] = Equipment.create((short)2, (short)(animSetId == 0 ? 0 : 20));
                    spells[1] = Equipment.create((short)2, (short)(animSetId == 0 ? 10 : 30));
            	}
            	
            }
			else if(InputState.isPressed(8192) && stats[0] > 0)
            {
                // Opens the menu scene only while the hero is alive. InputState.clear stops the
                // same press from acting again after the scene change.
                CGame.changeScene(20);
                MenuController.enterState(0);
                MenuController.buttonIndex = 0;
                InputState.clear();
            }
            else if( InputState.isPressed(16) )
            {
            	CGame.mapOverlay = !CGame.mapOverlay;
            }
            else if(InputState.isPressed(1024) && stats[0] > 0)
            {
	        // Key 1024 drinks the first available of bag keys 4096, 4097 and 4098 in that order.
	        // Key 2048 below does the same with 4099 to 4101. When none is usable, a floating
	        // message is shown.
	        if( useBagItem(4096) )        	
	        {
                    if(SoundPlayer.enabled)
                        SoundPlayer.play(SoundPlayer.potionSound, 1);
	        }
	        else if( useBagItem(4097) )
	        {
                    if(SoundPlayer.enabled)
                        SoundPlayer.play(SoundPlayer.potionSound, 1);
	        }    
	        else if( useBagItem(4098) )
	        {
                    if(SoundPlayer.enabled)
                        SoundPlayer.play(SoundPlayer.potionSound, 1);
	        }
	        else
	        {
	        	addFloatText(0, "没药剂了", (byte)1);
                    }
            }

            if(InputState.isPressed(2048) && stats[0] > 0)
            {
            	
    	        if( useBagItem(4099) )        	
    	        {
                        if(SoundPlayer.enabled)
                            SoundPlayer.play(SoundPlayer.potionSound, 1);
    	        }
    	        else if( useBagItem(4100) )
    	        {
                        if(SoundPlayer.enabled)
                            SoundPlayer.play(SoundPlayer.potionSound, 1);
    	        }    
    	        else if( useBagItem(4101) )
    	        {
                        if(SoundPlayer.enabled)
                            SoundPlayer.play(SoundPlayer.potionSound, 1);
    	        }
    	        else
    	        {
    	        	addFloatText(0, "没药剂了", (byte)1);
                        }
	    	        
            }

            // Each of these attack-skill values toggles or triggers a global ScreenEffects setting
            // every frame the value holds. Other values do nothing here.
            switch(getAttackSkill())
            {

                case 8:
                    ScreenEffects.startShake(2, 100);
                    break;

                case 9:
                    ScreenEffects.setActive( !ScreenEffects.active );
                    break;

                case 12:
                    ScreenEffects.flashBlackWhite = !ScreenEffects.flashBlackWhite;
                    break;
                    
                case 13:
                    ScreenEffects.flashWhiteRed = !ScreenEffects.flashWhiteRed;
                    break;
		    
                case 14:
                    ScreenEffects.flashBlackRed = !ScreenEffects.flashBlackRed;
                    break;

                case 15:
                    ScreenEffects.reset();
                    break;

                default:
                    break;
            }

            // The pre-decrement runs only while the timer is positive. A volley fires on every
            // eighth remaining frame (see spawnTimer).
            if (spawnTimer > 0 && --spawnTimer % 8 == 0) {
        	
                Entity[] bullets = new Entity[4];
                for (int i = 0; i < bullets.length; i++)
                {
                    // The shift binds looser than the additions, so each whole pixel sum becomes
                    // fixed point. Example: facing 1, bullet 2, cameraX 0, random 0 gives (-50 +
                    // 120 + 30) << 8 = 25600, x 100. Bullets step 25 pixels back against the
                    // facing and 10 pixels down each.
                    bullets[i] = Entity.spawnLinked(getAttr(16399),
    				i * -25 * getFacing() + Camera.cameraX + 120 +
    				getFacing() * 30 +
    				IoUtil.random(0, 5) << 8,
    				Camera.cameraY + i * 10 +
    				IoUtil.random(0, 60) << 8, getFacing() == -1);
    
                    if (bullets[i] != null)
                    {
                        bullets[i].setAnim(IoUtil.random(0, 3));
                        // Bullets inherit the hero's full stat array, then take stat 4 from spell
                        // slot 0, so their damage follows the current spell.
                        System.arraycopy(stats, 0, bullets[i].stats, 0, stats.length);
                        bullets[i].stats[4] = this.spells[0].stats[4];
                        bullets[i].attrValues[0] = 1;
                        bullets[i].attackRange = 100;

                        if (bullets.length > 1) {
                            // A random speed s sets horizontal speed s pixels per frame along the
                            // facing and falls at 2s. Example: s 10 gives velX ±2560 and velY
                            // 5120.
                            int s = IoUtil.random(9, 13);
                            bullets[i].velXFixed = (s << 8) * getFacing();
                            bullets[i].velYFixed = s * 2 << 8;
                        }
                    }
                }
	    }

            // Runs every frame before the action switch, so a combo key pressed during an attack
            // is queued before the attack's end-of-animation check.
            updateComboSelection();

            int hitKind;
        
            switch(actionId) {
            
                case 0: 	
                {
	                
                    int idleAnim = ActionIds.ANIMS[ 0 ][ 0 ];
			
	                // Idle priority is fall, then cast, then attack. Turning, crouching, jumping
	                // and walking are read only while the plain idle animation plays, and jump and
	                // walk are both checked in the same frame.
	                if ( !tryStartFall() && !tryCastSpell() && !tryStartAttack() ) {
	        
	        	        if ( animKind == idleAnim ) {
		        	
	        		        if ( !handleTurnInput() && !handleCrouchInput() ) {
		    	        	
	        			        handleJumpInput();
                            
	        			        handleWalkInput();
                            
	        		        }
	        	        }
	                }
            
                    break;
                }

                case 2:
                {
                    // attackTimer counts frames spent walking. Releasing the forward key after
                    // more than 8 frames plays the walk-stop animation and resets it. An earlier
                    // release goes straight to idle.
                    attackTimer++;
            
                    int walkAnim = ActionIds.ANIMS[ 2 ][ 0 ];
		    
                    int walkStopAnim = ActionIds.ANIMS[ 2 ][ 1 ];
		    
	                if ( !tryStartFall() && !tryCastSpell() && !tryStartAttack() && !handleCrouchInput() ) {

	        	        if ( animKind == walkAnim ) {

	        		        if ( !InputState.isHeld( getDirKey( true ))) {
	        			
	        			        if ( attackTimer > 8 ) {
	        				
	        				        attackTimer = 0;
	        				
	        				        setAnim( walkStopAnim );

		        	            } else { 
		        		
		        		            startAction( 0, -1, true );
		        	            }

	        	            } else {

	        		            handleJumpInput();
	        	            }
	        	
	                    }
	                    else if ( animKind == walkStopAnim ) {

	        	            if ( !handleTurnInput() ) {
	        		
	        		            // Flag 4 on the sprite is used throughout this class as the
	        		            // end-of-animation signal, after which actions move on.
	        		            if ( sprite.hasFlag( 4 ) ) {
	                
	            		            startAction( 0, -1, true );
	            	            }
	        		
	        	            } else {
	        		
	        		            startAction( 0, -1, true );
	        	            }
	                    } 
	                } 
	    
                    break;
                }
            
                case 3: {
                    if(tryStartFall()) break;
                    
                    if(canAttack())
                    {
                        // Each hit-animation kind from 3 to 11 maps to a fixed sound id. The same
                        // mapping is repeated for jumps and casts below.
                        hitKind = getHitAnim();
                        
                        if(SoundPlayer.enabled)
                            if(hitKind == 3)
                                SoundPlayer.play(8, 1);
                                
                            else if(hitKind == 4)
                                SoundPlayer.play(9, 1);
                                
                            else if(hitKind == 5)
                                SoundPlayer.play(11, 1);

                            else if(hitKind == 6)
                                SoundPlayer.play(12, 1);

                            else if(hitKind == 7)
                                SoundPlayer.play(5, 1);
                                
                            else if(hitKind == 8)
                                SoundPlayer.play(6, 1);

                            else if(hitKind == 9)
                                SoundPlayer.play(7, 1);
                                
                            else if(hitKind == 10)
                                SoundPlayer.play(4, 1);

                            else if(hitKind == 11)
                                SoundPlayer.play(10, 1);
                    }
                    
                    equippedItems.get(stats[20] + "");
                    
                    // In form 0 (stats[37] is 0), animation ANIMS[3][4] fires a projectile instead
                    // of dealing melee damage and returns to idle when it ends, skipping combo
                    // handling.
                    if(stats[37] == 0 && animKind == ActionIds.ANIMS[3][4])
                    {
                        fireProjectile();
                        
                        if(sprite.hasFlag(4))
                            startAction(0, -1, true);
                            
                        break;
                    }
                    
                    if(sprite.hasFlag(4))
                    {
                        // When the attack animation ends, a slot queued by updateComboSelection
                        // plays its next step. Without one, the hero returns to idle. The state
                        // bit set by applyAreaDamage is cleared either way.
                        if(!advanceCombo())
                            startAction(0, -1, true);
                             
                        removeState(1073807360);
                    }
                    
                    applyAreaDamage();
                    break;
                }
		    
                case 4:
                    if(animKind == ActionIds.ANIMS[ 4 ][ 0 ] && sprite.hasFlag( 4 )) {
                        // Only the first death animation finishing raises pendingRevive. The flag
                        // is not acted on within this class.
                        pendingRevive = true;
                    }
                    break;
            
                case 5:  {
		        // Hurt reactions move by the current velocity with collision and end in idle when
		        // the animation finishes.
		        moveWithCollision();
		        
		        if(sprite.hasFlag(4)) {
			        startAction(0, -1, true);
		        }
                    break;
		}
            
	    case 6:
            {
                int riseAnim = ActionIds.ANIMS[ 6 ][ 1 ]; 

                int fallAnim = ActionIds.ANIMS[ 6 ][ 2 ];

                int airAttackAnim = ActionIds.ANIMS[ 3 ][ 3 ];

                int sideJumpAnim = ActionIds.ANIMS[ 6 ][ 3 ];

                int airJumpAnim = ActionIds.ANIMS[ 6 ][ 6 ];

                int jumpFallAnim = ActionIds.ANIMS[ 6 ][ 4 ];

                int airSideJumpAnim = ActionIds.ANIMS[ 6 ][ 5 ];

                int airHitAnim = ActionIds.ANIMS[ 6 ][ 9 ];


                boolean landed = false;

                // inAir is set by the rise and side-jump branches below. Landing is therefore
                // checked only from the second jump frame on, and a jump that starts on the ground
                // is not cancelled immediately.
                if ( inAir ) {

                    if ( handleLanding() ) {
                    	
                        landed = true;
                        
                    } else {
                    
                        int tpatkJump = ActionIds.ANIMS[ 3 ][ 3 ];

                        int tpatk = ActionIds.ANIMS[ 3 ][ 7 ];
                    
                        int tpatkSpin = ActionIds.ANIMS[ 3 ][ 11 ];

                        boolean attackStarted;
                    
                        // An attack key press starts an air attack unless one of the three
                        // air-attack animations is already playing. The weapon in slot 20 picks
                        // between the two variants by a name match.
                        if ( animKind != tpatkJump && animKind != tpatk && animKind != tpatkSpin && InputState.isPressed( 16384 ) ) {
                        
                            removeState( 1077936128 );
                        
                            Equipment eq = (Equipment)equippedItems.get(stats[20] + "");
                            if( eq != null && (eq.getName().indexOf(26538) >= 0 || eq.getName().indexOf("双截棍") >= 0) ) {                           
                            
                                setAnim(tpatk);
                            
                            } else {
                                setAnim(tpatkJump);
                            }

                            attackStarted = true;
                        
                        } else {

                            attackStarted = false;
                        }

                        if ( !attackStarted ) {

                            // doubleJumpUsed allows one extra jump per airtime; it is cleared only on
                            // landing in handleLanding.
                            if ( InputState.isPressed( 1 ) && !doubleJumpUsed ) {

                                doubleJumpUsed = true;

                                startAction( 6, -1, false );

                                setAnim( ActionIds.ANIMS[ 6 ][ 6 ] );

                            } else if ( !doubleJumpUsed && inAir ) {

                                // The diagonal second jump keeps the facing for the forward key
                                // and turns first for the backward key. Either way it consumes the
                                // double jump.
                                if ( InputState.isPressed( getDiagonalJumpKey( true ) ) ) {

                                    doubleJumpUsed = true; 

                                    startAction( 6, -1, false );
                            
                                    setAnim( ActionIds.ANIMS[ 6 ][ 5 ] );

                                } else if ( InputState.isPressed( getDiagonalJumpKey( false ) ) ) {

                                    doubleJumpUsed = true; 

                                    startAction( 6, -1, false ); 

                                    setAnim( ActionIds.ANIMS[ 6 ][ 5 ] ); 

                                    reverse(); 

                                } 

                            } 

                            if ( InputState.isPressed( getDirKey(false) )
                                    && animKind != ActionIds.ANIMS[ 3 ][ 3 ] ) {

                                reverse();

                            } 

                            if(InputState.isPressed(getDirKey(true)) || InputState.isHeld(getDirKey(true)))
                            {
                
                                // Holding forward in the air sets horizontal speed to facing <<
                                // 11, which is ±2048 or 8 pixels per frame.
                                velXFixed = getFacing() << 11;
                            }
                        }

                        // A ceiling hit while rising (velY at or below 0) zeroes vertical speed so
                        // the hero starts falling.
                        if ( velYFixed <= 0 && hitCeiling ) {

                            velYFixed = 0;

                        }
                    }

                }

                if ( !landed ) {

                    if ( canAttack() ) {
                        hitKind = getHitAnim();

                        if ( SoundPlayer.enabled ) {
                            if (hitKind == 3) {
                                SoundPlayer.play(8, 1);

                            } else if (hitKind == 4) {
                                SoundPlayer.play(9, 1);

                            } else if (hitKind == 5) {
                                SoundPlayer.play(11, 1);

                            } else if (hitKind == 6) {
                                SoundPlayer.play(12, 1);

                            } else if (hitKind== 7) {
                                SoundPlayer.play(5, 1);

                            } else if (hitKind== 8) {
                                SoundPlayer.play(6, 1);

                            } else if (hitKind== 9) {
                                SoundPlayer.play(7, 1);

                            } else if (hitKind == 10) {
                                SoundPlayer.play(4, 1);

                            } else if (hitKind == 11) {
                                SoundPlayer.play(10, 1);

                            }

                        }

                    }


                    if ( animKind == riseAnim ) {
                        if (animKind != ActionIds.ANIMS[ 6 ][ 0 ]) {
                            
                            inAir = true;

                        }

                        // The apex is reached once vertical speed is no longer negative. The rise
                        // animation then hands over to the fall animation and clears the rising
                        // state bit.
                        if ( velYFixed >= 0 ) {

                            removeState( 1077936128 );
                            setAnim( fallAnim );

                        }

                    } else {

                        if ( animKind == sideJumpAnim 
                                || animKind == airJumpAnim
                                || animKind == airSideJumpAnim ) {

                            if ( animKind != ActionIds.ANIMS[ 6 ][ 0 ] ) {
                                
                                inAir = true;

                            }

                            if ( velYFixed >= 0 ) {
                            	
                                removeState( 1077936128 );
                            	
                                sprite.clearFlag( 8 );
                                setAnim( jumpFallAnim );

                            }
                            
                        } else if ( animKind == airHitAnim ) {

                            // An air hit reaction keeps moving with collision. At its end it falls
                            // again if still airborne, and it can land in the same frame.
                            moveWithCollision();

                            if ( sprite.hasFlag( 4 ) ) {
                                tryStartFall();

                            }

                            handleLanding();

                        } else {

                            // Any other jump animation, such as plain falling, leaves the switch
                            // here and goes straight to movement.
                            if ( animKind != airAttackAnim
                                 && animKind != airAttackAnim + 1 
                                 && animKind != airAttackAnim + 2 ) {

                                break;
                                
                            }

                            // In form 0 the middle air-attack animation shoots. Every other
                            // air-attack frame deals melee damage through applyAreaDamage.
                            if ( stats[ 37 ] == 0 && animKind == airAttackAnim + 1 )
                            {

                                fireProjectile();

                            } else {

                                applyAreaDamage();

                            }


                            if ( sprite.hasFlag( 4 ) ) {
                                
                                removeState( 1077936128 );
                                
                                setAnim( fallAnim );
                                
                                tryStartFall();
                                
                            }

                        }

                    }

                }

            }

            break;
		    
                case 9: 	
                {

            	    int crouchAnim = ActionIds.ANIMS[ 9 ][ 0 ];

                    int standUpAnim = ActionIds.ANIMS[ 9 ][ 1 ];

                    int crouchDownAnim = ActionIds.ANIMS[ 9 ][ 2 ];

                    int crouchForwardAnim = ActionIds.ANIMS[ 9 ][ 3 ];

                    int crouchHitAnim = ActionIds.ANIMS[ 9 ][ 4 ];

                    int crouchAttackAnim = ActionIds.ANIMS[ 9 ][ 5 ];


                    // A crouch is abandoned for a fall as soon as the ground disappears, or when
                    // the hero drops through a tile 17 platform.
                    if ( !tryStartFall() ) {
                	
            		    if ( animKind == crouchDownAnim ) {
                            	
                            if ( sprite.hasFlag( 4 ) ) {
                                setAnim( crouchAnim );
                            }
            		    }
            		    else if ( animKind == standUpAnim ) {

            			    if ( sprite.hasFlag( 4 ) ) {
                                    startAction( 0, -1, true );
                            }
            		    }
            		    else if ( animKind == crouchAnim ) {

                            boolean upHandled = false;

                            // Pressing up briefly switches to the standing animation so its bounds
                            // can be tested against the map. If the standing box hits the ceiling,
                            // the crouch restarts; otherwise the stand-up animation plays. The
                            // input is cleared so the same press cannot also attack.
                            if ( InputState.isPressed( 1 ) ) {

                                setAnim( ActionIds.ANIMS[ 0 ][ 0 ] );

                                fillBounds( 1, Entity.tmpRectA );

                                collideWithMap( Entity.tmpRectA, getFacing() );

                                if ( hitCeiling ) 
                                { 
                                    startAction( 9, -1, true );
                                }
                                else
                                { 
                                    setAnim( ActionIds.ANIMS[ 9 ][ 1 ] );
                                }

                                InputState.clear();

                                upHandled = true;
                            }

                            if ( !upHandled ) {

                                if ( InputState.isPressed( 16384 ) ) {
                                	
                                    Equipment eq = (Equipment)equippedItems.get(stats[20] + "");

                                    // Weapons whose names contain either code unit use the second
                                    // crouch attack animation, which in form 0 fires a projectile
                                    // below.
                                    if ( eq != null && (eq.getName().indexOf(22825) >= 0 || eq.getName().indexOf(30495) >= 0)) {
                                        setAnim(crouchAttackAnim + 1);
                                        
                                    } else {
                                        setAnim(crouchAttackAnim);
                                    }

                                } else if (InputState.isPressed(getDirKey(false))) {
                                    reverse();

                                } else if (InputState.isPressed(getDirKey(true)) || InputState.isHeld(getDirKey(true))) {

                                    // Crouch-forward is an attacking move: it calls
                                    // applyAreaDamage on every frame it plays.
                                    setAnim(crouchForwardAnim);
                                }
                            }
            		    }
            		    else if ( animKind == crouchForwardAnim ) {

            			    if ( sprite.hasFlag( 4 ) ) {
                                    setAnim( crouchAnim );
                            }

                            applyAreaDamage();
            		    }
            		    else if ( animKind == crouchHitAnim ) {

            			    if ( sprite.hasFlag( 4 ) ) {
                                    setAnim( crouchAnim );
                            }
            		    }
                        else
                        {
                            if ( animKind != crouchAttackAnim
                                    && animKind != crouchAttackAnim + 1
                                    && animKind != crouchAttackAnim + 2 )
                            {
                                break;
                            }
                            
            		        if ( sprite.hasFlag( 4 ) ) {
                                setAnim( crouchAnim );
                            }

                            if ( stats[ 37 ] == 0 && animKind == crouchAttackAnim + 1 )
            		        {
                                fireProjectile();
            		        } else {
                                applyAreaDamage();
            		        }
            		    }
                    }
                    break;
                }
		
	    case 10:  {
		        // Landing finishes before any input is read. The hero may then turn, and walks if
		        // forward is held, otherwise it goes idle.
		        if(sprite.hasFlag(4))
		  	 { 	
		        	handleTurnInput();
		        	
		        	if( !handleWalkInput())
			  		startAction(0, -1, true);
			}	
			break;
		}
			
            case 12:
            	
                // stunTimer is held at 2, an even value, so draw keeps the sprite visible
                // throughout the action.
                stunTimer = 2;

                if(sprite.hasFlag(4))
                    startAction(0, -1, true);
                    
                break;
		
            case 13: {
            	stunTimer = 2;
            	
                // Casting freezes map scrolling. stunTimer is zeroed when the cast animation ends.
                TileRenderer.scrollEnabled = false;
                if(tryStartFall()) break;
                
                if(canAttack())
                {
                    hitKind = getHitAnim();
		    
                    if(SoundPlayer.enabled)
                        if(hitKind == 3)
                            SoundPlayer.play(8, 1);
                            
                        else if(hitKind == 4)
                            SoundPlayer.play(9, 1);
                            
                        else if(hitKind == 5)
                            SoundPlayer.play(11, 1);

                        else if(hitKind == 6)
                            SoundPlayer.play(12, 1);

                        else if(hitKind == 7)
                            SoundPlayer.play(5, 1);
                            
                        else if(hitKind == 8)
                            SoundPlayer.play(6, 1);

                        else if(hitKind == 9)
                            SoundPlayer.play(7, 1);
                            
                        else if(hitKind == 10)
                            SoundPlayer.play(4, 1);

                        else if(hitKind == 11)
                            SoundPlayer.play(10, 1);
                }
                
                // Spell slot 0 (animation ANIMS[12][0]) in form 0 with attack skill 7 arms the
                // projectile volley. Both spell animations then apply area damage for as long as
                // canAttack allows.
                if( canAttack() ) {
                	int skillType = getAttackSkill();
                 	
                 	fillBounds(2, Entity.tmpRectA);
                 	
                 	if( animKind == ActionIds.ANIMS[12][0] ) {
                 		
                 		if( animSetId == 0 && skillType == 7 ) {
                 			// Example: a table value of 3 stores 24, which gives three volleys as
                 			// the timer passes 16, 8 and 0.
                 			spawnTimer = (short)(ItemTable.spellData[spells[0].getIndex()][7] << 3);
                 		}
                 		
                 		applyAreaDamage();
                 		
                 	} else if( animKind == ActionIds.ANIMS[13][0] ) {
                 		
                 		applyAreaDamage();
                 	}
                }
                
                if(sprite.hasFlag(4))
                {
                    startAction(0, -1, true);
                    stunTimer = 0;
                }    

                break;
            } 

            	case 14:
            	{
                    // Pauses enemies and scrolling for the whole action. While ANIMS[14][0] plays
                    // nothing advances; the follow-up animations end in idle, with crouch going
                    // through stand-up first.
                    TileRenderer.scrollEnabled = false;
                    EnemyEntity.paused = true;

                    boolean animEnded = sprite.hasFlag(4);
            	
                    if (animKind != ActionIds.ANIMS[ 14 ][ 0 ])
                    {
                        if (animKind == ActionIds.ANIMS[ 15 ][ 0 ])
                        {
                            if (animEnded)
                            {
                                startAction(0, -1, true);
                            }
                        }
                        else if (animKind == ActionIds.ANIMS[ 9 ][ 0 ])
                        {
                            if (animEnded)
                            {
                                setAnim(ActionIds.ANIMS[ 9 ][ 1 ]);
                            }
                        }
                        else if (animKind == ActionIds.ANIMS[ 9 ][ 1 ] && animEnded)
                        {
                            startAction(0, -1, true);
                        }
                    }
                    
                    break;
            	}
			
            case 17:
                 		    
                 // Velocity is zeroed each frame and set only while a direction key is held: ±1280
                 // (5 pixels) vertically and ±2048 (8 pixels) horizontally. Up wins over down,
                 // then left, then right.
                 handleTurnInput();
		        
                 velXFixed = 0;
		         velYFixed = 0;
		        
		        if(InputState.isHeld(1)) {
		            velYFixed = -1280;

			        if (animKind != 38) {
		        	    setAnim(38);
			        }

			} else if(InputState.isHeld(2)) {
		            velYFixed = 1280;

			        if (animKind != 38) {
				    setAnim(38);
			        }
			
			} else if(InputState.isHeld(4)) {
		            velXFixed = -2048;
		        	
			        if (animKind != 38) { 
				    setAnim(38);
			        }
			
			} else if(InputState.isHeld(8)) {
			    velXFixed = 2048;
			
			    if (animKind != 38) {
			        setAnim(38);
			    }
			
			} else {

		            // With no key held, the hero switches to animation 39 once the moving
		            // animation 38 finishes.
		            if(sprite.hasFlag(4)) {
		                setAnim(39);
		            }
		        }
		        
                break;		

            default:
                break;
        }
		 
            // In game states 2 and 23 the method returns false after the action logic, before any
            // movement.
            if(CGame.state == 2 || CGame.state == 23)
            {
                return false;
            }

            moveWithCollision();

            if ( Camera.bounded )
            {
                // The clamp runs after movement so the hero cannot leave the camera rectangle
                // while it is bounded.
                clampPos( Camera.cameraRect );
            }

        } 

        return true;

    }
    
    private boolean handleTurnInput()
    {

        // Turns on the backward key, whether held or newly pressed. Returning true lets idle skip
        // the other input checks that frame.
        if(InputState.isHeld(getDirKey(false)) || InputState.isPressed(getDirKey(false)))
        {
            reverse();
            return true;
        }
        
        return false;

    }
    
    private boolean handleWalkInput() {


        // Walking starts from a held or newly pressed forward key, which the landing action also
        // uses to decide between walking and idling.
        if(InputState.isHeld(getDirKey(true)) || InputState.isPressed(getDirKey(true)))
        {
            startAction(2, -1, true);
            return true; 
        }

        return false; 
    } 

    private boolean handleLanding()
    { 

        // Landing depends only on onGround. It restores the double jump, clears inAir and starts
        // action 10, where startAction chooses light or heavy landing.
        if(onGround) 
        {
            
            doubleJumpUsed = false;
            
            inAir = false;
            
            startAction(10, -1, true);
            
            return true;
            
        } 

        return false; 
    } 

    private boolean handleCrouchInput()
    { 

        // Down, held or pressed, starts a crouch from the crouch-down animation.
        if(InputState.isPressed(2) || InputState.isHeld(2)) 
        { 
            startAction(9, -1, true);
            
            return true;
            
        } 

        return false; 
        
    } 

    private boolean advanceCombo()
    {

        // With no queued slot the combo ends. Otherwise the slot's current step animation plays,
        // the 12-frame window reopens and the step advances. Example: slot 0 at step 2 plays 20,
        // and step 3 then removes slot 0's bit so it cannot be indexed past its row.
        if(queuedSlot < 0)
        {
            return false;
        }
        
        else
        {
            setAnim(comboActions[queuedSlot][comboStep]);
            
            comboTimer = 12;
            
            ++comboStep;

            if(comboStep >= comboActions[queuedSlot].length)
                queuedMask &= ~(1 << queuedSlot);

            queuedSlot = -1;
          
            return true; 
          
        } 
        
    }
    
    /**
     * Starts jumps: straight up on key 1, or sideways on the diagonal jump keys, turning first for
     * the backward one.
     */
    private void handleJumpInput()
    {
        
        // Straight up starts action 6 with the rise animation. The diagonal keys start it without
        // an animation and then set the side-jump animation, turning first for the backward
        // diagonal.
        if(InputState.isPressed(1) || InputState.isHeld(1))
            startAction(6, -1, true);
            
        else if(InputState.isPressed(getDiagonalJumpKey(true)) || InputState.isHeld(getDiagonalJumpKey(true)))        	
        {
            startAction(6, -1, false);
            setAnim(ActionIds.ANIMS[6][3]);
        }
        
        else if(InputState.isPressed(getDiagonalJumpKey(false)) || InputState.isHeld(getDiagonalJumpKey(false)))        	
        {
            reverse();
            startAction(6, -1, false);
            setAnim(ActionIds.ANIMS[6][3]);
        }
        
    }

    private boolean tryStartFall()
    {
        
        boolean falling = true;
        
        // Leaving the ground switches to action 6 with the falling animation and reports true, so
        // callers skip their other input checks.
        if(!onGround)
        {
            inAir = true;
            
            setAction(6);
            
            setAnim(ActionIds.ANIMS[6][2]);
        }
        else
        {
            
            // Pixel position divided by the 16-pixel tile size. row uses y + 1, the tile just
            // under the feet. Example: a pixel y of 159 gives row 10.
            int col = (posXFixed >> 8) / 16;            
            int row = ((posYFixed >> 8) + 1) / 16;

            // Pressing down on tile 17 while in state 9 drops the hero through it
            if( actionId == 9 &&
                TileRenderer.tileMap.tileAt(col, row) == 17 && InputState.isPressed(2) ) 
            {         
                
                onLadder = false;

                // 4096 in fixed point is 16 pixels, one tile, which moves the hero below the
                // platform so it falls through.
                posYFixed += 4096;

                inAir = true;

                setAction(6);
                
                setAnim(ActionIds.ANIMS[6][2]);
                
            }
            else
            {
                falling = false;
            }
            
        }
        return falling;
    }
    
    private boolean tryCastSpell()
    {
        boolean casted = false;
        int mpCost;

        if(InputState.isPressed(512))
        {
            // Cost is spellData[index][6] + 20. Example: a table value of 15 costs 35 energy from
            // stats[2]. Too little energy shows a message and returns false, so the caller goes on
            // to the attack check.
            mpCost = ItemTable.spellData[spells[0].getIndex()][6] + 20;
            
            if(stats[2] >= mpCost)
            {
                stats[2] -= mpCost;
                
                // startAction is called without an animation because the cast animation differs by
                // slot: ANIMS[12][0] for slot 0 and ANIMS[13][0] for slot 1.
                startAction(13, -1, false);
                setAnim(ActionIds.ANIMS[12][0]);
                
                showCastEffect = true;
                castEffectVariant = 1;
                
                casted = true; 
                return casted;
                
            }
            
            addFloatText(0, "魔法不足", (byte)1); 

        }
        
        else if(InputState.isPressed(256))
        {
            mpCost = ItemTable.spellData[spells[1].getIndex()][6] + 20;
            if(stats[2] >= mpCost)
            {
                stats[2] -= mpCost;
                
                startAction(13, -1, false);
                setAnim(ActionIds.ANIMS[13][0]);
                
                showCastEffect = true;
                castEffectVariant = 0;
                
                casted = true;
                
                return casted;
                
            }
            
            addFloatText(0, "魔法不足", (byte)1);
            
        }
        
        return casted;
    }

    private void resetCombo(int slotBit)
    {
        
        // Opens a 12-frame window with no slot queued. slotBit -1 makes every slot eligible;
        // otherwise only the given bits are. Example: 1 enables slot 0 and 2 enables slot 1.
        comboTimer = 12;
        queuedSlot = -1;
        queuedMask = 0;

        if(slotBit == -1)
            queuedMask = -1;

        else
            queuedMask |= slotBit;

        comboStep = 0;
      
    } 
    
    private boolean tryStartAttack()
    {

        boolean returnState = false;
        Equipment eq;
        
        if (!InputState.isPressed(16384) && !InputState.isHeld(16384))
        { 

            // Without the attack key, form 1 (stats[37] is 1) turns a forward tap into the dash
            // attack ANIMS[16][0].
            if (stats[37] == 1 && InputState.wasTapped(getDirKey(true)))
            { 

                setAction(3);
            
                setAnim(ActionIds.ANIMS[16][0]);
                
                returnState = true;
            
            } 

        } else {

            setAction(3);

            eq = (Equipment)equippedItems.get(stats[20] + "");

            // The weapon in slot 20 picks the attack. A name containing either code unit plays
            // ANIMS[3][4]; the exact name in the next test uses combo slot 1; anything else,
            // including no weapon, uses slot 0.
            if (eq != null && (eq.getName().indexOf(22825) >= 0 || eq.getName().indexOf(30495) >= 0)) {

                setAnim(ActionIds.ANIMS[3][4]);

            }
            else if (eq != null && eq.getName().equals("双截棍")) {

            	resetCombo(2);   
            	// Calling updateComboSelection right away lets the attack key still held this
            	// frame choose the slot, so advanceCombo plays step 0 immediately.
            	updateComboSelection();    
            	advanceCombo();
            }
    		
            else
            { 

                resetCombo(1);

                updateComboSelection();

                advanceCombo();

            }

            returnState = true;

        }

        return returnState;

    } 

    private void updateComboSelection()
    {

        // Only counts down and selects while the window is open. Once the timer is 0 or -1,
        // nothing happens until resetCombo or advanceCombo reopen it.
        if(comboTimer > 0)
        { 

            --comboTimer;

            for(int slot = 0; slot < comboSlotCount; ++slot)
            { 

                // The first eligible slot whose key for the current step is pressed or held is
                // queued.
                if((queuedMask & 1 << slot) != 0 && (InputState.isPressed(comboKeys[slot][comboStep]) || InputState.isHeld(comboKeys[slot][comboStep])))
                { 

                    queuedSlot = slot;

                    for(int i = 0; i < comboSlotCount; ++i)
                    { 

                        // Other slots stay eligible only if their own key is newly pressed and
                        // they are not on their last step. Setting the timer to -1 then locks the
                        // choice.
                        if(slot != i && (queuedMask & 1 << i) != 0 && (!InputState.isPressed(comboKeys[i][comboStep]) || comboStep >= comboKeys[i].length - 1))
                            queuedMask &= ~(1 << i);

                    } 

                    comboTimer = -1;
                    return;
                    
                } 

            }

            return;
        } 
    } 

    /**
     * Reverses equipItem for an entry in equippedItems: it marks its category slot as -1,
     * subtracts its stat deltas and clamps. It returns false when the id is not stored.
     */
    private boolean unequipItem(int id)
    {
        boolean rslt = false;
        
        Equipment eq = (Equipment)equippedItems.get(String.valueOf(id));
        
        if(eq != null)
        {
        	int dress;
        	
            switch(eq.getCategory())
            {
                case 0:
                    dress = 20;
                    break;
                case 1:
                    dress = 21;
                    break;
                case 2:
                    dress = 22;
                    break;
                case 3:
                    dress = 23;
                    break;
                case 4:
                    dress = 24;
                    break;
                default:
                    dress = -1;
                    break;
            } 

            stats[dress] = -1;

            short abilityList[] = eq.getStats();

            for(int i = 0; i < abilityList.length; i++)
            { 

                if(abilityList[i] != 0)
                { 

                    stats[i] -= abilityList[i];
                
                } 
                
            } 

            clampStats();

            rslt = true;
        }

        return rslt; 

    } 

    private void fireProjectile()
    {
        if(canAttack())
        { 
        	
            fillBounds(2, Entity.tmpRectA);
            
            Entity bullets[] = new Entity[1];

            // The bullet spawns 10 pixels below the top-left of the attack bounds, at the same
            // fixed-point scale as the volley bullets in update.
            bullets[0] = Entity.spawnLinked(getAttr(16399), Entity.tmpRectA[0] << 8, Entity.tmpRectA[1] + 10 << 8, getFacing() == -1);
            
            if(bullets[0] != null)
            { 
            	
                System.arraycopy(stats, 0, bullets[0].stats, 0, stats.length);
             
                Equipment eq = (Equipment)equippedItems.get(stats[20] + "");
                
                // Animation 10 is used when the slot-20 weapon name contains the given text,
                // otherwise 9.
                bullets[0].setAnim(eq != null && eq.getName().indexOf("来复枪") >= 0 ? 10 : 9);
                bullets[0].attrValues[0] = 1;
                
            } 
            
        } 
        
    } 

    private void applyAreaDamage()
    {
    	
        Entity actor;
        
        fillBounds(2, Entity.tmpRectA);

        // An attack box with zero width or height means the current frame has no hit area, so
        // nothing is tested.
        if(Entity.tmpRectA[0] != Entity.tmpRectA[2] && Entity.tmpRectA[1] != Entity.tmpRectA[3] && canAttack())
        {
        	
            for(int i = CGame.activeHead; i != -1; i = CGame.nextLinks[i])
            {
            	
                actor = CGame.actors[i];

                // Actors of class argument 13 are triggered only by the dash animation in form 1.
                // Class argument 30 is triggered by any hit on its base animation. Both receive
                // the same state bit.
                if(GameDataLoader.itemArgs[actor.classId] == 13)
                {
                    if(actor.animKind == 0
                            && canHitTarget(actor)
                            && stats[37] == 1
                            && animKind == ActionIds.ANIMS[16][0])
                        actor.addState(1074790400);    
                    
                }
                else if ( GameDataLoader.itemArgs[actor.classId] == 30 && actor.animKind == 0 && canHitTarget(actor)) {
                	
	           actor.addState(1074790400);
                   
                }
                
                // Damage needs class parameter bit 0, a living target with no stun time left, the
                // target state bit, and an overlapping hit box. The hero's own state bit set here
                // is cleared when the attack animation ends.
                if(((GameDataLoader.itemParams[actor.classId] & 1) != 0) && actor.stats[0] > 0 && actor.stunTimer <= 0 && actor.hasState(-2147483640) && canHitTarget(actor))
                {
            		        if(getAttackSkill() == 2)
            		        {
            		            ScreenEffects.startShake(2, 100);
            		        }

                	addState( 1073807360 );

                    updateFacing();

                    actor.addState(1082130432);

                    boolean critical = actor.calcDamage(this);

                    actor.fillBounds(1, Entity.tmpRectA);
                    
                    Entity spark = null;

                    if (getAttr(16400) >= 0) {
                    	
                        // Adding the box edges and shifting by 7 halves the sum and converts to
                        // fixed point in one step. Example: x 100 and 140 give 240 << 7 = 30720,
                        // the centre 120 in fixed point.
                        spark = Entity.spawnLinked(getAttr(16400), Entity.tmpRectA[0] + Entity.tmpRectA[2] << 7, Entity.tmpRectA[3] + Entity.tmpRectA[1] << 7, false);
                    }

                    if (spark != null) {
                    	
                        spark.attackRange = 100;
                        
                        if (!critical) {
                            spark.setAnim(IoUtil.random(0, 6));
                            
                        } else
                        {

                            spark.setAnim(IoUtil.random(8, 9));
                            
                            if(!showCriticalEffect)
                                showCriticalEffect = true;   
                        } 
                        
                    } 

                } 
            } 
        } 
    }

    /**
     * Takes over another hero's inventory, spells, stat arrays and gold by reference, so both
     * objects share the same tables afterwards. It then re-runs equipItem on the weapon in slot 20
     * so the suit and stats[34] follow it.
     */
    public final void copyFrom(HeroScene from) {

        this.equippedItems = from.equippedItems;
        this.bagItems = from.bagItems;
        this.spells = from.spells;
        
        this.stats = from.stats;
        this.statsBase = from.statsBase;
        this.statsAlt = from.statsAlt;

        this.gold = from.gold;
        
        Equipment weaponToEquip = (Equipment)equippedItems.get(stats[20] + "");
        
        equipItem(weaponToEquip);
        
    }

    public final void onTouch(int x, int y) {
        
        // In gameplay state 4 each touch rectangle injects a keypad code (48 to 57, 35 or 42) and
        // raises the matching CGame flag. Only the first matching rectangle in the chain applies;
        // the map and gift checks above are tested independently.
        if(CGame.state == 4) {
            
            if(CGame.mapOverlay) {
                cgame.keyPressed(48);
            }
            
            if( DebugFlags.gift && x > 298 && x < 342 && y > 39 && y < 70 ) {
            	
                // The gift service is reached only beyond scene 2. Earlier scenes show a floating
                // message instead.
                if( CGame.sceneId > 2 ) {
                	
                    CGame.service.setGift(1, 300);
                    CGame.service.startGift();
                    
                } else {
                	
                    CGame.player.addFloatText(0, "试玩关未开启", (byte)0);
                    
                }                
            }
            
            if (x > 22 && x < 54 && y > 156 && y < 187) {
            	
                cgame.keyPressed(50);
                CGame.upPressed = true;
            }
            else if (x > 18 && x < 61 && y > 219 && y < 240) 
            {
                cgame.keyPressed(56);
                CGame.downPressed = true;
            } 
            else if (x > 0 && x < 28 && y > 180 && y < 220)
            {
                cgame.keyPressed(52);
                CGame.leftPressed = true;
            } 
            else if (x > 48 && x < 87 && y > 183 && y < 217)
            {
                cgame.keyPressed(54);
                CGame.rightPressed = true;
            } 
            else if (x > 0 && x < 23 && y > 149 && y < 184)
            {
                cgame.keyPressed(49);
                CGame.leftJumpPressed = true;
            } 
            else if (x > 58 && x < 86 && y > 153 && y < 182) 
            {
                cgame.keyPressed(51);
                CGame.rightJumpPressed = true;
            }
            else if (x > 252 && x < 291 && y > 202 && y < 233)
            {
                cgame.keyPressed(35);
                CGame.skill4Pressed = true;
            } 
            else if (x > 294 && x < 333 && y > 202 && y < 233)
            {
                 cgame.keyPressed(42);
                 CGame.skill3Pressed = true; 
            } 
            else if (x > 326 && x < 362 && y > 159 && y < 194)
            {
                cgame.keyPressed(55);
                CGame.skill2Pressed = true;
            }
            else if ( x > 366 && x < 400 && y > 142 && y < 178 )
            {
                cgame.keyPressed(57);
                CGame.skill1Pressed = true;
            } 
            else if ( x > 352 && x < 400 && y > 193 && y < 240 )
            {
                cgame.keyPressed(53);
                CGame.attackPressed = true;
            }  
            else if ( x > 302 && x < 338 && y > 0 && y < 35 ) {
            	
                // The top-right button opens menu state 16 only when the first menu entry is
                // unlocked.
                if(MenuController.unlocked[0]) {
                	
                    MenuController.enterState(16);
                    
                    CGame.changeScene(20);
                }
                else {
                    CGame.player.addFloatText(0, "试玩关未开启", (byte)0);
                }
                
            } else if ( x > 260 && x < 304 && y > 0 && y < 30 ) {
            	
                cgame.keyPressed(48);
                
            } else if ( x > 0 && x < 42 && y > 0 && y < 40 ) {
            	
                cgame.keyPressed(7);
                
            } else if ( x > 197 && x < 267 && y > 0 && y < 25 ) {
            	
                SaveStore.saveRecord( "CL_GAME_CLEAR", 1 );
            }

            return;
            
        } else {
        	
            if(CGame.state == 18)
            { 

                // In state 18 each option row is 30 pixels tall starting at y 49. Example: option
                // 1 spans y 79 to 111. The first tap selects a row and a second tap on the same
                // row sends key 5 to confirm.
                for(int i = 0; i < CGame.choiceOptions.length; i++)
                { 

                    if(IoUtil.contains(x, y, new short[] {
                            10, (short)(i * 30 + 49), 134, (short)(i * 30 + 81)
                        }))
                    { 

                        if(CGame.selectedOption != i)
                            CGame.selectedOption = i;
                            
                        else
                            cgame.keyPressed(5);
                            
                    } 
                    
                    else if(CGame.selectedOption == -1)
                    {
                        cgame.keyPressed(5);
                    } 
                    
                } 
                
            } 
            
            else
            {
                // In any other state every touch sends key 5.
                cgame.keyPressed(5);
            } 

        } 

    } 
    
    @Override
    public final void draw(Graphics g) {
    	
        if(sprite != null){
        	
        	// Floating texts are drawn 48 pixels above the hero's screen position.
        	drawFloatTexts(g, (posXFixed >> 8) - Camera.cameraX, (posYFixed >> 8) - Camera.cameraY - 48);
             
            drawBubble(g);

            if (showCastEffect) {

                if (castEffect == null || castEffect.animRef == null) {
                	
                    castEffect = new ImageSprite(GameDataLoader.slots[8], 0, 0, animSetId == 0 ? castEffectVariant : castEffectVariant + 2);
                }

                fillBounds(1, Entity.tmpRectA);

                // Effects are placed at a fixed offset from the camera origin (200, 140), so they
                // stay in the same screen spot however the hero moves.
                castEffect.setPosition(Camera.cameraX + 200, Camera.cameraY + 120 + 20);
                castEffect.draw(g, null);
                castEffect.update();

                if (castEffect.hasFlag(4)) {
                    castEffect.clearFlag(4);
                    
                    showCastEffect = false;
                    castEffect = null;
                }
                
            }

            if (showCriticalEffect) {
                if (criticalEffect == null || criticalEffect.animRef == null) { 	
                    criticalEffect = new ImageSprite(GameDataLoader.slots[8], 0, 0, 4);
                }

                fillBounds(1, Entity.tmpRectA);

                criticalEffect.setPosition(Camera.cameraX + 200, Camera.cameraY + 120 + 20);
                criticalEffect.draw(g, null);
                criticalEffect.update();

                if (criticalEffect.hasFlag(4)) {
                    criticalEffect.clearFlag(4);
                    
                    showCriticalEffect = false;
                    criticalEffect = null;
                }
            }

            // Blink while stunned
            if(stunTimer <= 0 || (stunTimer % 2 == 0))
            {
                sprite.setPosition(posXFixed >> 8, posYFixed >> 8);
                sprite.draw(g, suitInfo);
                
                // The slot-8 animation 5 overlay plays once while needsRefresh is set, and clears
                // the flag when it ends.
                if (needsRefresh) {
                	
                    if (auxSprite == null || auxSprite.animRef == null) {

                        auxSprite = new ImageSprite(GameDataLoader.slots[8], 0, 0, 5);
                    }

                    fillBounds(1, Entity.tmpRectA);
                    
                    auxSprite.setPosition(Camera.cameraX + 200, Camera.cameraY + 120 + 20);
                    auxSprite.setMode(1);
                    auxSprite.draw(g, null);
                    auxSprite.update();

                    if (auxSprite.hasFlag(4)) {
                    	
                        auxSprite.clearFlag(4);
                        needsRefresh = false;
                    }
                
                }
                
            }
            
            // The minimap colour alternates on every drawn frame while the sprite exists.
            minimapColor = minimapColor == 16754688 ? -1 : 16754688;
            
        }
        
    }

    /**
     * Collects the items recorded in stat slots 20, 21 and 24, in that order, skipping ids not
     * found. It returns null, not an empty array, when none are found.
     */
    public final Equipment[] getEquippedItems()
    { 

        Vector items = new Vector();

        Equipment eq = (Equipment)equippedItems.get(stats[20] + "");
        if(eq != null)
            items.addElement(eq);
            
        eq = (Equipment)equippedItems.get(stats[21] + "");
        if(eq != null)
            items.addElement(eq);
            
        eq = (Equipment)equippedItems.get(stats[24] + "");
        if(eq != null)
            items.addElement(eq);

        Equipment rslt[];

        if(items.size() > 0)
        { 

            rslt = new Equipment[items.size()];
            
            for(int i = 0; i < rslt.length; ++i)
                rslt[i] = (Equipment)items.elementAt(i);
            
        }
        else rslt = null;

        return rslt;

    } 

    public final void recordSpritePosition()
    { 

        // The older ghost (index 0) is recycled as the newest pose at index 1. The previous newest
        // moves to index 0, so the two trail one frame apart.
        previousSprite = ghostSprites[0];

        ghostSprites[0] = ghostSprites[1];
        previousSprite.setAnimIndex(animKind);
        
        previousSprite.flipState = sprite.flipState;
        previousSprite.setPosition(posXFixed >> 8, posYFixed >> 8);
        previousSprite.setMode(sprite.getMode());
        ghostSprites[1] = previousSprite;

    } 

    /**
     * Returns true only when the hero is dead and no revive item (bag key 4126) can be used, after
     * starting the death action. A successful revive restores stats[0] and stats[2] to their
     * maximums in stats[1] and stats[3] and returns false.
     */
    public final boolean tryRevive()
    { 

        boolean returnState = false;

        if(stats[0] <= 0)
        { 

            if(useBagItem(4126))
            { 

                // The message width is seven characters plus a 22-pixel margin.
                CGame.showMessage((byte)1, "你完美的复活了|消耗十字章1枚", (short)(FontMetrics.charWidth * 7 + 22));
                pendingRevive = false;

                hitWall = false;
                stats[0] = stats[1];
                stats[2] = stats[3];
            
                setAction(10);
            
           } else { 

                setAction(4);
                setAnim(ActionIds.ANIMS[4][0]);
            
                returnState = true;
            } 
        } 

        return returnState; 

    } 

    @Override
    public final boolean applyHit( int damage )
    {

        if ( super.applyHit(damage))
        {     
            // A hit accepted by the base class starts 12 frames of stun, which draw shows as
            // blinking.
            stunTimer = 12;

            return true;
        }
        
        return false;
        
    }

    public final boolean useItem(Equipment item)
    {
        return useBagItem(item.getId());
    }
    
    public final boolean unequipItem(Equipment eq)
    {
        return eq == null ? false : unequipItem(eq.getId());
    }

     /**
      * Stacks onto any bag entry with the same name and caps the stack at 999. Otherwise it raises
      * the new item's own count and stores it under its id. It returns true in every case.
      */
     public final boolean addToBag( Equipment e )
      {
          //判断所需要放的物品在玩家的该物品是否存在
          Enumeration keys = bagItems.keys();
          while( keys.hasMoreElements() )
          {
              String key = ( String )keys.nextElement();
              
              Equipment bagEquip = ( Equipment )bagItems.get( key );
              
              if( Equipment.isSameName( bagEquip, e ) )
              {
                  bagEquip.info[ 2 ] ++;
                  
                  if( bagEquip.info[ 2 ] > 999 )
                  {
                      bagEquip.info[ 2 ] = 999;
                  }
                  
              	  return  true; 
              }
          }
          
          e.info[ 2 ] ++;
          
          bagItems.put( String.valueOf( e.getId() ), e );
          
          System.out.println("增加物品： " + e.getName());
          
          return true;
      }

    public final boolean addEquipment(Equipment eq)
    {
        
        // Equipment counts are raised on the object itself before it gets a serial id.
        eq.info[2]++;
        
        // Serials wrap modulo 32767. Example: itemSerial 32768 gives id 1, so ids repeat after
        // that many additions.
        eq.setIdOnce(itemSerial++ % 32767);
                                                            
        equippedItems.put(String.valueOf(eq.getId()), eq);
        
        System.out.println("增加装备： " + eq.getName());
        
        return true;
    }

    public final boolean addGold(int amount)
    { 

        // Stat 14 mirrors gold only while it fits in 30000, keeping it within short range.
        gold += amount;
        // Example: 29990 + 20 gives 30010, so stats[14] keeps its last value of 29990 while gold
        // is correct.
        if(gold <= 30000L)
            stats[14] = (short)gold;

        return true;
    } 

    public final boolean discardBagItem(Equipment item, int count)
    {
        return consumeBagItem(item.getId(), count);
        
    }
    
    /**
     * Reduces a stack in equippedItems, not the bag, and removes the entry at zero or below. It
     * returns false for a null item, a negative id or an id that is not stored.
     */
    public final boolean removeItem(Equipment forRemove, int count)
    {
        if(forRemove == null)
        {
            System.out.println("error: 丢弃物品不存在,id =  ");
            return false;
        }
        
        short equipID = forRemove.getId();
        if(equipID < 0)
        {
            System.out.println("error: 丢弃物品不存在");
        } else
        {
            Equipment equip = (Equipment)equippedItems.get(String.valueOf(equipID));
            if(equip != null)
            {
                int newNum = equip.info[2] - count;
              
                if(newNum > 0)
                    equip.info[2] = (short)newNum; 
                    
                else
                { 

                    equip.info[2] = (short)newNum; 
                    equippedItems.remove(String.valueOf(equipID));
                
                } 

                return true;
		    
            } 
        } 

        return false;

    } 

    public final void resetInventory()
    { 

        equippedItems.clear();
        bagItems.clear();
        spells = new Equipment[2];
        spellsBackup = new Equipment[2];
        spellsLocked = new Equipment[2];

        // Every base and alternate stat is set to -1 except index 36, which ends at 0. levelUp(1)
        // then runs on those arrays.
        for(int i = 0; i < statsBase.length; i++) { 

            statsBase[i] = -1;
            statsBase[36] = 0;

        } 

        for(int i = 0; i < statsAlt.length; i++)
        { 

            statsAlt[i] = -1;
            statsAlt[36] = 0;

        } 

        levelUp(1);
        
        gold = 0L;
        needsRefresh = false;

        floatTexts.removeAllElements();

        // Picks the animation set from script variable 23, matching the form that reset restores.
        if( Script.variables[23] == 0  )
        {
        	animSetId = 0;
        }
        else
        {
        	animSetId = 11;
        }
      
    }
    
    @Override
    public final boolean canInteract(Entity target)
    {
    	
        boolean rslt = false;

        switch(GameDataLoader.itemArgs[target.classId])
        {

		case 13:
		{
			// Class arguments 13 and 16 attach the hero to a target. If already attached and the
			// boxes no longer overlap, the hero detaches and returns false. Otherwise collideWith
			// with mask 15 (or 2) decides whether to attach, keyed on flag bits 0xc (or 2).
			if (followTarget == target && followTarget != null) {

				followTarget.fillBounds(1, Entity.tmpRectA);
				fillBounds(1, Entity.tmpRectB);

				if (followTarget == target && !IoUtil.intersects(Entity.tmpRectA, Entity.tmpRectB)) {

					attachFlags = 0;
					followTarget = null;
					return rslt;
				}

				break;
			}

			int interactFlags = collideWith(target, 15);

			if ((interactFlags & 0xc) != 0) {
				attachFlags = interactFlags;
				followTarget = target;
				return true;
			}

			break;
		}

		case 16:
		{
			if (followTarget == target && followTarget != null) {

				followTarget.fillBounds(1, Entity.tmpRectA);
				fillBounds(1, Entity.tmpRectB);

				if (followTarget == target && !IoUtil.intersects(Entity.tmpRectA, Entity.tmpRectB)) {

					attachFlags = 0;
					followTarget = null;
					return rslt;
				}

				break;
			}

			int interactFlags = collideWith(target, 2);

			if ((interactFlags & 2) != 0) {
				attachFlags = interactFlags;
				followTarget = target;
				return true;
			}

			break;
		}

		default:
			break;
		}

        return true;

    }
    
    @Override
    public final boolean setAction( int newAction)
    {
    	
        super.setAction(newAction);

        // Movement bit 0 stays set only for actions 0, 1 and 2 with no followTarget. Every other
        // action, or any attachment, clears it.
        if(( newAction != 1 && newAction != 0 && newAction != 2) || followTarget != null) {
        	
            moveFlags &= ~1;
        
        } else {
            
            moveFlags |= 1;
            
        }
        
        // Every action change resets the camera flags to the same fixed value.
        cameraFlags = 1548;
        
        return true;
        
    }

    public final boolean startAction(int actionId, int flag, boolean playAnim)
    {
       // In the tutorial scene, while animation 38 or 39 plays, every action change is refused and
       // animation 39 is forced instead.
       if(CGame.tutorialScene && (animKind == 38 || animKind == 39))
       { 

            setAnim(39);

            return false;

       } else
       { 

            setAction(actionId);
            // Every action change clears inAir, which is why jump branches set it again on the
            // following frames.
            inAir = false;

            if(playAnim)
            { 

                switch(actionId)
                { 

                    case 0:
                        setAnim(ActionIds.ANIMS[0][0]);
                        break;
                    
                    case 2:
                        setAnim(ActionIds.ANIMS[2][0]);
                        break;

                    case 5:
                        setAnim(ActionIds.ANIMS[5][0]);
                        break;

                    case 6:
                        setAnim(ActionIds.ANIMS[6][1]);
                        break;
                    
                    case 9:
                        setAnim(ActionIds.ANIMS[9][2]);
                        break;
                    
                    case 10:
                        // Land with the heavy animation after a long fall
                        if(posYFixed - jumpPeakY > (heavyLandingTiles * 16) << 8)
                            setAnim(ActionIds.ANIMS[10][1]);

                        else
                            setAnim(ActionIds.ANIMS[10][0]);
                        
                        break;
                    
                    case 11:
                        setAnim(ActionIds.ANIMS[11][0]);
                        break;
                    
                    case 12:
                        setAnim(ActionIds.ANIMS[12][0]);
                        break;
                    
                    case 13:
                        setAnim(ActionIds.ANIMS[13][0]);
                        break;
                    
                    case 14:
                        setAnim(ActionIds.ANIMS[14][0]);
                        break;

                    case 17:
                        setAnim(38);
                        break;

                    default:
                        break;
                } 
            
            } 

            return true; 
        } 
    } 

    /**
     * Uses one bag item. In scenes 7, 11, 15, 17, 20 and 21 the count is not lowered, and in scene
     * 5 only for detail-5 items. The item then either grants a level, teleports for detail 5, or
     * adds its stat deltas. It returns false when the item is missing or empty, and for a detail-5
     * item in a blocked scene.
     */
    public final boolean useBagItem(int id)
    {
    	
        boolean rslt = false;

        Equipment item = (Equipment)bagItems.get(String.valueOf(id));

        if(item != null && item.info[2] > 0)
        { 

            if((Integer.parseInt(item.getDetail()) != 5 || CGame.sceneId != 5) && CGame.sceneId != 7 && CGame.sceneId != 11
                    && CGame.sceneId != 15 && CGame.sceneId != 17 && CGame.sceneId != 20 && CGame.sceneId != 21)
            {

                --item.info[2];
	    	
            }

            if("经验汉堡".equals(item.getName()))
            { 

                levelUp(stats[19] + 1);

                if(item.info[2] <= 0)
                    bagItems.remove(String.valueOf(id));

                rslt = true;

            } 
            
            else if(Integer.parseInt(item.getDetail()) == 5)
            {
	    	
                // Outside blocked scenes a detail-5 item moves the hero to (136, 360): directly in
                // the tutorial by refreshing camera and map, otherwise through saveAndReload. In
                // blocked scenes it shows a message in scene 31 instead.
                if(CGame.sceneId != 5 && CGame.sceneId != 7 && CGame.sceneId != 11 && CGame.sceneId != 15 && CGame.sceneId != 17 && CGame.sceneId != 20 && CGame.sceneId != 21)
                { 

                    if(CGame.tutorialScene)
                    { 

                        setPos(136, 360);

                        Entity.cameraOverride = 0;

                        updateCamera();

                        Camera.updateCamera(false);

                        updateMove();

		                CGame.mapRenderer.updateDirtyRegion(Camera.cameraX, Camera.cameraY, true);
		    
                        CGame.changeScene(4);
                    
                    } else
                    {

                        CGame.saveAndReload(3, 136, 360, 0, true);

                    }
	    	
                    if(item.info[2] <= 0)
                        bagItems.remove(String.valueOf(id));

                    rslt = true;

                } else
                {

                    TextConstants.fillerText = "BOSS关不可使用";
                    CGame.changeScene(31);
                    
                }

            } else 
            {

                short abilityList[] = item.getStats();
                
                for(int i = 0; i < abilityList.length; i++)
                {
	        	
                    // Only deltas at stat index 0 and index 2 get a floating label. Any other stat
                    // changes silently before clampStats.
                    if(abilityList[i] != 0)
                    {
                        stats[i] += abilityList[i]; // 接收显示道具回复的数值
			
                        String label = null;
                        switch(i)
                        {
                            case 0:
                                label = "生命 + ";
                                break;
                            
                            case 2:
                                label = "精力 + ";
                                break;

                            default:
                                break;
                        } 
		
                        if(label != null)
                        {
                            addFloatText(0, label + abilityList[i], (byte)1);
                        }

                    }
                    
                } 
                
                clampStats();

                if(item.info[2] <= 0)
                {
                    bagItems.remove(String.valueOf(id));
                }
                
                rslt = true;
	    
            } 
        } 
        
        return rslt;
        
    }

    public final boolean isEquipped(Equipment eq)
    {
        // Checks the same three slots that getEquippedItems collects.
        return eq.getId() == stats[20] || eq.getId() == stats[21] || eq.getId() == stats[24];
    }

    public static boolean isArmorOfType(Equipment item)
    {

        boolean returnState = false;

        // Reports whether the item's type info[1] appears in the item group named by
        // ItemTable.groupIndex[0][0].
        short itemType = item.info[1];

        short group = ItemTable.groupIndex[0][0];
        
        for(int i = 0; i < ItemTable.groups[group].length; i++) { 

            if(itemType == ItemTable.groups[group][i])
            { 
            	
                returnState = true;
                break;
		    
            } 
            
        } 

        return returnState; 
        
    } 

}
