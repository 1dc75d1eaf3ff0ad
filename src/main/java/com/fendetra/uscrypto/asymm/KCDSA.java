/*
 * Implements KCDSA signing and verification, plus generation of domain parameters (prime p, prime
 * q, generator g) and of key pairs. Parameters come from a hash-based PRNG: a prime J is drawn
 * from a random seed, q is then drawn from seed || counter until p = 2Jq+1 is prime, and g =
 * h^(2J) mod p. The private key x lies in 1..q−1 and the public key is y = g^(x⁻¹ mod q) mod p.
 * setHash must come before any method that uses PRNG, signSignature or verifySignature, and init
 * must supply a private key before signing or a public key before verifying.
 */
package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.USCryptoManager;
import com.fendetra.uscrypto.USCryptoStatus;
import com.fendetra.uscrypto.USCrypto_HashAlgorithm;
import com.fendetra.uscrypto.USCrypto_Random;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.math.USBigInteger;
import com.fendetra.uscrypto.math.USBigNum;
import com.fendetra.uscrypto.params.ASymmCipherParam;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.KCDSAKeyParm;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

public class KCDSA implements AsymmCipher {
	private BigInteger ONE = BigInteger.valueOf(1);
	private BigInteger TWO = BigInteger.valueOf(2);

	/**
	 * USBigInteger copies of ONE and TWO, so generateKeyPair can rebuild p from temp_J and temp_q
	 * for the primality tests alongside the BigInteger p that is returned.
	 */
	private USBigInteger ONE_temp = USBigInteger.valueOf(1);
	private USBigInteger TWO_temp = USBigInteger.valueOf(2);

	private static BigInteger Zero = BigInteger.valueOf(0);

	/**
	 * Set by init; signSignature casts it to USKCDSAPrivateKey and verifySignature to
	 * USKCDSAPublicKey, so the wrong kind of key throws ClassCastException.
	 */
	private KCDSAKeyParm m_key = null;
	/**
	 * Null until setHash; PRNG, signing and verification all feed this one digest, and its output
	 * size fixes the byte length of r.
	 */
	private USCrypto_HashAlgorithm m_digest = null;

	public static final int SHA_224 = 1;
	public static final int SHA_256 = 2;

	public static final int CTR_SUCCESS = 0; /* No errors */
	public static final int CTR_VERIFY_FAIL = 1; /* Signature verification failed */
	public static final int CTR_FATAL_ERROR = 2; /* An internal error occurred */

	final static int CTR_INVALID_POINTER = 3;
	final static int CTR_INVALID_ALG_PARAMS = 4; //알고리즘 파라미터가 유효하지 않음
	final static int CTR_MEMORY_ALLOC_ERROR = 5; //메모리 할당 문제가 발생함
	public final static int CTR_BUFFER_TOO_SMALL = 6; //제공된 버퍼가 너무 작음
	final static int CTR_INVALID_SIGNATURE_LEN = 8; //사용자가 검증을 요청한 코드의 길이가 정상적인 서명의 길이가 아님

	public static final int ERROR_OverModulus = 23;
	public static final int CTR_BN_NEGATIVE_RESULT = 24;

	static final int BN_MAX_BITS = 3072;
	static final int MAX_SEED_LEN = 64;
	static final int BitsInDIGIT = 32;

	/**
	 * These are static, so every instance shares them; the constructor reallocates them, which
	 * discards whatever an earlier generateParameters call stored.
	 */
	static USBigNum KCDSA_P; //== KCDSA prime
	static USBigNum KCDSA_Q; //== KCDSA subprime
	static USBigNum KCDSA_G; //== KCDSA generator
	static USBigNum KCDSA_x; //== KCDSA private key
	static USBigNum KCDSA_y; //== KCDSA public key
	/**
	 * m_Count keeps the counter value at which generateParameters found q and p; SeedLen is the
	 * byte length of the seed prefix that the counter is appended to.
	 */
	static int m_Count;
	static int SeedLen;

	protected KCDSA() {
		KCDSA_P = new USBigNum(97); //== KCDSA prime
		KCDSA_Q = new USBigNum(9); //== KCDSA subprime
		KCDSA_G = new USBigNum(97); //== KCDSA generator
		KCDSA_x = new USBigNum(9); //== KCDSA private key
		KCDSA_y = new USBigNum(97); //== KCDSA public key
		m_Count = 0;
		SeedLen = MAX_SEED_LEN;
	}

	@Override
	public byte[] calcBlock(byte[] in, int Off, int len) { 
		// Not use 
		return null; 
	}

	/**
	 * forEncryption is ignored; the key is only stored.
	 */
	public void init(boolean forEncryption, ASymmCipherParam key) { 
		m_key = (KCDSAKeyParm) key; 
	}

	/**
	 * Expands seed into n bits built from digests of seed || count. Example with q_length 256, n
	 * 1788 and a 32-byte digest: k = 6, r = 252, V is 224 bytes; blocks 0..5 land at offsets 192
	 * down to 32, block 6 supplies the 32 leading bytes, and clearing the top nibble leaves
	 * exactly 1788 significant bits.
	 */
	private byte[] PRNG(int q_length, byte[] seed, int n) throws USCryptoException {
		int k = 0, r = 0, arrayLen = 0, tempLen = 0, offsetLen = 0, tempOffset = 0;
		byte[] temp = null, V = null;
		byte count = 0;

		try {
			k = n / q_length;
			r = n % q_length; 
			// When n is a multiple of q_length the output is n/8 bytes; otherwise one extra byte
			// holds the rounded-up partial block.
			if(r == 0)
				arrayLen = n >>> 3;
			else 
				arrayLen = (n >>> 3) + 1; 

			V = new byte[arrayLen]; 
			tempLen = m_digest.getDigestSize();
			temp = new byte[tempLen];

			// Blocks are written from the end of V backwards, one digest per step, so block i
			// occupies arrayLen−(i+1)·digestSize; the layout assumes a digest of q_length bits.
			for(int i=0;i<k;i++) {
				m_digest.update(seed, 0, seed.length);
				m_digest.update(count); 
				m_digest.digest(temp, 0); 

				USCryptoUtil.USArrayCopy(temp, 0, V, arrayLen - ((i+1) * tempLen), tempLen); 

				count++; 
			}

			// The last hash uses count = k and only its trailing (r+4)/8 bytes are kept for the
			// front of V.
			m_digest.update(seed, 0, seed.length);
			m_digest.update(count); 
			m_digest.digest(temp, 0);

			offsetLen = (r + 4) >>> 3; 
			tempOffset = temp.length - offsetLen; 

			USCryptoUtil.USArrayCopy(temp, tempOffset, V, 0, offsetLen); 


			if(r != 0) 
				V[0] &= 0x0F;

			return V; 
		}
		finally{
			USCryptoFree.memory_free(temp); 
		}
	}

	/**
	 * Each int of pData is written big-endian in its array order, so the result has four bytes per
	 * word of pData.
	 */
	public byte[] USBigNumToByte(USBigNum inputValue) {
		IntBuffer intBuffer = IntBuffer.wrap(inputValue.pData);
		ByteBuffer byteBuffer = ByteBuffer.allocate(intBuffer.capacity() * Integer.SIZE / Byte.SIZE);

		for (int i=0; i<intBuffer.capacity(); ++i)
		{
			byteBuffer.putInt(intBuffer.get(i));
		}

		byteBuffer.flip();

		return byteBuffer.array();
	}

	/**
	 * Searches for J, q and p with p = 2Jq+1, then for g, leaving them in KCDSA_P, KCDSA_Q and
	 * KCDSA_G. Returns 0 on success, CTR_FATAL_ERROR when no counter below 2^24 works, or the
	 * nonzero code of a failed big-number operation.
	 */
	public int generateParameters(int PrimeBits, int SubPrimeBits) throws USCryptoException
	{
		int j,tmp;

		byte[] retByte = null;
		int i, ret, Count = 0;

		byte[] bzTmp = new byte[BN_MAX_BITS/8+4];

		byte[] tSeed = null;
		byte[] SeedValue = new byte[56];

		int[] g = { 
				-1770716942, 1256219750, -1943096216, -1067805960,
				-1022034410, 1415378996, 1932656659, 539278208,
				-121961349, 1726012164, 1653817542, -321590256,
				74060520, -2140354994, 1509689410, -1071982424,
				-1245304739, 939571616, 1483593841, -1668512304,
				1846591706, -826821382, 1610395816, -2133902620,
				791695967, 1814017884, 929730791, 1813706496,
				-128389977, 304377798, -1166116818, -261243868,
				-913797464, -1070469446, 1164500093, 1479379280,
				-104843087, 1984329120, -665173987, -922969724,
				1177348802, 1382220942, 1934929128, 1087627984,
				-1679776037, -2072274044, -78241605, -1062063232,
				-123939588, -1105970558, 308321430, 1218022456,
				1566575208, 11867784, 832053369, -259461640,
				-903067643, 1247687072, 1478404196, -194226496,
				503353002, -1676717022, -2018727896, -1932031344
		};
		// one word of the exponent for each word of P, up to 96 for 3072 bits
		g = Arrays.copyOf(g, PrimeBits / BitsInDIGIT);

		USBigNum BN_Tmp1 =null, BN_Tmp2 =null, BN_KCDSA_J =null;

		Random random = new SecureRandom();

		BN_Tmp1 = new USBigNum(PrimeBits/BitsInDIGIT+1); 
		BN_Tmp2 = new USBigNum(PrimeBits/BitsInDIGIT+1);


		for (j=0 ; j<PrimeBits / BitsInDIGIT + 2 ; j++ ){
			if( BN_Tmp1!=null ){ 
				BN_Tmp1.pData[j]=0; 
				if(BN_Tmp2 !=null) 
					BN_Tmp2.pData[j]=0; 
			} 
		} 

		// tSeed holds 36 random bytes so that the SubPrimeBits/8 seed bytes plus the four counter
		// bytes written later fit.
		do{
			try {
				tSeed = new USCrypto_Random().genRandom(36);

				SeedLen=SubPrimeBits/8;
				SeedValue= Arrays.copyOf(tSeed, SeedLen);

				bzTmp = PRNG(SubPrimeBits, SeedValue,PrimeBits - SubPrimeBits - 4);

			} catch (USCryptoException e) {
				e.printStackTrace();
			}

			// OS2BN reads (PrimeBits−SubPrimeBits)/8 bytes into BN_Tmp1.
			USBigNum.OS2BN(bzTmp,(PrimeBits - SubPrimeBits) /8,BN_Tmp1 );

			if(BN_Tmp1 != null ){ 
				// Forcing the top bit fixes J's length and forcing bit 0 makes it odd; the loop
				// repeats until MillerRabin returns 0.
				USBigNum.SetBitDIGIT(BN_Tmp1.pData , PrimeBits - SubPrimeBits - 1); 
				USBigNum.SetBitDIGIT(BN_Tmp1.pData , 0); 
			} 
			else break; 
		}while (USBigNum.MillerRabin( BN_Tmp1 )!=0);

		BN_KCDSA_J = new USBigNum(PrimeBits/BitsInDIGIT+1);

		if( BN_KCDSA_J == null ){ 
			return CTR_FATAL_ERROR; 
		} 

		// J is copied so it can later be doubled into the exponent 2J while BN_Tmp1 stays J as the
		// multiplicand of every p = J·q trial.
		for (i = BN_Tmp1.Length - 1; i >= 0 ; i--){ 
			BN_KCDSA_J.pData[i] = BN_Tmp1.pData[i]; 
		} 


		if (BN_KCDSA_J != null){
			BN_KCDSA_J.Length = BN_Tmp1.Length;
			BN_KCDSA_J.Space = BN_Tmp1.Space; 
		} 

		// Each counter gives a fresh q candidate; reaching 1<<24 (16777216) ends the search with
		// CTR_FATAL_ERROR.
		for(Count=1;Count<= 1<<24; Count++) {
			if( Count == ( 1 << 24 ) ){ 
				return CTR_FATAL_ERROR; 
			} 
			tmp = USBigNum.BIG_W2B(Count); 

			// The four bytes of BIG_W2B(Count) are stored low byte first right after the seed.
			tSeed[SeedLen]= (byte) (tmp&0xFF); 
			tSeed[SeedLen+1]= (byte) ((tmp>>>8)&0xFF); 
			tSeed[SeedLen+2]= (byte) ((tmp>>>16)&0xFF); 
			tSeed[SeedLen+3]= (byte) ((tmp>>>24)&0xFF); 

			// Seed || Count, the count in big-endian byte order
			SeedValue= Arrays.copyOf(tSeed, SeedLen + 4);

			try {
				bzTmp = PRNG(SubPrimeBits, SeedValue,SubPrimeBits);
			} catch (USCryptoException e) {
				e.printStackTrace();
			}


			USBigNum.OS2BN(bzTmp, SubPrimeBits/8, KCDSA_Q);  


			USBigNum.SetBitDIGIT( KCDSA_Q.pData , SubPrimeBits -1); 
			USBigNum.SetBitDIGIT( KCDSA_Q.pData , 0);

			// KCDSA_P = J·q as an intermediate value.
			ret = USBigNum.BN_Mul(KCDSA_P,BN_Tmp1, KCDSA_Q); 


			if( ret != 0 ){ 
				return ret; 
			} 

			// When J·q already reaches PrimeBits bits, doubling would exceed PrimeBits, so the
			// counter is skipped; otherwise shifting gives 2Jq, which is even, and setting bit 0
			// makes it 2Jq+1.
			if( USBigNum.CheckBitDIGIT( KCDSA_P.pData , PrimeBits -1 ) == 0){ 
				ret= USBigNum.BN_SHL( KCDSA_P , KCDSA_P, 1  );
				if( ret != 0 )	return ret; 
				USBigNum.SetBitDIGIT( KCDSA_P.pData , 0 ); 
				if( ( USBigNum.MillerRabin(KCDSA_Q) == 0) && ( USBigNum.MillerRabin(KCDSA_P) == 0) ) { 
					m_Count = Count; 
					break; 
				} 
			} 
		} 


		// With p−1 = 2Jq, any base raised to 2J has an order dividing q, which is what g needs.
		ret = USBigNum.BN_SHL( BN_KCDSA_J , BN_KCDSA_J , 1 ); 

		if( ret != 0 ){ 
			return ret; 
		} 
		// A random base of PrimeBits/32 words is raised to 2J mod P, and a result of 1 is retried.
		do {
			for(i = 0 ; i < PrimeBits / BitsInDIGIT; i ++) {
				g[i] = random.nextInt();
			}

			for (i =0; i < PrimeBits / BitsInDIGIT ; i++)
			{
				BN_Tmp2.pData[i] = g[i];
			}

			BN_Tmp2.Length = PrimeBits / BitsInDIGIT ; 
			BN_Tmp2.Space = PrimeBits / BitsInDIGIT + 1 ;	

			ret = USBigNum.BN_ModExp( KCDSA_G , BN_Tmp2 , BN_KCDSA_J , KCDSA_P );

			if( ret != 0 ){
				return ret; 
			} 

		} while ( USBigNum.BN_Cmp( KCDSA_G , USBigNum.BN_One)  == 0);

		ret = 0;

		// Only the temporaries are destroyed; P, Q and G stay in the static fields.
		if(BN_Tmp1 != null) USBigNum.DestroyBigNum(BN_Tmp1);

		if(BN_Tmp2 != null) USBigNum.DestroyBigNum(BN_Tmp2);

		if(BN_KCDSA_J != null) USBigNum.DestroyBigNum(BN_KCDSA_J);

		return ret;

	}

	/**
	 * Uses caller-supplied p, q and g: x comes from generate_X by rejection sampling and y from
	 * generate_Y.
	 */
	public KeyPair generateKeyPair(BigInteger p, BigInteger q, BigInteger g) throws USCryptoException {
		BigInteger x = null;
		BigInteger y = null;
		KCDSAKeyParm parm = null;
		USKCDSAPublicKey pub = null;
		USKCDSAPrivateKey pri = null;
		KeyPair pair = null;

		try {
			pub = new USKCDSAPublicKey();
			pri = new USKCDSAPrivateKey();

			parm = new KCDSAKeyParm(p, q, g);
			x = generate_X(parm);
			y = generate_Y(parm, x);

			pub.setKCDSAPublicKey(y, parm.m_p, parm.m_q, parm.m_g);
			pri.setKCDSAPrivateKey(x, parm.m_p, parm.m_q, parm.m_g);

			pair = new KeyPair();

			pair.setPublickey(pub);
			pair.setPrivateKey(pri);

			return pair;
		}
		catch(USCryptoException e) {
			throw new USCryptoException("KCDSA generateKeyPair Failed");
		}
	}

	/**
	 * Reads only the first four bytes, big-endian: {0x01,0x02,0x03,0x04} gives 0x01020304; a
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public static int byteArrayToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i] & 0x000000FF) << shift;
		}
		return value;
	}

	/**
	 * Same construction as generateParameters using BigInteger: prime J from a seed, q from seed
	 * || counter, p = 2Jq+1, then g and a key pair.
	 */
	public KeyPair generateKeyPair(int p_length, int q_length) throws USCryptoException { 
		int i, count = 0;
		int SEED_START_OFFSET = 4;
		byte[] seed = null, U = null,  h_byte = null, count_byte = null, seed_count = null;
		int mask; 
		BigInteger q,p, h, g, x,xInverse, y,J;
		USBigInteger temp_J,temp_q,temp_p;
		USKCDSAPublicKey pub = null;
		USKCDSAPrivateKey pri = null;
		KeyPair pair = null;

		h = null;
		xInverse = null;

		try {	        
			mask = 0xFF;        

			USCrypto_Random usrandom = new USCrypto_Random();

			count_byte = new byte[4];
			seed_count = new byte[(q_length / 8) + SEED_START_OFFSET];	        	        

			pub = new USKCDSAPublicKey();
			pri = new USKCDSAPrivateKey();

			SecureRandom rand = new SecureRandom();
			do { 
				seed = usrandom.genRandom(q_length /8);
				// J has p_length−q_length−4 bits from PRNG; setting bit 7 of U[0] and the last bit
				// fixes its top byte and makes it odd.
				U = PRNG(q_length, seed, p_length - q_length - 4); 
				U[0] |= 0x80; 
				U[(U.length - 1)] |= 0x01;   

				J = new BigInteger(1,U);

				temp_J = new USBigInteger(1,U);

			} while (!temp_J.isProbablePrime(20));

			count = 0;   

			while (true) {
				// After 2^24 counters the counter restarts at zero and J is drawn again from PRNG
				// on the same seed.
				if(++count > 16777216 ) {
					count = 0;

					do { 
						U = PRNG(q_length, seed, p_length - q_length - 4); 
						U[0] |= 0x80;  
						U[(U.length - 1)] |= 0x01;                      
						J = new BigInteger(1,U);
						temp_J = new USBigInteger(1,U); 
					} while (!temp_J.isProbablePrime(20)); 
				} 

				// The counter is appended big-endian: count 1 gives 00 00 00 01.
				for(i=0;i<4;i++) {
					count_byte[i] = (byte) (count >>> (24 - (8 * i)) & mask);
				}

				USCryptoUtil.USArrayCopy(seed, 0, seed_count, 0, seed.length);
				USCryptoUtil.USArrayCopy(count_byte, 0, seed_count, seed.length, 4);

				// q is q_length bits from seed || count, with top and bottom bits forced on.
				U = PRNG(q_length, seed_count, q_length);

				U[0] |= 0x80;                   
				U[U.length - 1] |= 0x01;                  
				q = new BigInteger(1,U);
				temp_q = new USBigInteger(1,U);

				p = (TWO.multiply(J).multiply(q)).add(ONE);

				temp_p = TWO_temp.multiply(temp_J).multiply(temp_q).add(ONE_temp);

				// Candidates longer than p_length bits are discarded before any primality test; q
				// is tested first and a failure of either moves on to the next counter.
				if(p.bitLength() <= p_length) {
					if(!temp_q.isProbablePrime(10))
					{
						continue;
					}         

					if(!temp_p.isProbablePrime(10)) {
						continue; 
					}      

					else {
						break; 
					}
				}
			}

			// pick a new h until it yields a valid generator g
			while (true) { 
				// h is redrawn until 1 < h < p−1.
				h_byte = usrandom.genRandom(q_length /8);
				h = new BigInteger(1, h_byte);

				if(h.compareTo(ONE) <= 0 || h.compareTo(p.subtract(ONE)) >= 0)
					continue;

				// Since p−1 = 2Jq, g = h^(2J) has order dividing q; g > 1 and g^q = 1 mod p
				// confirm order exactly q.
				g = h.modPow((TWO.multiply(J)),p);

				if(g.compareTo(ONE) > 0 && (g.modPow(q,p)).equals(ONE)) {
					x = generate_X(q);	            	

					// The public key uses the inverse of x mod q, matching generate_Y and the y
					// recomputed in signSignature.
					xInverse = x.modInverse(q);
					y = g.modPow(xInverse, p);

					pub.setKCDSAPublicKey(y, p, q, g);
					pri.setKCDSAPrivateKey(x, p, q, g);		            	

					pair = new KeyPair();
					pair.setPublickey(pub);
					pair.setPrivateKey(pri);                

					y = null;x=null;p=null;q=null;g=null;

					return pair;
				}
			}
		}
		catch(USCryptoException e) {
			throw new USCryptoException("KCDSA generateKeyPair Failed");
		}
	}

	/**
	 * Derives x from a random XKEY and a PRNG-expanded random seed: XVAL = (XKEY + XSEED) mod 2^b
	 * with b = bitLength(q), then x = PRNG(XVAL) mod q.
	 */
	private BigInteger generate_X(BigInteger q) throws USCryptoException { 
		byte[] oupri = null, xkey=null, xseed = null, xval = null,tmp=null ;

		BigInteger TWO_POW_b = null; 
		BigInteger X, XKEY, XVAL, XSEED, xTmp; 

		X = null; 

		int qByteSize = q.bitLength()/8;

		USCrypto_Random usRandom = new USCrypto_Random();

		xkey=usRandom.genRandom(qByteSize);
		XKEY=new BigInteger(1, xkey);

		oupri = usRandom.genRandom(32);	//oupri 는 XKEY를 위한 시드로 사용된다.
		xseed=PRNG(q.bitLength(),oupri,q.bitLength());
		XSEED = new BigInteger(1, xseed); 

		TWO_POW_b = TWO.pow(q.bitLength());

		XVAL = XKEY.add(XSEED);
		XVAL = XVAL.mod(TWO_POW_b);

		// toByteArray prepends a zero sign byte when the top bit is set, so it is dropped before
		// the bytes seed PRNG.
		xval=XVAL.toByteArray();
		// xval[0]이 0일 경우 잘라 낸다.
		if(xval[0]==0){
			xval=subbytes(xval,1);
		}

		xTmp = new BigInteger(1, PRNG(q.bitLength(),xval,q.bitLength())); 

		X = xTmp;  

		X = X.mod(q); 
		xTmp= (X.add(XSEED)).mod(TWO_POW_b);

		tmp=xTmp.toByteArray();

		if(tmp[0]==0){
			tmp=subbytes(tmp,1);
		}

		xTmp= new BigInteger(1,PRNG(q.bitLength(),tmp,q.bitLength())); 

		XKEY = XKEY.add(xTmp); 
		XKEY = XKEY.mod(TWO_POW_b); 

		return X; 

	}

	/**
	 * Copies source from srcBegin to the end into a new array.
	 */
	public static byte[] subbytes(byte[] source, int srcBegin) {  
        return subbytes(source, srcBegin, source.length);  
    }

	/**
	 * Returns a new array holding source[srcBegin..srcEnd), exclusive of srcEnd.
	 */
	public static byte[] subbytes(byte[] source, int srcBegin, int srcEnd) {  
        byte destination[];  

        destination = new byte[srcEnd - srcBegin];  
        getBytes(source, srcBegin, srcEnd, destination, 0);  

        return destination;  
    } 

	public static void getBytes(byte[] source, int srcBegin, int srcEnd, byte[] destination, int dstBegin) {  
        USCryptoUtil.USArrayCopy(source, srcBegin, destination, dstBegin, srcEnd - srcBegin);  
    } 

	/**
	 * Draws (bitLength(q)+7)/8 random bytes and retries until the value is in 1..q−1, so every x
	 * returned is nonzero and below q.
	 */
	private BigInteger generate_X(KCDSAKeyParm keyParm) throws USCryptoException {
		byte[] x_byte = null;
		BigInteger retval = null;

		do { x_byte = (new USCrypto_Random()).genRandom((keyParm.m_q.bitLength() + 7) / 8);
		retval = new BigInteger(1, x_byte);
		} while(retval.equals(Zero) || retval.compareTo(keyParm.m_q) >= 0);

		return retval;
	}

	/**
	 * For prime q every x in 1..q−1 has an inverse mod q, which becomes the exponent of g.
	 */
	private BigInteger generate_Y(KCDSAKeyParm keyParm, BigInteger x) {
		BigInteger retval = null;
		retval = keyParm.m_g.modPow(x.modInverse(keyParm.m_q), keyParm.m_p);

		return retval;
	}  

	public KeyPair generateKeyPair(int length) {
		return null; 
	}

	public KeyPair generateKeyPair(int length, BigInteger E) {
		return null;
	}

	public int getInputBlockSize() { 
		//not use
		return 0;
	}

	public int getOutputBlockSize() {
		//not use 
		return 0; }
	/**
	 * Must be called before PRNG, signing or verification; the same digest object serves all of
	 * them.
	 */
	public void setHash(USCrypto_HashAlgorithm digest) { m_digest = digest; }

	/**
	 * Returns {r, s} with r = H(g^k mod p) and s = x(k − e) mod q, where e = (r XOR H(z ||
	 * message)) mod q; a zero s restarts with a new k.
	 */
	public BigInteger[] signSignature(byte[] message, int offset, int len) throws USCryptoException {
		byte[] r_byte = null, w_byte = null, temp_byte = null, z_temp = null, h = null, random_byte = null;
		BigInteger k = null, x = null, y = null, z = null, temp = null, e_data = null, w = null;
		USKCDSAPrivateKey prikey = null;
		BigInteger r, s;
		BigInteger[] retval = null;
		SecureRandom random = null;

		try {
			if(m_key == null)
				throw new USCryptoException("KCDSA Before Initialised");

			prikey = (USKCDSAPrivateKey)m_key;

			do {
				// In SELFTEST_STATE a fixed k is used, giving the same signature for the same key
				// and message.
				if(USCryptoManager.getStatus() == USCryptoStatus.SELFTEST_STATE)
					k = new BigInteger("593AA77F135FA1C8836B1A9D9A3670596493C33D61107C9A4DCD085E542AE4C7", 16);
				else {
					// k has bitLength(q) random bits and is redrawn while k ≥ q.
					do {
						random = new SecureRandom();
						random_byte = new USCrypto_Random().genRandom(32);

						random.setSeed(random_byte);

						k = new BigInteger(prikey.getQ().bitLength(), random);

					} while (k.compareTo(prikey.getQ()) >= 0);
				}

				w = prikey.getG().modPow(k, prikey.getP());

				r_byte = null;

				w_byte = BigToBytes(w);

				m_digest.update(w_byte, 0, w_byte.length);

				r_byte = m_digest.digest();

				r = new BigInteger(1, r_byte);

				x = prikey.getX();
				// y is recomputed from x with the generate_Y formula so that z matches what the
				// verifier takes from the public key.
				y = prikey.getG().modPow(x.modInverse(prikey.getQ()), prikey.getP());

				// z is the low 512 bits of y, hashed ahead of the message.
				z = y.mod(TWO.pow(512));

				z_temp = BigToBytes(z);

				m_digest.update(z_temp, 0, z_temp.length);
				m_digest.update(message, offset, len);

				h = m_digest.digest();

				//Perform XOR to make input for (e) data
				//h.length == r_byte.length
				temp_byte = new byte[h.length];
				for(int i=0;i<h.length;i++) temp_byte[i] = (byte)(r_byte[i] ^ h[i]);

				temp = new BigInteger(1, temp_byte);
				// BigInteger.mod is never negative, so e and s both fall in 0..q−1.
				e_data = temp.mod(prikey.getQ());
				s = x.multiply(k.subtract(e_data)).mod(prikey.getQ());

				USCryptoFree.memory_free(r_byte);
				USCryptoFree.memory_free(w_byte);
				USCryptoFree.memory_free(temp_byte);
				USCryptoFree.memory_free(z_temp);
				USCryptoFree.memory_free(h);

				k=null;x=null;y=null;z=null;temp=null;e_data=null;
			}while( s.equals(Zero) );

			retval = new BigInteger[2];
			retval[0] = r;
			retval[1] = s;

		}
		catch(USCryptoException e) {
			throw new USCryptoException("KCDSA signSignature Failed");
		}
		finally {
			// The key's finalize runs after every call, whether signing succeeds or throws.
			if(m_key != null) m_key.finalize();

			USCryptoFree.memory_free(r_byte);
			USCryptoFree.memory_free(w_byte);
			USCryptoFree.memory_free(temp_byte);
			USCryptoFree.memory_free(z_temp);
			USCryptoFree.memory_free(h);
			k=null;x=null;y=null;z=null;temp=null;e_data=null; r = null; s=null;
		}

		return retval;
	}

	/**
	 * Accepts only 0 < s < q and r no longer than the digest, then rebuilds w and checks that H(w)
	 * equals r.
	 */
	public boolean verifySignature(byte[] message, int offset, int len, BigInteger r, BigInteger s) throws USCryptoException {
		BigInteger BigP=null, BigQ=null, BigG=null, y=null, z=null, temp=null, e_data=null, w=null;
		byte[] w_byte=null, temp_r=null, r_byte=null, z_temp=null, h=null, temp_byte=null, ver=null;
		USKCDSAPublicKey publickey = null;

		try {
			if(m_key == null) 
				throw new USCryptoException("KCDSA Before Initialised");

			publickey = (USKCDSAPublicKey)m_key;

			// Reading the byte arrays with signum 1 treats p, q and g as unsigned magnitudes.
			BigP = new BigInteger(1,publickey.getP().toByteArray());
			BigQ = new BigInteger(1,publickey.getQ().toByteArray());
			BigG = new BigInteger(1,publickey.getG().toByteArray());

			//Step 2. Check for r and s
			if( Zero.compareTo(s) < 0 && BigQ.compareTo(s) > 0 && r.bitLength() <= 8 * m_digest.getDigestSize() ) {

				//Step 3. Treat (r) as byte Array with hash length
				//gen_r
				r_byte = new byte[m_digest.getDigestSize()];
				temp_r = BigToBytes(r);
				// r is right-aligned in a digest-sized buffer, restoring leading zero bytes that
				// BigInteger dropped when signing built r.
				USCryptoUtil.USArrayCopy(temp_r, 0, r_byte,(r_byte.length - temp_r.length), temp_r.length);


				//Step 4. Generate z bytes
				//gen_z  
				y = publickey.getY();

				z = y.mod(TWO.pow(512));
				z_temp = BigToBytes(z);

				m_digest.update(z_temp, 0, z_temp.length);
				m_digest.update(message, offset, len);

				h = m_digest.digest();

				if(h == null || h.length < 0) return false;

				//Step 8. Make e data
				//Perform XOR to make input data for e
				//h.length == r_byte.length
				temp_byte = new byte[h.length];
				for(int i=0;i<h.length;i++) temp_byte[i] = (byte)(r_byte[i] ^ h[i]);

				temp = new BigInteger(1, temp_byte);
				e_data = temp.mod(BigQ);

				//Step 10. Calculate
				// w=(y**s)*(g**e) mod p   
				w = ((y.modPow(s, BigP)).multiply(BigG.modPow(e_data,BigP))).mod(BigP);

				//Step 11. Generate digest with the calculated w
				//gen_w_byte
				w_byte = BigToBytes(w);

				// Because y = g^(x⁻¹) and s = x(k − e) mod q, y^s·g^e = g^(k−e+e) = g^k mod p, so
				// a valid signature reproduces the signer's w and H(w) equals r.
				m_digest.update(w_byte, 0, w_byte.length);
				ver = m_digest.digest();

				if(ver == null || ver.length < 0) return false;

				//Step 12. check for the sign is valid ( r == Verc )    
				for(int i=0 ; i< ver.length ; i++ ) {
					// Both arrays are digest-sized; the first differing byte rejects, and reaching
					// the loop's end leads to true.
					if(ver[i] != r_byte[i] )
						return false;
				} 
			} 
			else return false;

		}
		catch(USCryptoException e) {
			throw new USCryptoException("KCDSA verifySignature Failed");
		} 
		finally {
			if(m_key != null)
				m_key.finalize(); 
			r = null;s=null;BigP=null; BigQ=null; BigG=null; y=null; z=null; temp=null; e_data=null;w=null; 
			USCryptoFree.memory_free(z_temp);
			USCryptoFree.memory_free(h);
			USCryptoFree.memory_free( temp_byte);
			USCryptoFree.memory_free( ver); 
			USCryptoFree.memory_free( w_byte);
		}

		return true;
	}

	/**
	 * Returns the unsigned big-endian bytes: 0x7F gives {0x7F}, 0xFF has bitLength 8 so its sign
	 * byte is dropped from {0x00,0xFF} to give {0xFF}, and zero gives an empty array.
	 */
	private static byte[] BigToBytes(BigInteger big) {
		byte[] bigBytes = null;

		bigBytes = new byte[big.toByteArray().length];
		USCryptoUtil.USArrayCopy(big.toByteArray(), 0, bigBytes, 0, big.toByteArray().length);

		//It tests for removing sign bit or not.
		if(big.bitLength()%8 != 0) return bigBytes;

		byte[] smallerBytes = new byte[big.bitLength()/8];
		USCryptoUtil.USArrayCopy(bigBytes,1, smallerBytes,0, smallerBytes.length);

		return smallerBytes;
	}

	public KeyPair generateKeyPair(ECDHParameters param) throws USCryptoException {
		//not use
		return null;
	}
}
