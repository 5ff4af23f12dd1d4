/*
 * Plain mutable holder for one text element's settings: id, lifetime, text, position, width limit,
 * tail direction and tip point, three colors, padding and radius. The constructor copies each
 * argument as given.
 */
package unnamed;

public final class GameConfig {
   public int id;
   public int lifetime;
   public String text;
   public int x;
   public int y;
   public int maxWidth;
   public boolean tailUp;
   public int tipX;
   public int tipY;
   public int textColor;
   public int fillColor;
   public int borderColor;
   public int padding;
   public int radius;

   public GameConfig(byte type, int id, int lifetime, String text, int x, int y, int maxWidth, boolean tailUp, int tipX, int tipY, int textColor, int fillColor, int borderColor, int padding, int radius) {
      this.id = id;
      this.lifetime = lifetime;
      this.text = text;
      this.x = x;
      this.y = y;
      this.maxWidth = maxWidth;
      this.tailUp = tailUp;
      this.tipX = tipX;
      this.tipY = tipY;
      this.textColor = textColor;
      this.fillColor = fillColor;
      this.borderColor = borderColor;
      this.padding = padding;
      this.radius = radius;
      // The type byte is read only here and is not stored. With type 1, a maxWidth of -1 becomes
      // Game.screenWidth; any other type keeps -1.
      switch(type) {
      case 1:
         if(maxWidth == -1) {
            this.maxWidth = Game.screenWidth;
         }
         break;
      default:
         break;
      }
   }
}
