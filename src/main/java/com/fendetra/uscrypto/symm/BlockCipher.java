package com.fendetra.uscrypto.symm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.CipherParam;

/**
 * A block cipher or a mode of operation over one: init sets the direction and key, calcBlock
 * processes one block.
 */
public interface BlockCipher {
	// initialize: true encrypts, false decrypts
	void init(boolean forEncryption, CipherParam params) throws USCryptoException;
	// one block from in at inOff to out at outOff; returns the bytes written
	int calcBlock(byte[] in, int inOff, byte[] out, int outOff) throws USCryptoException;
	// algorithm name
	String getAlgorithmName();
	// block size in bytes
	int getBlockSize();
	// reset
	void reset();
}
