package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NameValue extends PageItem {
   public final String name;
   public final String argument;

   public NameValue(String name, String argument) {
      this(name, argument, (byte) 6);
   }

   public NameValue(String name, String argument, byte type) {
      super(false, true, type);
      this.name = name;
      this.argument = argument;
      top = -1;
   }

   public void write(DataOutputStream dos) throws IOException {
      dos.writeByte(type);
      dos.writeUTF(name==null ? "" : name);
      dos.writeUTF(argument==null ? "" : argument);
   }
   
   public static NameValue read(DataInputStream dis) throws IOException,
         ClassNotFoundException {
      String name = dis.readUTF();
      String argument = dis.readUTF();
      return new NameValue(name, argument);
   }

   public boolean equals(Object o) {
      boolean eq = false;
      if (o == null) {
         eq = false;
      } else if (this == o) {
         eq = true;
      } else if (o instanceof NameValue) {
         NameValue c3 = (NameValue) o;
         eq = name.equals(c3.name) && argument.equals(c3.argument);
      }
      return eq;
   }
}
