/*
 * Holds static state for three overlays drawn over the map. The first is a two-line box that
 * scrolls text set by show. The second is a one-line popup ticker that slides popupText to the
 * left. The third is a list of timed entries, drawn one at a time in the top-right corner. When
 * the box or the ticker is idle, its update method asks the network interpreter for new content.
 * Nothing here fills lines or popupText from those calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChatBox {
   /**
    * Each element is an int[2] of {id, ticks left}; addEntry keeps ids unique.
    */
   public static Vector messages = new Vector();
   public static boolean active = false;
   public static String[] lines = null;
   public static int textColor;
   public static Sprite icon;
   public static int scrollOffset;
   public static int iconId;
   /**
    * Ticks to wait before scrolling resumes; set to 15 when text appears and each time a full line
    * has scrolled past.
    */
   public static int pauseTimer;
   public static Vector pending = new Vector();
   public static String popupText;
   public static int popupX;
   public static int selectedIndex = 0;
   public static int frameTicks = 0;

   public static void show(String[] newLines, int color, Sprite newIcon, int newIconId) {
      lines = newLines;
      textColor = color;
      icon = newIcon;
      iconId = newIconId;
      scrollOffset = 0;
      active = true;
      pauseTimer = 15;
   }

   public static void update() {
      // Until the map is loaded, nothing scrolls or polls.
      if (!ChatManager.mapLoaded) {
         return;
      }

      if (lines == null) {
         if (Game.netInterpreter != null) {
            synchronized (Game.netInterpreter) {
               Game.netInterpreter.callExport("getNetChatMessage", new int[0]);
            }
         }

      } else if (pauseTimer > 0) {
         --pauseTimer;
      } else {
         int previousOffset = scrollOffset;
         // Scrolls 3 pixels per tick. With a lineHeight of 16, the step from 15 to 18 crosses a
         // line boundary and starts a 15-tick pause.
         scrollOffset += 3;
         // pause each time a full line has scrolled past
         if (previousOffset / ChatManager.lineHeight != scrollOffset / ChatManager.lineHeight) {
            pauseTimer = 15;
         }

         // The box closes once every line has scrolled above the top, that is after lineHeight
         // times the line count in pixels.
         if (scrollOffset >= ChatManager.lineHeight * lines.length) {
            lines = null;
            icon = null;
            active = false;
         }

      }
   }

   public static void hide() {
      lines = null;
      icon = null;
      active = false;
   }

   public static void paint(Graphics g) {
      if (!active) {
         return;
      }
      // The box is two lines tall and sits at the screen bottom, raised 32 pixels when the
      // soft-key bar is visible.
      int boxHeight = ChatManager.lineHeight * 2;
      int top = Game.screenHeight - boxHeight;
      if (Game.isSoftKeyBarShown()) {
         top -= 32;
      }

      UiAssets.fillPattern(g, -1610612736, 0, top, Game.screenWidth, boxHeight);
      if (lines != null) {
         // The caller's clip is saved here and restored after drawing, because the lines are
         // clipped to the inset box.
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         top += 2;
         boxHeight -= 4;
         g.setClip(0, top, Game.screenWidth, boxHeight);
         g.setFont(ChatManager.defaultFont);
         g.setColor(textColor);
         // Only lines whose top lies between one font height above the box and two line heights
         // below its top are drawn; the clip trims the rest.
         int minY = top - ChatManager.fontHeight;
         int maxY = top + 2 * ChatManager.lineHeight;
         int count = lines.length;

         for (int index = 0; index < count; ++index) {
            int lineY = top - scrollOffset + index * ChatManager.lineHeight;
            if (lineY <= maxY && lineY >= minY) {
               g.drawString(lines[index], 5, lineY, 20);
               // The icon, if any, follows the text of the last line only.
               if (index == count - 1 && icon != null) {
                  int iconX = 5 + ChatManager.defaultFont.stringWidth(lines[index] + 1);
                  int iconY = lineY + ChatManager.fontHeight / 2 - icon.getFrameWidth(iconId) / 2;
                  icon.draw(g, iconId, iconX, iconY, 20);
               }
            }
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   public static void updatePopup() {
      if (popupText == null) {
         // While idle, the ticker is reset to start at the right screen edge before polling for a
         // new message.
         popupX = Game.screenWidth;
         if (Game.netInterpreter != null) {
            synchronized (Game.netInterpreter) {
               Game.netInterpreter.callExport("getNewMessage", new int[0]);
            }
         }
      } else {
         popupX -= 4;
         int textWidth = ChatManager.defaultFont.stringWidth(popupText);
         // Scrolls 4 pixels per tick and stops once the text's right end has passed the left
         // column of width lineHeight, where the mark is drawn.
         if (popupX <= -textWidth + ChatManager.lineHeight) {
            popupText = null;
         }

      }
   }

   public static void paintPopup(Graphics g) {
      if (popupText == null) {
         return;
      }
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int markX = (ChatManager.lineHeight - ChatManager.defaultFont.stringWidth("\uff01")) / 2;
      int bottom = Game.screenHeight;
      if (Game.isSoftKeyBarShown()) {
         bottom -= 32;
      }

      // When the chat box is shown, the popup stacks directly above it instead of covering it.
      if (active) {
         bottom -= ChatManager.lineHeight * 2;
      }

      int top = bottom - (ChatManager.lineHeight + 2);
      g.setClip(0, top, Game.screenWidth, ChatManager.lineHeight + 1);
      g.setColor(13440021);
      g.fillRect(0, top, ChatManager.lineHeight, ChatManager.lineHeight);
      g.drawLine(0, top, Game.screenWidth, top);
      g.drawLine(0, top + ChatManager.lineHeight, Game.screenWidth, top + ChatManager.lineHeight);
      g.setColor(16710036);
      g.drawString("\uff01", markX, top + (ChatManager.lineHeight - ChatManager.fontHeight) / 2, 20);
      UiAssets.fillPattern(g, -1325467244, ChatManager.lineHeight, top + 1, Game.screenWidth - ChatManager.lineHeight, ChatManager.lineHeight - 1);
      g.setColor(13440021);
      // The second clip keeps the sliding text out of the left mark square.
      g.setClip(ChatManager.lineHeight, top, Game.screenWidth - ChatManager.lineHeight, ChatManager.lineHeight);
      g.drawString(popupText, popupX, top + (ChatManager.lineHeight - ChatManager.fontHeight) / 2, 20);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public static void addEntry(int id) {
      for (int index = 0; index < messages.size(); ++index) {
         int[] entry = (int[])messages.elementAt(index);
         if (entry[0] == id) {
            // An existing id has its timer restarted at 1200 ticks instead of being added twice.
            entry[1] = 1200;
            return;
         }
      }

      messages.addElement(new int[]{id, 1200});
   }

   public static void removeEntry(int id) {
      for (int index = 0; index < messages.size(); ++index) {
         if (((int[])messages.elementAt(index))[0] == id) {
            messages.removeElementAt(index);
            break;
         }
      }
   }

   public static void tickEntries() {
      int petIndex;
      for (int index = 0; index < messages.size(); ++index) {
         int[] entry = (int[])messages.elementAt(index);
         --entry[1];
         if (entry[1] < 0) {
            // Decrementing index after removal makes the loop revisit the slot the next entry
            // shifted into. An entry survives 1201 calls before it is removed.
            messages.removeElementAt(index--);
         }
      }

      // blinkOn is true for one call out of every six: it is set when the timer passes 5 and
      // cleared on the next call. Every pet is refreshed at that same moment.
      if (Game.blinkTimer == 0) {
         Game.blinkOn = false;
      }

      ++Game.blinkTimer;
      if (Game.blinkTimer > 5) {
         Game.blinkTimer = 0;
         Game.blinkOn = true;
         if (Game.pets == null) {
            return;
         }

         for (petIndex = 0; petIndex < Game.pets.length; ++petIndex) {
            if (Game.pets[petIndex] != null) {
               Game.pets[petIndex].refresh();
            }
         }
      }

   }

   public static void paintEntries(Graphics g) {
      ++frameTicks;
      // In the second half of each 20-tick cycle, the selected entry is drawn at the top right. In
      // the first half, the selection moves to the next entry once 40 paints have passed, wrapping
      // to 0.
      if (Game.tickCount % 20L >= 10L) {
         for (int index = 0; index < messages.size(); ++index) {
            if (selectedIndex == index) {
               int id = ((int[])messages.elementAt(index))[0];
               int width = UiAssets.messageImg.getMessageWidth(id) - 2;
               UiAssets.messageImg.drawMessage(g, id, Game.screenWidth - width, 0, 20);
            }
         }
      } else {
         if (frameTicks >= 40) {
            frameTicks = 0;
            ++selectedIndex;
            if (selectedIndex >= messages.size()) {
               selectedIndex = 0;
            }
         }

      }
   }

   public static void clearEntries() {
      messages.removeAllElements();
   }
}
