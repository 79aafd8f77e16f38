/*
 * Holds the per-frame state of one game actor: fixed-point position, velocity and acceleration, a
 * sprite whose coordinate table supplies the body and attack boxes, stat arrays, state bit flags
 * and two timed buffs. update runs the actor's AI script, ticks buffs, applies any hit stored by
 * calcDamage and pushes the actor along during attack frames. moveWithCollision then resolves
 * motion against the tile map and collideWithMap records the contact flags. Attributes live in the
 * shared GameDataLoader.actorData table at the offset actorDataIndex gives for actorId (or
 * linkId), and spawnAt, die and expireIfGone move the entity in and out of CGame's active list.
 * The static tmpRectA and tmpRectB boxes are scratch space shared by many methods, so their
 * contents are only valid right after they are filled.
 */
package unnamed;

import game.CGame;
import game.DebugFlags;
import game.Equipment;
import game.FloatingNumbers;
import game.IoUtil;
import game.MenuController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Entity
{
  /**
   * Merged over cameraFlags in updateCamera: its low byte and second byte win when they are
   * nonzero, and its top byte is always used; it is reset to 0 once no camera mode bit is left.
   */
  public static int cameraOverride;
  public static int cameraTargetX;
  public static int cameraTargetY;
  /**
   * checkAutoSkill fires the pending skill once stats[0] is at or below this value.
   */
  public static short hpThreshold;
  /**
   * Shared boxes in left, top, right, bottom order. fillBounds, canHitTarget, canHitOther,
   * tryAttack, moveWithCollision and collideWith all overwrite them, so no value survives a call
   * into another of these methods.
   */
  public static short[] tmpRectA = new short[4];
  public static short[] tmpRectB = new short[4];
  /**
   * Each tile type is tested as the bit 1 << tile against these masks in moveWithCollision: a hit
   * on mask C blocks horizontal motion, mask B blocks vertical motion, and mask A blocks only
   * while moving down.
   */
  private static int solidMaskA = 131072;
  private static int solidMaskB = 101504;
  private static int solidMaskC = 101376;
  /**
   * Both tables are indexed by box edge (0 left, 1 top, 2 right, 3 bottom). A snapped edge is
   * (tile + offset) * 16 + bias. Moving right into column 5 gives 5*16 - 1 = 79, the last pixel
   * before the tile; moving left into column 5 gives (5+1)*16 = 96, the first pixel after it.
   */
  private static final short[] edgeTileOffset = {1, 1, 0, 0};
  private static final short[] edgePixelBias = {0, 0, -1, -1};
  private static byte[] defaultBytes = {2};
  /**
   * addExp uses this as the gain multiplier only when it is above 1.
   */
  private static int expMultiplier = 1;
  /**
   * Length of pendingSkills; only slot 0 is read, by checkAutoSkill and reset.
   */
  private static byte pendingSkillCount = 2;
  /**
   * Number of plays of the script animation still to run; updateScriptAnim decrements it each time
   * sprite flag 4 is seen.
   */
  public int repeatCount;
  public int scriptTrack;
  public int cameraFlags;
  public int moveFlags;
  public int pendingVelX;
  public int pendingVelY;
  /**
   * Bits read by updateLinked: 2 lands on followTarget's top while falling, 1 hits its underside
   * while rising, and 4 or 8 place this entity against its sides, 8 with the opposite side choice
   * to 4.
   */
  public int attachFlags;
  /**
   * Displacement for the current frame in fixed point; moveWithCollision sets it and zeroes it
   * again after it is applied.
   */
  private int stepX;
  private int stepY;
  /**
   * Bits set by moveWithCollision: 1 while the downward ground probe runs, 2 when the probe found
   * nothing and flag 8 stopped the fall, 4 horizontal block, 8 vertical block or feet snapped to
   * ground, 64 and 128 slope orientation, 256 for the tile group 0x300.
   */
  private int collisionFlags;
  private int slopeDir;
  private int pushDir;
  private byte leftContact;
  public ImageSprite sprite;
  public Entity followTarget;
  private boolean boundsClamped;
  public byte[] rawData;
  public byte[][] rawTables;
  private byte topContact;
  private int lastAction;
  ImageSprite auxSprite;
  public short auxValue;
  private boolean blockedAhead;
  public byte[][] extraTables;
  private byte rightContact;
  private int screenY;
  private ImageSprite speechBubble;
  public boolean scriptFlag;
  private byte bottomContact;
  /**
   * Slot in CGame's active list, or -1 while inactive. spawnAt only acts on -1, and die and
   * expireIfGone put it back to -1.
   */
  public int listIndex = -1;
  public short dodgeChance;
  public boolean moving;
  public int actorId;
  public boolean scriptAnimPlaying;
  public int classId;
  public boolean resumeAfterScriptAnim;
  public int aiId;
  public boolean onLadder;
  // positions, velocities and accelerations are fixed point with 8 fractional bits
  public int posXFixed;
  boolean initialized;
  public int posYFixed;
  public boolean scriptBlocked;
  public int velXFixed;
  public boolean hitWall;
  public int velYFixed;
  public boolean wallAhead;
  public int accelX;
  public boolean wallBehind;
  public int accelY;
  public boolean hitCeiling;
  public int attackRange;
  public boolean onGround;
  public int actionId;
  public boolean groundAtFront;
  public int animSetId;
  public boolean groundAtBack;
  public int animKind;
  public boolean hitFront;
  public int stunTimer;
  boolean knockedBack;
  public int stateFlags;
  boolean needsRefresh;
  public int attackTimer;
  public boolean dodged;
  public int moveRemainX;
  private boolean rewardsGiven;
  public int moveRemainY;
  public int resumeAnim;
  public int scriptAnimId;
  public int animWait;
  /**
   * Index of the template actor used for attributes when actorId is negative; spawnLinked sets it
   * and reset clears it to -1.
   */
  public int linkId = -1;
  public int minimapColor = -1;
  /**
   * stats points at one of these two arrays. Indices seen here: 0 current life, clamped to
   * 0..stats[1]; 2 clamped to 0..stats[3]; 4 added to attack damage; 5 lowers damage taken; 6
   * critical chance out of 100; 11 experience needed; 19 level, capped at 999; 35 experience
   * gained; 37 row of ItemTable.propertyValues.
   */
  public short[] statsBase = new short[38];
  public short[] statsAlt = new short[38];
  public short[] stats = statsBase;
  /**
   * Zeroed by reset. Dropped items keep their value in slot 0 and item id in slot 1.
   */
  public int[] attrValues = new int[23];
  public int keyFrameIndex = 0;
  public short rotation = 0;
  /**
   * Scratch boxes owned by moveWithCollision: bodyBox holds the current body, movedBox the body
   * after the step, and boundsBox an optional one-shot clamp that resetBounds widens again.
   */
  private short[] bodyBox;
  private short[] boundsBox;
  private int[] newBox;
  private int[] oldBox;
  private short[] movedBox;
  /**
   * Filled by calcDamage on the victim: 0 hit animation, 1 hit-box value for sprite.dirIndex, 2
   * push distance signed by the attacker's facing, 3 damage, 4 attacker facing. update reads it
   * when the hit flag is set.
   */
  private int[] attackParams;
  /**
   * Each element is a String[3] of text, age in frames and style, all stored as strings.
   */
  Vector floatTexts;
  private int publicAnimId;
  private boolean lastCritical;
  /**
   * Two buffs, each with an active flag, a countdown in update ticks and a value; buff 1 uses its
   * value as life drained every 60 ticks.
   */
  public boolean[] buffActive;
  private int[] buffTimers;
  private int[] buffValues;
  public int[] pendingSkills;

  final int getAttackSkill()
  {
    // Per-frame value from the sprite data for the current animation and frame; in update the
    // value 11 pushes the entity backward instead of forward.
    return this.sprite.getAttackSkill(this.animKind, this.sprite.frameIndex);
  }

  /**
   * A negative dx sets the left-facing bit and a positive one clears it, while zero keeps the
   * current facing. Masked by addState, -2147483647 becomes bit 1, the bit getFacing reads.
   */
  public final void pushFacing(int dx)
  {
    if (dx < 0) {
      addState(-2147483647);
      if (this.sprite != null) this.sprite.setDirection(-1);
    } else if (dx > 0) {
      removeState(-2147483647);
      if (this.sprite != null) this.sprite.setDirection(1); 
    }
  }

  /**
   * Takes whole pixels: x = 10 stores 2560.
   */
  public final void setPos(int x, int y)
  {
    this.posXFixed = (x << 8);
    this.posYFixed = (y << 8);
  }

  public final void drawBubble(Graphics graphics)
  {
    // Once CGame.drawAnim returns true the bubble is dropped and publicAnimId is reset, so
    // setPublicAnim can create a new one even for the same id.
    if ((this.speechBubble != null) && (CGame.drawAnim(graphics, this.speechBubble))) {
      this.speechBubble = null;
      this.publicAnimId = -1;
    }
  }

  public boolean applyHit(int damage)
  {
    boolean applied = false;
    // The hit counts as applied whenever the entity is unstunned and its life is not negative,
    // even if takeDamage then rolls a dodge or skips a target already at 0 life. The damage is
    // negated because takeDamage treats negative amounts as damage.
    if ((this.stunTimer <= 0) && (this.stats[0] >= 0)) {
      takeDamage(-damage);
      addState(1074790400);
      applied = true;
    }

    return applied;
  }

  public final boolean isOffMap(int threshX, int threshY)
  {
    int x = this.posXFixed >> 8;
    int y = this.posYFixed >> 8;
    // The camera rectangle is widened by threshX on both sides and threshY above and below before
    // testing the pixel position.
    return (x < Camera.cameraRect[0] - threshX) || (x > Camera.cameraRect[2] + threshX) || (y < Camera.cameraRect[1] - threshY) || (y > Camera.cameraRect[3] + threshY);
  }

  public final boolean canReach(int range, boolean checkFacing) {
    Entity player = CGame.player;
    int x = this.posXFixed >> 8;
    int y = this.posYFixed >> 8;
    int playerX = player.posXFixed >> 8;
    int playerY = player.posYFixed >> 8;
    int eyeY = y + this.sprite.coords[1];
    // With checkFacing, x > playerX must equal the left-facing bit, so the player has to be on the
    // side the entity faces. A clear line must run from the eye height (y plus sprite coord 1) to
    // either of two player heights given by player attributes 3 and 1, and the horizontal gap may
    // not exceed range pixels.
    return ((!checkFacing) || ((x > playerX) == hasState(-2147483647))) && 
      (Math.abs(playerY - eyeY) >> 8 < 63) && (
      (IoUtil.isLineClear(x, eyeY, playerX, playerY + player.getAttr(3))) || 
      (IoUtil.isLineClear(x, eyeY, playerX, playerY + player.getAttr(1)))) && 
      (Math.abs(x - playerX) <= range);
  }

  public final boolean spawnAt(int listIdx, int newActorId, boolean force)
  {
    boolean spawned = false;
    // Does nothing for an entity already in the list, so repeated calls cannot double-insert it.
    if (this.listIndex < 0) {
      this.actorId = newActorId;
      if (this.actorId >= 0) {
        this.stateFlags = getAttr(2);
        // die and select both set this flag (bit 2 after masking) and store it in attribute 2, so
        // an actor removed or selected earlier stays out on respawn unless force is set.
        if ((force) || (!hasState(-2147483646))) {
          this.classId = getAttr(0);
          this.posXFixed = (getAttr(8) << 8);
          this.posYFixed = (getAttr(9) << 8);
          this.aiId = getAttr(5);
          this.animSetId = GameDataLoader.itemIds[this.classId];
          if ((DebugFlags.logAnims) && 
            (hasState(-2147483640)) && (
            (this.animSetId > 0) && (GameDataLoader.slots[this.animSetId] == null))) {
            System.out.println("I'm are a foolish pig~~~ToT");
            System.out.println("m_classID>>=" + this.classId + "   Animationsi's flag is not seleceted");
          }

          this.animKind = getAttr(7);
          this.actionId = getAttr(3);
        } else {
          return spawned;
        }
      }
      else {
        // A negative actorId has no attribute row, so a fixed flag set replaces attribute 2 and
        // the class and position fields are left as they are.
        this.stateFlags = -2147483636;
      }
      this.listIndex = listIdx;
      spawned = true;
    }
    return spawned;
  }

  public final boolean isFacing(Entity other)
  {
    // The XOR is negative exactly when the sign of the x gap differs from the facing. With this at
    // x 100, other at 50 and facing -1: 50 ^ -1 = -51, so true, because it faces left toward the
    // other; with facing 1, 50 ^ 1 = 51, so false.
    return (this.posXFixed - other.posXFixed ^ getFacing()) < 0;
  }

  /**
   * Overridable hook called near the end of every moveWithCollision.
   */
  public void onFrameEnd()
  {
  }

  public final void addState(int flags)
  {
    // The top two bits of flags are always dropped, so constants such as -2147483647 (0x80000001)
    // set only their low bits, here bit 1.
    this.stateFlags |= 1073741823 & flags;
  }

  public final boolean expireIfGone()
  {
    boolean expired = false;
    // Leaves the list when no script group is running or the entity has no script track, unless
    // masked bit 0x100 is set.
    if ((this.listIndex >= 0) && ((CGame.scriptGroup < 0) || (this.scriptTrack < 0)) && (!hasState(-2147483392))) {
      this.listIndex = -1;
      expired = true;
    }

    return expired;
  }

  public final boolean canHitTarget(Entity other)
  {
    // Body box (sprite coords 0..3) against the other's body box.
    fillBounds(1, tmpRectA);
    other.fillBounds(1, tmpRectB);
    return IoUtil.intersects(tmpRectA, tmpRectB);
  }

  public final int getLayer()
  {
    // Layer 1 for class 0 or while ScreenEffects is active, else 3.
    return ((this.classId == 0) || (ScreenEffects.active)) ? 1 : 3;
  }

  public final void removeState(int flags)
  {
    // Clears only the bits left after masking with 0x3FFFFFFF; the top two bits of stateFlags are
    // never touched.
    this.stateFlags &= (1073741823 & flags ^ 0xFFFFFFFF);
  }

  public final boolean canAttack()
  {
    // Ready only on frames the sprite marks as ready for the current animation, and only when the
    // sprite timer is 0.
    return (this.sprite != null) && 
      (this.sprite.isReady(this.animKind, this.sprite.frameIndex)) && 
      (this.sprite.timer == 0);
  }

  public final boolean hasState(int flags)
  {
    // Every bit left after masking must be set; a mask that reduces to 0 always returns true.
    flags &= 1073741823;
    return (this.stateFlags & flags) == flags;
  }

  public final boolean attackBoxHits(Entity other)
  {
    boolean overlaps = false;
    if (other != null) {
      // Attack box (sprite coords 4..7) against the other's body box; a null other never overlaps.
      fillBounds(2, tmpRectA);
      other.fillBounds(1, tmpRectB);
      overlaps = IoUtil.intersects(tmpRectA, tmpRectB);
    }
    return overlaps;
  }

  public final void release()
  {
    if (this.followTarget != null) {
      this.followTarget = null;
    }
    // Clears every follow link that points at this entity, from the player and from each active
    // actor, before the sprite is freed, so no follower keeps a dangling target.
    if (CGame.player.followTarget == this) CGame.player.followTarget = null;
    for (int j = CGame.activeHead; j != -1; j = CGame.nextLinks[j]) {
      Entity actor = CGame.actors[j];
      if (actor.followTarget == this) actor.followTarget = null;
    }
    if (this.sprite != null) {
      this.sprite.release();
      this.sprite = null;
    }
  }

  /**
   * animKind is stored even when the animation is skipped, so a later reset or setAnim can replay
   * it.
   */
  public final void setAnim(int anim)
  {
    this.animKind = anim;
    if ((this.sprite == null) || (this.sprite.animRef == null)) {
      System.out.println("actorID>>>" + this.actorId + " , aiID>>>" + GameDataLoader.itemArgs[this.classId] + ">>>>的动画数据为null");
    }
    else {
      // Masked bit 0x01000000 freezes animation; updateAnim checks the same bit.
      if (hasState(1090519040)) {
        return;
      }
      this.sprite.setDirection(getFacing());
      this.sprite.setPosition(this.posXFixed >> 8, this.posYFixed >> 8);
      try {
        this.sprite.setAnimIndex(anim);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // When the flag was already set before this call, velocity and acceleration are reloaded
      // from the new animation's motion in pixels, mirrored for left facing. The flag is then
      // set for every later call.
      if (hasState(1077936128)) {
        byte[] motion = this.sprite.getMotion();
        this.velXFixed = (motion[0] << 8);
        this.velYFixed = (motion[1] << 8);
        this.accelX = (motion[2] << 8);
        this.accelY = (motion[3] << 8);
        if (hasState(-2147483647)) {
          this.velXFixed = (-this.velXFixed);
          this.accelX = (-this.accelX);
        }
      }
      addState(1077936128);
      // A new animation forgets the push direction left by the last hit, so update pushes along
      // the facing again.
      this.pushDir = 0;
      if (this == CGame.player) CGame.player.ghostFrames = 5;
    }
  }

  public final boolean canLevelUp()
  {
    // True while below level 999 and stats[35] has reached stats[11], with at least one point
    // gained so that a zero requirement alone does not count.
    return (this.stats[19] < 999) && 
      (this.stats[35] >= this.stats[11]) && 
      (this.stats[35] > 0);
  }

  public final boolean hasSkill(int mask)
  {
    // Tests bits of the per-class parameter word; bit 8 makes pushes use pendingVelX and bit 128
    // enables death rewards in setAction.
    return (GameDataLoader.itemParams[this.classId] & mask) != 0;
  }

  /**
   * Called on the victim with the attacker as argument; the result goes into this entity's
   * attackParams and update applies it later, so calling twice before update overwrites the first
   * hit. Returns whether the player landed a critical.
   */
  public final boolean calcDamage(Entity attacker)
  {
    boolean critical = false;
    // Unset slots keep the marker 255.
    for (int j = 0; j < this.attackParams.length; j++) {
      this.attackParams[j] = 255;
    }
    this.attackParams[0] = attacker.getHitAnim();
    this.attackParams[1] = attacker.getHitBox();
    this.attackParams[2] = (attacker.getSkillPower() * attacker.getFacing());
    int damage = 0;
    if (attacker == CGame.player)
    {
      // Action 13 takes damage from the spell stats (the first spell when the player's animation
      // is the first entry of ANIMS[12], else the second) plus twice the level: weapon value 20 at
      // level 5 gives 30.
      if (attacker.actionId == 13) {
        short[] weaponBytes = (CGame.player.animKind == ActionIds.ANIMS[12][0] ? CGame.player.spells[0] : CGame.player.spells[1]).stats;
        damage = weaponBytes[4] + (CGame.player.stats[19] << 1);
      } else {
        this.lastCritical = false;
        // A critical happens when the roll does not exceed stats[6] and doubles stats[4]: attack
        // skill 5 and stats[4] 10 give 25 instead of 15.
        critical = IoUtil.random(0, 100) <= attacker.stats[6];
        damage = attacker.getAttackSkill() + (critical ? 2 : 1) * attacker.stats[4];
        if (critical) ScreenEffects.startShake(2, 100);
        this.lastCritical = critical;
      }
    }
    else damage = attacker.getAttackSkill() + attacker.stats[4];
    this.attackParams[3] = damage;
    this.attackParams[4] = attacker.getFacing();
    return critical;
  }

  public final void updateAnim()
  {
    // Skipped while the freeze bit 0x01000000 is set, so the sprite holds its frame.
    if ((this.sprite != null) && (!hasState(1090519040))) {
      this.sprite.update();
    }
  }

  public final void setPublicAnim(int animId)
  {
    // Only a changed id is processed, so calling this every frame with the same id costs nothing.
    if (this.publicAnimId != animId) {
      this.publicAnimId = animId;
      if (this.publicAnimId != -1) {
        int animSet = GameDataLoader.publicAnimId;
        if ((animSet < 0) || (animSet >= GameDataLoader.slots.length))
          System.out.println(">>公共动画绘制(): Public AnimationID=" + animSet + ", 请检测公共动画的设置是否正确！！！！！");
        if (this.speechBubble == null) {
          // The bubble is centred over the body box and placed 20 pixels above its top edge; an
          // existing bubble is not replaced.
          int x = (this.posXFixed >> 8) + (this.sprite.coords[0] + this.sprite.coords[2]) / 2;
          int y = (this.posYFixed >> 8) + this.sprite.coords[1] - 20;
          this.speechBubble = new ImageSprite(GameDataLoader.slots[animSet], x, y, this.publicAnimId);
        }
      }
    }
  }

  public final boolean canHitOther(Entity other)
  {
    other.fillBounds(1, tmpRectA);
    // Compares the other's body with this actor's stored rectangle, attributes 10..13, instead of
    // its sprite box.
    readAttr(this.actorId, tmpRectB);
    return IoUtil.intersects(tmpRectA, tmpRectB);
  }

  public final void select() {
    // No script starts while the player's life is 0 or below.
    if (CGame.player.stats[0] <= 0) return;
    // A different actor that owned the running script loses its track and is removed first, so
    // only one actor drives a script at a time.
    if ((CGame.scriptActor != null) && (CGame.scriptActor != this)) {
      CGame.scriptActor.scriptTrack = -1;
      CGame.scriptActor.die(false);
    }
    addState(-2147483646);
    if (this.actorId >= 0) {
      // Only the low byte and bits 0x30000000 of the flags are stored in attribute 2.
      setAttrValue((short)2, this.stateFlags & 0x300000FF);
    }
    CGame.scriptGroup = CGame.findScriptGroup(this.actorId);
    CGame.scriptOwner = this.actorId;
    CGame.scriptActor = this;
    // -1 makes the script run from before its first step.
    CGame.scriptStep = -1;
  }

  public final void addExp(int amount) {
    if (this.stats[19] < 999) {
      int gained = 1;
      // The multiplier applies only when above 1. With amount 5 and multiplier 1 the gain is 5, or
      // 20 added to stats[35] when alreadyBought is set, but the float text still shows 5.
      if (expMultiplier > 1) gained = expMultiplier;
      gained *= amount;
      if (MenuController.alreadyBought) this.stats[35] += (gained << 2); else {
        this.stats[35] += gained;
      }
      CGame.player.addFloatText(0, "经验 + " + gained, (byte)1);
    }
  }

  public final void updateKeyframe() {
    // each keyframe is 9 bytes: time(2), anim, unused, x(2), y(2), flags
    byte[] keys = GameDataLoader.animData[CGame.scriptGroup][this.scriptTrack];
    // Plays back this entity's track of the running script group; scriptStep and scriptTick are
    // shared across all actors, and each script step lasts three ticks.
    int count = keys.length / 9;
    int offset;
    // Moves keyFrameIndex to the key whose time equals scriptStep, stepping backward or forward
    // one key per pass; a matching key is applied only on ticks divisible by 3, the first tick of
    // its step.
    while (true) {
      offset = this.keyFrameIndex * 9;
      byte flags = keys[(offset + 8)];
      if (CGame.scriptStep == IoUtil.readShort(keys[offset], keys[(offset + 1)])) {
        if (CGame.scriptTick % 3 == 0) {
          // Key flag 2 clears masked bit 8, which is set otherwise, and key flag 1 makes the
          // entity face left.
          if ((flags & 0x2) == 2) removeState(-2147483640); else addState(-2147483640);
          if ((flags & 0x1) == 1) addState(-2147483647); else {
            removeState(-2147483647);
          }
          // Key flag 8 ends this track; key flag 4 also removes the entity unless it owns the
          // script.
          if ((flags & 0x8) == 8) { this.scriptTrack = -1; return; }
          if (((flags & 0x4) == 4) && (this.actorId != CGame.scriptOwner)) { this.scriptTrack = -1; die(false); return; }
          int anim = keys[(offset + 2)] & 0xFF;
          this.posXFixed = (IoUtil.readShort(keys[(offset + 4)], keys[(offset + 4 + 1)]) << 8);
          this.posYFixed = (IoUtil.readShort(keys[(offset + 6)], keys[(offset + 6 + 1)]) << 8);
          // For class argument 1 the animation number also drives screen effects: 1 turns them on,
          // 2 off, and most other numbers release the camera target when animSetId is 3.
          if (GameDataLoader.itemArgs[this.classId] == 1) {
            if (anim == 1) { ScreenEffects.setActive(true);
            } else if (anim == 2) { ScreenEffects.setActive(false);
            } else if ((anim != 3) && (anim != 6) && (anim != 7) && (anim != 12) && (anim != 13) && (this.animSetId == 3)) {
              Camera.target = null;
            }
          }
          setAnim(anim);
        }
        break;
      }
      // Stops searching once past the last key, or strictly between the current key and the next,
      // so the position is interpolated from the current key.
      if ((CGame.scriptStep > (IoUtil.readShort(keys[(keys.length - 9)], keys[(keys.length - 9 + 1)]) & 0xFFFF))
        || ((CGame.scriptStep > IoUtil.readShort(keys[offset], keys[(offset + 1)])) && (CGame.scriptStep < IoUtil.readShort(keys[(offset + 9)], keys[(offset + 1 + 9)]))))
      {
        break;
      }
      if (CGame.scriptStep < IoUtil.readShort(keys[offset], keys[(offset + 1)]))
      {
        // Before the first key the entity is reset to index 0 with masked bit 8 cleared, and
        // nothing moves.
        this.keyFrameIndex -= 1;
        if (this.keyFrameIndex < 0) {
          removeState(-2147483640);
          this.keyFrameIndex = 0; return;
        }
        continue;
      }
      if (CGame.scriptStep >= IoUtil.readShort(keys[(offset + 9)], keys[(offset + 1 + 9)]))
      {
        this.keyFrameIndex += 1;
      }
    }
    // Without motion from the animation, the position is interpolated between this key and the
    // next. Keys at steps 10 and 12 with x from 100 to 160 give span 6 ticks; at scriptTick 33
    // elapsed is 3 and x = 100 + 60*3/6 = 130.
    if ((this.velXFixed == 0) && (this.velYFixed == 0) && (this.accelX == 0) && (this.accelY == 0))
    {
      if (this.keyFrameIndex < count - 1) {
        short startX = IoUtil.readShort(keys[(offset + 4)], keys[(offset + 4 + 1)]);
        short startY = IoUtil.readShort(keys[(offset + 6)], keys[(offset + 6 + 1)]);
        short endX = IoUtil.readShort(keys[(offset + 4 + 9)], keys[(offset + 4 + 9 + 1)]);
        short endY = IoUtil.readShort(keys[(offset + 6 + 9)], keys[(offset + 6 + 9 + 1)]);
        int span = (IoUtil.readShort(keys[(offset + 9)], keys[(offset + 1 + 9)]) - 
          IoUtil.readShort(keys[offset], keys[(offset + 1)])) * 3;
        int elapsed = CGame.scriptTick - 
          IoUtil.readShort(keys[offset], keys[(offset + 1)]) * 3;

        this.posXFixed = (startX + (endX - startX) * elapsed / span << 8);
        this.posYFixed = (elapsed * (endY - startY) / span + startY << 8);
      }
    } else {
      // With motion, the key only sets the start, and velocity and acceleration move the entity
      // from there.
      this.velXFixed += scaleByMode(this.accelX);
      this.velYFixed += scaleByMode(this.accelY);
      this.posXFixed += scaleByMode(this.velXFixed);
      this.posYFixed += scaleByMode(this.velYFixed);
    }
  }

  /**
   * Adds the difference between the stat curve at the new and at the old level, so bonuses added
   * to the stats from elsewhere are kept. A max life curve of 100 at level 4 and 120 at level 5
   * with a current max of 110 gives 130, and life is refilled to that maximum.
   */
  public final void levelUp(int level) {
    if (CGame.sceneId >= 2) {
      short[] gained = computeStats(level);
      short[] previous = computeStats(this.stats[19]);
      this.stats[0] = this.stats[1] += gained[0] - previous[0];
      this.stats[2] = this.stats[3] += gained[2] - previous[2];
      this.stats[4] += gained[4] - previous[4];
      this.stats[5] += gained[5] - previous[5];
      // Experience needed is set outright, not adjusted, and experience restarts at 0.
      this.stats[11] = gained[11];
      this.stats[6] = (short)(gained[6] - previous[6] + this.stats[6]);
      this.stats[35] = 0;
      this.stats[19] = (short)level;
    } else {
      // Before scene 2 both arrays advance, using role rows 0 and 1, and stats is switched back to
      // statsBase.
      short[] gained = computeStatsFor(level, 0);
      short[] previous = computeStatsFor(this.statsBase[19], 0);
      this.statsBase[0] = this.statsBase[1] += gained[0] - previous[0];
      this.statsBase[2] = this.statsBase[3] += gained[2] - previous[2];
      this.statsBase[4] += gained[4] - previous[4];
      this.statsBase[5] += gained[5] - previous[5];
      this.statsBase[11] = gained[11];
      this.statsBase[6] = (short)(gained[6] - previous[6] + this.statsBase[6]);
      this.statsBase[35] = 0;
      this.statsBase[19] = (short)level;
      this.statsBase[37] = 0;
      short[] gainedAlt = computeStatsFor(level, 1);
      short[] previousAlt = computeStatsFor(this.statsAlt[19], 1);
      this.statsAlt[0] = this.statsAlt[1] += gainedAlt[0] - previousAlt[0];
      this.statsAlt[2] = this.statsAlt[3] += gainedAlt[2] - previousAlt[2];
      this.statsAlt[4] += gainedAlt[4] - previousAlt[4];
      this.statsAlt[5] += gainedAlt[5] - previousAlt[5];
      this.statsAlt[11] = gainedAlt[11];
      this.statsAlt[6] = (short)(gainedAlt[6] - previousAlt[6] + this.statsAlt[6]);
      this.statsAlt[35] = 0;
      this.statsAlt[19] = (short)level;
      this.statsAlt[37] = 1;
      this.stats = this.statsBase;
    }

    if (this == CGame.player) {
      // The level is clamped to 999, and the float text tells whether the cap was reached.
      if (this.stats[19] >= 999) {
        this.stats[19] = 999;
        addFloatText(0, "已升至最高等级", (byte)0);
      } else {
        addFloatText(0, "升级", (byte)0);
      }
      this.needsRefresh = true;
    }
  }

  public final void updateCamera()
  {
    // Takes the low byte and second byte each from cameraOverride when its own byte is nonzero,
    // else from cameraFlags; the top byte always comes from cameraOverride.
    int flags = ~0xFFFFFF & cameraOverride | (
      (cameraOverride & 0xFF) != 0 ? cameraOverride : this.cameraFlags) & 0xFF | (
      (cameraOverride & 0xFF00) != 0 ? cameraOverride : this.cameraFlags) & 0xFF00;
    if (((0x10000000 & flags) == 0) && ((flags & 0x40000000) == 0)) {
      // The low byte sets the vertical offset in steps of 15 pixels around 8: byte 10 puts screenY
      // 30 pixels above the entity. With bit 0x10000000 set and 0x20000000 clear, screenY keeps
      // last frame's value.
      this.screenY = ((this.posYFixed >> 8) - ((flags & 0xFF) - 8) * 15);
    } else if ((0x20000000 & flags) != 0) {
      this.screenY = Camera.viewCenterY;
    }
    // The second byte sets the horizontal lead in steps of 25 pixels around 8: byte 10 gives
    // (0x0A00 - 0x0800) >> 8 = 2, so 50 pixels. The lead is mirrored for left facing unless the
    // override supplies that byte.
    int offset = ((flags & 0xFF00) - 2048 >> 8) * 25;
    int shift = (getFacing() == -1) && ((cameraOverride & 0xFF00) == 0) ? -offset : offset;
    int x = (this.posXFixed >> 8) - shift;
    // Bit 0x02000000 pins x to cameraTargetX, 0x04000000 pins y to cameraTargetY, and 0x08000000
    // pins both; x pins also keep the entity within 200 pixels of the view centre.
    if ((flags & 0x2000000) != 0) {
      x = cameraTargetX;
      clampToScreen();
    } else if ((flags & 0x4000000) != 0) {
      this.screenY = cameraTargetY;
    } else if ((flags & 0x8000000) != 0) {
      x = cameraTargetX;
      this.screenY = cameraTargetY;
      clampToScreen();
    }
    if ((flags & 0x40000000) != 0) {
      x = Camera.viewCenterX;
      this.screenY = Camera.viewCenterY;
    }
    Camera.setViewCenter(x, this.screenY);
    // The override is one-shot for offsets alone: it stays only while some camera mode bit is set.
    if (((flags & 0x2000000) == 0) && ((flags & 0x4000000) == 0) && ((flags & 0x8000000) == 0)
      && ((0x10000000 & flags) == 0) && ((flags & 0x40000000) == 0) && ((0x20000000 & flags) == 0)) {
      cameraOverride = 0;
    }
  }

  public final void stopBuff(int index) {
    // Does nothing for an inactive buff. Ending buff 0 also clears masked flag 0x02000000, drops
    // pending input velocity and returns to action 0.
    if (this.buffActive[index]) {
      switch (index) {
      case 0:
        removeState(1107296256);
        this.pendingVelY = 0;
        this.pendingVelX = 0;
        setAction(0);
        break;
      default:
        break;
      }

      this.buffActive[index] = false;
      this.buffTimers[index] = 0;
      this.buffValues[index] = 0;
    }
  }

  public final void decStun() {
    this.stunTimer -= 1;
    // Never goes below 0, so applyHit and takeDamage treat any stun as over once it reaches 0.
    if (this.stunTimer <= 0) this.stunTimer = 0;
  }

  public final void checkAutoSkill(int unused) {
    // Fires the first pending skill once, when life drops to hpThreshold or below, and then marks
    // the slot empty with -1.
    if ((this.pendingSkills[0] >= 0) && (this.stats[0] <= hpThreshold)) {
      spawnLinked(this.pendingSkills[0], -1, -1, false);
      this.pendingSkills[0] = -1;
    }
  }

  public final void resetInput()
  {
    this.moveFlags = 0;
    this.pendingVelX = 0;
    this.pendingVelY = 0;
    this.collisionFlags = 0;
    resetBounds(null);
  }

  public final void moveWithCollision()
  {
    // Only entities with move flag 0x1000000 collide with tiles; the others take their velocity as
    // the step unchanged.
    if ((this.moveFlags & 0x1000000) != 0) {
      this.collisionFlags = 0;
      fillBounds(1, this.bodyBox);
      // A zero-width or zero-height body box skips tile resolution, and the step stays at the zero
      // left by the previous call.
      if ((this.bodyBox[0] != this.bodyBox[2]) && (this.bodyBox[1] != this.bodyBox[3]))
      {
        int dx = this.velXFixed + this.pendingVelX;
        int dy = this.velYFixed;
        // When standing still vertically with move flag 1, a 20-pixel downward probe (5120 >> 8)
        // looks for ground and sets collision bit 1.
        if ((this.velYFixed == 0) && ((this.moveFlags & 0x1) != 0)) {
          this.collisionFlags |= 1;
          dy = 5120;
        }
        // The leading edges are right when moving right or still, else left, and bottom when
        // moving down or still, else top.
        int xEdge = dx >= 0 ? 2 : 0;
        int yEdge = dy >= 0 ? 3 : 1;
        System.arraycopy(this.bodyBox, 0, this.movedBox, 0, 4);
        this.movedBox[xEdge] += dx >> 8;
        this.movedBox[yEdge] += dy >> 8;
        short[] from = this.bodyBox;
        short[] to = this.movedBox;
        int hit = 0;
        if ((to[xEdge] != from[xEdge]) || (to[yEdge] != from[yEdge]))
        {
          // The optional bounds box clamps the leading edges once and is then widened again by
          // resetBounds.
          if (this.boundsClamped) {
            if ((to[xEdge] < this.boundsBox[0]) || (to[xEdge] > this.boundsBox[2])) {
              to[xEdge] = this.boundsBox[xEdge];
              hit = 4;
            }
            if ((to[yEdge] < this.boundsBox[1]) || (to[yEdge] > this.boundsBox[3])) {
              to[yEdge] = this.boundsBox[yEdge];
              hit |= 8;
            }
            resetBounds(null);
          }
          // Tiles are 16 pixels (>> 4). Moving down, the start row is taken one pixel below the
          // bottom edge.
          int halfStep = yEdge >> 1;
          short fromX = from[xEdge];
          int fromY = halfStep + from[yEdge];
          short backX = from[(2 - xEdge)];
          short backY = from[(4 - yEdge)];
          short toX = to[xEdge];
          short toY = to[yEdge];
          int startCol = fromX >> 4;
          int backCol = backX >> 4;
          int endCol = toX >> 4;
          int startRow = fromY >> 4;
          int backRow = backY >> 4;
          int endRow = toY >> 4;
          // colStep and rowStep are +1 toward right and down and -1 toward left and up.
          int colStep = xEdge - 1;
          int rowStep = yEdge - 2;
          boolean checkX = startRow == endRow;
          int col = checkX ? startCol : backCol;
          int colLimit = endCol + colStep;
          int rowLimit = endRow + rowStep;
          // Set exactly when the step goes down or is zero; collideWithMap then also counts tile
          // 17 as ground.
          this.onLadder = (rowStep == 1);
          // walk the tiles between the old and the new box
          scan: for (; col != colLimit; col += colStep) {
            // Columns behind the leading one are tested only for vertical blocks until the walk
            // reaches the start column, after which horizontal blocks are tested too; rows are
            // treated the same way.
            if (!checkX) checkX = col == startCol;
            boolean checkY = !checkX;
            int row = checkX ? backRow : startRow;
            for (; row != rowLimit; row += rowStep) {
              if (!checkY) checkY = row == startRow;
              int tileBit = 1 << TileRenderer.tileMap.tileAt(col, row);
              int solid = 0;
              if ((solidMaskC & tileBit) != 0) solid = 4;
              if ((solidMaskB & tileBit) != 0) solid |= 8;
              if ((tileBit & solidMaskA) != 0) solid |= 512;

              // A vertical block snaps the leading y edge to the tile border and shortens the row
              // range for later columns; tiles in mask A block only while moving down.
              if ((checkY) && (((solid & 0x8) != 0) || ((solid & 0x200) != 0) && (rowStep == 1))) {
                hit |= 8;
                to[yEdge] = ((short)((edgeTileOffset[yEdge] + row << 4) + edgePixelBias[yEdge]));
                rowLimit = row + rowStep;
                break;
              }
              // A horizontal block snaps the x edge and ends the whole walk, since nothing beyond
              // that column can be reached.
              if ((checkX) && ((solid & 0x4) != 0)) {
                hit |= 4;
                to[xEdge] = ((short)((edgeTileOffset[xEdge] + col << 4) + edgePixelBias[xEdge]));
                break scan;
              }
            }
          }
        }
        this.collisionFlags |= hit;

        this.newBox[0] = this.movedBox[0];
        this.newBox[1] = this.movedBox[1];
        this.newBox[2] = this.movedBox[2];
        this.newBox[3] = this.movedBox[3];
        if ((this.moveFlags & 0x4) != 0) this.collisionFlags |= hit;

        this.oldBox[0] = this.bodyBox[0];
        this.oldBox[1] = this.bodyBox[1];
        this.oldBox[2] = this.bodyBox[2];
        this.oldBox[3] = this.bodyBox[3];
        this.newBox[0] = this.movedBox[0];
        this.newBox[1] = this.movedBox[1];
        this.newBox[2] = this.movedBox[2];
        this.newBox[3] = this.movedBox[3];
        int moveX = this.newBox[xEdge] - this.oldBox[xEdge];
        int moveY = this.newBox[yEdge] - this.oldBox[yEdge];
        // With move flag 0x10, a blocked move is scaled so both axes shrink in proportion. dx 2048
        // with moveX 4 gives ratio 512, dy 3072 with moveY 4 gives 768, so moveX becomes 2048/768
        // = 2. Ratios of 256 or less cancel the move.
        if (((this.moveFlags & 0x10) != 0) && ((this.collisionFlags & 0xC) != 0))
        {
          if (moveX == 0) {
            moveY = 0;
          } else if (moveY == 0) {
            moveX = 0;
          } else {
            int ratioX = dx / moveX;
            int ratioY = dy / moveY;
            if ((ratioX > 256) && (ratioY > 256)) {
              if (ratioX < ratioY) moveX = dx / ratioY;
              else if (ratioX > ratioY) moveY = dy / ratioX;
            } else {
              moveX = 0;
              moveY = 0;
            }
          }
        }
        // If the 20-pixel probe went its full length without meeting anything and move flag 8 is
        // set, the move is cancelled and bit 2 replaces bit 1; if the probe was stopped, bit 1 is
        // cleared.
        if ((this.collisionFlags & 0x1) != 0) {
          if (moveY == dy >> 8) {
            if ((this.moveFlags & 0x8) != 0) {
              moveX = 0;
              moveY = 0;

              this.collisionFlags &= -2;
              this.collisionFlags |= 2;
            }
          }
          else {
            this.collisionFlags &= -2;
          }
        }
        // When not rising, the feet are snapped onto the ground line of the tile under the foot
        // point, searching one row lower when that tile is not ground, and one row higher when it
        // is tile 7.
        if (this.velYFixed >= 0) {
          // snap the feet onto the ground or a slope
          int footX = (this.posXFixed >> 8) + moveX;
          int footY = (this.posYFixed >> 8) + moveY;
          int tileCol = footX >> 4;
          int tileRow = footY >> 4;
          int tile = TileRenderer.tileMap.tileAt(tileCol, tileRow);
          int tileBit = 1 << tile;
          int groundY;
          ground: {
            if ((tileBit & 0x13F0) == 0) {
              tileRow = footY + 1 >> 4;
              tile = TileRenderer.tileMap.tileAt(tileCol, tileRow);
              tileBit = 1 << tile;
              if ((tileBit & 0x13F0) == 0) {
                groundY = -1;
                break ground;
              }
            } else if ((tileBit & 0x80) != 0) {
              tileRow--;
              tile = TileRenderer.tileMap.tileAt(tileCol, tileRow);
              tileBit = 1 << tile;
              if ((tileBit & 0x13F0) == 0) {
                tileRow++;
                tile = TileRenderer.tileMap.tileAt(tileCol, tileRow);
                tileBit = 1 << tile;
              }
            }
            if ((tileBit & 0x1370) != 0) {
              int inset = footX & 0xF;
              // TileMap.lastTileCode bit 0x80 picks the slope orientation; without it the inset is
              // mirrored (16 - inset) and bit 64 is set, else bit 128.
              if ((TileMap.lastTileCode & 0x80) == 0) { inset = 16 - inset; this.collisionFlags |= 64; } else {
                this.collisionFlags |= 128;
              }
              // Tiles 4..6 rise a third of a tile per tile: tile 5 with inset 8 gives the bottom
              // edge minus (8 + 16)/3 = 8 pixels. Tiles 8 and 9 rise half a tile per tile, and
              // tile 12 rises one pixel per pixel.
              if ((tileBit & 0x70) != 0) groundY = (tileRow + 1 << 4) - (inset + (6 - tile << 4)) / 3;
              else if ((tileBit & 0x300) != 0) {
                groundY = (tileRow + 1 << 4) - (inset + (9 - tile << 4)) / 2;
                this.collisionFlags |= 256;
              } else {
                groundY = (tileRow + 1 << 4) - inset;
              }
            }
            else {
              // A flat ground tile puts the ground line at the tile's top edge.
              groundY = tileRow << 4;
            }
          }
          if (groundY >= 0) {
            // Moves the feet to one pixel above the ground line.
            moveY += groundY - footY - 1;
            this.collisionFlags |= 8;
          }
        }
        // When collision did not change an axis, the full fixed-point velocity is kept so its
        // fractional bits survive; otherwise the step is the whole-pixel result.
        if (dx >> 8 == moveX) this.stepX = dx; else {
          this.stepX = (moveX << 8);
        }
        if (dy >> 8 == moveY) this.stepY = dy; else
          this.stepY = (moveY << 8);
      }
      // Contact flags come from the body box already shifted by this frame's step.
      fillBounds(1, tmpRectA);
      if (this.stepX != 0) {
        tmpRectA[0] = ((short)(tmpRectA[0] + (scaleByMode(this.stepX) >> 8)));
        tmpRectA[2] = ((short)(tmpRectA[2] + (scaleByMode(this.stepX) >> 8)));
      }
      if (this.stepY != 0) {
        tmpRectA[1] = ((short)(tmpRectA[1] + (scaleByMode(this.stepY) >> 8)));
        tmpRectA[3] = ((short)(tmpRectA[3] + (scaleByMode(this.stepY) >> 8)));
      }
      collideWithMap(tmpRectA, getFacing());
    } else {
      this.collisionFlags = 0;
      this.stepX = scaleByMode(this.velXFixed);
      this.stepY = scaleByMode(this.velYFixed);
    }
    // The frame where vertical velocity crosses from 0 or up to downward records the player's jump
    // peak.
    if ((this == CGame.player) && (this.velYFixed <= 0) && (
      (this.velYFixed + scaleByMode(this.accelY)) > 0)) {
      CGame.player.jumpPeakY = this.posYFixed;
    }
    int oldY = this.posYFixed;
    // Move flag 0x20 freezes both position and velocity integration.
    if ((this.moveFlags & 0x20) == 0) {
      this.posXFixed += scaleByMode(this.stepX);
      this.posYFixed += scaleByMode(this.stepY);

      this.velXFixed += scaleByMode(this.accelX);
      this.velYFixed += scaleByMode(this.accelY);
    }
    // The steps are used up each frame, and pending input velocity lasts a single frame.
    this.stepY = 0;
    this.stepX = 0;

    if ((this == CGame.player) && 
      (this.posYFixed != oldY)) CGame.player.ghostFrames = 5;

    onFrameEnd();
    this.pendingVelX = 0;
    this.pendingVelY = 0;
  }

  public final void updateMove() {
    if (!CGame.paused) {
      // A one-pass downward velocity of 100 pixels (25600) drops the entity onto whatever lies
      // below, and the velocity is zeroed again right after.
      this.velYFixed = 25600;
      moveWithCollision();
      this.velYFixed = 0;
    }
  }

  public final void reverse()
  {
    short bodyLeft = this.sprite.coords[0];
    short bodyRight = this.sprite.coords[2];
    // Mirrors the body box about the origin and shifts the position by left + right so the body
    // stays in place. Left -10 and right 30 move x by 20, and the new box -30..10 around the new x
    // covers the same pixels.
    this.posXFixed += bodyLeft + bodyRight << 8;
    this.sprite.setCoord(0, -bodyRight);
    this.sprite.setCoord(2, -bodyLeft);

    short extraA = this.sprite.coords[8];
    short extraB = this.sprite.coords[9];
    this.sprite.setCoord(8, -extraA);
    this.sprite.setCoord(9, -extraB);

    short attackLeft = this.sprite.coords[4];
    short attackRight = this.sprite.coords[6];
    this.sprite.setCoord(4, -attackLeft);
    this.sprite.setCoord(6, -attackRight);

    // The facing, sprite direction, horizontal velocity and acceleration all flip together so the
    // entity keeps moving the way it now faces.
    pushFacing(-getFacing());
    this.sprite.setDirection(getFacing());
    this.velXFixed = (-this.velXFixed);
    this.accelX = (-this.accelX);
  }

  public final void clearHitFlags()
  {
    this.hitWall = false;
    this.wallBehind = false;
    this.hitCeiling = false;
    this.onGround = false;
    this.groundAtFront = false;
    this.groundAtBack = false;
    this.blockedAhead = false;
    this.hitFront = false;
    this.wallAhead = false;
  }

  public final void updateFacing()
  {
    // The sprite's direction index comes from the hit-box value of the current frame.
    this.sprite.dirIndex = getHitBox();
  }

  /**
   * Places this entity against followTarget's body box, on top, below, or at the side given by
   * attachFlags, and sets contact flags: hitCeiling, onGround, and hitFront when the side contact is
   * in front.
   */
  public final void updateLinked()
  {
    boolean linked = false;
    if (this.followTarget == null) {
      return;
    }
    Entity target = this.followTarget;
    if (target != null) {
      this.leftContact = -1;
      this.rightContact = -1;
      this.topContact = -1;
      this.bottomContact = -1;

      // Vertical gap to the target in pixels. box holds the target's body box relative to its own
      // origin.
      int dy = this.posYFixed - target.posYFixed >> 8;
      short[] box = tmpRectA;
      System.arraycopy(target.sprite.coords, 0, box, 0, 4);
      contact: {
        // Falling entities with bit 2 land on the target's top and stop; rising entities with bit
        // 1 meet its underside, and their vertical velocity is reversed.
        if (this.velYFixed > 0) {
          if ((this.attachFlags & 0x2) != 0) {
            this.posYFixed = (target.posYFixed + (box[1] << 8));
            this.bottomContact = 10;
            this.stepX = 0;
            this.velXFixed = 0;
            this.stepY = 0;
            this.velYFixed = 0;
            this.accelY = 0;
            break contact;
          }
        } else if (this.velYFixed < 0) {
          if ((this.attachFlags & 0x1) != 0) {
            this.posYFixed = (target.posYFixed + (box[3] << 8));
            this.velYFixed = (this.stepY = -this.velYFixed);
            this.topContact = 10;
            break contact;
          }
        } else {
          // At rest, contact requires an exact pixel match between this body edge and the target's
          // opposite edge.
          if (this.sprite.coords[3] + dy == box[1]) {
            this.bottomContact = 10;
            break contact;
          }
          if (dy + this.sprite.coords[1] == box[3]) {
            this.topContact = 10;
            break contact;
          }
        }

        // Side placement leaves a one-pixel gap: it touches the target's right edge for a left
        // contact and its left edge for a right contact.
        if ((this.attachFlags & 0x4) != 0) {
          if (hasState(-2147483647)) this.leftContact = 10; else {
            this.rightContact = 10;
          }
          if (this.leftContact == 10) {
            this.posXFixed = (target.posXFixed + 
              (target.sprite.coords[2] - this.sprite.coords[0] << 8));
            this.posXFixed += 256;
          } else if (this.rightContact == 10) {
            this.posXFixed = (target.posXFixed + 
              (target.sprite.coords[0] - this.sprite.coords[2] << 8));
            this.posXFixed -= 256;
          }
        } else if ((this.attachFlags & 0x8) != 0) {
          if (!hasState(-2147483647)) this.leftContact = 10; else {
            this.rightContact = 10;
          }
          if (this.leftContact == 10) {
            this.posXFixed = (target.posXFixed + 
              (target.sprite.coords[2] - this.sprite.coords[0] << 8));
            this.posXFixed += 256;
          } else if (this.rightContact == 10) {
            this.posXFixed = (target.posXFixed + 
              (target.sprite.coords[0] - this.sprite.coords[2] << 8));
            this.posXFixed -= 256;
          }
        }
      }
      linked = true;
    }
    if (linked) {
      if (this.topContact == 10) {
        this.hitCeiling = true;
      }
      if (this.bottomContact == 10) {
        this.onGround = true;
      }
      if (((this.leftContact == 10) && (getFacing() == -1)) || (
        (this.rightContact == 10) && (getFacing() == 1)))
        this.hitFront = true;
    }
  }

  public final void tryAttack()
  {
    // A zero-width or zero-height attack box never hits, and the frame must be ready with the box
    // overlapping the player's body.
    fillBounds(2, tmpRectA);
    if ((tmpRectA[0] != tmpRectA[2]) && (tmpRectA[1] != tmpRectA[3]) && 
      (canAttack()) && (attackBoxHits(CGame.player))) {
      Entity player = CGame.player;
      updateFacing();
      // Marks the player as hit; the damage goes into the player's attackParams and the player's
      // own update applies it.
      player.addState(1082130432);
      player.calcDamage(this);
      if (!player.isFacing(this)) {
        player.reverse();
      }
      player.fillBounds(1, tmpRectA);
      Entity effect = null;
      if (getAttr(16400) >= 0) {
        // The effect spawns at the centre of the player's body: (left + right) << 7 is half the
        // sum in fixed point, so 100 and 120 give 28160, which is pixel 110.
        effect = spawnLinked(
          getAttr(16400), 
          tmpRectA[0] + tmpRectA[2] << 7, 
          tmpRectA[3] + tmpRectA[1] << 7, 
          getFacing() == -1);
      }
      if (effect != null) {
        effect.attackRange = 100;
        effect.setAnim(IoUtil.random(0, 6));
      }
    }
  }

  public final void clampStats() {
    // Keeps stats[2] within 0..stats[3] and life within 0..stats[1].
    if (this.stats[2] < 0) this.stats[2] = 0;
    else if (this.stats[2] > this.stats[3]) this.stats[2] = this.stats[3];
    if (this.stats[0] < 0) this.stats[0] = 0;
    else if (this.stats[0] > this.stats[1]) this.stats[0] = this.stats[1];
  }

  /**
   * moveRemainX and moveRemainY hold the distance left to travel. Once both reach zero, the
   * automatic move ends and the shared script counter is decremented.
   */
  public final void updateMoveCounters() {
    // While moving, the camera target is updated before this entity moves.
    if (this.moving) {
      if (Camera.target != null) Camera.target.updateCamera();
      moveWithCollision();
    }
    // Each call subtracts the absolute velocity, and a zero velocity ends that axis at once, so a
    // purely horizontal move finishes on X alone.
    if (this.velXFixed == 0) this.moveRemainX = 0; else
      this.moveRemainX -= Math.abs(this.velXFixed);
    if (this.moveRemainX <= 0) this.moveRemainX = 0;
    if (this.velYFixed == 0) this.moveRemainY = 0; else
      this.moveRemainY -= Math.abs(this.velYFixed);
    if (this.moveRemainY <= 0) this.moveRemainY = 0;
    System.out.println("Script.autoMoveActorCounter -----" + Script.autoMoveCounter);
    // Script.autoMoveCounter counts the entities still on automatic moves; update runs no AI until
    // it returns to 0.
    if ((this.moveRemainX <= 0) && (this.moveRemainY <= 0)) {
      this.moving = false;
      Script.autoMoveCounter -= 1;
    }
  }

  /**
   * Counts animWait down, then plays the script animation once (animWait becomes -1). It then
   * counts repeats on animation flag 4 and releases a script block at the end.
   */
  public final void updateScriptAnim()
  {
    if (this.scriptAnimPlaying) {
      if (this.animWait > 0) {
        this.animWait -= 1;
      } else {
        // Starts the animation only once, when the wait first reaches 0; animWait -1 marks it
        // started.
        if ((this.scriptAnimId > 0) && 
          (this.animWait == 0)) {
          this.animWait = -1;
          this.sprite.clearFlag(15);
          setAnim(this.scriptAnimId);
        }
        updateAnim();
        if ((this.repeatCount > 0) && 
          (this.sprite.hasFlag(4))) {
          this.repeatCount -= 1;
          if (this.repeatCount > 0) this.sprite.clearFlag(4);
        }
        // Releasing the script block lets update run AI again once Script.blockCount reaches 0.
        // The entity then either resumes resumeAnim or replays its current animation.
        if (this.repeatCount == 0) {
          this.scriptAnimPlaying = false;
          Script.blockCount -= 1;
          if (this.resumeAfterScriptAnim) setAnim(this.resumeAnim); else {
            this.sprite.setAction(this.animKind, 1);
          }
        }
        if (Camera.target != null)
          Camera.target.updateCamera();
      }
    }
  }

  public static void setAttr(int actor, short attr, int value) {
    // Only the low byte selects the attribute, and a negative actor is ignored.
    attr = (short)(attr & 0xFF);
    if (actor >= 0) {
      GameDataLoader.actorData[(GameDataLoader.actorDataIndex[actor] + attr)] = ((short)value);
    }
  }

  /**
   * Each of 12 stats follows a cubic curve in k = level - 1: a^3*k/100 + b^2*k/100 + c*k/100 +
   * d/100, each term divided separately. c 500 and d 10000 at level 5 give 20 + 100 = 120. Level 0
   * or below, or a negative role in stats[37], yields all zeros.
   */
  private short[] computeStats(int level) {
    short[] result = new short[12];
    int k = level - 1;
    if ((k >= 0) && 
      (this.stats[37] >= 0)) {
      for (int j = 0; j < result.length; j++) {
        int role = this.stats[37];
        int a = ItemTable.propertyValues[role][j][0];
        int b = ItemTable.propertyValues[role][j][1];
        int c = ItemTable.propertyValues[role][j][2];
        int d = ItemTable.propertyValues[role][j][3];
        int value = a * (a * a) * k / 100 + 
          b * b * k / 100 + 
          c * k / 100 + 
          d / 100;
        // Values above the short range are only reported, then cut to 16 bits.
        if (value > 32767) {
          System.out.println("属性值大于short型范围，roleId = " + this.stats[37] + " ," + 
            "propertyId = " + j + " , " + "level = " + k);
        }
        result[j] = ((short)value);
      }
    }

    return result;
  }

  /**
   * Same curve as computeStats with the role given by the caller instead of stats[37].
   */
  private short[] computeStatsFor(int level, int role) {
    short[] result = new short[12];
    int k = level - 1;
    if (k >= 0) {
      for (int j = 0; j < result.length; j++) {
        int a = ItemTable.propertyValues[role][j][0];
        int b = ItemTable.propertyValues[role][j][1];
        int c = ItemTable.propertyValues[role][j][2];
        int d = ItemTable.propertyValues[role][j][3];
        int value = a * (a * a) * k / 100 + 
          b * b * k / 100 + 
          c * k / 100 + 
          d / 100;
        if (value > 32767) {
          System.out.println("属性值大于short型范围，roleId = " + this.stats[37] + " ," + 
            "propertyId = " + j + " , " + "level = " + k);
        }
        result[j] = ((short)value);
      }
    }
    return result;
  }

  public static short[] readAttr(int actor, short[] out) {
    // Copies attributes 10..13 of the actor, the rectangle canHitOther uses.
    System.arraycopy(GameDataLoader.actorData, GameDataLoader.actorDataIndex[actor] + 10, out, 0, 4);
    return out;
  }

  public static byte[][] defaultFrames() {
    return new byte[][] { defaultBytes, new byte[0] };
  }

  private static int scaleByMode(int value) {
    // Half-speed mode divides by 3 with integer division, so one pixel (256) becomes 85.
    return BaseSprite.halfSpeed ? value / 3 : value;
  }

  private void clampToScreen()
  {
    short edge;
    if (getFacing() == 1) {
      edge = this.sprite.coords[0];
    } else {
      edge = this.sprite.coords[2];
    }
    // Stops the entity within 200 pixels of the view centre on either side, allowing for the
    // sprite edge on the facing side; the test only applies while it moves toward that edge or
    // stands still.
    if ((this.posXFixed <= Camera.viewCenterX - 200 + Math.abs(edge) << 8) && (this.velXFixed <= 0))
    {
      this.posXFixed = (Math.abs(edge) + (Camera.viewCenterX - 200) << 8);
      this.accelX = 0;
      this.velXFixed = 0;
    } else if ((this.posXFixed >= Camera.viewCenterX + 200 - Math.abs(edge) << 8) && (this.velXFixed >= 0))
    {
      this.posXFixed = (Camera.viewCenterX + 200 - Math.abs(edge) << 8);
      this.accelX = 0;
      this.velXFixed = 0;
    }
  }

  private void resetBounds(short[] unused)
  {
    // The widest short range, so the bounds clamp in moveWithCollision finds nothing to clamp.
    this.boundsBox[0] = -32767;
    this.boundsBox[1] = -32767;
    this.boundsBox[2] = 32767;
    this.boundsBox[3] = 32767;
    this.boundsClamped = false;
  }

  private boolean takeDamage(int amount) {
    boolean handled = false;
    // Negative amounts are damage, positive amounts heal, and zero does nothing; every path except
    // a skipped hit returns true.
    if (amount < 0) {
      if ((this.stats[0] > 0) && (this.stunTimer <= 0)) {
        // A dodge skips the damage but still counts as handled.
        if (IoUtil.random(0, 100) <= this.dodgeChance) {
          this.dodged = true;
          handled = true;
        } else {
          // Defence takes 10% of the hit, less what is left of 90% after stats[5]. A hit of 50
          // with stats[5] 10 gives -5 - 35 = -40. A hit of 5 against high defence rounds to 0 and
          // becomes -1, so a landed hit always costs at least 1.
          if (this.stats[5] > 0) {
            int reduced = Math.abs(amount) * 90 / 100 - this.stats[5];
            reduced = reduced < 0 ? 0 : reduced;
            amount = amount * 10 / 100 - reduced;
            if (amount == 0) amount = -1;
          }
          // The float text holds the negative number, which drawFloatTexts turns into numeric
          // particles; critical hits use style 1.
          if (this.lastCritical) addFloatText(amount, null, (byte)1);
          else if (amount != 0) addFloatText(amount, null, (byte)0);
          this.stats[0] = ((short)(this.stats[0] + amount));
          // Reaching 0 life ends all buffs and sets the same hit flag as applyHit.
          if (this.stats[0] <= 0) {
            clearBuffs();
            addState(1074790400);
          }
          clampHp();
          handled = true;
        }
      }
    }
    else if (amount > 0) {
      addFloatText(amount, "生命 + " + amount, (byte)1);
      this.stats[0] = ((short)(this.stats[0] + amount));
      clampHp();
      handled = true;
    } else {
      handled = true;
    }
    return handled;
  }

  private void clampHp()
  {
    if (this.stats[0] < 0) this.stats[0] = 0;
    else if (this.stats[0] > this.stats[1]) this.stats[0] = this.stats[1];
  }

  private int getHitBox() {
    return this.sprite.getHitBox(this.animKind, this.sprite.frameIndex);
  }

  private int getSkillPower() { return this.sprite.getPower(this.animKind, this.sprite.frameIndex); }

  final int getHitAnim() {
    return this.sprite.getHitAnim(this.animKind, this.sprite.frameIndex);
  }

  /**
   * Slope tiles are types 4..9 in the low six bits.
   */
  static boolean isSlopeTile(int tile) { return ((tile & 0x3F) >= 4) && ((tile & 0x3F) <= 9); }

  private void clearBuffs()
  {
    for (int j = 0; j < 2; j++)
      if (this.buffActive[j])
        stopBuff(j);
  }

  public Entity()
  {
    this.bodyBox = new short[4];
    this.boundsBox = new short[4];
    this.newBox = new int[4];
    this.oldBox = new int[4];
    this.movedBox = new short[4];
    this.attackParams = new int[5];
    this.floatTexts = new Vector();
    this.publicAnimId = -1;
    this.lastCritical = false;
    this.buffActive = new boolean[2];
    this.buffTimers = new int[2];
    this.buffValues = new int[2];
    // Only slot 0 of pendingSkills is ever read or written here.
    this.pendingSkills = new int[pendingSkillCount];
  }

  /**
   * x and y are already fixed point, unlike setPos. The new entity copies class and animation from
   * the active actor in the link slot and reads its attributes through linkId; without that actor
   * it is removed again and null is returned.
   */
  public static Entity spawnLinked(int link, int x, int y, boolean faceLeft)
  {
    Entity result = null;
    CGame.setPendingClass(link);
    Entity created = CGame.activateActor(-1, true);
    if (created == null)
    {
      System.out.println("****创建对象为null******");
    } else {
      if (CGame.actorSlots[link] != -1) {
        Entity template = CGame.actors[CGame.actorSlots[link]];
        created.posXFixed = x;
        created.posYFixed = y;
        created.classId = template.classId;
        created.animKind = template.animKind;
        created.aiId = -1;
        created.animSetId = (created.classId < 0 ? -1 : GameDataLoader.itemIds[created.classId]);
        created.pushFacing(faceLeft ? -1 : 1);
        created.reset();
        created.linkId = link;
        if (created.animKind != -1) {
          created.setAnim(created.animKind);
        }
        // Sets masked bits 8 and 4 on every spawned entity.
        created.addState(-2147483640);
        created.addState(-2147483644);
        result = created;
      } else {
        System.out.println("******关联对象的LinkID为null 或者 未被激活*******");
        created.die(false);
      }
    }
    return result;
  }

  public static Entity getOrLoad(int actor, boolean create)
  {
    // Activates and resets the actor only when it has no slot yet; otherwise the existing entity
    // is returned unchanged.
    if (CGame.actorSlots[actor] < 0) {
      Entity loaded = CGame.activateActor(actor, create);
      if (loaded == null) return null;
      loaded.reset();
    }
    return CGame.actors[CGame.actorSlots[actor]];
  }

  /**
   * Only exactly 1 maps to 1; every other value, including 0 and 2, gives -1.
   */
  public static int sign(int value) { return value != 1 ? -1 : 1; }

  public final int getFacing()
  {
    return hasState(-2147483647) ? -1 : 1;
  }

  public final int collideWith(Entity other, int mask)
  {
    int result = 0;
    // Returns 0 when none of bits 1, 2 and 4 is in the mask, even if bit 8 is set. Bit 4 tests the
    // other on this entity's facing side, bit 8 the other side, bit 1 the other's bottom against
    // this entity's top, and bit 2 the other's top against its bottom.
    if ((mask & 7) != 0) {
      other.fillBounds(1, tmpRectA);
      fillBounds(1, tmpRectB);
      // Mask bit 0x10 runs each test even when the two are not approaching; only approaching pairs
      // get their boxes stretched by one frame of velocity.
      boolean always = (mask & 0x10) != 0;
      int hits;
      if ((mask & 4) == 4) {
        int myEdge;
        int otherEdge;
        boolean approaching;
        if (!hasState(-2147483647)) {
          approaching = !((other.velXFixed >= 0) && (this.velXFixed <= 0) || (other.posXFixed < this.posXFixed));
          myEdge = 2;
          otherEdge = 0;
        } else {
          approaching = !((other.velXFixed <= 0) && (this.velXFixed >= 0) || (other.posXFixed > this.posXFixed));
          myEdge = 0;
          otherEdge = 2;
        }
        if (always || approaching) {
          if (approaching) {
            tmpRectA[otherEdge] += other.velXFixed >> 8;
            tmpRectB[myEdge] += this.velXFixed >> 8;
          }
          if (IoUtil.intersects(tmpRectA, tmpRectB)) {
            hits = 4;
          } else {
            hits = 0;
          }
          // The stretch is undone so that the later tests start from the plain boxes again.
          if (approaching) {
            tmpRectA[otherEdge] -= other.velXFixed >> 8;
            tmpRectB[myEdge] -= this.velXFixed >> 8;
          }
        } else {
          hits = 0;
        }
      } else {
        hits = 0;
      }
      if ((mask & 8) == 8) {
        int otherEdge;
        int myEdge;
        boolean approaching;
        if (!hasState(-2147483647)) {
          approaching = !((other.velXFixed <= 0) && (this.velXFixed >= 0) || (other.posXFixed > this.posXFixed));
          otherEdge = 2;
          myEdge = 0;
        } else {
          approaching = !((other.velXFixed >= 0) && (this.velXFixed <= 0) || (other.posXFixed < this.posXFixed));
          otherEdge = 0;
          myEdge = 2;
        }
        if (always || approaching) {
          if (approaching) {
            tmpRectA[otherEdge] += other.velXFixed >> 8;
            tmpRectB[myEdge] += this.velXFixed >> 8;
          }
          if (IoUtil.intersects(tmpRectA, tmpRectB)) {
            hits |= 8;
          }
          if (approaching) {
            tmpRectA[otherEdge] -= other.velXFixed >> 8;
            tmpRectB[myEdge] -= this.velXFixed >> 8;
          }
        }
      }
      if ((mask & 1) == 1) {
        boolean approaching = !((other.velYFixed <= 0) && (this.velYFixed >= 0)
          || (this.posYFixed >> 8) + (this.sprite.coords[1] + this.sprite.coords[3]) / 2 < (other.posYFixed >> 8) + other.sprite.coords[3]);
        if (always || approaching) {
          if (approaching) {
            tmpRectA[3] += other.velYFixed >> 8;
            tmpRectB[1] += this.velYFixed >> 8;
          }
          if (IoUtil.intersects(tmpRectA, tmpRectB)) {
            hits |= 1;
          }
          if (approaching) {
            tmpRectA[3] -= other.velYFixed >> 8;
            tmpRectB[1] -= this.velYFixed >> 8;
          }
        }
      }
      if ((mask & 2) == 2) {
        boolean approaching = ((other.velYFixed < 0) || (this.velYFixed > 0))
          && (this.posYFixed >> 8) + (this.sprite.coords[3] + this.sprite.coords[1]) / 2 <= (other.posYFixed >> 8) + other.sprite.coords[1];
        if (always || approaching) {
          if (approaching) {
            tmpRectA[1] += other.velYFixed >> 8;
            tmpRectB[3] += this.velYFixed >> 8;
          }
          if (IoUtil.intersects(tmpRectA, tmpRectB)) {
            hits |= 2;
          }
          if (approaching) {
            tmpRectA[1] -= other.velYFixed >> 8;
            tmpRectB[3] -= this.velYFixed >> 8;
          }
        }
      }
      result = hits;
    }
    return result;
  }

  public final short getAttr(int attr)
  {
    short value;
    if (this.actorId < 0) {
      int link = this.linkId;
      // Only the low byte selects the attribute, so 16400 reads attribute 16. Entities without an
      // actor read their link template, or 0 with no link.
      value = link < 0 ? 0 : GameDataLoader.actorData[GameDataLoader.actorDataIndex[link] + (attr & 0xFF)];
    } else {
      value = GameDataLoader.actorData[(attr & 0xFF) + GameDataLoader.actorDataIndex[this.actorId]];
    }
    return value;
  }

  public void reset()
  {
    System.out.println("m_actorID" + this.actorId);
    this.velXFixed = 0;
    this.velYFixed = 0;
    this.accelX = 0;
    this.accelY = 0;
    this.stunTimer = 0;
    this.attackRange = GameDataLoader.itemKinds[this.classId];
    this.attackTimer = 0;
    addState(1077936128);
    this.scriptFlag = false;
    this.linkId = -1;
    this.moving = false;
    this.scriptAnimPlaying = false;
    this.onLadder = false;
    this.rewardsGiven = false;
    this.knockedBack = false;
    // The sprite must exist before setAnim below, or the animation data is missing.
    if ((this.sprite == null) && (this.animSetId != -1)) {
      this.sprite = new ImageSprite(GameDataLoader.slots[this.animSetId], this.posXFixed >> 8, this.posYFixed >> 8);
    }
    for (int i = 0; i < this.attrValues.length; i++) {
      this.attrValues[i] = 0;
    }
    this.scriptTrack = -1;
    this.followTarget = null;
    this.floatTexts.removeAllElements();
    // Plays the stored animation again, and update at the end runs a first frame of logic with the
    // reset state.
    setAnim(this.animKind);
    Script.unblock(this);
    this.pendingSkills[0] = -1;
    addState(1074266112);
    this.initialized = true;
    clearBuffs();
    update();
  }

  public final void addFloatText(int value, String text, byte style)
  {
    String shown = text == null ? String.valueOf(value) : text;
    // entry: text, age, style
    this.floatTexts.addElement(new String[] { shown, String.valueOf(0), String.valueOf(style) });
  }

  public final void fillBounds(int kind, short[] out)
  {
    // Kind 1 copies the body box (sprite coords 0..3), and any other kind the attack box (4..7),
    // shifted by the pixel position.
    int offset = kind == 1 ? 0 : 4;
    System.arraycopy(this.sprite.coords, offset, out, 0, 4);
    IoUtil.offsetRect(out, this.posXFixed >> 8, this.posYFixed >> 8);
  }

  public void draw(Graphics graphics)
  {
    int x = this.posXFixed >> 8;
    int y = this.posYFixed >> 8;
    if (this.sprite == null) {
      this.minimapColor = -1;
    } else if ((this.animSetId == 5) && (CGame.state != 4)) {
      this.minimapColor = -1;
    } else {
      this.sprite.setPosition(x, y);
      this.sprite.draw(graphics, null);
      // Float texts are placed 48 pixels above the origin in screen space.
      drawFloatTexts(graphics, x - Camera.cameraX, y - Camera.cameraY - 48);
      drawBubble(graphics);
    }
  }

  public final void drawFloatTexts(Graphics graphics, int x, int y)
  {
    if (this.floatTexts.size() != 0) {
      for (int idx = 0; idx < this.floatTexts.size(); idx++) {
        String[] entry = (String[]) this.floatTexts.elementAt(idx);
        int age = Integer.parseInt(entry[1]);
        int style = Integer.parseInt(entry[2]);
        // Negative numbers are handed to FloatingNumbers at once and removed.
        if (entry[0].startsWith("-")) {
          age++;
          if (style == 0) {
            FloatingNumbers.spawnNumbers(0, -Integer.parseInt(entry[0]), x, y, 0);
          } else {
            FloatingNumbers.spawnNumbers(0, -Integer.parseInt(entry[0]), x, y, 1);
          }
          this.floatTexts.removeElementAt(idx--);
        } else {
          // Other texts rise 3 pixels a frame, stack upward by their index, are kept within a
          // 400-pixel-wide screen and are removed after 20 frames.
          age++;
          if (age > 0) {
            if ((entry[0].length() * FontMetrics.charWidth >> 1) + x >= 400) {
              x = 400 - (entry[0].length() * FontMetrics.charWidth >> 1);
            } else if (x - (entry[0].length() * FontMetrics.charWidth >> 1) <= 0) {
              x = entry[0].length() * FontMetrics.charWidth >> 1;
            }
            IoUtil.drawText(graphics, entry[0], x, y - 25 - age * 3 - FontMetrics.lineHeight * idx, 33, 16764672, 9262607);
          }
          if (age > 20) {
            this.floatTexts.removeElementAt(idx--);
          } else {
            entry[1] = String.valueOf(age);
          }
        }
      }
    }
  }

  public final void faceTowards(Entity other)
  {
    // The same x keeps the current facing.
    pushFacing(other.posXFixed - this.posXFixed);
  }

  public final void setAttrValue(short attr, int value)
  {
    if (this.actorId >= 0) {
      GameDataLoader.actorData[(attr & 0xFF) + GameDataLoader.actorDataIndex[this.actorId]] = (short) value;
    }
  }

  public final void die(boolean removed)
  {
    // Only an entity in the list is removed. It gets masked bits 0x80 and 2 and loses 0x100;
    // removed adds bit 0x40.
    if (this.listIndex >= 0) {
      addState(-2147483520);
      removeState(-2147483392);
      addState(-2147483646);
      if (removed) {
        addState(-2147483584);
      }
      this.velXFixed = 0;
      if (this.actorId >= 0) {
        setAttrValue((short) 2, this.stateFlags & 0x300000FF);
      }
      int index = this.listIndex;
      int next = CGame.nextLinks[index];
      if (CGame.deactivateActor(this.listIndex) != null) {
        release();
        // If CGame's iteration was about to visit this entry, it skips to the saved successor so
        // the traversal continues.
        if (CGame.nextActive == index) {
          CGame.nextActive = next;
        }
      }
      setAttrValue((short) 2, this.stateFlags & 0x300000FF);
    }
  }

  public final void clampPos(short[] bounds)
  {
    short edge;
    if (getFacing() == 1) {
      edge = this.sprite.coords[0];
    } else {
      edge = this.sprite.coords[2];
    }
    // Same clamp as clampToScreen, against the given left and right bounds instead of the view.
    if ((this.posXFixed <= bounds[0] + Math.abs(edge) << 8) && (this.velXFixed <= 0)) {
      this.posXFixed = Math.abs(edge) + bounds[0] << 8;
      this.accelX = 0;
      this.velXFixed = 0;
    } else if ((this.posXFixed >= bounds[2] - Math.abs(edge) << 8) && (this.velXFixed >= 0)) {
      this.posXFixed = bounds[2] - Math.abs(edge) << 8;
      this.accelX = 0;
      this.velXFixed = 0;
    }
  }

  public final void collideWithMap(short[] box, int dir)
  {
    // Resets every contact flag, then sets them from the tiles around the box; a box outside the
    // map's height only sets hitWall.
    clearHitFlags();
    if ((box[3] < TileRenderer.tileMap.pixelHeight - 1) && (box[3] > 0)) {
      if (box[1] <= 0) {
        box[1] = 1;
      }
      // The map's left and right borders count as walls, as front or back depending on dir.
      if (box[0] <= 1) {
        if (dir > 0) {
          this.wallBehind = true;
        } else {
          this.wallAhead = true;
        }
      }
      if (box[2] >= TileRenderer.tileMap.pixelWidth - 1) {
        if (dir < 0) {
          this.wallBehind = true;
        } else {
          this.wallAhead = true;
        }
      }
      int leftCol = box[0] / TileMap.tileW;
      int frontCol = box[2] / TileMap.tileW;
      int topRow = box[1] / TileMap.tileH;
      int bottomRow = box[3] / TileMap.tileH;
      // Centre column and row in 16-pixel units, (a + b) / 2 / 16.
      int midCol = (box[0] + box[2]) / 32;
      int midRow = (box[1] + box[3]) / 32;
      int outLeftCol = (box[0] - 1) / TileMap.tileW;
      int frontOutCol = (box[2] + 1) / TileMap.tileW;
      int outTopRow = (box[1] - 1) / TileMap.tileH;
      int outBottomRow = (box[3] + 1) / TileMap.tileH;
      int backCol;
      int backOutCol;
      // For a non-positive dir the front and back columns swap, so front is always the side dir
      // points to.
      if (dir > 0) {
        backCol = leftCol;
        backOutCol = outLeftCol;
      } else {
        backOutCol = frontOutCol;
        frontOutCol = outLeftCol;
        backCol = frontCol;
        frontCol = leftCol;
      }
      int topIndex = topRow * TileRenderer.tileMap.cols;
      int bottomIndex = bottomRow * TileRenderer.tileMap.cols;
      int centerIndex = midCol + bottomIndex;
      byte centerTile;
      try {
        centerTile = TileRenderer.tileMap.tiles[centerIndex];
      } catch (Exception e) {
        e.printStackTrace();
        centerTile = 0;
      }
      if ((centerTile & 0x3F) == 13) {
        this.hitWall = true;
      }
      int index = topIndex + frontOutCol;
      int row = topRow - 1;
      while (row != bottomRow) {
        row++;
        byte tile = TileRenderer.tileMap.tiles[index];
        // Tile 10 just beyond the front edge makes a wall ahead.
        if (((tile & 0x7F) >= 10) && ((tile & 0x7F) == 10)) {
          this.wallAhead = true;
        }
        index += TileRenderer.tileMap.cols;
      }
      index = topIndex + frontOutCol;
      row = topRow - 1;
      while (row != midRow) {
        row++;
        if (((TileRenderer.tileMap.tiles[index] & 0x3F) == 11)
          && ((TileRenderer.tileMap.tiles[index - TileRenderer.tileMap.cols] & 0x7F) < 10)) {
          this.blockedAhead = true;
        }
        index += TileRenderer.tileMap.cols;
      }
      index = bottomIndex + frontCol;
      if (outBottomRow > bottomRow) {
        index += TileRenderer.tileMap.cols;
      }
      // Scans the row below the body, or the bottom row, from front to back; tiles 10 and up
      // except 17, slopes, and tile 17 while onLadder count as ground.
      int col = frontCol + dir;
      while (col != backCol) {
        col -= dir;
        byte tile = TileRenderer.tileMap.tiles[index];
        // Tile 11 sets slopeDir according to whether its neighbour in dir is below type 10.
        if ((tile & 0x3F) == 11) {
          this.slopeDir = (TileRenderer.tileMap.tiles[index + dir] & 0x3F) < 10 ? -dir : dir;
        }
        if (((tile & 0x7F) >= 10) && ((tile & 0x7F) != 17) || isSlopeTile(tile) || this.onLadder && ((tile & 0x7F) == 17)) {
          this.onGround = true;
          if (col == frontCol) {
            this.groundAtFront = true;
          }
          if (col == backCol) {
            this.groundAtBack = true;
          }
          if ((tile & 0x3F) == 13) {
            this.hitWall = true;
          }
        }
        index -= dir;
      }
      // Any tile of type 10 or more just behind the body marks a wall behind.
      index = topIndex + backOutCol;
      row = topRow - 1;
      while (row != bottomRow) {
        row++;
        if ((TileRenderer.tileMap.tiles[index] & 0x7F) >= 10) {
          this.wallBehind = true;
        }
        index += TileRenderer.tileMap.cols;
      }
      // The same front-to-back scan on the row above the top edge finds ceilings.
      index = topIndex + frontCol;
      if (outTopRow < topRow) {
        index -= TileRenderer.tileMap.cols;
      }
      col = frontCol + dir;
      while (col != backCol) {
        col -= dir;
        byte tile = TileRenderer.tileMap.tiles[index];
        if (((tile & 0x3F) == 11) && ((TileRenderer.tileMap.tiles[index + dir] & 0x3F) >= 10) && (col != backCol)) {
          this.blockedAhead = true;
        }
        if (((tile & 0x7F) >= 10) && ((tile & 0x7F) != 17)) {
          this.hitCeiling = true;
        }
        index -= dir;
      }
      if (this.hitCeiling && this.blockedAhead && ((TileRenderer.tileMap.tiles[index + dir] & 0x7F) >= 10)) {
        this.blockedAhead = false;
      }
    } else {
      this.hitWall = true;
    }
  }

  public boolean update()
  {
    boolean result = false;
    // State 2 skips all logic. AI runs only in the other states where no script block or automatic
    // move is pending, and an AI that sets scriptBlocked ends the update with false.
    if (CGame.state != 2) {
      if ((CGame.state != 16) && (CGame.state != 19) && (CGame.state != 15) && (CGame.state != 17)
        && (CGame.state != 18) && (Script.blockCount == 0) && (Script.autoMoveCounter == 0)) {
        boolean blocked;
        if ((this.aiId >= 0) && (!this.scriptBlocked) && (!Script.busy)) {
          Script.runAi(this);
          // Action slots 25 and 26 are reset after AI so a new action shows there only for the
          // frame setAction sets it.
          this.stats[25] = -1;
          this.stats[26] = -1;
          blocked = this.scriptBlocked;
        } else {
          blocked = false;
        }
        if (blocked) {
          return result;
        }
      }
      // Masked bit 0x20 suspends buff ticking and hit processing. At 0 life every buff ends.
      if (!hasState(-2147483616)) {
        if (this.stats[0] <= 0) {
          clearBuffs();
        } else {
          for (byte i = 0; i < this.buffActive.length; i++) {
            if (this.buffActive[i]) {
              if (--this.buffTimers[i] <= 0) {
                // When buff 1 runs out during action 12, the sprite switches to animation 13 and
                // the buff stays until the sprite reports flag 4.
                if (i == 1) {
                  if (this.sprite != null && this.sprite.action == 12) {
                    this.sprite.setAnimIndex(13);
                  } else if (this.sprite == null || this.sprite.hasFlag(4)) {
                    stopBuff(i);
                  }
                } else {
                  stopBuff(i);
                }
              }
              if (!this.buffActive[i]) {
                continue;
              }
              // buff 1 drains life once every 60 ticks
              if ((i == 1) && (this.buffTimers[i] % 60 == 0)) {
                takeDamage(-this.buffValues[i]);
              }
            }
          }
        }
        // A pending hit first ends buff 0, then plays the hit animation and pushes by
        // attackParams[2] pixels, through pendingVelX when class bit 8 is set or by moving the
        // position directly otherwise.
        if (hasState(1082130432)) {
          removeState(1082130432);
          stopBuff(0);
          if (applyHit(this.attackParams[3]) && !hasState(1090519040)) {
            setAnim(this.attackParams[0]);
            this.pushDir = this.attackParams[4];
            this.sprite.dirIndex = this.attackParams[1];
            if (hasSkill(8)) {
              this.pendingVelX = this.attackParams[2] << 8;
            } else {
              this.posXFixed += this.attackParams[2] << 8;
            }
            this.knockedBack = true;
          }
        }
        // Frames with nonzero skill power push the entity: backward for attack skill 11, else
        // along pushDir from the last hit or the facing. The update returns true unless animation
        // is frozen or buff 0 is running.
        if (!hasState(1090519040) && !hasState(1107296256)) {
          if (canAttack()) {
            if (getSkillPower() != 0) {
              result = true;
            }
            if (result) {
              if (getAttackSkill() == 11) {
                if (hasSkill(8)) {
                  this.pendingVelX = (getSkillPower() << 8) * -getFacing();
                } else {
                  this.posXFixed += (getSkillPower() << 8) * -getFacing();
                }
              } else {
                int dir;
                if (this.pushDir == 0) {
                  dir = getFacing();
                } else {
                  dir = this.pushDir;
                }
                if (hasSkill(8)) {
                  this.pendingVelX = dir * (getSkillPower() << 8);
                } else {
                  this.posXFixed = dir * (getSkillPower() << 8) + this.posXFixed;
                }
              }
            }
          }
          result = true;
        }
      }
    }
    return result;
  }

  public boolean setAction(int action) {
    boolean result = false;
    if (action != -1) {
      // The action is written to attribute 3 so it survives a respawn.
      setAttrValue((short)3, action);
      this.lastAction = this.actionId;
      this.actionId = action;
      this.sprite.clearFlag(15);
      this.stats[25] = (short)this.actionId;
      this.stats[26] = (short)this.lastAction;
      this.attackTimer = 0;
      rewards: {
        // Rewards are given once per reset, on action 4 for classes with bit 128. Getter arguments
        // are masked to their low byte, so 16405 reads attribute 21.
        if ((action == 4) && (hasSkill(128)) && (!this.rewardsGiven)) {
          this.rewardsGiven = true;
          short bonus = getAttr(16405);
          if (bonus > 0) {
            CGame.player.stats[36] += bonus;
            // The bonus also goes into whichever array the player is not currently using, chosen
            // by Script.variables[23].
            if (Script.variables[23] == 0 && CGame.player.stats != CGame.player.statsBase) {
              CGame.player.statsBase[36] = (short)(bonus + CGame.player.statsBase[36]);
            } else if (Script.variables[23] != 0 && CGame.player.stats != CGame.player.statsAlt) {
              CGame.player.statsAlt[36] = (short)(bonus + CGame.player.statsAlt[36]);
            }
          }
          if (GameDataLoader.itemArgs[this.classId] != 30) {
            short table = getAttr(16411);
            // Experience is a cubic in the attribute-26 level with coefficients from row 11 of the
            // attribute-27 table, each divided by 100 first: 0, 1, 5, 20 at level 10 give 20 + 100
            // + 50 = 170.
            int i = ItemTable.propertyValues[table][11][0] / 100;
            int j = ItemTable.propertyValues[table][11][1] / 100;
            int k = ItemTable.propertyValues[table][11][2] / 100;
            int m = ItemTable.propertyValues[table][11][3] / 100;
            short level = getAttr(16410);
            int exp = m + (i * level * level * level + j * level * level + k * level);
            if ((exp > 0) && 
              (getAttr(16404) != 0)) {
              CGame.player.addExp(exp);
            }
          }
          // One roll is shared by the drop test against attribute 15 and the item test against
          // attribute 17.
          int roll = IoUtil.random(0, 100);
          if (roll < getAttr(16399))
          {
            short dropActor = getAttr(16406);
            short dropCount = getAttr(16400);
            if ((dropActor >= 0) && (dropCount > 0)) {
              Entity template = getOrLoad(dropActor, true);
              // With no template for the drop actor, the item drop is skipped too.
              if (template == null)
                break rewards;
              template.attrValues[0] = template.getAttr(16399);
              for (int n = 0; n < dropCount; n++) {
                Entity drop = spawnLinked(dropActor, this.posXFixed, this.posYFixed, getFacing() == -1);
                if (drop != null) {
                  drop.attrValues[0] = template.attrValues[0];
                  // Drops fly up 9 to 16 pixels per frame, sideways up to 5, and fall back with 2
                  // pixels of gravity.
                  drop.velXFixed = (IoUtil.random(-5, 5) << 8);
                  drop.velYFixed = (IoUtil.random(-16, -9) << 8);
                  drop.accelY = 512;
                }
              }
            }
          }
          if (roll < getAttr(16401)) {
            short itemActor = getAttr(16407);
            short itemId = getAttr(16403);
            // Items with ids 17, 18 and 19 are never spawned; the others show the icon frame of
            // their equipment.
            if ((itemId != 17) && (itemId != 18) && (itemId != 19)) {
              short itemKind = getAttr(16402);
              Entity item = null;
              if (itemActor >= 0)
                item = spawnLinked(itemActor, this.posXFixed, this.posYFixed, getFacing() == -1);
              if (item != null) {
                item.attrValues[0] = itemKind;
                item.attrValues[1] = itemId;
                Equipment equipment = Equipment.create(itemKind, itemId);
                if (equipment != null)
                  item.setAnim(equipment.getIconFrame());
              }
            }
          }
        }
      }
      result = true;
    }
    return result;
  }

  public boolean doAction(int action, boolean unused) {
    // The second argument is ignored and the result is always true.
    setAction(action);
    return true;
  }

  public boolean canInteract(Entity other) {
    // Always false here; subclasses may override it.
    return false;
  }
}
