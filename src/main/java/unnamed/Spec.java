package unnamed;

public class Spec {

   public final String label;
   public int count;
   public final int color;
   public final int weight;
   public final int limit;

   public Spec(String label, int count, int color, int weight, int limit) {
      this.label     = label;
      this.count      = count;
      this.color      = color;
      this.weight      = weight;
      this.limit      = limit;
   }
   
}
