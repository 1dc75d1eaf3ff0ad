package com.fendetra.uscrypto.symm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.CipherParam;

/**
 * An authenticated mode (CCM, GCM): processBytes buffers the message, doFinal encrypts and
 * appends the tag, or decrypts and checks it.
 */
public interface BlockCipherAEAD {
	// initialize with an AEADParam
	void init(boolean forEncryption, CipherParam params) throws USCryptoException;
	// the block cipher under the mode
	BlockCipher getUnderlyingCipher();
	// algorithm name
	String getAlgorithmName();
	// block size in bytes
	int getBlockSize();
	// buffer input
	void processBytes(byte[] in, int inOff, int len) throws USCryptoException;
	// finalization: writes the result to out at outOff; returns its length
	int doFinal(byte[] out, int outOff) throws USCryptoException;
	// the tag of the last operation
	byte[] getMac();
	// size of doFinal's output for the buffered input
	int getOutputSize();
	// reset
	void reset();
}
