/*
 * Holds the game's shared sprite sheets and animations in static fields and draws common interface
 * pieces with them. loadUiResources fills the general set of frame lines, buttons, digits, arrows
 * and the selection animation. loadBattleResources fills the map and battle set, and
 * releaseResources drops both; several sheets are also published in GameVars under string keys.
 * The drawing helpers read these fields, so the matching load must have run first. They draw
 * framed boxes with opaque or translucent fills, strings built glyph by glyph from sprite frames,
 * a bobbing arrow, the bottom button row and a frame-stepping selection animation.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
   private static CompositeSprite progressAnim;
   private static SpriteFrames uiLineImage;
   private static SpriteFrames okCancelImage;
   private static SpriteFrames arrowImage;
   public static SpriteFrames numberImage;
   private static SpriteFrames battleNumberImage;
   public static SpriteFrames messageImage;
   private static CompositeSprite selectAnim;
   public static SpriteFrames emotionImage;
   /**
    * Six border colours: entries 0 to 2 serve box style 0 and entries 3 to 5 style 1, one per
    * border line from the outer edge inward.
    */
   public static int[] borderColors = new int[]{0, 0, 0, 0, 0, 0};
   public static SpriteFrames defaultNpcImage;
   public static SpriteFrames defaultArmyImage;
   public static SpriteFrames defaultMonsterImage;
   public static SpriteFrames defaultItemNpcImage;
   public static SpriteFrames doorImage;
   public static CompositeSprite headImageAnim;
   public static SpriteFrames charsImage;
   private static SpriteFrames hpMpImage;
   private static SpriteFrames buffImage;
   public static SpriteFrames resImage;
   public static SpriteFrames exclamationImage;
   private static SpriteFrames playerHeadImage;
   private static CompositeSprite menuAnim;
   public static CompositeSprite inBattleAnim;
   public static CompositeSprite phizTitleAnim;
   public static SpriteFrames teamImage;
   /**
    * A new table is created when loadBattleResources loads, and releaseResources sets it to null.
    */
   public static Hashtable imageCache = new Hashtable();
   /**
    * Last strip image used by fillTranslucentRect. colorImageCache maps an Integer ARGB colour to
    * its one-pixel-high strip.
    */
   private static Image solidColorImage = null;
   private static Hashtable colorImageCache = new Hashtable();

   /**
    * Any exception stops the remaining loads and is discarded, so the fields after the failing one
    * keep their previous values.
    */
   public static void loadUiResources() {
      try {
         progressAnim = Game.resourceCache.getBundleIfLoaded("progress.ctn", false, (short)150);
         GameVars.put("progressAnimate", progressAnim);
         uiLineImage = SpriteFrames.load("ui_line.pip", false);
         arrowImage = SpriteFrames.load("arrow.pip", false, (short)150);
         okCancelImage = SpriteFrames.load("okCancel.pip", false);
         GameVars.put("buttonImg", okCancelImage);
         numberImage = SpriteFrames.load("num.pip", false);
         emotionImage = SpriteFrames.load("emotion.pip", false);
         GameVars.put("numberImg", numberImage);
         GameVars.put("emotionImg", emotionImage);
         battleNumberImage = SpriteFrames.load("batnum.pip", false);
         messageImage = SpriteFrames.load("message.pip", false);
         selectAnim = Game.resourceCache.getBundle("select.ctn", false);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Loads only while defaultNpcImage is null, which holds before the first call and after
    * releaseResources. A fresh imageCache replaces the old one at that point. If an exception
    * strikes after defaultNpcImage is set, later calls do not retry the rest.
    */
   public static void loadBattleResources() {
      try {
         if (defaultNpcImage == null) {
            imageCache = new Hashtable();
            menuAnim = Game.resourceCache.getBundleIfLoaded("menu.ctn", false, (short)150);
            GameVars.put("menuAnimate", menuAnim);
            defaultNpcImage = SpriteFrames.load("defaultNpc.pip", false);
            defaultArmyImage = SpriteFrames.load("defaultArmy.pip", false);
            defaultMonsterImage = SpriteFrames.load("defaultMonster.pip", false);
            defaultItemNpcImage = SpriteFrames.load("defaultItemNpc.pip", false);
            doorImage = SpriteFrames.load("doorNew.pip", false);
            charsImage = SpriteFrames.load("chars.pip", false);
            hpMpImage = SpriteFrames.load("hmp.pip", false);
            GameVars.put("hmpImg", hpMpImage);
            headImageAnim = Game.resourceCache.getBundle("headImg.ctn", false);
            buffImage = SpriteFrames.load("buf.pip", false);
            GameVars.put("buffImg", buffImage);
            resImage = SpriteFrames.load("res.pip", false);
            exclamationImage = SpriteFrames.load("!.pip", false);
            inBattleAnim = Game.resourceCache.getBundle("inbattle.ctn", false);
            phizTitleAnim = Game.resourceCache.getBundle("phiztitle.ctn", false);
            teamImage = SpriteFrames.load("team.pip", false);
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Loads on the first call only, so the sex passed then chooses the male (even) or female (odd)
    * sheet for every later call until releaseResources. A negative odd sex gives a remainder of -1
    * in Java and matches neither branch.
    */
   public static SpriteFrames getPlayerHead(int sex) {
      if (playerHeadImage == null) {
         try {
            if (sex % 2 == 0) {
               playerHeadImage = SpriteFrames.load("dh_male.png", false, (short)150);
            } else if (sex % 2 == 1) {
               playerHeadImage = SpriteFrames.load("dh_female.png", false, (short)150);
            }

            GameVars.put("playerHeadImg", playerHeadImage);
         } catch (Exception e) {
            ;
         }
      }

      return playerHeadImage;
   }

   /**
    * Drops every loaded sheet and animation so that the load methods fetch them again. Only the
    * menuAnimate, hmpImg, buffImg and playerHeadImg keys are removed from GameVars; the other
    * published keys keep their values.
    */
   public static void releaseResources() {
      if (imageCache != null) {
         imageCache.clear();
         imageCache = null;
      }

      progressAnim = null;
      uiLineImage = null;
      arrowImage = null;
      okCancelImage = null;
      numberImage = null;
      battleNumberImage = null;
      messageImage = null;
      selectAnim = null;
      emotionImage = null;
      menuAnim = null;
      GameVars.remove("menuAnimate");
      defaultNpcImage = null;
      defaultArmyImage = null;
      defaultMonsterImage = null;
      defaultItemNpcImage = null;
      doorImage = null;
      charsImage = null;
      hpMpImage = null;
      GameVars.remove("hmpImg");
      buffImage = null;
      GameVars.remove("buffImg");
      resImage = null;
      exclamationImage = null;
      headImageAnim = null;
      inBattleAnim = null;
      phizTitleAnim = null;
      teamImage = null;
      playerHeadImage = null;
      GameVars.remove("playerHeadImg");
   }

   /**
    * Alpha sits in the top byte. Alpha 0 draws nothing, 0xFF fills normally, and any value between
    * draws a cached strip one row at a time. For example, 0x80000000 builds a strip of
    * half-transparent black, width pixels wide, and draws it height times. The cache keeps one
    * strip per colour and rebuilds it whenever the width differs from the stored one.
    */
   public static void fillTranslucentRect(Graphics g, int color, int x, int y, int width, int height) {
      int alpha;
      if ((alpha = color & -16777216) != 0) {
         if (alpha == -16777216) {
            g.setColor(color & 16777215);
            g.fillRect(x, y, width, height);
         } else {
            // a one-pixel-high ARGB strip is cached per colour and drawn once per row
            if ((solidColorImage = (Image)colorImageCache.get(new Integer(color))) == null || solidColorImage.getWidth() != width) {
               int[] pixels = new int[width];

               for(int i = 0; i < width; ++i) {
                  pixels[i] = color;
               }

               solidColorImage = Image.createRGBImage(pixels, width, 1, true);
               colorImageCache.put(new Integer(color), solidColorImage);
            }

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // clipRect intersects with the caller's clip, so the rows stay inside both areas.
            g.clipRect(x, y, width, height);

            for(int i = 0; i < height; ++i) {
               g.drawImage(solidColorImage, x, y + i, 0 | 4 | 16);
            }

            // The caller's clip is restored.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }

   }

   public static void fillDefaultRect(Graphics g, int x, int y, int width, int height, int fillColor) {
      drawFramedBox(g, x, y, width, height, fillColor, (byte)0);
   }

   /**
    * Replaces the clip with the box itself. When the fill's alpha (fillColor >>> 24) is nonzero it
    * fills two pixels inside the edge, translucently below 255. Three lines per side use
    * borderColors[style * 3 + i], and corner frames style * 4 to style * 4 + 3 are drawn last over
    * the line ends, so the six colours present cover styles 0 and 1. The caller's clip is restored
    * at the end.
    */
   public static void drawFramedBox(Graphics graphics, int x, int y, int width, int height, int fillColor, byte style) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(x, y, width, height);
      int alpha;
      if ((alpha = fillColor >>> 24) == 255) {
         graphics.setColor(fillColor & 16777215);
         graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
      } else if (alpha > 0) {
         fillTranslucentRect(graphics, fillColor, x + 2, y + 2, width - 4, height - 4);
      }

      // Lines stop short of the corners by the corner frame's size minus 3, using its height along
      // x and its width along y; with a 10-pixel corner the top lines start 7 pixels in. Adding 3
      // back below gives the full size used to place the right and bottom corners.
      int cornerWidth = uiLineImage.getFrameHeight(0) - 3;
      int cornerHeight = uiLineImage.getFrameWidth(0) - 3;

      for(int i = 0; i < 3; ++i) {
         graphics.setColor(borderColors[i + style * 3]);
         graphics.drawLine(x + cornerWidth, y + i, x + width - cornerWidth, y + i);
         graphics.drawLine(x + i, y + cornerHeight, x + i, y + height - cornerHeight);
         graphics.drawLine(x + cornerWidth, y + height - i - 1, x + width - cornerWidth, y + height - i - 1);
         graphics.drawLine(x + width - i - 1, y + cornerHeight, x + width - i - 1, y + height - cornerHeight);
      }

      cornerWidth += 3;
      cornerHeight += 3;
      style <<= 2;
      uiLineImage.drawFrame(graphics, style + 0, x, y);
      uiLineImage.drawFrame(graphics, style + 1, x + width - cornerWidth, y);
      uiLineImage.drawFrame(graphics, style + 2, x, y + height - cornerHeight);
      uiLineImage.drawFrame(graphics, style + 3, x + width - cornerWidth, y + height - cornerHeight);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws text glyph by glyph and returns the total advance; a null Graphics only measures.
    * Digits map to frames 0 to 9, then '/' 10, '<' 11, '>' 12, '(' 13, ')' 14, '-' 15, 'J' 16, '+'
    * 17 and '%' 20. Any other character draws nothing but advances by frame 0's height. "5%"
    * returns the height of frame 5 plus that of frame 20.
    */
   public static int drawSymbolText(String text, Graphics g, int x, int y, SpriteFrames frames) {
      int offset = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         int frame;
         if (ch >= 48 && ch <= 57) {
            frame = ch - 48;
         } else if (ch == 47) {
            frame = 10;
         } else if (ch == 60) {
            frame = 11;
         } else if (ch == 62) {
            frame = 12;
         } else if (ch == 40) {
            frame = 13;
         } else if (ch == 41) {
            frame = 14;
         } else if (ch == 45) {
            frame = 15;
         } else if (ch == 74) {
            frame = 16;
         } else if (ch == 43) {
            frame = 17;
         } else {
            if (ch != 37) {
               offset += frames.getFrameHeight(0);
               continue;
            }

            frame = 20;
         }

         if (g != null) {
            frames.drawFrameFlagged(g, frame, x + offset, y, 0 | 4 | 16);
         }

         offset += frames.getFrameHeight(frame);
      }

      return offset;
   }

   /**
    * Works like drawSymbolText with battleNumberImage, in blocks of 12 frames per style: digits at
    * base to base + 9, '+' at base + 10 and '-' at base + 11. For example, style 2 draws '7' with
    * frame 31. An 'm' uses the sheet's last frame and skips the three characters after it.
    */
   public static int drawBattleNumber(String text, Graphics g, int x, int y, int style) {
      int offset = 0;
      int base = style * 12;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         int frame;
         if (ch >= 48 && ch <= 57) {
            frame = ch - 48 + base;
         } else if (ch == 43) {
            frame = base + 10;
         } else if (ch == 45) {
            frame = base + 11;
         } else {
            if (ch != 109) {
               offset += battleNumberImage.getFrameHeight(0);
               continue;
            }

            // 'm' starts a four-character token drawn with the last frame
            frame = battleNumberImage.getFrameCount() - 1;
            i += 3;
         }

         if (g != null) {
            battleNumberImage.drawFrameFlagged(g, frame, x + offset, y, 0 | 4 | 16);
         }

         offset += battleNumberImage.getFrameHeight(frame);
      }

      return offset;
   }

   /**
    * Every index returns the width of button frame 0; GameUtil.drawPanel uses it to place its
    * separator.
    */
   public static int getButtonHeight(int index) {
      return okCancelImage.getFrameWidth(0);
   }

   /**
    * One counter is shared by every anim and wrapped by whichever anim is drawn, so drawing two
    * anims in turn steps both through the same count.
    */
   private static int selectFrame = 0;

   /**
    * Each call paints one frame and advances one, so the animation speed follows the call rate.
    */
   public static void drawAnimFrame(Graphics g, int anim, int x, int y) {
      selectAnim.paint(g, anim, selectFrame, x, y);
      ++selectFrame;
      if (selectFrame >= selectAnim.getCycle(anim)) {
         selectFrame = 0;
      }

   }

   /**
    * The bob term (frameCounter / 5) % 2 * 3 is 0 or 3 and flips every five frames; frame 12 gives
    * 0 and frame 17 gives 3. Directions 0 to 3 sit 6 pixels plus the frame height left of x,
    * bobbing below y (0, 2) or above it (1, 3). Directions 4 and 5 keep y and bob left or right,
    * and any other direction draws at the origin.
    */
   public static void drawArrow(Graphics g, int x, int y, byte direction) {
      int frameHeight = arrowImage.getFrameHeight(direction);
      int frameWidth = arrowImage.getFrameWidth(direction);
      int drawX = 0;
      int drawY = 0;
      switch(direction) {
      case 0:
         drawX = x - 6 - frameHeight;
         drawY = y + 3 + (int)Game.frameCounter / 5 % 2 * 3;
         break;
      case 1:
         drawX = x - 6 - frameHeight;
         drawY = y - 3 - frameWidth - (int)Game.frameCounter / 5 % 2 * 3;
         break;
      case 2:
         drawX = x - 6 - frameHeight;
         drawY = y + 3 + (int)Game.frameCounter / 5 % 2 * 3;
         break;
      case 3:
         drawX = x - 6 - frameHeight;
         drawY = y - 3 - frameWidth - (int)Game.frameCounter / 5 % 2 * 3;
         break;
      case 4:
         drawX = x - frameHeight - (int)Game.frameCounter / 5 % 2 * 3;
         drawY = y;
         break;
      case 5:
         drawX = x + (int)Game.frameCounter / 5 % 2 * 3;
         drawY = y;
      }

      arrowImage.drawFrameFlagged(g, direction, drawX, drawY, 0 | 4 | 16);
   }

   public static void drawOkCancel(Graphics g, byte frame, int x, int y, int anchor) {
      okCancelImage.drawFrameFlagged(g, frame, x, y, anchor);
   }

   /**
    * buttons is a bit mask: 1 draws frame 0 at the bottom left, 2 draws frame 1 at the bottom
    * right and 4 draws frame 2 flush left. All sit on the last screen row, raised 28 pixels when
    * mapGroup is above 0 and fewer than three screens are open. Anchors 4|32 and 8|32 are
    * LEFT|BOTTOM and RIGHT|BOTTOM.
    */
   public static void drawBottomButtons(Graphics g, int buttons) {
      okCancelImage.getFrameHeight(0);
      okCancelImage.getFrameWidth(0);
      int buttonY = Game.screenHeight - 1;
      if (Game.mapGroup > 0 && ScreenManager.getScreenCount() < 3) {
         buttonY -= 28;
      }

      if ((buttons & 1) != 0) {
         okCancelImage.drawFrameFlagged(g, 0, 1, buttonY, 0 | 4 | 32);
      }

      if ((buttons & 2) != 0) {
         okCancelImage.drawFrameFlagged(g, 1, Game.screenWidth - 1, buttonY, 0 | 8 | 32);
      }

      if ((buttons & 4) != 0) {
         okCancelImage.drawFrameFlagged(g, 2, 0, buttonY, 0 | 4 | 32);
      }

   }

   /**
    * "#3" draws frame 2 and returns getFrameHeight(2) as the advance. A null Graphics only
    * measures, and a non-numeric tail makes Integer.parseInt throw NumberFormatException.
    */
   public static int drawIndexedText(String text, Graphics g, int x, int y, SpriteFrames frames) {
      int width = 0;
      int frame;
      // the text after its first character is a one-based frame number
      width += frames.getFrameHeight(frame = Integer.parseInt(text.substring(1)) - 1);
      if (g != null) {
         frames.drawFrameFlagged(g, frame, x, y, 0 | 4 | 16);
      }

      return width;
   }
}
