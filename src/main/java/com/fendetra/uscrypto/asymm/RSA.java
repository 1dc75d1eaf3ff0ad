package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.USCrypto_HashAlgorithm;
import com.fendetra.uscrypto.USCrypto_Random;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.math.USBigInteger;
import com.fendetra.uscrypto.params.ASymmCipherParam;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.RSAKeyParameter;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * RSA using raw modular exponentiation on whole blocks, with no padding added here. It also
 * generates key pairs with CRT parameters. The signature and parameter-based generateKeyPair
 * methods are not supported and return null or false.
 */
public class RSA implements AsymmCipher {

	private static BigInteger ONE  = BigInteger.valueOf(1);
	private static BigInteger ZERO = BigInteger.valueOf(0);

	/**
	 * Encryption or Decryption mode
	 */
	private boolean m_forEncryption = false;

	/**
	 * Key Parameters
	 */
	private RSAKeyParameter m_key = null;


	/**
	 * Constructor
	 */
	protected RSA() {
	}

	/**
	 * 초기화 key
	 * @param forEncryption
	 * @param key
	 */
	public void init(boolean forEncryption, ASymmCipherParam key) {

		m_forEncryption = forEncryption;

		if(forEncryption) {
			m_key = (USRSAPublicKey)key;
		}
		else {
			m_key = (USRSAPrivateCrtKey)key;
		}
	}

	/**
	 * 초기화 key
	 * @param key
	 */
	public void init(ASymmCipherParam key) {
		m_key = (RSAKeyParameter)key;
	}

	public KeyPair generateKeyPair(int length) throws USCryptoException {
		/**
		 * p prime generate routine
		 * q prime generate routine
		 * 1. n = p * q
		 * 2. check n.bitLength = length
		 * 3. OUTPUT n
		 */

		USRSAPublicKey		pub		 = null;
		USRSAPrivateCrtKey	pri		 = null;
		KeyPair				pair	 = null;

		int					pbitLength = 0;
		int					qbitLength = 0;

		byte[]				p_byte	 = null;
		byte[]				q_byte	 = null;

		BigInteger			n				= null;
		BigInteger			e_data			= null;
		BigInteger			d				= null;
		BigInteger			p				= null;
		BigInteger			q				= null;
		BigInteger			dP				= null;
		BigInteger			dQ				= null;
		BigInteger			qInv			= null;

		/** 공개지수 **/
		e_data = BigInteger.valueOf(65537);  // fixed 0x10001 (65537)

		try {

			pub = new USRSAPublicKey();
			pri = new USRSAPrivateCrtKey();

			// PQ bitLength의 분배
			pbitLength		= (length + 1) / 2;
			// p takes the larger half of the bits. For length 2048 that is 1024 and 1024; for
			// length 1025, p gets 513 bits and q gets 512.
			qbitLength		= length - pbitLength;

			// Repeat until p is probably prime (certainty 10) and gcd(e, p-1) = 1. Without the gcd
			// check, e has no inverse mod phi and modInverse below throws.
			do {
				USBigInteger	p_temp   = new USBigInteger(pbitLength);
				p_byte = p_temp.toByteArray();
				p_temp = null;
				p = new BigInteger(p_byte);  // from Java API
			} while ((p.isProbablePrime(10) == false) || (e_data.gcd(p.subtract(ONE)).equals(ONE) == false));
			// 공개지수와 p-1 간의 서로소 관계를 만족하기 위해 루프 수행

			while(true) {
				// q must pass the same tests, differ from p, and give n exactly length bits. The
				// product of two half-length numbers can come out one bit short.
				USBigInteger	q_temp = new USBigInteger(qbitLength);
				q_byte = q_temp.toByteArray();
				q_temp = null;

				q = new BigInteger(q_byte);  // from Java API
				q_byte = null;

				// 공개지수와 q-1 간의 서로소 관계 및 p != q 을 만족시키기 위해 루프 수행
				if(q.isProbablePrime(10) && e_data.gcd(q.subtract(ONE)).equals(ONE) && !p.equals(q)) {
					// Modulus 생성   n = p * q
					n = p.multiply(q);

					// Modulus length가 length와 일치여부 체크.
					if(n.bitLength() == length)
						break;

					// n이 맞지 않는다면 p를 새로운 값으로 넣기 위해
					p = p.max(q);
				}
			}

			// d 생성
			BigInteger	pMinus1		= p.subtract(ONE);
			BigInteger	qMinus1		= q.subtract(ONE);
			BigInteger	phi			= pMinus1.multiply(qMinus1);
			// Since e is coprime to both p-1 and q-1, it is coprime to phi, so this inverse
			// exists.
			d = e_data.modInverse(phi);

			// CRT Parameter 생성
			dP = d.remainder(pMinus1);
			// dP and dQ reduce d for CRT. The inverse of q mod p needs p != q, which the q loop
			// enforces.
			dQ = d.remainder(qMinus1);

			// qInv = q^-1 mod p
			qInv = q.modInverse(p);

			pub.setRSAPublicKey(n, e_data);
			pri.setRSAPrivateCrtKey(n, e_data, d, p, q, dP, dQ, qInv);

			pair = new KeyPair();
			pair.setPublickey(pub);
			pair.setPrivateKey(pri);

			return pair;
		}
		catch(Exception e) {
			// Any failure, including a non-invertible exponent, is reported as this exception
			// without its cause.
			throw new USCryptoException("RSA generateKeyPair Failed");
		}
		finally {
			n				= null;
			e_data			= null;
			d				= null;
			p				= null;
			q				= null;
			dP				= null;
			dQ				= null;
			qInv			= null;
		}
	}
	
	/**
	 * Same as the fixed-exponent version, but E comes from the caller. E must be odd: p-1 is even
	 * for every odd prime p, so with an even E the p loop never ends.
	 */
	public KeyPair generateKeyPair(int length, BigInteger E) throws USCryptoException {
		/**
		 * p prime generate routine <br>
		 * q prime generate routine <br>
		 * 1. n = p * q <br>
		 * 2. check n.bitLength = length <br>
		 * 3. OUTPUT n <br>
		 */

		USRSAPublicKey		pub		 = null;
		USRSAPrivateCrtKey	pri		 = null;
		KeyPair				pair	 = null;

		int					pbitLength = 0;
		int					qbitLength = 0;

		byte[]				p_byte	 = null;
		byte[]				q_byte	 = null;

		BigInteger			n				= null;
		BigInteger			e_data			= null;
		BigInteger			d				= null;
		BigInteger			p				= null;
		BigInteger			q				= null;
		BigInteger			dP				= null;
		BigInteger			dQ				= null;
		BigInteger			qInv			= null;

		/** 공개지수 **/
		e_data = E;

		try {

			pub = new USRSAPublicKey();
			pri = new USRSAPrivateCrtKey();

			// PQ bitLength의 분배
			pbitLength		= (length + 1) / 2;
			qbitLength		= length - pbitLength;

			do {
				USBigInteger	p_temp   = new USBigInteger(pbitLength);
				p_byte = p_temp.toByteArray();
				p_temp = null;
				p = new BigInteger(p_byte);  // from Java API
			} while ((p.isProbablePrime(10) == false) || (e_data.gcd(p.subtract(ONE)).equals(ONE) == false));
			// 공개지수와 p-1 간의 서로소 관계를 만족하기 위해 루프 수행

			while(true) {
				USBigInteger	q_temp = new USBigInteger(qbitLength);
				q_byte = q_temp.toByteArray();
				q_temp = null;

				q = new BigInteger(q_byte);  // from Java API

				// 공개지수와 q-1 간의 서로소 관계 및 p != q 을 만족시키기 위해 루프 수행
				if(q.isProbablePrime(10) && e_data.gcd(q.subtract(ONE)).equals(ONE) && !p.equals(q)) {
					// Modulus 생성   n = p * q
					n = p.multiply(q);

					// Modulus length가 length와 일치여부 체크.
					if(n.bitLength() == length)
						break;

					// n이 맞지 않는다면 p를 새로운 값으로 넣기 위해
					p = p.max(q);
				}
			}

			// d 생성
			BigInteger	pMinus1		= p.subtract(ONE);
			BigInteger	qMinus1		= q.subtract(ONE);
			BigInteger	phi			= pMinus1.multiply(qMinus1);
			d = e_data.modInverse(phi);

			// CRT Parameter 생성
			dP = d.remainder(pMinus1);
			dQ = d.remainder(qMinus1);

			// qInv = q^-1 mod p
			qInv = q.modInverse(p);

			pub.setRSAPublicKey(n, e_data);
			pri.setRSAPrivateCrtKey(n, e_data, d, p, q, dP, dQ, qInv);

			pair = new KeyPair();
			pair.setPublickey(pub);
			pair.setPrivateKey(pri);

			return pair;
		}
		catch(Exception e) {
			throw new USCryptoException("RSA generateKeyPair Failed");
		}
		finally {
			n				= null;
			e_data			= null;
			d				= null;
			p				= null;
			q				= null;
			dP				= null;
			dQ				= null;
			qInv			= null;
		}
	}

	public byte[] calcBlock(byte[] in, int inOff, int len) throws USCryptoException {
		int		blockLen	= 0;
		byte[]	retval		= null;

		// Modulus bytes k. For a 2048-bit modulus, (2048+7)/8 = 256.
		blockLen = (m_key.getModulus().bitLength() + 7) / 8;

		try {
			// algCode 2 : private key
			if(m_key.getAlgCode() == 2) {
				// Alg code 2 takes the blinded private-exponent path. Any other code uses
				// getExponent as a public key.
				retval = privatekeyCalcBlock(in, inOff, len, blockLen);
			} else {
				retval = publickeyCalcBlock(in, inOff, len, blockLen);
			}
		} catch(USCryptoException ue) {
			throw ue;
		} finally {
			// The key's finalize runs after every call, whether the operation succeeded or threw.
			if(m_key != null) m_key.finalize();
		}

		return retval;

	}

	/**
	 * Computes c = m^e mod n, reading the input as unsigned big-endian. The result is left-padded
	 * to blockSize, the modulus length.
	 */
	private byte[] publickeyCalcBlock(byte[] in, int inOff, int inLen, int blockSize) throws USCryptoException {
		byte[]		block		= null;
		BigInteger	input		= null;
		BigInteger	c			= null;
		byte[]		output		= null;
		byte[]		result		= null;

		try {
			if(inOff == 0 && inLen == in.length) {
				block = in;
			}
			else {
				block = new byte[inLen];
				USCryptoUtil.USArrayCopy(in, inOff, block, 0, inLen);
			}

			// body array를 BigInteger 형식으로 입력
			input = new BigInteger(1, block);

			// c = m^e mod n
			c = input.modPow(m_key.getExponent(), m_key.getModulus());
			// The magnitude, without the sign byte toByteArray adds when the top bit is set, is
			// right-aligned in blockSize bytes.
			result = USCryptoUtil.BigToBytes(c);
			output = new byte[blockSize];
			USCryptoUtil.USArrayCopy(result, 0, output, blockSize - result.length, result.length);
		}
		catch(Exception e) {
			throw new USCryptoException("RSA publickey calcBlock Failed");
		}
		finally {
			USCryptoFree.memory_free(block);
			input	= null;
			c		= null;
		}

		return output;
	}

	private byte[] privatekeyCalcBlock(byte[] in, int inOff, int inLen, int blockSize) throws USCryptoException {
		byte[]					block		= null;
		BigInteger				input		= null;
		BigInteger				m			= null;
		BigInteger				x			= null;
		BigInteger				r			= null;
		byte[]					output		= null;
		byte[]					result		= null;
		USCrypto_Random		rand;
		byte[]					blindSeed	= null;

		USRSAPrivateCrtKey		prikey		= null;

		try {
			prikey = (USRSAPrivateCrtKey)m_key;

			if(inOff == 0 && inLen == in.length) {
				block = in;
			}
			else {
				block = new byte[inLen];
				USCryptoUtil.USArrayCopy(in, inOff, block, 0, inLen);
			}

			// body array를 BigInteger 형식으로 입력
			input = new BigInteger(1, block);

			// m = c^d mod n
			// c = c' * r^e mod n
			rand		= new USCrypto_Random();
			// The seed is as long as the modulus, for example 256 bytes for a 2048-bit key.
			blindSeed	= rand.genRandom((prikey.getModulus().bitLength() + 7) / 8);

			r = new BigInteger(1, blindSeed).mod(prikey.getModulus().subtract(ONE));

			// Together with the mod above, this keeps r in [1, n-2].
			if(r.compareTo(ONE) < 0) r = ONE;

			USCryptoFree.memory_free(blindSeed);

			// Blinds the input as r^e * c mod n. Raising it to d gives r * c^d, so the private
			// operation never sees c itself.
			x = r.modPow(prikey.getPublicExponent(), prikey.getModulus()).multiply(input)
					.mod(prikey.getModulus());

			// m' = ((c')^d mod p * q) * r^{-1} mod n
			input = x;

			m = input.modPow(prikey.getPrivateExponent(), prikey.getModulus());
			// Multiplying by r^-1 mod n cancels the blinding factor and leaves c^d mod n.
			m = m.multiply(r.modInverse(prikey.getModulus())).mod(prikey.getModulus());
			output = m.toByteArray();

			// Java API에서 생성하는 데이터의 경우 leading zero 길이로 인해 길이가 1이 더 생길 경우 삭제한다.
			if(output[0] == 0 && output.length > blockSize) {
				// The sign byte is dropped only when it makes the output longer than blockSize.
				result = new byte[output.length - 1];
				USCryptoUtil.USArrayCopy(output, 1, result, 0, result.length);
				return result;
			}

			if(output.length < blockSize) {	// 출력 데이터가 blocklen의 길이에 미치지 않는다면 앞자리에 0을 채운다.
				// Left-pads with zeros to blockSize. For a 2048-bit key, a 250-byte result becomes
				// 256 bytes.
				result = new byte[blockSize];
				USCryptoUtil.USArrayCopy(output, 0, result, result.length - output.length, output.length);
				return result;
			}

		}
		catch(USCryptoException e) {
			// Only USCryptoException is caught here; runtime exceptions from BigInteger pass
			// through unchanged.
			throw new USCryptoException("RSA privatekey calcBlock Failed");
		}
		finally {
			USCryptoFree.memory_free(block);
			input	= null;
			m		= null;
			x		= null;
		}
		return output;
	}

	/**
	 * Encryption accepts one byte less than the modulus so that the value stays below n. For 2048
	 * bits that is 255 bytes in and 256 out; decryption is the reverse.
	 */
	public int getInputBlockSize() {
		int		bitSize;

		bitSize = m_key.getModulus().bitLength();

		if(m_forEncryption)
			return (bitSize + 7) / 8 - 1;

		return (bitSize + 7) / 8;
	}

	public int getOutputBlockSize() {
		int		bitSize = 0;

		bitSize = m_key.getModulus().bitLength();

		if(m_forEncryption)
			return (bitSize + 7)	/ 8;

		return (bitSize + 7) / 8 - 1;
	}

	/**
	 * signSignature()
	 * 서명 메소드 (RSA에서는 지원하지 않음)
	 * @param	message	: 원문
	 * @param	offset	: 서명문 오프셋
	 * @param	len		: 서명문 입력 길이
	 * @return	null
	 */
	public BigInteger[] signSignature(byte[] message, int offset, int len) {
		return null;
	}

	/**
	 * verifySignature()
	 * 서명 검증 메소드 (RSA에서는 지원하지 않음)
	 * @param	message	: 서명될 원문
	 * @param	offset	: 서명문 오프셋
	 * @param	len		: 서명문 입력 길이
	 * @param	r		: 서명문r값
	 * @param	s		: 서명문s값
	 * @return	false
	 */
	public boolean verifySignature(byte[] message, int offset, int len, BigInteger r, BigInteger s) {
		return false;
	}

	/**
	 * setHash()
	 * 해쉬 알고리즘 설정 메소드 (RSA에서는 사용하지 않음)
	 * @param	digest : 해쉬 알고리즘
	 */
	public void setHash(USCrypto_HashAlgorithm digest) {
	}

	@Override
	public KeyPair generateKeyPair(BigInteger P, BigInteger Q, BigInteger G) {
		return null;
	}

	@Override
	public KeyPair generateKeyPair(int pLen, int qLen) {
		return null;
	}

	@Override
	public KeyPair generateKeyPair(ECDHParameters param) throws USCryptoException {
		return null;
	}

	/**
	 * Deprecated
	 * min 이상 max 이하 임의의 정수를 반환하는 메소드
	 *
	 * @param min the minimum value
	 * @param max the maximum value
	 * @param random the random source
	 * @return a number between min and max
	 */
	@Deprecated
	private BigInteger newR(BigInteger min, BigInteger max, SecureRandom random) throws USCryptoException {
		BigInteger		x		= null;
		int				cmp		= 0;

		cmp = min.compareTo(max);
		if (cmp >= 0) {
			if (cmp > 0)
				throw new USCryptoException("Rsa Create R'min' may not be greater than 'max'");

			return min;
		}

		if (min.bitLength() > max.bitLength() / 2)
			return newR(ZERO, max.subtract(min), random).add(min);

		for (int i = 0; i < 1000; ++i) {
			x = new BigInteger(max.bitLength(), random);
			if (x.compareTo(min) >= 0 && x.compareTo(max) <= 0)
				return x;
		}

		return new BigInteger(max.subtract(min).bitLength() - 1, random).add(min);
	}
}
