/*
 * Implements CCM authenticated encryption over a 16-byte block cipher. init takes the nonce,
 * associated data, tag size and key from an AEADParam. processBytes only buffers input; doFinal
 * hands the whole buffer to processPacket and then clears it. processPacket builds a CBC-MAC over
 * a formatted header, the associated data and the payload through calculateMac and CBC, and
 * encrypts both tag and payload with CTR, starting from a counter block built from the nonce.
 * Decryption decrypts first, recomputes the MAC over the recovered plaintext and throws if the
 * tags differ.
 */
package com.fendetra.uscrypto.mode;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.AEADParam;
import com.fendetra.uscrypto.params.CipherParam;
import com.fendetra.uscrypto.params.KeyParameter;
import com.fendetra.uscrypto.params.ParamWithIV;
import com.fendetra.uscrypto.symm.BlockCipher;
import com.fendetra.uscrypto.symm.BlockCipherAEAD;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.io.ByteArrayOutputStream;

/**
 * 
 * CCM 클래스
 * <br>
 */
public class CCM implements BlockCipherAEAD{
	
	private BlockCipher m_blockCipher = null;
	private int m_blockSize = 0;
	private boolean m_forEncryption = true;
	
	private byte[] m_nonce = null;
	/**
	 * Associated data fixed at init. Every packet authenticates it, but it is never encrypted or
	 * written to output.
	 */
	private byte[] m_initialAssociatedText = null;
	private int m_macSize = 0;
	private CipherParam m_keyParam = null;
	/**
	 * After encryption this holds the CBC-MAC. After decryption it holds the decrypted received
	 * tag, with the bytes past m_macSize zeroed. getMac copies its first m_macSize bytes.
	 */
	private byte[] m_macBlock = null;
	private ByteArrayOutputStream m_data = new ByteArrayOutputStream();
	
	protected CCM( BlockCipher cipher) throws USCryptoException {
		m_blockCipher = cipher;
		m_blockSize = cipher.getBlockSize();
		if( ( m_blockSize != 16) ) {
			throw new USCryptoException( "cipher required with a block size of 16.");
		}
	}
	
	public BlockCipher getUnderlyingCipher() {
		return m_blockCipher;
	}
	
	public void init( boolean forEncryption, CipherParam params) throws USCryptoException{
		m_forEncryption = forEncryption;
		
		if( params instanceof AEADParam) {
			AEADParam param = ( AEADParam)params;
			
			m_nonce = param.getNonce();
			m_initialAssociatedText = param.getAssociatedText();
			m_macSize = getMacSize( forEncryption, param.getMacSize());
			
			CipherParam cipherParameters = param.getKey();
			// When the AEADParam carries no key, the key from an earlier init stays in use.
			if( cipherParameters != null) {
				m_keyParam = cipherParameters;
			}
		} else {
			throw new USCryptoException( "invalid parameters passed to CCM: " + params.getClass().getName());
		}
		
		// The nonce length n fixes q = 15 - n length-field bytes, so a nonce of 7 to 13 octets
		// gives q from 8 down to 2.
		if ( m_nonce == null || m_nonce.length < 7 || m_nonce.length > 13) {
			throw new USCryptoException( "nonce must have length from 7 to 13 octets");
		}
		
		reset();
	}
	
	public void processBytes( byte[] in, int inOff, int inLen) throws USCryptoException {
		if( in.length < inOff + inLen) {
			throw new USCryptoException( "Input buffer too short");
		}
		
		m_data.write( in, inOff, inLen);
	}
	
	public int doFinal( byte[] out, int outOff) throws USCryptoException {
		int len = processPacket( m_data.toByteArray(), 0, m_data.size(), out, outOff);
		
		reset();
		
		return len;
	}
	
	public void reset() {
		m_blockCipher.reset();
		m_data.reset();
	}
	
	public byte[] processPacket( byte[] in, int inOff, int inLen) throws USCryptoException {
		byte[] output;
		if ( m_forEncryption) {
			output = new byte[ inLen + m_macSize];
		} else {
			// The output is sized from inLen: on encryption the tag is appended, on decryption it
			// is removed.
			if( inLen < m_macSize) throw new USCryptoException( "data too short");
			output = new byte[ inLen - m_macSize];
		}
		
		processPacket( in, inOff, inLen, output, 0);
		
		return output;
	}
	
	private int processPacket( byte[] in, int inOff, int inLen, byte[] output, int outOff) throws USCryptoException {
		if( m_keyParam == null) throw new USCryptoException( "CCM cipher unitialized.");
		
		int n = m_nonce.length;
		int q = 15 - n;
		
		if( q < 4) {
			// With q bytes for the length, a payload must stay below 2^(8q). For example, a
			// 13-byte nonce gives q = 2 and a limit of 65536 bytes. No check is made when q is 4
			// or more.
			int limitLen = 1 << 8 * q;
			if( inLen >= limitLen) throw new IllegalStateException( "CCM packet too large for choice of q.");
		}
		
		byte[] baCTR0 = new byte[ m_blockSize];
		// Counter block 0 is the flags byte q-1, then the nonce, then zeros. CTR uses it for the
		// tag and increments it for each payload block.
		baCTR0[0] = ( byte)( ( q - 1) & 0x7);
		USCryptoUtil.USArrayCopy( m_nonce, 0, baCTR0, 1, m_nonce.length);
		
		BlockCipher ctrCipher = new CTR( m_blockCipher);
		ctrCipher.init( m_forEncryption, new ParamWithIV( m_keyParam, baCTR0));
		
		int outputLen = 0;
		
		int inIndex = inOff;
		int outIndex = outOff;
		
		if( m_forEncryption) {
			outputLen = inLen + m_macSize;
			if( output.length < outputLen + outOff) throw new USCryptoException( "Output buffer too short.");
			
			m_macBlock = calculateMac( in, inOff, inLen);
			
			byte[] encMac = new byte[ m_blockSize];
			// This call consumes counter 0, so it must come before the payload loop.
			ctrCipher.calcBlock( m_macBlock, 0, encMac, 0);
			
			// P(0)...P(m-1)... cipher text
			while( inIndex < inOff + inLen - m_blockSize) {
				ctrCipher.calcBlock( in, inIndex, output, outIndex);
				
				outIndex += m_blockSize;
				inIndex += m_blockSize;
				
			}
			
			// The loop stops while more than one block remains, so the last 1 to 16 bytes (none
			// for empty input) go through a zero-padded block, and only that many bytes are copied
			// out. Example: inLen 40 runs the loop at offsets 0 and 16, then pads the last 8
			// bytes.
			byte[] block = new byte[ m_blockSize];
			USCryptoUtil.USArrayCopy( in, inIndex, block, 0, inLen + inOff - inIndex);
			
			ctrCipher.calcBlock( block, 0, block, 0);

			USCryptoUtil.USArrayCopy( block, 0, output, outIndex, inLen + inOff - inIndex);
			
			USCryptoUtil.USArrayCopy( encMac, 0, output, outOff + inLen, m_macSize);
		} else {
			if( inLen < m_macSize) throw new USCryptoException( "data too short");
			
			outputLen = inLen - m_macSize;
			if( output.length < outputLen + outOff) throw new USCryptoException( "Out put buffer too short.");
			
			m_macBlock = new byte[ m_blockSize];
			
			// P(0)...|T|... cipher text
			USCryptoUtil.USArrayCopy( in, inOff + outputLen, m_macBlock, 0, m_macSize);
			// The tag is decrypted with counter 0 before the payload. The XOR also fills the bytes
			// past m_macSize with keystream, which is why they are zeroed next.
			ctrCipher.calcBlock( m_macBlock, 0, m_macBlock, 0);
			
			for( int i=m_macSize; i != m_macBlock.length; i++) {
				m_macBlock[i] = 0;
			}
			
			while( inIndex < inOff + outputLen - m_blockSize) {
				ctrCipher.calcBlock( in, inIndex, output, outIndex);
				
				inIndex += m_blockSize;
				outIndex += m_blockSize;
			}
			
			byte[] block = new byte[ m_blockSize];
			USCryptoUtil.USArrayCopy( in, inIndex, block, 0, outputLen - ( inIndex - inOff));
			
			ctrCipher.calcBlock( block, 0, block, 0);

			USCryptoUtil.USArrayCopy( block, 0, output, outIndex, outputLen - ( inIndex - inOff));
			
			// The MAC is recomputed over the recovered plaintext. Every byte difference over
			// m_macSize bytes is OR-ed together before a single check.
			byte[] calculatedMacBlock = calculateMac( output, outOff, outputLen);
			
			int diff = 0;
			for( int i=0; i<m_macSize; i++) {
				diff |= calculatedMacBlock[i] ^ m_macBlock[i];
			}
			if( diff != 0) throw new USCryptoException( "mac check in CCM failed");
		}
		
		return outputLen;
	}
	
	private byte[] calculateMac( byte[] data, int dataOff, int dataLen) throws USCryptoException{
		// B0 flags: bit 6 marks associated data, bits 3-5 hold (tagBytes-2)/2 and bits 0-2 hold
		// q-1. Example: an 8-byte tag, a 13-byte nonce and some associated data give
		// 0x40|0x18|0x01 = 0x59.
		byte[] b0 = new byte[ 16];
		
		if( m_initialAssociatedText.length == 0) {
			b0[0] |= 0;
		} else {
			b0[0] |= ( 1 << 6);
		}
		
		b0[0] |= ( ( ( m_macSize - 2) / 2) & 0x7) << 3;
		b0[0] |= ( ( ( 15 - m_nonce.length) - 1) & 0x7);
		
		USCryptoUtil.USArrayCopy( m_nonce, 0, b0, 1, m_nonce.length);
		
		// The payload length is written big-endian into the trailing bytes of B0, after the nonce.
		int q = dataLen;
		int count = 1;
		
		while( q > 0) {
			b0[ b0.length - count] = ( byte)( q & 0xff);
			q >>>= 8;
			count++;
		}
		
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		
		int a;
		int extra = 0;
		
		if( m_initialAssociatedText.length > 0) {
			// length prefix of the associated data
			a = m_initialAssociatedText.length;
			// Associated-data lengths under 0xff00 get a two-byte prefix. For example, 20 bytes
			// give 0x00 0x14, and (2+20) mod 16 = 6 leads to 10 zero bytes, so the prefix and data
			// fill two blocks.
			if( a > 0 && a < 0xff00) {
				oOut.write( ( byte)( a >> 8)); 
				oOut.write( ( byte)( a)); 
				extra = 2;
			} else {
				// Lengths of 0xff00 and above are prefixed by 0xff 0xfe and four big-endian length
				// bytes.
				if( a >= 0xff00) {
					oOut.write( 0xff); 
					oOut.write( 0xfe); 
					oOut.write( ( byte)( a >>> 24)); 
					oOut.write( ( byte)( a >>> 16)); 
					oOut.write( ( byte)( a >>> 8)); 
					oOut.write( ( byte)( a)); 
					extra = 6;
				} else if( a >= ( 1 << 1) && a < ( 1 << 1)) {
					oOut.write( 0xff); 
					oOut.write( 0xff); 
					oOut.write( ( byte)( a >>> 56)); 
					oOut.write( ( byte)( a >>> 48)); 
					oOut.write( ( byte)( a >>> 40)); 
					oOut.write( ( byte)( a >>> 32)); 
					oOut.write( ( byte)( a >>> 24)); 
					oOut.write( ( byte)( a >>> 16)); 
					oOut.write( ( byte)( a >>> 8)); 
					oOut.write( ( byte)( a)); 
					extra = 10;
				} else {
					if( a < ( 1 << 1) || a >= ( 1 << 1)) {
						throw new USCryptoException( "a is long.(a>2^64)");
					}
				}
			}
			
			if( m_initialAssociatedText != null) {
				oOut.write( m_initialAssociatedText, 0, m_initialAssociatedText.length);
			}
			
			extra = ( extra + m_initialAssociatedText.length) % 16;
			
			if( extra != 0) {
				for( int i=extra; i != 16; i++) {
					oOut.write( 0);
				}
			}
		}
		
		oOut.write( data, dataOff, dataLen);
		byte[] baB = oOut.toByteArray();
		
		// The payload is zero-padded separately, so the stream is a whole number of blocks for the
		// CBC loop.
		extra = baB.length % 16;
		
		if( extra != 0) {
			for( int i=extra; i != 16; i++) {
				oOut.write( 0);
			}
		}
		
		baB = oOut.toByteArray();
		
		byte[] baEncB0 = new byte[ m_blockCipher.getBlockSize()];
		// The underlying cipher object, which the CTR and CBC wrappers also use, is initialised
		// here for encryption with m_keyParam.
		m_blockCipher.init( true, ( KeyParameter)m_keyParam);
		m_blockCipher.calcBlock( b0, 0, baEncB0, 0);
		
		BlockCipher cbcCipher = new CBC( m_blockCipher);
		// E(B0) becomes the CBC IV, so chaining starts from the encrypted header block. Each
		// calcBlock writes into baMac, which ends up holding the last chaining value.
		cbcCipher.init( true, new ParamWithIV( m_keyParam, baEncB0));
		
		// With no blocks to chain (no associated data, no payload) the MAC is E(B0) itself.
		byte[] baMac = baEncB0.clone();
		
		int inIndex = 0;
		
		while( inIndex < baB.length) {
			cbcCipher.calcBlock( baB, inIndex, baMac, 0);
			inIndex += m_blockSize;
		}
		
		return baMac;
	}
	
	private int getMacSize( boolean forEncryption, int requestedMacBits) {
		// The size is given in bits and must be a multiple of 16 from 32 to 128; for example, 64
		// bits gives 8 octets.
		if( requestedMacBits < 32 || requestedMacBits > 128 || 0 != ( requestedMacBits & 0xf)) {
			throw new IllegalArgumentException( "tag length in octets must be one of {4,6,8,10,12,14,16}");
		}
		
		return requestedMacBits >>> 3;
	}

	@Override
	public String getAlgorithmName() {
		return m_blockCipher.getAlgorithmName() + "/CCM";
	}

	@Override
	public int getBlockSize() {
		return m_blockSize;
	}
	
	@Override
	public byte[] getMac() {
		byte[] mac = new byte[m_macSize];
		USCryptoUtil.USArrayCopy( m_macBlock, 0, mac, 0, mac.length);
		return mac;
	}

	@Override
	public int getOutputSize() {
		int totalData = m_data.size();
		if( m_forEncryption) {
			return totalData + m_macSize;
		}
		// Decryption output excludes the tag; if fewer bytes are buffered than the tag size, the
		// result is 0.
		return ( totalData < m_macSize) ? 0 : ( totalData - m_macSize);
	}
}
