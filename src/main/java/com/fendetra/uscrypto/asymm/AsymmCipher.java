/*
 * Declares the operations shared by asymmetric algorithms. They fall into three groups: a block
 * cipher path (init with a key parameter, block sizes, calcBlock), key pair generators taking
 * different parameter sets, and a hash-then-sign path. In the hash-then-sign path, setHash picks
 * the digest that signSignature and verifySignature apply to the message.
 */
package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.USCrypto_HashAlgorithm;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ASymmCipherParam;
import com.fendetra.uscrypto.params.ECDHParameters;

import java.math.BigInteger;

/** AsymmCipher Interface 
 */
public interface AsymmCipher {

	public void init(boolean forEncryption, ASymmCipherParam key) ;
	public int getInputBlockSize();
	public int getOutputBlockSize();
	public byte[] calcBlock(byte[] in, int Off, int len) throws USCryptoException;
	
	public KeyPair generateKeyPair( int length) throws USCryptoException ;
	public KeyPair generateKeyPair(int length, BigInteger E) throws USCryptoException ;
	public KeyPair generateKeyPair(BigInteger P, BigInteger Q, BigInteger G) throws USCryptoException;
	public KeyPair generateKeyPair(int p_len, int q_len) throws USCryptoException;
	public KeyPair generateKeyPair(ECDHParameters domainParams) throws USCryptoException ;
	public void setHash(USCrypto_HashAlgorithm digest);
	/**
	 * The ECDSA implementation returns r at index 0 and s at index 1, matching the r and s
	 * arguments of verifySignature.
	 */
	public BigInteger[] signSignature(byte[] message, int offset, int len) throws USCryptoException;
	public boolean verifySignature(byte[] message, int offset, int len, BigInteger r, BigInteger s) throws USCryptoException;
}
