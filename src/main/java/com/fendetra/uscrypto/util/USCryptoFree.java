package com.fendetra.uscrypto.util;

/**
 * Wipes key material and intermediate values: each array is overwritten with zeros in place.
 * null is ignored.
 */
public class USCryptoFree {

	public static void memory_free(byte[] data) {
		if (data != null) java.util.Arrays.fill(data, (byte) 0);
	}

	public static void memory_free(int[] data) {
		if (data != null) java.util.Arrays.fill(data, 0);
	}
}
