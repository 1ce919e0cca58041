/*
 * Loads images for queued items on a background worker, serving repeats from a small
 * most-recently-used cache. Callers enqueue items and call wakeUp; run, holding the instance lock,
 * first fills queued items found in the cache, then loads the rest one by one, falling back to a
 * cross image, and repaints or refreshes adverts after each. The constructor must run before
 * wakeUp, which notifies through the static instance.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader implements Runnable{
   public static ImageLoader instance;
   private static Thread thread;
   private static Vector queue = new Vector();
   /**
    * Holds at most 20 entries, least recently used at index 0.
    */
   private static Vector cache = new Vector(20);
   private static TortenorMIDlet midlet;
   public static final Image crossImage = TortenorMIDlet.loadImage("/cross.png");
   public static boolean loading = false;
   
   public ImageLoader(){
      midlet=TortenorMIDlet.getInstance();
      instance = this;
   }
   
   public static void setThread(Thread t){
      thread = t;
   }
   
   public static void enqueue(ImageItem image){
      System.out.println("added image to queue");
      queue.addElement(image);
   }
   
   public static void wakeUp(){
      // While the loop is draining the queue no notify is sent; items enqueued meanwhile are
      // picked up by that running loop.
      if(!loading){
         synchronized(instance){
            instance.notifyAll();
         }
      }
   }
   
   public static void clearQueue(){
      queue.removeAllElements();
   }
   
   private static Image getCachedImage(String name){
         ImageItem match = null;
         int total = cache.size();
         for(int x=0; x<total && match == null; x++){
            ImageItem item = (ImageItem) cache.elementAt(x);
            if(name.equals(item.name)){
               match = item;
               cache.removeElementAt(x);
            }
         }
         if(match!=null){
            // move it to the most recently used end
            cache.addElement(match);
            return match.getImage();
         }
         return null;
   }
   
   private static void cacheImage(ImageItem image){
      while(cache.size()>=20){
         cache.removeElementAt(0);
      }
      // Stores a copy, and evicts from the front so the oldest entry goes first.
      cache.addElement(image.copy());
   }
   
   public static void clearCache(){
      cache.removeAllElements();
   }

   public void run(){
      while(TortenorMIDlet.running){
         try{
            synchronized(this){
               while(queue.size()==0&&TortenorMIDlet.running){
                  wait();
               }
               ImageItem item = null;
               Image image = null;
               String itemName;
               int loaded = 0;
               if(cache.size()>0){
                  // Walks backwards so removing a hit does not shift items not yet visited.
                  for(int x = queue.size()-1; x>=0; x--){
                     item = (ImageItem) queue.elementAt(x);
                     image = getCachedImage(item.name);
                     if (image != null) {
                        item.setImage(image);
                        loaded++;
                        queue.removeElementAt(x);
                        ChatCanvas.getInstance().repaint();
                        System.out.println("loaded image from cache");
                     }
                  }
               }
               loading = true;
               while(queue.size()>0){
                  item = (ImageItem) queue.elementAt(0);
                  queue.removeElementAt(0);
                  itemName = item.name;
                  image = getCachedImage(itemName);
                  if(image == null){
                     // Below 50000 bytes free the load is skipped after a collection, leaving
                     // image null so the item gets the cross image.
                     if(Runtime.getRuntime().freeMemory()<50000L){
                        System.gc();
                     } else if (Runtime.getRuntime().freeMemory() >= 50000L) {
                        try{image = ServerClient.loadImage(itemName);}catch(Exception ex){}
                     }
                  }
                  if(image!=null){
                     item.setImage(image);
                     // loaded counts cache hits and loads in this pass, and new images are cached
                     // only while it is under 20, so a pass with 15 cache hits caches 5 more.
                     if(loaded++<20){
                        cacheImage(item);
                     }
                  }else{
                     item.setImage(crossImage);
                  }
                  if(item.equals(ChatConversation.advert)){
                     MessagingManager.updateAdverts();
                  }else{
                     ChatCanvas.getInstance().repaint();
                  }
               }
               loading = false;
            }
         }catch(InterruptedException e){
         } 
      }
   }
}
