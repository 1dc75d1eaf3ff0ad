/*
 * Holds an RSA public key made of a modulus n and an exponent e, both kept in the RSAKeyParameter
 * base class. The byte constructor unwraps an outer ASN.1 element and reads n, then e, from its
 * content with the inherited asnDecode. getEncoded reverses this: it encodes each value as an
 * INTEGER, concatenates n before e and wraps the result in an outer element. The constructors set
 * algorithm code 1.
 */
package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.RSAKeyParameter;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA 공개키를 제공한다.
 * 
 */
public class USRSAPublicKey extends RSAKeyParameter implements RSAPublicKey {
	private static final long serialVersionUID = -5623181360502036063L;

	/**
	 * 기본 생성자
	 * 
	 */
	public USRSAPublicKey() {
		// Empty key with algorithm code 1; n and e are supplied later through setRSAPublicKey.
		super.setAlgCode(1);
	}

	/**
	 * PublicKey byte 값을 입력받아 RSA 공개키 객체를 생성한다.
	 * @param bytes : 인코딩된 Publickey byte
	 */
	public USRSAPublicKey(byte[] bytes) throws USCryptoException {
		byte[] PublickeyInfo_byte = null;
		byte[] n_byte = null;
		byte[] e_byte = null;
		int[] cnt = null;

		if (bytes == null) {
			throw new USCryptoException("RSA Publickey is empty.");
		}

		try {
			cnt = new int[1];

			PublickeyInfo_byte = asnDecode(bytes, cnt);
			if (PublickeyInfo_byte == null || PublickeyInfo_byte.length == 0) {
				throw new USCryptoException(
						"RSA Publickey ASN.1 Decode Failed - PublickeyInfo is empty.");
			}

			// The shared read position is reset so n is read from the start of the inner content,
			// and e follows from where n ended.
			cnt[0] = 0;
			n_byte = asnDecode(PublickeyInfo_byte, cnt);
			// Emptiness is checked before conversion because new BigInteger throws
			// NumberFormatException on a zero-length array.
			if (n_byte == null || n_byte.length == 0) {
				throw new USCryptoException(
						"RSA Publickey ASN.1 decoded 'n' is empty.");
			}
			e_byte = asnDecode(PublickeyInfo_byte, cnt);
			if (e_byte == null || e_byte.length == 0) {
				throw new USCryptoException(
						"RSA Publickey ASN.1 decoded 'e' is empty.");
			}
			super.setExponent(new BigInteger(e_byte));
			super.setModulus(new BigInteger(n_byte));
			super.setAlgCode(1);
		} catch (USCryptoException e) {
			// Any decode failure clears base state and is replaced by one generic exception, so
			// the specific cause is not passed on.
			super.finalize();
			throw new USCryptoException("RSA Publickey Setting Failed");
		}
	}

	/**
	 * RSA 공개키 객체를 생성한다.
	 * 
	 */
	public USRSAPublicKey(BigInteger modulus, BigInteger exponent) {
		super(modulus, exponent);
		super.setAlgCode(1);
	}

	/**
	 * RSA 공개키의 인수를 세팅한다.
	 * 
	 */
	public void setRSAPublicKey(BigInteger modulus, BigInteger exponent) {
		// Unlike the constructors, this leaves the algorithm code as it was.
		super.setRSAKeyParameters(modulus, exponent);
	}

	/**
	 * 사용이 종료된 객체를 초기화 한다.
	 * 
	 * 
	 * @see java.lang.Object#finalize()
	 */
	public void finalize() {
		super.finalize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAPublicKey#getPublicExponent()
	 */
	public BigInteger getPublicExponent() {
		return super.getExponent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Key#getAlgorithm()
	 */
	public String getAlgorithm() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Key#getFormat()
	 */
	public String getFormat() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAKey#getModulus()
	 */
	public BigInteger getModulus() {
		return super.getModulus();
	}

	/**
	 * RSA publickey 객체를 ASN.1 인코드 한다.
	 * 
	 */
	private byte[] rsaPublicKeyAsnEncoded() throws USCryptoException {
		byte[] n_byte = null;
		byte[] e_byte = null;
		byte[] PublicKey_data = null;
		byte[] retval = null;

		try {
			// 2 = INTEGER, 48 = SEQUENCE
			n_byte = asnEncode(INTEGER, getModulus()
					.toByteArray());
			if (n_byte == null || n_byte.length == 0) {
				throw new USCryptoException(
						"RSA Publickey ASN.1 Encode Failed : n is empty");
			}

			e_byte = asnEncode(INTEGER, getPublicExponent()
					.toByteArray());
			if (e_byte == null || e_byte.length == 0) {
				throw new USCryptoException(
						"RSA Publickey ASN.1 Encode Failed : e is empty");
			}

			// n goes first and e directly after it at offset n_byte.length; for example, an
			// encoded n of 270 bytes puts e at offset 270.
			PublicKey_data = new byte[n_byte.length + e_byte.length];

			USCryptoUtil.USArrayCopy(n_byte, 0, PublicKey_data, 0, n_byte.length);
			USCryptoUtil.USArrayCopy(e_byte, 0, PublicKey_data, n_byte.length,
					e_byte.length);

			retval = asnEncode(48, PublicKey_data);
			if (retval == null || retval.length == 0)
				throw new USCryptoException(
						"RSA Publickey ASN.1 Encode Failed : encoded public key is empty");

			return retval;

		} finally {
			// Intermediate buffers are released on both success and failure; retval is not freed
			// because it is the returned value.
			USCryptoFree.memory_free(n_byte);
			USCryptoFree.memory_free(e_byte);
			USCryptoFree.memory_free(PublicKey_data);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		byte[] retval = null;

		// A USCryptoException during encoding is swallowed, and the method returns null instead.
		try {
			retval = rsaPublicKeyAsnEncoded();
		} catch (USCryptoException e) {
		}
		return retval;
	}
}
