package com.fendetra.uscrypto.hash;

import com.fendetra.uscrypto.exception.USCryptoException;

/**
 * HMAC uses getDigestSize for key and output lengths and getBlen for pad length.
 */
public interface MessageDigest {
	// 1 byte update
	void update(byte in) throws USCryptoException;
	// variable length update
	void update(byte[] in, int inOff, int len) throws USCryptoException;
	// finalization - 마지막에 결과값을 토해낸다.
	int doFinal(byte[] out, int outOff) throws USCryptoException;
	// digest size
	int getDigestSize(); 
	// blen
	int getBlen();
	// algorithm name
	String getName();
	// reset
	void reset();
}
