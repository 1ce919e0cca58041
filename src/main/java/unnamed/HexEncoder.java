package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class HexEncoder {
	public final byte[] hexDigits = {
		// hex 0-9 'a'-'f'
		(byte) '0', (byte) '1', (byte) '2', (byte) '3'
		, (byte) '4', (byte) '5', (byte) '6', (byte) '7'
		, (byte) '8', (byte) '9', (byte) 'a', (byte) 'b'
		, (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'};
	/**
	 * Indexed by ASCII code. Upper-case letters share the lower-case values, and every other entry
	 * stays 0.
	 */
	public final byte[] decodeTable = new byte[128];
	/**
	 * Fills the decode table for both lower- and upper-case hex digits.
	 */
	public void buildDecodeTable() {
		int i;
		for (i = 0; i < hexDigits.length; i++) {
			decodeTable[hexDigits[i]] = (byte) i;
		}
		decodeTable['A'] = decodeTable['a'];
		decodeTable['B'] = decodeTable['b'];
		decodeTable['C'] = decodeTable['c'];
		decodeTable['D'] = decodeTable['d'];
		decodeTable['E'] = decodeTable['e'];
		decodeTable['F'] = decodeTable['f'];
	}
	public HexEncoder() {
		buildDecodeTable();
	}
	/**
	 * Writes the bytes as lower-case hex and returns the number of characters written.
	 */
	public int encode(byte[] array, int start, int length, OutputStream out) throws IOException {
		for (int i = start; i < start + length; i++) {
			int v = array[i] & 0xff;
			out.write(hexDigits[v >>> 4]);
			out.write(hexDigits[v & 0x0f]);
		}
		return length * 2;
	}
}
