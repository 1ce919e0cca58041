package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Command3 extends PageItem {
   public final String name;
   public final String argument;

   public Command3(String name, String argument) {
      this(name, argument, (byte) 6);
   }

   public Command3(String name, String argument, byte type) {
      super(false, true, type);
      this.name = name;
      this.argument = argument;
      selectionIndex = -1;
   }

   public void write(DataOutputStream dos) throws IOException {
      dos.writeByte(type);
      dos.writeUTF(name==null ? "" : name);
      dos.writeUTF(argument==null ? "" : argument);
   }
   
   public static Command3 read(DataInputStream dis) throws IOException,
         ClassNotFoundException {
      String name = dis.readUTF();
      String argument = dis.readUTF();
      return new Command3(name, argument);
   }

   public boolean equals(Object o) {
      boolean eq = false;
      if (o == null) {
         eq = false;
      } else if (this == o) {
         eq = true;
      } else if (o instanceof Command3) {
         Command3 c3 = (Command3) o;
         eq = name.equals(c3.name) && argument.equals(c3.argument);
      }
      return eq;
   }
}
