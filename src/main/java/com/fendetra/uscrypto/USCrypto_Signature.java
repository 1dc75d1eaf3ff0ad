package com.fendetra.uscrypto;

import com.fendetra.uscrypto.asn1.ASN1;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ASymmCipherParam;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** 
 *
 * @brief 서명 객체
 *  
*/
public class USCrypto_Signature {
	/* Operation Mode */
	public final boolean Sign = false;
	/**
	 * These match the forEncryption flag of init, where false signs and true verifies.
	 */
	public final boolean Verify = true;

	private USCrypto_AsymmAlgorithm m_asymm = null;
	private String m_AsymmAlgo = null;
	private ByteArrayOutputStream m_Out;

	/** 
	 * @brief USCrypto_Signature 생성자  
	 * 
	 * - USCrypto_Signature 객체 초기화\n 
	 *  	
	 * @throws USCryptoException
	 */
	public USCrypto_Signature() throws USCryptoException{	
		//Kernel의 상태를 확인 한다.
		if(USCryptoManager.getStatus()!=USCryptoStatus.SELFTEST_STATE && USCryptoManager.getStatus()!=USCryptoStatus.APPROVED_MODE){
			// This constructor leaves m_asymm and m_Out unset, so only the three-argument
			// constructor gives a usable object.
			throw new USCryptoException("USCrypto_Signature default constructor Not available.");
		}		
	}

	/** 
	 * @brief USCrypto_Signature 생성자  
	 * 
	 * - USCrypto_Signature 객체 초기화 함수\n 
	 *
	 * @param[in] assymAlgo	비대칭 알고리즘\n
	 *						"RSA" - RSA\n
	 *						"KCDSA" - KCDSA\n
	 *						"ECDSA" - ECDSA\n
	 * @param[in] hashAlgo	해시 알고리즘\n
	 * @param[in] mode		서명 모드\n
	 * @throws USCryptoException
	 */
	public USCrypto_Signature(String assymAlgo, String hashAlgo, String mode) throws USCryptoException{
		m_asymm = new USCrypto_AsymmAlgorithm(assymAlgo, mode);
		m_asymm.setDigestAlgo(hashAlgo);
		m_Out = new ByteArrayOutputStream();
		// The algorithm name picks the branch in sign and verify. Matching is exact and
		// case-sensitive, so any other name makes sign return null and verify return false.
		m_AsymmAlgo = assymAlgo;							
	}

	/** 
	 * @brief 서명 초기화 함수 
	 * 
	 * - 서명에 필요한 각종 시스템 파라미터와 비대칭키를 입력한다.\n
	 *
	 * @param[in] forEncryption 서명/검증 선택 
	 *							Sign(false) - 서명 연산시 사용 \n 
	 *							Verify(true) - 검증 연산시 사용\n  
	 * @param[in] key 비대칭 키
	 * @throws USCryptoException
	 */
	public void init( boolean forEncryption, ASymmCipherParam key)  throws USCryptoException{
		if(key == null){throw new USCryptoException("key data is null");}							
		m_asymm.init(forEncryption, key);
	}

	/** 
	 * @brief 서명 초기화 함수 
	 * 
	 * - 서명에 필요한 각종 시스템 파라미터와 비대칭키를 입력한다.\n
	 *
	 * @param[in] forEncryption 서명/검증 선택 
	 *							Sign(false) - 서명 연산시 사용 \n 
	 *							Verify(true) - 검증 연산시 사용\n  
	 * @param[in] key 비대칭 키
	 * @param[in] saltLen saltLen 길이 (사용되지 않음)
	 * @throws USCryptoException
	 */
	public void initWithSaltLen( boolean forEncryption, ASymmCipherParam key, int saltLen)  throws USCryptoException{
		if(key == null){throw new USCryptoException("key data is null");}							
		m_asymm.init(forEncryption, key);
	}

	/** 
	 * @brief 서명/검증 내부 엔드 
	 * 
	 * - 서명/검증을 위한 내부 버퍼에 데이터를 1Byte씩 입력합니다.\n
	 *
	 * @param[in] plain 입력 데이터\n 
	 * @throws USCryptoException
	 */
	public void update(byte plain) throws USCryptoException {
		// Single bytes are appended without checks, and the buffer grows until sign or verify
		// consumes it.
		m_Out.write(plain);
	}

	/** 
	 * @brief 서명/검증 내부 엔드 
	 * 
	 * - 서명/검증을 위한 내부 버퍼에 데이터를 입력합니다.\n
	 *
	 * @param[in] plain 입력 데이터\n 
	 * @throws USCryptoException
	 */
	public void update(byte[] plain) throws USCryptoException {
		// Null and empty arrays are rejected here, unlike the single-byte update.
		if(plain == null || plain.length == 0 || plain.length < 0 ){throw new USCryptoException("input data is empty.");}
		m_Out.write(plain, 0, plain.length);
	}

	/** 
	 * @brief 서명 함수 
	 * 
	 * - 비대칭 서명을 수행합니다.\n
	 *
	 * @param[out] 서명 데이터\n 
	 * @throws USCryptoException
	 */
	public byte[] sign() throws USCryptoException {
		byte[] retval = null;
		BigInteger[] dsaData = null;

		try {							
			if(m_AsymmAlgo.equals("RSA")) {
				retval = m_asymm.signRSA(m_Out.toByteArray());
			}
			else if(m_AsymmAlgo.equals("KCDSA")){
				// KCDSA and ECDSA set the hash object from the configured digest before signing.
				m_asymm.setHash(m_asymm.getDigestClass());
				dsaData = m_asymm.signDsa(m_Out.toByteArray(), 0, m_Out.toByteArray().length);
				// R and S are wrapped into one ASN.1 SEQUENCE, which is the returned signature.
				retval = SignData_ASNEncoded(dsaData[0], dsaData[1]);
				m_Out.reset();
			}
			else if(m_AsymmAlgo.equals("ECDSA")){	
				m_asymm.setHash(m_asymm.getDigestClass());
				dsaData = m_asymm.signDsa(m_Out.toByteArray(), 0, m_Out.toByteArray().length);
				retval = SignData_ASNEncoded(dsaData[0], dsaData[1]);
				m_Out.reset();
			}
		} catch (USCryptoException e) {
			// The original exception is replaced, so callers see only this message.
			throw new USCryptoException("sign Failed");
		} finally {
			// Resetting here clears buffered data on every path, including failures, so the next
			// operation starts empty.
			m_Out.reset();
		}
		return retval;
	}

	/** 
	 * @brief 검증 함수 
	 * 
	 * - 비대칭 검증을 수행합니다.\n
	 *
	 * @param[in] sign 검증 데이터\n 
	 * @throws USCryptoException
	 */
	public boolean verify( byte[] sign ) throws USCryptoException{
		return verify(sign,0,sign.length);				
	}

	private boolean verify( byte[] sign, int signOffset, int signLen ) throws USCryptoException {
		boolean verify = false;
		BigInteger[] sign_vector = null;
		byte[] SignedData = null;
		try {
			
			if(m_AsymmAlgo.equals("RSA")) {
				if(sign==null || sign.length==0 || sign.length<0){throw new USCryptoException("input data is empty.");}
				verify = m_asymm.verifyRSA(m_Out.toByteArray(), sign);
				m_Out.reset();
			}
			else if(m_AsymmAlgo.equals("KCDSA")){
				if(sign==null || sign.length==0 || sign.length<0){throw new USCryptoException("SignedData value is empty.");}
				SignedData = new byte[signLen - signOffset];		
				USCryptoUtil.USArrayCopy(sign, signOffset, SignedData, 0, signLen);

				// Decoding yields R in index 0 and S in index 1, in the order SignData_ASNEncoded
				// wrote them.
				sign_vector = SignData_ASNDecoded(SignedData);
				m_asymm.setHash(m_asymm.getDigestClass());
				verify = m_asymm.verifyDsa(m_Out.toByteArray(), 0, m_Out.toByteArray().length, sign_vector[0], sign_vector[1]);
				m_Out.reset();
			}
			else if(m_AsymmAlgo.equals("ECDSA")){
				if(sign==null || sign.length==0 || sign.length<0){throw new USCryptoException("SignedData value is empty.");}
				SignedData = new byte[signLen - signOffset];		
				USCryptoUtil.USArrayCopy(sign, signOffset, SignedData, 0, signLen);
				sign_vector = SignData_ASNDecoded(SignedData);
				m_asymm.setHash(m_asymm.getDigestClass());
				verify = m_asymm.verifyDsa(m_Out.toByteArray(), 0, m_Out.toByteArray().length, sign_vector[0], sign_vector[1]);
				m_Out.reset();
			}
		} catch (USCryptoException e) {
			throw new USCryptoException("verify Failed");
		} finally {
			if( sign != null ){
				USCryptoFree.memory_free(sign);
			}
			if( SignedData != null ){
				USCryptoFree.memory_free(SignedData);
			}
		}
		return verify;
	}		

	/**
	 * Wraps data as an ASN.1 BIT STRING (tag 3). A leading 0 byte gives the unused-bit count, then
	 * the data follows, so a 20-byte input gives 21 content bytes.
	 */
	private byte[] bitStringEncode( byte[] inputdata ) throws USCryptoException
	{
		byte[] bytes = null;
		byte[] retval = null;

		try{
			bytes = new byte[inputdata.length+1];
			bytes[0] = (byte) 0;
			USCryptoUtil.USArrayCopy( inputdata , 0 , bytes , 1 , (bytes.length-1));
			retval = ASN1.asnEncode(ASN1.BIT_STRING, bytes);
		} finally {
			USCryptoFree.memory_free(bytes);
		}

		return retval;
	}

	private byte[] SignData_ASNEncoded( BigInteger R, BigInteger S ) throws USCryptoException
	{
		byte[] R_Data = null;
		byte[] S_Data = null;
		byte[] signatureContent = null;
		byte[] retval = null;

		try {
			// R is stored as a BIT STRING while S is stored as an INTEGER (tag 2), and
			// SignData_ASNDecoded reads back this same layout.
			R_Data = bitStringEncode(R.toByteArray());
			if(R_Data == null || R_Data.length == 0 ){throw new USCryptoException("KCDSA SignedData ASN.1 Encode Failed : R is empty");}

			S_Data = ASN1.asnEncode(ASN1.INTEGER, S.toByteArray());
			if(S_Data == null || S_Data.length == 0 ){throw new USCryptoException("KCDSA SignedData ASN.1 Encode Failed : S is empty");}

			signatureContent = new byte[R_Data.length + S_Data.length];

			USCryptoUtil.USArrayCopy( R_Data ,  0, signatureContent ,  0, R_Data.length);
			USCryptoUtil.USArrayCopy( S_Data ,  0, signatureContent ,  R_Data.length, S_Data.length);

			// Tag 48 is 0x30, a constructed SEQUENCE holding R followed by S.
			retval = ASN1.asnEncode(48, signatureContent);
			if(retval == null || retval.length == 0 ){throw new USCryptoException("KCDSA SignedData ASN.1 Encode Failed : Signaure is empty");}
		}
		finally{
			R=null;
			S=null;

			if(R_Data!=null){
				USCryptoFree.memory_free(R_Data); 
			}
			if(S_Data!=null){
				USCryptoFree.memory_free(S_Data); 
			}
			if(signatureContent!=null){
				USCryptoFree.memory_free(signatureContent); 
			}
		}
		return retval;
	}

	private BigInteger[] SignData_ASNDecoded( byte[] bytes ) throws USCryptoException
	{
		BigInteger[] retval = null;
		byte[] signInfo = null;
		int[] cnt = null;

		try {
			retval = new BigInteger[2];
			cnt = new int[1];

			signInfo = ASN1.asnDecode(bytes, cnt);
			if(signInfo == null || signInfo.length == 0 ){throw new USCryptoException("KCDSA SignedData ASN.1 Decode Failed : signInfo");}

			// cnt is reset so reading starts at the beginning of the SEQUENCE content. The same
			// cnt then carries on from R to S.
			cnt[0] = 0;
			// BigInteger reads the leading 0 byte that bitStringEncode added as a sign byte, so R
			// stays non-negative with its value unchanged.
			byte[] element = ASN1.asnDecode(signInfo, cnt);
			if(element == null || element.length == 0 ){throw new USCryptoException("KCDSA SignedData ASN.1 Decode Failed : R Data");}
			retval[0] = new BigInteger(element);

			element = ASN1.asnDecode(signInfo, cnt);
			if(element == null || element.length == 0 ){throw new USCryptoException("KCDSA SignedData ASN.1 Decode Failed : S Data");}
			retval[1] = new BigInteger(element);
		} finally {
			if( bytes != null ){
				USCryptoFree.memory_free(bytes);
			}
		}
		return retval;
	}
}
