package com.fendetra.uscrypto.math;

import com.fendetra.uscrypto.USCrypto_Random;
import com.fendetra.uscrypto.exception.USCryptoException;

import java.math.BigInteger;

/**
 * Integer for RSA and KCDSA key generation over java.math.BigInteger; its random candidates come
 * from the module's Hash-DRBG.
 */
public class USBigInteger {

	private final BigInteger m_value;

	private USBigInteger(BigInteger value) {
		m_value = value;
	}

	public USBigInteger(int signum, byte[] magnitude) {
		m_value = new BigInteger(signum, magnitude);
	}

	/**
	 * A random odd candidate of exactly bitLength bits (top and lowest bit set), drawn from
	 * USCrypto_Random; the caller tests it for primality.
	 */
	public USBigInteger(int bitLength) throws USCryptoException {
		byte[] rand = new USCrypto_Random().genRandom((bitLength + 7) / 8);
		int excess = rand.length * 8 - bitLength;

		rand[0] &= (byte) (0xff >>> excess);
		rand[0] |= (byte) (0x80 >>> excess);
		rand[rand.length - 1] |= 0x01;
		m_value = new BigInteger(1, rand);
	}

	public static USBigInteger valueOf(long val) {
		return new USBigInteger(BigInteger.valueOf(val));
	}

	public boolean isProbablePrime(int certainty) {
		return m_value.isProbablePrime(certainty);
	}

	public USBigInteger multiply(USBigInteger val) {
		return new USBigInteger(m_value.multiply(val.m_value));
	}

	public USBigInteger add(USBigInteger val) {
		return new USBigInteger(m_value.add(val.m_value));
	}

	public byte[] toByteArray() {
		return m_value.toByteArray();
	}
}
