/*
 * Stand-in for the key manager client's TTLV utility (stubs/): only the hex formatting that the
 * tools call.
 */
package com.ingrian.internal.ttlv;

public class TTLVUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	//format bytes as upper-case hex text
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
