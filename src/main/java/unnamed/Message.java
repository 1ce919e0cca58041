/*
 * Represents stored messages, each registered by id in a shared table when constructed, with a
 * one-line preview taken from its first label part. Mailboxes pull matching messages from that
 * table by box type, and delete removes a message from the table, its mailbox and its record
 * store.
 */
package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Message extends PageItem {
   private static Hashtable messagesById = new Hashtable();

   public final int id;
   public int boxType;
   public int flags;
   public String recipient;
   public final String body, subject, extra;
   public String preview;
   public PageItem[] parts;
   
   public static Vector pending = new Vector();
   public static int maxId = -1;
   
   public Message(int id, int boxType, int flags, String recipient,
         String body, String subject, String extra, PageItem[] parts) {
      super(false, false, (byte) 15);
      this.id = id;
      this.boxType = boxType;
      this.flags = flags;
      this.recipient = recipient;
      this.body = body;
      this.subject = subject;
      this.extra = extra;
      this.parts = parts;
      updatePreview();
      // A new message with an existing id replaces the older one in the table.
      messagesById.put(new Integer(this.id), this);
      // Keeps maxId below every id constructed so far: with maxId 10, a message with id 7 sets it
      // to 6, while id 12 leaves it unchanged.
      if (maxId >= id) {
         maxId = id-1;
      }
   }
   
   public void updatePreview() {
      if (parts != null && parts.length > 0) {
         preview = null;
         LabelItem prevItem = null;
         for (int x=0; prevItem == null && x<parts.length; x++) {
            PageItem item = parts[x];
            // The first part of type 3 is taken as a LabelItem and supplies the preview.
            if (item != null && item.type == 3) {
               prevItem = (LabelItem) item;
            }
         }
         if (prevItem != null && prevItem.label != null && prevItem.label.segments.length > 0) {
            StringBuffer sb = new StringBuffer();
            // One segment gives its text; more give the first text plus "...", so segments "Hi"
            // and "there" yield "Hi...". With no label or no segments the preview stays null.
            if (prevItem.label.segments.length == 1) {
               sb.append(prevItem.label.segments[0].text);
            } else {
               sb.append(prevItem.label.segments[0].text);
               sb.append("...");
            }
            preview = sb.toString();
         }
      } else {
         preview = null;
      }
   }
   
   public boolean isDeletable() {
      boolean deletable = true;
      // Messages in boxes 2 to 4 cannot be deleted; all other box types can.
      switch (boxType) {
         case 2:
         case 3:
         case 4:
            deletable = false;
            break;
      }
      return deletable;
   }
   
   public static Message getById(int id) {
      Integer object = new Integer(id);
      if (messagesById.containsKey(object)) {
         return (Message) messagesById.get(object);
      } else {
         return null;
      }
   }
   
   public static void delete(int id) {
      Integer object = new Integer(id);
      if (messagesById.containsKey(object)) {
         Message message = (Message) messagesById.get(object);
         messagesById.remove(object);
         Mailbox mailbox = Mailbox.findById(message.boxType);
         if (mailbox != null) {
            mailbox.removeMessage(message);
         }
         if (message.recordId != -1) {
            // Box type 2 records live in "outgoing_messages", every other type in
            // "other_messages"; with record id -1 nothing is deleted from a store.
            if (message.boxType == 2){
               System.out.println("About to delete from Outbox");
               TortenorMIDlet.deleteRecord(message.recordId, "outgoing_messages");
            }
            else{
               TortenorMIDlet.deleteRecord(message.recordId, "other_messages");
            }
         }
      }
   }
   
   public static void loadInto(Mailbox mailbox) {
      int boxType = mailbox.id;
      // Scans every known message, so a mailbox created after its messages were read still
      // receives them.
      Enumeration enu = messagesById.elements();
      while (enu.hasMoreElements()) {
         Message msg = (Message) enu.nextElement();
         if (msg.boxType == boxType) {
            mailbox.addMessage(msg);
         }
      }
   }
   
   /**
    * Clears only the id table; mailboxes keep the messages already added to them.
    */
   public static void clearAll() {
      messagesById.clear();
   }
   
   public void write(DataOutputStream dos) throws IOException {
      dos.writeByte(15);
      dos.writeInt(id);
      dos.writeInt(boxType);
      dos.writeInt(flags);
      dos.writeUTF(recipient==null ? "" : recipient);
      dos.writeUTF(body==null ? "" : body);
      dos.writeUTF(subject==null ? "" : subject);
      dos.writeUTF(extra==null ? "" : extra);
      dos.writeShort(parts==null ? 0 : parts.length);
      for (int x=0; parts != null && x<parts.length; x++) {
         PageItem.write(dos, parts[x]);
      }
   }
   
   /**
    * Starts at the id, so the type byte written first by write must be consumed beforehand. Empty
    * strings come back as null, mirroring how write stores null as empty.
    */
   public static Message read(DataInputStream dis) throws IOException, ClassNotFoundException {
      int id = dis.readInt();
      int boxType = dis.readInt();
      int flags = dis.readInt();
      String recipient = dis.readUTF();
      if (recipient.length() == 0) {
         recipient = null;
      }
      String body = dis.readUTF();
      if (body.length() == 0) {
         body = null;
      }
      String subject = dis.readUTF();
      if (subject.length() == 0) {
         subject = null;
      }
      String extra = dis.readUTF();
      if (extra.length() == 0) {
         extra = null;
      }
      PageItem[] parts = new PageItem[dis.readShort()];
      PageItem.readAll(parts, dis);
      return new Message(id, boxType, flags, recipient, body, subject,
         extra, parts);
   } 

}
