package com.fendetra.uscrypto;

import com.fendetra.uscrypto.asymm.AsymmCipher;
import com.fendetra.uscrypto.asymm.KeyPair;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.symm.SecretKey;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.lang.reflect.Constructor;
import java.math.BigInteger;

/**
 * <pre>
 * 	rsa, kcdsa, ecdsa, eccdh Keys Generator Class
 * </pre>
 */
public class USCrypto_KeyGenerator {
	
	private AsymmCipher m_assm = null;		// 해당 Asymm 관련 객체
	
	private USCryptoManager m_manager	= null;
	
	
	private USCrypto_HashAlgorithm m_digest = null;	// 해시클래스


	private String keyAlgo = null;
	
	/**
	 * <pre>
	 * 	USCrypto_KeyGenerator 생성자
	 * </pre>
	 * 
	 * @param sAlgo 키 알고리즘 이름
	 * @throws USCryptoException
	 */
	public USCrypto_KeyGenerator(String sAlgo) throws USCryptoException {
		// Only USCryptoManager status 0 or 2 permits construction.
		if(USCryptoManager.getStatus() == USCryptoStatus.SELFTEST_STATE
				|| USCryptoManager.getStatus() == USCryptoStatus.APPROVED_MODE)
		{
			// Names are matched exactly and case-sensitively. Symmetric names leave m_assm null,
			// so only generateKey applies to them.
			if(sAlgo.equals("RSA") || sAlgo.equals("KCDSA")
				|| sAlgo.equals("ECDSA")|| sAlgo.equals("ECDH"))
			{
				setAlgorithm(sAlgo);
			}
			else if(sAlgo.equals("SEED") || sAlgo.equals("ARIA")
					|| sAlgo.equals("LEA") || sAlgo.equals("AES")
					|| sAlgo.equals("HMAC"))
			{
				// 대칭키 알고리즘은 비대칭 객체를 만들지 않는다.
			}
			else
			{
				throw new USCryptoException("This algorithm [" + sAlgo + "] is not supported.");
			}
			
			keyAlgo = sAlgo;
			// Every generator holds a SHA256 hash object. KCDSA key generation installs it through
			// setHash.
			m_digest = new USCrypto_HashAlgorithm("SHA256");		// 해시
		}
		else
		{
			throw new USCryptoException("USCrypto_KeyGenerator default constructor Not available.");
		}
	}
	
	/**
	 * <pre>
	 * 	KeyPair 생성하는 부분.( RSA, KCDSA, ECDSA, ECDH의 공개키, 개인키값 Return )
	 * </pre>
	 * 
	 * @param iKeySize key 크기
	 * @return key쌍 객체
	 * @throws USCryptoException
	 */
	public KeyPair generateKeyPair(int iKeySize) throws USCryptoException {
		KeyPair asymmKey = null;

		if(keyAlgo.equals("RSA"))
		{
			// RSA always uses public exponent 65537, and iKeySize must be 2048 or 3072.
			asymmKey = rsaKeyGen(iKeySize, new BigInteger("65537"));				// RSA KeyGenerator Call
		}
		else if(keyAlgo.equals("ECDSA"))
		{
			// ECDSA and ECDH both use default ECDHParameters, and iKeySize is ignored for them.
			asymmKey = ecdsaKeyGen(new ECDHParameters());			// ECDSA KeyGenerator Call
		}
		else if(keyAlgo.equals("KCDSA"))
		{
			// For KCDSA, iKeySize is the p size (2048 or 3072) and q is always 256 bits.
			asymmKey = kcdsaKeyGen(iKeySize, 256);				// KCDSA KeyGenerator Call
		}
		else if(keyAlgo.equals("ECDH"))
		{
			asymmKey = ecdsaKeyGen(new ECDHParameters());		// ECDH KeyGenerator Call
		}
		else
		{
			throw new USCryptoException("This algorithm [" + keyAlgo + "] is not supported.");
		}

		return asymmKey;
	}
	
	
	/**
	 * <pre>
	 * 	 대칭키 생성하는 부분.
	 * </pre>
	 * 
	 * @param iKeySize key 크기
	 * @return 대칭키 객체
	 * @throws USCryptoException
	 */

	public SecretKey generateKey(int iKeySize) throws USCryptoException {
		
		SecretKey oSecretKey = null;

		// No algorithm check here. symmKeyGen accepts only SEED, ARIA, AES and LEA, so HMAC passes
		// the constructor but fails here.
		oSecretKey = symmKeyGen(iKeySize);				// Symm KeyGenerator Call

		return oSecretKey;
	}
	
	/**
	 * member 변수 m_manager 값을 return 한다.
	 * 
	 * @return USCryptoManager m_manager 값을 return 한다.
	 */
	protected USCryptoManager getManager() {
		return m_manager;
	}
	/**
	 * 해시 객체를 return 한다.
	 */
	protected USCrypto_HashAlgorithm getDigestClass() {
		return m_digest; 
	}
	/**
	 * 비대칭 객체에 해시 객체를 설정한다.
	 */
	protected void setHash(USCrypto_HashAlgorithm digest)
	{
		m_assm.setHash(digest);
	}
	/**
	 * 비대칭 알고리즘 객체를 생성한다.
	 * 
	 * @param      alg asymmetric algorithm name
	 * @throws     USCryptoException
	 */
	public void setAlgorithm(String alg) throws USCryptoException {
		
		try
		{
			if (alg == null) {
				throw new USCryptoException("USCrypto_KeyGenerator algorithm is empty.");
			}
			
			m_assm = createAlgByName(alg);

		}catch (USCryptoException e) {
			throw new USCryptoException("setAlgorithm failed");
		}
	}


	/**
	 * int 값을 4byte big-endian으로 sp에 기록한다.
	 */
	protected void ItoOSP(int i, byte[] sp)
	{
        // Big-endian, most significant byte first. For example, i = 258 gives {0x00, 0x00, 0x01,
        // 0x02}. sp needs at least 4 bytes.
        sp[0] = (byte)(i >>> 24);
        sp[1] = (byte)(i >>> 16);
        sp[2] = (byte)(i >>> 8);
        sp[3] = (byte)(i >>> 0);
	}

	/**
	 * MGF1 Function 진행
	 * 4byte 카운터를 붙여가며 해시를 반복 연산.
	 * 
	 * @param  Z Plain
	 * @param  zOff Plain Offset
	 * @param  zLen Plain Len
	 * @param  length Mask Size
	 * @return MGF1 Value
	 * @throws USCryptoException
	 */
	protected byte[] MGF1(byte[] Z, int zOff, int zLen, int length)
		throws USCryptoException
	{
		// The mask is Hash(Z||C0) || Hash(Z||C1) || ... cut to length. With a 32-byte hash and
		// length 70, counters 0 and 1 fill 64 bytes, and counter 2 supplies the last 6.
		byte[]					mask = new byte[length];
		byte[]					hashBuf = new byte[m_digest.getDigestSize()];
		byte[]					C = new byte[4];
		int						counter = 0;

        do
        {
            ItoOSP(counter, C);

			m_digest.update(Z, zOff, zLen);
			m_digest.update(C, 0, C.length);
			m_digest.digest(hashBuf, 0);

			// Block n lands at offset n * digest size, so blocks never overlap. A mask shorter than
			// one digest takes only its length from the first block.
			USCryptoUtil.USArrayCopy(hashBuf, 0, mask, counter * hashBuf.length, Math.min(hashBuf.length, length));
        }while (++counter < (length / hashBuf.length));

        // This runs only when length is not a multiple of the digest size. It copies just the
        // remainder of the next block.
        if((counter * hashBuf.length) < length)
        {
			ItoOSP(counter, C);

			m_digest.update(Z, zOff, zLen);
			m_digest.update(C, 0, C.length);
			m_digest.digest(hashBuf, 0);

            USCryptoUtil.USArrayCopy(hashBuf, 0, mask, counter * hashBuf.length, mask.length - (counter*hashBuf.length));
		}
		return mask;
    }
	/**
	 * 입력한 algorithm에 따라  algorithm object를 생성한다.
	 * 
	 * @param      algName asymmetric algorithm name
	 * @throws     USCryptoException
	 */
	private AsymmCipher createAlgByName(String algName) throws USCryptoException {

		Class<?> clazz = null;
		AsymmCipher assym = null;

		try {
			// Loaded from the asymm package by upper-cased name. The class must have a no-argument
			// constructor and be an AsymmCipher.
			clazz = Class.forName("com.fendetra.uscrypto.asymm."
					+ algName.toUpperCase());

			Constructor<?> construct = clazz.getDeclaredConstructor();
			construct.setAccessible(true);
			assym = (AsymmCipher) construct.newInstance();

		} catch (Exception e) {
			throw new USCryptoException("createAlgByName failed");
		}

		return assym;
	}


	/**
	 * Generator를 사용하여 SymAlgorithm Key를 생성한다.
	 * 
	 * @param  len key len
	 * @exception     USCryptoException
	 */
	private SecretKey symmKeyGen(int len) throws USCryptoException {

		// Only zero is rejected up front. Other sizes are checked per algorithm below.
		if(len==0)
		{
			throw new USCryptoException("SymmAlgorithm Key ");
		}

		USCrypto_Random oRand = new USCrypto_Random();
		SecretKey		oSecretKey = new SecretKey();

		if(keyAlgo.equals("SEED"))	
		{
			if(len != 128)
			{
				throw new USCryptoException("Invalid Parameters : SEED key size must be 128");
			}
			// len is in bits, so 128 gives a 16-byte key. The IV is always 16 bytes.
			oSecretKey.setSymmkey(oRand.genRandom(len/8));
			oSecretKey.setSymmIV(oRand.genRandom(16));
		}
		
		else if(keyAlgo.equals("ARIA") || keyAlgo.equals("AES") || keyAlgo.equals("LEA"))
		{
			if(!(len == 128 || len == 256))
			{
				throw new USCryptoException("Invalid Parameters : " + keyAlgo + " key size must be 128(256).");
			}
			oSecretKey.setSymmkey(oRand.genRandom(len/8));
			oSecretKey.setSymmIV(oRand.genRandom(16));
		}
		else
		{
			throw new USCryptoException("Invalid Parameters : " + keyAlgo + ", " + len);
		}
	    
		return oSecretKey;
	}


	/**
	 * Generator를 사용하여 RSA Public /Private Key를 생성한다.
	 * 
	 * @param  len key len
	 * @param  E public exponent
	 * @exception     USCryptoException
	 */
	private KeyPair rsaKeyGen(int len, BigInteger E) throws USCryptoException {

		try
		{
			if(len != 2048 && len != 3072)
			{
				throw new USCryptoException("Invalid Parameters : key size must be 2048 or 3072");
			}
			if(E == null)
			{
				throw new USCryptoException("E Input data is empty.");
			}

			return m_assm.generateKeyPair(len, E);

		}catch (USCryptoException e) {
			// The inner exception text is appended to the message here, unlike the other wrappers.
			throw new USCryptoException("rsaKeyGen failed ::: " + e);
		}
	} 
	
	private KeyPair rsaKeyGen(int len) throws USCryptoException {

		try
		{
			if(len != 2048)
			{
				throw new USCryptoException("Invalid Parameters : key size must be 2048 or 3072");
			}

			return m_assm.generateKeyPair(len);

		}catch (USCryptoException e) {
			throw new USCryptoException("rsaKeyGen failed");
		}
	}


	/**
	 * <pre>
	 * 	ECDSA, ECDH KeyPair 생성하는 부분.( ECDSA, ECDH의 공개키, 개인키값 Return )
	 * </pre>
	 * 
	 * @param domainParams EC domain parameter
	 * @return key쌍 객체
	 * @throws USCryptoException
	 */
	private KeyPair ecdsaKeyGen(ECDHParameters domainParams) throws USCryptoException {

		try
		{
			return m_assm.generateKeyPair(domainParams);

		}catch (USCryptoException e) {
			throw new USCryptoException("ecdsaKeyGen failed");
		}
	} 
	
	

	/**
	 * 개별 값을 입력받으면 DSA Public/Private Key를 Generator하여 반환한다.
	 * 
	 * @param  P KeySize	P Size
	 * @param  Q KeySize	Q Size
	 * @param  G KeySize	G Size
	 * @exception     USCryptoException
	 */
	private KeyPair kcdsaKeyGen(BigInteger P, BigInteger Q, BigInteger G) throws USCryptoException {
		KeyPair oKCDSAKeyPair = null;

		try
		{
			if(P == null && Q == null && G == null)
			{
				throw new USCryptoException("input data is empty.");
			}
			 oKCDSAKeyPair = m_assm.generateKeyPair(P, Q, G);
		}catch (USCryptoException e) {
			throw new USCryptoException("kcdsaKeyGen failed");
		}finally
		{
			if(P != null)	P = null;
			if(Q != null)	Q = null;
			if(G != null)	G = null;
		}
		return oKCDSAKeyPair;
	}


	/**
	 * p_len 값과 q_len 값을  입력받아, KCDSA KeyPair를 반환한다.
	 * 
	 * @param  p_len KeySize	p size
	 * @param  q_len KeySize	q size
	 * @exception     USCryptoException
	 */
	private KeyPair kcdsaKeyGen(int p_len, int q_len) throws USCryptoException {

		KeyPair oKCDSAKeyPair = null;

		try
		{
			// p must be 2048 or 3072 and q 224 or 256. Any pairing of the two is accepted.
			if((p_len != 2048
						&& p_len != 3072)){

				throw new USCryptoException("Invalid Parameters : P size must be 2048 or 3072" );
				
			}
			
			if((q_len != 224
					&& q_len != 256)){

				throw new USCryptoException("Invalid Parameters : Q size must be 224 or 256" );
				
			}

			// 기본 해시(SHA256)를 지정
			setHash(m_digest);
			oKCDSAKeyPair = m_assm.generateKeyPair(p_len, q_len);
			
		}catch (USCryptoException e) {
			throw new USCryptoException("kcdsaKeyGen failed");
		}

		return oKCDSAKeyPair;
	}	
}
