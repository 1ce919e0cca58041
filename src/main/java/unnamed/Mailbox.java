/*
 * Keeps mailboxes in one shared list sorted by id, each holding its messages sorted by descending
 * message id. Creating a mailbox registers it and pulls in already known messages whose box type
 * matches its id; ensureMailbox also saves a new one to the "settings" record store, and delete
 * removes that record. read reuses the registered mailbox for an id, only renaming it.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Mailbox extends PageItem {
   private static Vector mailboxes = new Vector();

   public int id;
   public String name;
   public boolean hidden;
   public final boolean selectable;
   private Vector messages = new Vector();

   private Mailbox(int id, String name) {
      super(false, false, (byte) 17);
      this.id = id;
      this.name = name;
      // determine flags
      switch (id) {
         case 1:
            hidden = false;
            selectable = true;
            break;
         case 2:
         case 3:
         case 4:
            hidden = false;
            selectable = false;
            break;
         default:
            hidden = true;
            selectable = true;
      }
      // insert in sorted position
      int y = mailboxes.size();
      int add = -1;
      for (int x = 0; add == -1 && x < y; x++) {
         Mailbox b2 = (Mailbox) mailboxes.elementAt(x);
         // The strict comparison puts a new box after any existing box with the same id; id 3
         // added to [1,4] inserts at index 1.
         if (id < b2.id) {
            add = x;
         }
      }
      if (add > -1) {
         mailboxes.insertElementAt(this, add);
      } else {
         mailboxes.addElement(this);
      }
      Message.loadInto(this);
   }

   public int getMessageCount() {
      return messages.size();
   }

   public Message getMessage(int index) {
      if (index > -1 && messages.size() > index) {
         return (Message) messages.elementAt(index);
      } else {
         return null;
      }
   }

   public void addMessage(Message message) {
      int y = messages.size();
      int add = -1;
      for (int x = 0; add == -1 && x < y; x++) {
         Message m2 = (Message) messages.elementAt(x);
         // Newest first: ids [9,4] with a new 6 stop at 4 and insert at index 1; an equal id goes
         // after the existing one.
         if (message.id > m2.id) {
            add = x;
         }
      }
      if (add > -1) {
         messages.insertElementAt(message, add);
      } else {
         messages.addElement(message);
      }
   }

   public void removeMessage(Message message) {
      messages.removeElement(message);
   }

   private static Mailbox[] toArray(Vector vector) {
      Mailbox[] array = new Mailbox[vector.size()];
      for (int x = 0; x < array.length; x++) {
         array[x] = (Mailbox) vector.elementAt(x);
      }
      return array;
   }

   /**
    * true keeps only selectable boxes; false returns every box, hidden ones included.
    */
   public static Mailbox[] getMailboxes(boolean selectable) {
      if (selectable) {
         int y = mailboxes.size();
         Vector vector = new Vector(y);
         for (int x = 0; x < y; x++) {
            Mailbox mailbox = (Mailbox) mailboxes.elementAt(x);
            if (mailbox.selectable) {
               vector.addElement(mailbox);
            }
         }
         return toArray(vector);
      } else {
         return toArray(mailboxes);
      }
   }

   public static void ensureMailbox(int id, String name) {
      if (findById(id) == null) {
         Mailbox added = new Mailbox(id, name);
         // The returned record id is kept so delete can remove the stored record later.
         added.recordId = TortenorMIDlet.saveRecord(added, "settings");
      }
   }

   public static Mailbox findById(int id) {
      int index = indexOf(id);
      if (index > -1) {
         return (Mailbox) mailboxes.elementAt(index);
      } else {
         return null;
      }
   }

   private static int indexOf(int id) {
      int index = -1;
      int y = mailboxes.size();
      for (int x = 0; index == -1 && x < y; x++) {
         if (((Mailbox) mailboxes.elementAt(x)).id == id) {
            index = x;
         }
      }
      return index;
   }

   public static void delete(int id) {
      int index = indexOf(id);
      if (index > -1) {
         Mailbox toDelete = findById(id);
         // With record id -1 no stored record is deleted; the box is still removed from the list.
         if (toDelete != null && toDelete.recordId != -1) {
            TortenorMIDlet.deleteRecord(toDelete.recordId, "settings");
         }
         mailboxes.removeElementAt(index);
      }
   }

   public static void clearAll() {
      mailboxes.removeAllElements();
   }

   public void write(DataOutputStream dos) throws IOException {
      dos.writeByte(17);
      dos.writeInt(id);
      dos.writeUTF(name);
   }

   /**
    * Starts at the id, so the type byte written first by write must be consumed beforehand; a box
    * made here is registered, but read itself sets no record id.
    */
   public static Mailbox read(DataInputStream dis) throws IOException,
         ClassNotFoundException {
      int id = dis.readInt();
      String name = dis.readUTF();
      Mailbox mailbox = findById(id);
      if (mailbox == null) {
         mailbox = new Mailbox(id, name);
      } else {
         mailbox.name = name;
      }
      return mailbox;
   }
}
