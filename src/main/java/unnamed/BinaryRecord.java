/*
 * Holds a named byte array and serializes it as a 0x10 tag byte, the name in modified UTF-8 (null
 * written as empty), a four-byte length and the raw bytes. readFrom parses the same layout
 * starting at the name, so the tag byte is not read there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BinaryRecord extends PageItem {
	public byte[] data;
	public String name;
	public BinaryRecord(String name, byte[] data) {
		super(false, false, (byte) 0x10);
		this.data = data;
		this.name = name;
	}
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(0x10);
		out.writeUTF((this.name == null) ? "" : name);
		if (this.data == null) {
			out.writeInt(0);
		} else {
			out.writeInt(this.data.length);
			for (int i=0; i<this.data.length; ++i) {
				out.writeByte(this.data[i]);
			}
		}
	}
	public static BinaryRecord readFrom(DataInputStream in) throws IOException
		, ClassNotFoundException
	{
		String nm = in.readUTF();
		int dl = in.readInt();
		// A null array is written as length 0 and reads back as an empty array, not as null.
		byte[] data = new byte[dl];
		if (dl > 0) {
			for (int i=0; i<dl; ++i) {
				data[i] = in.readByte();
			}
		}
		return new BinaryRecord(nm, data);
	}
}
