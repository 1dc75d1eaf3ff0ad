package com.fendetra.uscrypto.math;

import com.fendetra.uscrypto.asymm.KCDSA;

import java.math.BigInteger;

/**
 * Multi-precision number of 32-bit digits, least significant first, used by KCDSA parameter
 * generation. pData holds two digits more than the Space asked for; the functions read every
 * digit of pData, so bits set directly with SetBitDIGIT count, and return 0 on success.
 */
public class USBigNum {

	public static final USBigNum BN_One = fromBig(BigInteger.ONE, new USBigNum(1));

	public int[] pData;
	public int Length;
	public int Space;

	public USBigNum(int digits) {
		pData = new int[digits + 2];
		Space = digits;
		Length = 0;
	}

	private static BigInteger toBig(USBigNum a) {
		byte[] mag = new byte[a.pData.length * 4];
		for (int i = 0; i < a.pData.length; i++) {
			int word = a.pData[a.pData.length - 1 - i];
			mag[4 * i] = (byte) (word >>> 24);
			mag[4 * i + 1] = (byte) (word >>> 16);
			mag[4 * i + 2] = (byte) (word >>> 8);
			mag[4 * i + 3] = (byte) word;
		}
		return new BigInteger(1, mag);
	}

	private static USBigNum fromBig(BigInteger val, USBigNum r) {
		for (int i = 0; i < r.pData.length; i++) {
			r.pData[i] = val.shiftRight(32 * i).intValue();
		}
		r.Length = (val.bitLength() + 31) / 32;
		return r;
	}

	private static int store(BigInteger val, USBigNum r) {
		if (val.bitLength() > r.pData.length * 32) return KCDSA.ERROR_OverModulus;
		fromBig(val, r);
		return 0;
	}

	/**
	 * Reads len bytes of big-endian octets into r.
	 */
	public static int OS2BN(byte[] octets, int len, USBigNum r) {
		return store(new BigInteger(1, java.util.Arrays.copyOf(octets, len)), r);
	}

	public static void SetBitDIGIT(int[] digits, int bit) {
		digits[bit / 32] |= 1 << (bit % 32);
	}

	/**
	 * 1 when the bit is set, else 0.
	 */
	public static int CheckBitDIGIT(int[] digits, int bit) {
		return (digits[bit / 32] >>> (bit % 32)) & 1;
	}

	/**
	 * r = a * b.
	 */
	public static int BN_Mul(USBigNum r, USBigNum a, USBigNum b) {
		return store(toBig(a).multiply(toBig(b)), r);
	}

	/**
	 * r = a shifted left by bits.
	 */
	public static int BN_SHL(USBigNum r, USBigNum a, int bits) {
		return store(toBig(a).shiftLeft(bits), r);
	}

	/**
	 * r = base ^ exp mod m.
	 */
	public static int BN_ModExp(USBigNum r, USBigNum base, USBigNum exp, USBigNum m) {
		return store(toBig(base).modPow(toBig(exp), toBig(m)), r);
	}

	/**
	 * The sign of a - b: 0 when equal.
	 */
	public static int BN_Cmp(USBigNum a, USBigNum b) {
		return toBig(a).compareTo(toBig(b));
	}

	/**
	 * 0 when a is probably prime (error probability below 2^-100), else 1.
	 */
	public static int MillerRabin(USBigNum a) {
		return toBig(a).isProbablePrime(100) ? 0 : 1;
	}

	/**
	 * The word with its bytes in big-endian order, as they stand in memory for a seed counter.
	 */
	public static int BIG_W2B(int word) {
		return Integer.reverseBytes(word);
	}

	/**
	 * Wipes the digits.
	 */
	public static void DestroyBigNum(USBigNum a) {
		java.util.Arrays.fill(a.pData, 0);
		a.Length = 0;
	}
}
