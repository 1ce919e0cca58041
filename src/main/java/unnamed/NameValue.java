/*
 * A name and value pair used as a page item, written to and read from a data stream and compared
 * by both strings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NameValue extends PageItem {
   public final String name;
   public final String value;

   public NameValue(String name, String value) {
      this(name, value, (byte) 6);
   }

   public NameValue(String name, String value, byte type) {
      super(false, true, type);
      this.name = name;
      this.value = value;
      top = -1;
   }

   public void write(DataOutputStream dos) throws IOException {
      dos.writeByte(type);
      // Null strings are written as empty, and read keeps them as empty strings.
      dos.writeUTF(name==null ? "" : name);
      dos.writeUTF(value==null ? "" : value);
   }
   
   public static NameValue read(DataInputStream dis) throws IOException,
         ClassNotFoundException {
      String name = dis.readUTF();
      String value = dis.readUTF();
      // The type byte written by write is not read back here, so the result always has the default
      // type 6.
      return new NameValue(name, value);
   }

   public boolean equals(Object o) {
      boolean eq = false;
      if (o == null) {
         eq = false;
      } else if (this == o) {
         eq = true;
      } else if (o instanceof NameValue) {
         NameValue other = (NameValue) o;
         eq = name.equals(other.name) && value.equals(other.value);
      }
      return eq;
   }
}
