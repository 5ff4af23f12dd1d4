/*
 * Runs the game's main canvas. A loop thread in run reads input, advances the player, NPCs,
 * monsters and other players, keeps the server told of the player's position, then repaints; paint
 * draws the tiled map, depth-sorted objects, the minimap and the overlays. Almost all state is
 * static and shared by the loop, the key callbacks and handlePacket. Map data (tiles, spawn
 * points, NPCs, monsters, gates, signs and collision bits) is valid only between a loadMap and the
 * next clearMapCaches. Loading runs loadMapPackage for resources and sprites, then loadMap for
 * layout, entities and collision. After that, refreshVisibleObjects rebuilds a sorted flat list of
 * render commands each frame for drawRenderCommands.
 */
package unnamed;

import com.tordetix.fit.iTimesMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
	public static Graphics currentGraphics;

	public static boolean exitRequested = false;

	/**
	 * Read once at class load from the GameUtil clock.
	 */
	public static long startTime = GameUtil.getTimeMillis();

	public static Packet currentPacket;

	public static boolean displayPending = false;

	/**
	 * Time of the last key press taken while the player could receive input; keyPressed uses it
	 * for the 1000 ms double-tap window.
	 */
	private long lastKeyTime;

	/**
	 * Raised by a second tap of the same direction within 1000 ms. The next key press of any kind
	 * clears it.
	 */
	public static boolean repeatPending = false;

	private static boolean keyRepeatEnabled = true;

	public static Game instance;

	public static Display display;

	/**
	 * Set true at the start of every loop iteration; it gates refreshVisibleObjects and the
	 * repaint at the end of that iteration.
	 */
	private static boolean renderPending;

	/**
	 * Milliseconds the last iteration took, from frameStart to after the repaint. The end-of-frame
	 * sleep, the monster timers, the cooldown and msSinceSync all use it.
	 */
	private static long frameTime;

	/**
	 * Milliseconds added up since the last move sync while logged in; sendMoveSync resets it to 0.
	 * loadMap sets it to 10001 so the first frame on a new map syncs at once.
	 */
	private static short msSinceSync;

	public static long frameCounter;

	/**
	 * Reset to 0 by ScreenManager.update on each frame in which a visible screen is updated.
	 */
	public static long idleTime;

	/**
	 * Target frame period in ms. Each iteration resets it to 75, then lowers it by one per nearby
	 * player before the closing sleep.
	 */
	private static int frameDelay;

	public static TaskManager taskManager;

	public static PlayerSprite player;

	/**
	 * Index into tileSprites used for cells without terrain (low nibble 0) and as the base drawn
	 * under partial terrain frames.
	 */
	private static byte defaultTileSet;

	public static short mapCols;

	public static short mapRows;

	public static short tileWidth;

	public static short tileHeight;

	public static short viewX;

	public static short viewY;

	public static short screenWidth;

	public static short screenHeight;

	/**
	 * Largest allowed viewX. The value -1 makes centerViewport recompute it from the map size;
	 * teleportPlayer and the constructor set it to -1.
	 */
	private static short maxViewX;

	private static short maxViewY;

	public static boolean debugMode = false;

	// key sequence that toggles debugMode
	private static int[] debugKeySequence = new int[] { 4, 3, 2, 1, 49, 50 };

	private static int debugKeyIndex = 0;

	public static int drawCount = 0;

	public static int framesBuilt = 0;

	private static long tickTime = 0L;

	private static long paintTime = 0L;

	private static String lastError = null;

	static boolean updateEnabled = true;

	private static byte[][] mapTiles;

	private static byte[][] mapOverlayTiles;

	public static short mode = 0;

	public static short viewMode = 0;

	private static boolean monsterPrefetchOff = false;

	private static boolean npcPrefetchOff = false;

	/**
	 * Auto-walk: while set, the player keeps walking in the direction it faces.
	 */
	public static boolean autoMode;

	/**
	 * Flipped by script host calls 12323 and 12324, which also step cycleIndex through 0 to 4.
	 */
	public static boolean toggleFlag;

	public static short cycleIndex;

	private static boolean spritePrefetchOff = false;

	private static boolean doubleTapOff = false;

	public static short settingA = 0;

	public static short settingB = 0;

	private long lastKeepAlive;

	/**
	 * Index into borderColors for the bar under the minimap, so it must stay between 0 and 3.
	 */
	public static byte networkLevel;

	/**
	 * The four colours of the bar under the minimap, chosen by networkLevel.
	 */
	private static int[] borderColors = new int[] { 65331, 16776960, 16750848, 16711680 };

	public static boolean noCacheFlush = false;

	public static boolean titleAnimEnabled = true;

	public static short[] settings;

	private static byte textStyle = 2;

	private static byte maxNetPlayers = 10;

	private static Image minimapImage;

	private static int minimapX = 30;

	private static int minimapY = 30;

	private static int[] blinkColors = new int[] { 0, 16777215 };

	private static int[] markerColors = new int[] { 16711680, 65280 };

	private static int highlightColor = 16776960;

	/**
	 * ORed into every minimap pixel. Integer.MIN_VALUE sets only the top bit, so each pixel gets
	 * alpha 0x80 in the ARGB image.
	 */
	private static int alphaMask = Integer.MIN_VALUE;

	/**
	 * blinkIndex moves on once every blinkPeriod painted frames and wraps at blinkColors.length.
	 * markerColors is indexed with the same value, so sign markers blink in step with the player
	 * marker.
	 */
	private static int blinkIndex = 0;

	private static int blinkPeriod = 4;

	private static int blinkTick = 0;

	/**
	 * The chat overlay's animation clock: animTick counts 0 to 5 once per tick, and animStep is
	 * true for the tick on which it wraps.
	 */
	public static int animTick;

	public static boolean animStep;

	/**
	 * Sprites whose animation the chat overlay steps each time animTick wraps.
	 */
	public static BattleSprite[] animatedSprites;

	/**
	 * One row per terrain area: shape, terrain code, tile x, tile y, width, height. It is read
	 * only while loadMap is running.
	 */
	private static short[][] terrainAreas;

	/**
	 * Seed for the LcgRandom that buildTileMap recreates on each call, so a given window origin
	 * always gets the same decorations and frame choices.
	 */
	private static int mapSeed;

	/**
	 * Size of the mapTiles window in renderMode 0, which is the screen in tiles plus viewPadding
	 * on each side, capped at the map size.
	 */
	private static int bufferCols;

	private static int bufferRows;

	/**
	 * Extra tiles kept on each side of the view. At 1000, the window covers the whole map for any
	 * map narrower than about 2000 tiles.
	 */
	private static int viewPadding = 1000;

	/**
	 * Map tile coordinates of mapTiles[0][0] in renderMode 0. drawTile, resolveCollision and
	 * buildCollisionMap subtract these before indexing mapTiles.
	 */
	private static int originX;

	private static int originY;

	/**
	 * Maps a tile layer slot (the 2-bit layer index plus one) to an index in tileSprites.
	 */
	private static byte[] tileRemap;

	/**
	 * Built as mapGroup << 4 | mapIndex & 0xf, so only the low four bits of mapIndex survive.
	 * Example: group 3 and index 2 give key 50.
	 */
	public static short currentMapKey = -1;

	static String mapName = "";

	public static short mapGroup = -1;

	public static byte mapIndex = -1;

	public static byte mapRegion = -1;

	public static byte mapX = -1;

	public static byte mapY = -1;

	/**
	 * The first byte of the map file. 0 means terrain built from areas and layer sprites; 1 means
	 * a run-length-encoded grid of stage.p frames.
	 */
	private static byte renderMode = 0;

	/**
	 * One row per map object: tile x, tile y, frame index in npc.p. They are drawn as render type
	 * 1 and also block collision.
	 */
	private static short[][] mapObjects = null;

	private static byte zoneType = 0;

	static NpcSprite[] npcs = null;

	public static Vector monsters = new Vector();

	/**
	 * Keys are monster spawnKey values and values are the remaining ms until respawn. -2 marks a
	 * respawn ordered by the server that keeps the monster's current position.
	 */
	public static Hashtable monsterRespawnTimers = new Hashtable();

	private static Hashtable npcIndex = new Hashtable();

	/**
	 * Speech-bubble settings (GameConfig) keyed by a spawn frame or a monster spawnKey.
	 * drawRenderCommands counts their lifetime down and removes them.
	 */
	public static Hashtable npcEffects = new Hashtable();

	/**
	 * Speech-bubble settings (GameConfig) drawn at screen coordinates, keyed by id. The
	 * chat overlay counts their lifetime down and removes them.
	 */
	public static Hashtable screenEffects = new Hashtable();

	public static Hashtable spriteIndex = new Hashtable();

	private static String[] zoneNames = new String[] {
		" [自由地区]", " [安全地区]", " [争夺地区]"
	};

	/**
	 * One row of 8 per sign: tile x, tile y, target map key, target x, target y, pixel x, pixel y,
	 * and a flag set while the player is within 50 px.
	 */
	public static short[][] signs = null;

	private static String[] signTexts = null;

	/**
	 * Reset to -1 on every tick, so isNpcTargeted matches only a touch request made during the
	 * current frame.
	 */
	private static int targetNpcId = -1;

	static int spawnCounter = 0;

	public static boolean dataLoaded = false;

	/**
	 * One row of 8 per gate: id, tile x, tile y, a byte kept as read, kind (low nibble), the 0x10
	 * flag, a visibility flag and one more byte. The visibility flag is 0 after loading until a
	 * type-80 packet sets it.
	 */
	static int[][] gates = null;

	private static short[] renderCommands = null;

	/**
	 * Keys are category * 5000 + index, with 0 for the player, 1 map objects, 2 NPCs, 3 monsters,
	 * 4 gates, 5 signs and 30000 for the player's pet. Example: NPC 7 gets key 10007, and
	 * 10007 / 5000 = 2.
	 */
	private static Hashtable renderIndex = new Hashtable();

	private static int renderCommandCount = 0;

	/**
	 * Maps a 4-bit corner-coverage mask to a base terrain frame. Entries of -1 (empty, and the two
	 * diagonal-only masks 6 and 9) have no frame.
	 */
	private static byte[] tileLookup = new byte[] {
		-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 
		4, 7, 2, 6, 8, 0
	};

	/**
	 * Gap sequence for sortRenderCommands. The sort starts from at least index 7 and counts down
	 * to gap 1.
	 */
	public static int[] shellGaps = new int[] {
		1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 
		7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349
	};

	private static boolean offscreenEnabled = true;

	/**
	 * Forces drawBackground to clear and redraw the whole ring buffer on its next call;
	 * createOffscreenBuffer sets it.
	 */
	private static boolean offscreenDirty = true;

	public static Image offscreenImage;

	private static Graphics offscreenGraphics;

	/**
	 * cacheMinX..cacheMaxX and cacheMinY..cacheMaxY are the tile range currently drawn into the
	 * offscreen ring buffer.
	 */
	private static int cacheMinX;

	private static int cacheMinY;

	private static int visibleCols;

	private static int visibleRows;

	private static int offscreenW;

	private static int offscreenH;

	private static int cacheMaxX;

	private static int cacheMaxY;

	/**
	 * Pixel offsets added when the background is drawn. The shake in run sets them and
	 * resetShake zeroes them.
	 */
	private static int offsetX;

	private static int offsetY;

	/**
	 * Resource name to raw bytes. loadMapPackage replaces sprite entries with decoded SpriteFrames
	 * under the same .p name.
	 */
	public static Hashtable resources = new Hashtable();

	private static Hashtable loadedResources = new Hashtable();

	private static SpriteFrames[] tileSprites = null;

	public static Vector nearbyPlayers = new Vector();

	public static int panelWidth = 160;

	/**
	 * Two bits per input slot, so slots run 0 to 31. Bit 2n+1 means the key is held and bit 2n
	 * means a press has been seen since the last frame.
	 */
	public static long keyState;

	/**
	 * Snapshot of keyState taken at the start of each frame. checkKey and pollKey read it, so the
	 * loop sees one steady state for the whole frame.
	 */
	public static long keyLatch;

	public static boolean spawnLocked = false;

	private static LcgRandom rng = new LcgRandom(GameUtil.getTimeMillis());

	public static boolean partyActive = false;

	public static boolean partyLocked = false;

	/**
	 * 2 while not in a party. The follow logic in run and handleHotKeys runs only when it is not
	 * 0.
	 */
	public static byte followMode = 2;

	public static int partyId = -1;

	public static int leaderId = -1;

	public static Vector partyMembers = new Vector();

	/**
	 * When shakeActive is set, shakeOffsets holds x,y offset pairs. One pair is applied every
	 * shakeInterval frames, and the whole list plays shakeRepeats times.
	 */
	public static boolean shakeActive = false;

	public static int[] shakeOffsets = null;

	public static int shakeInterval;

	public static int shakeRepeats;

	public static int shakeIndex;

	public static int shakePass;

	public static ResourceCache resourceCache;

	public static ImageCache imageCache;

	public static SoundPlayer soundPlayer;

	public static boolean pendingFlag = false;

	/**
	 * Scale in percent passed to every sprite decoder in this class. setSpriteScale and
	 * resetSpriteScale change it, and 200 is the default.
	 */
	static short spriteScale = 200;

	public static ScriptInterpreter scriptInterpreter;

	public static ScriptInterpreter battleScript;

	/**
	 * The last key code seen by the double-tap check; -999 means none.
	 */
	private static int lastKeyCode = -999;

	private static boolean reloadPending = false;

	/**
	 * Current x of the scrolling map label inside the 80 px status panel.
	 */
	private int statusScrollX;

	/**
	 * Counts frames after loadMap. refreshVisibleObjects raises it to 8, then builds the minimap
	 * and sets it to 10; the minimap and prefetching wait for 10.
	 */
	private static byte loadStage = 1;

	/**
	 * Negative while walking the map; enterBattle sets 1, which hides the world layers and stops
	 * world updates.
	 */
	public static int battleMode = -1;

	public static boolean deathPending = false;

	/**
	 * Tells paintCached whether the dimmed snapshot in offscreenImage has already been drawn.
	 */
	private static boolean offscreenRendered;

	public static int battleTargetId;

	/**
	 * Collision grid copied from the map size at buildCollisionMap time. Each row packs 8 tiles
	 * per byte, with tile col at bit col & 7 of byte col >> 3.
	 */
	private static int collTileW;

	private static int collTileH;

	private static int collCols;

	private static int collRows;

	private static byte[][] collisionMap = null;

	/**
	 * Neighbour steps for findPath as dx, dy and cost. Every step costs 2.
	 */
	private static final byte[][] directions = new byte[][] {
		{ -1, 0, 2 },
		{ 1, 0, 2 },
		{ 0, -1, 2 },
		{ 0, 1, 2 }
	};

	/**
	 * Copies the settings array into individual flags. Indexes 1 to 9 must exist, and index 11 is
	 * read only when the array is longer. An out-of-range viewMode becomes 0 and a zero textStyle
	 * becomes 2. settings[9] sets the nearby-player draw cap: 0 or 2 give 10, 1 gives 5, 3 gives
	 * 15, 4 gives 20, and any other value keeps the previous cap.
	 */
	public static void applySettings() {
		mode = settings[1];
		viewMode = settings[2] >= 0 && settings[2] <= 2 ? settings[2] : (short) 0;
		monsterPrefetchOff = settings[3] == 1;
		// Both flags come from settings[4]. npcPrefetchOff stops prefetches in
		// refreshVisibleObjects; spritePrefetchOff stops them in getSpriteFor.
		npcPrefetchOff = spritePrefetchOff = settings[4] == 1;
		// When settings[5] is 0, keyPressed skips double-tap detection, although key bits are
		// still recorded.
		doubleTapOff = settings[5] == 0;
		settingA = settings[6];
		settingB = settings[7];
		if (settings.length > 11 && settings[11] > 0) {
			keyRepeatEnabled = false;
		} else {
			keyRepeatEnabled = true;
		}
		if (settings[8] == 0) {
			textStyle = 2;
		} else {
			textStyle = (byte) settings[8];
		}
		if (settings[9] == 0) {
			maxNetPlayers = 10;
			return;
		}
		switch (settings[9]) {
		case 1:
			maxNetPlayers = 5;
			return;

		case 2:
			maxNetPlayers = 10;
			return;

		case 3:
			maxNetPlayers = 15;
			return;

		case 4:
			maxNetPlayers = 20;
			break;

		default:
			break;
		}
	}

	public static void setSpriteScale(short scale) {
		spriteScale = scale;
	}

	public static void resetSpriteScale() {
		spriteScale = 200;
	}

	/**
	 * Linear search that returns the first member with a matching playerId, or null.
	 */
	public static NetPlayerSprite findPartyMember(int playerId) {
		NetPlayerSprite result = null;
		for (int i = 0; i < partyMembers.size(); i++) {
			NetPlayerSprite member;
			if ((member = (NetPlayerSprite) partyMembers.elementAt(i)).playerId == playerId) {
				result = member;
				break;
			}
		}
		return result;
	}

	/**
	 * Merges by playerId. If the member is already listed, its mode, visibility, name, pet
	 * and face are copied onto the listed object and the argument is released, so callers must not
	 * use it afterwards. Otherwise the argument itself joins the list.
	 */
	public static void addOrUpdatePartyMember(NetPlayerSprite member) {
		NetPlayerSprite existing;
		if ((existing = findPartyMember(member.playerId)) != null) {
			existing.mode = member.mode;
			existing.following = member.following;
			existing.setName(member.getName());
			existing.pet = member.pet;
			existing.faceId = member.faceId;
			member.release();
			return;
		}
		partyMembers.addElement(member);
	}

	public static void removePartyMember(int playerId) {
		NetPlayerSprite member;
		if ((member = findPartyMember(playerId)) != null) {
			partyMembers.removeElement(member);
		}
	}

	/**
	 * Runs only with three or more members. When the second member is hidden and the third is
	 * visible, the order becomes leader, third, second, so a visible member comes right after the
	 * leader.
	 */
	public static void swapPartyOrder() {
		if (partyMembers.size() >= 3) {
			NetPlayerSprite leader = (NetPlayerSprite) partyMembers.elementAt(0);
			NetPlayerSprite second = (NetPlayerSprite) partyMembers.elementAt(1);
			NetPlayerSprite third = (NetPlayerSprite) partyMembers.elementAt(2);
			if (!second.following && third.following) {
				partyMembers.setElementAt(leader, 0);
				partyMembers.setElementAt(third, 1);
				partyMembers.setElementAt(second, 2);
			}
		}
	}

	/**
	 * Moves a member to a map key and pixel position and drops its path so it stops walking toward
	 * an old target. The pet follows too, except on the local player's entry;
	 * throughout this code, the entry whose playerId equals player.playerId is the local
	 * player.
	 */
	public static void setMemberPosition(NetPlayerSprite member, short mapKey, short x, short y) {
		member.mapKey = mapKey;
		member.x = x;
		member.y = y;
		member.path = null;
		if (member.pet != null && member.playerId != player.playerId) {
			member.pet.x = x;
			member.pet.y = y;
		}
	}

	/**
	 * Applies setMemberPosition to every visible member, which is how a party follows its leader
	 * to another map.
	 */
	public static void moveSelectedMembers(short mapKey, short x, short y) {
		for (int i = 0; i < partyMembers.size(); i++) {
			NetPlayerSprite member;
			if ((member = (NetPlayerSprite) partyMembers.elementAt(i)).following) {
				setMemberPosition(member, mapKey, x, y);
			}
		}
	}

	/**
	 * Linear search of nearbyPlayers by playerId; returns null when absent.
	 */
	public static NetPlayerSprite findNearbyPlayer(int playerId) {
		for (int i = 0; i < nearbyPlayers.size(); i++) {
			NetPlayerSprite member;
			if ((member = (NetPlayerSprite) nearbyPlayers.elementAt(i)).playerId == playerId) {
				return member;
			}
		}
		return null;
	}

	/**
	 * Sets full-screen mode and records the instance used by static helpers such as hasRoomAt.
	 * It then measures the screen, loads the resource cache index and opens the game menu.
	 * maxViewX and maxViewY start at -1 so centerViewport works out the scroll limits once a map
	 * is loaded.
	 */
	public Game() {
		super(false);
		setFullScreenMode(true);
		instance = this;
		updateScreenSize();
		(resourceCache = new ResourceCache()).loadIndex();
		imageCache = new ImageCache();
		soundPlayer = new SoundPlayer();
		maxViewX = -1;
		maxViewY = -1;
		ScreenManager.open("ui_gamemenu", true);
		setClientVariables();
	}

	/**
	 * Publishes client details to GameVars. run calls this again after a reload because
	 * GameVars.clear removes them.
	 */
	private static void setClientVariables() {
		GameVars.put("varModel", GameUtil.getDeviceModel());
		GameVars.put("varVersion", GameUtil.appVersion);
		GameVars.put("varUIModel", ScreenManager.deviceModel);
		GameVars.put("varChannelCode", "CCCCCXYZ");
		GameVars.put("varClientSerial", GameUtil.blankText);
		GameVars.put("varJVMCode", GameUtil.platformSuffix);
		GameVars.putInt("DefaultProxy", 1);
	}

	/**
	 * Exceptions from loading UI resources are swallowed, so a failed reload leaves the old
	 * resources in place.
	 */
	public static void reloadResources() {
		try {
			UiRenderer.loadUiResources();
		} catch (Exception ex) {}
	}

	/**
	 * Releases any previous player sprite before replacing it.
	 */
	public static void createPlayer(int x, int y) {
		if (player != null) {
			player.release();
		}
		player = new PlayerSprite((short) x, (short) y);
	}

	/**
	 * Prefers the map script engine, otherwise takes the top screen's engine. Callers synchronize
	 * on the result.
	 */
	public static ScriptInterpreter getScriptHandler() {
		if (scriptInterpreter != null) return scriptInterpreter;
		return ScreenManager.getTopEngine();
	}

	/**
	 * Tears the world down before going back to the menu. It stops position syncing and drops map
	 * resources. It then blocks the caller, polling every 100 ms, until the resource cache
	 * finishes flushing, and reloads the index. Afterwards every cache, entity list and the party
	 * are emptied, and reloadPending makes the next tick reset GameVars and reopen the menu. The
	 * final one-second sleep also blocks the caller.
	 */
	public static void clearWorld() {
		GameUtil.inWorld = false;
		clearAllResources();
		// With false, the death event is sent only if the player is dead and no death is pending.
		// The call also leaves any battle and drops the offscreen buffer.
		returnToSpawn(false);
		resourceCache.trimMemory();
		resourceCache.startFlush();
		while (resourceCache.isFlushing()) {
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {}
		}
		resourceCache.loadIndex();
		ImageCache cache;
		(cache = imageCache).reset();
		cache.entries.clear();
		cache.requestedKeys.clear();
		cache.namesIndex.clear();
		if (player != null) {
			player.release();
			player = null;
		}
		resources.clear();
		loadedResources.clear();
		mapTiles = null;
		signs = null;
		tileSprites = null;
		mapObjects = null;
		mapGroup = -1;
		currentMapKey = -1;
		renderCommands = null;
		renderCommandCount = 0;
		npcs = null;
		terrainAreas = null;
		npcIndex.clear();
		npcEffects.clear();
		spriteIndex.clear();
		gates = null;
		clearPartyState();
		// Nearby sprites are released one by one before the list is emptied.
		for (int i = 0; i < nearbyPlayers.size(); i++) {
			NetPlayerSprite playerSprite;
			(playerSprite = (NetPlayerSprite) nearbyPlayers.elementAt(i)).release();
		}
		nearbyPlayers.removeAllElements();
		minimapImage = null;
		UiRenderer.releaseResources();
		spawnCounter = 0;
		dataLoaded = false;
		ChatOverlay.stopLines();
		ChatOverlay.stopRoar();
		if (taskManager != null) {
			taskManager.clear();
		}
		ChatOverlay.clearIcons();
		reloadPending = true;
		System.gc();
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException ex) {}
	}

	/**
	 * Ends party mode. Each member that also appears among nearby players either goes (if it is on
	 * another map) or turns back into a plain nearby player at the member's position. Members with
	 * no nearby copy are released. The list is then emptied.
	 */
	public static void clearPartyState() {
		partyActive = false;
		partyLocked = false;
		followMode = 2;
		partyId = -1;
		leaderId = -1;
		for (int i = 0; i < partyMembers.size(); i++) {
			NetPlayerSprite member;
			NetPlayerSprite nearby;
			if ((nearby = findNearbyPlayer((member = (NetPlayerSprite) partyMembers.elementAt(i)).playerId)) != null) {
				// A member on another map has no reason to stay drawn here, so its nearby copy
				// goes as well.
				if (member.mapKey != currentMapKey) {
					removeNearbyPlayer(member.playerId);
				} else {
					nearby.mode = 0;
					nearby.following = false;
					nearby.x = member.x;
					nearby.y = member.y;
					nearby.mapKey = member.mapKey;
					nearby.path = null;
				}
			} else {
				member.release();
			}
		}
		partyMembers.removeAllElements();
	}

	/**
	 * Drops every held and pending key bit. loadMap calls this so keys pressed during loading do
	 * not leak into the new map.
	 */
	public static void resetKeyState() {
		keyLatch = 0L;
		keyState = 0L;
	}

	/**
	 * Runs on the platform event thread and only ORs bits into keyState; the loop reads them later
	 * through keyLatch. A press sets both bits of its slot, so even a press and release that fall
	 * between two frames is still seen once.
	 */
	protected final void keyPressed(int code) {
		try {
			int mapped = TextRenderer.keyToDirection(code);
			// With double taps off, any pending repeat is dropped and the double-tap timer is not
			// updated.
			if (doubleTapOff) {
				repeatPending = false;
			} else if (player != null && (player.moveMode == 1 || player.moveMode == 0)) {
				// After a double tap, the next press clears repeatPending, returns an interactMode
				// 1 player to mode 0 and forgets the last code, so a third tap starts a new
				// sequence.
				if (repeatPending) {
					repeatPending = false;
					if (player.moveMode == 1) {
						player.setMode((byte) 0);
					}
					lastKeyCode = -999;
				} else {
					// Only directions 0 to 3 count as a double tap, and only when key repeat is
					// enabled and the same code arrives less than 1000 ms after the previous
					// press.
					if (mapped >= 0 && mapped <= 3 && keyRepeatEnabled && lastKeyCode == code && GameUtil.getTimeMillis() - lastKeyTime < 1000L) {
						repeatPending = true;
					}
					lastKeyCode = code;
				}
				lastKeyTime = GameUtil.getTimeMillis();
			}
			if (mapped >= 0) {
				// Example: slot 4 gives 3L << 8, which sets bits 8 and 9. Slot 31 uses bits 62 and
				// 63, the top of the long.
				keyState |= 3L << (mapped << 1);
			}
			int symbolCode;
			// A code can also map to a symbol slot, so one physical key may set two slots.
			if ((symbolCode = TextRenderer.mapKeyToSymbol(code)) >= 0) {
				keyState |= 3L << (symbolCode << 1);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Clears only the held bit of each slot. The press bit stays until the loop's mask or a
	 * consuming checkKey removes it, so short taps are not lost.
	 */
	protected final void keyReleased(int code) {
		try {
			int mapped;
			if ((mapped = TextRenderer.keyToDirection(code)) >= 0) {
				keyState &= ~(2L << (mapped << 1));
			}
			int symbolCode;
			if ((symbolCode = TextRenderer.mapKeyToSymbol(code)) >= 0) {
				keyState &= ~(2L << (symbolCode << 1));
			}
			// Absolute values are compared so negative platform key codes match the table. Any
			// mismatch restarts from index 0 without testing the key against the first entry.
			// Example: 4, 3, 4 leaves the index at 0.
			if (Math.abs(code) != debugKeySequence[debugKeyIndex]) {
				debugKeyIndex = 0;
				return;
			}
			if (++debugKeyIndex != debugKeySequence.length) return;
			debugMode = !debugMode;
			debugKeyIndex = 0;
		} catch (Exception ex) {}
	}

	/**
	 * Reads the frame snapshot, not the live state. Consuming clears both bits in keyLatch and
	 * keyState. Since the held bit goes too, a key kept down is not reported again until the
	 * platform sends another keyPressed.
	 */
	public static final boolean checkKey(int mapped, boolean consumeFlag) {
		long mask = 3L << (mapped << 1);
		boolean pressed = (keyLatch & mask) != 0L;
		if (consumeFlag && pressed) {
			keyState &= ~mask;
			keyLatch &= ~mask;
		}
		return pressed;
	}

	/**
	 * Direction 999 clears all keys and returns false. Any other direction is always consumed when
	 * found.
	 */
	public static final boolean pollKey(int direction, boolean consume) {
		if (direction == 999) {
			resetKeyState();
			return false;
		}
		long mask = 3L << (direction << 1);
		boolean pressed;
		if (pressed = (keyLatch & mask) != 0L) {
			keyState &= ~mask;
			keyLatch &= ~mask;
		}
		return pressed;
	}

	public static final boolean hasKeyPressed() {
		if (keyLatch != 0L) return true;
		return false;
	}

	/**
	 * Draws one frame. The world layers are drawn only when ScreenManager reports every screen
	 * drawn and no battle is running; screens and chat overlays go on top. A width change rebuilds
	 * screen metrics, the ring buffer and the minimap, and queues an empty type -4 packet.
	 * Throwables are caught, and in debug mode the finally block prints the error and frame
	 * counters.
	 */
	public final void paint(Graphics g) {
		long startMs = GameUtil.getTimeMillis();
		try {
			// The cast matches the short field, so the check fires on the first paint and after
			// any real width change.
			if (screenWidth != (short) getWidth()) {
				updateScreenSize();
				offscreenRendered = false;
				if (tileWidth > 0 && tileHeight > 0) {
					createOffscreenBuffer();
					updateMapImage();
				}
				Packet p;
				(p = new Packet((byte) -4)).finish();
				GameUtil.pendingPackets.addElement(p);
			}
			g.setFont(GameUtil.font);
			currentGraphics = g;
			g.setColor(8421504);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (ScreenManager.allDrawn()) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(6316128);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (player != null) {
					if (battleMode < 0) {
						drawBackground(g);
						drawRenderCommands(g);
						if (mode != 3) {
							player.drawTopBar(g);
						}
					}
					// The minimap is skipped in viewMode 1, during battle, and until loadStage
					// reaches 10, the point at which updateMapImage has built minimapImage.
					if (viewMode != 1 && battleMode < 0 && loadStage == 10) {
						// minimap
						short viewModeCopy = viewMode;
						g.setColor(highlightColor);
						// The marker is the player's tile plus the minimap origin. Wide tiles
						// double the x scale to match updateMapImage, which writes two pixels per
						// tile column in that case.
						int mx = player.getTileX() + minimapX;
						int my = player.getTileY() + minimapY;
						int px = player.getTileX();
						short py = player.getTileY();
						if (tileWidth > tileHeight) {
							mx = (player.getTileX() << 1) + minimapX;
							px = player.getTileX() << 1;
						}
						// Shows a 64 px window centred on the player, pulled back at the image
						// edges and floored at 0. Example: image 100 px wide and px 90 gives sx
						// 58, and since 90 + 32 > 100, sx becomes 36 and the window shows 36..99.
						int sx = px - 32;
						int sy = py - 32;
						if (px + 32 > minimapImage.getWidth()) {
							sx = minimapImage.getWidth() - 64;
						}
						if (py + 32 > minimapImage.getHeight()) {
							sy = minimapImage.getHeight() - 64;
						}
						if (sx < 0) sx = 0;
						if (sy < 0) sy = 0;
						int mw = minimapImage.getWidth() > 64 ? 64 : minimapImage.getWidth();
						int mh = minimapImage.getHeight() > 64 ? 64 : minimapImage.getHeight();
						g.drawRect(minimapX - 1, minimapY - 1, mw + 1, mh + 1);
						g.setClip(minimapX, minimapY, mw, mh);
						g.drawImage(minimapImage, minimapX - sx, minimapY - sy, 20);
						// blinkIndex moves on only when blinkTick is a multiple of blinkPeriod, so
						// with period 4 the marker colour changes every fourth painted frame.
						if (++blinkTick % blinkPeriod == 0 && ++blinkIndex >= blinkColors.length) {
							blinkIndex = 0;
						}
						g.setColor(blinkColors[blinkIndex]);
						// In renderMode 0 the minimap pixels come from the mapTiles window, so the
						// window origin is subtracted. renderMode 1 uses small fixed nudges so the
						// 3 px square sits on the tile.
						if (renderMode == 0) {
							g.fillRect(mx - originX - sx, my - originY - sy, 3, 3);
						} else if (renderMode == 1) {
							g.fillRect(mx - sx - 1, my - sy - 2, 3, 3);
						}
						// Monsters appear only in viewMode 2, and only active ones with a nonzero
						// sightRange.
						if (viewModeCopy > 1) {
							for (int mi = 0; mi < monsters.size(); mi++) {
								MonsterSprite ms = getMonster(mi);
								if (ms.active && ms.sightRange != 0) {
									int mmx = ms.tileX + minimapX;
									int mmy = ms.tileY + minimapY;
									g.setColor(16711680);
									if (tileWidth > tileHeight) {
										mmx = (ms.tileX << 1) + minimapX;
									}
									int msx = mmx - sx;
									int msy = mmy - sy;
									if (renderMode == 0) {
										g.fillRect(msx - originX, msy - originY, 3, 3);
									} else if (renderMode == 1) {
										g.fillRect(msx - 2, msy - 2, 3, 3);
									}
								}
							}
						}
						for (int mi = 0; mi < npcs.length; mi++) {
							NpcSprite npcMarker;
							if ((npcMarker = npcs[mi]).enabled) {
								int mmx = npcMarker.tileX + minimapX;
								int mmy = npcMarker.tileY + minimapY;
								// NPC types 0, 4 and 2 are hidden below viewMode 2 and get fixed
								// colours. Types 1 and 3 draw exclamation frames 12 and 13. Any
								// other type uses the colour left by the previous marker.
								switch (npcMarker.animType) {
								case 0:
								case 4:
									if (viewModeCopy <= 1) continue;
									g.setColor(255);
									break;

								case 2:
									if (viewModeCopy <= 1) continue;
									g.setColor(8421504);
									break;

								default:
									break;
								}
								if (tileWidth > tileHeight) {
									mmx = (npcMarker.tileX << 1) + minimapX;
								}
								int msx = mmx - sx;
								int msy = mmy - sy;
								if (renderMode == 0) {
									if (npcMarker.animType == 1) {
										UiRenderer.exclamationImage.drawFrameFlagged(g, 12, msx - originX, msy - originY, 33);
									} else if (npcMarker.animType == 3) {
										UiRenderer.exclamationImage.drawFrameFlagged(g, 13, msx - originX, msy - originY, 33);
									} else {
										g.fillRect(msx - originX, msy - originY, 3, 3);
									}
								} else if (renderMode == 1) {
									if (npcMarker.animType == 1) {
										UiRenderer.exclamationImage.drawFrameFlagged(g, 12, msx - 2, msy - 2, 33);
									} else if (npcMarker.animType == 3) {
										UiRenderer.exclamationImage.drawFrameFlagged(g, 13, msx - 2, msy - 2, 33);
									} else {
										g.fillRect(msx - 2, msy - 2, 3, 3);
									}
								}
							}
						}
						for (int mi = 0; mi < signs.length; mi++) {
							int mmx = signs[mi][0] + minimapX;
							int mmy = signs[mi][1] + minimapY;
							if (tileWidth > tileHeight) {
								mmx = (signs[mi][0] << 1) + minimapX;
							}
							int msx = mmx - sx;
							int msy = mmy - sy;
							g.setColor(markerColors[blinkIndex]);
							if (renderMode == 0) {
								g.fillRect(msx - originX, msy - originY, 3, 3);
							} else if (renderMode == 1) {
								g.fillRect(msx - 1, msy - 1, 3, 3);
							}
						}
						// Label text is the map name plus the player's tile coordinates, taken
						// from pixel position divided by tile size.
						String mapLabel = mapName + "(" + (short) (player.x / tileWidth) + " , " + (short) (player.y / tileHeight) + ")";
						g.setClip(0, 0, screenWidth, screenHeight);
						int lw = GameUtil.font.stringWidth(mapLabel);
						// Marquee: the text moves 2 px left per frame, and once its right end is
						// beyond -10 it restarts at x 80.
						if (statusScrollX + lw < -10) {
							statusScrollX = 80;
						} else {
							statusScrollX -= 2;
						}
						// An 80 px panel in the bottom-left corner, one line tall. The clip keeps
						// the scrolling text inside it.
						int panelY = screenHeight - (GameUtil.lineHeight + 2);
						g.setClip(0, panelY, 81, GameUtil.lineHeight + 1);
						UiRenderer.fillTranslucentRect(g, -1325467244, 0, panelY + 1, 80, GameUtil.lineHeight - 1);
						g.setColor(highlightColor);
						g.drawRect(0, panelY, 80, GameUtil.lineHeight);
						g.setClip(1, panelY, 79, GameUtil.lineHeight + 1);
						drawText(g, mapLabel, 0 + statusScrollX, panelY + 2, 20, 13421772);
						g.setClip(minimapX - 1, minimapY + mh + 1, mw + 1, 3);
						g.setColor(borderColors[networkLevel]);
						g.fillRect(minimapX - 1, minimapY + mh + 1, mw + 1, 3);
						g.setColor(0);
						g.drawRect(minimapX - 1, minimapY + mh + 1, mw, 2);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					// Lists the other party members down the left side, starting below the top bar
					// image when there is one. The colour depends on leader mode, then on
					// visibility.
					if (partyActive && battleMode < 0) {
						int boxW = (GameUtil.wideCharWidth << 2) + 10;
						int boxH = GameUtil.fontHeight + 10;
						int boxX = screenWidth - boxW;
						int boxY = screenHeight - boxH;
						int lineY = 30;
						if (PlayerSprite.topBarImage != null) {
							lineY = PlayerSprite.topBarImage.getFrameWidth(0) + 5;
						}
						for (int mi = 0; mi < partyMembers.size(); mi++) {
							NetPlayerSprite entry;
							if ((entry = (NetPlayerSprite) partyMembers.elementAt(mi)).playerId != player.playerId) {
								int color;
								if (entry.mode == 1) {
									color = 16742263;
								} else if (entry.following) {
									color = 7322617;
								} else {
									color = 7399792;
								}
								drawText(g, entry.getName(), 4, lineY, 20, color);
								lineY += GameUtil.lineHeight;
							}
						}
						// While not the party owner, a labelled box in the bottom-right shows the
						// current follow choice for followMode 1 or 0.
						if (!partyLocked) {
							if (followMode == 1) {
								GameUtil.drawSelectedLabel(g, boxX, boxY, boxW, boxH, "独立行动", true);
							} else if (followMode == 0) {
								GameUtil.drawSelectedLabel(g, boxX, boxY, boxW, boxH, "跟随队长", true);
							}
						}
					}
					// Lets the map script draw its animations over the world, passing the Graphics
					// as a script handle.
					if (scriptInterpreter != null) {
						scriptInterpreter.callExport("Animation_Module_Paint", new int[] {
							ScriptInterpreter.toHandle(g)
						});
					}
				}
			}
			ScreenManager.paint(g);
			ChatOverlay.drawScreenEffects(g);
			ChatOverlay.drawMessage(g);
			ChatOverlay.drawLines(g);
			ChatOverlay.drawIconRotation(g);
			ChatOverlay.drawRoarLines(g);
		} catch (Throwable t) {
			if (debugMode) {
				lastError = t.toString();
			}
			t.printStackTrace();
		} finally {
			// Debug overlay. K and D are per-frame counters shown and then reset, P and C are the
			// loop's paint and tick times, PP is this paint's duration, and M is free and used
			// heap in KB.
			if (debugMode) {
				if (lastError != null) {
					drawTextStyled(g, lastError, 10, screenHeight - TextRenderer.fontHeight * 11, 20, 16777215, 0, false);
				}
				drawTextStyled(g, " K: " + framesBuilt, 10, screenHeight - TextRenderer.fontHeight * 10, 20, 16777215, 0, false);
				framesBuilt = 0;
				drawTextStyled(g, " D: " + drawCount, 10, screenHeight - TextRenderer.fontHeight * 9, 20, 16777215, 0, false);
				drawCount = 0;
				drawTextStyled(g, " P: " + paintTime, 10, screenHeight - TextRenderer.fontHeight * 5, 20, 16777215, 0, false);
				drawTextStyled(g, " PP: " + (System.currentTimeMillis() - startMs), 10, screenHeight - (TextRenderer.fontHeight << 2), 20, 16777215, 0, false);
				drawTextStyled(g, " C: " + tickTime, 10, screenHeight - TextRenderer.fontHeight * 3, 20, 16777215, 0, false);
				drawTextStyled(g, " M: " + Runtime.getRuntime().freeMemory() / 1024L + "K " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L + "K", 10, screenHeight - (TextRenderer.fontHeight << 1), 20, 16777215, 0, false);
			}
		}
	}

	/**
	 * The game loop, one iteration per frame until the MIDlet's started flag drops; exitRequested
	 * quits at the top of an iteration. Each iteration snapshots input, runs the tick block (which
	 * may end early with break tick), then always runs timers and the move sync in its finally. It
	 * then refreshes visible objects, repaints synchronously and sleeps out the rest of
	 * frameDelay.
	 */
	public final void run() {
		GameUtil.getTimeMillis();
		while (iTimesMIDlet.instance.started) {
			frameDelay = 75;
			if (exitRequested) {
				iTimesMIDlet.instance.quit();
				return;
			}
			try {
				try {
					// Masking with alternating high bits keeps only held bits. A tapped key (state
					// 01 after release) is latched as 01 and then cleared to 00, so it counts for
					// exactly one frame. A held key is latched as 11 and kept as 10.
					keyLatch = keyState;
					keyState &= 0xaaaaaaaaaaaaaaaaL;
					long frameStart = GameUtil.getTimeMillis();
					renderPending = true;
					TaskManager.needsUpload = false;
					try {
						tick: {
							// Switching the display is done here on the loop thread when another
							// part of the code requests it.
							if (displayPending) {
								displayPending = false;
								display.setCurrent(this);
							}
							if (GameUtil.connection != null) {
								GameUtil.connection.checkTimeouts();
							}
							targetNpcId = -1;
							GameUtil.processPackets();
							ChatOverlay.tickIcons();
							ScreenManager.update();
							if (!noCacheFlush) {
								resourceCache.flushDeferred();
							}
							// Reload after clearWorld. GameVars is wiped, keeping enterRoleList
							// only when it was 1, and isLogined is set. Client variables and UI
							// resources are restored and the menu screen reopens.
							if (reloadPending) {
								reloadPending = false;
								ScreenManager.clearAll();
								if (GameVars.getInt("enterRoleList") == 1) {
									GameVars.clear();
									GameVars.putInt("enterRoleList", 1);
									GameVars.putInt("isLogined", 1);
								} else {
									GameVars.clear();
									GameVars.putInt("isLogined", 1);
								}
								setClientVariables();
								try {
									UiRenderer.loadUiResources();
								} catch (Exception ex) {}
								ImageSet.warmUp();
								ScreenManager.open("ui_gamemenu", true);
							}
							// screen shake offsets
							if (shakeActive && frameCounter % shakeInterval == 0L) {
								// Every shakeInterval frames the next x,y pair becomes the
								// background offset. After shakeRepeats full passes, resetShake
								// zeroes the offset. shakeInterval must be nonzero while
								// shakeActive. Example: 3 pairs and shakeRepeats 2 give six steps.
								int entryCount = shakeOffsets.length >> 1;
								offsetX = shakeOffsets[shakeIndex << 1];
								offsetY = shakeOffsets[(shakeIndex << 1) + 1];
								if (++shakeIndex >= entryCount) {
									if (++shakePass >= shakeRepeats) {
										resetShake();
									} else {
										shakeIndex = 0;
									}
								}
							}
							if (battleMode < 0 && updateEnabled) {
								// An event block of type 1 freezes the whole world update for this
								// frame; the finally block still runs.
								if (EtfFile.getEventBlockType() == 1) {
									break tick;
								}
								handleHotKeys();
								if (taskManager != null) {
									// A non-owner member who follows (followMode not 0) marks the
									// task manager busy for as long as the party follows.
									if (partyActive && !partyLocked && followMode != 0) {
										taskManager.setBusy(true);
									} else {
										taskManager.setBusy(false);
									}
								}
								// Any pending screen stops the world update so the player cannot
								// move behind it.
								if (ScreenManager.hasPendingScreens()) {
									break tick;
								}
								if (player == null) {
									break tick;
								}
								player.update(this);
								if (npcs != null) {
									for (int ni = 0; ni < npcs.length; ni++) {
										if (npcs[ni] != null) {
											npcs[ni].tick();
										}
									}
								}
								// Monsters update through getMonster, so indexes follow the
								// current list order.
								for (int ms = 0; ms < monsters.size(); ms++) {
									getMonster(ms).updateState();
								}
								// Party members are updated separately below, so nearby copies of
								// them are skipped here to avoid updating them twice.
								for (int mp = 0; mp < nearbyPlayers.size(); mp++) {
									NetPlayerSprite nearby;
									if (findPartyMember((nearby = (NetPlayerSprite) nearbyPlayers.elementAt(mp)).playerId) == null) {
										nearby.tick();
									}
								}
								// Chain following. Each visible follower walks toward the member
								// ahead of it and then becomes the target for the next one, so the
								// party trails in list order. A locked party pins the first entry
								// to the local player; otherwise the block stops if the first
								// entry is on another map.
								partyFollow: {
									if (partyActive) {
										NetPlayerSprite leaderRef = (NetPlayerSprite) partyMembers.elementAt(0);
										if (partyLocked) {
											leaderRef.x = player.x;
											leaderRef.y = player.y;
										} else if (leaderRef.mapKey != currentMapKey) {
											break partyFollow;
										}
										for (int pi = 1; pi < partyMembers.size(); pi++) {
											NetPlayerSprite follower;
											if ((follower = (NetPlayerSprite) partyMembers.elementAt(pi)).following) {
												follower.path = null;
												// Followers on the same valid map walk. A follower
												// on another map is moved straight to the leader's
												// map and position.
												if (follower.mapKey == leaderRef.mapKey && leaderRef.mapKey != -1) {
													int[] leaderPos;
													byte faceDir;
													if (leaderRef.playerId == player.playerId) {
														leaderPos = player.getFollowPoint();
														faceDir = player.direction;
													} else {
														leaderPos = leaderRef.getFollowPoint();
														faceDir = leaderRef.direction;
													}
													if (leaderPos != null) {
														if (follower.playerId == player.playerId) {
															int pdx;
															int pdy;
															// Squared distance is compared with (screenWidth /
															// 2) squared. Example: width 176 means a local
															// follower more than 88 px away snaps to its leader,
															// drops its offscreen buffer and recentres.
															if ((pdx = player.x - leaderPos[0]) * pdx + (pdy = player.y - leaderPos[1]) * pdy > screenWidth / 2 * (screenWidth / 2)) {
																player.x = (short) leaderPos[0];
																player.y = (short) leaderPos[1];
																player.setDirection(faceDir);
																player.path = null;
																offscreenImage = null;
																centerViewport();
															} else {
																// Mode 2 while walking. When moveToward returns true
																// the follower stops and takes the leader's facing.
																player.setMode((byte) 2);
																if (player.moveToward(leaderPos[0], leaderPos[1])) {
																	player.setMode((byte) 0);
																	player.setDirection(faceDir);
																}
															}
														} else {
															follower.moveMode = 1;
															if (follower.moveToward(leaderPos[0], leaderPos[1])) {
																follower.moveMode = 0;
																follower.setDirection(faceDir);
															}
														}
													}
													leaderRef = follower;
												} else if (leaderRef.mapKey != -1) {
													setMemberPosition(follower, leaderRef.mapKey, leaderRef.x, leaderRef.y);
												}
											}
										}
									}
								}
								for (int pi = 0; pi < partyMembers.size(); pi++) {
									NetPlayerSprite member = (NetPlayerSprite) partyMembers.elementAt(pi);
									member.tick();
								}
								centerViewport();
								// Sign, NPC and gate triggers run only while the local player
								// moves by itself (not following).
								if (!partyActive || partyLocked || followMode == 0) {
									if (player.moveMode != 5) {
										player.getTileX();
										player.getTileY();
										for (int ti = 0; ti < signs.length; ti++) {
											short mapId = signs[ti][2];
											short spawnX = signs[ti][3];
											short spawnY = signs[ti][4];
											int[] pb = player.getBounds();
											// A player within 50 px (2500 squared) of the sign's
											// pixel origin shows its label. Overlap with the
											// sign's tile sends a goto-map event.
											if ((pb[0] - signs[ti][5]) * (pb[0] - signs[ti][5]) + (pb[1] - signs[ti][6]) * (pb[1] - signs[ti][6]) < 2500) {
												signs[ti][7] = 1;
											} else {
												signs[ti][7] = 0;
											}
											short tx = signs[ti][5];
											short ty = signs[ti][6];
											if (rectsOverlap(pb[0], pb[1], pb[2], pb[3], tx, ty, tileWidth, tileHeight)) {
												EtfFile.sendGotoMapEvent(mapId, spawnX, spawnY, true);
											}
										}
									}
									// Only NPCs in renderIndex, meaning on screen, are tested. The
									// non-arrow check asks for talk only on the frame the player
									// first touches. The arrow check keeps the NPC focused while
									// touching; focus clears when no NPC qualifies.
									if (renderCommands != null) {
										Enumeration ek = renderIndex.keys();
										boolean foundClosest = false;
										while (ek.hasMoreElements()) {
											short key = ((Short) ek.nextElement()).shortValue();
											switch ((byte) (key / 5000)) {
											case 2: {
												short npcIdx = ((Short) renderIndex.get(new Short(key))).shortValue();
												NpcSprite npc = npcs[npcIdx];
												if (canTouchNpc(npc.templateId, false)) {
													EtfFile.sendNpcConfirmEvent(npc, "和" + npc.getName() + "对话?");
												}
												if (canTouchNpc(npc.templateId, true)) {
													NpcSprite.focusedIndex = npcIdx;
													foundClosest = true;
												}
												break;
											}

											default:
												break;
											}
										}
										if (!foundClosest) {
											NpcSprite.focusedIndex = -1;
										}
									}
									checkGateTriggers();
								}
							}
							long curr;
							// Sends a time sync at most once every 180000 ms, which is three
							// minutes.
							if ((curr = GameUtil.getTimeMillis()) - lastKeepAlive > 180000L) {
								lastKeepAlive = curr;
								sendTimeSync();
							}
						}
					} catch (Exception ex) {
					} finally {
						// Runs even when the tick broke out early or threw, so respawn timers and
						// chat animations keep going.
						updateMonsterTimers();
						if (GameUtil.inWorld) {
							boolean shouldSync = false;
							// A sync is forced once more than 10000 ms pass without one, counting
							// each frame as at least frameDelay.
							if ((msSinceSync = (short) (msSinceSync + (frameTime < frameDelay ? frameDelay : frameTime))) <= 10000) {
								int limit = player.speed * 10;
								// Otherwise a sync goes out only when the player drifts more than
								// tolerance * 10 px from the last synced position or changes map.
								// Example: tolerance 4 allows 40 px.
								if (Math.abs(player.syncedX - player.x) > limit || Math.abs(player.syncedY - player.y) > limit || player.syncedMapKey != currentMapKey) {
									shouldSync = true;
								}
							} else {
								shouldSync = true;
							}
							if (shouldSync) {
								sendMoveSync();
							}
						}
						ChatOverlay.tickLines();
						ChatOverlay.tickMessage();
						ChatOverlay.tickRoar();
					}
					// Some code during the tick can raise needsUpload. The upload is followed by a
					// 50 ms pause.
					if (TaskManager.needsUpload) {
						uploadPlayerData(false);
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ex) {}
					}
					// Objects are refreshed only once a map has set the tile size, and only
					// outside battle while every screen is drawn.
					if (renderPending && tileWidth > 0) {
						if (battleMode < 0 && ScreenManager.allDrawn()) {
							refreshVisibleObjects();
						}
						// The ring buffer is created lazily once logged in, because loadMap and
						// returnToSpawn clear it.
						if (offscreenEnabled && offscreenImage == null && GameUtil.inWorld && (ScreenManager.allDrawn() || battleMode > 0)) {
							createOffscreenBuffer();
						}
					}
					tickTime = GameUtil.getTimeMillis() - frameStart;
					long paintStart = GameUtil.getTimeMillis();
					// serviceRepaints blocks until paint finishes, so paintTime measures the real
					// draw.
					if (renderPending) {
						repaint();
						serviceRepaints();
					}
					paintTime = GameUtil.getTimeMillis() - paintStart;
					frameCounter += 1L;
					frameTime = GameUtil.getTimeMillis() - frameStart;
					// The cooldown counts down by the frame's real length, at least frameDelay,
					// and -1 marks it as finished.
					if (player != null && player.cooldown != -1) {
						if (frameTime < frameDelay) {
							player.cooldown -= frameDelay;
						} else {
							player.cooldown = (int) (player.cooldown - frameTime);
						}
						if (player.cooldown <= 0) {
							player.cooldown = -1;
						}
					}
					// frameDelay is reset to 75 at the top of each iteration, so this only
					// shortens the sleep below for busy areas.
					frameDelay -= nearbyPlayers.size();
				} catch (Throwable t) {
					lastError = t.toString();
					if (offscreenEnabled && offscreenImage == null && GameUtil.inWorld) {
						createOffscreenBuffer();
					}
					repaint();
				}
			} finally {
				// Sleeps out the rest of the frame. An overlong frame still sleeps 1 ms so other
				// threads can run.
				if (frameTime < frameDelay) {
					try {
						Thread.sleep(frameDelay - frameTime);
					} catch (InterruptedException ex) {}
				} else {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ex) {}
				}
			}
		}
	}

	/**
	 * Asks the script to upload player data; the argument is passed through as 1 or 0.
	 */
	public static void uploadPlayerData(boolean syncRoles) {
		ScriptInterpreter script;
		if ((script = getScriptHandler()) != null) {
			script.callExport("uploadPlayerData", new int[] {
				syncRoles ? 1 : 0
			});
		}
	}

	/**
	 * Two known short screen heights are rounded up to full sizes: 176 wide below 200 becomes 208,
	 * and 240 wide below 290 becomes 320. panelWidth is 90 %, so 240 gives 216.
	 */
	private void updateScreenSize() {
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		if (screenWidth == 176 && screenHeight < 200) screenHeight = 208;
		if (screenWidth == 240 && screenHeight < 290) screenHeight = 320;
		panelWidth = screenWidth * 9 / 10;
	}

	/**
	 * First subtracts the frame length (at least frameDelay) from every positive timer. Then every
	 * monster whose timer has reached 0 or less comes back active, and its entry is removed.
	 */
	private static void updateMonsterTimers() {
		if (monsterRespawnTimers == null) return;
		Enumeration timerKeys = monsterRespawnTimers.keys();
		while (timerKeys.hasMoreElements()) {
			Integer key = (Integer) timerKeys.nextElement();
			int remaining;
			if ((remaining = ((Integer) monsterRespawnTimers.get(key)).intValue()) > 0) {
				long delta = frameTime < frameDelay ? frameDelay : frameTime;
				monsterRespawnTimers.put(key, new Integer((int) (remaining - delta)));
			}
		}
		for (int mi = 0; mi < monsters.size(); mi++) {
			MonsterSprite monster;
			Integer key;
			int remaining;
			if ((monster = getMonster(mi)) != null && (key = (Integer) monsterRespawnTimers.get(new Integer(monster.spawnKey))) != null && (remaining = key.intValue()) <= 0) {
				monster.setActive(true);
				monster.pathIndex = 1;
				monster.pathStep = 1;
				if (monster.path != null) {
					// -2 keeps the position the server sent. Otherwise the monster returns to the
					// first point of its path, packed as x << 16 | y.
					if (remaining != -2) {
						int firstPos = ((Integer) monster.path.elementAt(0)).intValue();
						monster.x = (short) (firstPos >> 16);
						monster.y = (short) firstPos;
					}
					if (tileWidth != 0) {
						monster.tileX = (byte) (monster.x / tileWidth);
						monster.tileY = (byte) (monster.y / tileHeight);
					}
				}
				monsterRespawnTimers.remove(new Integer(monster.spawnKey));
			}
		}
	}

	/**
	 * Runs the script export while holding the script's lock, as every script call in this class
	 * does.
	 */
	public static void createFormInput(String trigger, byte direction) {
		ScriptInterpreter script = getScriptHandler();
		synchronized (script) {
			script.callExport("createFormInputEvent", new int[] {
				ScriptInterpreter.toHandle(trigger), direction
			});
		}
	}

	/**
	 * Encodes each argument with a type tag and counts the fields. Longs, long arrays, chars and
	 * char arrays are written here big-endian; other types go to Packet's writers. Arguments of
	 * any other type are skipped. Returns the packet id, or -1 on IOException.
	 */
	public static int sendPacket(byte packetId, Object[] args, boolean immediate) {
		Packet p;
		(p = new Packet(packetId)).needsAck = immediate;
		try {
			for (int i = 0; i < args.length; i++) {
				Object arg;
				// Tag 5, then 8 bytes from most to least significant.
				if ((arg = args[i]) instanceof Long) {
					long xi = ((Long) arg).longValue();
					p.output.writeByte(5);
					p.output.writeByte((byte) (xi >> 56));
					p.output.writeByte((byte) (xi >> 48));
					p.output.writeByte((byte) (xi >> 40));
					p.output.writeByte((byte) (xi >> 32));
					p.output.writeByte((byte) (xi >> 24));
					p.output.writeByte((byte) (xi >> 16));
					p.output.writeByte((byte) (xi >> 8));
					p.output.writeByte((byte) xi);
					p.fieldCount++;
				} else if (arg instanceof long[]) {
					// Tag 21, a 16-bit count, then 8 big-endian bytes per element.
					long[] li = (long[]) arg;
					p.output.writeByte(21);
					if (li == null) {
						p.output.writeByte(0);
						p.output.writeByte(0);
					} else {
						p.output.writeByte((byte) (li.length >> 8));
						p.output.writeByte((byte) li.length);
						for (int j = 0; j < li.length; j++) {
							p.output.writeByte((byte) (li[j] >> 56));
							p.output.writeByte((byte) (li[j] >> 48));
							p.output.writeByte((byte) (li[j] >> 40));
							p.output.writeByte((byte) (li[j] >> 32));
							p.output.writeByte((byte) (li[j] >> 24));
							p.output.writeByte((byte) (li[j] >> 16));
							p.output.writeByte((byte) (li[j] >> 8));
							p.output.writeByte((byte) li[j]);
						}
					}
					p.fieldCount++;
				} else if (arg instanceof Integer) {
					p.writeInt(((Integer) arg).intValue());
				} else if (arg instanceof int[]) {
					p.writeIntArray((int[]) arg);
				} else if (arg instanceof Short) {
					p.writeShort(((Short) arg).shortValue());
				} else if (arg instanceof short[]) {
					p.writeShortArray((short[]) arg);
				} else if (arg instanceof Byte) {
					p.writeByte(((Byte) arg).byteValue());
				} else if (arg instanceof byte[]) {
					p.writeByteArray((byte[]) arg);
				} else if (arg instanceof Boolean) {
					p.writeBoolean(((Boolean) arg).booleanValue());
				} else if (arg instanceof boolean[]) {
					p.writeBooleanArray((boolean[]) arg);
				} else if (arg instanceof Character) {
					// Tag 3 and two bytes per char. Char arrays use tag 19 with a 16-bit count.
					char ci = ((Character) arg).charValue();
					p.output.writeByte(3);
					p.output.writeByte((byte) (ci >> 8));
					p.output.writeByte((byte) ci);
					p.fieldCount++;
				} else if (arg instanceof char[]) {
					char[] ci = (char[]) arg;
					p.output.writeByte(19);
					if (ci == null) {
						p.output.writeByte(0);
						p.output.writeByte(0);
					} else {
						p.output.writeByte((byte) (ci.length >> 8));
						p.output.writeByte((byte) ci.length);
						for (int j = 0; j < ci.length; j++) {
							p.output.writeByte((byte) (ci[j] >> 8));
							p.output.writeByte((byte) ci[j]);
						}
					}
					p.fieldCount++;
				} else if (arg instanceof String) {
					p.writeString((String) arg);
				} else if (arg instanceof String[]) {
					p.writeStringArray((String[]) arg);
				}
			}
			p.finish();
			GameUtil.sendPacket(p);
			return p.packetId;
		} catch (IOException ioe) {
			return -1;
		}
	}

	/**
	 * Handles input keys once per tick. Slot 10 sends a follow-toggle request, and slot 4 talks to
	 * the focused NPC or fires at the nearest player. Slots 5 to 31 go to the script as hot keys
	 * unless slot 4 was handled.
	 */
	private void handleHotKeys() {
		// Sends packet 44 with byte 0 from followMode 1 and byte 1 from followMode 0. followMode
		// itself is not changed here.
		if (partyActive && GameUtil.inWorld && checkKey(10, true) && !partyLocked) {
			if (followMode == 1) {
				sendPacket((byte) 44, new Object[] {
					new Integer(partyId), new Integer(0), new Byte((byte) 0)
				}, false);
			} else if (followMode == 0) {
				sendPacket((byte) 44, new Object[] {
					new Integer(partyId), new Integer(0), new Byte((byte) 1)
				}, false);
			}
		}
		boolean handled = false;
		if (!partyActive || partyLocked || followMode == 0) {
			if (checkKey(4, true)) {
				// A focused NPC wins over a player target. Either way the key counts as handled,
				// so the hot-key loop is skipped this frame.
				if (NpcSprite.focusedIndex >= 0) {
					EtfFile.sendNpcConfirmEvent(npcs[NpcSprite.focusedIndex], "和" + npcs[NpcSprite.focusedIndex].getName() + "对话?");
				} else if (NetPlayerSprite.targetId > 0) {
					ScriptInterpreter script = getScriptHandler();
					synchronized (script) {
						script.callExport("firePlayer", new int[] {
							NetPlayerSprite.targetId
						});
					}
				}
				handled = true;
			}
			if (player != null) {
				player.updateInput();
			}
		}
		if (!handled) {
			// Each pressed slot from 5 to 31 is consumed and passed to the script separately.
			for (int key = 5; key < 32; key++) {
				if (checkKey(key, true)) {
					ScriptInterpreter script = getScriptHandler();
					synchronized (script) {
						script.callExport("handleHotKey", new int[] {
							key, 0
						});
					}
				}
			}
		}
	}

	/**
	 * Tells the server (packet 44, byte 2), resets the party and shows a notice. The owner's
	 * notice gets an extra sentence.
	 */
	public static void leaveParty() {
		String prefix = "您已经离开队伍";
		if (partyLocked) {
			prefix = prefix + "，您的队伍已解散";
		}
		sendPacket((byte) 44, new Object[] {
			new Integer(partyId), new Integer(0), new Byte((byte) 2)
		}, false);
		clearPartyState();
		followMode = 2;
		EtfFile.sendMessageEvent(prefix, (byte) 0);
	}

	/**
	 * With sendPos true the target is in tiles and is multiplied by tile size; otherwise it is
	 * taken as pixels. The scroll limits are recomputed first.
	 */
	public static void teleportPlayer(int targetX, int targetY, boolean sendPos) {
		maxViewX = -1;
		maxViewY = -1;
		if (sendPos) {
			player.x = (short) (targetX * tileWidth);
			player.y = (short) (targetY * tileHeight);
		} else {
			player.x = (short) targetX;
			player.y = (short) targetY;
		}
		centerViewport();
	}

	/**
	 * Skill id and level are narrowed to bytes.
	 */
	public static void useSkill(short skillId, short level) {
		player.moveTo((byte) skillId, (byte) level);
		player.setMode((byte) 5);
	}

	/**
	 * True while the player follows a party leader and so does not act on its own.
	 */
	public static boolean isBusy() {
		return partyActive && !partyLocked && followMode != 0;
	}

	/**
	 * Loads the map package stored in the resource cache under the given name.
	 */
	public static void loadMap(String name) {
		byte[] data;
		if ((data = resourceCache.loadBytes(name)) != null) {
			try {
				loadMapPackage(new ByteArrayInputStream(data));
			} catch (IOException ex) {
				throw sneakyThrow(ex);
			}
		}
	}

	/**
	 * Builds the current map again around the player's position, as after a re-login or when the
	 * server asks for it.
	 */
	public static void reloadMap(boolean useTiles) {
		loadMap(currentMapKey, player.x, player.y, useTiles);
	}

	/**
	 * Prepares a map change. It uploads data, stops syncing and keeps party members other than the
	 * local player as nearby sprites while releasing all others. It then closes screens, clears
	 * script animations and stores the destination in GameVars. The loading screen reads those
	 * variables.
	 */
	public static void enterLoadingState(short mapKey, int targetX, int targetY, boolean sendPos) {
		uploadPlayerData(false);
		try {
			Thread.sleep(50L);
		} catch (InterruptedException ex) {}
		GameUtil.inWorld = false;
		Vector saved = new Vector();
		for (int i = 0; i < partyMembers.size(); i++) {
			NetPlayerSprite member;
			if ((member = (NetPlayerSprite) partyMembers.elementAt(i)).playerId != player.playerId) {
				member.retain();
				saved.addElement(member);
			}
		}
		for (int i = 0; i < nearbyPlayers.size(); i++) {
			NetPlayerSprite member;
			(member = (NetPlayerSprite) nearbyPlayers.elementAt(i)).release();
		}
		nearbyPlayers.removeAllElements();
		for (int i = 0; i < saved.size(); i++) {
			NetPlayerSprite member = (NetPlayerSprite) saved.elementAt(i);
			nearbyPlayers.addElement(member);
		}
		ScreenManager.closeScreens(null, 2);
		scriptInterpreter.callExport("Animation_Module_Clear", new int[0]);
		GameVars.putInt("NextMapID", mapKey);
		GameVars.putInt("NextX", targetX);
		GameVars.putInt("NextY", targetY);
		GameVars.putInt("IsMapXY", sendPos ? 1 : 0);
		ScreenManager.open("ui_loading", true);
	}

	/**
	 * Starts a local battle when the monster has not spawned and the player is free (not in a
	 * party, not following, or not the owner). Otherwise it sends a battle request, packet 45, at
	 * most once per 3000 ms cooldown.
	 */
	public static void requestBattle(int monsterIndex) {
		battleTargetId = monsterIndex;
		if (!getMonster(monsterIndex).hasSpawned && (!partyActive || followMode == 0 || !partyLocked)) {
			enterBattle();
			synchronized (battleScript) {
				battleScript.callExport("Battle_InitLocal", new int[] {
					monsterIndex, getMonster(monsterIndex).spawnKey
				});
			}
			return;
		}
		if (player.cooldown <= 0) {
			player.cooldown = 3000;
			sendPacket((byte) 45, new Object[] {
				new Integer(partyId), new Integer(getMonster(monsterIndex).spawnKey)
			}, true);
		}
	}

	/**
	 * Records the touch target for isNpcTargeted; only NPCs flagged blocking are forwarded to the
	 * script.
	 */
	public static void requestTouchNpc(int npcTemplateId) {
		targetNpcId = npcTemplateId;
		NpcSprite npc;
		if ((npc = getNpc(npcTemplateId)).blocking) {
			ScriptInterpreter script = getScriptHandler();
			synchronized (script) {
				script.callExport("requestTouchNPC", new int[] {
					npcTemplateId, npc.rank
				});
			}
		}
	}

	/**
	 * Clears the visibility flag of every gate with this id, so it stops drawing and triggering.
	 */
	public static void resetGate(int gateId) {
		for (int i = 0; i < gates.length; i++) {
			if (gates[i][0] == gateId) {
				gates[i][6] = 0;
			}
		}
	}

	/**
	 * Returns how far, up to distance, a w by h box may move in the given direction. For a box
	 * inside the map, each overlapping solid tile and each overlapping map object lowers the
	 * result through computeSlide, keeping the smallest. For a box outside the map, the result is
	 * the gap to the edge, floored at 0.
	 */
	public final int resolveCollision(int x, int y, int w, int h, int direction, int distance, int refX, int refY) {
		int result = distance;
		if (x >= 0 && y >= 0 && x + w <= mapCols * tileWidth && y + h <= mapRows * tileHeight) {
			int msx = 0;
			int msy = 0;
			int msw = 0;
			int msh = 0;
			// Tile range under the box. The end rounds up when the box edge falls inside a tile
			// and is capped to the map. Example: tile 16, x 20, w 16 gives start 1, and 36 / 16 =
			// 2 plus 1 for the remainder gives end 3.
			short startX = (short) ((short) x / tileWidth);
			short startY = (short) ((short) y / tileHeight);
			int endX = (short) ((short) (x + w) / tileWidth) + ((x + w) % tileWidth == 0 ? 0 : 1);
			int endY = (short) ((short) (y + h) / tileHeight) + ((y + h) % tileHeight == 0 ? 0 : 1);
			if (endX >= mapCols) endX = mapCols - 1;
			if (endY >= mapRows) endY = mapRows - 1;
			for (int row = startY; row <= endY; row++) {
				for (int col = startX; col <= endX; col++) {
					int keep = result;
					msx = col * tileWidth;
					msy = row * tileHeight;
					msw = tileWidth;
					msh = tileHeight;
					if (rectsOverlap(msx, msy, msw, msh, x, y, w, h)) {
						if (renderMode == 0) {
							int tileColOff = col - originX;
							int tileRowOff = row - originY;
							byte tileByte;
							// Tile byte layout: bits 7-6 are the first layer, bits 5-4 the second
							// layer, and the low nibble is frame plus one. Example: 0x5B gives
							// layers 1 and 1 (slots 2 and 2) and frame 10.
							int leftIdx = (((tileByte = mapTiles[tileRowOff][tileColOff]) & 0xff) >> 6) + 1;
							int rightIdx = ((tileByte & 0xff) >> 4 & 3) + 1;
							int variant;
							if ((variant = (tileByte & 0xf) - 1) >= 0) {
								leftIdx = tileRemap[leftIdx];
								rightIdx = tileRemap[rightIdx];
							}
							boolean blocked = false;
							// An empty cell tests the default set's frame 0; otherwise the second
							// layer's frame decides. When isTilePassable returns false, the tile
							// counts as solid here.
							if (variant < 0) {
								if (!isTilePassable(defaultTileSet, 0)) {
									blocked = true;
								}
							} else if (rightIdx != leftIdx) {
								if (!isTilePassable((byte) rightIdx, variant)) {
									blocked = true;
								}
							} else if (!isTilePassable((byte) leftIdx, variant)) {
								blocked = true;
							}
							if (blocked) {
								result = computeSlide(tileColOff * tileWidth, tileRowOff * tileHeight, tileWidth, tileHeight, refX, refY, w, tileHeight, direction);
							}
						} else if (!isTilePassable((byte) (tileSprites.length - 1), mapTiles[row][col] & 0xff)) {
							result = computeSlide(msx, msy, msw, msh, refX, refY, w, h, direction);
						}
						// A later tile can only shorten the move, never lengthen it.
						result = Math.min(keep, result);
					}
				}
			}
			SpriteFrames objectSprites = getSprite("npc.p");
			// Map objects in the current render list also block. Their box comes from the npc.p
			// frame rectangle, or, when no rectangle is defined, from the bottom half of the
			// frame.
			for (int i = 0; i < renderCommandCount; i += 4) {
				int keepB = result;
				boolean hit = false;
				short idx = renderCommands[i + 1];
				switch (renderCommands[i]) {
				case 1: {
					short frame = mapObjects[idx][2];
					if (objectSprites.frameBounds[frame] != null) {
						msx = mapObjects[idx][0] * tileWidth + objectSprites.frameBounds[frame][0];
						msy = (mapObjects[idx][1] + 1) * tileHeight - objectSprites.getFrameWidth(frame) + objectSprites.frameBounds[frame][1];
						msw = objectSprites.frameBounds[frame][2];
						msh = objectSprites.frameBounds[frame][3];
					} else {
						msx = mapObjects[idx][0] * tileWidth;
						msy = (mapObjects[idx][1] + 1) * tileHeight - objectSprites.getFrameWidth(frame) / 2;
						msw = objectSprites.getFrameHeight(frame);
						msh = objectSprites.getFrameWidth(frame) / 2;
					}
					if (rectsOverlap(msx, msy, msw, msh, x, y, w, h)) {
						hit = true;
					}
					break;
				}

				default:
					break;
				}
				if (hit) {
					result = computeSlide(msx, msy, msw, msh, refX, refY, w, h, direction);
				}
				result = Math.min(result, keepB);
			}
			return result;
		}
		// Box outside the map: the offset is measured to the map edge in the direction of motion
		// and floored at 0.
		int offset = 0;
		switch (direction) {
		case 0:
			if (y < 0) offset = refY;
			break;

		case 1:
			if (y + h > mapRows * tileHeight) offset = mapRows * tileHeight - (refY + h);
			break;

		case 2:
			if (x < 0) offset = refX;
			break;

		case 3:
			if (x + w > mapCols * tileWidth) offset = mapCols * tileWidth - (refX + w);
			break;

		default:
			break;
		}
		if (offset < 0) offset = 0;
		return offset;
	}

	/**
	 * Gap between an obstacle and the moving box along the direction, floored at 0. 0 looks above,
	 * 1 below, 2 left, 3 right. Example: direction 0, obstacle y 32 h 16 and refY 60 give 60 - 48
	 * = 12.
	 */
	private static int computeSlide(int x, int y, int w, int h, int refX, int refY, int refW, int refH, int direction) {
		int offset = 0;
		switch (direction) {
		case 0:
			offset = refY - (y + h);
			break;

		case 1:
			offset = y - (refY + refH);
			break;

		case 2:
			offset = refX - (x + w);
			break;

		case 3:
			offset = x - (refX + refW);
			break;

		default:
			break;
		}
		if (offset < 0) offset = 0;
		return offset;
	}

	/**
	 * Rebuilds renderIndex with everything inside the view and turns it into 4-short render
	 * commands. Nearby players (capped at maxNetPlayers) and party members are added, and the list
	 * is sorted by depth. It also picks the nearest player target, marks which NPCs are on screen,
	 * queues sprite prefetches and steps loadStage.
	 */
	void refreshVisibleObjects() {
		renderIndex.clear();
		// Visible tile range, floored at 0 and capped to the map. Example: viewX 100, width 176,
		// tile 16 gives columns 6 to 18.
		short lx = (short) (viewX / tileWidth);
		short clampX = lx < 0 ? (short) 0 : lx;
		short ly = (short) (viewY / tileHeight);
		short clampY = ly < 0 ? (short) 0 : ly;
		short mapW = mapCols;
		int cols = (short) ((short) (viewX + screenWidth) / tileWidth) + 1;
		int maxCols = mapW < cols ? mapW : cols;
		short mapH = mapRows;
		int rows = (short) ((short) (viewY + screenHeight) / tileHeight) + 1;
		int maxRows = mapH < rows ? mapH : rows;
		int commandCount = 0;
		if (battleMode < 0) {
			renderIndex.put(new Short((short) 0), new Short((short) 0));
			if (player.pet != null) {
				renderIndex.put(new Short((short) 30000), new Short((short) -1));
			}
		}
		SpriteFrames spriteNpc = getSprite("npc.p");
		for (int i = 0; i < mapObjects.length; i++) {
			// Map objects are tested in pixels, not tiles, because a tall object rooted below the
			// view can still overhang into it.
			if (rectsOverlap(mapObjects[i][0] * tileWidth, (mapObjects[i][1] + 1) * tileHeight - spriteNpc.getFrameWidth(mapObjects[i][2]), spriteNpc.getFrameHeight(mapObjects[i][2]), spriteNpc.getFrameWidth(mapObjects[i][2]), viewX, viewY, screenWidth, screenHeight)) {
				renderIndex.put(new Short((short) (i + 5000)), new Short((short) i));
			}
		}
		if (battleMode < 0) {
			for (int i = 0; i < gates.length; i++) {
				int gx = gates[i][1];
				int gy = gates[i][2];
				if (gx >= clampX && gx < maxCols && gy >= clampY && gy < maxRows && gates[i][6] != 0) {
					renderIndex.put(new Short((short) (i + 20000)), new Short((short) i));
				}
			}
			for (int i = 0; i < npcs.length; i++) {
				NpcSprite npc;
				int npcX = (npc = npcs[i]).tileX;
				int npcY = npc.tileY;
				if (npcX >= clampX && npcX < maxCols && npcY >= clampY && npcY < maxRows && npc.enabled) {
					renderIndex.put(new Short((short) (i + 10000)), new Short((short) i));
					// npc.state records on-screen status, which canTouchNpc requires.
					npc.state = 1;
					// An NPC or monster still showing a placeholder sprite asks for its real one,
					// but only after loading finishes and when the setting allows it.
					if (npc.frameSet.equals(UiRenderer.defaultNpcImage)) {
						if (loadStage == 10 && !npcPrefetchOff) {
							resourceCache.prefetch((short) 1, npc.facing);
						}
					} else if (npc.frameSet.equals(UiRenderer.defaultItemNpcImage) && loadStage == 10 && !npcPrefetchOff) {
						resourceCache.prefetch((short) 4, npc.facing);
					}
				} else {
					npc.state = 0;
				}
			}
			for (int i = 0; i < monsters.size(); i++) {
				MonsterSprite monster;
				byte mx = (monster = getMonster(i)).tileX;
				byte my = monster.tileY;
				if (mx >= clampX && mx < maxCols && my >= clampY && my < maxRows) {
					if (monster.active) {
						renderIndex.put(new Short((short) (i + 15000)), new Short((short) i));
						if (monster.frameSet.equals(UiRenderer.defaultMonsterImage) && loadStage == 10 && !monsterPrefetchOff) {
							resourceCache.prefetch((short) 3, monster.slotIndex);
						}
					}
				}
			}
			for (int i = 0; i < signs.length; i++) {
				short signCol = signs[i][0];
				short signRow = signs[i][1];
				if (signCol >= clampX && signCol < maxCols && signRow >= clampY && signRow < maxRows) {
					renderIndex.put(new Short((short) (i + 25000)), new Short((short) i));
				}
			}
			// Room for every indexed object plus up to two commands each for nearby players and
			// party members, four shorts per command. A smaller array is replaced by one twice
			// this size.
			renderCommandCount = 4 * (renderIndex.size() + (nearbyPlayers.size() << 1) + (partyMembers.size() << 1));
			if (renderCommands.length < renderCommandCount) {
				renderCommands = null;
				renderCommands = new short[renderCommandCount << 1];
			}
			// each command: type, index, sort depth, screen x
			Enumeration ek = renderIndex.keys();
			while (ek.hasMoreElements()) {
				short key = ((Short) ek.nextElement()).shortValue();
				short value = ((Short) renderIndex.get(new Short(key))).shortValue();
				switch ((byte) (key / 5000)) {
				case 0:
					renderCommands[commandCount++] = 0;
					renderCommands[commandCount++] = 0;
					renderCommands[commandCount++] = player.y;
					renderCommands[commandCount++] = 0;
					break;

				case 1:
					renderCommands[commandCount++] = 1;
					renderCommands[commandCount++] = value;
					renderCommands[commandCount++] = (short) ((mapObjects[value][1] + 1) * tileHeight);
					// Map objects, gates and signs store their screen x because their drawing
					// needs it. Sprites compute their own position.
					renderCommands[commandCount++] = (short) (mapObjects[value][0] * tileWidth - viewX);
					break;

				case 2: {
					NpcSprite npc = npcs[value];
					renderCommands[commandCount++] = 2;
					renderCommands[commandCount++] = value;
					renderCommands[commandCount++] = (short) ((npc.tileY + 1) * tileHeight);
					renderCommands[commandCount++] = 0;
					break;
				}

				case 3: {
					MonsterSprite monster = getMonster(value);
					renderCommands[commandCount++] = 3;
					renderCommands[commandCount++] = value;
					renderCommands[commandCount++] = (short) ((monster.tileY + 1) * tileHeight);
					renderCommands[commandCount++] = 0;
					break;
				}

				case 4:
					renderCommands[commandCount++] = 4;
					renderCommands[commandCount++] = value;
					renderCommands[commandCount++] = (short) ((gates[value][2] + 1) * tileHeight);
					renderCommands[commandCount++] = (short) (gates[value][1] * tileWidth + tileWidth / 2 - viewX);
					break;

				case 5: {
					short signRow = signs[value][1];
					renderCommands[commandCount++] = 5;
					renderCommands[commandCount++] = value;
					renderCommands[commandCount++] = (short) ((signRow + 1) * tileHeight);
					renderCommands[commandCount++] = (short) (signs[value][0] * tileWidth - viewX);
					break;
				}

				case 6:
					renderCommands[commandCount++] = 6;
					renderCommands[commandCount++] = -1;
					renderCommands[commandCount++] = player.pet.y;
					renderCommands[commandCount++] = 0;
					break;

				default:
					break;
				}
			}
			// Picks the kind-2 nearby player closest by Manhattan distance under 50 px as the fire
			// target, but only one on the current map.
			int bestDist = 50;
			int drawnPlayers = 0;
			NetPlayerSprite.targetId = -1;
			for (int i = 0; i < nearbyPlayers.size(); i++) {
				NetPlayerSprite near;
				if ((near = (NetPlayerSprite) nearbyPlayers.elementAt(i)).type == 2) {
					int dxA = player.x - near.x > 0 ? player.x - near.x : near.x - player.x;
					int dyA = player.y - near.y > 0 ? player.y - near.y : near.y - player.y;
					if (dxA + dyA < bestDist) {
						bestDist = dxA + dyA;
						if (near.mapKey == currentMapKey) {
							NetPlayerSprite.targetId = near.playerId;
						}
					}
				}
				if (findPartyMember(near.playerId) == null) {
					byte nx = near.getTileX();
					byte ny = near.getTileY();
					if (near.mapKey == currentMapKey && nx >= clampX && nx < maxCols && ny >= clampY && ny < maxRows) {
						drawnPlayers++;
						// Drawing stops after maxNetPlayers players, though the loop breaks early,
						// so later players also miss the fire-target check.
						if (drawnPlayers > maxNetPlayers) {
							break;
						}
						renderCommands[commandCount++] = 8;
						renderCommands[commandCount++] = (short) i;
						renderCommands[commandCount++] = near.y;
						renderCommands[commandCount++] = 0;
						if (near.pet != null) {
							renderCommands[commandCount++] = 6;
							renderCommands[commandCount++] = (short) i;
							renderCommands[commandCount++] = near.pet.y;
							renderCommands[commandCount++] = 0;
						}
					}
				}
			}
			for (int i = 0; i < partyMembers.size(); i++) {
				NetPlayerSprite member;
				if ((member = (NetPlayerSprite) partyMembers.elementAt(i)).playerId != player.playerId && member != null) {
					byte mx = member.getTileX();
					byte my = member.getTileY();
					if (member.mapKey == currentMapKey && mx >= clampX && mx < maxCols && my >= clampY && my < maxRows) {
						renderCommands[commandCount++] = 7;
						renderCommands[commandCount++] = (short) i;
						renderCommands[commandCount++] = member.y;
						renderCommands[commandCount++] = 0;
						if (member.pet != null) {
							renderCommands[commandCount++] = 9;
							renderCommands[commandCount++] = (short) i;
							renderCommands[commandCount++] = member.pet.y;
							renderCommands[commandCount++] = 0;
						}
					}
				}
			}
		}
		// With nothing indexed, as in battle, nothing is drawn. Otherwise the commands are sorted
		// back to front.
		if (renderIndex.size() == 0) {
			renderCommandCount = 0;
		} else {
			renderCommandCount = commandCount;
			sortRenderCommands(renderCommands, renderCommandCount >> 2);
		}
		// loadStage rises by one per refresh up to 8. The following refresh builds the minimap and
		// jumps to 10, so the minimap appears on the eighth refresh after loadMap.
		if (loadStage < 8) {
			loadStage++;
			return;
		}
		if (loadStage < 10) {
			updateMapImage();
			loadStage = 10;
		}
	}

	/**
	 * Tie-breaker for equal depth: the x position of the player, a map object or an NPC, and 0 for
	 * everything else.
	 */
	private static int sortPriority(short[] command) {
		short type = command[0];
		short id = command[1];
		short priority = 0;
		switch (type) {
		case 0:
			priority = player.x;
			break;

		case 1:
			priority = (short) (mapObjects[id][0] * tileWidth);
			break;

		case 2:
			priority = (short) (npcs[id].tileX * tileWidth);
			break;

		default:
			break;
		}
		return priority;
	}

	/**
	 * Draws the map from a ring buffer of tiles sized to the screen plus one spare row and column.
	 * When the view scrolls, only newly exposed columns and rows are redrawn, and the buffer is
	 * then copied in up to four clipped pieces. Without a buffer, tiles are drawn directly.
	 */
	private void drawBackground(Graphics g) {
		if (offscreenEnabled && offscreenImage != null) {
			int curX;
			int endX = (curX = viewX / tileWidth) + visibleCols - 1;
			int curY;
			int endY = (curY = viewY / tileHeight) + visibleRows - 1;
			if (offscreenDirty) {
				offscreenDirty = false;
				offscreenGraphics.setColor(0);
				offscreenGraphics.fillRect(0, 0, offscreenW, offscreenH);
				rebuildOffscreen(curX, curY, endX, endY);
				cacheMinX = curX;
				cacheMaxX = endX;
				cacheMinY = curY;
				cacheMaxY = endY;
			}
			// Horizontal scroll redraws only the columns that came into view. Example: cached
			// 10..21 and now 12..23 redraw 22..23. A jump larger than the buffer redraws the whole
			// new range.
			if (cacheMinX != curX) {
				int startA;
				int endA;
				if (curX < cacheMinX) {
					startA = curX;
					if ((endA = cacheMinX - 1) > endX) {
						endA = endX;
					}
				} else {
					startA = cacheMaxX + 1;
					endA = endX;
					if (startA < curX) {
						startA = curX;
					}
				}
				rebuildOffscreen(startA, cacheMinY, endA, cacheMaxY);
				cacheMinX = curX;
				cacheMaxX = endX;
			}
			// Same for rows, using the column range just updated.
			if (cacheMinY != curY) {
				int startB;
				int endB;
				if (curY < cacheMinY) {
					startB = curY;
					if ((endB = cacheMinY - 1) > endY) endB = endY;
				} else {
					startB = cacheMaxY + 1;
					endB = endY;
					if (startB < curY) {
						startB = curY;
					}
				}
				rebuildOffscreen(cacheMinX, startB, cacheMaxX, endB);
				cacheMinY = curY;
				cacheMaxY = endY;
			}
			// the offscreen buffer wraps around; draw up to four pieces
			int modX = viewX % offscreenW;
			int modX2 = (viewX + screenWidth) % offscreenW;
			int modY = viewY % offscreenH;
			int modY2 = (viewY + screenHeight) % offscreenH;
			// If the right edge modulo the buffer width is less than the left, the view wraps
			// horizontally. Example: width 192, viewX 150 and screen 176 give modX 150 and modX2
			// 134, so 42 px are drawn from the end and 134 from the start.
			if (modX2 > modX) {
				if (modY2 > modY) {
					g.drawImage(offscreenImage, -modX + offsetX, -modY + offsetY, 0);
				} else {
					g.setClip(offsetX, offsetY, screenWidth, offscreenH - modY);
					g.drawImage(offscreenImage, -modX + offsetX, -modY + offsetY, 0);
					g.setClip(offsetX, offscreenH - modY + offsetY, screenWidth, modY2);
					g.drawImage(offscreenImage, -modX + offsetX, offscreenH - modY + offsetY, 0);
				}
			} else if (modY2 > modY) {
				g.setClip(offsetX, offsetY, offscreenW - modX, screenHeight);
				g.drawImage(offscreenImage, -modX + offsetX, -modY + offsetY, 0);
				g.setClip(offscreenW - modX + offsetX, offsetY, modX2, screenHeight);
				g.drawImage(offscreenImage, offscreenW - modX + offsetX, -modY + offsetY, 0);
			} else {
				g.setClip(offsetX, offsetY, offscreenW - modX, offscreenH - modY);
				g.drawImage(offscreenImage, -modX + offsetX, -modY + offsetY, 0);
				g.setClip(offscreenW - modX + offsetX, offsetY, modX2, offscreenH - modY);
				g.drawImage(offscreenImage, offscreenW - modX + offsetX, -modY + offsetY, 0);
				g.setClip(offsetX, offscreenH - modY + offsetY, offscreenW - modX, modY2);
				g.drawImage(offscreenImage, -modX + offsetX, offscreenH - modY + offsetY, 0);
				g.setClip(offscreenW - modX + offsetX, offscreenH - modY + offsetY, modX2, modY2);
				g.drawImage(offscreenImage, offscreenW - modX + offsetX, offscreenH - modY + offsetY, 0);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		drawTiles(g);
	}

	/**
	 * Draws the visible tiles straight onto the given Graphics; it is used without a ring buffer
	 * and for paintCached.
	 */
	private void drawTiles(Graphics graphics) {
		short curXRaw = (short) (viewX / tileWidth);
		short curYRaw = (short) (viewY / tileHeight);
		if (curXRaw < 0) curXRaw = 0;
		if (curYRaw < 0) curYRaw = 0;
		int colEnd = Math.min(mapCols, (short) ((short) (viewX + screenWidth) / tileWidth) + 1);
		int rowEnd = Math.min(mapRows, (short) ((short) (viewY + screenHeight) / tileHeight) + 1);
		short baseX = viewX;
		short baseY = viewY;
		SpriteFrames sprites = null;
		if (renderMode == 0) {
			updateViewport();
		} else if (renderMode == 1) {
			sprites = getSprite("stage.p");
		}
		for (int row = curYRaw; row < rowEnd; row++) {
			for (int col = curXRaw; col < colEnd; col++) {
				if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
					int px = col * tileWidth - baseX;
					int py = row * tileHeight - baseY;
					if (renderMode == 0) {
						drawTile(graphics, px, py, col, row);
					} else if (renderMode == 1) {
						sprites.drawFrameFlagged(graphics, mapTiles[row][col] & 0xff, px, py, 20);
					}
				}
			}
		}
	}

	/**
	 * Draws a tile range into the ring buffer. Tile col c lands at (c mod visibleCols) *
	 * tileWidth, so the buffer wraps instead of shifting. Out-of-map cells are skipped.
	 */
	private void rebuildOffscreen(int startX, int startY, int endX, int endY) {
		SpriteFrames sprites = null;
		if (renderMode == 0) {
			updateViewport();
		} else if (renderMode == 1) {
			sprites = getSprite("stage.p");
		}
		for (int col = startX; col <= endX; col++) {
			if (col < 0 || col >= mapCols) continue;
			int px = col % visibleCols * tileWidth;
			for (int row = startY; row <= endY; row++) {
				if (row < 0 || row >= mapRows) continue;
				int py = row % visibleRows * tileHeight;
				if (renderMode == 0) {
					drawTile(offscreenGraphics, px, py, col, row);
					continue;
				}
				if (renderMode != 1) continue;
				sprites.drawFrameFlagged(offscreenGraphics, mapTiles[row][col] & 0xff, px, py, 20);
			}
		}
	}

	/**
	 * Draws one terrain cell. Empty cells show only the default set's decoration frame. A
	 * single-layer cell draws that layer's frame, over the base unless the frame is 0. A two-layer
	 * cell draws the first layer's frame 0 under the second layer's frame.
	 */
	private static void drawTile(Graphics graphics, int x, int y, int col, int row) {
		byte tileByte;
		int leftIdx = (((tileByte = mapTiles[row - originY][col - originX]) & 0xff) >> 6) + 1;
		int rightIdx = ((tileByte & 0xff) >> 4 & 3) + 1;
		int variant = (tileByte & 0xf) - 1;
		SpriteFrames base = tileSprites[defaultTileSet];
		byte overlay = 0;
		if (mapOverlayTiles != null) {
			overlay = mapOverlayTiles[row - originY][col - originX];
		}
		if (variant < 0) {
			base.drawFrameFlagged(graphics, overlay, x, y, 20);
			return;
		}
		byte leftTile = tileRemap[leftIdx];
		byte rightTile = tileRemap[rightIdx];
		SpriteFrames leftSprite = tileSprites[leftTile];
		SpriteFrames rightSprite = tileSprites[rightTile];
		try {
			if (leftTile == rightTile) {
				if (variant != 0) {
					base.drawFrameFlagged(graphics, overlay, x, y, 20);
				}
				leftSprite.drawFrameFlagged(graphics, variant, x, y, 20);
				return;
			}
			if (variant != 0) {
				leftSprite.drawFrameFlagged(graphics, 0, x, y, 20);
			}
			rightSprite.drawFrameFlagged(graphics, variant, x, y, 20);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Walks the sorted commands and draws each by type. Indexes were captured at refresh time, so
	 * list-based types are checked against the current list size first.
	 */
	private void drawRenderCommands(Graphics g) {
		if (renderCommands == null) return;
		SpriteFrames npcSprites = getSprite("npc.p");
		for (int i = 0; i < renderCommandCount; i += 4) {
			short type = renderCommands[i];
			short id = renderCommands[i + 1];
			switch (type) {
			case 0: // player
				player.draw(g);
				break;

			case 1: { // map object
				short frameX = renderCommands[i + 3];
				int frameY = renderCommands[i + 2] - viewY;
				npcSprites.drawFrameFlagged(g, mapObjects[id][2], frameX, frameY, 36);
				GameConfig effect;
				// Callouts with a positive lifetime count down once per drawn frame. When one reaches
				// zero, drawCallout with null releases its images and the entry is removed. A
				// negative lifetime stays up.
				if ((effect = (GameConfig) npcEffects.get(new Integer(mapObjects[id][2]))) != null && effect.lifetime != 0) {
					drawCallout(g, effect.text, frameX + effect.x, frameY + effect.y, effect.maxWidth, effect.tailUp, frameX + effect.tipX, frameY + effect.tipY, effect.textColor, effect.fillColor, effect.borderColor, effect.padding, effect.radius);
					if (effect.lifetime > 0) {
						effect.lifetime--;
						if (effect.lifetime == 0) {
							drawCallout(null, effect.text, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0);
							npcEffects.remove(new Integer(effect.id));
						}
					}
				}
				break;
			}

			case 2: { // npc
				NpcSprite npc;
				(npc = npcs[id]).draw(g);
				break;
			}

			case 3: { // monster
				MonsterSprite monster;
				// A monster with an empty drop uses draw; otherwise only active monsters are
				// rendered.
				if ((monster = getMonster(id)).isDropEmpty()) {
					monster.draw(g);
				} else if (monster.active) {
					monster.render(g);
				}
				GameConfig effectB;
				if (monster.active && (effectB = (GameConfig) npcEffects.get(new Integer(monster.spawnKey))) != null && effectB.lifetime != 0) {
					int ex = monster.x - viewX;
					int ey = monster.y - viewY - monster.height;
					drawCallout(g, effectB.text, ex + effectB.x, ey + effectB.y, effectB.maxWidth, effectB.tailUp, ex + effectB.tipX, ey + effectB.tipY, effectB.textColor, effectB.fillColor, effectB.borderColor, effectB.padding, effectB.radius);
					if (effectB.lifetime > 0) {
						effectB.lifetime--;
						if (effectB.lifetime == 0) {
							drawCallout(null, effectB.text, 0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0);
							npcEffects.remove(new Integer(effectB.id));
						}
					}
				}
				break;
			}

			case 4: { // gate
				int gateY = renderCommands[i + 2] - viewY;
				// Each gate kind has a two-frame pair that alternates every 5 frames. Example:
				// kind 4 is slot 2, giving frames 4 and 5.
				int gateBase = (int) (frameCounter / 5L % 2L) + (gateKindToSlot(gates[id][4]) << 1);
				int gateX = renderCommands[i + 3] + (tileWidth - UiRenderer.resImage.getFrameHeight(gateBase)) / 2;
				int gateYAdj = gateY + (tileHeight - UiRenderer.resImage.getFrameWidth(gateBase)) / 2;
				UiRenderer.resImage.drawFrameFlagged(g, gateBase, gateX, gateYAdj, 33);
				break;
			}

			case 5: { // sign
				int signX = renderCommands[i + 3] - (UiRenderer.doorImage.getFrameHeight(0) - tileWidth) / 2;
				int signY = signs[id][1] * tileHeight - viewY - (UiRenderer.doorImage.getFrameWidth(0) - tileHeight) / 4 * 3;
				int signFrames = UiRenderer.doorImage.getFrameCount();
				// The sign animation advances one frame every 3 loop frames and wraps at the frame
				// count.
				int signFrame = (int) (frameCounter / 3L % signFrames);
				ScreenManager.hasPendingScreens();
				UiRenderer.doorImage.drawFrameFlagged(g, signFrame, signX, signY, 20);
				if (signs[id][7] == 1) {
					int signColor = 7399792;
					// The label colour differs when the target's map group (key >> 4) differs from
					// the current one. The box is kept at least 10 px from the top and inside the
					// screen.
					if (signs[id][2] >> 4 != mapGroup) {
						signColor = 7322617;
					}
					int textWidth = GameUtil.font.stringWidth(signTexts[id]);
					int boxY;
					if ((boxY = signY - (GameUtil.lineHeight + 10)) < 10) {
						boxY = 10;
					}
					int boxX;
					if ((boxX = signX + UiRenderer.doorImage.getFrameHeight(0) / 2 - textWidth / 2) < 0) boxX = 0;
					if (boxX + textWidth + 8 > screenWidth) {
						boxX = screenWidth - textWidth - 8;
					}
					g.setFont(GameUtil.font);
					GameUtil.drawPanel(g, boxX - 4, boxY, textWidth + 8, GameUtil.lineHeight + 2, false, 0, 16777142, 8947848);
					drawText(g, signTexts[id], boxX, boxY + (GameUtil.lineHeight + 2) / 2 - GameUtil.fontHeight / 2, 20, signColor);
				}
				break;
			}

			case 6:
				// -1 is the local player's marker; otherwise the id indexes nearbyPlayers.
				if (id == -1) {
					player.pet.draw(g);
					break;
				}
				if (id < nearbyPlayers.size()) {
					NetPlayerSprite near = (NetPlayerSprite) nearbyPlayers.elementAt(id);
					near.pet.draw(g);
				}
				break;

			case 7: {
				NetPlayerSprite member;
				if (id < partyMembers.size() && (member = (NetPlayerSprite) partyMembers.elementAt(id)) != null) {
					member.draw(g);
				}
				break;
			}

			case 8:
				if (id < nearbyPlayers.size()) {
					NetPlayerSprite np = (NetPlayerSprite) nearbyPlayers.elementAt(id);
					np.draw(g);
				}
				break;

			case 9: {
				NetPlayerSprite member;
				if (id < partyMembers.size() && (member = (NetPlayerSprite) partyMembers.elementAt(id)).pet != null) {
					member.pet.draw(g);
				}
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Puts the player near the screen centre, nudged 12 px right and 20 px up, then clamps to 0
	 * and to the scroll limits. Example: pixelX 300 and width 176 give viewX 224.
	 */
	static void centerViewport() {
		viewX = (short) (player.x - screenWidth / 2 + 12);
		viewY = (short) (player.y - screenHeight / 2 - 20);
		if (viewX < 0) viewX = 0;
		if (viewY < 0) viewY = 0;
		if (maxViewX < 0 || maxViewY < 0) {
			maxViewX = (short) (tileWidth * mapCols - screenWidth);
			maxViewY = (short) (tileHeight * mapRows - screenHeight);
		}
		if (viewX > maxViewX) {
			viewX = maxViewX;
		}
		if (viewY > maxViewY) viewY = maxViewY;
	}

	/**
	 * Package layout: a short count, then per entry a UTF name, a short length and the bytes.
	 * Every entry is stored and parsed as an ETF task file.
	 */
	private static void loadPackage(InputStream in) throws IOException {
		DataInputStream dis = null;
		try {
			short count;
			String[] keys = new String[count = (dis = new DataInputStream(in)).readShort()];
			for (int i = 0; i < count; i++) {
				keys[i] = dis.readUTF();
				byte[] bytes = new byte[dis.readShort()];
				dis.readFully(bytes);
				resources.put(keys[i], bytes);
				loadEtfFile(keys[i]);
			}
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Reads a 12-byte header (3 identifying bytes, a zero return code, then the total length as an
	 * int at offset 4), then the body. The body gives the map identity and a named file table.
	 * Sprite pairs are decoded, layer sprites are filed into tileSprites, ETF tasks are parsed and
	 * attachment composites are set up. All earlier resources are cleared first.
	 */
	private static void loadMapPackage(InputStream in) throws IOException {
		clearAllResources();
		DataInputStream dis = null;
		byte[] buffer = new byte[12];
		byte[] header = { 82, 80, 71 };
		try {
			(dis = new DataInputStream(in)).readFully(buffer);
			for (int i = 0; i < header.length; i++) {
				if (buffer[i] != header[i]) {
					throw new IOException("Invalid Package File");
				}
			}
			if (buffer[3] != 0) {
				throw new IOException("Error Return Code");
			}
			// The stored length includes the 12 header bytes.
			byte[] body = new byte[EtfFile.readInt(buffer, 4) - 12];
			dis.readFully(body);
			dis.close();
			(dis = new DataInputStream(new ByteArrayInputStream(body))).readShort();
			mapGroup = dis.readShort();
			dis.readUTF();
			dis.readByte();
			mapRegion = mapIndex = dis.readByte();
			// Example: group 3 and index 2 give key 50. mapRegion keeps the same index for respawn
			// events.
			currentMapKey = (short) (mapGroup << 4 | mapIndex & 0xf);
			mapX = dis.readByte();
			mapY = dis.readByte();
			dis.readShort();
			short fileCount;
			String[] files = new String[fileCount = dis.readShort()];
			for (int i = 0; i < fileCount; i++) {
				files[i] = dis.readUTF();
			}
			resources.clear();
			loadedResources.clear();
			for (int i = 0; i < fileCount; i++) {
				byte[] data = new byte[dis.readShort()];
				dis.readFully(data);
				resources.put(files[i], data);
			}
			dis.close();
			tileSprites = new SpriteFrames[fileCount];
			int sprIdx = 0;
			for (int i = 0; i < fileCount; i++) {
				String name;
				// Each x.p image is decoded together with its x.s data, and the decoded sprite
				// replaces both raw entries under the .p name.
				if ((name = files[i]).endsWith(".p")) {
					String baseName = name.substring(0, name.indexOf(".p"));
					String dataName = baseName + ".s";
					byte[] spriteBytes = (byte[]) resources.get(name);
					byte[] frameData = (byte[]) resources.get(dataName);
					try {
						SpriteFrames sf = SpriteFrames.fromImageAndData(spriteBytes, frameData, false, spriteScale);
						resources.remove(name);
						resources.remove(dataName);
						resources.put(name, sf);
						// Files named l<number>.p become tileSprites[number]. A name that is not a
						// number throws, and the catch below skips that sprite.
						if (name.startsWith("l")) {
							String lname = name.substring(0, name.indexOf(".p"));
							int layer = Integer.parseInt(lname.substring(1));
							tileSprites[layer] = sf;
							sprIdx++;
						}
					} catch (Throwable t) {}
				} else if (name.endsWith(".etf")) {
					loadEtfFile(name);
				}
			}
			// The stage sprite goes in the slot after the counted layers, so with layers numbered
			// 0..n-1 it ends up last. renderMode 1 collision relies on that.
			tileSprites[sprIdx] = getSprite("stage.p");
			if (++sprIdx > 0) {
				SpriteFrames[] copy = new SpriteFrames[sprIdx];
				System.arraycopy(tileSprites, 0, copy, 0, copy.length);
				tileSprites = copy;
			} else {
				tileSprites = null;
			}
			imageCache.reset();
			// A shared attachment set fills both slots; otherwise separate male and female sets
			// are used.
			if (resources.get("attachcommon.ctn") != null) {
				CompositeSprite b = loadComposite("attachcommon", false);
				imageCache.setSlots(b, b);
			} else if (resources.get("maleattach.ctn") != null) {
				CompositeSprite mb = loadComposite("maleattach", false);
				CompositeSprite fb = loadComposite("femaleattach", false);
				imageCache.setSlots(mb, fb);
			}
			if (player != null) {
				player.loadAnimate();
			}
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {}
			}
		}
	}

	/**
	 * Parses a stored resource as an ETF file and registers it with the task manager, which must
	 * exist already.
	 */
	private static void loadEtfFile(String filename) {
		byte[] etfBytes = (byte[]) resources.get(filename);
		EtfFile etf = EtfFile.parse(new ByteArrayInputStream(etfBytes));
		taskManager.addTask(etf);
	}

	/**
	 * Builds a composite from name.pip frames and name.ctn layout; any failure returns null.
	 */
	private static CompositeSprite loadComposite(String name, boolean scaled) {
		try {
			SpriteFrames spriteFrames = SpriteFrames.fromBytes((byte[]) resources.get(name + ".pip"), scaled, spriteScale);
			return new CompositeSprite(new SpriteFrames[] { spriteFrames }, (byte[]) resources.get(name + ".ctn"), scaled, spriteScale);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Drops everything tied to the current map, releasing NPC and monster sprites, but keeps the
	 * raw resources and tileSprites.
	 */
	private static void clearMapCaches() {
		loadedResources.clear();
		mapTiles = null;
		mapOverlayTiles = null;
		minimapImage = null;
		terrainAreas = null;
		mapObjects = null;
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].release();
			}
			npcs = null;
		}
		clearMonsters();
		npcIndex.clear();
		npcEffects.clear();
		spriteIndex.clear();
		signs = null;
		gates = null;
		renderCommands = null;
		renderCommandCount = 0;
		renderIndex.clear();
		collisionMap = null;
	}

	private static void clearAllResources() {
		clearMapCaches();
		resources.clear();
		loadedResources.clear();
		tileSprites = null;
	}

	/**
	 * Builds the map from resources. renderMode 0 reads terrain areas; renderMode 1 reads an RLE
	 * grid. Both then read map objects, monsters, NPCs, gates, signs and zone type in that order.
	 * It places the player (tile or pixel coordinates), enables syncing, sizes the render list,
	 * builds collision and restarts loadStage. Any Throwable is rethrown unchecked.
	 */
	public static void loadMap(short mapId, short x, short y, boolean useTiles) {
		try {
			clearMapCaches();
			// Only the low nibble of mapId picks the file. Example: 50 reads map_2.m.
			String mapKey = "map_" + (mapId & 0xf) + ".m";
			byte[] mapBytes = (byte[]) resources.get(mapKey);
			DataInputStream dis;
			if ((renderMode = (dis = new DataInputStream(new ByteArrayInputStream(mapBytes))).readByte()) == 0) {
				mapCols = (short) dis.readByte();
				mapRows = (short) dis.readByte();
				mapName = dis.readUTF();
				dis.readShort();
				int seed = dis.readInt();
				defaultTileSet = dis.readByte();
				short areaCount = dis.readShort();
				SpriteFrames layer;
				// Tile size is the low byte of the default layer sprite's width and height.
				tileWidth = (short) ((layer = getSprite("l" + defaultTileSet + ".p")).width & 0xff);
				tileHeight = (short) (layer.height & 0xff);
				bufferCols = screenWidth / tileWidth + (viewPadding << 1);
				bufferRows = screenHeight / tileHeight + (viewPadding << 1);
				if (bufferCols > mapCols) bufferCols = mapCols;
				if (bufferRows > mapRows) bufferRows = mapRows;
				short[][] areas = new short[areaCount][6];
				for (int i = 0; i < areaCount; i++) {
					if (i < 1000) {
						areas[i][0] = (short) (dis.readByte() & 0xff);
						areas[i][1] = (short) (dis.readByte() & 0xff);
						areas[i][2] = (short) (dis.readByte() & 0xff);
						areas[i][3] = (short) (dis.readByte() & 0xff);
						areas[i][4] = (short) (dis.readByte() & 0xff);
						areas[i][5] = (short) (dis.readByte() & 0xff);
					}
				}
				terrainAreas = areas;
				mapSeed = seed;
			} else if (renderMode == 1) {
				SpriteFrames stage;
				tileWidth = (short) (stage = getSprite("stage.p")).width;
				tileHeight = (short) stage.height;
				mapCols = (short) dis.readByte();
				mapRows = (short) dis.readByte();
				mapName = dis.readUTF();
				mapTiles = new byte[mapRows][mapCols];
				byte[] packed = new byte[dis.readShort()];
				dis.readFully(packed);
				boolean[] used = new boolean[256];
				ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
				// run-length encoded: values >= 208 are a repeat count for the next byte
				for (int j = 0; j < packed.length; j++) {
					int value;
					// Example: 208 repeats the next byte 3 times and 255 repeats it 50 times.
					// Smaller values are copied once.
					if ((value = packed[j] & 0xff) < 208) {
						unpacked.write(value);
						used[value & 0xff] = true;
					} else {
						int repeat = value - 205;
						j++;
						byte run = packed[j];
						used[run & 0xff] = true;
						for (int r = 0; r < repeat; r++) {
							unpacked.write(run);
						}
					}
				}
				byte[] flat = unpacked.toByteArray();
				// The unpacked stream must hold at least mapRows * mapCols bytes; it is laid out
				// row by row.
				for (int r = 0; r < mapRows; r++) {
					for (int cc = 0; cc < mapCols; cc++) {
						mapTiles[r][cc] = flat[r * mapCols + cc];
					}
				}
			}
			short objectCount;
			mapObjects = new short[objectCount = dis.readShort()][3];
			for (int i = 0; i < objectCount; i++) {
				mapObjects[i][0] = (short) (dis.readByte() & 0xff);
				mapObjects[i][1] = (short) (dis.readByte() & 0xff);
				mapObjects[i][2] = (short) (dis.readByte() & 0xff);
			}
			short monCount = dis.readShort();
			clearMonsters();
			// The respawn table is shared with scripts under two GameVars names.
			GameVars.put("monsters", monsterRespawnTimers);
			for (int i = 0; i < monCount; i++) {
				addMonster(new MonsterSprite(dis));
			}
			if (monsterRespawnTimers == null) {
				monsterRespawnTimers = new Hashtable();
			}
			GameVars.put("monsterRefreshPool", monsterRespawnTimers);
			short npcCount;
			// npcIndex is rebuilt, keyed by template id, for getNpc.
			npcs = new NpcSprite[npcCount = dis.readShort()];
			npcIndex = new Hashtable();
			for (int i = 0; i < npcCount; i++) {
				NpcSprite npcSprite = new NpcSprite(dis);
				npcs[i] = npcSprite;
				Integer npcId = new Integer(npcSprite.templateId);
				npcIndex.put(npcId, npcs[i]);
			}
			short gateCount;
			gates = new int[gateCount = dis.readShort()][8];
			for (int i = 0; i < gateCount; i++) {
				gates[i][0] = dis.readInt();
				gates[i][1] = dis.readByte() & 0xff;
				gates[i][2] = dis.readByte() & 0xff;
				gates[i][3] = dis.readByte() & 0xff;
				gates[i][4] = dis.readByte() & 0xff;
				// The kind byte also carries the 0x10 and 0x80 flags; only the low nibble is kept
				// as the kind. Two trailing bytes per gate are skipped.
				gates[i][5] = (gates[i][4] & 0x10) == 0 ? 0 : 1;
				gates[i][6] = (gates[i][4] & 0x80) == 0 ? 0 : 1;
				gates[i][4] = gates[i][4] & 0xf;
				gates[i][7] = dis.readByte() & 0xff;
				gates[i][6] = 0;
				dis.skip(2L);
			}
			int signCount;
			// With no signs, an empty array keeps the loops over signs.length working.
			if ((signCount = dis.readByte() & 0xff) > 0) {
				signs = new short[signCount][8];
				signTexts = new String[signCount];
				for (int i = 0; i < signCount; i++) {
					signs[i][0] = (short) (dis.readByte() & 0xff);
					signs[i][1] = (short) (dis.readByte() & 0xff);
					signs[i][2] = dis.readShort();
					signs[i][3] = (short) (dis.readByte() & 0xff);
					signs[i][4] = (short) (dis.readByte() & 0xff);
					signs[i][5] = (short) (signs[i][0] * tileWidth);
					signs[i][6] = (short) (signs[i][1] * tileHeight);
					signs[i][7] = 0;
					signTexts[i] = dis.readUTF();
				}
			} else {
				signs = new short[0][0];
			}
			if (renderMode == 0) {
				try {
					// When reading the remap table fails, an identity table for slots 0 to 10 is
					// used instead.
					tileRemap = new byte[dis.readByte()];
					dis.read(tileRemap);
				} catch (Exception ex) {
					tileRemap = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
				}
				buildTileMap(0, 0);
			}
			// zoneType indexes zoneNames, so it must be 0 to 2 for the arrival message.
			zoneType = dis.readByte();
			offscreenImage = null;
			renderCommands = null;
			renderCommandCount = 0;
			renderIndex.clear();
			maxViewX = (short) (tileWidth * mapCols - screenWidth);
			maxViewY = (short) (tileHeight * mapRows - screenHeight);
			if (useTiles) {
				player.x = (short) (x * tileWidth);
				player.y = (short) (y * tileHeight);
			} else {
				player.x = x;
				player.y = y;
			}
			centerViewport();
			resetKeyState();
			// Just above the 10000 ms limit, so the next frame sends a move sync.
			msSinceSync = 10001;
			EtfFile.sendMessageEvent(mapName + zoneNames[zoneType], (byte) 5);
			player.cooldown = 5000;
			if (player.pet != null) {
				int[] center = player.getFollowPoint();
				player.pet.x = (short) center[0];
				player.pet.y = (short) center[1];
			}
			GameUtil.inWorld = true;
			// Starting room for the render list. refreshVisibleObjects grows it when needed.
			renderCommands = new short[renderCommandCount = 2 * (2 + mapObjects.length + npcs.length + monsters.size() + gates.length + signs.length + 46 + 6)];
			try {
				// Collision failures are ignored, so the map still loads.
				buildCollisionMap();
			} catch (Exception ex) {}
			// A pending destination makes the player report its position at once, and the script
			// then requests a route.
			if (player.spawnParams[3] > 0) {
				sendMove(mapId, player.x, player.y, true);
				ScriptInterpreter script = getScriptHandler();
				synchronized (script) {
					script.callExport("requestWay", new int[] {
						player.spawnParams[3], player.spawnParams[4], player.spawnParams[5]
					});
				}
			}
			loadStage = 1;
		} catch (Throwable t) {
			// Rethrows checked exceptions unchecked, so loadMap needs no throws clause.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns null for indexes outside the list.
	 */
	public static MonsterSprite getMonster(int idx) {
		if (idx >= 0 && idx < monsters.size()) {
			return (MonsterSprite) monsters.elementAt(idx);
		}
		return null;
	}

	/**
	 * index records the list position at the moment of adding.
	 */
	public static void addMonster(MonsterSprite m) {
		m.index = monsters.size();
		monsters.addElement(m);
	}

	public static void removeMonster(MonsterSprite m) {
		m.release();
		monsters.removeElement(m);
	}

	/**
	 * The monsters of the list that are active, in list order (host call 13833).
	 */
	public static Vector activeMonsters() {
		Vector active = new Vector();
		for (int i = 0; i < monsters.size(); i++) {
			if (getMonster(i).active) active.addElement(getMonster(i));
		}
		return active;
	}

	/**
	 * Releases and removes from the front until the list is empty.
	 */
	private static void clearMonsters() {
		while (0 < monsters.size()) {
			removeMonster((MonsterSprite) monsters.elementAt(0));
		}
	}

	/**
	 * Sizes the ring buffer to the screen in tiles plus one, plus one more when the screen is not
	 * a whole number of tiles. Example: 176 / 16 = 11 gives 12 columns, or 192 px. A garbage
	 * collection runs first because the image is large.
	 */
	private static void createOffscreenBuffer() {
		if (offscreenEnabled) {
			System.gc();
			visibleCols = screenWidth / tileWidth + 1;
			visibleRows = screenHeight / tileHeight + 1;
			if (screenWidth % tileWidth != 0) {
				visibleCols++;
			}
			if (screenHeight % tileHeight != 0) {
				visibleRows++;
			}
			offscreenW = visibleCols * tileWidth;
			offscreenH = visibleRows * tileHeight;
			offscreenGraphics = (offscreenImage = Image.createImage(offscreenW, offscreenH)).getGraphics();
			offscreenDirty = true;
		}
	}

	/**
	 * In renderMode 0, moves the tile window when the view tile reaches its edge: at most 0 or at
	 * least 2 * viewPadding - 1 tiles past the origin. The origin is set viewPadding tiles before
	 * the view and floored at 0; the window and the minimap are rebuilt only if it changed.
	 */
	private static void updateViewport() {
		int newOriginX = originX;
		int newOriginY = originY;
		int tileX = viewX / tileWidth;
		int tileY = viewY / tileHeight;
		if (tileX - originX >= (viewPadding << 1) - 1 || tileX - originX <= 0) {
			newOriginX = tileX - viewPadding;
		}
		if (tileY - originY >= (viewPadding << 1) - 1 || tileY - originY <= 0) {
			newOriginY = tileY - viewPadding;
		}
		if (newOriginX < 0) newOriginX = 0;
		if (newOriginY < 0) newOriginY = 0;
		if (newOriginX != originX || newOriginY != originY) {
			int windowX = tileX - viewPadding;
			int windowY = tileY - viewPadding;
			if (windowX < 0) windowX = 0;
			if (windowY < 0) windowY = 0;
			buildTileMap(windowX, windowY);
			updateMapImage();
		}
	}

	/**
	 * Fills the renderMode 0 tile window. Random decorations go in first. Each terrain area
	 * overlapping the window then writes layer and corner-coverage bits through setTileBits. A
	 * final pass turns each corner mask into a sprite frame index.
	 */
	private static void buildTileMap(int newOriginX, int newOriginY) {
		LcgRandom rng = new LcgRandom(mapSeed);
		originX = newOriginX;
		originY = newOriginY;
		mapTiles = new byte[bufferRows][bufferCols];
		if (tileSprites[defaultTileSet].hasFrameIndices()) {
			mapOverlayTiles = new byte[bufferRows][bufferCols];
			SpriteFrames overlaySprite = tileSprites[defaultTileSet];
			for (int row = 0; row < bufferRows; row++) {
				for (int col = 0; col < bufferCols; col++) {
					// Each cell has a 2 in 9 chance of a decoration frame from the default set's
					// first frame list.
					if (overlaySprite.frameIndices[0] != null && rng.nextBounded(9) < 2) {
						int pick;
						if (overlaySprite.frameIndices[0].length == 1) {
							pick = 0;
						} else {
							pick = rng.nextBounded(overlaySprite.frameIndices[0].length - 1);
						}
						mapOverlayTiles[row][col] = overlaySprite.frameIndices[0][pick];
					}
				}
			}
		} else {
			mapOverlayTiles = null;
		}
		int[] areaRect = new int[4];
		int[] cellRect = new int[4];
		int[] clipped = new int[4];
		for (int i = 0; i < terrainAreas.length; i++) {
			short shape = terrainAreas[i][0];
			short code = terrainAreas[i][1];
			short tileIdx = 0;
			// The area's terrain code is looked up in tileRemap. Slots 5 and above mean skip; a
			// code not found uses slot 0.
			for (int j = 0; j < tileRemap.length; j++) {
				if (tileRemap[j] != code) continue;
				tileIdx = (short) (j >= 5 ? -1 : j);
				break;
			}
			short areaX = terrainAreas[i][2];
			short areaY = terrainAreas[i][3];
			short areaW = terrainAreas[i][4];
			short areaH = terrainAreas[i][5];
			if (tileIdx != -1 && rectsOverlap(areaX, areaY, areaW, areaH, originX, originY, bufferCols, bufferRows)) {
				if (shape == 0) {
					// The covered rectangle is shifted half a tile, so area edges run through cell
					// centres and the border cells get partial corners.
					areaRect[0] = areaX * tileWidth + tileWidth / 2;
					areaRect[1] = areaY * tileHeight + tileHeight / 2;
					areaRect[2] = areaRect[0] + areaW * tileWidth;
					areaRect[3] = areaRect[1] + areaH * tileHeight;
					for (int r = areaY; r <= areaY + areaH; r++) {
						for (int c = areaX; c <= areaX + areaW; c++) {
							cellRect[0] = c * tileWidth;
							cellRect[1] = r * tileHeight;
							cellRect[2] = cellRect[0] + tileWidth;
							cellRect[3] = cellRect[1] + tileHeight;
							clipped[0] = cellRect[0];
							clipped[1] = cellRect[1];
							clipped[2] = cellRect[2];
							clipped[3] = cellRect[3];
							if (clipped[0] < areaRect[0]) clipped[0] = areaRect[0];
							if (clipped[1] < areaRect[1]) clipped[1] = areaRect[1];
							if (clipped[2] > areaRect[2]) clipped[2] = areaRect[2];
							if (clipped[3] > areaRect[3]) clipped[3] = areaRect[3];
							// corners of the cell covered by the area
							byte edges = 15;
							// Corner bits: 1 is bottom-right, 2 bottom-left, 4 top-right, 8
							// top-left. A cell clipped on the left keeps 5, the top keeps 3, the
							// right keeps 0xa, the bottom keeps 0xc. Example: the area's top-left
							// cell keeps only 1.
							if (clipped[0] - cellRect[0] != 0) {
								edges = 5;
							}
							if (clipped[1] - cellRect[1] != 0) {
								edges &= 3;
							}
							if (clipped[2] - cellRect[2] != 0) {
								edges &= 0xa;
							}
							if (clipped[3] - cellRect[3] != 0) {
								edges &= 0xc;
							}
							setTileBits(c, r, c, r, (short) (tileIdx << 8 | edges));
						}
					}
				} else if (shape == 1) {
					// Shape 1 is a diamond. The upper rows widen by two cells per row, and the
					// lower rows narrow again. The end cells of each row get partial corner masks;
					// inner cells get 15.
					for (int r = 0; r < (areaH + 1) / 2; r++) {
						int c = areaX + (areaW + 1) / 2 - (r + 1);
						for (int j = 0; j < r + 1 << 1; j++) {
							int bits;
							if (j == 0) {
								bits = 1;
							} else if (j == (r + 1 << 1) - 1) {
								bits = 2;
							} else if (j == 1) {
								bits = 7;
							} else if (j == (r + 1 << 1) - 2) {
								bits = 11;
							} else {
								bits = 15;
							}
							setTileBits(c, areaY + r, c, areaY + r, (short) (tileIdx << 8 | bits));
							c++;
						}
					}
					for (int r = areaH; r >= (areaH + 1) / 2; r--) {
						int c = areaX + r - (areaH + 1) / 2;
						for (int j = 0; j < areaH - r + 1 << 1; j++) {
							int bits;
							if (j == 0) {
								bits = 4;
							} else if (j == (areaH - r + 1 << 1) - 1) {
								bits = 8;
							} else if (j == 1) {
								bits = 13;
							} else if (j == (areaH - r + 1 << 1) - 2) {
								bits = 14;
							} else {
								bits = 15;
							}
							setTileBits(c, areaY + r, c, areaY + r, (short) (tileIdx << 8 | bits));
							c++;
						}
					}
				}
			}
		}
		// Second pass: the low nibble changes meaning from corner mask to frame index plus one,
		// capped at 15. A cell with two different layers takes its frame from the second layer.
		for (int r = 0; r < mapTiles.length; r++) {
			for (int c = 0; c < mapTiles[r].length; c++) {
				try {
					if ((mapTiles[r][c] & 0xf) != 0) {
						int idx1 = (mapTiles[r][c] & 0xff) >> 6;
						int idx2 = (mapTiles[r][c] & 0xff) >> 4 & 3;
						if (idx1 >= tileSprites.length) {
							idx1 = 0;
						}
						if (idx2 >= tileSprites.length) {
							idx2 = 0;
						}
						SpriteFrames tileSprite = tileSprites[tileRemap[idx1 + 1]];
						SpriteFrames sprite2 = tileSprites[tileRemap[idx2 + 1]];
						int mask = mapTiles[r][c] & 0xf;
						byte tileIndex = 0;
						if (mask > 0) {
							tileIndex = pickTileFrame(mask, c + originX, r + originY, rng, tileSprite);
						}
						if (idx2 != idx1) {
							tileIndex = pickTileFrame(mask, c + originX, r + originY, rng, sprite2);
						}
						int value;
						if ((value = tileIndex + 1) > 15) {
							value = 15;
						}
						mapTiles[r][c] = (byte) (idx1 << 6 | idx2 << 4 | value & 0xf);
					}
				} catch (Throwable t) {}
			}
		}
		terrainAreas = null;
	}

	/**
	 * Merges one layer's corner mask into a cell that lies inside the window. An empty cell takes
	 * the layer on both slots. A matching layer ORs the masks together. Otherwise the previous
	 * second layer moves into the first slot. The new layer always becomes the second slot.
	 */
	private static void setTileBits(int x0, int y0, int x1, int y1, short bits) {
		if (x0 >= originX && x0 < originX + bufferCols && y0 >= originY && y0 < originY + bufferRows && x1 >= originX && x1 < originX + bufferCols && y1 >= originY && y1 < originY + bufferRows) {
			byte[] cur = mapTiles[y0 - originY];
			int col = x0 - originX;
			byte cell = mapTiles[y1 - originY][x1 - originX];
			int idx1 = (cell & 0xff) >> 6;
			int idx2 = (cell & 0xff) >> 4 & 3;
			int mask = cell & 0xf;
			int slot = bits >> 8;
			int newMask = bits & 0xff;
			if (mask == 0) {
				idx1 = slot - 1;
			} else if (idx1 == idx2) {
				if (slot - 1 == idx1) {
					newMask |= mask;
				}
			} else if (slot - 1 == idx2) {
				newMask |= mask;
			} else {
				idx1 = idx2;
			}
			cur[col] = (byte) (idx1 << 6 | slot - 1 << 4 | newMask & 0xf);
		}
	}

	/**
	 * Turns a corner mask into a frame. At the map's outer edges, corners beyond the edge count as
	 * covered, so terrain runs off the map without a border. Example: mask 1 gives tileLookup[1] =
	 * 9. When the frame has alternatives, there is a 2 in 9 chance of picking one.
	 */
	private static byte pickTileFrame(int mask, int x0, int y0, LcgRandom rng, SpriteFrames sprite) {
		int fullMask = mask;
		int result = 0;
		if (mask != 0) {
			if (x0 == 0) {
				if ((mask & 4) != 0) {
					result = 8;
				}
				if ((mask & 1) != 0) {
					result |= 2;
				}
			}
			if (x0 == mapCols - 1) {
				if ((mask & 8) != 0) {
					result |= 4;
				}
				if ((mask & 2) != 0) {
					result |= 1;
				}
			}
			if (y0 == 0) {
				if ((mask & 2) != 0) {
					result |= 8;
				}
				if ((mask & 1) != 0) {
					result |= 4;
				}
			}
			if (y0 == mapRows - 1) {
				if ((mask & 8) != 0) {
					result |= 2;
				}
				if ((mask & 4) != 0) {
					result |= 1;
				}
			}
			fullMask = mask | result;
		}
		byte tileIndex;
		// A -1 entry is returned unchanged, and the later +1 turns it into frame slot 0.
		if ((tileIndex = tileLookup[fullMask]) >= 0) {
			try {
				if (tileIndex < sprite.frameIndices.length && sprite.frameIndices[tileIndex] != null && rng.nextBounded(9) < 2) {
					int pick;
					if (sprite.frameIndices[tileIndex].length == 1) {
						pick = 0;
					} else {
						pick = rng.nextBounded(sprite.frameIndices[tileIndex].length - 1);
					}
					tileIndex = sprite.frameIndices[tileIndex][pick];
				}
			} catch (Exception e) {}
		}
		return tileIndex;
	}

	/**
	 * Builds the minimap at one pixel per tile from each tile's representative frame colour, using
	 * the same layer rules as drawTile. It is anchored in the top-right corner. Wide renderMode 1
	 * tiles get two pixels per tile column.
	 */
	private static void updateMapImage() {
		int cols;
		int rows;
		if (renderMode == 0) {
			cols = Math.min(mapCols, bufferCols);
			rows = Math.min(mapRows, bufferRows);
		} else {
			cols = mapCols;
			rows = mapRows;
			if (tileWidth > tileHeight) {
				cols = mapCols << 1;
			}
		}
		int[] pixels = new int[cols * rows];
		if (tileSprites == null) return;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (renderMode == 0) {
					try {
						byte tileByte;
						int leftIdx = (((tileByte = mapTiles[row][col]) & 0xff) >> 6) + 1;
						int rightIdx = ((tileByte & 0xff) >> 4 & 3) + 1;
						int c;
						if ((c = (tileByte & 0xf) - 1) >= 0) {
							leftIdx = tileRemap[leftIdx];
							rightIdx = tileRemap[rightIdx];
						}
						if (c < 0) {
							pixels[row * cols + col] = tileSprites[defaultTileSet].getFrameColor(0) | alphaMask;
						} else if (leftIdx == rightIdx) {
							pixels[row * cols + col] = tileSprites[leftIdx].getFrameColor(c) | alphaMask;
						} else {
							pixels[row * cols + col] = tileSprites[rightIdx].getFrameColor(c) | alphaMask;
						}
					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				} else if (renderMode == 1) {
					SpriteFrames sf = getSprite("stage.p");
					if (tileWidth > tileHeight) {
						pixels[row * cols + col] = sf.getFrameColor(mapTiles[row][col / 2] & 0xff) | alphaMask;
						col++;
						pixels[row * cols + col] = sf.getFrameColor(mapTiles[row][col / 2] & 0xff) | alphaMask;
					} else {
						pixels[row * cols + col] = sf.getFrameColor(mapTiles[row][col] & 0xff) | alphaMask;
					}
				}
			}
		}
		int mw = (minimapImage = Image.createRGBImage(pixels, cols, rows, true)).getWidth() > 64 ? 64 : minimapImage.getWidth();
		minimapX = screenWidth - mw - 1;
		minimapY = 1;
	}

	/**
	 * Applies server packets. Type 11 delivers stage and map data (subType 1) or a single task
	 * (subType 2). Type 12 reconciles another player's state with the nearby and party lists. Type
	 * 80 batches visibility and position changes for NPCs, monsters and gates.
	 */
	public static void handlePacket(Packet p) {
		switch (p.type) {
		case 11: {
			ByteArrayInputStream bais = null;
			short mapId = p.readShort();
			short subType = p.readShort();
			try {
				switch (subType) {
				case 1: {
					byte[] stageData;
					// Cached stage bytes are reused unless the server flags fresh data or none are
					// cached.
					if (!p.readBoolean() && resourceCache.isStageCached(mapId)) {
						stageData = resourceCache.getStageBytes(mapId);
					} else {
						stageData = p.readByteArray();
					}
					byte[] taskData = p.readByteArray();
					(taskManager = new TaskManager()).load(taskData);
					ScriptInterpreter script = getScriptHandler();
					synchronized (script) {
						script.callExport("parseTask", new int[] {
							ScriptInterpreter.toHandle(p)
						});
					}
					GameUtil.nextMapName = p.readString();
					// Flag 1: the map package comes from a local file named after the map and
					// channel, and the stage bytes load as a plain package of tasks.
					if (p.readByte() == 1) {
						byte[] pkgData;
						if ((pkgData = resourceCache.loadBytes(mapId + "." + GameUtil.getChannelTag())) != null) {
							loadMapPackage(bais = new ByteArrayInputStream(pkgData));
							loadPackage(bais = new ByteArrayInputStream(stageData));
						}
						break;
					}
					// Otherwise the stage bytes are cached under stage<mapId> and load as the map
					// package.
					resourceCache.store("stage" + mapId, 0, 0, stageData);
					loadMapPackage(bais = new ByteArrayInputStream(stageData));
					break;
				}

				case 2: {
					byte[] etfData = p.readByteArray();
					EtfFile task = EtfFile.parse(bais = new ByteArrayInputStream(etfData));
					// A task already held is not added twice. Tasks below TaskManager.taskIdLimit
					// also produce a mission message.
					if (!taskManager.hasTask(task.taskId, true)) {
						taskManager.addTask(task);
					}
					if (task.taskId < TaskManager.taskIdLimit) {
						String message = task.moduleName;
						ScriptInterpreter script = getScriptHandler();
						synchronized (script) {
							script.callExport("addMissionMsgs", new int[] {
								ScriptInterpreter.toHandle(message)
							});
						}
						EtfFile.sendMessageEvent("接受任务:" + task.moduleName, (byte) 3);
					}
					break;
				}

				default:
					break;
				}
			} catch (Throwable t) {
			} finally {
				if (bais != null) {
					try {
						bais.close();
					} catch (Exception ex) {}
				}
			}
			break;
		}

		case 12: {
			NetPlayerSprite incoming = new NetPlayerSprite(p);
			if (incoming.playerId != player.playerId) {
				NetPlayerSprite nearby;
				// Mode -1 from the server means unchanged, so the known mode is kept.
				if ((nearby = findNearbyPlayer(incoming.playerId)) != null && incoming.mode == -1) {
					incoming.mode = nearby.mode;
				}
				NetPlayerSprite member = null;
				if (partyActive) {
					member = findPartyMember(incoming.playerId);
				}
				// Party members keep their local mode and visibility. Their nearby copy is
				// replaced (action 3) or moved (action 1), or one is added (action 4), and moveOk
				// also replaces the party entry (action 5).
				if (member != null) {
					incoming.mode = member.mode;
					incoming.following = member.following;
					if (nearby != null) {
						if (incoming.active) {
							applyPartyAction(incoming, nearby, (byte) 3);
						} else if (incoming.mapKey == currentMapKey) {
							applyPartyAction(incoming, nearby, (byte) 1);
						}
					} else {
						applyPartyAction(incoming, nearby, (byte) 4);
					}
					if (incoming.active) {
						applyPartyAction(incoming, member, (byte) 5);
					}
					if (incoming.mapKey == currentMapKey) {
						if (incoming.mode == 1 || !incoming.following) {
							incoming.addPathPoint(incoming.x, incoming.y);
						}
						if (member.mapKey != incoming.mapKey) {
							setMemberPosition(member, incoming.mapKey, incoming.x, incoming.y);
						}
					} else {
						// If the leader moved to another map while this client follows it, the
						// visible members follow and a goto-map event is raised.
						if (incoming.mapKey != -1 && followMode == 1 && incoming.mode == 1) {
							incoming.path = null;
							moveSelectedMembers(incoming.mapKey, incoming.x, incoming.y);
							EtfFile.sendGotoMapEvent(incoming.mapKey, incoming.x, incoming.y, false);
						}
						setMemberPosition(member, incoming.mapKey, incoming.x, incoming.y);
					}
				} else if (incoming.mapKey == currentMapKey) {
					if (nearby != null) {
						if (incoming.active) {
							applyPartyAction(incoming, nearby, (byte) 3);
						} else {
							applyPartyAction(incoming, nearby, (byte) 1);
						}
					} else if (nearbyPlayers.size() < 8) {
						applyPartyAction(incoming, nearby, (byte) 4);
					}
				} else {
					removeNearbyPlayer(incoming.playerId);
				}
			}
			incoming.release();
			break;
		}

		case 80: {
			short batch = p.readShort();
			for (int i = 0; i < batch; i++) {
				boolean state = p.readByte() == 1;
				int head;
				// Bits 13-15 of the head id give the kind: 0 NPC, 1 monster, 2 gate.
				byte kind = (byte) ((head = p.readInt()) >> 13 & 7);
				int tail;
				// The tail packs pixel x in the high 16 bits and y in the low 16. Example:
				// 0x00A00140 gives x 160 and y 320. Zero coordinates leave the position unchanged.
				int x = (tail = p.readInt()) >> 16 & 0xffff;
				int y = tail & 0xffff;
				switch (kind) {
				case 0: {
					NpcSprite npc;
					if ((npc = getNpc(head)) != null) {
						npc.enabled = state;
					}
					if (x > 0 && y > 0 && npc != null) {
						npc.tileX = x / tileWidth;
						npc.tileY = y / tileHeight;
					}
					break;
				}

				case 1: {
					MonsterSprite monster = null;
					for (int j = 0; j < monsters.size(); j++) {
						if (getMonster(j).spawnKey == head) {
							monster = getMonster(j);
							break;
						}
					}
					if (x > 0 && y > 0 && monster != null) {
						monster.x = (short) x;
						monster.y = (short) y;
						monster.tileX = (byte) (x / tileWidth);
						monster.tileY = (byte) (y / tileHeight);
					}
					// Spawned monsters switch state directly. Others that turn on get a -2 timer,
					// and updateMonsterTimers brings them back where the server put them.
					if (monster != null && monster.hasSpawned) {
						monster.setActive(state);
						break;
					}
					if (monster != null && state) {
						monsterRespawnTimers.put(new Integer(monster.spawnKey), new Integer(-2));
					}
					break;
				}

				case 2:
					for (int j = 0; j < gates.length; j++) {
						if (gates[j][0] == head) {
							gates[j][6] = state ? 1 : 0;
							if (x > 0 && y > 0) {
								gates[j][1] = x / tileWidth;
								gates[j][2] = y / tileHeight;
							}
						}
					}
					break;

				default:
					break;
				}
			}
			return;
		}

		default:
			break;
		}
	}

	/**
	 * Releases the player's pet as well as the sprite itself.
	 */
	private static void removeNearbyPlayer(int playerId) {
		NetPlayerSprite member;
		if ((member = findNearbyPlayer(playerId)) != null) {
			if (member.pet != null) {
				member.pet.release();
			}
			member.release();
		}
		nearbyPlayers.removeElement(member);
	}

	/**
	 * Action codes: 1 walks the existing sprite to the new position; 2 teleports it; 3 replaces a
	 * nearby entry with the new sprite, started from the old spot so it walks on; 4 adds a nearby
	 * player; 5 replaces a party entry, putting a leader (mode 1) first; 6 appends to the party.
	 */
	private static void applyPartyAction(NetPlayerSprite p, NetPlayerSprite existing, byte action) {
		switch (action) {
		case 1:
			existing.addPathPoint(p.x, p.y);
			return;

		case 2:
			existing.mapKey = p.mapKey;
			existing.x = p.x;
			existing.y = p.y;
			existing.path = null;
			return;

		case 3: {
			short oldX = p.x;
			short oldY = p.y;
			p.x = existing.x;
			p.y = existing.y;
			p.direction = existing.direction;
			p.addPathPoint(oldX, oldY);
			if (p.faceId != existing.faceId) {
				p.animate = null;
			}
			removeNearbyPlayer(existing.playerId);
			nearbyPlayers.addElement(p);
			p.retain();
			return;
		}

		case 4:
			nearbyPlayers.addElement(p);
			p.retain();
			return;

		case 5: {
			short oldX = p.x;
			short oldY = p.y;
			p.x = existing.x;
			p.y = existing.y;
			p.addPathPoint(oldX, oldY);
			removePartyMember(existing.playerId);
			if (p.mode == 1) {
				Vector newMembers = new Vector();
				newMembers.addElement(p);
				for (int i = 0; i < partyMembers.size(); i++) {
					newMembers.addElement(partyMembers.elementAt(i));
				}
				partyMembers = newMembers;
			} else {
				partyMembers.addElement(p);
			}
			p.retain();
			return;
		}

		case 6:
			partyMembers.addElement(p);
			p.retain();
			break;

		default:
			break;
		}
	}

	public static int requestPlayerInfo(short playerId) {
		Packet p = new Packet((byte) 11);
		try {
			p.writeString(GameUtil.getDeviceModel());
			p.writeShort((short) -1);
			p.writeShort((short) 2);
			p.writeShort(playerId);
			p.finish();
			GameUtil.sendPacket(p);
			return p.packetId;
		} catch (IOException ioe) {
			return -1;
		}
	}

	/**
	 * Sends the current clock as 8 big-endian bytes in a type -79 packet without acknowledgement.
	 */
	private static int sendTimeSync() {
		long now = GameUtil.getTimeMillis();
		byte[] buf;
		(buf = new byte[8])[0] = (byte) (now >> 56);
		buf[1] = (byte) (now >> 48);
		buf[2] = (byte) (now >> 40);
		buf[3] = (byte) (now >> 32);
		buf[4] = (byte) (now >> 24);
		buf[5] = (byte) (now >> 16);
		buf[6] = (byte) (now >> 8);
		buf[7] = (byte) now;
		Packet p;
		(p = new Packet((byte) -79)).needsAck = false;
		try {
			p.writeByteArray(buf);
			p.finish();
			GameUtil.sendPacket(p);
			return p.packetId;
		} catch (IOException ioe) {
			return -1;
		}
	}

	/**
	 * Records the current pixel position and map as the last synced values, which the drift check
	 * in run compares against. It then sends the sync coordinates.
	 */
	public static int sendMoveSync() {
		msSinceSync = 0;
		player.syncedX = player.x;
		player.syncedY = player.y;
		player.syncedMapKey = currentMapKey;
		return sendMove(currentMapKey, player.getX(), player.getY(), true);
	}

	private static int sendMove(short mapKeyArg, short x, short y, boolean flag) {
		Packet p = new Packet((byte) 12);
		try {
			p.writeShort(mapKeyArg);
			p.writeShort(x);
			p.writeShort(y);
			p.writeBoolean(true);
			p.finish();
			p.needsAck = false;
			GameUtil.sendPacket(p);
			return p.packetId;
		} catch (IOException ioe) {
			return -1;
		}
	}

	/**
	 * XORs the range as big-endian 16-bit words. An odd last byte counts as a low byte. Example:
	 * {1,2,3,4} gives seed ^ 0x0102 ^ 0x0304, and {1,2,3} gives seed ^ 0x0102 ^ 0x0003. Null data
	 * returns the seed.
	 */
	public static short computeChecksum(byte[] data, short seed, int offset, int length) {
		if (data != null) {
			int i;
			for (i = offset; i < offset + length - 2; i += 2) {
				seed ^= (short) ((data[i] & 0xff) << 8 | data[i + 1] & 0xff);
			}
			short last;
			if (i == offset + length - 2) {
				last = (short) ((data[i] & 0xff) << 8 | data[i + 1] & 0xff);
			} else {
				last = (short) (0 | data[i] & 0xff);
			}
			seed ^= last;
		}
		return seed;
	}

	public static NpcSprite getNpc(int templateId) {
		NpcSprite npc;
		if ((npc = (NpcSprite) npcIndex.get(new Integer(templateId))) != null) return npc;
		return null;
	}

	/**
	 * Widens the NPC box by the player's tolerance on every side. Example: tolerance 4 adds 4 px
	 * left and top and 8 to width and height.
	 */
	public static int[] getNpcBounds(NpcSprite npc) {
		int[] bounds = npc.getBounds();
		int tol = player.speed;
		bounds[0] -= tol;
		bounds[1] -= tol;
		bounds[2] += tol << 1;
		bounds[3] += tol << 1;
		return bounds;
	}

	public static void setNpcAnim(int id, byte animType) {
		NpcSprite npc;
		if ((npc = getNpc(id)) != null) {
			npc.setAnimType(animType);
		}
	}

	public static boolean isNpcTargeted(int npcId) {
		if (targetNpcId == npcId) return true;
		return false;
	}

	/**
	 * The NPC must exist, be visible and be on screen. With checkArrow false it is true only on
	 * the frame the player first overlaps (the previous box did not). With true, any overlap
	 * counts. An overlap by the current box alone also clears the fire target.
	 */
	private static boolean canTouchNpc(int templateId, boolean checkArrow) {
		NpcSprite npc;
		if ((npc = getNpc(templateId)) == null || !npc.enabled || npc.state == 0) return false;
		int[] bounds = getNpcBounds(npc);
		int[] playerBounds = player.getPrevBounds();
		int x0 = bounds[0];
		int y0 = bounds[1];
		int x1 = bounds[2];
		int y1 = bounds[3];
		int px0 = playerBounds[0];
		int py0 = playerBounds[1];
		int px1 = playerBounds[2];
		int py1 = playerBounds[3];
		if (rectsOverlap(x0, y0, x1, y1, px0, py0, px1, py1) && !checkArrow) return false;
		if (rectsOverlap(x0, y0, x1, y1, px0, py0, px1, py1)) return true;
		int[] curBounds;
		if (rectsOverlap(x0, y0, x1, y1, (curBounds = player.getBounds())[0], curBounds[1], curBounds[2], curBounds[3])) {
			NetPlayerSprite.targetId = -1;
			return true;
		}
		return false;
	}

	/**
	 * Sends a resource confirm event for a gate on screen only on the frame the player's box first
	 * overlaps it.
	 */
	private static void checkGateTriggers() {
		if (renderCommands == null) return;
		Enumeration keys = renderIndex.keys();
		while (keys.hasMoreElements()) {
			short k = ((Short) keys.nextElement()).shortValue();
			switch ((byte) (k / 5000)) {
			case 4: {
				short idx = ((Short) renderIndex.get(new Short(k))).shortValue();
				int[] gateBounds = getGateBounds(idx);
				int[] prevBounds = player.getPrevBounds();
				int[] curBounds;
				// only fire when the player has just stepped onto the gate
				if (!rectsOverlap(gateBounds[0], gateBounds[1], gateBounds[2], gateBounds[3], prevBounds[0], prevBounds[1], prevBounds[2], prevBounds[3]) && rectsOverlap(gateBounds[0], gateBounds[1], gateBounds[2], gateBounds[3], (curBounds = player.getBounds())[0], curBounds[1], curBounds[2], curBounds[3])) {
					int[] gate = gates[idx];
					int[] triggerBounds = getGateBounds(idx);
					ScriptInterpreter script = getScriptHandler();
					synchronized (script) {
						script.callExport("createResourceConfirmEvent", new int[] {
							ScriptInterpreter.toHandle(gate), ScriptInterpreter.toHandle(triggerBounds)
						});
					}
				}
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Maps a gate kind to its two-frame slot in the resource image. Kinds other than 3, 4 and 7
	 * share slot 0.
	 */
	private static int gateKindToSlot(int kind) {
		switch (kind) {
		case 3:
			return 1;

		case 4:
			return 2;

		case 5:
			return 0;

		case 7:
			return 3;

		default:
			return 0;
		}
	}

	/**
	 * The trigger area is an 8 px strip at the bottom of the gate tile, as wide as the gate frame
	 * and centred. It is widened by the tolerance on every side, or three times the tolerance for
	 * kind 7. Example: tolerance 4 on kind 3 makes it 16 px taller.
	 */
	public static int[] getGateBounds(int gateIdx) {
		int[] gate = gates[gateIdx];
		int[] bounds = new int[4];
		int margin = player.speed;
		if (gate[4] == 7) {
			margin *= 3;
		}
		int frame = gateKindToSlot(gate[4]) << 1;
		int w = UiRenderer.resImage.getFrameHeight(frame);
		bounds[0] = gate[1] * tileWidth + tileWidth / 2 - w / 2;
		bounds[1] = (gate[2] + 1) * tileHeight - 8;
		bounds[2] = w;
		bounds[3] = 8;
		bounds[0] -= margin;
		bounds[1] -= margin;
		bounds[2] += margin << 1;
		bounds[3] += margin << 1;
		return bounds;
	}

	/**
	 * Hands every task of the task list, in its order, to the script's list of unfinished tasks
	 * (host call 12310).
	 */
	public static void refreshTasks() {
		for (int row = 0; row < taskManager.size(); row++) {
			EtfFile task = taskManager.taskAt(row);
			addTaskUnfinished(task.taskId, task.moduleName, false);
		}
	}

	public static void addTaskUnfinished(int taskId, String taskName, boolean isComplete) {
		ScriptInterpreter script = getScriptHandler();
		synchronized (script) {
			script.callExport("addTaskAsUnFinish", new int[] {
				taskId, ScriptInterpreter.toHandle(taskName), isComplete ? 1 : 0
			});
		}
	}

	private static SpriteFrames getSprite(String path) {
		return (SpriteFrames) resources.get(path);
	}

	public static void setNpcImage(short imageKey, SpriteFrames s) {
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].facing == imageKey) {
				npcs[i].setFrameSet(s);
			}
		}
	}

	public static void setMonsterImage(short imageKey, SpriteFrames s) {
		for (int i = 0; i < monsters.size(); i++) {
			MonsterSprite monster;
			if ((monster = getMonster(i)).slotIndex == imageKey) {
				monster.setFrameSet(s);
			}
		}
	}

	/**
	 * Returns the cached sprite. Otherwise it asks for it (unless spritePrefetchOff) and returns the
	 * placeholder for the type, which is null for unknown types.
	 */
	public static SpriteFrames getSpriteFor(short type, short key) {
		SpriteFrames sf;
		if ((sf = resourceCache.getItemById(type, key)) != null) return sf;
		if (!spritePrefetchOff) {
			resourceCache.prefetch(type, key);
		}
		switch (type) {
		case 1:
			return UiRenderer.defaultNpcImage;

		case 2:
			return UiRenderer.defaultArmyImage;

		case 3:
			return UiRenderer.defaultMonsterImage;

		case 4:
			return UiRenderer.defaultItemNpcImage;

		default:
			return null;
		}
	}

	/**
	 * Overlap test on x, y, width, height with exclusive right and bottom edges, so touching boxes
	 * do not overlap. Example: (0,0,10,10) and (10,0,5,5) give max left 10 and min right 10, so
	 * false.
	 */
	public static boolean rectsOverlap(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
		if ((x0 > x1 ? x0 : x1) >= (x0 + w0 < x1 + w1 ? x0 + w0 : x1 + w1)) return false;
		if ((y0 > y1 ? y0 : y1) >= (y0 + h0 < y1 + h1 ? y0 + h0 : y1 + h1)) return false;
		return true;
	}

	// shell sort of 4-short render commands by depth, then by x
	private void sortRenderCommands(short[] arr, int count) {
		int gapIdx;
		// The first gap is the largest from index 7 upward that stays at most a ninth of the count
		// (but never below index 7), then the sort works down to gap 1.
		for (gapIdx = 7; gapIdx < 17 && shellGaps[gapIdx] <= count / 9; gapIdx++) {}
		for (; gapIdx >= 0; gapIdx--) {
			int gap = shellGaps[gapIdx];
			for (int i = gap; i < count; i++) {
				int base = i << 2;
				short[] temp = new short[] {
					arr[base], arr[base + 1], arr[base + 2], arr[base + 3]
				};
				int j;
				for (j = i - gap; j >= 0; j -= gap) {
					short[] other = new short[] {
						arr[j << 2], arr[(j << 2) + 1], arr[(j << 2) + 2]
					};
					// Sorts by depth, lower first so nearer objects draw later. Ties compare
					// sortPriority.
					if ((other[2] == temp[2] ? sortPriority(other) - sortPriority(temp) : other[2] - temp[2]) <= 0) {
						break;
					}
					int dst = j + gap << 2;
					int src = j << 2;
					arr[dst] = arr[src];
					arr[dst + 1] = arr[src + 1];
					arr[dst + 2] = arr[src + 2];
					arr[dst + 3] = arr[src + 3];
				}
				int dst = j + gap << 2;
				arr[dst] = temp[0];
				arr[dst + 1] = temp[1];
				arr[dst + 2] = temp[2];
				arr[dst + 3] = temp[3];
			}
		}
	}

	/**
	 * Returns false when bit 0x80 is set in the frame's flags; every caller treats false as a
	 * solid tile. Negative frames return true.
	 */
	private static boolean isTilePassable(byte tileId, int frameIdx) {
		if (frameIdx < 0) return true;
		SpriteFrames sf;
		if (((sf = tileSprites[tileId]).frameFlags[frameIdx] & 0x80) != 0) return false;
		return true;
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, int fontColor) {
		drawTextStyled(g, text, x, y, anchor, fontColor, 0, false);
	}

	/**
	 * Style 2 draws shadowed text and style 3 plain text. Any other style, or forceSimple, draws
	 * the text in the outline colour at four offsets and then in the main colour at x + 1.
	 */
	public static void drawTextStyled(Graphics g, String text, int x, int y, int anchor, int fontColor, int outlineColor, boolean forceSimple) {
		if (textStyle == 2 && !forceSimple) {
			GameUtil.drawShadowedText(g, text, x, y, anchor, fontColor);
			return;
		}
		if (textStyle == 3 && !forceSimple) {
			g.setColor(fontColor);
			g.drawString(text, x, y, anchor);
			return;
		}
		g.setColor(outlineColor);
		g.drawString(text, x, y, anchor);
		g.drawString(text, x + 2, y, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(fontColor);
		g.drawString(text, x + 1, y, anchor);
	}

	/**
	 * Draws a speech bubble. Called with null Graphics, it instead releases the images named in
	 * the text's tags. Marked-up text is laid out within maxWidth minus the padding, the lines are
	 * measured, and the rounded box is drawn below the point (tailUp) or above it. A tail runs to
	 * tipX, tipY, and then the text and image nodes are drawn.
	 */
	public static void drawCallout(Graphics g, String text, int x, int y, int maxWidth, boolean tailUp, int tipX, int tipY, int textColor, int fillColor, int borderColor, int padding, int radius) {
		if (g == null) {
			// release images referenced by #f...# tags
			int end;
			// Only tags with three comma-separated parts name an image, and the first part is the
			// cache key removed.
			for (int start = text.indexOf("#f"); start >= 0 && (end = text.indexOf(35, start + 2)) >= 0; start = text.indexOf("#f", end)) {
				String tag = text.substring(start + 2, end);
				String[] parts;
				if ((parts = TextRenderer.wrapTextWithBreaks(tag, 10000, TextRenderer.smallFont, ",")) != null && parts.length == 3) {
					UiRenderer.imageCache.remove(parts[0]);
				}
			}
			return;
		}
		int maxLineWidth = 0;
		int height = padding << 1;
		Vector nodes;
		int size = (nodes = TextRenderer.layoutMarkupText(text, maxWidth - height, TextRenderer.smallFont)).size();
		int line = 0;
		int lineHeight = 0;
		int lineWidth = 0;
		for (int i = 0; i < size; i++) {
			Object[] node;
			int nodeLine;
			if ((nodeLine = ((Integer) (node = (Object[]) nodes.elementAt(i))[0]).intValue()) != line) {
				height += lineHeight;
				line = nodeLine;
				lineHeight = 0;
				if (maxLineWidth < lineWidth) {
					maxLineWidth = lineWidth;
				}
				lineWidth = 0;
			}
			// Nine-element nodes are images, with height at [7], width at [8], sprite at [4],
			// frame at [6] and x at [3]. Other nodes are text, with colour at [1] (or null) and
			// text at [2].
			if (node.length == 9) {
				if (lineHeight < ((Integer) node[7]).intValue()) {
					lineHeight = ((Integer) node[7]).intValue();
				}
				lineWidth += ((Integer) node[8]).intValue();
			} else {
				String part = (String) node[2];
				if (lineHeight < TextRenderer.fontHeight) {
					lineHeight = TextRenderer.fontHeight;
				}
				lineWidth += TextRenderer.smallFont.stringWidth(part);
			}
		}
		int boxHeight = height + lineHeight;
		if (maxLineWidth < lineWidth) {
			maxLineWidth = lineWidth;
		}
		int boxWidth = maxLineWidth + (padding << 1);
		if (!tailUp) {
			y = y - (padding << 1) - boxHeight;
		}
		g.setColor(fillColor);
		g.fillRoundRect(x, y, boxWidth, boxHeight, radius, radius);
		g.setColor(borderColor);
		g.drawRoundRect(x, y, boxWidth, boxHeight, radius, radius);
		// The tail is 16 px wide or narrower to fit inside the padding, and it is pulled inside
		// the box near tipX.
		int tailWidth = 16;
		if (16 > boxWidth - (padding << 1)) {
			tailWidth = boxWidth - (padding << 1);
		}
		int tailLeft;
		int tailRight = (tailLeft = tipX - (tailWidth >> 1)) + (tailWidth >> 1);
		boolean leftSide = false;
		if (tailLeft < x + padding) {
			tailRight = (tailLeft = x + padding) + tailWidth;
			leftSide = true;
		} else if (tipX > x + boxWidth - padding) {
			tailRight = (tailLeft = x + boxWidth - padding - tailWidth) + tailWidth;
		} else if (tipX < x + (boxWidth >> 1)) {
			leftSide = true;
			tailLeft = tipX;
			tailRight = tipX + (tailWidth >> 1);
		}
		if (tailUp) {
			g.setColor(fillColor);
			g.fillTriangle(tailLeft, y, tipX, tipY, tailRight, y);
			if (leftSide) {
				g.drawLine(tailLeft - 1, y, tailRight, y);
				g.setColor(borderColor);
				g.drawLine(tipX, tipY, tailLeft, y - 2);
				g.drawLine(tailLeft - 1, y - 1, tailLeft - 1, y - 1);
				g.drawLine(tipX, tipY, tailRight, y - 1);
			} else {
				g.drawLine(tailLeft, y, tailRight + 1, y);
				g.drawLine(tailRight, y - 1, tailRight, y - 1);
				g.setColor(borderColor);
				g.drawLine(tipX, tipY, tailLeft, y - 1);
				g.drawLine(tailRight + 1, y - 1, tailRight + 1, y - 1);
				g.drawLine(tipX, tipY, tailRight, y - 2);
			}
		} else {
			int bottom = y + boxHeight;
			g.setColor(fillColor);
			g.fillTriangle(tailLeft, bottom, tipX, tipY, tailRight, bottom);
			if (leftSide) {
				g.drawLine(tailLeft - 1, bottom, tailRight, bottom);
				g.setColor(borderColor);
				g.drawLine(tipX, tipY, tailLeft, bottom + 2);
				g.drawLine(tailLeft - 1, bottom + 1, tailLeft - 1, bottom + 1);
				g.drawLine(tipX, tipY, tailRight, bottom + 1);
			} else {
				g.drawLine(tailLeft, bottom, tailRight + 1, bottom);
				g.drawLine(tailRight, bottom + 1, tailRight, bottom + 1);
				g.setColor(borderColor);
				g.drawLine(tipX, tipY, tailLeft, bottom + 1);
				g.drawLine(tailRight + 1, bottom + 1, tailRight + 1, bottom + 1);
				g.drawLine(tipX, tipY, tailRight, bottom + 2);
			}
		}
		g.setColor(textColor);
		int textX = x + padding;
		int textY = y + padding;
		int curLine = 0;
		int curHeight = 0;
		for (int i = 0; i < size; i++) {
			Object[] node;
			int nodeLine;
			if ((nodeLine = ((Integer) (node = (Object[]) nodes.elementAt(i))[0]).intValue()) != curLine) {
				textY += curHeight;
				curLine = nodeLine;
				curHeight = 0;
			}
			if (node.length == 9) {
				if (curHeight < ((Integer) node[7]).intValue()) {
					curHeight = ((Integer) node[7]).intValue();
				}
				SpriteFrames icon = (SpriteFrames) node[4];
				icon.drawFrame(g, ((Integer) node[6]).intValue(), textX + ((Integer) node[3]).intValue(), textY);
			} else {
				if (curHeight < TextRenderer.fontHeight) {
					curHeight = TextRenderer.fontHeight;
				}
				if (node[1] != null) {
					g.setColor(((Integer) node[1]).intValue());
				} else {
					g.setColor(textColor);
				}
				g.drawString((String) node[2], textX + ((Integer) node[3]).intValue(), textY, 0);
			}
		}
	}

	/**
	 * abs(nextInt % 101), a value from 0 to 100.
	 */
	public static int randomOffset(int from, int to) {
		int roll;
		if ((roll = rng.nextInt() % 101) < 0) {
			roll = -roll;
		}
		return roll + 0;
	}

	/**
	 * Makes the next paintCached draw the scene again.
	 */
	public static void resetView() {
		offscreenRendered = false;
	}

	/**
	 * Draws the map and objects into the offscreen image once, dims it with a translucent fill,
	 * and reuses that image until offscreenRendered is reset.
	 */
	public final void paintCached(Graphics g) {
		g.setFont(GameUtil.font);
		if (offscreenImage != null) {
			if (!offscreenRendered) {
				drawTiles(offscreenGraphics);
				Graphics g2 = offscreenImage.getGraphics();
				refreshVisibleObjects();
				drawRenderCommands(g2);
				UiRenderer.fillTranslucentRect(g2, -2147404905, 0, 0, offscreenW, offscreenH);
				offscreenRendered = true;
			}
			g.drawImage(offscreenImage, offsetX, offsetY, 0);
			return;
		}
		drawBackground(g);
	}

	public static void drawFramedPanel(Graphics g, int x, int y, int w, int h, int tlColor, int topColor, int btColor, int brColor) {
		g.setColor(tlColor);
		g.drawLine(x, y, x + w, y);
		g.setColor(topColor);
		g.drawRect(x, y + 1, w, h - 5);
		g.setColor(btColor);
		g.drawLine(x, y + h - 3, x + w, y + h - 3);
		g.setColor(brColor);
		g.fillRect(x + 1, y + 1, w - 1, h - 5);
	}

	/**
	 * Opens the battle screen if needed, hides it, takes its script engine and sets battleMode,
	 * which stops world updates and world drawing.
	 */
	public static void enterBattle() {
		Screen battleScreen;
		if ((battleScreen = ScreenManager.findScreen("game_battle")) == null) {
			ScreenManager.open("game_battle", true);
			battleScreen = ScreenManager.findScreen("game_battle");
		}
		battleScreen.visible = false;
		battleScript = battleScreen.engine;
		battleMode = 1;
	}

	/**
	 * A script's own state (host call 12308), held in battleMode as a battle is: any state but -1
	 * stops the world's updates and drawing, and 12311 reads it back.
	 */
	public static void enterState(int state) {
		battleMode = state;
	}

	/**
	 * Back on the map (-1), if the game is in this state (host call 12309).
	 */
	public static void leaveState(int state) {
		if (battleMode == state) battleMode = -1;
	}

	public static void leaveBattle() {
		Screen battleScreen;
		if ((battleScreen = ScreenManager.findScreen("game_battle")) != null) {
			battleScreen.visible = true;
		}
		battleMode = -1;
		battleScript = null;
		imageCache.clearLoadedImages();
	}

	/**
	 * Drops the offscreen buffer. It sends the death-and-respawn event when forced or when the
	 * player is dead with no death pending, recalculates attributes and leaves battle.
	 */
	public static void returnToSpawn(boolean force) {
		offscreenImage = null;
		offscreenRendered = false;
		if (player != null) {
			if (player.isDead() && !deathPending || force) {
				EtfFile.sendDieConfirmEvent(2, (short) (mapGroup << 4 | mapRegion & 0xf), mapX, mapY, "你已死亡, 稍后传送回复活点...");
			}
			PlayerSprite.recalcAttributes();
		}
		deathPending = false;
		leaveBattle();
	}

	/**
	 * Type 1 deactivates the monster. A monster that has not spawned gets a respawn timer of
	 * respawnDelay * 1000 ms (example: 30 gives 30000). Both paths set the player cooldown and then
	 * return to spawn.
	 */
	public static void handleSceneEvent(byte type, int targetId, boolean respawn) {
		if (type == 1) {
			if (!deathPending) {
				for (int i = 0; i < monsters.size(); i++) {
					if (getMonster(i).spawnKey == targetId) {
						getMonster(i).setActive(false);
						if (!getMonster(i).hasSpawned) {
							monsterRespawnTimers.put(new Integer(getMonster(i).spawnKey), new Integer(getMonster(i).respawnDelay * 1000));
							break;
						}
					}
				}
				player.cooldown = 3000;
			}
		} else {
			player.cooldown = 5000;
		}
		returnToSpawn(respawn);
	}

	protected final void hideNotify() {}

	protected final void showNotify() {
		if (scriptInterpreter != null) {
			synchronized (scriptInterpreter) {
				scriptInterpreter.callExport("handleResumeApp", new int[0]);
			}
		}
	}

	/**
	 * Handles a stuck-player request. Off-map positions and cases with no free spot nearby send
	 * the respawn message. A free spot under a moving player reports the current tile. Otherwise
	 * the corners of rings 1 to 4 tiles out are searched for a spot with room to move.
	 */
	public static void showStatusInfo() {
		if (player == null || currentMapKey <= 0) return;
		String status = "正在计算位置，请稍候......";
		if (player.getTileX() > mapCols || player.getTileY() > mapRows || player.x < 0 || player.y < 0) {
			sendStatusMessage(status);
			return;
		}
		if (hasRoomAt(player.x, player.y)) {
			if (player.path != null) {
				EtfFile.sendDieConfirmEvent(4, currentMapKey, player.getTileX(), player.getTileY(), status);
				return;
			}
			EtfFile.sendMessageEvent("您没有卡死", (byte) 1);
			return;
		}
		boolean found = false;
		short cx = player.getTileX();
		short cy = player.getTileY();
		int tx = cx;
		int ty = cy;
		for (int radius = 1; radius < 5; radius++) {
			for (tx = cx - radius; tx <= cx + radius; tx++) {
				for (ty = cy - radius; ty <= cy + radius; ty++) {
					// Only cells whose x and y offsets both equal the radius are tested, which are
					// the four corners of each ring.
					if (Math.abs(tx - cx) >= radius && Math.abs(ty - cy) >= radius && hasRoomAt(tx * tileWidth, ty * tileHeight)) {
						found = true;
						break;
					}
				}
				if (found) break;
			}
			if (found) break;
		}
		if (found) {
			EtfFile.sendDieConfirmEvent(4, currentMapKey, tx, ty, status);
			return;
		}
		sendStatusMessage(status);
	}

	public static void sendStatusMessage(String message) {
		EtfFile.sendDieConfirmEvent(4, (short) (mapGroup << 4 | mapRegion & 0xf), mapX, mapY, message);
	}

	/**
	 * Tests a tile-sized box with its bottom at y in all four directions, shifting it up or left
	 * by the tolerance for directions 1 and 2. It returns true as soon as resolveCollision allows
	 * more than 1 px of movement in any direction.
	 */
	private static boolean hasRoomAt(int x, int y) {
		boolean hasRoom = false;
		for (int dir = 0; dir <= 3; dir++) {
			int dx = 0;
			int dy = 0;
			switch (dir) {
			case 1:
				dx = 0;
				dy = -player.speed;
				break;

			case 2:
				dx = -player.speed;
				dy = 0;
				break;

			default:
				break;
			}
			if (instance.resolveCollision(dx + x, dy + y - tileHeight, tileWidth, tileHeight, dir, player.speed, x, y - tileHeight) > 1) {
				hasRoom = true;
				break;
			}
		}
		return hasRoom;
	}

	/**
	 * The cell at a map position in pixels (host call 18017): its tile byte as the collision code
	 * reads it (renderMode 0: both layers and the frame; 1: the stage.p frame) and 1 where
	 * collisionMap marks it solid, else 0. Off the map there is none.
	 */
	public static int[] getCellAt(int x, int y) {
		int col = x / tileWidth;
		int row = y / tileHeight;
		if (x < 0 || y < 0 || col >= mapCols || row >= mapRows) return null;
		byte tile = renderMode == 0 ? mapTiles[row - originY][col - originX] : mapTiles[row][col];
		return new int[] { tile & 0xff, collisionMap[row][col >> 3] >> (col & 7) & 1 };
	}

	/**
	 * What stands at a map position in pixels (host call 18018): the NPC, monster or gate (its row
	 * of gates) of the visible lists whose tile holds it, or null.
	 */
	public static Object getObjectAt(int x, int y) {
		int col = x / tileWidth;
		int row = y / tileHeight;
		Enumeration keys = renderIndex.keys();
		while (keys.hasMoreElements()) {
			short key = ((Short) keys.nextElement()).shortValue();
			short i = ((Short) renderIndex.get(new Short(key))).shortValue();
			switch ((byte) (key / 5000)) {
			case 2:
				if (npcs[i].tileX == col && npcs[i].tileY == row) return npcs[i];
				break;

			case 3:
				if (getMonster(i).tileX == col && getMonster(i).tileY == row) return getMonster(i);
				break;

			case 4:
				if (gates[i][1] == col && gates[i][2] == row) return gates[i];
				break;

			default:
				break;
			}
		}
		return null;
	}

	public static void resetShake() {
		shakeActive = false;
		shakeOffsets = null;
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * Builds one bit per tile with the same solidity rules as resolveCollision, then marks every
	 * tile covered by a map object's box. Example: 40 columns use 40 >> 3 plus 1, so 6 bytes per
	 * row.
	 */
	private static void buildCollisionMap() {
		collTileW = tileWidth;
		collTileH = tileHeight;
		collCols = mapCols;
		collisionMap = new byte[collRows = mapRows][(collCols >> 3) + 1];
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				boolean blocked = false;
				if (renderMode == 0) {
					int tileColOff = col - originX;
					int tileRowOff = row - originY;
					byte tileByte;
					int leftIdx = (((tileByte = mapTiles[tileRowOff][tileColOff]) & 0xff) >> 6) + 1;
					int rightIdx = ((tileByte & 0xff) >> 4 & 3) + 1;
					int variant;
					if ((variant = (tileByte & 0xf) - 1) >= 0) {
						leftIdx = tileRemap[leftIdx];
						rightIdx = tileRemap[rightIdx];
					}
					if (variant < 0) {
						if (!isTilePassable(defaultTileSet, 0)) {
							blocked = true;
						}
					} else if (rightIdx != leftIdx) {
						if (!isTilePassable((byte) rightIdx, variant)) {
							blocked = true;
						}
					} else if (!isTilePassable((byte) leftIdx, variant)) {
						blocked = true;
					}
				} else if (!isTilePassable((byte) (tileSprites.length - 1), mapTiles[row][col] & 0xff)) {
					blocked = true;
				}
				if (blocked) {
					int cx = col;
					int cy = row;
					for (int dy = 0; dy <= 0; dy++) {
						for (int dx = 0; dx <= 0; dx++) {
							int tx;
							int bit = (tx = cx + dx) & 7;
							collisionMap[cy + dy][tx >> 3] |= 1 << bit;
						}
					}
				}
			}
		}
		SpriteFrames npcSprites = getSprite("npc.p");
		for (int i = 0; i < mapObjects.length; i++) {
			short frame = mapObjects[i][2];
			int x;
			int y;
			int w;
			int h;
			if (npcSprites.frameBounds[frame] != null) {
				x = mapObjects[i][0] * tileWidth + npcSprites.frameBounds[frame][0];
				y = (mapObjects[i][1] + 1) * tileHeight - npcSprites.getFrameWidth(frame) + npcSprites.frameBounds[frame][1];
				w = npcSprites.frameBounds[frame][2];
				h = npcSprites.frameBounds[frame][3];
			} else {
				x = mapObjects[i][0] * tileWidth;
				y = (mapObjects[i][1] + 1) * tileHeight - npcSprites.getFrameWidth(frame) / 2;
				w = npcSprites.getFrameHeight(frame);
				h = npcSprites.getFrameWidth(frame) / 2;
			}
			int startCol = x / tileWidth;
			int startRow;
			if ((startRow = y / tileHeight) < 0) startRow = 0;
			int endCol;
			if ((endCol = (x + w - 1) / tileWidth) >= collCols) {
				endCol = collCols - 1;
			}
			int endRow;
			if ((endRow = (y + h - 1) / tileHeight) >= collRows) {
				endRow = collRows - 1;
			}
			for (int r = startRow; r <= endRow; r++) {
				for (int c = startCol; c <= endCol; c++) {
					collisionMap[r][c >> 3] |= 1 << (c & 7);
				}
			}
		}
	}

	/**
	 * Finds a route between two pixel points across the collision grid, merges straight runs,
	 * removes corners that have a clear line of sight, and returns pixel waypoints. The first and
	 * last are the exact start and end. It returns null when either end is off the grid, both are
	 * in the same tile, or the end tile is solid.
	 */
	public static Vector findPath(int startX, int startY, int endX, int endY) {
		int startCol = startX / collTileW;
		int startRow = startY / collTileH;
		int endCol = endX / collTileW;
		int endRow = endY / collTileH;
		if (startCol < 0 || startCol >= collCols || startRow < 0 || startRow >= collRows || endCol < 0 || endCol >= collCols || endRow < 0 || endRow >= collRows) return null;
		if (startCol == endCol && startRow == endRow) return null;
		if ((collisionMap[endRow][endCol >> 3] >> (endCol & 7) & 1) != 0) return null;
		short[][] dist = new short[collRows][collCols];
		int queueLen;
		// Circular double-ended queue of (rows + cols) << 4 slots. Cells pack col << 8 | row, so
		// grids must stay under 256 in each direction.
		short[] queue = new short[queueLen = collRows + collCols << 4];
		int head = 0;
		int tail = 1;
		// dist 0 means unvisited and -1 solid; the start is 1 and each step adds 2, so a cell k
		// steps away holds 2k + 1.
		dist[startRow][startCol] = 1;
		queue[0] = (short) (startCol << 8 | startRow);
		boolean found = false;
		while (head != tail) {
			int cx = queue[head] >> 8 & 0xff;
			int cy = queue[head] & 0xff;
			short cd = dist[cy][cx];
			if (++head >= queueLen) head = 0;
			if (cx == endCol && cy == endRow) {
				found = true;
				break;
			}
			for (int d = 0; d < 4; d++) {
				byte[] dir = directions[d];
				int nx = cx + dir[0];
				int ny = cy + dir[1];
				byte cost = dir[2];
				if (nx < 0 || nx >= collCols || ny < 0 || ny >= collRows) continue;
				// Reaching the end tile stops the search at once.
				if (nx == endCol && ny == endRow) {
					dist[ny][nx] = (short) (cd + cost);
					found = true;
					break;
				}
				short nd;
				if ((nd = dist[ny][nx]) != 0 && nd <= cd + cost) continue;
				if (nd == 0 && (collisionMap[ny][nx >> 3] >> (nx & 7) & 1) != 0) {
					dist[ny][nx] = -1;
					continue;
				}
				dist[ny][nx] = (short) (cd + cost);
				// steps toward the target go to the front of the queue
				if ((ny - cy) * (endRow - cy) < 0 || (nx - cx) * (endCol - cx) < 0) {
					queue[tail] = (short) (nx << 8 | ny);
					if (++tail >= queueLen) tail = 0;
					continue;
				}
				// Steps not moving away from the target are pushed in front of head, so they are
				// expanded next.
				if (--head < 0) head = queueLen - 1;
				queue[head] = (short) (nx << 8 | ny);
			}
			if (found) break;
		}
		if (!found) return null;
		// Walks back from the end through neighbours with smaller positive distances, filling the
		// path from the back. The unused front slots are trimmed off afterwards.
		short cost = dist[endRow][endCol];
		short[][] path = new short[cost][2];
		int pi = cost - 1;
		while (endCol != startCol || endRow != startRow) {
			path[pi][0] = (short) endCol;
			path[pi][1] = (short) endRow;
			pi--;
			int bx = endCol;
			int by = endRow;
			for (int d = 0; d < 4; d++) {
				byte[] dir = directions[d];
				int nx = bx + dir[0];
				int ny = by + dir[1];
				if (nx < 0 || nx >= collCols || ny < 0 || ny >= collRows) continue;
				if (dist[ny][nx] <= 0 || dist[ny][nx] >= cost) continue;
				endCol = nx;
				endRow = ny;
				cost = dist[ny][nx];
			}
		}
		path[pi--] = new short[] { (short) startCol, (short) startRow };
		short[][] trimmed = new short[path.length - pi - 1][2];
		System.arraycopy(path, pi + 1, trimmed, 0, trimmed.length);
		short[][] points = trimmed;
		Vector result = null;
		if (trimmed != null) {
			result = new Vector();
			int lastDx = 0;
			int lastDy = 0;
			// Keeps only points where the step direction changes, plus the final point.
			for (int i = 0; i < points.length - 1; i++) {
				int dx = points[i][0] - points[i + 1][0];
				int dy = points[i][1] - points[i + 1][1];
				if (dx != lastDx || dy != lastDy) {
					lastDx = dx;
					lastDy = dy;
					result.addElement(points[i]);
				}
			}
			result.addElement(points[points.length - 1]);
			// While the first point can see the third in a straight line, the middle point is
			// dropped.
			while (0 < result.size() - 2) {
				short[] a0 = (short[]) result.elementAt(0);
				short[] a2 = (short[]) result.elementAt(2);
				if (!isLineClear(a0[0], a0[1], a2[0], a2[1])) break;
				result.removeElementAt(1);
			}
			// Converts tile coordinates to tile-centre pixels in place.
			for (int i = 0; i < result.size(); i++) {
				short[] point;
				(point = (short[]) result.elementAt(i))[0] = (short) (point[0] * collTileW + collTileW / 2);
				point[1] = (short) (point[1] * collTileH + collTileH / 2);
			}
		}
		short[] first;
		(first = (short[]) result.elementAt(0))[0] = (short) startX;
		first[1] = (short) startY;
		short[] last;
		(last = (short[]) result.elementAt(result.size() - 1))[0] = (short) endX;
		last[1] = (short) endY;
		return result;
	}

	/**
	 * Steps along the longer axis one tile at a time and checks the interpolated tile's collision
	 * bit. The end tile itself is not sampled.
	 */
	private static boolean isLineClear(int x0, int y0, int x1, int y1) {
		int dy = y1 - y0;
		int dx = x1 - x0;
		if (Math.abs(dy) < Math.abs(dx)) {
			int min = Math.min(x0, x1);
			int max = Math.max(x0, x1);
			for (int x = min; x < max; x++) {
				int y = dy * (x - x0) / dx + y0;
				if ((collisionMap[y][x >> 3] >> (x & 7) & 1) != 0) return false;
			}
		} else {
			int min = Math.min(y0, y1);
			int max = Math.max(y0, y1);
			for (int y = min; y < max; y++) {
				int x = dx * (y - y0) / dy + x0;
				if ((collisionMap[y][x >> 3] >> (x & 7) & 1) != 0) return false;
			}
		}
		return true;
	}

	/**
	 * Refreshes the local face, or asks the script when there is no player, and every nearby
	 * player using this face. A composite queues an empty type -3 packet.
	 */
	public static void refreshPlayerFace(int faceId, CompositeSprite composite) {
		if (player != null) {
			player.loadAnimate();
		} else {
			ScriptInterpreter script = getScriptHandler();
			synchronized (script) {
				script.callExport("Player_Change_Face2", new int[] {
					faceId
				});
			}
		}
		int size = nearbyPlayers.size();
		for (int i = 0; i < size; i++) {
			NetPlayerSprite member;
			if ((member = (NetPlayerSprite) nearbyPlayers.elementAt(i)).faceId == faceId) {
				member.loadAnimate();
			}
		}
		if (composite != null) {
			Packet p;
			(p = new Packet((byte) -3)).finish();
			GameUtil.pendingPackets.addElement(p);
		}
	}

	/**
	 * Does nothing outside battle; otherwise the script receives the battle index and a sprite
	 * handle.
	 */
	public static void updateBattleImage(short battleIndex, SpriteFrames s) {
		if (battleScript != null) {
			synchronized (battleScript) {
				battleScript.callExport("Battle_UpdateImage", new int[] {
					battleIndex, ScriptInterpreter.toHandle(s)
				});
			}
		}
	}

	/**
	 * Generic cast whose type is erased at run time, so any Throwable is thrown unchecked and the
	 * return type is never actually reached.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
