package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite of another networked player, built as sprite type 2 and driven by the script interpreter
 * through its handle.
 */
public final class NetPlayerSprite extends BattleSprite {
    public static int targetId;
    public int playerId;
    public boolean active;
    public byte mode;
    public short level;
    public short faceId;
    public short mapKey;
    public boolean following;
    public PetSprite pet;
    private boolean targeted;
    /** forces the title to be fetched again on the next savePosition call */
    private boolean titleDirty;

    public NetPlayerSprite() {
        super((byte) 2, null);
        loadAnimate();
    }

    public NetPlayerSprite(Object obj) {
        super((byte) 2, obj);
    }

    /*=========================================================
     *  Draws the sprite, loading its animation on first use
     *=========================================================*/
    public final void draw(Graphics g) {
        // The icon is refreshed from the interpreter on every draw, before the animation check.
        this.icon = queryPlayerInfo(0);
        if (this.animate == null) {
            ScriptInterpreter vm = Game.getScriptHandler();
            // Every interpreter call here holds the interpreter's lock, so calls from other
            // threads cannot interleave with it.
            synchronized (vm) {
                setAnimate((CompositeSprite) vm.toObject(
                        vm.callExport("BattleSprite_GetAnimate", new int[] { handle })));
            }
            // Once the animation arrives, a pending pet is placed at the sprite's current
            // position before it is moved beside it.
            if (this.pet != null) {
                int[] pos = getFollowPoint();
                this.pet.x = (short) pos[0];
                this.pet.y = (short) pos[1];
                moveFollower(this.pet);
            }
        }
        super.draw(g);
        // Highlighted only in mode 1 while the id differs from targetId; any other state clears
        // the flag.
        if (mode == 1 && playerId != targetId)
            highlighted = true;
        else
            highlighted = false;
    }

    private int queryPlayerInfo(int field) {
        ScriptInterpreter vm = Game.getScriptHandler();
        int info;
        synchronized (vm) {
            // The field argument is ignored; field 0 is always requested.
            info = vm.callExport("Sprite_GetNetPlayerInfo", new int[] { handle, 0 });
        }
        return info;
    }

    public final void tick() {
        // Skips sprites on another map and the sprite of the local player itself.
        if (mapKey != Game.currentMapKey || playerId == Game.player.playerId)
            return;

        // toggle the highlight when this player becomes or stops being the selected one
        if ((playerId == targetId && !targeted) || (playerId != targetId && targeted)) {
            targeted = !targeted;
            titleDirty = true;
            // Passes false; the title is still fetched because titleDirty was just set.
            savePosition(false);
        }

        super.update();
        onDirectionChange();

        // moveMode is 1 while a path is followed and returns to 0 once it ends, which switches
        // the animation set.
        if (path != null) {
            if (moveMode == 0) moveMode = 1;
            followPath();
        } else if (moveMode == 1) {
            moveMode = 0;
        }

        if (pet != null) {
            moveFollower(pet);
            pet.update();
        }
    }

    public final void onDirectionChange() {
        int frame = direction;
        // a non-zero moveMode selects the second set of four animations
        if (moveMode != 0)
            frame = direction + 4;
        if (frame != animateIndex) {
            animateIndex = frame;
            frameIndex = 0;
        }
    }

    public final byte getTileX() {
        // Truncates to a byte, so tile indexes above 127 wrap to negative values.
        return (byte)(x / Game.tileWidth);
    }

    public final byte getTileY() {
        return (byte)(y / Game.tileHeight);
    }

    public final void init(boolean active, int id, short mapKey, short x, short y,
                           byte dir, short level, byte hidden, byte moveType,
                           PetSprite pet, int textColor) {
        this.active = active;
        this.playerId = id;
        this.mapKey = mapKey;
        this.x = x;
        this.y = y;
        // With active false, an id that already has a sprite keeps its stored face, level, mode
        // and path; only position, id and mapKey change.
        if (active) {
            this.faceId = dir;
            this.level = level;
            this.mode = hidden;
            this.textColor = textColor;
            this.path = null;
            this.pet = pet;
        } else {
            NetPlayerSprite existing = Game.findNearbyPlayer(id);
            if (existing == null) {
                this.active = true;
                this.faceId = 0;
                this.level = 1;
                this.mode = 0;
                this.path = null;
                this.pet = null;
            }
        }
        // Direction is always reset to 1, whatever dir was passed.
        setDirection((byte) 1);
    }

    public final void savePosition(boolean force) {
        // Refetches only when the view moved, the title is dirty or force is set.
        if (!(savedViewY != Game.viewY || savedViewX != Game.viewX || titleDirty || force))
            return;

        super.savePosition(force);
        titleDirty = false;

        ScriptInterpreter vm = Game.getScriptHandler();
        synchronized (vm) {
            vm.callExport("NetPlayerSprite_GetTitle",
                new int[] { handle, savedViewX, savedViewY, targeted ? 1 : 0 });
        }
    }
}
