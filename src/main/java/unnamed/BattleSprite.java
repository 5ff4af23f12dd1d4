/*
 * Pairs a script-side sprite object, reached through an integer handle from ScriptInterpreter
 * exports, with Java-side animation, drawing and movement state. The constructor registers the
 * sprite with the interpreter and loads an image shared by all instances; retain and release count
 * references, and release destroys the script object once the count falls to zero. Each frame,
 * update advances the current frame of either a CompositeSprite or a SpriteFrames set, and draw
 * paints the body and then stacks text, badges, icons and overlay animations upward above it.
 * Movement keeps waypoints as packed integers in a Vector: followPath walks them, and each call
 * either advances to the next waypoint or lets moveToward take one bounded step. Every interpreter
 * export call is made while holding the interpreter's lock.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BattleSprite {

    /**
     * Frame images used when animate is null; update wraps frameIndex at this set's frame count.
     */
    public SpriteFrames frameSet;

    /**
     * Category code; the code below branches on 0 (full speed in moveToward), 1 (looping paths)
     * and 2 (network badge and path clearing).
     */
    public int type;
    /**
     * Handle returned by BattleSprite_Create and passed to every later export call for this
     * sprite.
     */
    public int handle;
    /**
     * Starts at 1 in the constructor; release destroys the script object when it drops to zero or
     * below.
     */
    private int refCount;

    public String label;
    /**
     * Drawn above the sprite one line per split line, in yellow unless textColor is non-zero.
     */
    public String text;
    public int textColor;

    /**
     * When set, animate takes precedence over frameSet in both update and draw; animateIndex picks
     * the animation inside it.
     */
    public CompositeSprite animate;

    /**
     * Values 1 to 5 draw frames 73 to 77 of the shared image above the text; any other value draws
     * no icon.
     */
    public int icon;
    /**
     * Loaded by the first constructor that finds it null, then shared by every instance.
     */
    private static SpriteFrames sharedImage;

    public int animateIndex;
    public byte frameIndex;

    /**
     * Optional frame order for frameSet; sequencePos indexes it and wraps to 0 at its end.
     */
    public byte[] frameSequence;
    private int sequencePos;

    public byte moveMode;
    /**
     * Set by moveToward to 0 for up, 1 for down, 2 for left and 3 for right.
     */
    public byte direction;
    public boolean facingRight;
    /**
     * World position in pixels; draw subtracts Game.viewX and Game.viewY to get the screen
     * position.
     */
    public short x;
    public short y;
    public short width;
    public short height;
    /**
     * Animation indices in UiRenderer.headImageAnim drawn in a row above the sprite; overlayFrames
     * holds one frame counter per entry.
     */
    public byte[] overlays;
    public short[] overlayFrames;
    public boolean showName;
    public boolean visible = true;
    protected boolean highlighted = false;
    /**
     * One-based index into UiRenderer.phizTitleAnim, with 0 meaning no marker; markerFrame is that
     * marker's frame counter.
     */
    public short markerIndex;
    private int markerFrame;
    /**
     * Hold -100 until the first savePosition call stores the real view origin.
     */
    protected short savedViewX = -100;
    protected short savedViewY = -100;
    /**
     * Waypoints as Integers packing x in the high 16 bits and y in the low 16; index 0 is the
     * position the sprite had when the path was created.
     */
    public Vector path;
    public int pathIndex;
    /**
     * Either +1 or -1, added to pathIndex each time a waypoint is reached.
     */
    public byte pathStep;
    /**
     * End-of-path behaviour in followPath: 2 triggers a map change; for type 1 sprites, 0 loops
     * back to index 1 and any other value walks back in reverse.
     */
    public byte pathMode;
    /**
     * The first three entries are passed to EtfFile.sendGotoMapEvent when a pathMode 2 path ends;
     * clearPath replaces the array with a new zeroed one.
     */
    public short[] spawnParams = new short[6];
    /**
     * Pixels per moveToward step for type 0; other types move speed / 10, so the default 50 gives
     * 5 pixels.
     */
    public int speed = 50;
    /**
     * Frame counter for the network badge animation drawn by drawOverlays.
     */
    private int netFrame;

    /**
     * The interpreter receives handles for this sprite and for property, and returns the handle
     * used by every later call. If loading the shared image throws IOException the trace is
     * printed and sharedImage stays null, so the next constructor tries again.
     */
    protected BattleSprite(byte type, Object property) {
        this.type = type;
        markerIndex = 0;
        ScriptInterpreter ni = Game.getScriptHandler();
        synchronized (ni) {
            this.handle = ni.callExport("BattleSprite_Create", new int[]{ScriptInterpreter.toHandle(this), type,
                    ScriptInterpreter.toHandle(property)});
        }
        this.refCount = 1;
        this.netFrame = 0;
        if (sharedImage == null) {
            try {
                sharedImage = SpriteFrames.load("phiztitle.pip");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns this so a caller can take a counted reference in one expression; each retain needs a
     * matching release.
     */
    public final BattleSprite retain() {
        this.refCount++;
        return this;
    }

    /**
     * The destroy export runs once the count reaches zero; after that the handle refers to a
     * destroyed script object.
     */
    public final void release() {
        this.refCount--;
        if (this.refCount <= 0) {
            ScriptInterpreter ni = Game.getScriptHandler();
            synchronized (ni) {
                ni.callExport("BaseSprite_Destory", new int[]{this.handle});
            }
        }
    }

    /**
     * Returns whatever the Sprite_GetShowAttribute export yields for this sprite and key.
     */
    public final int getShowAttribute(int key) {
        int ret = 0;
        ScriptInterpreter ni = Game.getScriptHandler();
        synchronized (ni) {
            ret = ni.callExport("Sprite_GetShowAttribute",
                    new int[]{this.handle, key});
        }
        return ret;
    }

    /**
     * True only when the Sprite_TestDie export returns exactly 1; any other value counts as alive.
     */
    public final boolean isDead() {
        boolean value = false;
        ScriptInterpreter ni = Game.getScriptHandler();
        synchronized (ni) {
            value = ni.callExport("Sprite_TestDie", new int[]{handle}) == 1 ? true : false;
        }
        return value;
    }

    /**
     * With animate set, frameIndex advances on every call and wraps at the cycle length of
     * animateIndex. With only frameSet, it advances on every third game frame, either by one or to
     * the next entry of frameSequence. Example: frameSequence {0,2,4} with sequencePos 2 wraps to
     * position 0, giving frameIndex 0.
     */
    public final void update() {
        savePosition(false);
        if (this.animate != null) {
            this.frameIndex = (byte) (this.frameIndex + 1);
            if (this.frameIndex >= this.animate.getCycle(this.animateIndex)) {
                this.frameIndex = 0;
            }
            return;
        }
        if (frameSet != null) {
            if (frameSequence == null) {
                if (Game.frameCounter % 3 == 0) {
                    this.frameIndex = (byte) (this.frameIndex + 1);
                }
            } else {
                if (Game.frameCounter % 3 == 0) {
                    this.sequencePos++;
                    if (this.sequencePos == frameSequence.length) {
                        this.sequencePos = 0;
                    }
                    this.frameIndex = frameSequence[this.sequencePos];
                }
            }
            // Also catches a frameSequence entry beyond the frame count and resets it to frame 0.
            int count = frameSet.getFrameCount();
            if (this.frameIndex >= count) {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Copies the current view origin into savedViewX and savedViewY.
     */
    public void savePosition(boolean reset) {
        this.savedViewX = Game.viewX;
        this.savedViewY = Game.viewY;
    }

    /**
     * The body is drawn only when visible, at the position minus the view origin. py then moves up
     * by the sprite height, and again by the height drawOverlays used, so the headImageAnim row
     * sits above the whole text stack. drawOverlays itself runs whether or not the sprite is
     * visible.
     */
    public void draw(Graphics g) {
        int px = x - Game.viewX;
        int py = y - Game.viewY;
        if (visible) {
            if (animate != null) {
                this.animate.paint(g, this.animateIndex, this.frameIndex, px, py);
            } else if (frameSet != null) {
                this.frameSet.drawFrameFlagged(g, frameIndex, px, py, 0x22);
            }
        }
        py -= this.height;
        py -= this.drawOverlays(g, px, py);
        if (visible && UiRenderer.headImageAnim != null && this.overlays != null && this.overlays.length > 0) {
            int[] rect = UiRenderer.headImageAnim.getBounds(0);
            // Centres the row by starting half its total width to the left. Example: 16-pixel
            // cells and 3 overlays shift px left by 24.
            px -= rect[2] * this.overlays.length / 2;
            for (int i = 0; i < this.overlays.length; i++) {
                UiRenderer.headImageAnim.paint(g, this.overlays[i], this.overlayFrames[i], px, py);
                // Each overlay keeps its own frame counter, advanced once per draw and wrapped at
                // its animation's cycle.
                overlayFrames[i]++;
                if (overlayFrames[i] >= UiRenderer.headImageAnim.getCycle(this.overlays[i])) {
                    overlayFrames[i] = 0;
                }
                px += rect[2];
            }
        }
    }

    /**
     * Draws text lines upward from y, with each line's bottom at y - offset. Above them it stacks
     * an optional network badge, an icon and a title marker, and returns the total height used.
     * With null or empty text it draws nothing and returns 0, so badge, icon and marker are
     * skipped as well.
     */
    protected final int drawOverlays(Graphics g, int x, int y) {
        int offset = 0;
        if (this.text != null && this.text.length() > 0) {
            g.setFont(GameUtil.font);
            String[] s = TextRenderer.splitLines(this.text);
            int color = 0xFFFF00;
            if (this.textColor != 0) {
                color = this.textColor;
            }
            for (int i = 0; i < s.length; i++) {
                int width = GameUtil.font.stringWidth(s[i]);
                // Centres the line on x, then clamps it to start no further left than 2 and to end
                // at the screen's right edge. The left clamp is tested first, so a line wider than
                // the screen stays at 2.
                int sx = x - width / 2;
                if (sx < 2) {
                    sx = 2;
                } else if (sx + width > Game.screenWidth) {
                    sx = Game.screenWidth - width;
                }
                if (this.showName) { // 人物名字
                    Game.drawTextStyled(g, s[i], sx, y - offset, Graphics.BOTTOM | Graphics.LEFT, 0, color, true);
                } else {
                    Game.drawText(g, s[i], sx, y - offset, 0x24, color);
                }
                // The team image is drawn only beside the first, lowest line, and only while
                // highlighted, vertically centred on that line.
                if (i == 0 && this.highlighted) {
                    int size = UiRenderer.teamImage.getFrameWidth(0);
                    int dy = (size - GameUtil.font.getHeight()) / 2;
                    dy = y + dy - GameUtil.font.getHeight();
                    int dx = sx - 1;
                    UiRenderer.teamImage.drawFrameFlagged(g, 0, dx, dy, 0x18);
                }
                offset += GameUtil.font.getHeight();
            }
            boolean updated = false;
            if (Game.scriptInterpreter != null) {
                // For type 2 sprites, the netPlayerList variable holds a handle to a Hashtable
                // keyed by name. The first text line is looked up there, and a value of 1 shows
                // the inBattleAnim badge above the text.
                if (this.type == 2) {
                    if (UiRenderer.inBattleAnim != null) {
                        Hashtable players = (Hashtable) Game.scriptInterpreter.toObject(GameVars.getInt("netPlayerList"));
                        int newFrame = 0;
                        if (players.get(s[0]) != null) {
                            newFrame = ((Integer) players.get(s[0])).intValue();
                        } else {
                            // A name missing from the table restarts the badge animation from
                            // frame 0 for when it shows again.
                            this.netFrame = 0;
                        }
                        if (newFrame == 1) {
                            int[] rect = UiRenderer.inBattleAnim.getBounds(0);
                            int ax = x - rect[0] - rect[2] / 2;
                            int ay = y - offset - rect[1] - rect[3];
                            UiRenderer.inBattleAnim.paint(g, 0, this.netFrame, ax, ay);
                            this.netFrame++;
                            if (this.netFrame >= UiRenderer.inBattleAnim.getCycle(0)) {
                                this.netFrame = 0;
                            }
                            offset += rect[3];
                            // Marks that the badge was drawn, which suppresses the title marker
                            // below so the two do not both appear.
                            updated = true;
                        }
                    }
                }
            }
            if (this.icon > 0 && this.icon <= 5) {
                // The position is taken from frame 73's size and reused for all five icon frames.
                int ix = x - sharedImage.getFrameHeight(73) / 2;
                int iy = y - offset - sharedImage.getFrameWidth(73);
                switch (this.icon) {
                    case 1:
                        sharedImage.drawFrame(g, 73, ix, iy);
                        break;
                    case 2:
                        sharedImage.drawFrame(g, 74, ix, iy);
                        break;
                    case 3:
                        sharedImage.drawFrame(g, 75, ix, iy);
                        break;
                    case 4:
                        sharedImage.drawFrame(g, 76, ix, iy);
                        break;
                    case 5:
                        sharedImage.drawFrame(g, 77, ix, iy);
                        break;
                }
                offset += sharedImage.getFrameWidth(73);
            }

            if (!updated && Game.titleAnimEnabled && Game.scriptInterpreter != null) {
                if (UiRenderer.phizTitleAnim != null) {
                    int anim = -1;
                    // markerIndex 1 selects animation 0; an index past the end of cellOffsets
                    // draws no marker.
                    if (this.markerIndex > 0) {
                        anim = this.markerIndex - 1;
                    }
                    if (anim >= 0 && anim < UiRenderer.phizTitleAnim.cellOffsets.length) {
                        int[] bounds = UiRenderer.phizTitleAnim.getBounds(anim);
                        int ix = x - bounds[0] - bounds[2] / 2;
                        int iy = y - offset - bounds[1] - bounds[3];
                        UiRenderer.phizTitleAnim.paint(g, anim, this.markerFrame, ix, iy);
                        this.markerFrame++;
                        if (this.markerFrame >= UiRenderer.phizTitleAnim.getCycle(anim)) {
                            this.markerFrame = 0;
                        }
                        offset += bounds[3];
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Requires path to be non-null. The current waypoint is unpacked; if the sprite already stands
     * on it, pathIndex advances by pathStep and the end of the path is handled. Otherwise the
     * sprite takes one step toward it. Each call does either an advance or a step, never both.
     */
    public final void followPath() {
        short x0 = this.x;
        short y0 = this.y;
        // An index past the end restarts at the first waypoint.
        if (this.pathIndex >= this.path.size()) {
            this.pathIndex = 0;
        }
        int tx = ((Integer) this.path.elementAt(this.pathIndex)).intValue();
        // Low 16 bits give y and the shift gives x. Example: 0x00030005 unpacks to tx 3, ty 5.
        int ty = tx & 0xFFFF;
        tx >>= 16;
        boolean arrived = tx - x0 == 0 && ty - y0 == 0;
        if (arrived) {
            this.pathIndex += this.pathStep;
            // Only a forward walk can land exactly on size; the reverse walk is handled by the -1
            // case below.
            if (this.pathIndex == this.path.size()) {
                if (this.pathMode == 2) {
                    this.path = null;
                    // The path is dropped before the map event is sent and the player is set to
                    // mode 0.
                    EtfFile.sendGotoMapEvent(this.spawnParams[0], this.spawnParams[1], this.spawnParams[2], true);
                    Game.player.setMode((byte) 0);
                } else {
                    if (this.type == 1) {
                        // pathMode 0 restarts at index 1 and skips the start point at index 0.
                        // Other modes reverse direction: an index equal to size drops to size - 2,
                        // the waypoint before the last, and steps -1 from there.
                        if (this.pathMode == 0) {
                            this.pathIndex = 1;
                        } else {
                            this.pathIndex -= 2;
                            this.pathStep = -1;
                        }
                    } else if (this.type == 2) {
                        clearPath();
                    } else {
                        clearPath();
                    }
                }
            } else if (this.pathIndex == -1 && this.pathMode == 1) {
                this.pathIndex = 1;
                this.pathStep = 1;
            }
        } else {
            moveToward(tx, ty);
        }
    }

    /**
     * Converts tile coordinates to pixels and queues that point. Example: tile (4,2) with 16x16
     * tiles becomes (64,32).
     */
    public final void moveTo(byte targetX, byte targetY) {
        this.addPathPoint((short) (targetX * Game.tileWidth), (short) (targetY * Game.tileHeight));
    }

    /**
     * A point equal to the current position is ignored. The first accepted point creates the path,
     * with the current position stored as index 0, and starts walking forward at index 1.
     */
    public final void addPathPoint(short x0, short y0) {
        if (x0 == this.x && y0 == this.y) {
            return;
        }
        if (this.path == null) {
            this.path = new Vector();
            this.path.addElement(new Integer(this.x << 16 | this.y));
            this.pathIndex = 1;
            this.pathStep = 1;
        }
        this.path.addElement(new Integer(x0 << 16 | y0));
    }

    /**
     * Moves one step toward (tx,ty), scaling the shorter axis so the step follows the line to the
     * target, then updates facing and direction. Returns true only when already at the target with
     * no movement, otherwise false. Example: type 1, speed 50 gives xs 5; with dx 20 and dy 10, ys
     * = 5*10000/20 = 2500, then 10*2500/10000 = 2, so the step is (5,2).
     */
    public final boolean moveToward(int tx, int ty) {
        short x0 = this.x;
        short y0 = this.y;
        int dx = tx - x0;
        int dy = ty - y0;
        if (Math.abs(dx) == 0 && Math.abs(dy) == 0) {
            return true;
        }
        int xs;
        int ys;
        xs = type == 0 ? this.speed : this.speed / 10;
        // When speed / 10 is zero, the sprite moves one pixel only on every tenth game frame and
        // stays still otherwise.
        if (xs <= 0) {
            if (Game.frameCounter % 10 == 0) {
                xs = 1;
            }
        }
        ys = xs;
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) != 0) {
            // Scaling by 10000 keeps precision in the integer ratio of the two axes.
            ys = (xs * 10000 / Math.abs(dx));
            ys = Math.abs(dy) * ys / 10000;
        }
        if (Math.abs(dx) < Math.abs(dy) && Math.abs(dy) != 0) {
            xs = (ys * 10000 / Math.abs(dy));
            xs = Math.abs(dx) * xs / 10000;
        }
        // Clamps each axis so the step never overshoots the target.
        if (Math.abs(dx) < xs) {
            xs = Math.abs(dx);
        }
        if (Math.abs(dy) < ys) {
            ys = Math.abs(dy);
        }
        if (tx - x0 < 0) {
            xs = -xs;
        }
        if (ty - y0 < 0) {
            ys = -ys;
        }
        this.translate(xs, ys);
        // Recomputed from x0 and y0, which were captured before translate, so these are the deltas
        // before the step and the facing follows the full direction to the target.
        dx = tx - x0;
        dy = ty - y0;
        byte newDirection = this.direction;
        if (dx > 0 && dy >= 0) {
            this.facingRight = true;
        } else if (dx > 0 && dy <= 0) {
            this.facingRight = true;
        } else if (dx <= 0 && dy >= 0) {
            this.facingRight = false;
        } else if (dx <= 0 && dy <= 0) {
            this.facingRight = false;
        }
        // The larger axis decides the direction, and ties go to the vertical branch. If both
        // deltas are zero the direction is unchanged.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                newDirection = 3; // →
            } else {
                if (dx < 0) {
                    newDirection = 2; // ←
                }
            }
        } else {// dx <= dy
            if (dy > 0) {
                newDirection = 1; // ↓
            } else {
                if (dy < 0) {
                    newDirection = 0; // ↑
                }
            }
        }
        if (newDirection != direction) {
            setDirection(newDirection);
            frameIndex = 0; // 改变方向第0 帧
        }
        return false;
    }

    /**
     * Adds the offsets and truncates each coordinate to short.
     */
    public void translate(int dx, int dy) {
        this.x = (short) (this.x + dx);
        this.y = (short) (this.y + dy);
    }

    /**
     * When a composite animation is set and the direction really changes, width and height are
     * refreshed from the bounds of the current frame. The subclass hook then runs even if dir
     * equals the current direction.
     */
    public final void setDirection(byte dir) {
        if (this.animate != null && this.direction != dir) {
            int[] bounds = this.animate.getBounds(this.frameIndex);
            this.width = (short) bounds[2];
            this.height = (short) bounds[3];
        }
        this.direction = dir;
        onDirectionChange();
    }

    public abstract void onDirectionChange();

    /**
     * frames must be non-null. Resets to frame 0, sizes the sprite from that frame, and turns
     * animateIndex 0 into 1.
     */
    public final void setFrameSet(SpriteFrames frames) {
        frameSet = frames;
        frameIndex = 0;
        this.width = (short) frameSet.getFrameHeight(this.frameIndex);
        this.height = (short) frameSet.getFrameWidth(this.frameIndex);
        if (this.animateIndex == 0) {
            this.animateIndex = 1;
        }
    }

    /**
     * Fetches the composite animation handle from the script object and installs it while still
     * holding the interpreter lock.
     */
    public final void loadAnimate() {
        frameIndex = 0;
        ScriptInterpreter ni = Game.getScriptHandler();
        synchronized (ni) {
            int l = ni.callExport("BattleSprite_GetAnimate",
                    new int[]{this.handle});
            setAnimate((CompositeSprite) ni.toObject(l));
        }
    }

    /**
     * a must be non-null. Width and height come from the bounds of frame 0. frameSet is left as it
     * is, but animate now takes precedence.
     */
    public final void setAnimate(CompositeSprite a) {
        animate = a;
        frameIndex = 0;
        int[] rect = animate.getBounds(this.frameIndex);
        this.width = (short) rect[2];
        this.height = (short) rect[3];
    }

    /**
     * Also discards the spawn parameters, so a later path cannot reuse an old map target.
     */
    public final void clearPath() {
        path = null;
        this.spawnParams = new short[6];
    }

    /**
     * Gives a point offset from this sprite according to its direction; for left and right only x
     * changes, and any other direction returns the plain position.
     */
    public final int[] getFollowPoint() {
        int[] r = new int[]{this.x, this.y};
        switch (direction) {
            case 0: { // 上
                r[0] = this.x + this.width / 2;
                r[1] = this.y + this.height / 2;
            }
            break;
            case 1: { // 下
                r[0] = this.x + this.width / 2;
                r[1] = this.y - this.height / 2;
            }
            break;
            case 2: { // 左
                r[0] = this.x + this.width + 2;
            }
            break;
            case 3: { // 右
                r[0] = this.x - this.width - 2;
            }
            break;
        }
        return r;
    }

    /**
     * Computes a spot beside this sprite based on its direction, and pulls it back near the left
     * or bottom screen edge. A mover farther away than one screen width jumps straight there;
     * otherwise it takes one step and advances its animation.
     */
    public final void moveFollower(PetSprite mover) {
        BattleSprite blocker = this;
        int[] dst = new int[]{blocker.x, blocker.y + mover.height / 2};
        switch (blocker.direction) {
            case 0:// 上
            case 1: { // 下
                dst[0] += mover.width;
            }
            break;
            case 2:// 左
            case 3: {// 右
                dst[0] -= mover.width;
            }
            break;
        }
        // A target within 15 pixels of the view's left edge switches to the right side of this
        // sprite.
        if (dst[0] - Game.viewX < 15) {
            dst[0] = (blocker.x + mover.width);
        }
        if (dst[1] - Game.viewY > Game.screenHeight - 15) {
            dst[1] = (blocker.y - blocker.height);
        }
        // Compares squared distances to avoid a square root. Example: with screenWidth 240, the
        // mover jumps when more than 240 pixels away (57600 squared).
        if ((mover.x - dst[0]) * (mover.x - dst[0])
                + (mover.y - dst[1]) * (mover.y - dst[1]) > Game.screenWidth
                * Game.screenWidth) {
            mover.x = (short) dst[0];
            mover.y = (short) dst[1];
        } else {
            mover.moveToward(dst[0], dst[1]);
            mover.update();
        }
    }

    /**
     * Gives each overlay a fresh zeroed frame counter; passing null leaves the previous
     * overlayFrames array in place.
     */
    public final void setOverlays(byte[] o) {
        overlays = o;
        if (o != null) {
            this.overlayFrames = new short[o.length];
        }
    }

    /**
     * The export runs under the lock, and the returned handle is converted to a String after the
     * lock is released.
     */
    public final String getName() {
        int value = 0;
        ScriptInterpreter ni = Game.getScriptHandler();
        synchronized (ni) {
            value = ni.callExport("BattleSprite_GetName",
                    new int[]{this.handle});
        }
        return (String) Game.getScriptHandler().toObject(value);
    }

    public final void setName(String name) {
        ScriptInterpreter ni = Game.getScriptHandler();
        synchronized (ni) {
            ni.callExport("BattleSprite_SetName", new int[]{this.handle, ScriptInterpreter.toHandle(name)});
        }
    }

    /**
     * Restarts the marker animation only when the index actually changes, so repeated calls with
     * the same value do not freeze it on frame 0.
     */
    public final void setMarkerIndex(short k) {
        if (this.markerIndex != k) {
            this.markerIndex = k;
            this.markerFrame = 0;
        }
    }
}
