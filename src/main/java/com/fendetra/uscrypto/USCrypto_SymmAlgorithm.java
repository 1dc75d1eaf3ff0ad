/*
 * Wraps a block cipher engine and a mode, both loaded by reflection from their names, into a
 * streaming encrypt/decrypt object for CBC, CTR and the AEAD modes CCM and GCM. setAlgorithm
 * builds the objects, one of the init overloads keys them, then update can be called repeatedly
 * and doFinal finishes the message. For CBC and CTR, each update processes every whole block
 * except the last and holds the trailing bytes (at most one block) in m_PlainData. It also
 * rebuilds m_buff, the final block or blocks, which doFinal then runs through the cipher. For CCM
 * and GCM, update only feeds bytes to the AEAD object, and all output comes from doFinal.
 */
package com.fendetra.uscrypto;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.AEADParam;
import com.fendetra.uscrypto.params.CipherParam;
import com.fendetra.uscrypto.params.KeyParameter;
import com.fendetra.uscrypto.params.ParamWithIV;
import com.fendetra.uscrypto.symm.BlockCipher;
import com.fendetra.uscrypto.symm.BlockCipherAEAD;
import com.fendetra.uscrypto.util.USCryptoFree;

import java.lang.reflect.Constructor;

public class USCrypto_SymmAlgorithm {

	/**
	 * Values for init's type argument; update and doFinal compare m_type against them to pick the
	 * direction.
	 */
	public final boolean Encrypt = true;
	public final boolean Decrypt = false;
	
	/**
	 * Set by setAlgorithm only for non-AEAD modes (CBC, CTR); CBC and CTR processing reads only
	 * this object.
	 */
	private BlockCipher m_block = null;
	/**
	 * Set by setAlgorithm only when the mode is CCM or GCM.
	 */
	private BlockCipherAEAD m_blockAEAD = null;
	private String m_mode = null;
	
	/**
	 * Trailing input bytes that cbcEncUpdate did not process: at most one block, carried into the
	 * next update.
	 */
	private byte[] m_PlainData = null;
	/**
	 * The final block(s) that update prepares and doFinal processes; for CBC encryption with PKCS5
	 * it already holds the padding.
	 */
	private byte[] m_buff = null;
	/**
	 * Read index into the merged input inside cbcEncUpdate, advanced one block per processed
	 * block; aeadFinal uses it as the output offset.
	 */
	private int m_buffoffset = 0;
	private boolean m_type = false;
	/**
	 * For CTR, the count of real bytes at the front of m_buff; for CCM/GCM, the length passed to
	 * the last update.
	 */
	private int m_ctrFinallen = 0;
	
	String m_padding = null;
	
	public USCrypto_SymmAlgorithm() throws USCryptoException{
		// Only this constructor checks the manager status; the constructors taking names go
		// straight to setAlgorithm.
		if(USCryptoManager.getStatus() !=USCryptoStatus.SELFTEST_STATE && USCryptoManager.getStatus() != USCryptoStatus.APPROVED_MODE ){
			throw new USCryptoException("USCrypto_SymmAlgorithm default constructor Not available.");
		}
	}
	
	/**
	 * 블록 암호 새 인스턴스 만들기
	 * @param algorithmName
	 * @param algMode
	 * @throws USCryptoException
	 */
	public USCrypto_SymmAlgorithm(String algorithmName, String algMode) throws USCryptoException {
		this(algorithmName, algMode, "");
	}
	/**
	 * 블록 암호 새 인스턴스 만들기
	 * @param algorithmName	알고리즘 명칭 (SEED, AES, HIGHT, ARIA)
	 * @param algMode 알고리즘 모드 (CBC,CTR,CCM,GCM)
	 * @param padding (NoPadding, PKCS5)
	 * @throws USCryptoException
	 */
	public USCrypto_SymmAlgorithm(String algorithmName, String algMode, String padding) throws USCryptoException {
		setAlgorithm(algorithmName, algMode, padding);
		m_buff = null;
		m_buffoffset = 0;
	}

	public void setAlgorithm(String algorithmName, String algMode, String padding) throws USCryptoException{
		BlockCipher engine_block = null;
		try{
			if( algorithmName ==  null){
				throw new USCryptoException("block cipher algorithm data is empty.");
			}
			if( algMode ==  null){
				throw new USCryptoException("block cipher mode data is empty.");
			}
			if( padding == null){
				throw new USCryptoException("padding data is empty.");	
			}
			// An empty padding string is accepted only for CCM and GCM, so the two-argument
			// constructor, which passes "", works only with those modes.
			if( !algMode.equalsIgnoreCase("CCM") && !algMode.equalsIgnoreCase("GCM") ){
				if( padding.trim().equals("")){
					throw new USCryptoException("padding data is empty.");
				}
			}
			
			// The engine is created first because the mode class wraps it through its BlockCipher
			// constructor.
			engine_block = createCipherByName(algorithmName);			
			if( algMode.toUpperCase().equals("CCM") || algMode.toUpperCase().equals("GCM") ){
				m_blockAEAD = createCipherByNameAEAD(algMode, engine_block);
			}else{
				m_block = createCipherByName(algMode, engine_block);
			}
			
			m_mode =algMode.toUpperCase(java.util.Locale.ROOT);	// the mode is matched in upper case
			m_padding = padding;
		}catch(USCryptoException e){
			// The inner exception's text is appended, so the message shows the failing step.
			throw new USCryptoException("\n error setAlgorithm :::: " + e);
		}
	}

	
	private BlockCipher createCipherByName(String cipherName) throws USCryptoException {
		Class<?> clazz = null;
		BlockCipher cipher = null;
		
		try {
			// The class name is the upper-cased algorithm name, so "aria" loads
			// com.fendetra.uscrypto.symm.ARIA; a missing class, a missing no-argument constructor
			// or a failed cast all become USCryptoException.
			clazz = Class.forName("com.fendetra.uscrypto.symm." + cipherName.toUpperCase(java.util.Locale.ROOT));
			Constructor<?> construct = clazz.getDeclaredConstructor();
			construct.setAccessible(true);
			cipher = (BlockCipher) construct.newInstance();
		} catch (Exception e) {
			throw new USCryptoException("\n error createCipherByName :::: " + e);
		}
		return cipher;
	}
	
	
	private BlockCipher createCipherByName(String cipherMode, BlockCipher engine) throws USCryptoException {
		Class<?> clazz = null;
		BlockCipher cipher = null;
		
		try {
			// The mode class must declare a constructor that takes the BlockCipher engine.
			clazz = Class.forName("com.fendetra.uscrypto.mode." + cipherMode.toUpperCase());
			Constructor<?> construct = clazz.getDeclaredConstructor(BlockCipher.class);
			construct.setAccessible(true);
			
			cipher = (BlockCipher) construct.newInstance(engine);
		} catch (Exception e) {
			throw new USCryptoException("\n error createCipherByName :::: " + e);
		}
		return cipher;
	}
	
	private BlockCipherAEAD createCipherByNameAEAD(String cipherMode, BlockCipher engine) throws USCryptoException {
		Class<?> clazz = null;
		BlockCipherAEAD cipher = null;
		
		try {
			clazz = Class.forName("com.fendetra.uscrypto.mode." + cipherMode.toUpperCase());
			Constructor<?> construct = clazz.getDeclaredConstructor(BlockCipher.class);
			construct.setAccessible(true);
			
			// The cast fails, and is reported as USCryptoException, if the mode class is not a
			// BlockCipherAEAD.
			cipher = (BlockCipherAEAD) construct.newInstance(engine);
		} catch (Exception e) {
			throw new USCryptoException("\n error createCipherByName :::: " + e);
		}
		return cipher;
	}
	
	/**
	 * 블록 암호 초기화
	 * @param type 암/복호화 ture-Encrypt, false-Decrypt
	 * @param key 키 데이터
	 * @param iv CBC 모드의 IV(Initial Vector) 데이터, CTR 모드의 counter(IV) 데이터
	 * @throws USCryptoException
	 */
	public void init(boolean type, byte[] key, byte[] iv) throws USCryptoException {
		CipherParam dataKey = null;
		try {
			// Key length must be 16, 24 or 32 bytes; the IV is only checked for null, so a
			// zero-length IV passes.
			if( key == null || key.length == 0 || key.length < 0 ) {
				throw new USCryptoException("Key is empty.");
			}
			if( iv == null || iv.length < 0 ) {
				throw new USCryptoException("IV is empty.");
			}
			if( key.length != 16 && key.length != 24 && key.length != 32 ) {
				throw new USCryptoException("Invalid Key Data.");
			}
			
			// Clearing the held-back bytes and final block starts a new message.
			m_buffoffset = 0;
			m_PlainData = null;		// no bytes of an earlier message are carried over
			m_buff = null;
			m_type = type;			
			// For CCM no cipher is keyed here; for GCM m_block is null after setAlgorithm, so this
			// reaches the "not supported" error.
			if( !m_mode.toUpperCase().equals("CCM") ) {
				dataKey = new ParamWithIV(new KeyParameter(key),iv);
				if( m_block == null ) throw new USCryptoException("This algorithm mode("+m_mode+") is not supported.");
				m_block.init(type, dataKey);
			}
		} catch (USCryptoException e) {
			throw new USCryptoException("\n error init :::: " + e);
		}
	}
	
	/**
	 * AEAD 모드의 초기화
	 * @param type
	 * @param key
	 * @param nonce
	 * @param aad
	 * @param tLen
	 * @throws USCryptoException
	 */
	public void init(boolean type, byte[] key, byte[] nonce, byte[] aad, int tLen) throws USCryptoException {
		CipherParam dataKey = null;
		try {
			if( key == null || key.length == 0 || key.length < 0 ) {
				throw new USCryptoException("Key is empty.");
			}
			if( nonce == null || nonce.length < 0 ) {
				throw new USCryptoException("Nonce is empty.");
			}
			if( aad == null || aad.length < 0 ) {
				throw new USCryptoException("AAD is empty.");
			}
			// The tag length must be positive; its unit is whatever AEADParam expects.
			if( tLen <= 0 ) {
				throw new USCryptoException("TLen is wrong.");
			}
			if( key.length != 16 && key.length != 24 && key.length != 32 ) {
				throw new USCryptoException("Invalid Key Data.");
			}

			// Only m_buffoffset and m_type are reset; aeadFinal writes output starting at
			// m_buffoffset, so it starts at 0.
			m_buffoffset = 0;
			m_type = type;
			if ( !m_mode.toUpperCase().equals("CCM") && !m_mode.toUpperCase().equals("GCM") ) {
				throw new USCryptoException("This algorithm mode("+m_mode+") is not supported.");
			}
			dataKey = new AEADParam(new KeyParameter(key),tLen, nonce,aad);
			m_blockAEAD.init(type, dataKey);
		} catch (USCryptoException e) {
			throw new USCryptoException("\n error init :::: " + e);
		}
	}
	
	/**
	 * 블록 암호화/복호화
	 * @param plain : 암호화할 데이터
	 * @return : 결과값
	 * @throws USCryptoException
	 */
	public byte[] update(byte[] plain) throws USCryptoException {
		// Processes the whole array from offset 0.
		return update(plain, 0, plain.length);
	}
	/**
	 * 블록 암호화/복호화
	 * @param plain : 암호화할 데이터
	 * @param offset : offset
	 * @param len : length
	 * @return : 결과값
	 * @throws USCryptoException
	 */
	public byte[] update(byte[] plain, int offset, int len) throws USCryptoException {
		byte[] retval = null;
		byte[] temp_buff = null;
		byte[] m_buff2 = null;
		int blockSize = 0;
		int mod = 0;
		int i;
		
		try{
			// Any mode name other than CBC, CTR, CCM or GCM matches none of the branches below, so
			// update returns null.
			if( m_mode.equals("CCM") || m_mode.equals("GCM") ) blockSize = m_blockAEAD.getBlockSize();
			else blockSize = m_block.getBlockSize();
			
			// Copying the slice lets cbcEncUpdate read from index 0 whatever the caller's offset.
			temp_buff = new byte[len];
			System.arraycopy(plain, offset, temp_buff, 0, len);
			
			mod = len % blockSize;
			if( m_mode.equals("CBC") ) { 
				if(m_type == Encrypt){
					// cbcEncUpdate reads input from m_buffoffset, so it must start at 0 for every
					// call.
					m_buffoffset = 0;
					retval = cbcEncUpdate(temp_buff, len);
					// After cbcEncUpdate returns, m_PlainData holds the held-back tail, so the
					// final block is built from that tail, not from this call's input.
					if(m_PlainData != null){
						plain = new byte[m_PlainData.length];
						System.arraycopy(m_PlainData, 0, plain, 0, m_PlainData.length);
						mod = m_PlainData.length % blockSize ;
						// The held-back bytes, which may span several updates, are all the final
						// block(s) below are built from.
						len = plain.length;
						offset = 0;
						m_buffoffset = 0;
					}

					// Held-back tail is exactly one block: PKCS5 appends a whole block of value
					// 16, giving a 32-byte m_buff for 16-byte blocks.
					if(blockSize == len-m_buffoffset){
						if(m_padding != null && m_padding.equalsIgnoreCase("PKCS5")){
							m_buff = new byte[plain.length+blockSize];
							for(int cnt=plain.length; cnt< m_buff.length ; cnt++) m_buff[cnt] = (byte) 16;
							System.arraycopy(plain, 0, m_buff, 0, plain.length);
						}else{
							m_buff = new byte[blockSize];
							System.arraycopy(plain, m_buffoffset+offset, m_buff, 0, len-m_buffoffset);
						}
						
					}
					else if(len >= m_buffoffset){
						if(m_padding != null && m_padding.equalsIgnoreCase("PKCS5")){
							m_buff2 =  new byte[blockSize];
							m_buff = new byte[blockSize];
							
							if(plain.length % 16 != 0){
								// Example: 5 held-back bytes give mod 5, so indices 5 to 15 get
								// value 11; the data is then copied over the front.
								for(i=len-m_buffoffset;i< blockSize ; i++) m_buff2[i] = (byte)(16 - mod);
								
								System.arraycopy(m_buff2, 0, m_buff, 0, m_buff2.length);
								System.arraycopy(plain, offset, m_buff, 0, plain.length);
							}else{
								// A tail whose length is a multiple of 16 gets a full block of
								// value 16 after it.
								m_buff = new byte[plain.length+blockSize];
								m_buff2=  new byte[blockSize];
								for(int cnt=0;cnt< blockSize ; cnt++) m_buff2[cnt] = (byte)16;
								
								System.arraycopy(m_buff2, 0, m_buff, plain.length, m_buff2.length);
								System.arraycopy(plain, 0, m_buff, 0, plain.length);
							}
						}else {
							// Without padding the tail must be a whole block, i.e. the total
							// message length must be a multiple of the block size.
							throw new USCryptoException("Invalid data length. Nopadding mode must data length matched blockSize.");
						}
					}
					else{
						if(m_padding != null && m_padding.equalsIgnoreCase("PKCS5")){
							m_buff2 =  new byte[blockSize];
							m_buff = new byte[blockSize];

							if(plain.length % 16 != 0){
								for(i=blockSize - len;i< blockSize ; i++) m_buff2[i] = (byte)(16 - mod);
								
								System.arraycopy(m_buff2, 0, m_buff, 0, m_buff2.length);
								System.arraycopy(plain, 0, m_buff, 0, plain.length);
							}else{
								m_buff = new byte[blockSize*2];
								for(int cnt=len-m_buffoffset;cnt< m_buff.length ; cnt++) m_buff[cnt] = (byte)16;
								System.arraycopy(plain,m_buffoffset + offset , m_buff, 0, len-m_buffoffset+1);
							}
						}
						else {
							throw new USCryptoException("Invalid data length. Nopadding mode must data length matched blockSize.");
						}
					}
				}
				else if(m_type == Decrypt){
					// The last (whole) block is held back for doFinal, which strips the padding.
					m_buffoffset = 0;
					// Decryption holds back the last block the same way, so doFinal can check and
					// strip its padding.
					retval = cbcEncUpdate(temp_buff, len);
					// The tail is copied into a block-sized buffer; for valid ciphertext it fills
					// the block.
					m_buff = new byte[blockSize];
					System.arraycopy(m_PlainData, 0, m_buff, 0, m_PlainData.length);
				}
			} 
			else if ( m_mode.equals("CTR") ) {
				// The last 1 to 16 bytes are held back for doFinal, together with this update's.
				m_buffoffset = 0;
				// CTR uses the same block splitting; the held-back tail is encrypted in doFinal.
				retval = cbcEncUpdate(temp_buff, len);
				
				m_ctrFinallen = m_PlainData.length;
				
				m_buff = new byte[blockSize];
				// The rest of m_buff stays zero; e.g. 37 input bytes give 32 output bytes now and
				// m_ctrFinallen 5.
				System.arraycopy(m_PlainData, 0, m_buff, 0, m_ctrFinallen);
			}
			else if(m_mode.equals("CCM")||m_mode.equals("GCM")) {
				// The AEAD path returns no bytes from update; only the length of this call is
				// kept.
				m_ctrFinallen = aeadUpdate(temp_buff, len);
				m_ctrFinallen = len;
			} 
		}catch(USCryptoException e){
			throw new USCryptoException("\n error update :::: " + e);
		}finally{
			if( temp_buff != null ) USCryptoFree.memory_free(temp_buff);
		}
		return retval;
	}

	public byte[] doFinal(byte[] plain) throws USCryptoException{
		return doFinal(plain, 0, plain.length);
	}
	/**
	 * update(byte[], int, int) doFinal() 2가지 경우 처리
	 * @param plain : 암호화할 데이터
	 * @param offset :옵셋
	 * @param len : 길이
	 * @return 결과값
	 * @throws USCryptoException
	 */
	public byte[] doFinal(byte[] plain, int offset, int len) throws USCryptoException{
		byte[] retval = null;
		byte[] update_data = null;
		byte[] final_data = null;
		
		if(plain == null || len < 0) throw new USCryptoException("encrypt data is empty.");
		
		try{
			// update must run first so m_buff holds the final block built from this data before
			// doFinal() processes it.
			update_data = update(plain,offset, len);
			final_data = doFinal();
				
			// update returns null for CCM/GCM, so the result is just the final output.
			if (update_data == null) {
				retval = new byte[final_data.length];
				System.arraycopy(final_data, 0, retval, 0, final_data.length);
			} else {
				retval = new byte[update_data.length + final_data.length];
				System.arraycopy(update_data, 0, retval, 0, update_data.length);
				System.arraycopy(final_data, 0, retval, update_data.length, final_data.length);
			}
			
		} catch (USCryptoException e) {
			throw new USCryptoException("\n error dofinal :::: " + e);
			
		} finally {
			// final_data is released only after its bytes were copied into retval.
			if( final_data != null ) USCryptoFree.memory_free(final_data);
		}
		return retval;
	}

	/**
	 * update() 메소드 호출 후에 doFinal() 메소드 호출 경우
	 * @return : 데이터
	 * @throws USCryptoException
	 */
	public byte[] doFinal() throws USCryptoException{
		byte[] retval = null;
		
		if( m_mode.equals("CBC") ) { 
			if(m_type == Encrypt){
				// m_buff holds one block, or two when PKCS5 added a whole pad block; a doFinal
				// without a prior update gets null and throws.
				retval = cbcEncFinal(m_buff);
			}
			else if(m_type == Decrypt){
				byte[] tmpPlainText = null;
				int outLength = 0;
				int padBit = 0;
				
				// Decrypts the single held-back block.
				tmpPlainText = cbcDecFinal(m_buff);
				
				if(tmpPlainText == null) throw new USCryptoException("Decrypted result is empty.");
				
				if(m_padding != null && m_padding.equalsIgnoreCase("PKCS5")){
					// The byte is signed, so pad values of 0x80 and above become negative and are
					// rejected by the range check.
					padBit = tmpPlainText[m_buff.length-1];
					if(padBit<=0 || padBit>16) throw new USCryptoException("Invalid Pad Bit.");
					for(int j = m_buff.length - padBit; j < m_buff.length; j++)
						if(tmpPlainText[j] != padBit) throw new USCryptoException("Invalid Pad Bit.");
					
					// Example: a block ending in three bytes of 3 keeps 13 bytes; a full pad block
					// of 16 keeps none.
					if(padBit == 16) outLength = m_buff.length - 16;
					else outLength = m_buff.length - tmpPlainText[m_buff.length-1];
				}
				else {
					// Without padding the whole last block is plaintext.
					outLength = m_block.getBlockSize();
				}
				
				retval = new byte[outLength];
				System.arraycopy(tmpPlainText, 0, retval, 0, outLength);
			}
		} 
		else if ( m_mode.equals("CTR") ) {
			// No update since init means nothing was held back, so the result is null.
			if(m_buff == null){
				retval = null;
			}
			else {
				byte[] ret_temp = null;
				// The zero-filled block is encrypted and only the first m_ctrFinallen bytes are
				// kept, so the output length equals the input tail.
				ret_temp = ctrFinal(m_buff);
			
				retval = new byte[m_ctrFinallen];
				System.arraycopy(ret_temp, 0, retval, 0, m_ctrFinallen);
			}
		} else if(m_mode.equals("CCM")||m_mode.equals("GCM")) {
			// All CCM/GCM output, sized by the AEAD object, is produced here.
			byte[] ret_temp = aeadFinal(m_buff, m_ctrFinallen);
			retval = new byte[ret_temp.length];
			System.arraycopy(ret_temp, 0, retval, 0, ret_temp.length);
		} 
		
		return retval;
	}
	
	/**
	 * CBC 모드 암호화 Update; CBC decryption and CTR use it too. The bytes held back from earlier
	 * updates come first; all whole blocks but the last are processed, and the last 1 to 16 bytes
	 * stay in m_PlainData.
	 * @param plain : 평문
	 * @param plainlen : 평문 길이
	 * @return byte[] : 현재까지 암호화한 데이터
	 * @throws USCryptoException
	 */
	private byte[] cbcEncUpdate(byte[] plain, int plainlen) throws USCryptoException {
		int len = 0;
		int outidx = 0;
		int padding_length = 0;
		byte[] retBuf = null;
		int blockSize = 0;
		int resultLen = 0;

		blockSize = m_block.getBlockSize();		
		
		try{			
			len = plainlen;
			// Held-back bytes from earlier calls go before the new input, so blocks keep their
			// order across updates.
			if(m_PlainData != null){
				byte[] dummy = null;
				dummy = new byte[plain.length];
				System.arraycopy(plain, 0, dummy, 0, plain.length);
				plain = null;
				plain = new byte[m_PlainData.length + dummy.length];
				System.arraycopy(m_PlainData, 0, plain, 0, m_PlainData.length);
				System.arraycopy(dummy, 0, plain, m_PlainData.length, dummy.length);
				
				len = plain.length;
				plainlen = plain.length;
				m_PlainData = null;
			}
			
			// Example: 37 merged bytes give 32 to process now; 32 give 16; 16 give 0, so the last
			// block is always held back.
			padding_length = getUpdateOutputSize(plainlen);
			retBuf = new byte[padding_length];

			int nCount = 0;
			len -= blockSize;

			// Example with 37 bytes and 32 to process: len goes 21, 5, -11, so two blocks are
			// processed while len is at least 5.
			while(len >= (plainlen - padding_length)){
				m_block.calcBlock(plain, m_buffoffset, retBuf, outidx);				
				
				nCount++;
				len -= blockSize;
				m_buffoffset += blockSize;
				outidx += blockSize;
			}
			nCount *= blockSize;
			// When nothing was processed, nCount is 0 and the whole merged input is held back.
			if(retBuf.length > 1){
				m_PlainData = new byte[plain.length - nCount];
				System.arraycopy(plain, nCount, m_PlainData, 0, plain.length - nCount); 
			}
			else{
				m_PlainData = new byte[plain.length];
				System.arraycopy(plain, 0, m_PlainData, 0, plain.length); 
			}
		} finally {
			// The held-back bytes were copied into m_PlainData before the input is passed to
			// memory_free.
			if( plain != null ) USCryptoFree.memory_free(plain);
		}
		return retBuf;
	}
	
	private int getUpdateOutputSize(int len){
		// Callers set m_buffoffset to 0 before the call, so sum is the merged input length.
		int sum = len + m_buffoffset;
		int blocksize = m_block.getBlockSize();
		int over = sum % (blocksize);
		
		// An exact multiple keeps one block back; e.g. sum 48 returns 32.
		if(over == 0) return sum - m_block.getBlockSize();
		else return sum - over;
	}
	
	/**
	 * CBC 모드 암호화 Final
	 * @param plaindata : 평문
	 * @return byte[] : 현재까지 암호화 한 데이터
	 * @throws USCryptoException
	 */
	private byte[] cbcEncFinal(byte[] plaindata) throws USCryptoException {  
		byte[] retval = null;
		int len = 0;
		int plainidx = 0;
		int outidx = 0;
		int blockSize = 0;

		if( plaindata == null ) {
			throw new USCryptoException("encrypt data is empty.");
		}
		blockSize = m_block.getBlockSize();
		
		// Each block of m_buff is processed in turn; the mode object carries the chaining state
		// between calls.
		retval = new byte[plaindata.length];
		len = plaindata.length;
		len -= blockSize;

		while(len >= 0){
			m_block.calcBlock(plaindata, plainidx, retval, outidx);
			len -= blockSize;
			plainidx += blockSize;
			outidx += blockSize;
		}
		
		return retval;
	}
	
	/**
	 * CBC 모드 복호화 Final
	 * @param encryptedData : 암호문
	 * @return byte[] : 
	 * @throws USCryptoException
	 */
	private byte[] cbcDecFinal(byte[] encryptedData)throws USCryptoException {
		byte[] retval = null;
		int len = 0;
		int blockSize = 0;
		
		if( encryptedData == null ) {
			throw new USCryptoException("encrypt data is empty.");
		}		
		blockSize = m_block.getBlockSize();
		
		len = encryptedData.length;

		retval = new byte[encryptedData.length];
		len -= blockSize;
		
		// m_buff from update is one block, so this runs once and writes at offset 0.
		while(len >= 0){
			m_block.calcBlock(encryptedData, 0, retval, 0);
			len -= blockSize;
		}
		
		return retval;
	}

	/**
	 * CTR 모드 암호화 Final
	 * @param encryptedData : 마지막 암호화 대상이 되는 평문
	 * @return  byte[] - 복호화한 결과값 반환
	 * @throws USCryptoException
	 */
	private byte[] ctrFinal(byte[] encryptedData)throws USCryptoException {

		byte[] retval = null;

		retval = new byte[encryptedData.length];
		// m_buff is one block, so a single calcBlock covers the tail.
		m_block.calcBlock(encryptedData, 0, retval, 0);
		
		return retval;
	}

	/**
	 * AEAD Interface 구현
	 * @param plain 	: 처리해야 할 데이터 버퍼
	 * @param plainlen 	: 입력 데이터의 크기
	 * @return int 		: 항상 0
	 * @throws USCryptoException
	 */
	private int aeadUpdate(byte[] plain, int plainlen) throws USCryptoException {
		byte[] retval = null;
		int retLen = 0;
		retval = new byte[m_blockAEAD.getOutputSize()];
		// Bytes go straight to the AEAD object; no output is returned until aeadFinal.
		m_blockAEAD.processBytes(plain, 0, plainlen);
		return retLen;
	}
	
	/**
	 * AEAD Finalization 구현
	 * @param encryptedData : 암/복호화된 데이터
	 * @param PlainDatalen 	: 입력 데이터의 크기
	 * @return byte[] 		: 암/복호화 결과 버퍼
	 * @throws USCryptoException
	 */
	private byte[] aeadFinal(byte[] encryptedData, int PlainDatalen) throws USCryptoException {
		byte[] retval = null;
		retval = new byte[m_blockAEAD.getOutputSize()];
		// The AEAD object writes its final output into retval starting at m_buffoffset, which AEAD
		// init sets to 0.
		m_blockAEAD.doFinal(retval, m_buffoffset);
		
		return retval;
	}
	
}
