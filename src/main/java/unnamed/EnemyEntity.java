/*
 * Runs one game enemy per frame and branches on GameDataLoader.itemArgs[classId]: type 4 flies and
 * hits on contact, type 12 bounces and hurts the player on contact, type 21 hovers beside the
 * player and fires shots, and type 22 is a ground fighter driven by a weighted random choice of
 * actions. reset loads the tuning for the type once, while state 1074266112 is set, and then picks
 * a first action. update moves the enemy, reacts to hits and ends timed actions. doAction maps an
 * action id to an animation from actionAnims. The static paused flag stops the type logic of every
 * enemy at once.
 */
package unnamed;

import game.CGame;
import game.IoUtil;

import javax.microedition.lcdui.Graphics;

public final class EnemyEntity extends Entity {
  /**
   * While true, update still calls Entity.update but skips all type logic, leaves initialized
   * untouched and returns false.
   */
  public static boolean paused;
  /**
   * A type-22 enemy sets this to 30 on a hit it survives, and draw lowers it once per drawn frame,
   * so the health bar shows for 30 frames.
   */
  private byte healthBarTimer = 0;
  
  /**
   * Row 3 holds one animation per attack pattern, chosen by patternIndex 0..2. Row 4 holds the two
   * death stages. Row 5 lists the hit-reaction animations that update chains together.
   */
  private static int[][] actionAnims = {{4, 5}, {6}, {7}, {8, 9, 10}, {21, 21}, {0, 1, 2, 19, 20}, new int[0], {14}, {19}, {6}, {-1}};
  
  public static short spawnCount = 0;
 
  private short patternRangeThree;
  private short alertRange;
  private short closeRange;
  /**
   * weightZero..weightTwo and then nextChanceOne..nextChanceFive are tested in that order against
   * a single 0..100 roll, so they act as cumulative bands. With weights 10, 20 and 30, a roll of
   * 15 fails weightZero, passes weightOne and selects pattern 1.
   */
  private short weightZero;
  private short weightOne;
  private short weightTwo;
  private short nextChanceOne;
  private short nextChanceTwo;
  private short nextChanceThree;
  private short nextChanceFour;
  private short nextChanceFive;
  private short retreatChance;
  private short dashChance;
  private short dashHealthLimit;
  private short shootChance;
  /**
   * These four counts end actions 1, 9, 2 and 0. attackTimer grows by getLayer() each frame and is
   * compared with count * getLayer(), so the layer cancels out: from 0, a chaseTime of 50 is
   * reached after 50 frames for any positive layer.
   */
  private short chaseTime;
  private short waitTimeFactor;
  private short idleTime;
  private short attackTime;
  /**
   * decideAction sets this, and doAction case 3 reads it to pick actionAnims[3][patternIndex].
   */
  private short patternIndex;
  /**
   * The reach distance that result 3 of decideAction checks before it starts an attack. It is
   * copied from patternRangeOne, patternRangeTwo or patternRangeThree.
   */
  private short activeRange;
  private short patternRangeOne;
  private short patternRangeTwo;
  private short turnChance = 40;
  /**
   * Lets the shootChance roll in action 5 happen only once per hit reaction. It turns true again
   * when a reaction animation finishes.
   */
  private boolean firstRound = true;
  
  /**
   * Maps a pattern index to its range offset. Any index other than 0, 1 or 2 leaves activeRange
   * unchanged.
   */
  private void setActiveRange(int idx) {
    if (idx == 0) {
      this.activeRange = this.patternRangeOne;
    } else if (idx == 1) {
      this.activeRange = this.patternRangeTwo;
    } else if (idx == 2) {
      this.activeRange = this.patternRangeThree;
    }
  }
  
  /**
   * The test is inclusive, so a limit of 0 still passes on a roll of 0.
   */
  private static boolean rollPasses(int roll, int limit) {
    return roll <= limit;
  }
  
  /**
   * One roll is walked through the thresholds, and the first one it does not exceed picks a
   * result. Results 2, 3 and 9 check the player's distance, and when that check fails they call
   * decideAction again for a fresh roll.
   */
  private void decideAction() {
    int roll = IoUtil.random(0, 100);
    int result;
        
      // Patterns 0 to 2 all lead to action 3. The chosen pattern also fixes activeRange, which
      // case 3 then uses as the reach distance.
      if (rollPasses(roll, this.weightZero)) {
        this.patternIndex = 0;
        this.setActiveRange(this.patternIndex);
        result = 3;
      } else if (rollPasses(roll, this.weightOne)) {
        this.patternIndex = 1;
        this.setActiveRange(this.patternIndex);
        result = 3;
      } else if (rollPasses(roll, this.weightTwo)) {
        this.patternIndex = 2;
        this.setActiveRange(this.patternIndex);
        result = 3;
      } else {
        // Because the same roll is reused, these thresholds only matter above weightTwo: with
        // weightTwo 30 and nextChanceOne 50, rolls 31..50 give result 1.
        if (rollPasses(roll, this.nextChanceOne)) {
          result = 1;
        } else if (rollPasses(roll, this.nextChanceTwo)) {
          result = 2;
        } else if (rollPasses(roll, this.nextChanceThree)) {
          result = 9;
        } else if (rollPasses(roll, this.nextChanceFour)) {
          result = 0;
        } else if (rollPasses(roll, this.nextChanceFive)) {
          result = 6;
        } else {
          // -1 matches no case below, so the current action keeps running, and update calls
          // decideAction again on its next timer check.
          result = -1;
        }
      }
      
      switch (result)
      {
      // Starts action 0, the wait that attackTime times, after first turning to face the player if
      // the player is within alertRange.
      case 0:
          if (!isFacing(CGame.player) && canReach(alertRange, false)) {
            reverse();
          }
          
          doAction(0, true);
          break;
      case 1:
        if (!isFacing(CGame.player) && canReach(alertRange, false)) {
          reverse();
        }
        // A player within closeRange gets action 9 instead of the chase action 1.
        if (canReach(closeRange, false)) {
          doAction(9, true);
        } else {
          doAction(1, true);
        }
        break;
      // In order: closeRange gives action 9, alertRange gives action 2, and otherwise a turnChance
      // roll gives a turn plus action 1. If all of these fail, decideAction rolls again.
      case 2:
          if (!isFacing(CGame.player) && canReach(alertRange, false)) {
            reverse();
          }
          
          if (canReach(closeRange, false)) {
            doAction(9, true);
            break;
          }
          if (canReach(alertRange, false)) {
            doAction(2, true);
            break;
          }
          // Out of alert range, turnChance is used as a percent chance to turn around and take
          // action 1. Its default is 40 until reset loads a value.
          if (rollChance(this.turnChance)) {
            reverse();
            doAction(1, true);
            break;
          }
        this.decideAction();
        break;
      case 3:
        // If the player is outside the chosen pattern's range, the attack is dropped and a new
        // roll replaces it.
        if (canReach(this.activeRange, true)) {
          doAction(3, true);
          break;
        }
        this.decideAction();
        break;
      case 6:
        doAction(6, true);
        break;
      case 9:
        if (canReach(this.alertRange, false)) {
          doAction(9, true);
        } else if (rollChance(this.turnChance)) {
          reverse();
          doAction(1, true);
        } else {
          this.decideAction();
        }
        break;
      }
  }

  private boolean isBlockedAhead() {
    // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels, and dividing by the
    // tile size gives the tile column and row: posXFixed 5120 is pixel 20, which is column 1 when
    // tileW is 16. Actions 1 and 2 turn around when there is a wall ahead, or when there is no
    // ground in front and that tile is not a slope.
    return this.wallAhead || (!this.groundAtFront && !Entity.isSlopeTile(TileRenderer.tileMap.tileAt((posXFixed >> 8) / TileMap.tileW, (posYFixed >> 8) / TileMap.tileH)));
  }
  
  /**
   * Same inclusive 0..100 test as rollPasses. A limit of 100 or more always passes, and a
   * negative limit never does.
   */
  private static boolean rollChance(int limit) {
    return IoUtil.random(0, 100) <= limit;
  }
  
  /**
   * If IoUtil.random includes its bounds, attrValues[2] lands in 50..90 and attrValues[3] in
   * 90..130. Type 21 uses them as the horizontal and vertical distances of its hover point from
   * the player.
   */
  private void randomizeOffsets() {
    this.attrValues[2] = (IoUtil.random(-20, 20) + 70);
    this.attrValues[3] = (IoUtil.random(-20, 20) + 110);
  }
  
  /**
   * Clears the per-round AI state that the attribute load in reset does not set.
   */
  private void initDefaults() {
    this.patternIndex = 0;
    this.activeRange = 0;
    this.firstRound = true;
  }
  
  @Override
  public final void reset() {
    // Enemies with skill 8 get their input and hit flags cleared and bits 0 and 24 of moveFlags
    // set.
    if (hasSkill(8)) {
      resetInput();
      clearHitFlags();
      moveFlags |= 0x1000001;
    }

    for (int idx = 0; idx < stats.length; idx++) {
      stats[idx] = -1;
    }
    super.reset();
    
    // An unknown type returns early from the default case. It then keeps state 1074266112 and
    // skips decideAction.
    if (hasState(1074266112)) {
      switch (GameDataLoader.itemArgs[super.classId])
    {
    case 4: 
      break;
    case 12: 
      stats[4] = getAttr(16399);
      // Attribute values are whole pixels and are shifted into fixed point, so 3 becomes 768.
      super.velYFixed = (getAttr(16400) << 8);
      super.accelY = (getAttr(16402) << 8);
      break;
    case 21: 
      // The animKind 6 form, the fired shot, skips setup. Other forms have both health (stats[0])
      // and its maximum (stats[1]) set to 10 and get fresh hover offsets.
      if (animKind != 6)
      {
        short level = getAttr(16410);
        stats[37] = getAttr(16411);
        levelUp(level);
        super.setAction(0);

        randomizeOffsets();

        stats[1] = (stats[0] = 10);
      }
      break;
    case 22: 
        // Runs first so the pattern, range and firstRound values of an earlier life are not
        // carried into the new one.
        initDefaults();
        short level = getAttr(16410);
        this.stats[37] = getAttr(16411);
        levelUp(level);
        this.weightZero = getAttr(16412);
        this.weightOne = getAttr(16413);
        this.weightTwo = getAttr(16414);
        this.nextChanceOne = getAttr(16415);
        this.nextChanceTwo = getAttr(16416);
        this.nextChanceThree = getAttr(16417);
        this.nextChanceFour = getAttr(16418);
        this.nextChanceFive = getAttr(16419);
        dodgeChance = getAttr(16420);
        this.shootChance = getAttr(16421);
        this.retreatChance = getAttr(16422);
        this.dashChance = getAttr(16423);
        this.turnChance = getAttr(16424);
        this.dashHealthLimit = getAttr(16425);
        this.chaseTime = getAttr(16426);
        this.waitTimeFactor = getAttr(16427);
        this.idleTime = getAttr(16428);
        this.attackTime = getAttr(16429);
        this.alertRange = getAttr(16430);
        this.patternRangeOne = getAttr(16431);
        this.patternRangeTwo = getAttr(16432);
        this.patternRangeThree = getAttr(16433);
        this.closeRange = getAttr(16434);
        pendingSkills[0] = getAttr(16436);

        // Entity.hpThreshold is static, so each type-22 load overwrites the value for every
        // entity.
        Entity.hpThreshold = getAttr(16435);
      break;
    default: 
      return;
    }
      
      removeState(1074266112);
    }

    // For types other than 22 every threshold is still 0, so decideAction picks pattern 0 only on
    // a roll of 0, and any other roll gives -1.
    if (!hasState(-2147483616)) {
      this.decideAction();
    }
  }
  
  @Override
  public final void draw(Graphics gfx)
  {
    // Nothing is drawn while state 1075838976 is set, and the death handling of types 21 and 22
    // sets it.
    if (!this.hasState(1075838976))
    {
      super.draw(gfx);
      if ((GameDataLoader.itemArgs[super.classId] != 4) && (healthBarTimer > 0))
      {
        if (this.stats[0] > 0)
        {
          // The bar is 30 pixels wide, starts 15 pixels left of the position and sits 80 pixels
          // above it. Its filled width is stats[0] * 30 / stats[1], so health 4 of 10 fills 12
          // pixels.
          gfx.setColor(15728640);
          gfx.fillRect((super.posXFixed >> 8) - Camera.cameraX - 15, 
            (posYFixed >> 8) - Camera.cameraY - 80, this.stats[0] * 30 / this.stats[1], 3);
          
          gfx.setColor(11265340);
          gfx.drawRect((super.posXFixed >> 8) - Camera.cameraX - 15, 
            (posYFixed >> 8) - Camera.cameraY - 80, 30, 3);
        }
        // The timer counts rendered frames, not AI ticks; each enemy has its own.
        healthBarTimer--;
      }
    }
  }
  
  @Override
  public final boolean update()
  {
    boolean handled = false;
    // Returns true only on frames where Entity.update succeeded and paused is false.
    if ((super.update()) && (!paused))
    {
      // The sound plays on every frame the state is still set. Types 21 and 22 remove the state in
      // the frame they react to it.
      if ((hasState(1074790400)) && (SoundPlayer.enabled)) {
        SoundPlayer.play(SoundPlayer.enemyHitSound, 1);
      }
        typeSwitch:
      switch (GameDataLoader.itemArgs[super.classId])
      {
      case 4:
        if (animKind == 4)
        {
          if (sprite.hasFlag(4)) {
            die(false);
          }
        }
        else
        {
          // An attrValues[0] of 0 means it only hits the player and dies on that contact or
          // against a wall. Any other value makes it scan the actor list for targets.
          if (attrValues[0] == 0)
          {
            moveWithCollision();
            if (canHitTarget(CGame.player))
            {
              if (CGame.player.applyHit(stats[4])) {
                CGame.player.setAnim(0);
              }
              die(false);
            }
              
            if (wallAhead) {
              die(false);
            }
              
          }
          else
          {
            // Walks the linked active list from activeHead through nextLinks until it reaches -1.
            // Type-30 actors in animation 0 only receive the hit state. Actors with params bit 0
            // set, alive, not stunned and in state -2147483640 take stats[4] damage.
            for (int idx = CGame.activeHead; idx != -1; idx = CGame.nextLinks[idx])
            {
              Entity other = CGame.actors[idx];
              if ((GameDataLoader.itemArgs[other.classId] == 30) && (other.animKind == 0) && (canHitTarget(other))) {
                other.addState(1074790400);
              }
              if (((GameDataLoader.itemParams[other.classId] & 0x1) != 0) && (other.stats[0] > 0) && (other.stunTimer <= 0) && (other.hasState(-2147483640)) && (canHitTarget(other)))
              {
                if (other.applyHit(stats[4]))
                {
                  if ((animKind < 5) && (!other.buffActive[0])) {
                    other.setAnim(0);
                  }
                  if ((animKind == 9) || (animKind == 10) || ((animKind >= 5) && (animKind <= 8)))
                  {
                    other.stopBuff(0);
                    other.setAnim(0);
                  }
                }
                // In these animations the first target hit switches this to animation 4 and leaves
                // the loop, so only one target is struck. Animations 5 to 8 keep scanning and can
                // hit several targets in one frame.
                if ((animKind < 5) || (animKind == 9) || (animKind == 10))
                {
                  setAnim(4);
                  break;
                }
              }
            }
            
          }
          
          // When sprite flag 4 is set, animations 5, 6 and 7 each advance to the next one, and
          // animation 8 removes the enemy.
          if (animKind == 8)
          {
            if (sprite.hasFlag(4)) {
              die(false);
            }
          }
          else if ((animKind == 5) || (animKind == 6) || (animKind == 7))
          {
            if (sprite.hasFlag(4)) {
              setAnim(animKind + 1);
            }
          }
          else if ((animKind == 9) || (animKind == 10))
          {
            moveWithCollision();
            // This break leaves the whole type switch, so the off-map check is skipped on that
            // frame.
            if ((wallAhead) || (wallBehind)) {
              setAnim(4);
              break;
            }
          }
          else
          {
            // Any other animation moves without collision: acceleration is added to velocity, and
            // velocity to position.
            velXFixed += super.accelX;
            super.velYFixed += super.accelY;
            super.posXFixed += velXFixed;
            posYFixed += super.velYFixed;
          }
          
          
          if (isOffMap(10, 20)) {
            die(false);
          }
        }
        break;
      case 12: 
        // On landing while falling, the vertical speed becomes the negative of attribute 16400, so
        // each bounce starts at the same speed: 3 gives -768.
        if ((onGround) && (super.velYFixed > 0))
        {
          super.velYFixed = (-Math.abs(getAttr(16400) << 8));
          super.accelY = (getAttr(16401) << 8);
        }
        if (super.velYFixed <= 0)
        {
          if (animKind != 0)
          {
            // velYFixed is saved around setAnim and restored, and accelY is reloaded, so switching
            // between the rising animation (0) and the falling one (1) keeps the current motion.
            int savedVelY = super.velYFixed;
            setAnim(0);
            super.velYFixed = savedVelY;
            super.accelY = (getAttr(16401) << 8);
          }
        }
        if (super.velYFixed > 0)
        {
          if (animKind != 1)
          {
            int savedVelY = super.velYFixed;
            setAnim(1);
            super.velYFixed = savedVelY;
            super.accelY = (getAttr(16401) << 8);
          }
        }
        if (!hasState(-2147483520)) {
          moveWithCollision();
        }
        if ((canHitTarget(CGame.player)) && 
          (CGame.player.applyHit(stats[4]))) {
          CGame.player.setAnim(0);
        }
        break;
      case 21: 
        // Animation 6 is the fired form. It moves freely and dies when it hits the player or
        // leaves the map.
        if (animKind == 6)
        {
          velXFixed += super.accelX;
          super.velYFixed += super.accelY;
          super.posXFixed += velXFixed;
          posYFixed += super.velYFixed;
          if (canHitTarget(CGame.player))
          {
            if (CGame.player.applyHit(stats[4])) {
              CGame.player.setAnim(0);
            }
            die(false);
          }
          if (isOffMap(10, 10)) {
            die(false);
          }
          break;
        }
        // When hit, a dead enemy starts action 4 with animation 5, and a living one starts action
        // 5.
        if (hasState(1074790400))
        {
          if (stats[0] <= 0)
          {
            super.setAction(4);
            setAnim(5);
          }
          else
          {
            super.setAction(5);
          }
          
          removeState(1074790400);
        }
        
        Entity target = CGame.player;
        target.fillBounds(1, Entity.tmpRectA);
        // The division runs before the shift, so bounds 100..140 give a centre of 120, which is
        // 30720 in fixed point.
        int centerX = (Entity.tmpRectA[0] + Entity.tmpRectA[2]) / 2 << 8;
        int centerY = (Entity.tmpRectA[1] + Entity.tmpRectA[3]) / 2 << 8;
        int bottomY = Entity.tmpRectA[3] << 8;
        // hover point beside the target and above its bottom edge
        int destX = ((super.posXFixed <= centerX ? -attrValues[2] : attrValues[2]) << 8) + centerX;
        // With attrValues[2] at 70, an enemy left of or level with centerX aims 70 pixels to the
        // left of it. With attrValues[3] at 110, it aims 110 pixels above the player's bottom
        // edge.
        int destY = bottomY - (attrValues[3] << 8);
        addState(-2147483392);
        if (stats[0] > 0) {
          faceTowards(target);
        }
        // Counts frames for actions 0 and 9: action 0 moves on to action 9 at 20, and action 9
        // moves on to action 3 at 15.
        super.attackTimer += 1;
        // Far off the map, this break skips both the action logic and the position update, so the
        // enemy stays where it is.
        if (isOffMap(80, 80)) {
          break;
        }
        switch (super.actionId)
        {
        case 0: 
          // It only steers while it is farther away than one frame of travel plus one pixel (256),
          // so it settles at the point instead of overshooting.
          if (IoUtil.distance(destX - super.posXFixed, destY - posYFixed) > IoUtil.distance(velXFixed, super.velYFixed) + 256)
          {
            // The enemy halts while the player is lower on screen and moving upward.
            if ((target.posYFixed > posYFixed) && (target.velYFixed < 0))
            {
              accelX = 0;
              velXFixed = 0;
              super.accelY = 0;
              super.velYFixed = 0;
              break;
            }
            int moveAngle = IoUtil.angle(destX - super.posXFixed, destY - posYFixed);
            velXFixed = (IoUtil.cosine(4, moveAngle) << 8);
            super.velYFixed = (IoUtil.sine(4, moveAngle) << 8);
            break;
          }
          if (target.stats[0] > 0)
          {
            if (super.attackTimer >= 20)
            {
              super.setAction(9);
              super.velYFixed = 0;
              velXFixed = 0;
              super.accelY = 0;
              super.accelX = 0;
            }
          }
          break;
        case 3: 
          fillBounds(2, Entity.tmpRectA);
          if ((Entity.tmpRectA[0] != Entity.tmpRectA[2]) && (Entity.tmpRectA[1] != Entity.tmpRectA[3]))
          {
            // Every frame that bounds rect 2 is non-empty, a shot is fired from the rect's
            // top-left corner and aimed at the player's centre. It uses speed scales of 17
            // horizontally and 27 vertically, and copies this enemy's stats with stats[0] and
            // stats[6] zeroed.
            int shotAngle = IoUtil.angle(centerX - (Entity.tmpRectA[0] << 8), centerY - (Entity.tmpRectA[1] << 8));
            Entity shot = Entity.spawnLinked(getAttr(16438), Entity.tmpRectA[0] << 8, Entity.tmpRectA[1] << 8, getFacing() == -1);
            if (shot != null)
            {
              shot.velXFixed = (IoUtil.cosine(17, shotAngle) << 8);
              shot.velYFixed = (IoUtil.sine(27, shotAngle) << 8);
              shot.attackRange = 100;
              System.arraycopy(stats, 0, shot.stats, 0, stats.length);
              shot.stats[0] = (shot.stats[6] = 0);
            }
          }
          if (sprite.hasFlag(4))
          {
            super.setAction(0);
            setAnim(3);
            randomizeOffsets();
          }
          break;
        case 4: 
          if (hasState(1075838976))
          {
            die(false);
            // Leaving the type switch skips the position update, so the enemy stays still on these
            // frames.
            break typeSwitch;
          }
          if (sprite.hasFlag(4))
          {
            addState(1075838976);
            break typeSwitch;
          }
          if (isOffMap(10, 10))
          {
            die(false);
            break typeSwitch;
          }
          
          break;
        case 5: 
          if (sprite.hasFlag(4))
          {
            super.setAction(0);
            setAnim(3);
          }
          break;
        case 9: 
          if (super.attackTimer >= 15)
          {
            super.setAction(3);
            setAnim(4);
          }
          break;
        }
        
        // Runs after every action case that does not leave the type switch.
        velXFixed += super.accelX;
        super.velYFixed += super.accelY;
        super.posXFixed += velXFixed;
        posYFixed += super.velYFixed;
        break;

      case 22: 
        // A dead enemy starts action 4 and sets the static BaseSprite.visible flag when attribute
        // 16437 is positive. A living one shows its health bar and then either dodges (action 7)
        // or starts the action 5 reaction. After that it turns to face the player.
        if (hasState(1074790400))
        {
          if (stats[0] <= 0)
          {
            doAction(4, true);
            if (getAttr(16437) > 0) {
              BaseSprite.visible = true;
            }
          }
          else
          {
            healthBarTimer = 30;
            if (dodged)
            {
              dodged = false;
              doAction(7, true);
            }
            else
            {
              super.setAction(5);
            }
          }
          removeState(1074790400);
          sprite.clearFlag(4);
          sprite.setFlag(8);
          
          if (!isFacing(CGame.player)) {
            reverse();
          }
        }
        checkAutoSkill(0);
        
        switch (super.actionId)
        {
        case 0: 
          super.attackTimer += getLayer();
          // Action 0 waits facing the player while the player is within alertRange, until
          // attackTime runs out.
          if ((!isFacing(CGame.player)) && (canReach(alertRange, false))) {
            reverse();
          }
          
          if (super.attackTimer >= attackTime * getLayer()) {
            this.decideAction();
          }
          break;
        case 1: 
          super.attackTimer += getLayer();
          if (isBlockedAhead()) {
            reverse();
          }
          
          if (super.attackTimer >= chaseTime * getLayer()) {
            this.decideAction();
          }
          break;
        case 2: 
          super.attackTimer += getLayer();
          if (isBlockedAhead()) {
            reverse();
          }
          if (super.attackTimer >= idleTime * getLayer()) {
            this.decideAction();
          }
          break;
        case 3: 
          // decideAction may start a new action here, but the rest of this case still runs in the
          // same frame.
          if (sprite.hasFlag(4))
          {
            this.decideAction();
          }
          // A non-negative attribute 16438 names a shot to spawn whenever canAttack allows.
          // Otherwise the attack is tryAttack.
          if (getAttr(16438) >= 0)
          {
            if (canAttack())
            {
              fillBounds(2, Entity.tmpRectA);
              Entity shot = Entity.spawnLinked(getAttr(16438), Entity.tmpRectA[0] << 8, Entity.tmpRectA[1] << 8, getFacing() == -1);
              if (shot != null)
              {
                System.arraycopy(stats, 0, shot.stats, 0, stats.length);
                shot.stats[0] = (shot.stats[6] = 0);
              }
            }
            break;
          }
          tryAttack();
          break;
        case 4: 
          // Once state 1075838976 is set, the next frame removes the enemy.
          if (hasState(1075838976))
          {
            die(false);
          }
          else if (sprite.hasFlag(4))
          {
            // actionAnims rows are indexed by action id and list the animation ids used in
            // that action.
            if (animKind == actionAnims[4][0])
            {
              setAnim(actionAnims[4][1]);
              addState(1075838976);
              minimapColor = -1;
              if (getAttr(16437) > 0) {
                BaseSprite.visible = false;
              }
            }
            else if (animKind == actionAnims[4][1])
            {
              die(false);
            }
          }
          break;
        case 5: 
          // Only the first two reaction animations allow a shootChance roll. A success sets
          // stunTimer to 10 and starts action 3 with the last chosen pattern.
          if ((animKind == actionAnims[5][0]) || (animKind == actionAnims[5][1]))
          {
            int shoot = 0;
            if (firstRound)
            {
              firstRound = false;
              if (IoUtil.random(0, 100) <= shootChance)
              {
                super.stunTimer = 10;
                shoot = 1;
              }
            }
            if (shoot != 0)
            {
              doAction(3, true);
              break;
            }
          }
          if (sprite.hasFlag(4))
          {
            firstRound = true;
            // When flag 4 is set, animations 0 and 1 return to action 0. Otherwise the chain runs
            // 2 to 20 to 19, and at the end of 19 the enemy dashes if a dashChance roll passes and
            // its health is at most dashHealthLimit, retreats (action 8) if a retreatChance roll
            // passes, or else waits.
            if ((animKind == actionAnims[5][0]) || (animKind == actionAnims[5][1]))
            {
              doAction(0, true);
              sprite.clearFlag(8);
            }
            else if (animKind == actionAnims[5][2])
            {
              setAnim(actionAnims[5][4]);
            }
            else if (animKind == actionAnims[5][4])
            {
              setAnim(actionAnims[5][3]);
            }
            else if (animKind == actionAnims[5][3]) {
              if ((rollChance(dashChance)) && (stats[0] <= dashHealthLimit))
              {
                doAction(11, true);
              }
              else if (rollChance(retreatChance))
              {
                doAction(8, true);
              }
              else
              {
                doAction(0, true);
              }
            }
          }
          break;
        case 7: 
          if (sprite.hasFlag(4)) {
            this.decideAction();
          }
          break;
        case 8: 
          super.attackTimer += 1;
          if (super.attackTimer >= 0) {
            this.decideAction();
          }
          break;
        case 9: 
          super.attackTimer += getLayer();
          // Ends after waitTimeFactor frames, or as soon as the enemy leaves the ground or
          // groundAtBack is set.
          if ((super.attackTimer >= waitTimeFactor * getLayer()) || 
            (!onGround) || (groundAtBack))
          {
            this.decideAction();
          }
          break;
        case 11: 
          // The enemy is removed once the rectangle from Entity.readAttr no longer overlaps the
          // camera rectangle.
          if (!IoUtil.intersects(Camera.cameraRect, Entity.readAttr(actorId, Entity.tmpRectA))) {
            die(false);
          }
          break;
        }
        
        if (!hasState(-2147483520)) {
          moveWithCollision();
        }
        // When the camera is bounded, the position is kept inside the map bounds unless the enemy
        // is in state -2147483520.
        if ((Camera.bounded) && (!hasState(-2147483520))) {
          clampPos(Camera.mapBounds);
        }
        break;
      }
      initialized = false;
      handled = true;
    }
    return handled;
  }
  
  @Override
  public final boolean setAction(int ordinal)
  {
    // Forwards to the base class and returns false. Only doAction also chooses an animation.
    super.setAction(ordinal);
    return false;
  }
  
  @Override
  public final boolean doAction(int ordinal, boolean force)
  {
    // force is not read. Each action gets the first animation of its row, action 3 picks by
    // patternIndex, and actions 5 and 6 keep the current animation.
    super.setAction(ordinal);
    switch (super.actionId)
    {
    case 0: 
      setAnim(actionAnims[0][0]);
      break;
    case 1: 
      setAnim(actionAnims[1][0]);
      break;
    case 2: 
      setAnim(actionAnims[2][0]);
      break;
    case 3: 
      short pattern = this.patternIndex;
      if (pattern == 0) {
        setAnim(actionAnims[3][0]);
      } else if (pattern == 1) {
        setAnim(actionAnims[3][1]);
      } else if (pattern == 2) {
        setAnim(actionAnims[3][2]);
      }
      break;
    case 4: 
      setAnim(actionAnims[4][0]);
      break;
    case 5: 
      break;
    case 6: 
      break;
    case 7: 
      setAnim(actionAnims[7][0]);
      break;
    case 8: 
      setAnim(actionAnims[8][0]);
      break;
    case 9: 
      setAnim(actionAnims[9][0]);
      // Entering action 9 also reverses the horizontal velocity.
      velXFixed = (-velXFixed);
      break;
    case 10: 
      setAnim(actionAnims[10][0]);
    }
    
    return true;
  }
  
  @Override
  public final boolean canInteract(Entity ent)
  {
    return true;
  }
  
  @Override
  public final void onFrameEnd()
  {
    // updateLinked runs once for each other active actor that has skill 32, so with two such
    // actors it runs twice.
    for (int idx = CGame.activeHead; idx != -1; idx = CGame.nextLinks[idx])
    {
      Entity ent = CGame.actors[idx];
      if (ent != this && ent.hasSkill(32)) {
        if (ent != this) {
          updateLinked();
        } else if (pendingVelX != 0) {
          velXFixed -= pendingVelX;
        }
      }
    }
  }
}
