package com.fendetra.uscrypto.params;

/**
 * A symmetric key: the key bytes handed to a block cipher's init.
 */
public class KeyParameter implements CipherParam {

	private byte[] m_key;
	private int m_algCode = 0;

	public KeyParameter(byte[] key) {
		m_key = key.clone();
	}

	public byte[] getKey() {
		return m_key;
	}

	@Override
	public int getAlgCode() {
		return m_algCode;
	}

	@Override
	public void setAlgCode(int algCode) {
		m_algCode = algCode;
	}
}
