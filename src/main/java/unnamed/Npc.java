/*
 * Runs each non-player entity's per-frame behaviour after the base Entity update, branching on the
 * item argument of its class. Several branches treat state 1074266112 as a one-shot setup signal
 * that copies attributes into attrValues and clears the state. The branches cover a trigger that
 * marks tiles and later unmarks them, camera-region handling that fills cameraOverride and
 * Camera.mapBounds, pickups that give equipment or gold to CGame.player and then die, a platform
 * that moves back and forth and carries the player, and an object that spawns linked entities when
 * destroyed. Most phase and animation changes wait for sprite flag 4.
 */
package unnamed;

import game.CGame;
import game.Equipment;
import game.IoUtil;

import javax.microedition.lcdui.Graphics;

// 非玩家角色
public final class Npc extends Entity {

	// 阶段计数器
	private int phaseTimer = 0;
	private short[] markedArea = new short[4];
	
	// 更新动作
	private void updateAction() {
		// The state is removed at once so setup runs once per time it is set; the sequence then
		// restarts at action 0 with a zeroed timer.
		if (hasState(1074266112)) {
			removeState(1074266112);
			fillBounds(1, tmpRectB);
			// The 16-pixel shift on the first two entries is kept in markedArea, so the area
			// cleared in action 2 is exactly the one marked here.
			tmpRectB[1] += 16;
			tmpRectB[0] += 16;
			for (int i = 0; i < 4; i++) {
				markedArea[i] = tmpRectB[i];
			}		
			TileRenderer.tileMap.markArea(tmpRectB, 10, true);
			setAction(0);
			phaseTimer = 0;
		} else {
			Entity player = CGame.player;
			switch (actionId) {
			case 0:
				// Counts frames where the player can be hit and the player's y does not exceed
				// this y plus sprite.coords[1]; the count is never reset on a miss, so the sixth
				// such frame makes phaseTimer 6 and starts action 1.
				if(this.canHitOther(player)){
					if(player.posYFixed<=this.posYFixed+(sprite.coords[1]<<8)){
						phaseTimer++;
						if(phaseTimer>5){
							setAction(1);
							setAnim(2);
						}
					}
				}
				break;
			case 1:
				if(sprite.hasFlag(4)){
					setAction(2);
					sprite.setFlag(8);
				}
				break;
			case 2:
				// Action 2 lasts one frame: it clears the marked tiles with value -1 and starts
				// action 3, which moves the entity and dies once flag 4 is set.
				TileRenderer.tileMap.markArea(markedArea, (-1), false);
				setAction(3);
				setAnim(1);
				break;
			case 3:
				moveWithCollision();
				if(sprite.hasFlag(4)){
					sprite.setFlag(8);
					die(false);
				}
				
				
				break;
				
			default:
				break;
			}
		}
	
	}
	
	// 重置
	@Override
	public final void reset() {
		// With skill 8, input is reset and bits 0 and 24 of moveFlags are set before the base
		// reset runs.
		if (hasSkill(8)) {
			resetInput();
			moveFlags |= 0x1000001;
		}
		super.reset();
	}

	// 渲染
	@Override
	public final void draw(Graphics g) {
		super.draw(g);
	}

	// 更新AI
	@Override
	public final boolean update() {
		boolean handled = false;
		if (super.update()) {
			// Branches on the per-class argument read from config.bin; other values do nothing
			// beyond the base update.
			switch (GameDataLoader.itemArgs[super.classId]) {
			case 13:
				// Player interaction is checked every frame; anim 0 goes to 1 on state 1074790400,
				// anim 1 dies at flag 4, anim 4 goes to 5 at flag 4.
				CGame.player.canInteract(this);
				switch (animKind) {
				case 0:
					if (hasState(1074790400)) {
						setAnim(1);
					}
					break;
				case 1:
					if (sprite.hasFlag(4)) {
						die(false);
					}
					break;
				case 4:
					if (sprite.hasFlag(4)) {
						setAnim(5);
					}
					break;
				default:
					break;
				}
				break;
			case 2:
				if (hasState(1074266112)) {
					attrValues[0] = getAttr(16399);
					attrValues[1] = getAttr(16400);
					attrValues[2] = getAttr(16401);
					attrValues[3] = getAttr(16402);
					attrValues[4] = getAttr(16403);
					attrValues[5] = getAttr(16404);
					attrValues[6] = getAttr(16405);
					attrValues[7] = getAttr(16406);
					attrValues[8] = getAttr(16407);
					attrValues[9] = getAttr(16408);
					removeState(1074266112);
				}
				// attrValues[6..9] hold actor ids; negative ids are skipped, and an entity still
				// counts while stats[0] > 0 or it has state 1075838976. With ids 7, -1, -1, -1
				// only actor 7 matters; once it is gone the camera bound is dropped and this
				// entity dies.
				if (attrValues[5] != 0) {
					int i = 0;
					// 关联的角色是否都已失效
					int allGone;
					while (true) {
						if (i >= 4) {
							allGone = 1;
							break;
						}
						if (attrValues[i + 6] >= 0) {
							Entity linked = Entity.getOrLoad(attrValues[i + 6], false);
							if (linked != null
									&& (linked.stats[0] > 0 || linked.hasState(1075838976))) {
								allGone = 0;
								break;
							}
						}
						i++;
					}

					if (allGone != 0) {
						Camera.bounded = false;
						die(false);
						cameraOverride = 0;
						attrValues[0] = 0;
						attrValues[1] = 0;
						break;
					}
				}

				// The region from readAttr bounds the camera while it overlaps the camera
				// rectangle; mapBounds is copied only when not yet bounded, with entry 0 lowered
				// and entry 2 raised by 400.
				if (attrValues[4] != 0) {
					if (IoUtil.intersects(Camera.cameraRect, readAttr(
							this.actorId, tmpRectA))) {
						if (!Camera.bounded) {
							System.arraycopy(tmpRectA, 0,
									Camera.mapBounds, 0, 4);
							Camera.mapBounds[0] -= 400;
							Camera.mapBounds[2] += 400;
						}

						Camera.bounded = true;
						break;
					}
				} else {

					readAttr(this.actorId,
							tmpRectA);
					CGame.player.fillBounds(1, tmpRectB);
					// Player outside the region: a lock set through attrValues[0] or [1] is
					// cleared, unless attrValues[5] is set.
					if (!IoUtil.intersects(tmpRectA, tmpRectB)) {
						if (attrValues[5] == 0
								&& (attrValues[0] != 0 || attrValues[1] != 0)) {
							cameraOverride = 0;
						}
						break;
					}
					// No axis flag: the low four bits of attrValues[2] go to bits 8-11 and of
					// attrValues[3] to bits 0-3, so 3 and 5 give 0x305.
					if (attrValues[0] == 0 && attrValues[1] == 0) {
						cameraOverride |= (attrValues[2] & 15) << 8;
						cameraOverride |= attrValues[3] & 15;
					} else if (attrValues[0] != 0 && attrValues[1] != 0) {
						cameraTargetX = posXFixed >> 8;
						cameraTargetY = posYFixed >> 8;
						cameraOverride |= 0x8000000;
					} else if (attrValues[0] != 0) {
						cameraOverride |= 1 << 25;
						cameraTargetX = posXFixed >> 8;
					} else if (attrValues[1] != 0) {
						cameraOverride |= 1 << 26;
						cameraTargetY = posYFixed >> 8;
					}
				}

				// Reached only when no break was taken above; animKind is shifted to bit 24 and
				// up.
				cameraOverride |= animKind << 24;
				break;
			case 3:
				if (sprite.hasFlag(4)) {
					die(true);
				}
				break;
			case 5:
				// The setup frame only stores the two attributes later passed to Equipment.create;
				// movement starts on the next frame.
				if(hasState(1074266112)){
					removeState(1074266112);
					attrValues[0] = getAttr(16399);
					attrValues[1] = getAttr(16400);
					break;
				}
				moveWithCollision();
				if (canHitTarget(CGame.player)) {
					// Value 0 goes through addEquipment and 1 through addToBag; any other value
					// gives nothing, but the entity still dies on contact.
					if (attrValues[0] == 0) {
						Equipment equipment = Equipment.create((short)attrValues[0], (short)attrValues[1]);
						CGame.player.addEquipment(equipment);
						CGame.player.addFloatText(0, equipment.getName(), (byte) 0);
					} else if (attrValues[0] == 1) {
						Equipment equipment = Equipment.create((short)attrValues[0], (short)attrValues[1]);
						CGame.player.addToBag(equipment);
						CGame.player.addFloatText(0, equipment.getName(), (byte) 0);
					}					
					die(false);
				}
				// The counter is compared before it grows, so starting from 0 the entity dies on
				// the 232nd frame unless state -2147483520 is set.
				if (this.actorId < 0) {
					if (attackTimer++ > 230 && !hasState(-2147483520)) {
						die(false);
					}
				}
				break;
			case 6:
				if(hasState(1074266112)){
					removeState(1074266112);
					setAction(0);
					attrValues[0] = getAttr(16399);
					break;
				}
				Entity player = CGame.player;
				moveWithCollision();
				if (onGround) {
					accelY = 0;
					velYFixed = 0;
					accelX = 0;
					velXFixed = 0;
				}
				if (canHitTarget(player)) {
					CGame.player.addFloatText(attrValues[0],
							"\u91d1\u94b1+" + attrValues[0], (byte) 1);
					CGame.player.addGold(attrValues[0]);
					die(false);
					// This is the state the timeout below checks, so a collected entity is not
					// timed out.
					addState(-2147483520);
					break;
				}
				if (this.actorId < 0) {
					int timer = attackTimer;
					attackTimer = timer + 1;
					if (timer > 130 && !hasState(-2147483520)) {
						die(false);
					}
				}
				break;			
			case 8:
				// Anims cycle on the player's overlap with the region: 0 to 1 on entering, 1 to 2
				// at flag 4, 2 to 3 on leaving, 3 to 0 at flag 4.
				tmpRectA = readAttr(this.actorId, tmpRectA);
				CGame.player.fillBounds(1, tmpRectB);
				switch (animKind) {
				case 0:
					if (IoUtil.intersects(tmpRectB, tmpRectA)) {
						setAnim(1);
					}
					break;
				case 1:
					if (sprite.hasFlag(4)) {
						setAnim(2);
					}
					break;
				case 2:
					if (!IoUtil.intersects(tmpRectB, tmpRectA)) {
						setAnim(3);
					}
					break;
				case 3:
					if (sprite.hasFlag(4)) {
						setAnim(0);
					}
					break;
				default:
					break;
				}
				break;
			case 15:
				updateAction();
				break;
			case 16:
				if(hasState(1074266112)){
					removeState(1074266112);
					phaseTimer = 0;
					// Speeds are shifted left 8 into fixed point; 16402 gives the y speed in [2],
					// 16401 goes to [3] as the moving span and 16403 to [4] as the wait.
					attrValues[0] = getAttr(16399);
					attrValues[1] = getAttr(16400)<<8;
					attrValues[2] = getAttr(16402)<<8;
					attrValues[3] = getAttr(16401);
					attrValues[4] = getAttr(16403);
					if(attrValues[0]==1){
						this.velXFixed = attrValues[1];
						this.velYFixed = attrValues[2];
					}
					break;
				}

				// Waits while phaseTimer < [4], moves while it is at most [3] + [4], then reverses
				// and restarts at 0; with [4] = 10 and [3] = 20, 10 frames wait, 21 move, and the
				// next reverses.
				if (phaseTimer < attrValues[4]) {
					phaseTimer++;
					
				}
				else if (phaseTimer > attrValues[3]+attrValues[4]) {
					phaseTimer = 0;
					velXFixed = -velXFixed;
					velYFixed = -velYFixed;
				}else {
					phaseTimer++;
					posXFixed+=velXFixed;
					posYFixed+=velYFixed;				
				}
		
				// While followed, the player's y is pinned to this y plus the sprite offset, and
				// it takes this x velocity and no y velocity.
				if (CGame.player.followTarget != null
						&& CGame.player.followTarget == this) {
					CGame.player.posYFixed = posYFixed + (sprite.coords[1] << 8);
					CGame.player.pendingVelX = velXFixed;

					switch (attrValues[0]) {

					// A stopped platform restarts its cycle and fills any zero velocity from the
					// attributes, so mode 2 starts moving once it carries the player.
					case 2:
						if (velXFixed == 0 && velYFixed == 0) {
							phaseTimer = 0;
						}
						velXFixed = velXFixed==0 ? attrValues[1] : velXFixed;
						velYFixed = velYFixed==0 ? attrValues[2] : velYFixed;
						break;

					default:
						break;
					}
					CGame.player.pendingVelY = 0;
				}
				
				break;
			case 30:
				// State 1074790400 starts action 4 and anim 1 and swaps that state for others;
				// anim 1 runs to flag 4, then anim 2 ends in death and spawns.
				if (hasState(1074790400)) {
					setAction(4);
					setAnim(1);
					addState(-2147483392);
					removeState(1074790400);
					addState(1075838976);
				} else {
					if (this.animKind == 1 && sprite.hasFlag(4)) {
						setAnim(2);
					} else {
						if (this.animKind != 2 || !sprite.hasFlag(4)) {
							break;
						}
						die(false);
						short spawnType = getAttr(16406);
						// getAttr(16400) is read again on each pass as the spawn count; each spawn
						// gets attrValues[0] = 10, a random fixed-point velocity and a y
						// acceleration of 512.
						for (int i = 0; i < getAttr(16400); ++i) {
							Entity enemy = Entity.spawnLinked(spawnType,
									posXFixed, posYFixed,
									getFacing() == -1);
							if (enemy != null) {
								enemy.attrValues[0] = 10;
								enemy.velXFixed = IoUtil.random(-5, 5) << 8;
								enemy.velYFixed = IoUtil.random(-16, -9) << 8;
								enemy.accelY = 512;
							}
						}
					}
				}
				break;
			default:
				break;
			}
			// True whenever the base update returned true, whichever branch ran.
			handled = true;
		}
		return handled;
	}

}
