/*
 * Player-controlled battle sprite: it turns arrow keys into a facing direction and movement mode,
 * moves each tick with collision checks, slides sideways around obstacles, follows a path in mode
 * 5 and pulls its pet along. It also draws the top-bar HUD from displayed attributes. Skills,
 * player info, buffs, attributes and titles come from script exports, each called while holding
 * the interpreter's lock. updateInput picks mode and direction, and update then applies them
 * before refreshing the animation.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends BattleSprite {
	/**
	 * Position at the start of the last update, reported by getPrevBounds.
	 */
	private short prevX;
	private short prevY;

	public short slot;
	public short syncedX;
	public short syncedY;
	public short syncedMapKey;
	/**
	 * One row per entry the script adds, five values each.
	 */
	private short[][] skillTable;

	public static SpriteFrames topBarImage;
	public PetSprite pet;
	public int playerId;
	
	/**
	 * Each row cycles a base frame and its next two: row r uses frames 3r, 3r+1 and 3r+2.
	 */
	public static final byte[][] walkFrames = {
		{ 0, 0, 1, 1, 0, 0, 2, 2 },
		{ 3, 3, 4, 4, 3, 3, 5, 5 },
		{ 6, 6, 7, 7, 6, 6, 8, 8 },
		{ 9, 9, 10, 10, 9, 9, 11, 11 }
	};
	
	public int cooldown;
	// set by the script (host call 12812); nothing on the Java side reads it
	public int actionParam;
	// x positions of the buff icons in the top bar
	private static byte[] buffIconX = {51, 64, 77};
	/**
	 * One colour per pixel row of the three-row bar, top to bottom.
	 */
	private static int[] hpColors = {16768220, 16718105, 13304613};
	private static int[] mpColors = {13235967, 3640319, 2110570};
	
	/**
	 * Starts idle (mode 0), facing direction 3, at speed 5.
	 */
	public PlayerSprite(short x, short y) {
		super((byte) 0, null);
		this.cooldown = -1;
		setDirection((byte) 3);
		this.x = x;
		this.y = y;
		this.moveMode = 0;
		this.speed = 5;
	}
	
	/**
	 * The old pet is released before the new one is retained, so the player holds one reference to
	 * its current pet only. Passing null just releases the current one.
	 */
	public final void setPet(PetSprite pet) {
		if (this.pet != null) {
			this.pet.release();
		}
		if (pet != null) {
			pet.retain();
		}
		this.pet = pet;
	}
	
	/**
	 * The cache is cleared before loadAnimate so the new slot's frames are loaded fresh, not
	 * reused.
	 */
	public final void setSlot(short index) {
		slot = index;
		Game.imageCache.clearLoadedImages();
		loadAnimate();
		Game.imageCache.getMaleImage(Game.player.slot, Game.player.slot % 2);
	}
	
	/**
	 * copyInto replaces the preallocated rows with the vector's elements, so each element the
	 * script adds must be a short[], or an ArrayStoreException is thrown.
	 */
	public final void buildSkillTable() {
		Vector vector = new Vector();
		ScriptInterpreter interp = Game.getScriptHandler();
		synchronized (interp) {
			interp.callExport("Sprite_BuildSkillTable", new int[] {handle, ScriptInterpreter.toHandle(vector)});
		}
		skillTable = new short[vector.size()][5];
		vector.copyInto(skillTable);
	}
	
	public final void setMode(byte mode) {
		changeMode(mode);
	}
	
	/**
	 * Entering mode 1 while spawnParams[3] is positive resets spawnParams to six zeros.
	 */
	public final void changeMode(byte mode) {
		if (mode == 1 && spawnParams[3] > 0) {
			spawnParams = new short[6];
		}
		if (mode != moveMode) {
			moveMode = mode;
		}
	}
	
	public final short getX() {
		return x;
	}
	
	public final short getY() {
		return y;
	}
	
	public final int[] getPosition() {
		int[] pos = new int[2];
		pos[0] = x;
		pos[1] = y;
		return pos;
	}
	
	/**
	 * Integer division truncates: if tileWidth were 16, x = 35 gives tile 2.
	 */
	public final short getTileX() {
		return (short) (x / Game.tileWidth);
	}
	
	public final short getTileY() {
		return (short) (y / Game.tileHeight);
	}
	
	/**
	 * The image is loaded lazily; if loading fails, nothing is drawn and the load is retried on
	 * the next call.
	 */
	public final void drawTopBar(Graphics g) {
		if (topBarImage == null) {
			try {
				topBarImage = SpriteFrames.load("topbar.png", false, (short) 150);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (topBarImage != null) {
			// Mode 2 shifts the whole bar 25 pixels left.
			int xOffset = Game.mode == 2 ? 0x19 : 0;
			int hp = getShowAttribute(0x11);
			int maxHp = getShowAttribute(0xf);
			int mp = getShowAttribute(0x12);
			int maxMp = getShowAttribute(0x10);
			// Bars are 42 pixels at full value, so maxHp and maxMp must be nonzero: hp 50 of 100
			// gives 21 pixels.
			int hpSize = hp * 0x2a / maxHp;
			int mpSize = mp * 0x2a / maxMp;
			if (Game.mode != 1) {
				if (hpSize != 0) {
					for (int i = 0; i < 3; ++i) {
						g.setColor(hpColors[i]);
						g.drawLine(0x30 - xOffset, i + 3, (0x30 - xOffset) + hpSize, i + 3);
					}
				}
				if (mpSize != 0) {
					for (int i = 0; i < 3; ++i) {
						g.setColor(mpColors[i]);
						g.drawLine(0x30 - xOffset, i + 9, (0x30 - xOffset) + mpSize, i + 9);
					}
				}
			}
			SpriteFrames head;
			if (Game.mode != 2 && (head = UiRenderer.getPlayerHead(slot)) != null) {
				head.drawFrameFlagged(g, 0, 3, 1, 20);
			}
			// Only modes 1 and 2 clip the image, so only they need the full-screen clip restored
			// afterwards.
			if (Game.mode == 2) {
				g.setClip(0, 0, topBarImage.getFrameHeight(0) - xOffset, 0x14);
			} else if (Game.mode == 1) {
				g.setClip(0, 0, 0x19, topBarImage.getFrameWidth(0));
			}
			topBarImage.drawFrameFlagged(g, 0, 0 - xOffset, 0, 20);
			if (Game.mode != 0) {
				g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			}
			if (Game.mode != 1) {
				ScriptInterpreter interp = Game.getScriptHandler();
				synchronized (interp) {
					interp.callExport("drawBuffs", new int[] {ScriptInterpreter.toHandle(g), buffIconX[0] - xOffset, 14});
				}
					
				// Centres the number in a three-glyph field: one glyph of size 5 gives an offset
				// of (15 - 5) / 2 = 5.
				String s = String.valueOf(getShowAttribute(0x13));
				int diff = s.length() * UiRenderer.charsImage.getFrameHeight(0);
				UiRenderer.drawSymbolText(s, g, 0x1d - xOffset + (UiRenderer.charsImage.getFrameHeight(0) * 3 - diff) / 2, 4, UiRenderer.charsImage);
				g.setColor(0xFFFFFF);
				// A one-pixel line showing attribute 22 as a share of attribute 23, scaled to 19
				// pixels.
				g.fillRect(0x1b - xOffset, 0x10, getShowAttribute(0x16) * 0x13 / getShowAttribute(0x17), 1);
			}
		}
	}
	
	public final void draw(Graphics g) {
		// The icon and highlight are refreshed on every draw, so they follow script and party
		// state frame by frame.
		icon = queryPlayerInfo(0);
		if (Game.partyLocked) {
			highlighted = true;
		} else {
			highlighted = false;
		}
		super.draw(g);
	}
	
	private int queryPlayerInfo(int field) {
		ScriptInterpreter interp = Game.getScriptHandler();
		synchronized (interp) {
			return interp.callExport("Sprite_GetPlayerInfo", new int[] {handle, 0});
		}
	}
	
	public final void update(Game g) {
		// Recorded before moving so getPrevBounds gives this tick's starting box.
		prevX = x;
		prevY = y;
		switch (moveMode) {
		case 1:
			// Directions: 0 up, 1 down, 2 left, 3 right.
			int dx = 0;
			int dy = 0;
			switch (direction) {
			case 0:
				dx = 0;
				dy = -speed;
				break;
			case 1:
				dx = 0;
				dy = speed;
				break;
			case 2:
				dx = -speed;
				dy = 0;
				break;
			case 3:
				dx = speed;
				dy = 0;
				break;
			}
			
			short blocked;
			// The probed box matches getBounds; the result is the distance allowed, and 0 means
			// fully blocked.
			if ((blocked = (short) g.resolveCollision(dx + x - 8, dy + y - 8, 16, 8, direction, speed, x - 8, y - 8)) == 0) {
				// blocked ahead: probe both sideways directions and slide towards the freer one
				dx = 0;
				dy = 0;
				byte dir = direction;
				byte dir2 = direction;
				int straightSpeed = speed * 3;
				switch (direction) {
				case 0:
					dir2 = 2;
					break;
				case 1:
					dir2 = 2;
					break;
				case 2:
					dir2 = 0;
					break;
				case 3:
					dir2 = 0;
					break;
				}
				int dx2 = 0;
				int dy2 = 0;
				switch (dir2) {
				case 0:
					dx2 = 0;
					dy2 = -straightSpeed;
					break;
				case 1:
					dx2 = 0;
					dy2 = straightSpeed;
					break;
				case 2:
					dx2 = -straightSpeed;
					dy2 = 0;
					break;
				case 3:
					dx2 = straightSpeed;
					dy2 = 0;
					break;
				}
				// Directions 0 and 1 probe left (2) and right (3); directions 2 and 3 probe up (0)
				// and down (1), each at three times speed.
				short dist2 = (short) g.resolveCollision(dx2 + x - 8, dy2 + y - 8, 16, 8, dir2, straightSpeed, x - 8, y - 8);
				switch (direction) {
				case 0:
					dir = 3;
					break;
				case 1:
					dir = 3;
					break;
				case 2:
					dir = 1;
					break;
				case 3:
					dir = 1;
					break;
				}
				int dx3 = 0;
				int dy3 = 0;
				switch (dir) {
				case 0:
					dx3 = 0;
					dy3 = -straightSpeed;
					break;
				case 1:
					dx3 = 0;
					dy3 = straightSpeed;
					break;
				case 2:
					dx3 = -straightSpeed;
					dy3 = 0;
					break;
				case 3:
					dx3 = straightSpeed;
					dy3 = 0;
					break;
				}
				short dist = (short) g.resolveCollision(dx3 + x - 8, dy3 + y - 8, 16, 8, dir, straightSpeed, x - 8, y - 8);
				// The slide goes towards the larger free distance, capped at speed / 2: with speed
				// 5, dist2 10 and dist 4, the sprite moves 2 in dir2. On a tie it does not move.
				if (dist2 != dist) {
					short colResult2;
					if (dist2 > dist) {
						switch (dir2) {
						case 0:
							dx = 0;
							colResult2 = (short) Math.min(dist2, speed / 2);
							dy = -colResult2;
							break;
						case 1:
							dx = 0;
							colResult2 = (short) Math.min(dist2, speed / 2);
							dy = colResult2;
							break;
						case 2:
							colResult2 = (short) Math.min(dist2, speed / 2);
							dx = -colResult2;
							dy = 0;
							break;
						case 3:
							colResult2 = (short) Math.min(dist2, speed / 2);
							dx = colResult2;
							dy = 0;
							break;
						}
					} else {
						switch (dir) {
						case 0:
							dx = 0;
							colResult2 = (short) Math.min(dist, speed / 2);
							dy = -colResult2;
							break;
						case 1:
							dx = 0;
							colResult2 = (short) Math.min(dist, speed / 2);
							dy = colResult2;
							break;
						case 2:
							colResult2 = (short) Math.min(dist, speed / 2);
							dx = -colResult2;
							dy = 0;
							break;
						case 3:
							colResult2 = (short) Math.min(dist, speed / 2);
							dx = colResult2;
							dy = 0;
							break;
						}
					}
				}
			} else {
				switch (direction) {
				case 0:
					dx = 0;
					dy = -blocked;
					break;
				case 1:
					dx = 0;
					dy = blocked;
					break;
				case 2:
					dx = -blocked;
					dy = 0;
					break;
				case 3:
					dx = blocked;
					dy = 0;
					break;
				}
			}
			// A tick with no movement drops back to idle.
			if (dx == 0 && dy == 0) {
				changeMode((byte) 0);
			} else {
				x += dx;
				y += dy;
			}
			break;
		case 5:
			// Any arrow key cancels the path and stops.
			if (Game.checkKey(0, false) || Game.checkKey(2, false) || Game.checkKey(1, false) || Game.checkKey(3, false)) {
				clearPath();
				changeMode((byte) 0);
			} else if (path != null) {
				onDirectionChange();
				followPath();
			} else {
				changeMode((byte) 0);
			}
			break;
		}
		// onDirectionChange runs after the base update so the animation matches any mode change
		// made this tick.
		super.update();
		onDirectionChange();
		if (pet != null) {
			moveFollower(pet);
		}
	}
	
	/**
	 * Later key checks override earlier ones, so with several keys held, 3 beats 2, 1 and 0. In
	 * autoMode the current direction is kept.
	 */
	public final void updateInput() {
		byte dir = -1;
		if (Game.autoMode) {
			dir = direction;
		} else {
			if (Game.checkKey(0, false)) {
				dir = 0;
			}
			if (Game.checkKey(1, false)) {
				dir = 1;
			}
			if (Game.checkKey(2, false)) {
				dir = 2;
			}
			if (Game.checkKey(3, false)) {
				dir = 3;
			}
		}
		int mode = 0;
		// From idle, the first press in a new direction only turns; holding it next tick starts
		// walking. Turning while walking stops first.
		if (dir != -1) {
			if (moveMode == 1) {
				if (direction != dir) {
					changeMode((byte) mode);
				}
			} else if (moveMode == 0 && direction == dir) {
				mode = 1;
				changeMode((byte) mode);
			}
			setDirection(dir);
			if (pet != null) {
				pet.setDirection(dir);
			}
		} else if (moveMode != 5) {
			changeMode((byte) mode);
		}
	}
	
	/**
	 * A 16 by 8 box from 8 left to 8 right of x and from 8 above y down to y.
	 */
	public final int[] getBounds() {
		int[] bounds = new int[4];
		bounds[0] = x - 0x8;
		bounds[1] = y - 0x8;
		bounds[2] = 0x10;
		bounds[3] = 0x8;
		return bounds;
	}
	
	public final int[] getPrevBounds() {
		int[] bounds = new int[4];
		bounds[0] = prevX - 0x8;
		bounds[1] = prevY - 0x8;
		bounds[2] = 0x10;
		bounds[3] = 0x8;
		return bounds;
	}
	
	public static void recalcAttributes() {
		ScriptInterpreter interp = Game.getScriptHandler();
		synchronized (interp) {
			interp.callExport("recalcPlayerAttributes", new int[0]);
		}
	}
	
	/**
	 * animateIndex 0 to 3 is standing and 4 to 7 is moving. frameIndex resets only when the index
	 * changes, so a running cycle continues.
	 */
	public final void onDirectionChange() {
		int dir = direction;
		if (moveMode != 0) {
			dir = direction + 4;
		}
		if (dir != animateIndex) {
			animateIndex = dir;
			frameIndex = 0;
		}
	}
	
	public final void savePosition(boolean force) {
		// skip the script call while the title is unchanged, unless forced
		if (savedViewY == Game.viewY && savedViewX == Game.viewX && !force) {
			return;
		}
		// The script receives savedViewX and savedViewY as they stand after the base save.
		super.savePosition(force);
		ScriptInterpreter interp = Game.getScriptHandler();
		synchronized (interp) {
			interp.callExport("PlayerSprite_GetTitle", new int[] {handle, savedViewX, savedViewY});
		}
	}
}
