/*
 * A map monster that patrols, chases the player on sight, starts a battle at close range and walks
 * back to where the chase began. configure sets it up from spawn data: tile position, sight and
 * aggro ranges packed in one byte, a packed area rectangle, a drop table, respawn-timer state and
 * a patrol path. updateState runs a three-state machine each call and is skipped while the monster
 * is inactive. draw and render paint it and its head overlay icons, and rollDrops rolls the drop
 * table.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MonsterSprite extends BattleSprite {
    public int   spawnKey;
    public short slotIndex;
    public boolean hasSpawned;
    /**
     * Roaming area in tiles as column, row, width and height; all zeros means no limit.
     */
    private byte[] areaRect;
    public short respawnDelay;
    public byte tileX;
    public byte tileY;
    public short sightRange;
    private short aggroRange;
    /**
     * Three rows of item id and chance; rows without a supplied drop stay 0.
     */
    private short[][] dropTable;
    public int index;
    public boolean active;
    /**
     * 0 idle or patrolling, 1 chasing, 2 returning to the chase start.
     */
    private byte state;
    public int idleSpeed;
    public int chaseSpeed;
    private byte[][] frameTable;
    /**
     * Where the chase began, stored as the horizontal centre and y; the monster is put back here
     * when a battle starts.
     */
    private int chaseStartX;
    private int chaseStartY;

    /**
     * Starts idle at speed idleSpeed with animation index 3.
     */
    public MonsterSprite(DataInputStream in) {
        super((byte) 1, in);
        this.state = 0;
        this.idleSpeed = 10;
        this.chaseSpeed = 30;
        this.animateIndex = 3;
        this.speed = this.idleSpeed;
    }

    public static MonsterSprite create() {
        return new MonsterSprite(null);
    }

    public final void configure(int spawnKey, short slotIndex, boolean hasSpawned,
            boolean overrideActive, boolean active, short respawnDelay, byte tileX, byte tileY,
            byte unk, byte sightAggro, int initialState, short[] pathData,
            byte[] dropItems, short[] dropChances) {
        this.spawnKey = spawnKey;
        this.slotIndex = slotIndex;
        this.hasSpawned = hasSpawned;
        this.active = active;
        this.respawnDelay = respawnDelay;
        this.tileX = tileX;
        this.tileY = tileY;
        // The high five bits give sight and the low three give aggro, each scaled by half a tile
        // width: sightAggro 43 gives 5 and 3 half tile widths.
        this.sightRange = (byte) (sightAggro >> 3);
        this.aggroRange = (byte) (sightAggro & 7);
        this.sightRange = (short) (this.sightRange * Game.tileWidth / 2);
        this.aggroRange = (short) (this.aggroRange * Game.tileWidth / 2);
        this.setArea(initialState);

        this.dropTable = new short[3][2];
        // Each supplied drop fills one row in order.
        for (int i = dropItems.length, j = 0; j < i; j++) {
            this.dropTable[j][0] = dropItems[j];
            this.dropTable[j][1] = dropChances[j];
        }

        // A timer still above zero keeps the monster inactive; a spent timer is removed from the
        // table.
        if (Game.monsterRespawnTimers != null) {
            Integer remaining = (Integer) Game.monsterRespawnTimers.get(new Integer(spawnKey));
            if (remaining != null) {
                if (remaining.intValue() > 0) {
                    this.active = false;
                } else {
                    Game.monsterRespawnTimers.remove(new Integer(spawnKey));
                }
            }
        }

        // x is the tile's left edge and y the bottom edge of the tile.
        this.x = (short) (tileX * Game.tileWidth);
        this.y = (short) ((tileY + 1) * Game.tileHeight);

        // Each path entry is split into its high and low bytes for moveTo; a one-entry path is
        // discarded afterwards.
        int pathLen = pathData.length;
        if (pathLen != 0) {
            this.path = new Vector();
            for (int j = 0; j < pathData.length; j++) {
                this.moveTo((byte) (pathData[j] >> 8), (byte) pathData[j]);
            }
        }
        if (pathLen == 1) {
            this.path = null;
        }
        // pathMode is 0 when the path's first and last elements are equal and 1 otherwise;
        // pathIndex and pathStep both start at 1.
        if (this.path != null) {
            if (((Integer) this.path.elementAt(0)).intValue()
                    == ((Integer) this.path.elementAt(this.path.size() - 1)).intValue()) {
                this.pathMode = 0;
            } else {
                this.pathMode = 1;
            }
            this.pathIndex = 1;
            this.pathStep = 1;
        }
    }

    public final void draw(Graphics g) {
        if (this.active) {
            super.draw(g);
        }
    }

    public final void updateState() {
        if (!this.active) return;

        super.update();

        // distSq is measured before this call's movement, from the player position to the
        // monster's x and y.
        int[] playerPos = Game.player.getPosition();
        int dx = playerPos[0] - this.x;
        int dy = playerPos[1] - this.y;
        int distSq = dx * dx + dy * dy;

        // Squared distances are compared, so no square root is needed: with sightRange 48, any
        // distSq below 2304 starts the chase.
        if ((this.state == 0 || this.state == 2)
                && Game.battleMode < 0
                && Game.player.moveMode == 0
                && this.isInBounds(playerPos[0], playerPos[1])
                && this.sightRange > 0
                && distSq < this.sightRange * this.sightRange
                && !Game.spawnLocked
                && (Game.followMode != 1 || Game.partyLocked)) {
            this.state = 1;
            // The horizontal centre is stored, so every reset below subtracts half the width to
            // get x back.
            this.chaseStartX = this.x + this.width / 2;
            this.chaseStartY = this.y;
            this.speed = this.chaseSpeed;
        }

        switch (this.state) {
            case 0:
                if (this.path != null) {
                    if (this.frameTable != PlayerSprite.walkFrames) {
                        this.frameTable = PlayerSprite.walkFrames;
                    }
                    this.followPath();
                    break;
                }
                break;
            case 1:
                // Leaving the area or locked spawns ends the chase and sends the monster back at
                // idle speed.
                if (!this.isInBounds(playerPos[0], playerPos[1]) || Game.spawnLocked) {
                    this.state = 2;
                    this.speed = this.idleSpeed;
                    break;
                }
                this.moveToward(playerPos[0], playerPos[1]);
                // A battle already running after this step puts the monster straight back at its
                // start in state 0.
                if (Game.battleMode >= 0) {
                    this.state = 0;
                    this.speed = this.idleSpeed;
                    this.x = (short) (this.chaseStartX - this.width / 2);
                    this.y = (short) this.chaseStartY;
                    break;
                }
                if (distSq <= this.aggroRange * this.aggroRange
                        && Game.battleMode < 0
                        && Game.player.moveMode == 0
                        && !Game.spawnLocked
                        && (Game.followMode != 1 || Game.partyLocked)) {
                    // The battle is started with index, and the monster resets to its start
                    // position.
                    Game.requestBattle(this.index);
                    this.state = 0;
                    this.speed = this.idleSpeed;
                    this.x = (short) (this.chaseStartX - this.width / 2);
                    this.y = (short) this.chaseStartY;
                }
                break;
            case 2:
                this.moveToward(this.chaseStartX, this.chaseStartY);
                // Returning ends only when x and y equal the stored point exactly.
                if (this.x == this.chaseStartX && this.y == this.chaseStartY) {
                    this.state = 0;
                }
                break;
        }
    }

    /**
     * Converts pixels to tile column and row and tests them against the area: with areaRect 5, 3,
     * 10, 4, columns 5 to 14 and rows 3 to 6 are inside.
     */
    private boolean isInBounds(int px, int py) {
        int col = px / Game.tileWidth;
        int row = py / Game.tileHeight;
        if (this.areaRect[0] == 0 && this.areaRect[1] == 0
                && this.areaRect[2] == 0 && this.areaRect[3] == 0) {
            return true;
        }
        return col >= this.areaRect[0]
                && col < this.areaRect[0] + this.areaRect[2]
                && row >= this.areaRect[1]
                && row < this.areaRect[1] + this.areaRect[3];
    }

    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
        // Tile coordinates are recomputed from the new pixel position.
        this.tileX = (byte) (this.x / Game.tileWidth);
        this.tileY = (byte) (this.y / Game.tileHeight);
    }

    /**
     * Rolls once per row; a row yields its item when the roll is at most its chance, otherwise -1.
     */
    public final int[] rollDrops() {
        int[] result = new int[3];
        for (int i = 0; i < this.dropTable.length; i++) {
            int roll = Game.randomOffset(0, 100);
            if (roll <= this.dropTable[i][1]) {
                result[i] = this.dropTable[i][0];
            } else {
                result[i] = -1;
            }
        }
        return result;
    }

    /**
     * Rolls afresh through rollDrops and returns true when every row came back 0 or -1.
     */
    public final boolean isDropEmpty() {
        int[] items = this.rollDrops();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != 0 && items[i] != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unpacks from the top byte down: 0x05030A04 gives column 5, row 3, width 10 and height 4.
     */
    public final void setArea(int packed) {
        this.areaRect = new byte[4];
        this.areaRect[0] = (byte) (packed >>> 24);
        this.areaRect[1] = (byte) (packed >> 16);
        this.areaRect[2] = (byte) (packed >> 8);
        this.areaRect[3] = (byte) packed;
    }

    public final void onDirectionChange() {
        // no-op
    }

    public final void setActive(boolean active) {
        this.active = active;
        // Any chase speed is dropped back to idleSpeed.
        this.speed = this.idleSpeed;
    }

    public final void savePosition(boolean force) {
        // Skips the script call unless the view moved or force is set.
        if (this.savedViewY == Game.viewY && this.savedViewX == Game.viewX && !force) {
            return;
        }
        // The script export gets the handle and the saved view coordinates.
        super.savePosition(force);
        ScriptInterpreter si = Game.getScriptHandler();
        synchronized (si) {
            si.callExport("MonsterSprite_GetTitle", new int[]{
                this.handle, this.savedViewX, this.savedViewY
            });
        }
    }

    /**
     * Draws the body at screen coordinates, then a centred row of head overlay icons above
     * whatever drawOverlays drew.
     */
    public final void render(Graphics g) {
        int rx = this.x - Game.viewX;
        int ry = this.y - Game.viewY;

        if (this.visible) {
            if (this.animate != null) {
                this.animate.paint(g, this.animateIndex, this.frameIndex, rx, ry);
            } else if (this.frameSet != null) {
                // The facing picks the flag passed to drawFrameAnchored.
                int flags = this.facingRight ? 0 : 2;
                this.frameSet.drawFrameAnchored(g, this.frameIndex, rx, ry, flags, 34);
            }
        }

        // headY is the sprite's top, lifted further by the value drawOverlays returns.
        int headY = ry - this.height - this.drawOverlays(g, rx, ry - this.height);
        if (this.visible && UiRenderer.headImageAnim != null
                && this.overlays != null && this.overlays.length > 0) {
            int[] bx = UiRenderer.headImageAnim.getBounds(0);
            // Icons are spaced by the width of frame 0's bounds and centred on rx: three icons 12
            // pixels wide span 36 pixels from rx - 18.
            int totalW = bx[2] * this.overlays.length;
            int startX = rx - totalW / 2;

            for (int i = 0; i < this.overlays.length; i++) {
                UiRenderer.headImageAnim.paint(g, this.overlays[i], this.overlayFrames[i],
                        startX, headY);
                // Each overlay advances its own frame on every render and wraps to 0 at its cycle
                // length.
                this.overlayFrames[i]++;
                if (this.overlayFrames[i] >= UiRenderer.headImageAnim.getCycle(this.overlays[i])) {
                    this.overlayFrames[i] = 0;
                }
                startX += bx[2];
            }
        }
    }
}
