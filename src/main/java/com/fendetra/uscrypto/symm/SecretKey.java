package com.fendetra.uscrypto.symm;

/**
 * A generated symmetric key and its IV, as USCrypto_KeyGenerator.generateKey gives them.
 */
public class SecretKey {

	private byte[] m_symmKey = null;
	private byte[] m_symmIV = null;

	public void setSymmkey(byte[] key) {
		m_symmKey = key;
	}

	public void setSymmIV(byte[] iv) {
		m_symmIV = iv;
	}

	public byte[] getSymmkey() {
		return m_symmKey;
	}

	public byte[] getSymmIV() {
		return m_symmIV;
	}
}
