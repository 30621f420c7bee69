/*
 * Byte-array helpers: int2bytes writes big-endian and long2bytes little-endian. ChangeByteOrder
 * returns the first len bytes reversed, so b needs at least len entries.
 */
package common.util;

public class MyUtil {
	public byte[] int2bytes(int n) {
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	public byte[] ChangeByteOrder(byte[] b, int len) {
		byte[] r = new byte[len];
		for (int i = 0; i < len; i++)
			r[i] = b[len - 1 - i];
		return r;
	}

	public byte[] long2bytes(long n) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (n >> (8 * i));
		return b;
	}
}
