/*
 * Adapts the JDK's java.security.MessageDigest to the hash package's MessageDigest interface. A
 * subclass passes the JDK algorithm name, the package's own name and the block length, and each
 * call forwards to the one JDK digest the object owns. Runtime failures from the JDK come back as
 * USCryptoException carrying the package name.
 */
package com.fendetra.uscrypto.hash;

import com.fendetra.uscrypto.exception.USCryptoException;

import java.security.NoSuchAlgorithmException;

/**
 * The hash package's MessageDigest over the JDK's java.security.MessageDigest, shared by SHA256
 * and SHA512.
 */
abstract class JDKMessageDigest implements MessageDigest {
	private final java.security.MessageDigest m_digest;
	private final String m_name;
	/**
	 * Block length in bytes, which the JDK digest does not report; it is kept only for getBlen.
	 */
	private final int m_blen;

	protected JDKMessageDigest(String jdkName, String name, int blen) {
		try {
			m_digest = java.security.MessageDigest.getInstance(jdkName);
		} catch (NoSuchAlgorithmException e) {
			// A missing JDK algorithm fails at construction as an unchecked exception, not as a
			// USCryptoException.
			throw new IllegalStateException(jdkName + " not available", e);
		}
		m_name = name;
		m_blen = blen;
	}

	public void update(byte in) {
		m_digest.update(in);
	}

	public void update(byte[] in, int inOff, int len) throws USCryptoException {
		try {
			m_digest.update(in, inOff, len);
		} catch (RuntimeException e) {
			throw new USCryptoException(m_name + " update failed");
		}
	}

	/**
	 * Writes the digest at outOff and resets for the next message.
	 */
	public int doFinal(byte[] out, int outOff) throws USCryptoException {
		try {
			// Asks for exactly getDigestLength bytes, so out must have that many from outOff, for
			// example 32 for SHA256 and 64 for SHA512.
			return m_digest.digest(out, outOff, m_digest.getDigestLength());
		} catch (Exception e) {
			throw new USCryptoException(m_name + " doFinal failed");
		}
	}

	public int getDigestSize() {
		return m_digest.getDigestLength();
	}

	public int getBlen() {
		return m_blen;
	}

	public String getName() {
		return m_name;
	}

	public void reset() {
		m_digest.reset();
	}
}
