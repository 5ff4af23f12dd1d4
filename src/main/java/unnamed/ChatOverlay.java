/*
 * Draws and advances several on-screen overlays, each driven by a tick method paired with a draw
 * method: a two-line text box that scrolls through chat lines, a one-line notification ticker,
 * callout screen effects with lifetimes, a rotating set of timed icons, and a positioned block of
 * roar text. All state is static and shared. When the line box, ticker or roar has nothing to
 * show, its tick method asks the script interpreter for the next item through an exported
 * function. New content can then arrive through startLines, startRoar or the public message field.
 * drawMessage reads the line box's active flag so that the ticker sits above the box while the box
 * is shown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Chat-line rendering and scrolling overlay.
 * Displays multiple lines of text with a scroll animation in the text box area,
 * and also handles the message ticker, timed icons, screen effects and the
 * roar/shout system.
 */
public final class ChatOverlay
{
    // ── Timed icons ──────────────────────────────────────────────────
    private static Vector timedIcons = new Vector();

    // ── Chat-line scroll state ───────────────────────────────────────
    private static boolean active = false;           // whether the line scroll is in progress
    /**
     * Null means the box is idle, and tickLines then polls the script for a new chat message on
     * every tick.
     */
    private static String[] lines = null;             // the lines to scroll through
    private static int lineColor;                     // text color
    /**
     * Grows by 3 pixels per unpaused tick, and the box closes once it reaches lineHeight *
     * lines.length.
     */
    private static int scrollOffset;                   // current scroll pixel offset
    private static SpriteFrames overlay;              // overlay/arrow image
    private static int overlayIndex;                  // overlay frame index
    /**
     * Set to 15 on start and again whenever the offset crosses a multiple of lineHeight, so each
     * line rests in place for 15 ticks before the box scrolls on.
     */
    private static int pauseTicks;                    // remaining pause before scrolling goes on

    // ── Roar system (shout bubble) ───────────────────────────────────
    private static int lineX, lineY;                  // position of roar lines, in percent of the screen
    /**
     * Passed unchanged to Game.drawTextStyled for every roar line.
     */
    private static int lineAlign;
    private static String[] roarLines = null;         // lines to show as roar
    private static boolean roarActive = false;         // roar display in progress
    /**
     * Counts down from 110, and tickRoar clears the roar on the first tick after it reaches zero.
     */
    private static int roarPauseTicks;                 // ticks before roar is cleared

    // ── Message ticker (notification line) ───────────────────────────
    public static String message = null;               // current message
    /**
     * Reset on every idle tick to the width of the "！" glyph plus 10. It is both the text's left
     * edge and the amount taken off the screen width when deciding to wrap.
     */
    private static int messageX;                       // X position of the message text
    /**
     * Shared by the wrapped and single-line paths in drawMessage, which both measure elapsed time
     * against lastScrollTime.
     */
    private static long scrollDelay = 3000L;           // ms each line stays visible
    public static long lastScrollTime = GameUtil.getTimeMillis();
    /**
     * Rebuilt on every frame in which the message is too wide, and set back to null only in the
     * last branch of drawMessage.
     */
    private static String[] wrappedLines = null;        // wrapped message lines
    private static int wrappedIndex = 0;               // current wrapped line index

    /**
     * Index into timedIcons of the icon drawIconRotation shows. It wraps to 0 past the end of the
     * list.
     */
    private static int timedIconIndex = 0;
    /**
     * Counts drawIconRotation calls since the last rotation step. The index advances once this
     * reaches 40.
     */
    private static int timedIconTicks = 0;

    // =====================================================================
    //  Line scrolling
    // =====================================================================

    /**
     * Begin scrolling a set of lines.
     */
    public static void startLines(String[] newLines, int color, SpriteFrames ov, int ovIndex)
    {
        // Replaces any lines still scrolling and restarts from offset 0, with a 15-tick pause
        // holding the first line still.
        lines = newLines;
        lineColor = color;
        overlay = ov;
        overlayIndex = ovIndex;
        scrollOffset = 0;
        active = true;
        pauseTicks = 15;
    }

    /**
     * Tick the scrolling logic for lines.
     */
    public static void tickLines()
    {
        // Outside the world, nothing advances and nothing is polled.
        if (!GameUtil.inWorld) return;

        if (lines == null)
        {
            // A chatCycleFlag of 1 stops polling while the box is idle.
            if (GameVars.getInt("chatCycleFlag") == 1)
                return;
            if (Game.scriptInterpreter != null)
                synchronized (Game.scriptInterpreter)
                {
                    // Every callExport in these files runs inside a lock on the interpreter, so
                    // script calls from different paths don't interleave.
                    Game.scriptInterpreter.callExport("getNetChatMessage", new int[0]);
                }
            return;
        }

        if (pauseTicks > 0)
        {
            pauseTicks--;
            return;
        }

        // Example with lineHeight 16: stepping the offset from 45 to 48 changes 45/16=2 to
        // 48/16=3, which crosses a line boundary and restarts the 15-tick pause.
        int previousOffset = scrollOffset;
        scrollOffset += 3;
        int linesBefore = previousOffset / GameUtil.lineHeight;
        int linesAfter = scrollOffset / GameUtil.lineHeight;
        if (linesBefore != linesAfter)
            pauseTicks = 15;

        // Example: three lines at lineHeight 16 end when the offset reaches 48. Clearing lines
        // makes the next tick poll the script again.
        if (scrollOffset >= GameUtil.lineHeight * lines.length)
        {
            lines = null;
            overlay = null;
            active = false;
        }
    }

    /**
     * Stop the currently scrolling lines.
     */
    public static void stopLines()
    {
        // Unlike the natural end, this leaves scrollOffset and pauseTicks as they are. startLines
        // resets both.
        lines = null;
        overlay = null;
        active = false;
    }

    /**
     * Draw the current scrolling lines.
     */
    public static void drawLines(Graphics g)
    {
        if (!active) return;

        // The box is two lines tall, and its top sits one line plus one pixel above boxY. With a
        // screen 320 high and lineHeight 16, boxHeight is 32, boxY 288 and textTop 271, so the
        // background covers y 271 to 302.
        int boxHeight = GameUtil.lineHeight << 1;
        int boxY = Game.screenHeight - boxHeight;
        int textTop = boxY - (GameUtil.lineHeight + 1);

        // Semi-transparent background
        UiRenderer.fillTranslucentRect(g, 0xA0000000, 0, textTop, Game.screenWidth, boxHeight);

        if (lines != null)
        {
            // The caller's clip is saved here and restored at the end, so later drawing isn't
            // confined to the box.
            int oldClipXVal = g.getClipX();
            int oldClipYVal = g.getClipY();
            int oldClipWVal = g.getClipWidth();
            int oldClipHVal = g.getClipHeight();

            // Clips the text 2 pixels inside the top and bottom of the background. The following
            // lines shift textTop and boxHeight to match.
            g.setClip(0, textTop + 2, Game.screenWidth, boxHeight - 4);
            g.setFont(GameUtil.font);
            g.setColor(lineColor);

            textTop += 2;
            boxHeight -= 4;

            // Lines lying entirely above the box, or more than two lines below its top, are
            // skipped, and the clip trims lines that are only partly visible.
            int minY = textTop - GameUtil.fontHeight;
            int maxY = textTop + (GameUtil.lineHeight << 1);
            int lineCount = lines.length;
            for (int i = 0; i < lineCount; i++)
            {
                int y = (textTop - scrollOffset) + (i * GameUtil.lineHeight);
                if (y > maxY || y < minY) continue;

                TextRenderer.drawMarkupTextLines(g, lines[i], 5, y, lineColor);

                // Draw overlay indicator after the last line
                if (i == lineCount - 1 && overlay != null)
                {
                    // The indicator is placed just right of the last line's text and centred on
                    // the font's half-height.
                    int ovX = 5 + GameUtil.font.stringWidth(lines[i] + 1);
                    int ovY = y + GameUtil.fontHeight / 2 - overlay.getFrameWidth(overlayIndex) / 2;
                    overlay.drawFrameFlagged(g, overlayIndex, ovX, ovY, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.setClip(oldClipXVal, oldClipYVal, oldClipWVal, oldClipHVal);
        }
    }

    // =====================================================================
    //  Message ticker
    // =====================================================================

    /**
     * Tick the message ticker (notification line).
     */
    public static void tickMessage()
    {
        // While no message is shown, each tick resets the start position and asks the script for a
        // new message.
        if (message == null)
        {
            messageX = 0;
            messageX = GameUtil.font.stringWidth("！") + 10;

            if (Game.scriptInterpreter == null) return;
            synchronized (Game.scriptInterpreter)
            {
                Game.scriptInterpreter.callExport("getNewMessage", new int[0]);
            }
        }
        else
        {
            int textW = GameUtil.font.stringWidth(message);
            // Clears the message once messageX has dropped to lineHeight minus the text width or
            // lower.
            if (messageX <= -textW + GameUtil.lineHeight)
                message = null;
        }
    }

    /**
     * Draw the message ticker.
     */
    public static void drawMessage(Graphics g)
    {
        if (message == null) return;

        int oldClipXVal = g.getClipX();
        int oldClipYVal = g.getClipY();
        int oldClipWVal = g.getClipWidth();
        int oldClipHVal = g.getClipHeight();

        // Centres the "！" glyph horizontally in the square icon cell, whose side is lineHeight.
        int textCenterX = (GameUtil.lineHeight - GameUtil.font.stringWidth("！")) / 2;
        // The strip sits lineHeight + 2 above the screen bottom, and also above the chat box while
        // that box is active. Example: height 320, lineHeight 16, box active gives 320 - 32 - 18 =
        // 270.
        int bottomEnd = Game.screenHeight;
        if (active) bottomEnd -= (GameUtil.lineHeight << 1);
        bottomEnd -= (GameUtil.lineHeight + 2);

        g.setClip(0, bottomEnd, Game.screenWidth, GameUtil.lineHeight + 1);

        // Draw "！" icon bubble
        g.setColor(0xCD1415);
        // Fills the red square icon cell and draws rules across the full width at the strip's top
        // and bottom.
        g.fillRect(0, bottomEnd, GameUtil.lineHeight, GameUtil.lineHeight);
        g.drawLine(0, bottomEnd, Game.screenWidth, bottomEnd);
        g.drawLine(0, bottomEnd + GameUtil.lineHeight, Game.screenWidth, bottomEnd + GameUtil.lineHeight);
        g.setColor(0xFEF994);
        g.drawString("！", textCenterX, bottomEnd + (GameUtil.lineHeight - GameUtil.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);

        // Draw translucent message background
        UiRenderer.fillTranslucentRect(g, 0xB0FEF994, GameUtil.lineHeight, bottomEnd + 1, Game.screenWidth - GameUtil.lineHeight, GameUtil.lineHeight - 1);

        // Wrap message if too wide
        short maxWidth = Game.screenWidth;
        GameUtil.font.charWidth('你');
        int textW = GameUtil.font.stringWidth(message);

        // Wraps when the text is wider than the space to the right of messageX. Wrapping is redone
        // on every such frame.
        if (textW > maxWidth - messageX)
        {
            String[] wrapped = TextRenderer.wrapMarkupText(message, maxWidth - messageX, GameUtil.font);
            wrappedLines = new String[wrapped.length];
            for (int i = 0; i < wrappedLines.length; i++)
                wrappedLines[i] = wrapped[i];
        }

        // Draw the message text
        g.setColor(0xCD1415);
        g.setClip(GameUtil.lineHeight, bottomEnd, Game.screenWidth - GameUtil.lineHeight, GameUtil.lineHeight);

        // Wrapped lines are shown one at a time, each for scrollDelay milliseconds. Once
        // wrappedIndex passes the end, this branch no longer matches, and a too-wide message falls
        // into the last branch, which drops it.
        if (wrappedLines != null && wrappedIndex < wrappedLines.length)
        {
            // Show the wrapped lines one after another
            g.drawString(wrappedLines[wrappedIndex], messageX, bottomEnd + (GameUtil.lineHeight - GameUtil.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            long now = GameUtil.getTimeMillis();
            if (now - lastScrollTime >= scrollDelay)
            {
                lastScrollTime = now;
                wrappedIndex++;
            }
        }
        else if (textW > 0 && textW < maxWidth - messageX)
        {
            // Show the single-line message
            g.drawString(message, messageX, bottomEnd + (GameUtil.lineHeight - GameUtil.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            long now = GameUtil.getTimeMillis();
            if (now - lastScrollTime >= scrollDelay)
            {
                lastScrollTime = now;
                message = null; // done
            }
        }
        else
        {
            // Nothing left to show — drop it, and start the next message from its first line
            message = null;
            wrappedLines = null;
            wrappedIndex = 0;
        }

        g.setClip(oldClipXVal, oldClipYVal, oldClipWVal, oldClipHVal);
    }

    // =====================================================================
    //  Screen effects and timed icons
    // =====================================================================

    /**
     * Draw the game canvas's screen effects and count down their lifetimes.
     */
    public static void drawScreenEffects(Graphics g)
    {
        // Each entry in Game.screenEffects is drawn as a callout on every frame, clipped to the
        // full screen. Entries with a lifetime of 0 or less are drawn without counting down.
        if (Game.screenEffects.size() == 0) return;

        int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        if (Game.screenEffects.size() > 0)
        {
            Enumeration e = Game.screenEffects.elements();
            while (e.hasMoreElements())
            {
                GameConfig info = (GameConfig) e.nextElement();
                Game.drawCallout(g, info.text, info.x, info.y, info.maxWidth, info.tailUp,
                        info.tipX, info.tipY, info.textColor,
                        info.fillColor, info.borderColor, info.padding, info.radius);
                if (info.lifetime > 0)
                {
                    info.lifetime--;
                    if (info.lifetime == 0)
                    {
                        // When the countdown reaches zero, drawCallout is called once more with a
                        // null Graphics, and the entry's id, boxed as an Integer, is passed to
                        // remove.
                        Game.drawCallout(null, info.text, info.x, info.y, info.maxWidth, info.tailUp,
                                info.tipX, info.tipY, info.textColor,
                                info.fillColor, info.borderColor, info.padding, info.radius);
                        Game.screenEffects.remove(new Integer(info.id));
                    }
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Add a timed icon.
     */
    public static void addIcon(int iconId)
    {
        // A duplicate id only restarts its 1200-tick countdown, so an id appears at most once in
        // the list.
        for (int i = 0; i < timedIcons.size(); i++)
        {
            int[] icon = (int[]) timedIcons.elementAt(i);
            if (icon[0] == iconId)
            {
                icon[1] = 1200; // reset countdown
                return;
            }
        }
        timedIcons.addElement(new int[] { iconId, 1200 });
    }

    /**
     * Remove a timed icon.
     */
    public static void removeIcon(int iconId)
    {
        // Removes the first entry with a matching id. An absent id does nothing.
        for (int i = 0; i < timedIcons.size(); i++)
        {
            int[] icon = (int[]) timedIcons.elementAt(i);
            if (icon[0] == iconId)
            {
                timedIcons.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Tick timed icons (count down and remove expired).
     */
    public static void tickIcons()
    {
        for (int i = 0; i < timedIcons.size(); i++)
        {
            int[] icon = (int[]) timedIcons.elementAt(i);
            // The count is decremented before the test, so an icon added with 1200 is removed on
            // the 1201st tick, when its count reaches -1.
            if (--icon[1] < 0)
            {
                timedIcons.removeElementAt(i);
                // Steps back because removal shifts the next element into slot i.
                i--;
            }
        }
        // animTick cycles through 0 to 5, so animStep is true for one tick in six and animated
        // sprites update on that same tick.
        if (Game.animTick == 0)
            Game.animStep = false;

        if (++Game.animTick > 5)
        {
            Game.animTick = 0;
            Game.animStep = true;
            // Advance animated sprites
            if (Game.animatedSprites == null) return;
            for (int i = 0; i < Game.animatedSprites.length; i++)
            {
                if (Game.animatedSprites[i] != null)
                    Game.animatedSprites[i].update();
            }
        }
    }

    /**
     * Draw the icon rotation panel at top-right of screen.
     */
    public static void drawIconRotation(Graphics g)
    {
        timedIconTicks++;

        // frameCounter values 0 to 9 modulo 20 are a hidden phase and 10 to 19 a visible phase,
        // giving a 20-frame blink. The rotation can only advance in the hidden phase, on the first
        // such frame after 40 calls.
        if (Game.frameCounter % 20L < 10L)
        {
            // Hidden phase: keep the rotation timer ticking
            if (timedIconTicks >= 40)
            {
                timedIconTicks = 0;
                // With an empty list, this sets the index back to 0.
                if (++timedIconIndex >= timedIcons.size())
                    timedIconIndex = 0;
            }
        }
        else
        {
            // Visible phase: draw the current icon
            for (int i = 0; i < timedIcons.size(); i++)
            {
                // Only the entry at timedIconIndex is drawn. If that index is past the end after
                // removals, nothing shows until the next rotation step resets it.
                if (timedIconIndex != i) continue;
                int iconId = ((int[]) timedIcons.elementAt(i))[0];
                // The frame height minus 2 is used as the offset from the right screen edge.
                int iconW = UiRenderer.messageImage.getFrameHeight(iconId) - 2;
                UiRenderer.messageImage.drawFrameFlagged(g, iconId, Game.screenWidth - iconW, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Clear all timed icons.
     */
    public static void clearIcons()
    {
        // timedIconIndex and timedIconTicks are left as they are.
        timedIcons.removeAllElements();
    }

    // =====================================================================
    //  Roar / shout system
    // =====================================================================

    /**
     * Draw the roar (shout) text overlay.
     */
    public static void drawRoarLines(Graphics g)
    {
        if (!roarActive) return;

        int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
        int lineCount = roarLines.length;
        int height = GameUtil.lineHeight * lineCount;
        // Converts the stored percentages to pixels. Example: lineX 25 on a 240-wide screen gives
        // x 60.
        int yPos = Game.screenHeight * lineY / 100;
        int xPos = Game.screenWidth * lineX / 100;
        // Clips to exactly lineCount line heights starting at yPos. Each line is drawn at the same
        // x and one lineHeight lower than the previous.
        g.setClip(0, yPos, Game.screenWidth, height);
        g.setFont(GameUtil.font);

        for (int i = 0; i < lineCount; i++)
        {
            Game.drawTextStyled(g, roarLines[i], xPos, yPos, Graphics.TOP | Graphics.LEFT, lineAlign, 0xFFFFFF, true);
            yPos += GameUtil.lineHeight;
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Start a roar/shout display.
     */
    public static void startRoar(String[] newLines, int align, int x, int y)
    {
        // Replaces any roar in progress and restarts the 110-tick display time.
        roarLines = newLines;
        lineAlign = align;
        roarActive = true;
        roarPauseTicks = 110;
        lineX = x;
        lineY = y;
    }

    /**
     * Tick the roar display.
     */
    public static void tickRoar()
    {
        // Uses the same idle polling as tickLines, through getRoarMessage instead.
        if (!GameUtil.inWorld) return;

        if (roarLines == null)
        {
            if (GameVars.getInt("chatCycleFlag") == 1)
                return;
            if (Game.scriptInterpreter != null)
                synchronized (Game.scriptInterpreter)
                {
                    Game.scriptInterpreter.callExport("getRoarMessage", new int[0]);
                }
            return;
        }

        if (roarPauseTicks > 0)
        {
            roarPauseTicks--;
        }
        else
        {
            // Resetting the counter here leaves it at 110 for the next roar, and startRoar sets
            // 110 as well.
            roarLines = null;
            roarActive = false;
            roarPauseTicks = 110;
        }
    }

    /**
     * Stop the current roar.
     */
    public static void stopRoar()
    {
        // roarPauseTicks keeps its current value, and startRoar resets it.
        roarLines = null;
        roarActive = false;
    }
}
