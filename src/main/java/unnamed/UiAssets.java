/*
 * Holds shared interface images and sprite sheets in static fields and draws common interface
 * pieces from them: translucent fills, framed boxes, digit strings, a select animation, direction
 * arrows and soft-key buttons. loadCommon must have run before the frame, number, arrow and button
 * helpers, because those read uiLine, batNumImg, arrowImg and okCancelImg. loadMenu and unloadMenu
 * load and release the menu set and keep its GlobalStore entries in step. Load failures are
 * swallowed, leaving later fields null. The arrow and button helpers also hand their screen
 * rectangles, tagged with a region number, to TextUtil.enqueue.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiAssets {
    /**
     * Three line colours per frame style, so these six entries cover styles 0 and 1; drawFrame
     * reads entry i + idx * 3.
     */
    public static int[] borderColors = {0, 0, 0, 0, 0, 0};
    public static Sprite uiLine;
    public static Sprite arrowImg;
    public static Sprite messageImg;
    public static Sprite okCancelImg;
    public static Sprite numberImg;
    public static Sprite batNumImg;
    public static SpriteSheet selectAnim;
    /**
     * Shared by all drawSelectAnim calls, whatever part index they pass.
     */
    public static int selectFrame;
    public static SpriteSheet menuAnim;
    public static SpriteSheet progressAnim;
    public static Sprite touchIconImg;
    public static Sprite defaultNpcImg;
    public static Sprite defaultArmyImg;
    public static Sprite defaultMonsterImg;
    public static Sprite defaultItemNpcImg;
    public static Sprite doorImg;
    public static Sprite charsImg;
    public static Sprite hmpImg;
    public static Sprite buffImg;
    public static Sprite resImg;
    public static Sprite topbarImg;
    public static Sprite exclamationImg;
    public static SpriteSheet headAnim;
    public static Sprite playerHeadImg;
    public static SpriteSheet clickAnim;
    /**
     * fillImage is the last translucent row image used; fillCache maps a full ARGB colour to its
     * row image.
     */
    private static Image fillImage = null;
    private static Hashtable fillCache = new Hashtable();

    /**
     * An exception stops loading at the failing asset, so the fields after it keep their earlier
     * values.
     */
    public static void loadCommon() {
        try {
            progressAnim = Game.assets.loadSheet("progress.ctn");
            GlobalStore.putObject("progressAnimate", progressAnim);
            uiLine = Sprite.load("ui_line.pip");
            arrowImg = Sprite.load("arrow.pip");
            okCancelImg = Sprite.load("okCancel.pip");
            GlobalStore.putObject("buttonImg", okCancelImg);
            numberImg = Sprite.load("num.pip");
            GlobalStore.putObject("numberImg", numberImg);
            batNumImg = Sprite.load("batnum.pip");
            messageImg = Sprite.load("message.pip");
            selectAnim = Game.assets.loadSheet("select.ctn");

        } catch (Exception e) {
        }
    }

    public static void loadMenu() {
        try {
            // defaultNpcImg acts as the loaded marker: once it is set, later calls do nothing
            // until unloadMenu clears it.
            if (defaultNpcImg == null) {
                menuAnim = Game.assets.loadSheet("menu.ctn");
                GlobalStore.putObject("menuAnimate", menuAnim);
                defaultNpcImg = Sprite.load("defaultNpc.pip");
                defaultArmyImg = Sprite.load("defaultArmy.pip");
                defaultMonsterImg = Sprite.load("defaultMonster.pip");
                defaultItemNpcImg = Sprite.load("defaultItemNpc.pip");
                doorImg = Sprite.load("door.pip");
                charsImg = Sprite.load("chars.pip");
                hmpImg = Sprite.load("hmp.pip");
                GlobalStore.putObject("hmpImg", hmpImg);
                headAnim = Game.assets.loadSheet("headImg.ctn");
                buffImg = Sprite.load("buf.pip");
                GlobalStore.putObject("buffImg", buffImg);
                resImg = Sprite.load("res.pip");
                exclamationImg = Sprite.load("!.pip");
                topbarImg = Sprite.load("topbar.png");
                touchIconImg = Sprite.load("touchicon.pip");
                GlobalStore.putObject("touchIconImg", touchIconImg);
                clickAnim = Game.assets.loadSheet("ui_click.ctn");
                GlobalStore.putObject("clickAnimate", clickAnim);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the head image once, choosing it by the parity of gender; later calls return the
     * cached image whatever gender they pass. A negative odd gender leaves remainder -1, so
     * neither branch loads anything.
     */
    public static Sprite getPlayerHead(int gender) {
        if (playerHeadImg == null) {
            try {
                if (gender % 2 == 0) {
                    playerHeadImg = Sprite.load("dh_male.png");
                } else if (gender % 2 == 1) {
                    playerHeadImg = Sprite.load("dh_female.png");
                }
                GlobalStore.putObject("playerHeadImg", playerHeadImg);
            } catch (Exception e) {
            }
        }
        return playerHeadImg;
    }

    /**
     * Clearing defaultNpcImg re-arms loadMenu, and each GlobalStore key published by loadMenu or
     * getPlayerHead is removed as well.
     */
    public static void unloadMenu() {
        menuAnim = null;
        GlobalStore.remove("menuAnimate");
        defaultNpcImg = null;
        defaultArmyImg = null;
        defaultMonsterImg = null;
        defaultItemNpcImg = null;
        doorImg = null;
        charsImg = null;
        hmpImg = null;
        GlobalStore.remove("hmpImg");
        buffImg = null;
        GlobalStore.remove("buffImg");
        resImg = null;
        exclamationImg = null;
        topbarImg = null;
        headAnim = null;
        playerHeadImg = null;
        GlobalStore.remove("playerHeadImg");
        touchIconImg = null;
        GlobalStore.remove("touchIconImg");
        clickAnim = null;
        GlobalStore.remove("clickAnimate");
    }

    public static void fillPattern(Graphics g, int color, int x, int y, int w, int h) {
        // The top byte is alpha. Zero draws nothing, and a fully opaque colour takes a plain
        // fillRect with the alpha stripped.
        int alpha = color & -16777216;
        if (alpha == 0) {
            return;
        }
        if (alpha == -16777216) {
            g.setColor(16777215 & color);
            g.fillRect(x, y, w, h);
            return;
        }
        // translucent fill: draw a cached one-pixel-high ARGB line once per row
        fillImage = (Image) fillCache.get(new Integer(color));
        // A cached row is rebuilt whenever the width differs, replacing that colour's entry, so
        // alternating widths recreate the image each time.
        if (fillImage == null || fillImage.getWidth() != w) {
            int[] rgb = new int[w];
            for (int i = 0; i < w; i++) {
                rgb[i] = color;
            }
            fillImage = Image.createRGBImage(rgb, w, 1, true);
            fillCache.put(new Integer(color), fillImage);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, so rows never spill outside either
        // rectangle; anchor 20 is TOP|LEFT.
        g.clipRect(x, y, w, h);
        for (int j = 0; j < h; j++) {
            g.drawImage(fillImage, x, y + j, 20);
        }
        // Restores the caller's clip.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawDefaultFrame(Graphics g, int x, int y, int w, int h, int color) {
        drawFrame(g, x, y, w, h, color, (byte) 0);
    }

    /**
     * Fills the interior inset by two pixels, draws three one-pixel lines per side, then places
     * four corner frames from uiLine. idx picks the style: colours idx * 3 to idx * 3 + 2 and
     * corner frames idx * 4 to idx * 4 + 3.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int color, byte idx) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, h);
        // An alpha of zero leaves the interior unfilled, and only the border is drawn.
        int alpha = (color >> 24) & 255;
        if (alpha == 255) {
            g.setColor(16777215 & color);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
        } else if (alpha > 0) {
            fillPattern(g, color, x + 2, y + 2, w - 4, h - 4);
        }
        // getFrameHeight serves as the corner's horizontal extent and getFrameWidth as its
        // vertical one, both minus 3. With an 8-pixel corner, for example, the edge lines stop 5
        // pixels from each end, and the corner frames cover the gap.
        int xOff = uiLine.getFrameHeight(0) - 3;
        int yOff = uiLine.getFrameWidth(0) - 3;
        for (int i = 0; i < 3; i++) {
            g.setColor(borderColors[i + (idx * 3)]);
            g.drawLine(x + xOff, y + i, (x + w) - xOff, y + i);
            g.drawLine(x + i, y + yOff, x + i, (y + h) - yOff);
            g.drawLine(x + xOff, ((y + h) - i) - 1, (x + w) - xOff, ((y + h) - i) - 1);
            g.drawLine(((x + w) - i) - 1, y + yOff, ((x + w) - i) - 1, (y + h) - yOff);
        }
        int cornerWidth = xOff + 3;
        int cornerHeight = yOff + 3;
        byte base = (byte) (idx * 4);
        uiLine.draw(g, 0 + base, x, y);
        uiLine.draw(g, 1 + base, (x + w) - cornerWidth, y);
        uiLine.draw(g, 2 + base, x, (y + h) - cornerHeight);
        uiLine.draw(g, 3 + base, (x + w) - cornerWidth, (y + h) - cornerHeight);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Maps digits, the symbols / < > ( ) - + and J to font frames 0 to 17 and returns the total
     * advance. With a null Graphics it only measures. Any other character draws nothing and
     * advances by frame 0's size. For example, "12/3" draws frames 1, 2, 10 and 3.
     */
    public static int drawText(String text, Graphics g, int x, int y, Sprite font) {
        int offset = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int idx = 0;
            if (ch >= '0' && ch <= '9') {
                idx = ch - '0';
            } else if (ch == '/') {
                idx = 10;
            } else if (ch == '<') {
                idx = 11;
            } else if (ch == '>') {
                idx = 12;
            } else if (ch == '(') {
                idx = 13;
            } else if (ch == ')') {
                idx = 14;
            } else if (ch == '-') {
                idx = 15;
            } else if (ch == 'J') {
                idx = 16;
            } else if (ch == '+') {
                idx = 17;
            } else {
                offset += font.getFrameHeight(0);
                continue;
            }
            if (g != null) {
                font.draw(g, idx, x + offset, y, 20);
            }
            // The advance uses getFrameHeight as the glyph width, the same swapped axis used
            // throughout this file.
            offset += font.getFrameHeight(idx);
        }
        return offset;
    }

    /**
     * batNumImg holds 12 frames per style: digits 0 to 9, then + at 10 and - at 11, shifted by
     * style * 12. For example, '5' in style 2 is frame 29. Like drawText, it returns the advance
     * and draws nothing when g is null.
     */
    public static int drawNumber(String text, Graphics g, int x, int y, int style) {
        int offset = 0;
        int base = style * 12;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int idx = 0;
            if (ch >= '0' && ch <= '9') {
                idx = (ch - '0') + base;
            } else if (ch == '+') {
                idx = 10 + base;
            } else if (ch == '-') {
                idx = 11 + base;
            } else if (ch == 'm') {
                // 'm' starts a four-character token drawn as the last frame
                idx = batNumImg.getFrameCount() - 1;
                // Together with the loop's own increment, this skips the next three characters, so
                // the whole token advances once.
                i += 3;
            } else {
                offset += batNumImg.getFrameHeight(0);
                continue;
            }
            if (g != null) {
                batNumImg.draw(g, idx, x + offset, y, 20);
            }
            offset += batNumImg.getFrameHeight(idx);
        }
        return offset;
    }

    /**
     * okCancelImg's getFrameWidth gives a button's vertical size, in keeping with the swapped
     * axes.
     */
    public static int getButtonHeight(int frame) {
        return okCancelImg.getFrameWidth(frame);
    }

    public static void drawSelectAnim(Graphics g, int idx, int x, int y) {
        selectAnim.drawPart(g, idx, selectFrame, x, y);
        selectFrame++;
        // The shared frame wraps at the cycle length of the part being drawn.
        if (selectFrame >= selectAnim.getPartCycle(idx)) {
            selectFrame = 0;
        }
    }

    /**
     * Directions 0 to 5 place the arrow relative to x and y, with a bounce of 0 or 3 pixels that
     * flips every five ticks of Game.animTime. For example, animTime 7 gives 7 / 5 = 1, odd, so 3
     * pixels. Directions 0 to 3 sit left of x, with 0 and 2 below y and 1 and 3 above it; 4 sits
     * left of x and 5 right of it.
     */
    public static void drawArrow(Graphics g, int x, int y, byte direction) {
        int w = arrowImg.getFrameHeight(direction);
        int h = arrowImg.getFrameWidth(direction);
        int dx = 0;
        int dy = 0;
        // Any other direction keeps region -1 and draws at 0,0.
        int subRegion = -1;
        switch (direction) {
            case 0:
                subRegion = 12;
                dx = (x - 6) - w;
                dy = y + 3 + (((int) Game.animTime / 5) % 2) * 3;
                break;
            case 1:
                subRegion = 18;
                dx = (x - 6) - w;
                dy = (y - 3) - h - (((int) Game.animTime / 5) % 2) * 3;
                break;
            case 2:
                subRegion = 0;
                dx = (x - 6) - w;
                dy = y + 3 + (((int) Game.animTime / 5) % 2) * 3;
                break;
            case 3:
                subRegion = 1;
                dx = (x - 6) - w;
                dy = (y - 3) - h - (((int) Game.animTime / 5) % 2) * 3;
                break;
            case 4:
                subRegion = 2;
                dx = (x - w) - (((int) Game.animTime / 5) % 2) * 3;
                dy = y;
                break;
            case 5:
                subRegion = 3;
                dx = x + (((int) Game.animTime / 5) % 2) * 3;
                dy = y;
                break;
        }
        arrowImg.draw(g, direction, dx, dy, 20);
        // The queued entry is the region number, the drawn position and the arrow's size.
        TextUtil.enqueue(new int[]{subRegion, dx, dy, w, h});
    }

    public static void drawIcon(Graphics g, byte frame, int x, int y, int anchor) {
        okCancelImg.draw(g, frame, x, y, anchor);
    }

    /**
     * Bit 1 draws frame 0 at the bottom left, bit 2 draws frame 1 at the bottom right, and bit 4
     * draws frame 2 at the bottom left; anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
     */
    public static void drawBottomButtons(Graphics g, int state) {
        int w = okCancelImg.getFrameHeight(0);
        int h = okCancelImg.getFrameWidth(0);
        int y = Game.screenHeight - 1;
        if (Game.pendingAction > 0) {
            // A positive pendingAction lifts the buttons 28 pixels above the last screen row.
            y -= 28;
        }
        if ((state & 1) != 0) {
            okCancelImg.draw(g, 0, 1, y, 36);
            // The queued rectangle pads the button by 4 pixels on each side vertically. With h =
            // 16 and y = 319, for example, it starts at row 299 and is 24 rows high.
            TextUtil.enqueue(new int[]{9, 0, (y - h) - 4, w + 4, h + 8});
        }
        if ((state & 2) != 0) {
            okCancelImg.draw(g, 1, Game.screenWidth - 1, y, 40);
            TextUtil.enqueue(new int[]{10, (Game.screenWidth - w) - 4, (y - h) - 4, w + 4, h + 8});
        }
        if ((state & 4) != 0) {
            okCancelImg.draw(g, 2, 0, y, 36);
            TextUtil.enqueue(new int[]{4, 0, (y - h) - 4, w + 4, h + 8});
        }
    }
}
