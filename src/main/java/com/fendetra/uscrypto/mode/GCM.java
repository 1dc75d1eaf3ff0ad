/*
 * Encrypts or decrypts one buffered message with GCM on a 16-byte block cipher, and produces or
 * checks its tag. init stores the key, nonce, associated text and tag length. processBytes only
 * buffers input, and doFinal hands the whole buffer to processPacket and then clears it.
 * processPacket derives the hash key H and the pre-counter block J0, runs CTR from J0+1 over the
 * data, and calls calculateMac, which GHASHes the associated text and ciphertext and masks the
 * result with E(K, J0). Encryption appends the truncated tag, while decryption strips it from the
 * end of the input and compares it.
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
import java.io.IOException;

/**
 * Galois/Counter Mode (GCM), an authenticated encryption mode of operation
 * for symmetric block ciphers with a block size of 16 bytes.
 */
public class GCM implements BlockCipherAEAD {

	private BlockCipher m_blockCipher = null;
	private int m_blockSize = 0;

	private boolean m_forEncryption = true;
	private byte[] m_nonce = null;
	private byte[] m_initialAssociatedText = null;
	private int m_macSize = 0;
	private CipherParam m_keyParam = null;

	/**
	 * Tag taken from the end of the last decrypted input; only decryption sets it, and getMac
	 * returns a copy.
	 */
	private byte[] m_macBlock = null;

	/**
	 * H = E(K, 0^128) and J0 are rebuilt on every processPacket call, because the key and nonce
	 * may change between messages.
	 */
	private byte[] m_H = null;
	private byte[] m_CTR0 = null;

	/**
	 * Holds all input from processBytes; nothing is encrypted until doFinal, so memory grows with
	 * message size.
	 */
	private ByteArrayOutputStream m_data = new ByteArrayOutputStream();

	protected GCM(BlockCipher cipher) throws USCryptoException {
		m_blockCipher = cipher;
		m_blockSize = cipher.getBlockSize();

		// GHASH works on 128-bit blocks, so any other block size is refused at construction.
		if (m_blockSize != BLOCKSIZE)
			throw new USCryptoException("cipher required with a block size of 16.");
	}

	/**
     * return the cipher this GCM is based on.
     */
	@Override
    public BlockCipher getUnderlyingCipher()
    {
        return m_blockCipher;
    }

	/* (non-Javadoc)
	 * @see com.fendetra.uscrypto.symm.BlockCipherAEAD#init(boolean, com.fendetra.uscrypto.params.CipherParam)
	 */
	@Override
	public void init(boolean forEncryption, CipherParam params) throws USCryptoException {
		this.m_forEncryption = forEncryption;

		CipherParam cipherParameters = null;

        if (params instanceof AEADParam)
        {
            AEADParam param = (AEADParam)params;

            this.m_nonce = param.getNonce();
            this.m_initialAssociatedText = param.getAssociatedText();
            // Tag length is given in bits but stored in bytes, e.g. 96 becomes 12.
            this.m_macSize = getMacSize(forEncryption, param.getMacSize());
            cipherParameters = param.getKey();
        }
        else
        {
            throw new USCryptoException("invalid parameters passed to GCM: " + params.getClass().getName());
        }

        if (cipherParameters != null) // null => re-init with previous cipher
        	m_keyParam = cipherParameters;

        if (m_nonce == null || m_nonce.length <= 0)
            throw new USCryptoException("IV must have length from 0 to 2^64 octets");

        // Clears any buffered input so the new message starts empty; the cipher is keyed later,
        // inside processPacket.
        reset();
	}

	/* (non-Javadoc)
	 * @see com.fendetra.uscrypto.symm.BlockCipherAEAD#reset()
	 */
	@Override
	public void reset() {
		m_blockCipher.reset();
		m_data.reset();
	}

	/* (non-Javadoc)
	 * @see com.fendetra.uscrypto.symm.BlockCipherAEAD#getAlgorithmName()
	 */
	@Override
	public String getAlgorithmName() {
		return m_blockCipher.getAlgorithmName() + "/GCM";
	}

	/* (non-Javadoc)
	 * @see com.fendetra.uscrypto.symm.BlockCipherAEAD#getBlockSize()
	 */
	@Override
	public int getBlockSize() {
		return this.m_blockSize;
	}

	/**
	 * 요청된 MAC 비트 크기를 검사(32~128, 8의 배수)하고 바이트 크기로 반환
	 */
	private int getMacSize(boolean forEncryption, int requestedMacBits) {
		// For example, 96 is accepted and returns 12; 100 is rejected as not a multiple of 8, and
		// 24 is rejected as below 32.
		if (requestedMacBits < 32 || requestedMacBits > 128 || 0 != (requestedMacBits % 8)) {
			throw new IllegalArgumentException("Invalid value for MAC size: " + requestedMacBits);
		}
		return requestedMacBits >>> 3;
	}

	/* (non-Javadoc)
	 * @see com.fendetra.uscrypto.symm.BlockCipherAEAD#processBytes(byte[], int, int)
	 */
	@Override
	public void processBytes(byte[] in, int inOff, int len) throws USCryptoException {
		// Only checks that the slice fits in the array; the bytes are copied into the buffer
		// unchanged.
		if (in.length < (inOff + len)) {
			throw new USCryptoException("Input buffer too short");
		}
		m_data.write(in, inOff, len);
	}

	/* (non-Javadoc)
	 * @see com.fendetra.uscrypto.symm.BlockCipherAEAD#doFinal(byte[], int)
	 */
	@Override
	public int doFinal(byte[] out, int outOff) throws IllegalStateException, USCryptoException {
		// Works on the whole buffered message at once; reset then empties the buffer but keeps the
		// key, nonce and associated text for the next message.
		int len = processPacket(m_data.toByteArray(), 0, m_data.size(), out, outOff);
		reset();
		return len;
	}

	/**
	 * 암호화 / 복호화 처리 및 MAC 생성 / 검증
	 */
	private int processPacket(byte[] in, int inOff, int inLen, byte[] output, int outOff) throws USCryptoException {
		if (m_keyParam == null)
			throw new USCryptoException("GCM cipher unitialized.");

		// H is the cipher output for an all-zero block, encrypted in place in the freshly zeroed
		// array.
		m_H = new byte[m_blockSize];
		m_blockCipher.init(true, (KeyParameter) m_keyParam);
		m_blockCipher.calcBlock(m_H, 0, m_H, 0);

		m_CTR0 = new byte[m_blockSize];

		// A 12-byte nonce gives J0 = nonce || 00 00 00 01 directly; the new array already holds
		// the three zero bytes.
		if (m_nonce.length == 12)
		{
			System.arraycopy(m_nonce, 0, m_CTR0, 0, m_nonce.length);
			m_CTR0[m_blockSize - 1] = 0x01;
		}
		else
		{
			// inBitslen_mod 계산
			int s = BLOCKSIZE * ((m_nonce.length + 15) / BLOCKSIZE) - m_nonce.length;

			// IV 정수 표현 연산
			byte[] baNonceLen = USCryptoUtil.intToByteArray(m_nonce.length * 8);

			// IV 블록
			ByteArrayOutputStream oBANonce = new ByteArrayOutputStream();
			// s zeros pad the nonce to whole blocks: an 8-byte nonce gives s = 16·1 − 8 = 8, and a
			// 16-byte nonce gives s = 0.
			oBANonce.write(m_nonce, 0, m_nonce.length);
			// Adds s zeros, 8 zero bytes for the 64-bit field ahead of the length, and enough
			// zeros to left-pad the nonce's bit length to 8 bytes.
			int iPaddingLen = s + 8 + (8 - baNonceLen.length);
			for (int i = 0; i < iPaddingLen; i++) {
				oBANonce.write(0);
			}
			oBANonce.write(baNonceLen, 0, baNonceLen.length);

			byte[] baNonce = oBANonce.toByteArray();
			// For other nonce sizes, J0 is the GHASH of nonce || pad || 0^64 || bit length, which
			// is a whole number of blocks.
			m_CTR0 = gHASH(baNonce);
		}

		// The data counter starts at J0+1. For example, the last four bytes 00 00 00 FF become 00
		// 00 01 00, and the carry stops after four bytes.
		byte[] baCTR1 = new byte[m_blockSize];
		System.arraycopy(m_CTR0, 0, baCTR1, 0, m_CTR0.length);
		// J0 + 1 (inc32): 마지막 4바이트(32비트)를 1 카운팅-업, 자리올림 포함
		for (int i = m_blockSize - 1; i >= m_blockSize - 4 && ++baCTR1[i] == 0; i--);

		// J0 itself is kept unencrypted here, because calculateMac uses E(K, J0) to mask the hash.
		BlockCipher ctrCipher = new CTR(m_blockCipher);
		ctrCipher.init(true, new ParamWithIV(m_keyParam, baCTR1));

		int outputLen = 0;

		// //// Encryption/Decryption /////
		int inIndex = inOff;
		int outIndex = outOff;

		if (m_forEncryption) {
			outputLen = inLen + m_macSize;	// the ciphertext and its tag
			// Whole blocks run while more than 16 bytes remain, leaving a 0-16 byte tail. With
			// inLen 40 the blocks are at 0 and 16 and the tail is 8 bytes; with inLen 32 there is
			// one block and a 16-byte tail.
			while (inIndex < (inOff + inLen - m_blockSize)) {
				ctrCipher.calcBlock(in, inIndex, output, outIndex);
				outIndex += m_blockSize;
				inIndex += m_blockSize;
			}

			// The tail is copied into a zero block and encrypted whole, and only its length is
			// copied back, so the extra keystream is dropped.
			byte[] block = new byte[m_blockSize];
			USCryptoUtil.USArrayCopy(in, inIndex, block, 0, inLen + inOff - inIndex);
			ctrCipher.calcBlock(block, 0, block, 0);
			USCryptoUtil.USArrayCopy(block, 0, output, outIndex, inLen + inOff - inIndex);
		} else {
			// The decryption input is ciphertext || tag, so it must hold at least the tag.
			if (inLen < m_macSize)
				throw new USCryptoException("data too short");

			outputLen = inLen - m_macSize;

			if (output.length < (outputLen + outOff)) {
				throw new USCryptoException("Out put buffer too short.");
			}

			// Saves the trailing tag before decrypting; only the ciphertext part goes through CTR.
			m_macBlock = new byte[m_macSize];
			USCryptoUtil.USArrayCopy(in, inOff + outputLen, m_macBlock, 0, m_macSize);

			// Same block and tail rule as encryption, but measured against the ciphertext length
			// rather than inLen.
			while (inIndex < (inOff + outputLen - m_blockSize)) {
				ctrCipher.calcBlock(in, inIndex, output, outIndex);
				outIndex += m_blockSize;
				inIndex += m_blockSize;
			}

			byte[] block = new byte[m_blockSize];
			USCryptoUtil.USArrayCopy(in, inIndex, block, 0, outputLen - (inIndex - inOff));
			ctrCipher.calcBlock(block, 0, block, 0);
			USCryptoUtil.USArrayCopy(block, 0, output, outIndex, outputLen - (inIndex - inOff));
		}

		// //// MAC 출력 생성 ///////
		byte[] baT = calculateMac(in, inLen, output, outOff);

		// Encryption 일 경우 output 버퍼의 남은 부분에 MAC(t) 결과를 붙임
		// Decryption 일 경우 위에서 구해둔 MAC(t) 와 비교작업
		if (m_forEncryption) {
			USCryptoUtil.USArrayCopy(baT, 0, output, outOff + inLen, m_macSize);
		} else {
			if (!USCryptoUtil.constantTimeAreEqual(m_macBlock, baT))
				throw new USCryptoException("mac check in GCM failed");
		}

		// Encryption returns the ciphertext plus tag length; decryption returns the plaintext
		// length.
		return outputLen;
	}

	/**
	 * Computes Y_i = (Y_{i-1} XOR X_i)·H, starting from a zero block. Only whole 16-byte blocks
	 * are read, so callers pad to block multiples first.
	 */
	private byte[] gHASH(byte[] baX) {
		byte[] baY = new byte[m_blockSize];

		int m = baX.length / BLOCKSIZE;
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < baY.length; j++) {
				baY[j] = (byte) (baY[j] ^ baX[(BLOCKSIZE * i) + j]);
			}

			baY = gHASH_Multi(baY);
		}

		return baY;
	}

	/**
	 * GF(2^128) 상에서 V 와 H 의 곱셈
	 */
	private byte[] gHASH_Multi(byte[] baV) {
		// W gains Z for each set bit of V, reading from the top bit of byte 0, while Z starts at H
		// and is shifted one bit right per step.
		byte[] baW = new byte[m_blockSize];
		byte[] baZ = new byte[m_H.length];
		System.arraycopy(m_H, 0, baZ, 0, m_H.length);

		for (int i = 0; i < 128; i++) {
			// 128 비트 순회: 바이트 인덱스 j, 비트 위치 k (최상위 비트부터)
			int j = i / 8;
			int k = i % 8;
			if ((baV[j] & (1 << (7 - k))) != 0)
			{
				for (int m = 0; m < m_blockSize; m++) {
					baW[m] = (byte) (baW[m] ^ baZ[m]);
				}
			}

			// The bit about to leave byte 15 decides whether the reduction below is needed after
			// the shift.
			byte mask = (byte) (baZ[15] & 0x01);    // 최소비트상태

			// Z 를 오른쪽으로 1 비트 시프트
			for (int n = 15; n >= 0; n--) {
				baZ[n] = (byte) ((baZ[n] >>> 1) & 0x7f);	// 무조건 앞에 0을 찍음 위해 & 0x7f
				if (n != 0) {
					baZ[n] |= ((baZ[n - 1] & 1) << 7);
				}
			}

			// When a 1 bit was shifted out, XORing R into the first byte folds the product back
			// into 128 bits.
			if (mask == 0x01) {
				baZ[0] ^= R;
			}
		}
		return baW;
	}

	private byte[] calculateMac(byte[] in, int inLen, byte[] output, int outOff) throws USCryptoException {
		byte[] baS = null;
		// On decryption the tag bytes at the end of the input are not part of the hashed
		// ciphertext.
		int cLen = m_forEncryption ? inLen : inLen - m_macSize;	// the ciphertext's length

		// A 와 C 가 모두 빈 값일 경우 S 값은 0 블럭임
		if (m_initialAssociatedText.length == 0 && cLen <= 0) {
			// Gives the same value the general path would, since GHASH of the all-zero length
			// block is 0·H = 0.
			baS = new byte[m_blockSize];
		}
		else {
			ByteArrayOutputStream oBAOS = new ByteArrayOutputStream();
			
			// ====== 꼬리 튜닝 위한 Vars ====== //
			byte[] baALen = null; 
			byte[] baCLen = null;
			
			// 1. A || (0 padding)
			if(m_initialAssociatedText.length > 0){
				oBAOS.write(m_initialAssociatedText, 0, m_initialAssociatedText.length);
				// k zeros complete the last block: 20 bytes give (16 − 4) % 16 = 12, and 32 bytes
				// give 0.
				int k = (BLOCKSIZE - m_initialAssociatedText.length % BLOCKSIZE) % BLOCKSIZE;
				baALen = USCryptoUtil.intToByteArray(m_initialAssociatedText.length * 8);
				
				for(int i=0; i<k; i++){
					oBAOS.write(0);
				}
			}
			
			// 1.2 C || (0 padding)
			if(inLen>0){
				int r = 0;
				if(m_forEncryption) {
					oBAOS.write(output, outOff, inLen);
					r = (BLOCKSIZE - inLen % BLOCKSIZE) % BLOCKSIZE;
					baCLen = USCryptoUtil.intToByteArray(inLen * 8);
				}
				else {
					oBAOS.write(in, 0, cLen);
					r = (BLOCKSIZE - cLen % BLOCKSIZE) % BLOCKSIZE;
					baCLen = USCryptoUtil.intToByteArray(cLen * 8);
				}
				
				for(int i=0; i<r;i++){
					oBAOS.write(0);
				}
			}
			
			// 1.3 length is fixed 8 bytes
			if( baALen != null){
				// Each length field takes exactly 8 bytes: the bit count is left-padded with
				// zeros, and an absent part gets 8 zero bytes.
				for(int i=0;i<8-baALen.length;i++) {
					oBAOS.write(0);
				}
				try {
					oBAOS.write(baALen);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else{
				for(int i=0; i<8; i++){
					oBAOS.write(0);
				}
			}
			
			if( baCLen != null){
				for(int i=0;i<8-baCLen.length;i++) {
					oBAOS.write(0);
				}
				try {
					oBAOS.write(baCLen);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else{
				for(int i=0; i<8; i++){
					oBAOS.write(0);
				}
			}
			
			// Hashes A || pad || C || pad || len(A) || len(C), with the lengths in bits, which
			// always makes a multiple of 16 bytes.
			baS = gHASH(oBAOS.toByteArray());
		}

		byte[] baY = new byte[m_blockSize];
		m_blockCipher.calcBlock(m_CTR0, 0, baY, 0);

		byte[] baFullTag = new byte[m_blockSize];
		for (int i = 0; i < baY.length; i++) {
			baFullTag[i] = (byte) (baS[i] ^ baY[i]);
		}

		byte[] baT = new byte[m_macSize];
		// Keeps the leftmost m_macSize bytes of the full tag, e.g. 12 of 16 for a 96-bit tag.
		System.arraycopy(baFullTag, 0, baT, 0, m_macSize);

		return baT;
	}

	/**
	* Returns a copy of the mac taken from the input of the
	* last decrypt operation.
	*
	* @return the mac of the last decrypted data.
	*/
	@Override
	public byte[] getMac()
	{
	    byte[] mac = new byte[m_macSize];
	    USCryptoUtil.USArrayCopy(m_macBlock, 0, mac, 0, mac.length);

	    return mac;
	}

	@Override
	public int getOutputSize()
    {
        int totalData = m_data.size();

        if (m_forEncryption)
        {
            return totalData + m_macSize;
        }

        // With a 16-byte tag, 20 buffered bytes give 4; fewer bytes than the tag give 0 instead of
        // a negative size.
        return totalData < m_macSize ? 0 : totalData - m_macSize;
    }


	private final static int BLOCKSIZE = 16;
	/**
	 * The first byte of the GCM reduction constant; the other 15 bytes are zero, so only baZ[0] is
	 * touched.
	 */
	private final static int R = 0xe1;
}
