/*
 * Keeps contacts in one shared list sorted by sender, then title, each with its title and status
 * text laid out to set its display height. add filters and places entries, rename re-sorts,
 * equality uses account id and key, and write and read move a contact through a data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Contact2 extends PageItem {
   /**
    * Sorted list shared by all contacts; getInstances hands out this live Vector itself.
    */
   private static Vector instances = new Vector();

   public String title;
   public FormattedText titleLayout;
   public final String key;
   public final int accountId;
   public String sender;
   public int state;
   public String text;
   public FormattedText textLayout;
   
   public Contact2(String key, String title, int accountId, String sender, int state,
         String text) {
      super(true, false, (byte) 13);
      this.key = key;
      this.title = title;
      titleLayout = FormattedText.create(title, ChatCanvas.listWidth, 0, false);
      this.accountId = accountId;
      this.sender = sender;
      setStateAndText(state, text);
   }
   
   public void rename(String title) {
      this.title = title;
      titleLayout = FormattedText.create(title, ChatCanvas.listWidth, 0, false);
      computeHeight();
      
      // Removing and re-adding puts the contact at its place for the new title; add's filter
      // applies again, so a contact it rejects stays out of the list.
      instances.removeElement(this);
      Contact2.add(this);
   }
   
   public void setStateAndText(int state, String text) {
      this.state = state;
      this.text = text;
      textLayout = (text == null ? null : FormattedText.create(text,
            ChatCanvas.listWidth, 0, false, 8));
      computeHeight();
   }
   
   /**
    * Height is the title layout plus one, or one font line with no title layout, plus the text
    * layout when there is one.
    */
   public void computeHeight() {
      if (titleLayout != null) {
         itemHeight = titleLayout.height+1;
      } else {
         itemHeight = ChatCanvas.fontHeight;
      }
      if (textLayout != null) {
         itemHeight += textLayout.height;
      }
   }
   
   public static Vector getInstances() {
      return instances;
   }
      
   /**
    * Returns the stored instance with the same account and key, so a freshly read copy maps to the
    * one in the list; null gives null.
    */
   public static Contact2 find(Contact2 contact) {
      Contact2 match = null;
      if (contact != null) {
         int y = instances.size();
         for (int x=0; match == null && x<y; x++) {
            Contact2 c2 = (Contact2) instances.elementAt(x);
            if (contact.equals(c2)) {
               match = c2;
            }
         }
      }
      return match;
   }
   
   public static void add(Contact2 contact) {
      // account 200 (the chat rooms) is only listed with state 40
      if (contact.accountId == 200 && contact.state != 40) {
         return;
      }
      int y = instances.size();
      int add = -1;
      for (int x=0; add == -1 && x<y; x++) {
         Contact2 c2 = (Contact2) instances.elementAt(x);
         int d;
         // A null sender sorts before any non-null one, and two null senders fall to the title.
         // Example: adding sender "b" to ["a","c"] stops at "c" (d<0) and inserts at index 1; an
         // equal sender and title goes after the existing one.
         if (contact.sender == null) {
            d = c2.sender == null ? 0 : -1;
         } else {
            d = (c2.sender == null ? 1 : contact.sender.compareTo(c2.sender));
         }
         if (d < 0 || (d == 0 && contact.title.compareTo(c2.title) < 0)) {
            add = x;
         }
      }
      if (add > -1) {
         instances.insertElementAt(contact, add);
      } else {
         instances.addElement(contact);
      }
   }

   public static void removeByAccount(int accountId) {
      for (int x=instances.size()-1; x>=0; x--) {
         Contact2 contact = (Contact2) instances.elementAt(x);
         if (contact.accountId == accountId) {
            instances.removeElementAt(x);
         }
      }
   }
   
   public void write(DataOutputStream dos) throws IOException {
      dos.writeByte(13);
      dos.writeUTF(key == null ? "" : key);
      dos.writeUTF(title == null ? "" : title);
      dos.writeInt(accountId);
      dos.writeUTF(sender == null ? "" : sender);
      dos.writeShort(state);
      dos.writeUTF(text == null ? "" : text);
   }
   
   /**
    * Starts at the key, so the type byte written first by write must already be consumed. Only
    * empty text turns back into null; an empty key, title or sender stays an empty string.
    */
   public static Contact2 read(DataInputStream dis) throws IOException, ClassNotFoundException {
      String key = dis.readUTF();
      String title = dis.readUTF();
      int accountId = dis.readInt();
      String sender = dis.readUTF();
      int state = dis.readShort();
      String text = dis.readUTF();
      if (text.length() == 0) {
         text = null;
      }
      return new Contact2(key, title, accountId, sender, state, text);
   }

   public boolean equals(Object obj) {
      boolean eq = this == obj;
      if (!eq && obj instanceof Contact2) {
         Contact2 contact2 = (Contact2) obj;
         if (accountId == contact2.accountId && key.equals(contact2.key)) {
            eq = true;
         }
      }
      return eq;
   }
}
