/*
 * Builds channel entries for the page list, from arguments or a data stream, and registers them by
 * name in a shared table. Construction lays out the description to size the item, and three
 * reserved names also hand the channel to messaging and scores code through static fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Channel extends PageItem {
   
   public final String name;
   public final String title;
   public final FormattedText titleLayout;
   public final long headerColor;
   public final int logoVersion;
   public final boolean autoLoadImages;
   public final String path;
   public final ActionItem[] items;
   /**
    * Keyed by name; a duplicate name is not stored, so lookups keep returning the first channel
    * registered.
    */
   public static Hashtable channelsByName = new Hashtable();

   public Channel(String name, String title, String desc, long headerColor,
         int logoVersion, boolean autoLoadImages, String path, ActionItem[] items) {
      super(true, false, (byte) 11);
      this.name = name;
      this.title = title;
      // An empty or null description falls back to the title for the layout.
      if(desc==null||desc.length()==0){
         desc = title;
      }
      titleLayout = FormattedText.create(desc, ChatCanvas.listWidth, 0, true);
      this.headerColor = headerColor;
      this.logoVersion = logoVersion;
      this.autoLoadImages = autoLoadImages;
      this.path = path;
      this.items = items;
      if (!channelsByName.containsKey(name)) {
         channelsByName.put(name, this);
      }
      itemHeight = titleLayout == null ? ChatCanvas.fontHeight
            : titleLayout.height + 1;
      // These run on every construction, so a later channel named "chat" replaces the messaging
      // field while the table still holds the first.
      if(name.equals("chat")){
         MessagingManager.chatPlace = this;
      }else if(name.equals("text")){
         MessagingManager.textPlace = this;
      }else if(name.equals("sportwatch")){
         ScoresManager.display = this;
      }
   }
   
   public static Channel getChannel(String name) {
      if (channelsByName.containsKey(name)) {
         return (Channel) channelsByName.get(name);
      } else {
         return null;
      }
   }
   
   public static boolean hasChannel(String name) {
      return channelsByName.containsKey(name);
   }
   
   public static Channel read(DataInputStream dis) throws IOException, ClassNotFoundException {
      String name = dis.readUTF();
      String title = dis.readUTF();
      String desc = dis.readUTF();
      if(desc.length()<1){
         desc = title;
      }
      long headerColor = dis.readLong();
      int logoVersion = dis.readShort();
      boolean autoLoadImages = dis.readBoolean();
      String path = dis.readUTF();
      ActionItem items[] = null;
      // A count of zero or less leaves items null, not an empty array.
      int len = dis.readShort();
      if (len > 0) {
         items = new ActionItem[len];
         for (int x=0; x<len; x++) {
            dis.readByte(); // type for ACTION
            items[x] = ActionItem.readFrom(dis);
         }
      }
      Channel channel = new Channel(name, title, desc, headerColor,
         logoVersion, autoLoadImages, path, items);
      return channel;
   } 
}
