/*
 * Lays out, measures and draws chat-style text with inline colour tags and "$<len> <number>"
 * amount tags, and tracks touch input against rectangular tap regions. layoutText turns tagged
 * text into positioned segments, which drawTextBlock and wrapText consume, while drawTextLine and
 * splitTagged render amount tags as number chips via drawNumberUnit. Tap regions are built with
 * initQueue, enqueue, setBounds and then flushQueue. The synchronized touch methods update shared
 * hover, drag and pending-code state, which consumeCode, hoveredValue and the drag queries read
 * back. The file also holds key mapping, integer square root, packet splitting, checksum and
 * message send/read helpers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextUtil {
  public static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
  
  public static int fontHeight = font.getHeight();
  
  public static int padding = 0;
  
  public static int lineHeight = fontHeight;
  
  /**
   * Width of one CJK glyph in the small font, usable as a per-character width for wide text.
   */
  public static int cjkWidth = font.stringWidth(
      "国");
  
  // Code reported when a tap starts and ends outside every region.
  public static int noRegionCode = 10000;
  
  /**
   * regionCodes, regionX, regionY, regionWidth and regionHeight are parallel arrays indexed by
   * region, replaced together by setRegions.
   */
  private static int[] regionCodes;
  
  private static short[] regionX;
  
  private static short[] regionY;
  
  private static short[] regionWidth;
  
  private static short[] regionHeight;
  
  /**
   * Collects {code, x, y, w, h} arrays between initQueue and flushQueue, and is null outside that
   * window.
   */
  private static Vector pendingRegions;
  
  private static boolean touchActive;
  
  public static int touchStartX = 0, touchStartY = 0;
  
  /**
   * Index into the region arrays under the finger, or -1 when nothing is hovered or a drag is in
   * progress.
   */
  private static int hoveredRegion = -1;
  
  /**
   * Code of a completed tap waiting for consumeCode, or -1 when none is pending.
   */
  private static int pendingCode = -1;
  
  /**
   * bounds is staged by setBounds, and dragBounds is the {x, y, w, h} area where a touch must
   * start to become a drag. Null disables dragging.
   */
  private static int[] bounds;
  
  private static int[] dragBounds;
  
  private static boolean dragging = false;
  
  private static int lastX = 0, lastY = 0;
  
  /**
   * dragDirection is -1 when no direction is set. Otherwise it is 0 or 1 for vertical movement
   * (negative or positive y) and 2 or 3 for horizontal movement (negative or positive x).
   */
  private static int dragDirection = -1;
  
  private static int dragDistance;
  
  /**
   * Maps raw key codes to control indices 11 to 22, with several codes folding onto 9 and 10. Any
   * other code gives -1.
   */
  public static int keyToIndex(int key) {
    switch (key) {
      case 49:
        return 12;
      case 50:
        return 13;
      case 51:
        return 14;
      case 52:
        return 15;
      case 53:
        return 16;
      case 54:
        return 17;
      case 55:
        return 18;
      case 56:
        return 19;
      case 57:
        return 20;
      case 48:
        return 11;
      case 35:
        return 21;
      case 42:
        return 22;
      case -21:
      case -6:
      case 21:
        return 9;
      case -22:
      case -7:
      case 22:
        return 10;
    } 
    return -1;
  }
  
  /**
   * Codes -6 and -7 are rejected before getGameAction, so they are only resolved by keyToIndex.
   * Other keys are mapped from their game action to indices 0 to 8.
   */
  public static int gameActionToIndex(int key) {
    if (key == -6 || key == -7)
      return -1; 
    switch (Game.gameCanvas.getGameAction(key)) {
      case 1:
        return 0;
      case 6:
        return 1;
      case 2:
        return 2;
      case 5:
        return 3;
      case 8:
        return 4;
      case 12:
        return 8;
      case 11:
        return 7;
      case 10:
        return 6;
      case 9:
        return 5;
    } 
    return -1;
  }
  
  // Splits text around "$<len> <number>" tags; odd entries hold the numbers.
  public static String[] splitTagged(String s) {
    // Example: "Pay $3 250 now" yields {"Pay ", "250", " now"}, and the last element is split
    // again recursively.
    int total = s.length();
    int idx = s.indexOf("$");
    // Returns null when there is no '$' or the text after the first '$' is not a valid
    // length-and-number tag.
    if (idx == -1 || (
      idx != -1 && !isTagAt(s, idx + 1)))
      return null; 
    Vector parts = new Vector();
    String lead = "";
    if (idx > 0)
      lead = s.substring(0, idx); 
    int tagEnd = s.indexOf(" ", idx);
    if (tagEnd - idx == 1) {
      if (tagEnd + 1 < total) {
        char sign = s.charAt(tagEnd + 1);
        if (sign == '-' || sign == '+') {
          lead = lead + sign;
          idx++;
          tagEnd++;
        } 
      } 
      parts.addElement(lead);
      int p;
      for (p = tagEnd + 1; p < s.length(); p++) {
        char c = s.charAt(p);
        if (c < '0' || c > '9')
          break; 
      } 
      parts.addElement(s.substring(tagEnd + 1, p));
      if (p < s.length())
        parts.addElement(s.substring(p + 1, s.length())); 
    } else {
      parts.addElement(lead);
      // The digits between '$' and the space give how many characters the number spans.
      int valueLen = Integer.parseInt(s.substring(idx + 1, tagEnd));
      parts.addElement(s.substring(tagEnd + 1, tagEnd + 1 + valueLen));
      String rest = s.substring(tagEnd + 1 + valueLen);
      if (rest.length() > 0)
        parts.addElement(rest); 
    } 
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    String[] followUp = splitTagged(result[result.length - 1]);
    if (followUp == null)
      return result; 
    // The follow-up's first entry re-splits this result's last entry, so the arrays overlap by
    // one. {"a ", "1", "x $1 5"} with follow-up {"x ", "5"} becomes {"a ", "1", "x ", "5"}.
    String[] combined = new String[result.length + followUp.length - 1];
    System.arraycopy(result, 0, combined, 0, result.length);
    System.arraycopy(followUp, 0, combined, result.length - 1, followUp.length);
    return combined;
  }
  
  /**
   * pos is the index just after '$'. The digits up to the next space give a length n, and the n
   * characters after that space must parse as an integer. Any parse failure or out-of-range
   * substring returns false.
   */
  public static boolean isTagAt(String s, int pos) {
    String head = s.substring(pos);
    int space = head.indexOf(" ");
    if (space == -1)
      return false; 
    try {
      int length = Integer.parseInt(s.substring(pos, pos + space));
      Integer.parseInt(s.substring(pos + space + 1, pos + space + length + 1));
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
  
  /**
   * Rectangles are {x, y, w, h}, and x == Integer.MAX_VALUE marks an empty one. Example: a = {0,
   * 0, 10, 10} and b = {5, 5, 10, 10} leave a = {0, 0, 15, 15}.
   */
  public static void unionRect(int[] a, int[] b) {
    if (b[0] == Integer.MAX_VALUE)
      return; 
    if (a[0] == Integer.MAX_VALUE) {
      a[0] = b[0];
      a[1] = b[1];
      a[2] = b[2];
      a[3] = b[3];
    } else {
      // The old origin is saved because a[0] and a[1] are overwritten before the right and bottom
      // edges are computed.
      int ox = a[0], oy = a[1];
      a[0] = Math.min(a[0], b[0]);
      a[1] = Math.min(a[1], b[1]);
      a[2] = Math.max(ox + a[2], b[0] + b[2]) - a[0];
      a[3] = Math.max(oy + a[3], b[1] + b[3]) - a[1];
    } 
  }
  
  public static int drawTextBlock(Graphics g, String text, int x, int y, int color, int shadowColor) {
    // The 100000 width keeps layout from wrapping. Every segment is drawn on the same y with x
    // advancing, and the line index is not used.
    Vector lines = layoutText(text, 100000, ChatManager.defaultFont);
    int count = lines.size();
    // Equal colours mean no shadow. In that mode a segment colour other than 16777215 is drawn
    // flat in its own colour, and every other tagged segment uses shadow 0.
    boolean shadow = (color != shadowColor);
    for (int i = 0; i < count; i++) {
      Object[] seg = (Object[])lines.elementAt(i);
      int segColor = color;
      int segShadow = shadowColor;
      if (seg[1] != null) {
        int c = ((Integer)seg[1]).intValue();
        if (!shadow && c != 16777215) {
          segColor = c;
          segShadow = c;
        } else {
          segColor = c;
          segShadow = 0;
        } 
      } 
      x = drawTextLine(g, (String)seg[2], x, y, 20, segColor, segShadow);
    } 
    return x;
  }
  
  /**
   * With a null Graphics nothing is drawn and only the end x is computed, which is how callers
   * measure. Text parts advance by their width plus 2, and number parts by the chip width plus 2.
   */
  public static int drawTextLine(Graphics g, String s, int x0, int y, int anchor, int color, int shadowColor) {
    int x = x0;
    String[] parts = splitTagged(s);
    if (parts == null) {
      if (g != null)
        if (color != shadowColor) {
          Game.drawStyledText(g, s, x, y, anchor, color, shadowColor);
        } else {
          g.setColor(color);
          g.drawString(s, x, y, anchor);
        }  
      x += ChatManager.defaultFont.stringWidth(s);
    } else {
      for (int i = 0; i < parts.length; i++) {
        if (i % 2 == 0) {
          if (g != null)
            if (color != shadowColor) {
              Game.drawStyledText(g, parts[i], x, y, anchor, color, shadowColor);
            } else {
              g.setColor(color);
              g.drawString(parts[i], x, y, anchor);
            }  
          x += ChatManager.defaultFont.stringWidth(parts[i]) + 2;
        } else {
          // Anchors 4 and 2 are Graphics.LEFT and Graphics.VCENTER, so the chip is not shifted
          // horizontally and is centred on the middle of the chat line.
          x += 
            drawNumberUnit(g, Integer.parseInt(parts[i]), x, y + ChatManager.lineHeight / 2, 4, 2) + 
            2;
        } 
      } 
    } 
    return x;
  }
  
  public static void sendTips(Graphics g, int x, int y, Object[] segments, Sprite sprite, int style) {
    Interpreter vm = Game.getInterpreter();
    // Locks the interpreter so concurrent callers cannot interleave heap stores and the export
    // call. The Graphics, segments and sprite are passed as heap handles alongside the plain ints.
    synchronized (vm) {
      vm.callExport("DrawMessageTips", 
          new int[] { Interpreter.storeHeapObject(g), 
            Interpreter.storeHeapObject(segments), x, y, 
            Interpreter.storeHeapObject(sprite), style });
    } 
  }
  
  public static int drawNumberUnit(Graphics g, int value, int x, int y, int hAnchor, int vAnchor) {
    // The text is first measured with a null Graphics to get w for anchoring, then drawn. The
    // height used for vertical anchoring is getPartWidth(0) of the number image.
    String numText = value + "J";
    int w = UiAssets.drawText(numText, null, 0, 0, UiAssets.numberImg);
    if (hAnchor == Graphics.RIGHT) {
      x -= w;
    } else if (hAnchor == Graphics.HCENTER) {
      x -= w / 2;
    } 
    if (vAnchor == Graphics.BOTTOM) {
      y -= UiAssets.numberImg.getPartWidth(0);
    } else if (vAnchor == Graphics.VCENTER) {
      y -= UiAssets.numberImg.getPartWidth(0) / 2;
    } 
    if (g != null)
      UiAssets.drawText(numText, g, x, y, UiAssets.numberImg); 
    return w;
  }
  
  public static String[] splitLines(String s) {
    return splitOn(s, '\n');
  }
  
  /**
   * Consecutive separators give empty entries, while a trailing separator adds none. Example:
   * "a\n\nb\n" gives {"a", "", "b"}, and "" gives an empty array.
   */
  public static String[] splitOn(String s, char sep) {
    int i = 0;
    Vector lines = new Vector();
    while (i < s.length()) {
      int p = s.indexOf(sep, i);
      if (p == -1) {
        lines.addElement(s.substring(i));
        break;
      } 
      lines.addElement(s.substring(i, p));
      i = p + 1;
    } 
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
  
  // Each segment is { line index, colour or null, text, x offset }.
  private static Vector layoutText(String text, int maxWidth, Font font) {
    Vector lines = new Vector();
    int textLen = text.length();
    Integer color = null;
    int lineIndex = 0;
    int cursorX = 0;
    String lineText = "";
    int lineWidth = 0;
    for (int pos = 0; pos < textLen; pos++) {
      char ch = text.charAt(pos);
      if (ch == '$') {
        int space = text.indexOf(32, pos + 1);
        // The space must fall within three characters of '$', so the length field has at most two
        // digits.
        if (space != -1 && space <= pos + 3) {
          int subLen = -1;
          try {
            subLen = Integer.parseInt(text.substring(pos + 1, space));
          } catch (Exception e) {}
          if (subLen != -1 && isTagAt(text, pos + 1)) {
            if (lineWidth > 0) {
              lines.addElement(new Object[] { 
                    new Integer(lineIndex), color, 
                    lineText, new Integer(cursorX) });
              cursorX += lineWidth;
              lineText = "";
            } 
            // Example: for "$3 250", space is pos + 2 and subLen is 3, so tagLen is 5. pos lands
            // on the last digit, and the loop increment steps past the tag.
            int tagLen = space - pos + subLen;
            int amount = Integer.parseInt(text.substring(space + 1, space + 1 + subLen));
            int chipW = drawNumberUnit(null, amount, 0, 0, 16, 4);
            Object[] seg = { 
                new Integer(lineIndex), color, 
                text.substring(pos, space + 1 + subLen), new Integer(0) };
            // A chip that would overflow maxWidth starts the next line at x 0. Chips are never
            // split.
            if (cursorX + chipW > maxWidth) {
              cursorX = 0;
              lineIndex++;
            } 
            seg[0] = new Integer(lineIndex);
            seg[3] = new Integer(cursorX);
            cursorX += chipW;
            lines.addElement(seg);
            pos += tagLen;
            lineWidth = 0;
            continue;
          } 
        } 
      } 
      if (ch == '<' && text.length() > pos + 1) {
        boolean colourTag = false;
        try {
          // Only counts as a colour tag if the text between "<?" and the next '>' parses as
          // hexadecimal.
          Integer.parseInt(text.substring(pos + 2, text.indexOf('>', pos + 2)), 16);
          colourTag = true;
        } catch (Exception e) {}
        if (text.charAt(pos + 1) == 'c' && colourTag) {
          // pos moves to the first hex digit, and the loop leaves it on '>' so the for-increment
          // skips it. Text gathered before the tag is flushed in the previous colour.
          pos += 2;
          String hex = "";
          while (text.charAt(pos) != '>') {
            hex = hex + text.charAt(pos++);
          } 
          if (lineWidth > 0) {
            lines.addElement(new Object[] {
                  new Integer(lineIndex), color, lineText, 
                  new Integer(cursorX) });
            cursorX += lineWidth;
          } 
          color = new Integer(Integer.parseInt(hex, 16));
          lineText = "";
          lineWidth = 0;
          continue;
        } 
        if (text.charAt(pos + 1) == '/') {
          // pos lands on the tag's last character, so with the loop increment four characters are
          // skipped and the colour returns to none.
          pos += 3;
          if (lineWidth > 0) {
            lines.addElement(new Object[] {
                  new Integer(lineIndex), color, lineText, 
                  new Integer(cursorX) });
            cursorX += lineWidth;
            lineText = "";
            lineWidth = 0;
          } 
          color = null;
          continue;
        } 
      } 
      // '|' and '&' become standalone uncoloured segments only when no text is pending on the
      // line. Otherwise they are treated as ordinary characters.
      if ((ch == '|' || ch == '&') && lineText.length() == 0) {
        lines.addElement(new Object[] { 
              new Integer(lineIndex), 
              null, "" + ch, 
              new Integer(cursorX) });
        continue;
      } 
      if (text.charAt(pos) != '\r') {
        if (ch == '\n') {
          lines.addElement(new Object[] { new Integer(lineIndex), color, 
                lineText, new Integer(cursorX) });
          cursorX = 0;
          lineText = "";
          lineWidth = 0;
          lineIndex++;
        } else {
          int cw = font.charWidth(ch);
          if (cursorX + lineWidth + cw > maxWidth) {
            // If the second-to-last segment is "|" or "&", the overflowing character is appended
            // without a break and without adding to lineWidth.
            if (lines.size() > 2) {
              Object[] seg = (Object[])lines.elementAt(lines.size() - 2);
              if (seg[2].equals("&") || 
                seg[2].equals("|")) {
                lineText = lineText + ch;
                continue;
              } 
            } 
            lines.addElement(new Object[] {
                  new Integer(lineIndex), color, 
                  lineText, new Integer(cursorX) });
            cursorX = 0;
            lineText = "" + ch;
            lineWidth = cw;
            lineIndex++;
          } else {
            lineText += ch;
            lineWidth += cw;
          } 
        } 
        // Flushes pending text after the last character. Without this, trailing text would never
        // become a segment.
        if (pos == text.length() - 1) {
          lines.addElement(new Object[] { new Integer(lineIndex), color, 
                lineText, new Integer(cursorX) });
          cursorX = 0;
          lineText = "";
          lineWidth = 0;
          lineIndex++;
        } 
      } 
    } 
    return lines;
  }
  
  /**
   * Joins segments sharing a line index into one string per line. Coloured segments are re-wrapped
   * as "<c" + hex + ">" text "</c>", so each output line can be fed back to layoutText.
   */
  public static String[] wrapText(String text, int maxWidth, Font font) {
    Vector segments = layoutText(text, maxWidth, font);
    Vector lines = new Vector();
    int segCount = segments.size();
    int prevLine = 0;
    String acc = "";
    for (int i = 0; i < segCount; i++) {
      Object[] seg = (Object[])segments.elementAt(i);
      int line = ((Integer)seg[0]).intValue();
      String s = "";
      if (seg[1] == null) {
        s = (String)seg[2];
      } else {
        int c = ((Integer)seg[1]).intValue();
        s = "<c" + Integer.toHexString(c) + ">" + seg[2] + "</c>";
      } 
      if (line != prevLine) {
        lines.addElement(acc);
        acc = s;
        prevLine = line;
      } else {
        acc += s;
      } 
    } 
    // An empty final accumulator is dropped, so no trailing blank line is produced.
    if (acc.length() > 0)
      lines.addElement(acc); 
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }
  
  /**
   * Breaks text into lines no wider than maxWidth. "\r\n" and "\n" both end a line, with the '\r'
   * removed.
   */
  public static String[] wrapPlain(String text, int maxWidth, Font font) {
    Vector lines = new Vector();
    int lineStart = 0;
    int lineWidth = 0;
    int full = text.length();
    for (int i = 0; i < full; i++) {
      char ch = text.charAt(i);
      if (ch == '\n') {
        if (i > 0 && text.charAt(i - 1) == '\r') {
          lines.addElement(text.substring(lineStart, i - 1));
        } else {
          lines.addElement(text.substring(lineStart, i));
        } 
        lineStart = i + 1;
        lineWidth = 0;
      } else {
        int w = font.charWidth(ch);
        // The first character of a line is always accepted, even if it alone exceeds maxWidth, so
        // the loop always advances.
        if (lineWidth == 0 || lineWidth + w <= maxWidth) {
          lineWidth += w;
        } else {
          // Punctuation never starts a line; carry the previous character along.
          if (",.?:\"!;，。？：“”！；".indexOf(ch) >= 0) {
            // Stepping i back makes the previous character the first one on the new line, together
            // with the punctuation mark.
            i--;
            w += font.charWidth(text.charAt(i));
          } 
          lines.addElement(text.substring(lineStart, i));
          lineStart = i;
          lineWidth = w;
        } 
      } 
    } 
    if (lineWidth > 0)
      lines.addElement(text.substring(lineStart)); 
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }
  
  /**
   * Read-and-clear, so each completed tap is reported once. It returns -1 when nothing is pending.
   */
  public static synchronized int consumeCode() {
    int v = pendingCode;
    pendingCode = -1;
    return v;
  }
  
  public static synchronized int hoveredValue() {
    if (hoveredRegion == -1)
      return -1; 
    return regionCodes[hoveredRegion];
  }
  
  /**
   * Returns the current drag direction only once the accumulated distance reaches threshold. A
   * threshold of zero or less always gives -1.
   */
  public static synchronized int dragDirectionFor(int threshold) {
    if (threshold <= 0)
      return -1; 
    if (dragDistance < threshold)
      return -1; 
    return dragDirection;
  }
  
  /**
   * Returns the number of whole threshold steps dragged and keeps the remainder. Example: a
   * distance of 47 with threshold 20 returns 2 and leaves 7.
   */
  public static synchronized int takeDragSteps(int threshold) {
    if (threshold <= 0)
      return 0; 
    int steps = dragDistance / threshold;
    dragDistance %= threshold;
    return steps;
  }
  
  public static void initQueue() {
    pendingRegions = new Vector();
  }
  
  public static void enqueue(int[] region) {
    pendingRegions.addElement(region);
  }
  
  public static void setBounds(int[] b) {
    bounds = b;
  }
  
  /**
   * Must follow initQueue, since the queue is nulled afterwards. Coordinates are truncated to
   * short. The staged bounds become the drag area, and a null bounds disables dragging.
   */
  public static void flushQueue() {
    int count = pendingRegions.size();
    int[] codes = new int[count];
    short[] xs = new short[count];
    short[] ys = new short[count];
    short[] ws = new short[count];
    short[] hs = new short[count];
    for (int i = 0; i < count; i++) {
      int[] it = (int[])pendingRegions.elementAt(i);
      codes[i] = it[0];
      xs[i] = (short)it[1];
      ys[i] = (short)it[2];
      ws[i] = (short)it[3];
      hs[i] = (short)it[4];
    } 
    setRegions(codes, xs, ys, ws, hs);
    pendingRegions = null;
    dragBounds = bounds;
    bounds = null;
  }
  
  public static synchronized void setRegions(int[] codes, short[] xs, short[] ys, short[] ws, short[] hs) {
    regionCodes = codes;
    regionX = xs;
    regionY = ys;
    regionWidth = ws;
    regionHeight = hs;
  }
  
  // Returns the last region containing the point, or the first one with a code of 3000 or more.
  public static synchronized int findRegion(int x, int y) {
    int count = regionCodes.length;
    int best = -1;
    for (int i = 0; i < count; i++) {
      if (x >= regionX[i] && x < regionX[i] + regionWidth[i] && 
        y >= regionY[i] && y < regionY[i] + regionHeight[i]) {
        best = i;
        if (regionCodes[i] >= 3000)
          return best; 
      } 
    } 
    return best;
  }
  
  /**
   * Records the start point used both by the drag test and by endTouch's same-region check.
   * dragDirection is not reset here.
   */
  public static synchronized void beginTouch(int x, int y) {
    hoveredRegion = findRegion(x, y);
    dragging = false;
    touchStartX = x;
    touchStartY = y;
    lastX = x;
    lastY = y;
    touchActive = true;
  }
  
  public static synchronized void moveTouch(int x, int y) {
    if (!touchActive)
      return; 
    boolean crossingBounds = false;
    // A drag begins only if the touch started inside dragBounds and has since moved more than 15
    // pixels along either axis. Hovering is then cancelled.
    if (!dragging && dragBounds != null && 
      touchStartX >= dragBounds[0] && 
      touchStartX < dragBounds[0] + dragBounds[2] && 
      touchStartY >= dragBounds[1] && 
      touchStartY < dragBounds[1] + dragBounds[3])
      if (Math.abs(x - touchStartX) > 15 || 
        Math.abs(y - touchStartY) > 15) {
        dragging = true;
        hoveredRegion = -1;
        crossingBounds = true;
      }  
    if (dragging) {
      int dx, dy;
      // On the move that starts the drag, the whole offset from the start point counts. Later
      // moves count only the step since the last point.
      if (crossingBounds) {
        dx = x - touchStartX;
        dy = y - touchStartY;
      } else {
        dx = x - lastX;
        dy = y - lastY;
      } 
      if (dx != 0 || dy != 0) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int dir = 0;
        int dist = 0;
        if (ax > ay) {
          dir = (dx < 0) ? 2 : 3;
          dist = ax;
        } else {
          dir = (dy < 0) ? 0 : 1;
          dist = ay;
        } 
        if (dir == dragDirection) {
          dragDistance += dist;
        } else if (dragDirection == -1 || (dir & 0x2) == (dragDirection & 0x2)) {
          dragDirection = dir;
          dragDistance = dist;
        } 
      } 
    } else {
      hoveredRegion = findRegion(x, y);
    } 
    lastX = x;
    lastY = y;
  }
  
  public static synchronized void endTouch(int x, int y) {
    if (!touchActive)
      return; 
    touchActive = false;
    hoveredRegion = -1;
    if (dragging) {
      dragging = false;
      dragDirection = -1;
    } else {
      int region = findRegion(x, y);
      int start = findRegion(touchStartX, touchStartY);
      // A tap counts only when the start and end points resolve to the same region index. Touches
      // starting and ending in different regions produce nothing.
      if (region == start) {
        if (region == -1) {
          pendingCode = noRegionCode;
        } else {
          int code = regionCodes[region];
          // Codes below 32 set the matching key bit.
          if (code < 32) {
            // Each code uses every other bit of keyMask. Code 5, for example, sets bit 10.
            Game.keyMask |= 1L << (code << 1);
          } else {
            pendingCode = code;
          } 
        } 
      } 
    } 
  }
  
  public static synchronized void drawHover(Graphics g) {
    if (hoveredRegion < 0 || hoveredRegion >= regionCodes.length)
      return; 
    g.setColor(13369344);
    // Subtracting 1 from width and height keeps the outline inside the region's pixels.
    g.drawRoundRect(
        regionX[hoveredRegion], regionY[hoveredRegion], 
        regionWidth[hoveredRegion] - 1, regionHeight[hoveredRegion] - 1, 
        5, 5);
  }
  
  /**
   * Computes floor(sqrt(n)) one bit pair at a time, starting from the largest power of four that
   * fits a long. Example: n = 10 returns 3. Negative input returns 0.
   */
  public static final long integerSqrt(long n) {
    if (n < 0L)
      return 0L; 
    long sq = 0L;
    long a;
    for (a = 4611686018427387904L; a > 0L; a >>= 2L) {
      if (n >= sq + a) {
        n -= sq + a;
        sq = (sq >> 1L) + a;
      } else {
        sq >>= 1L;
      } 
    } 
    return sq;
  }
  
  // Data starts with a 4-byte length of the first part; the rest is the second part.
  public static byte[][] splitPacket(byte[] data) {
    byte[][] parts = new byte[2][];
    // Example: with a length of 10 bytes and a header length of 3, the first part is bytes 4 to 6
    // and the second part is bytes 7 to 9.
    int headerLen = ByteUtil.readInt(data, 0);
    if (headerLen < 0 || headerLen > data.length - 4)
      throw new IllegalArgumentException("bad header length: " + headerLen);
    int bodyLen = data.length - headerLen - 4;
    parts[0] = new byte[headerLen];
    parts[1] = new byte[bodyLen];
    System.arraycopy(data, 4, parts[0], 0, headerLen);
    System.arraycopy(data, 4 + headerLen, parts[1], 0, bodyLen);
    return parts;
  }
  
  /**
   * XOR of every byte. An empty array throws ArrayIndexOutOfBoundsException on data[0].
   */
  public static byte checksum(byte[] data) {
    byte sum = data[0];
    int count = data.length;
    for (int i = 1; i < count; i++)
      sum ^= data[i]; 
    return sum;
  }
  
  public static void sendStringMessage(String message) {
    try {
      // Send failures are ignored. The consumed flag is cleared after finish and before sending.
      DataWriter dw = new DataWriter((byte)-86);
      // The field order here is what the receiving side must read back.
      dw.write(ChatManager.clientVersion);
      dw.write(ChatManager.getTitle());
      dw.write(SceneManager.appTag);
      dw.write(message);
      dw.finish();
      dw.consumed = false;
      ChatManager.sendPacket(dw);
    } catch (Exception e) {}
  }
  
  /**
   * Reads the tag, size and version, then a flag byte. Body bytes follow only when the flag is 1,
   * otherwise null is stored. The reads must stay in this order to match the stream layout.
   */
  public static void readMessage(DataWriter dr) {
    String tag = dr.readString();
    int size = dr.readInt();
    int version = dr.readInt();
    byte flag = dr.readByte();
    byte[] buf = null;
    if (flag == 1)
      buf = dr.readBytes(); 
    Game.fileStore.store(tag, size, version, buf);
  }
}
