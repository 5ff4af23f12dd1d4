package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class NpcSprite extends BattleSprite {

    public static int focusedIndex = -1;

    /** tile column (world grid) */
    public int tileX;
    /** tile row (world grid) */
    public int tileY;

    /** NPC id, also the key into Game.npcEffects */
    public int templateId;
    public short facing;
    public byte rank;
    public boolean blocking;
    /** drawn and updated only when set */
    public boolean enabled;
    public String npcName;
    /** head icon animation (0 = none) */
    public int animType;

    /**
     * Frame sequences for head icon types 1 to 4; animType indexes this table minus one.
     */
    private static byte[][] animFrames = new byte[][] {
        { 0, 0, 0, 0, 1, 1, 1, 1 },
        { 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9 },
        { 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5 },
        { 10, 10, 10, 10, 11, 11, 11, 11 },
    };

    /** frame counter of the head icon animation */
    private byte animFrame;
    /** the local player is within range */
    private boolean hovered;
    /** forces the title to be fetched again on the next savePosition call */
    private boolean titleDirty;
    /** the NPC is shown only when non-zero */
    public short state;

    public NpcSprite(DataInputStream stream) {
        super((byte) 5, stream);
        // Light grey default text color.
        textColor = 0xCCCCCC;
    }

    /**
     * n and midGrid are accepted but not stored.
     */
    public final void setNpcInfo(int id, short dir, byte tx, byte ty,
                                 short n, byte tier, boolean blocks, boolean shown,
                                 boolean midGrid, String name) {
        templateId = id;
        facing = dir;
        tileX = tx;
        tileY = ty;
        rank = tier;
        blocking = blocks;
        enabled = shown;
        npcName = name;
    }

    public final void setNpcInfoAlt(int id, short dir, byte tx, byte ty,
                                    short n, byte tier, boolean blocks, boolean shown,
                                    boolean midGrid, String name, String title) {
        templateId = id;
        facing = dir;
        tileX = tx;
        tileY = ty;
        rank = tier;
        blocking = blocks;
        enabled = shown;
        npcName = name;
        // Same as setNpcInfo, but also sets the label shown as title.
        super.label = title;
    }

    /** Draws the NPC, its head icon and any effect attached to it. */
    public final void draw(Graphics g) {
        if (!enabled || state == 0)
            return;

        int px = tileX * Game.tileWidth - Game.viewX;
        // Anchor is the bottom edge of the tile, in screen coordinates.
        int py = (tileY + 1) * Game.tileHeight - Game.viewY;
        frameSet.drawFrameFlagged(g, frameIndex, px, py, 36);
        drawOverlays(g, px + width / 2, py - height);

        if (animType != 0) {
            byte frame = animFrames[animType - 1][animFrame];
            int bx = px + width / 2;
            int by = py - height - 2;
            // keep the icon above the text lines
            if (text != null && text.length() > 0) {
                // Each text line lifts the icon by one font height, e.g. two lines move it up 2 *
                // fontHeight.
                String[] lines = TextRenderer.splitLines(text);
                by -= GameUtil.fontHeight * lines.length;
            }
            UiRenderer.exclamationImage.drawFrameFlagged(g, frame, bx, by, 33);
        }

        GameConfig server = (GameConfig) Game.npcEffects
            .get(new Integer(templateId));
        // Lifetime 0 means no effect; a negative lifetime draws forever because only positive
        // lifetimes count down.
        if (server == null || server.lifetime == 0)
            return;

        int sx = px + width;
        int sy = py - height;
        Game.drawCallout(g, server.text,
               sx + server.x, sy + server.y,
               server.maxWidth, server.tailUp,
               sx + server.tipX, sy + server.tipY,
               server.textColor, server.fillColor,
               server.borderColor, server.padding, server.radius);

        // a positive count runs out; the effect is then cleared and removed
        if (server.lifetime > 0) {
            server.lifetime--;
            if (server.lifetime == 0) {
                Game.drawCallout(null, server.text,
                       0, 0, 0, false, 0, 0, 0, 0, 0, 0, 0);
                // Removal uses id, while the lookup used templateId.
                Game.npcEffects.remove(new Integer(server.id));
            }
        }
    }

    public final void tick() {
        if (!enabled || state == 0)
            return;

        super.update();

        // The horizontal distance is measured to the frame centre, using the frame height as the
        // width offset.
        int dx = Game.player.getX()
                    - (tileX * Game.tileWidth + frameSet.getFrameHeight(0) / 2);
        int dy = Game.player.getY() - (tileY + 1) * Game.tileHeight;
        // within 50 pixels of the local player
        if (dx * dx + dy * dy < 2500) {
            if (!hovered) {
                hovered = true;
                // Entering or leaving range marks the title dirty so it is fetched with the new
                // hover flag.
                titleDirty = true;
            }
        } else if (hovered) {
            hovered = false;
            titleDirty = true;
        }

        if (animType != 0) {
            animFrame++;
            if (animFrame >= animFrames[animType - 1].length)
                animFrame = 0;
        }
    }

    /**
     * NPCs keep their frame on direction changes.
     */
    public final void onDirectionChange() {
    }

    public final int[] getBounds() {
        int left = tileX;
        int top = tileY;
        // Only type 5 converts tiles to pixels here; others keep tile coordinates.
        if (type == 5) {
            left = tileX * Game.tileWidth;
            top = tileY * Game.tileHeight;
        }

        int bx = left;
        int by = top;
        int bw = width;
        int bh = Game.tileHeight;

        if (frameSet.frameBounds != null
                && frameSet.frameBounds[frameIndex] != null) {
            // The frame stands on the tile's bottom edge, as draw places it.
            bx = left + frameSet.frameBounds[frameIndex][0];
            by = top + Game.tileHeight - frameSet.getFrameWidth(frameIndex)
                    + frameSet.frameBounds[frameIndex][1];
            bw = frameSet.frameBounds[frameIndex][2];
            bh = frameSet.frameBounds[frameIndex][3];
        }
        return new int[] { bx, by, bw, bh };
    }

    public final void setAnimType(byte type) {
        // Only a higher icon type replaces the current one; lower or equal types are ignored until
        // resetAnim.
        if (animType < type) {
            animType = type;
            animFrame = 0;
        }
    }

    public final void resetAnim() {
        animType = 0;
        animFrame = 0;
    }

    public final void savePosition(boolean force) {
        // Refetches only when the view moved, the title is dirty or force is set.
        if (!(savedViewY != Game.viewY || savedViewX != Game.viewX || titleDirty || force))
            return;

        super.savePosition(force);
        titleDirty = false;

        ScriptInterpreter vm = Game.getScriptHandler();
        synchronized (vm) {
            vm.callExport("NpcSprite_GetTitle",
                new int[] { handle, savedViewX, savedViewY, hovered ? 1 : 0 });
        }
    }
}
