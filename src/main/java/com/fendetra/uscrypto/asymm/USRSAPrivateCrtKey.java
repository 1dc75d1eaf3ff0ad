/*
 * Holds an RSA private key in Chinese-remainder form and converts it to and from an ASN.1 byte
 * encoding. The byte constructor unwraps an outer element, then reads nine INTEGERs in order
 * (version, n, e, d, p, q, dP, dQ, qInv) through the inherited asnDecode. It stores n and e in the
 * RSAKeyParameter base and the rest in this class. getEncoded reverses the path: it encodes each
 * component as an INTEGER, concatenates them in the same order and wraps the result in an outer
 * element. The constructors and the setter set algorithm code 2, and finalize nulls the private
 * components after calling the base finalize.
 */
package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.RSAKeyParameter;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * RSA 개인키를 제공한다.
 * 
 */
public class USRSAPrivateCrtKey extends RSAKeyParameter implements
		RSAPrivateCrtKey {
	private static final long serialVersionUID = 185636393299039712L;

	/**
	 * Written as the first INTEGER of every encoding; it stays zero because the byte constructor
	 * skips the stored version instead of reading it into this field.
	 */
	private BigInteger priKeyversion = BigInteger.ZERO;
	/**
	 * Only the private components live here; n and e are kept in the base class, which is why
	 * getModulus and getPublicExponent delegate to super.
	 */
	private BigInteger privateExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger primeExponentP;
	private BigInteger primeExponentQ;
	private BigInteger crtCoefficient;

	/**
	 * Empty key with algorithm code 2; the private components stay null until setRSAPrivateCrtKey
	 * supplies them, and getEncoded would meet null values before then.
	 */
	public USRSAPrivateCrtKey() {
		super.setAlgCode(2);
	}

	/**
	 * Privatekey byte 값을 입력받아 RSA Private Key 객체를 생성한다.
	 * @param bytes : 인코딩된 Privatekey byte
	 */
	public USRSAPrivateCrtKey(byte[] bytes) throws USCryptoException {
		byte[] PrivatekeyInfo = null;
		int[] cnt = null;

		if (bytes == null) {
			throw new USCryptoException("RSA PrivateKey is empty.");
		}

		try {
			// cnt[0] is the read position shared by successive asnDecode calls on the same buffer,
			// so each call picks up the element that follows the previous one.
			cnt = new int[1];

			// The outer call strips the enclosing element and returns its content, which holds the
			// nine INTEGERs read below.
			PrivatekeyInfo = asnDecode(bytes, cnt);
			if (PrivatekeyInfo == null || PrivatekeyInfo.length == 0) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 Decode Failed - Decoded PrivateKeyInfo is empty.");
			}

			// The position is reset because reading now starts at the beginning of the inner
			// content, not at the outer bytes' position.
			cnt[0] = 0;
			asnDecode(PrivatekeyInfo, cnt); // 개인키 버전은 사용하지 않음

			// new BigInteger reads big-endian two's complement, so a leading 0x00 byte in the
			// decoded value keeps a modulus whose top bit is set positive.
			super.setModulus(new BigInteger(asnDecode(PrivatekeyInfo, cnt)));
			if (this.getModulus() == null) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 decoded 'Modulus' is empty");
			}
			super.setExponent(new BigInteger(asnDecode(PrivatekeyInfo, cnt)));
			if (this.getExponent() == null) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 decoded 'PublicExponent' is empty");
			}
			// The order after n and e is fixed as d, p, q, dP, dQ, qInv; reading them in any other
			// order would put values into the wrong fields.
			privateExponent = new BigInteger(asnDecode(PrivatekeyInfo, cnt));
			if (privateExponent == null) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 decoded 'PrivateExponent' is empty");
			}
			primeP = new BigInteger(asnDecode(PrivatekeyInfo, cnt));
			if (primeP == null) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 decoded 'primeP' is empty");
			}
			primeQ = new BigInteger(asnDecode(PrivatekeyInfo, cnt));
			if (primeQ == null) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 decoded 'primeQ' is empty.");
			}
			primeExponentP = new BigInteger(asnDecode(PrivatekeyInfo, cnt));
			if (primeExponentP == null) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 decoded 'primeExponentP' is empty.");
			}
			primeExponentQ = new BigInteger(asnDecode(PrivatekeyInfo, cnt));
			if (primeExponentQ == null) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 decoded 'primeExponentQ' is empty");
			}
			crtCoefficient = new BigInteger(asnDecode(PrivatekeyInfo, cnt));
			if (crtCoefficient == null) {
				throw new USCryptoException(
						"RSA PrivateKey ASN.1 decoded 'crtCoefficient' is empty");
			}

			super.setAlgCode(2);
		} catch (USCryptoException e) {
		    // On failure the private fields are nulled and base state is cleared through finalize
		    // before the same exception is rethrown to the caller.
		    primeP = null;
		    primeQ = null;
		    privateExponent = null;
		    primeExponentP = null;
		    primeExponentQ = null;
		    crtCoefficient = null;
		    super.finalize();
			throw e;
		}
	}

	/**
	 * RSA 개인키를 생성한다.
	 * 
	 */
	public USRSAPrivateCrtKey(BigInteger modulus, BigInteger publicExponent,
			BigInteger privateExponent, BigInteger p, BigInteger q,
			BigInteger dP, BigInteger dQ, BigInteger qInv) {
		// References are stored as given, with no check that the values are non-null or consistent
		// with each other.
		super(modulus, publicExponent);
		this.privateExponent = privateExponent;
		this.primeP = p;
		this.primeQ = q;
		this.primeExponentP = dP;
		this.primeExponentQ = dQ;
		this.crtCoefficient = qInv;
		super.setAlgCode(2);

	}

	/**
	 * RSA 개인키의 인수를 세팅한다.
	 * 
	 */
	public void setRSAPrivateCrtKey(BigInteger modulus,
			BigInteger publicExponent, BigInteger privateExponent, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		// Overwrites every component and sets the algorithm code again, so an empty key from the
		// no-argument constructor becomes complete.
		super.setRSAKeyParameters(modulus, publicExponent);
		this.privateExponent = privateExponent;
		this.primeP = p;
		this.primeQ = q;
		this.primeExponentP = dP;
		this.primeExponentQ = dQ;
		this.crtCoefficient = qInv;
		super.setAlgCode(2);
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	public void finalize() {
		// Base state is cleared first, then the six private components; after this, getEncoded
		// would meet null components.
		super.finalize();
		privateExponent = null;
		primeP = null;
		primeQ = null;
		primeExponentP = null;
		primeExponentQ = null;
		crtCoefficient = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAPrivateCrtKey#getCrtCoefficient()
	 */
	public BigInteger getCrtCoefficient() {
		return this.crtCoefficient;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentP()
	 */
	public BigInteger getPrimeExponentP() {
		return this.primeExponentP;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentQ()
	 */
	public BigInteger getPrimeExponentQ() {
		return this.primeExponentQ;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeP()
	 */
	public BigInteger getPrimeP() {
		return this.primeP;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeQ()
	 */
	public BigInteger getPrimeQ() {
		return this.primeQ;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAPrivateCrtKey#getPublicExponent()
	 */
	public BigInteger getPublicExponent() {
		return super.getExponent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
	 */
	public BigInteger getPrivateExponent() {
		return this.privateExponent;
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
	 * JCA용 메소드
	 */
	public String getAlgorithm() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		byte[] retval = null;

		// Any USCryptoException from encoding is swallowed, so callers see null instead of an
		// exception.
		try {
			retval = rsaPrivatekeyAsnEncoded();
		} catch (USCryptoException e) {
		}
		return retval;
	}

	/**
	 * JCA용 메소드
	 */
	public String getFormat() {
		return null;
	}

	/**
	 * RSA privateKey 객체를 ASN1 인코드 한다.
	 * 
	 */
	private byte[] rsaPrivatekeyAsnEncoded() throws USCryptoException {
		byte[] version = null;
		byte[] n = null;
		byte[] e = null;
		byte[] d = null;
		byte[] p = null;
		byte[] q = null;
		byte[] modp = null;
		byte[] modq = null;
		byte[] qinv = null;
		byte[] PrivateKey_data = null;
		byte[] retval = null;

		try {
			// 2 = INTEGER, 48 = SEQUENCE
			version = asnEncode(INTEGER, priKeyversion
					.toByteArray());
			if (version == null || version.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : version is empty");
			}

			// toByteArray gives the minimal two's complement form: 65537 becomes 01 00 01, and a
			// 2048-bit modulus becomes 257 bytes with a leading 00, which keeps the INTEGER
			// positive.
			n = asnEncode(INTEGER, this.getModulus()
					.toByteArray());
			if (n == null || n.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : n is empty");
			}
			e = asnEncode(INTEGER, this.getPublicExponent()
					.toByteArray());
			if (e == null || e.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : e is empty");
			}
			d = asnEncode(INTEGER, this.getPrivateExponent()
					.toByteArray());
			if (d == null || d.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : d is empty");
			}
			p = asnEncode(INTEGER, this.getPrimeP().toByteArray());
			if (p == null || p.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : p is empty");
			}
			q = asnEncode(INTEGER, this.getPrimeQ().toByteArray());
			if (q == null || q.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : q is empty");
			}
			modp = asnEncode(INTEGER, this.getPrimeExponentP()
					.toByteArray());
			if (modp == null || modp.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : modp is empty");
			}
			modq = asnEncode(INTEGER, this.getPrimeExponentQ()
					.toByteArray());
			if (modq == null || modq.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : modq is empty");
			}
			qinv = asnEncode(INTEGER, this.getCrtCoefficient()
					.toByteArray());
			if (qinv == null || qinv.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : qinv is empty");
			}

			// The buffer size is the sum of the nine encoded lengths, so the pieces fit end to end
			// with no gaps.
			PrivateKey_data = new byte[version.length + n.length + e.length
					+ d.length + p.length + q.length + modp.length
					+ modq.length + qinv.length];

			// Each destination offset is the sum of the lengths copied before it. For example, if
			// version encodes to 3 bytes and n to 260, then e lands at 263 and d at 263 plus e's
			// length.
			USCryptoUtil.USArrayCopy(version, 0, PrivateKey_data, 0,
					version.length);
			USCryptoUtil.USArrayCopy(n, 0, PrivateKey_data, version.length,
					n.length);
			USCryptoUtil.USArrayCopy(e, 0, PrivateKey_data, version.length
					+ n.length, e.length);
			USCryptoUtil.USArrayCopy(d, 0, PrivateKey_data, version.length
					+ n.length + e.length, d.length);
			USCryptoUtil.USArrayCopy(p, 0, PrivateKey_data, version.length
					+ n.length + e.length + d.length, p.length);
			USCryptoUtil.USArrayCopy(q, 0, PrivateKey_data, version.length
					+ n.length + e.length + d.length + p.length, q.length);
			USCryptoUtil.USArrayCopy(modp, 0, PrivateKey_data, version.length
					+ n.length + e.length + d.length + p.length + q.length,
					modp.length);
			USCryptoUtil.USArrayCopy(modq, 0, PrivateKey_data, version.length
					+ n.length + e.length + d.length + p.length + q.length
					+ modp.length, modq.length);
			USCryptoUtil.USArrayCopy(qinv, 0, PrivateKey_data, version.length
					+ n.length + e.length + d.length + p.length + q.length
					+ modp.length + modq.length, qinv.length);

			// Wraps the concatenated INTEGERs in the outer element, which the byte constructor
			// unwraps first when decoding.
			retval = asnEncode(48, PrivateKey_data);
			if (retval == null || retval.length == 0) {
				throw new USCryptoException(
						"RSA Privatekey ASN.1 Encode Failed : encoded privateKey_data is empty");
			}

			return retval;

		} finally {
			// Intermediate buffers are released through USCryptoFree whether encoding succeeds or
			// throws; retval is not freed because it is the returned value.
			USCryptoFree.memory_free(n);
			USCryptoFree.memory_free(e);
			USCryptoFree.memory_free(d);
			USCryptoFree.memory_free(p);
			USCryptoFree.memory_free(q);
			USCryptoFree.memory_free(modp);
			USCryptoFree.memory_free(modq);
			USCryptoFree.memory_free(qinv);
			USCryptoFree.memory_free(PrivateKey_data);
		}
	}
}
