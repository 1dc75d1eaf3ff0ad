package com.fendetra.uscrypto.mac;

import com.fendetra.uscrypto.exception.USCryptoException;

// interface for MAC algorithm
public interface Mac 
{
	// initialize.
	void init(byte[] key) throws USCryptoException;
	
	// algorithm name
	String getAlgorithmName();
	 
	//mac size
	int getMacSize();
	
	// update
	void update(byte[] in, int inOff, int len) throws USCryptoException;
	
	// final processing
	byte[] doFinal() throws USCryptoException;
	
	// reset
	void reset();
}
