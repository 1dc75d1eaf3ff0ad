package com.fendetra.uscrypto.symm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.CipherParam;
import com.fendetra.uscrypto.params.KeyParameter;

/**
 * A 16-byte block cipher whose block work is done by a BouncyCastle engine; SEED, ARIA, LEA and
 * AES differ only in the engine and the name.
 */
abstract class EngineBlockCipher implements BlockCipher {
	private final org.bouncycastle.crypto.BlockCipher m_engine;
	private final String m_name;

	protected EngineBlockCipher(org.bouncycastle.crypto.BlockCipher engine, String name) {
		m_engine = engine;
		m_name = name;
	}

	/**
	 * The key comes from a KeyParameter; a key length the engine does not take throws.
	 */
	public void init(boolean forEncryption, CipherParam params) throws USCryptoException {
		if (!(params instanceof KeyParameter)) throw new USCryptoException(m_name + " init needs a KeyParameter");
		try {
			m_engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
		} catch (IllegalArgumentException e) {
			throw new USCryptoException(m_name + " invalid key: " + e.getMessage());
		}
	}

	public int calcBlock(byte[] in, int inOff, byte[] out, int outOff) throws USCryptoException {
		try {
			return m_engine.processBlock(in, inOff, out, outOff);
		} catch (RuntimeException e) {
			throw new USCryptoException(m_name + " calcBlock failed: " + e.getMessage());
		}
	}

	public String getAlgorithmName() {
		return m_name;
	}

	public int getBlockSize() {
		return m_engine.getBlockSize();
	}

	public void reset() {
		m_engine.reset();
	}
}
