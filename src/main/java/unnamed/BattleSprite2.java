/*
 * Wraps a sprite whose lifetime and name live in a script interpreter behind a native handle, and
 * keeps its drawing and movement state on the Java side. Each interpreter call is made while
 * holding the shared interpreter's lock. Subclasses supply onDirectionChanged and call update each
 * tick to advance frames. They call paint to draw the body, then the name rows, the badge row and
 * the highlight mark, stacking upward from the sprite's top. Movement follows a Vector of packed
 * points: addPathPoint builds it, updatePath steps along it through moveTowards, and clearPath
 * drops it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BattleSprite2 {
   public int kind;
   /**
    * Interpreter-side handle returned by BattleSprite_Create; every later export call passes it to
    * name this sprite.
    */
   public int handle;
   /**
    * Starts at 1 in the constructor; retain and release adjust it, and BaseSprite_Destory is
    * called once it falls to zero or below.
    */
   public int refCount;
   public int textColor;
   public String text;
   public SpriteSheet animation;
   public Sprite frameSet;
   public int imageId;
   /**
    * Current frame; its meaning depends on the mode, being a part frame when animation is set or a
    * frame index into frameSet otherwise.
    */
   public byte frame;
   public byte[] frameSeq;
   /**
    * Position in frameSeq; it is pre-incremented before use, so the first frame shown from a fresh
    * sequence is frameSeq[1].
    */
   private int seqIndex;
   public byte alignment;
   public byte direction;
   /**
    * x is the sprite's left edge and y its bottom; paint subtracts height to find the top, and
    * movement measures from the centre (x + width / 2, y).
    */
   public short x;
   public short y;
   public short width;
   public short height;
   public short anchorX;
   public short anchorY;
   public byte[] badges;
   public short[] badgeFrames;
   public boolean outlined;
   public boolean visible = true;
   public boolean highlighted = false;
   public short cachedCamX = -100;
   public short cachedCamY = -100;
   public Vector path;
   public int pathIndex;
   public byte pathStep;
   public byte pathMode;
   /**
    * Slots 0 to 2 are the map arguments passed to ScriptEvents.gotoMap when a pathMode 2 path
    * ends; clearPath replaces the array with zeros.
    */
   public short[] targetPos = new short[6];
   /**
    * Divided by 10 in moveTowards to get pixels per tick, so 50 moves 5 pixels a tick.
    */
   public short speed = 50;

   public BattleSprite2(byte kind, Object owner) {

      this.kind = kind;
      Interpreter interpreter = Game.getInterpreter();
      synchronized (interpreter) {
         this.handle = interpreter.callExport("BattleSprite_Create", new int[]{Interpreter.toInt(this), kind, Interpreter.toInt(owner)});
      }

      this.refCount = 1;
   }

   public BattleSprite2 retain() {
      ++this.refCount;
      return this;
   }

   public void release() {
      --this.refCount;
      if (this.refCount <= 0) {
         Interpreter interpreter = Game.getInterpreter();
         synchronized (interpreter) {
            interpreter.callExport("BaseSprite_Destory", new int[]{this.handle});
         }

      }
   }

   public int getShowAttribute(int attribute) {
      Interpreter interpreter = Game.getInterpreter();
      synchronized (interpreter) {
         return interpreter.callExport("Sprite_GetShowAttribute", new int[]{this.handle, attribute});
      }
   }

   public boolean isDead() {
      Interpreter interpreter = Game.getInterpreter();
      synchronized (interpreter) {
         return interpreter.callExport("Sprite_TestDie", new int[]{this.handle}) == 1;
      }
   }

   public void update() {

      // With an animation, the frame advances every tick and wraps at the part's cycle length.
      // With a frameSet, it advances on every third tick only, either plainly or by taking the
      // next frameSeq entry. The result then wraps at the frame count.
      this.cacheCamera(false);
      if (this.animation != null) {
         ++this.frame;
         if (this.frame >= this.animation.getPartCycle(this.imageId)) {
            this.frame = 0;
         }
      } else if (this.frameSet != null) {
         if (this.frameSeq == null) {
            if (Game.tickCount % 3L == 0L) {
               ++this.frame;
            }
         } else if (Game.tickCount % 3L == 0L) {
            ++this.seqIndex;
            if (this.seqIndex == this.frameSeq.length) {
               this.seqIndex = 0;
            }

            this.frame = this.frameSeq[this.seqIndex];
         }

         int frameCount = this.frameSet.getFrameCount();
         if (this.frame >= frameCount) {
            this.frame = 0;
         }
      }

   }

   public void cacheCamera(boolean force) {
      this.cachedCamX = Game.viewX;
      this.cachedCamY = Game.viewY;
   }

   public void paint(Graphics g) {
      // drawY is the sprite's top on screen, because y holds the bottom edge; anchors are
      // subtracted only for the body, not for the labels above it.
      int drawX = this.x - Game.cameraX;
      int drawY = this.y - Game.cameraY - this.height;
      if (this.visible) {
         if (this.animation != null) {
            this.animation.drawPart(g, this.imageId, this.frame, drawX - this.anchorX, drawY - this.anchorY);
         } else if (this.frameSet != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            this.frameSet.draw(g, this.frame, drawX - this.anchorX, drawY - this.anchorY, 20);
         }
      }

      // paintName returns the pixel height its rows used, so drawY moves up past the name before
      // badges are placed.
      drawY -= this.paintName(g, drawX, drawY);
      if (this.visible && UiAssets.headAnim != null && this.badges != null && this.badges.length > 0) {
         int[] bounds = UiAssets.headAnim.getBoundsOf(0);
         // Centres the badge row over the sprite: each badge is as wide as part 0 of headAnim, so
         // width 40 with three badges of 10 starts 5 pixels in.
         int badgeX = drawX + (this.width - bounds[2] * this.badges.length) / 2;

         for (int index = 0; index < this.badges.length; ++index) {
            UiAssets.headAnim.drawPart(g, this.badges[index], this.badgeFrames[index], badgeX, drawY);
            // Badge frames advance while painting rather than in update, so their speed follows
            // the paint rate.
            ++this.badgeFrames[index];
            if (this.badgeFrames[index] >= UiAssets.headAnim.getPartCycle(this.badges[index])) {
               this.badgeFrames[index] = 0;
            }

            badgeX += bounds[2];
         }

         drawY -= bounds[3];
      }

      if (this.highlighted) {
         int markX = this.x - Game.cameraX - this.anchorX - 3;
         // Adds -5 or -3, switching every 3 ticks, so the mark bobs 2 pixels just above the top of
         // the topmost label.
         int markY = (int)((long)drawY + (Game.tickCount / 3L % 2L * 2L - 5L));
         UiAssets.okCancelImg.draw(g, 4, markX, markY, 20);
      }

   }

   public int paintName(Graphics g, int left, int bottom) {
      int offset = 0;
      if (this.text != null && this.text.length() > 0) {
         g.setFont(ChatManager.defaultFont);
         String[] rows = TextUtil.splitLines(this.text);
         // A textColor of 0 selects the fixed default colour instead of black.
         int color = this.textColor == 0 ? 16776960 : this.textColor;

         for (int index = 0; index < rows.length; ++index) {
            int rowWidth = ChatManager.defaultFont.stringWidth(rows[index]);
            // Each row is centred on the sprite, then clamped so it starts at least 2 pixels from
            // the left edge and does not run past screenWidth on the right.
            int rowX = left + (this.width - rowWidth) / 2;
            if (rowX < 2) {
               rowX = 2;
            } else if (rowX + rowWidth > Game.screenWidth) {
               rowX = Game.screenWidth - rowWidth;
            }

            if (this.outlined) {
               // Rows are drawn at bottom - offset, so the first row sits lowest and later rows
               // stack upward by one font height each.
               Game.drawStyledText(g, rows[index], rowX, bottom - offset, 36, 0, color);
            } else {
               Game.drawStyledText(g, rows[index], rowX, bottom - offset, 36, color);
            }

            offset += ChatManager.defaultFont.getHeight();
         }
      }

      return offset;
   }

   /**
    * Compares the sprite's centre with the current path point. It calls moveTowards until they
    * meet, then moves pathIndex by pathStep and handles the end of the path. With 4 points in kind
    * 1 and pathMode 1, the visits go 1,2,3, then bounce to 2,1,0, then reach -1 and restart at 1
    * going forward.
    */
   public void updatePath() {
      int centerX = this.x + this.width / 2;
      short centerY = this.y;
      // Keeps the index in range if the path shrank or the index ran past its end.
      if (this.pathIndex >= this.path.size()) {
         this.pathIndex = 0;
      }

      // path points are packed as x << 16 | y
      int point = (Integer)this.path.elementAt(this.pathIndex);
      // Stored points hold the left edge, so half the width is added to compare against the
      // centre; the low 16 bits give y read as unsigned.
      int targetX = (point >> 16) + this.width / 2;
      int targetY = point & '\uffff';
      if (targetX - centerX == 0 && targetY - centerY == 0) {
         this.pathIndex += this.pathStep;
         if (this.pathIndex == this.path.size()) {
            // pathMode 2 ends by changing map: the path is dropped before gotoMap, and sound 0 is
            // played.
            if (this.pathMode != 2) {
               if (this.kind == 1) {
                  if (this.pathMode == 0) {
                     // pathMode 0 loops back to index 1; index 0 holds the start position and is
                     // only revisited going backward.
                     this.pathIndex = 1;
                  } else {
                     this.pathIndex -= 2;
                     this.pathStep = -1;
                  }
               } else if (this.kind == 2) {
                  this.clearPath();
               } else {
                  this.clearPath();
               }
            } else {
               this.path = null;
               ScriptEvents.gotoMap(this.targetPos[0], this.targetPos[1], this.targetPos[2], true);
               Game.sfx.play((byte)0);
            }
         } else if (this.pathIndex == -1 && this.pathMode == 1) {
            this.pathIndex = 1;
            this.pathStep = 1;
         }
      } else {
         this.moveTowards(targetX, targetY);
      }

   }

   public void moveBy(byte column, byte row) {
      // Multiplies by the tile size and hands the result to addPathPoint as an absolute pixel
      // target, not an offset from the current position.
      this.addPathPoint((short)(column * Game.tileWidth), (short)(row * Game.tileHeight));
   }

   public void addPathPoint(short targetX, short targetY) {
      if (targetX != this.x || targetY != this.y) {
         // The first point added also seeds index 0 with the current position and starts walking
         // at index 1. Targets equal to the current position are ignored.
         if (this.path == null) {
            this.path = new Vector();
            this.path.addElement(new Integer(this.x << 16 | this.y));
            this.pathIndex = 1;
            this.pathStep = 1;
         }

         this.path.addElement(new Integer(targetX << 16 | targetY));
      }
   }

   /**
    * Moves at most speed / 10 pixels along the longer axis and scales the other axis to keep the
    * line straight; returns true only when already at the target. Example with speed 50, dx 20, dy
    * 10: stepX is 5, stepY = 10 * (50000 / 20) / 10000 = 2. Below speed 10 the step is 0, except
    * on every tenth tick when it becomes 1.
    */
   public boolean moveTowards(int targetX, int targetY) {
      int centerX = this.x + this.width / 2;
      short centerY = this.y;
      int distX = Math.abs(targetX - centerX);
      int distY = Math.abs(targetY - centerY);
      if (distX == 0 && distY == 0) {
         return true;
      } else {
         int step = this.speed / 10;
         if (step < 1 && Game.tickCount % 10L == 0L) {
            step = 1;
         }

         int stepX = step;
         int stepY = step;
         if (distX >= distY && distX != 0) {
            stepY = distY * (stepX * 10000 / Math.abs(distX)) / 10000;
         }

         if (distX < distY && distY != 0) {
            stepX = distX * (stepY * 10000 / Math.abs(distY)) / 10000;
         }

         // Clamping to the remaining distance stops the sprite landing exactly on the target
         // instead of overshooting it.
         if (Math.abs(distX) < stepX) {
            stepX = Math.abs(distX);
         }

         if (Math.abs(distY) < stepY) {
            stepY = Math.abs(distY);
         }

         if (targetX - centerX < 0) {
            stepX = -stepX;
         }

         if (targetY - centerY < 0) {
            stepY = -stepY;
         }

         this.translate(stepX, stepY);
         // The deltas are taken from the position before translate, so the facing reflects the
         // move just made; the larger axis wins and ties go to y.
         int deltaX = targetX - centerX;
         int deltaY = targetY - centerY;
         byte newDirection = this.direction;
         if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX > 0) {
               newDirection = 3;
            } else if (deltaX < 0) {
               newDirection = 2;
            }
         } else if (deltaY > 0) {
            newDirection = 1;
         } else if (deltaY < 0) {
            newDirection = 0;
         }

         if (newDirection != this.direction) {
            this.setDirection(newDirection);
            // The frame resets only when the facing actually changes, so steady motion keeps the
            // walk animation running.
            this.frame = 0;
         }

         return false;
      }
   }

   public void translate(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   public void setDirection(byte direction) {
      this.direction = direction;
      this.onDirectionChanged();
   }

   public abstract void onDirectionChanged();

   public void setFrameSet(Sprite frameSet) {
      this.frameSet = frameSet;
      this.frame = 0;
      // Size is taken from frame 0, and imageId is moved off 0 so it holds a nonzero value.
      this.width = (short)this.frameSet.getFrameWidth(this.frame);
      this.height = (short)this.frameSet.getFrameHeight(this.frame);
      if (this.imageId == 0) {
         this.imageId = 1;
      }

   }

   public void reloadAnimation() {
      this.frame = 0;
      Interpreter interpreter = Game.getInterpreter();
      synchronized (interpreter) {
         int animHandle = interpreter.callExport("BattleSprite_GetAnimate", new int[]{this.handle});
         // The export returns an interpreter handle that resolveObject turns back into the
         // SpriteSheet.
         this.setAnimation((SpriteSheet)interpreter.resolveObject(animHandle));
      }
   }

   public void setAnimation(SpriteSheet animation) {
      this.animation = animation;
      this.frame = 0;
      // Bounds of part 0 are read as {x, y, width, height}; the first two become the draw anchor.
      int[] bounds = animation.getBoundsOf(0);
      this.width = (short)bounds[2];
      this.height = (short)bounds[3];
      this.anchorX = (short)bounds[0];
      this.anchorY = (short)bounds[1];
   }

   public void clearPath() {
      this.path = null;
      this.targetPos = new short[6];
   }

   /**
    * Returns the sprite centre shifted by half the height for directions 0 and 1, or by width + 2
    * for directions 2 and 3; an unknown direction leaves the centre unchanged.
    */
   public int[] getFrontPoint() {
      int[] point = new int[]{this.x + this.width / 2, this.y};
      switch(this.direction) {
      case 0:
         point[1] += this.height / 2;
         break;
      case 1:
         point[1] -= this.height / 2;
         break;
      case 2:
         point[0] += this.width + 2;
         break;
      case 3:
         point[0] -= this.width + 2;
      }

      return point;
   }

   /**
    * Picks a point one sprite width to the side of the centre: positive x for directions 0 and 1,
    * negative for 2 and 3. It falls back to x + width if that lands within 15 pixels of the view's
    * left, and to y - height if within 15 of the screen bottom.
    */
   public int[] getTargetPoint() {
      int[] point = new int[]{this.x + this.width / 2, this.y + this.height / 2};
      switch(this.direction) {
      case 0:
      case 1:
         point[0] += this.width;
         break;
      case 2:
      case 3:
         point[0] -= this.width;
      }

      if (point[0] - Game.viewX < 15) {
         point[0] = this.x + this.width;
      }

      if (point[1] - Game.cameraY > Game.screenHeight - 15) {
         point[1] = this.y - this.height;
      }

      return point;
   }

   public void pursue(PetSprite pet) {
      int[] target = this.getTargetPoint();
      int diff = pet.x - target[0];
      int distXSquared = diff * diff;
      diff = pet.y - target[1];
      int distYSquared = diff * diff;
      // too far away: jump straight to the target point
      if (distXSquared + distYSquared > Game.screenWidth * Game.screenWidth) {
         pet.x = (short)target[0];
         pet.y = (short)target[1];
      } else {
         pet.moveTowards(target[0], target[1]);
         pet.update();
      }

   }

   public void setBadges(byte[] badges) {
      this.badges = badges;
      if (badges != null) {
         // One frame counter per badge, all starting at 0; a null array leaves the old counters in
         // place, and paint skips badges while badges is null.
         this.badgeFrames = new short[badges.length];
      }

   }

   public String getName() {
      Interpreter interpreter = Game.getInterpreter();
      int nameHandle;
      synchronized (interpreter) {
         nameHandle = interpreter.callExport("BattleSprite_GetName", new int[]{this.handle});
      }

      return (String)Game.getInterpreter().resolveObject(nameHandle);
   }

   public void setName(String name) {
      Interpreter interpreter = Game.getInterpreter();
      synchronized (interpreter) {
         interpreter.callExport("BattleSprite_SetName", new int[]{this.handle, Interpreter.toInt(name)});
      }
   }
}
