package com.fendetra.uscrypto.util;

import java.math.BigInteger;

/**
 * Byte-array helpers shared by the whole module: copying, comparing, hex conversion and
 * big-endian encodings.
 */
public class USCryptoUtil {

	/**
	 * Copies len bytes from src at srcOff to dest at destOff, as System.arraycopy does.
	 */
	public static void USArrayCopy(byte[] src, int srcOff, byte[] dest, int destOff, int len) {
		System.arraycopy(src, srcOff, dest, destOff, len);
	}

	/**
	 * true when both arrays are null, or have the same length and the same bytes.
	 */
	public static boolean areByteEqual(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}

	/**
	 * Same as areByteEqual, but every byte is compared whatever the first difference, so the time
	 * taken does not tell where two tags differ.
	 */
	public static boolean constantTimeAreEqual(byte[] a, byte[] b) {
		if (a == null || b == null || a.length != b.length) return false;

		int diff = 0;
		for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
		return diff == 0;
	}

	/**
	 * Two hex digits, upper or lower case, per byte: "0aFF" gives {0x0a, 0xff}; "" gives an empty
	 * array.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
		}
		return data;
	}

	/**
	 * Upper-case hex, two digits per byte.
	 */
	public static String byte2Hex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	/**
	 * The 4 bytes of value, big-endian.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * The unsigned big-endian magnitude of a non-negative value, without the sign byte that
	 * BigInteger.toByteArray adds when the top bit is set.
	 */
	public static byte[] BigToBytes(BigInteger value) {
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			return java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
		}
		return bytes;
	}
}
