/*
 * Runs a wrapped block cipher in cipher-block-chaining mode, one block per calcBlock call. init
 * loads the IV into the chaining register m_cbcIv and initialises the wrapped cipher with the
 * inner parameters. Each later call chains on the register the previous call left behind, so
 * blocks must be fed in order. reset zeroes both registers, so init must run again before a new
 * message.
 */
package com.fendetra.uscrypto.mode;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.CipherParam;
import com.fendetra.uscrypto.params.ParamWithIV;
import com.fendetra.uscrypto.symm.BlockCipher;
import com.fendetra.uscrypto.util.USCryptoUtil;

/**
 * 
 * CBC 클래스.
 * <br>
 *
 */


public class CBC implements BlockCipher {
	private BlockCipher m_blockCipher = null;
	private int m_blockSize = 0;
	/**
	 * Chaining register: holds the IV after init and then the last ciphertext block. Encryption
	 * XORs plaintext into it in place.
	 */
	private byte[] m_cbcIv = null;
	/**
	 * Decryption saves the incoming ciphertext block here before decrypting, then swaps it with
	 * m_cbcIv.
	 */
	private byte[] m_cbcNextIV = null;
	
	private boolean m_encrypting = false;
	
	protected CBC( BlockCipher cipher) {
		m_blockCipher = cipher;
		m_blockSize = cipher.getBlockSize();
		
		m_cbcIv = new byte[ m_blockSize];
		m_cbcNextIV = new byte[ m_blockSize];
	}

	public int calcBlock( byte[] in, int inOff, byte[] out, int outOff) throws USCryptoException  {
		int retval = 0;
		
		try {
			// The direction is fixed by the last init; a failure is rethrown with a generic
			// message and its cause is dropped.
			retval = m_encrypting ? encryptBlock( in, inOff, out, outOff) :  decryptBlock( in, inOff, out, outOff);
			
		} catch( USCryptoException e) {
			throw new USCryptoException( "CBC Mode calcBlock failed");
		}
		
		return retval;
	}
	
	private int encryptBlock( byte[] in, int inOff, byte[] out, int outOff) throws USCryptoException {
		if( inOff + m_blockSize > in.length) throw new USCryptoException( "CBC Mode Input Data different length");
		
		// The XOR happens inside the register, so m_cbcIv itself is the block handed to the
		// cipher; the copy afterwards makes the ciphertext the next chaining value.
		for( int i=0; i<m_blockSize; i++) m_cbcIv[i] ^= in[inOff + i];
		
		int length = m_blockCipher.calcBlock( m_cbcIv, 0, out, outOff);
		USCryptoUtil.USArrayCopy( out, outOff, m_cbcIv, 0, m_cbcIv.length);
		
		return length;
	}
	
	private int decryptBlock( byte[] in, int inOff, byte[] out, int outOff) throws USCryptoException {
		byte[] tmp = null;
		
		if( inOff + m_blockSize > in.length) throw new USCryptoException( "CBC Mode Input Data different length");
		
		// Copying the ciphertext first keeps the next chaining value intact even when in and out
		// are the same buffer.
		USCryptoUtil.USArrayCopy( in, inOff, m_cbcNextIV, 0, m_blockSize);
		int length = m_blockCipher.calcBlock( in, inOff, out, outOff);
		
		for( int i=0; i<m_blockSize; i++) out[outOff + i] ^= m_cbcIv[i];
		
		// Swapping reuses both arrays instead of copying; the old register becomes scratch space
		// for the next block.
		tmp = m_cbcIv;
		m_cbcIv = m_cbcNextIV;
		m_cbcNextIV = tmp;
		
		return length;
	}

	public String getAlgorithmName() {
		return m_blockCipher.getAlgorithmName() + "/CBC";
	}

	public int getBlockSize() {
		return m_blockCipher.getBlockSize();
	}

	public void init( boolean forEncryption, CipherParam params) throws USCryptoException {
		try {
			m_encrypting = forEncryption;
			
			// Only parameters whose getAlgCode() is 26 reach the cast to ParamWithIV, and the IV
			// must be exactly one block long.
			if( params.getAlgCode() != 26) throw new USCryptoException( "CBC Mode IV is difference");
			
			ParamWithIV ivParam = ( ParamWithIV)params;
			byte[] iv = ivParam.getIV();
			
			if( iv.length != m_blockSize) throw new USCryptoException( "CBC Mode initialisation vector must be the same length as block size");
			
			USCryptoUtil.USArrayCopy( iv, 0, m_cbcIv, 0, iv.length);
			m_blockCipher.init( m_encrypting, ivParam.getParameters());
			
		} catch( USCryptoException e) {
			throw new USCryptoException( "CBC Mode Initalize failed");
		}
	}

	public void reset() {
		int i = 0;
		if( m_cbcIv != null){
			for (i = 0; i < m_cbcIv.length; i++) m_cbcIv[i] = 0;
		}
		if( m_cbcNextIV != null){
			for (i = 0; i < m_cbcNextIV.length; i++) m_cbcNextIV[i] = 0;
		}
		m_blockCipher.reset();
	}
}
