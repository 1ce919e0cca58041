/*
 * Holds one positioned piece of styled, colored text; only its x coordinate can change after
 * construction.
 */
package unnamed;

public class Spec {

   public final String text;
   public int x;
   public final int y;
   public final int style;
   public final int color;

   public Spec(String text, int x, int y, int style, int color) {
      this.text     = text;
      this.x      = x;
      this.y      = y;
      this.style      = style;
      this.color      = color;
   }
   
}
