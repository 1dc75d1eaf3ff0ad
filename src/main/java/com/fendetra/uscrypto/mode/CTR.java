/*
 * Turns a wrapped block cipher into a keystream generator. Each calcBlock encrypts the current
 * counter, XORs the result over one block of input, then adds one to the counter. init loads the
 * counter from the IV, so calls must come in order, and the same sequence both encrypts and
 * decrypts. CCM in this package relies on this and uses the first call's output for its tag.
 */
package com.fendetra.uscrypto.mode;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.CipherParam;
import com.fendetra.uscrypto.params.ParamWithIV;
import com.fendetra.uscrypto.symm.BlockCipher;
import com.fendetra.uscrypto.util.USCryptoUtil;

/**
 * 
 * CTR 클래스.
 * <br>
 *
 */
public class CTR implements BlockCipher {
	private BlockCipher m_blockCipher = null;
	private int m_blockSize = 0;
	private byte[] m_counter = null;
	private byte[] m_counterOut = null;
	
	protected CTR( BlockCipher cipher) {
		m_blockCipher = cipher;
		m_blockSize = cipher.getBlockSize();
		
		m_counter = new byte[ m_blockSize];
		m_counterOut = new byte[ m_blockSize];
	}
	
	public int calcBlock( byte[] in, int inOff, byte[] out, int outOff) throws USCryptoException {
		try {
			// Every call processes a full block, so in and out must each hold m_blockSize bytes
			// from their offsets.
			m_blockCipher.calcBlock( m_counter, 0, m_counterOut, 0);
			
			for( int i=0; i<m_counterOut.length; i++) {
				out[outOff + i] = ( byte)( m_counterOut[i] ^ in[inOff + i]);
			}
			
			// increment the counter as a big-endian number
			int carry = 1;
			// Example: a counter ending 0x00 0xFF becomes 0x01 0x00, and a counter of all 0xFF
			// bytes wraps to zero.
			for( int i= m_counter.length - 1; i >= 0; i--) {
				int sum = ( m_counter[i] & 0xff) + carry;
				if( sum > 0xff) {
					carry = 1;
				} else {
					carry = 0;
				}
				m_counter[i] = ( byte)sum;
			}
		} catch( USCryptoException e) {
			throw new USCryptoException( "CTR Mode calcBlock failed");
		}
		return m_counter.length;
	}

	public String getAlgorithmName() {
		return m_blockCipher.getAlgorithmName() + "/CTR";
	}

	public int getBlockSize() {
		return m_blockCipher.getBlockSize();
	}

	public void init( boolean forEncryption, CipherParam params) throws USCryptoException {
		try {
			if( params.getAlgCode() != 26) throw new USCryptoException( "CTR Mode IV is difference");
			
			ParamWithIV ivParam = ( ParamWithIV)params;
			byte[] iv = ivParam.getIV();
			
			USCryptoUtil.USArrayCopy( iv, 0, m_counter, 0, m_counter.length);
			// The cipher is always set to encrypt, whatever forEncryption says, because the
			// keystream comes from encrypting the counter.
			m_blockCipher.init( true, ivParam.getParameters());
			
		} catch( USCryptoException e) {
			throw new USCryptoException( "CTR Mode Initalize failed");
		}
	}

	public void reset() {
		int i = 0;
		if( m_counter != null){
			for (i = 0; i < m_counter.length; i++) m_counter[i] = 0;
		}
		if( m_counterOut != null){
			for (i = 0; i < m_counterOut.length; i++) m_counterOut[i] = 0;
		}
		m_blockCipher.reset();
	}
}
