/*
 * Holds an RSA modulus and exponent, which can be set by constructor, by separate setters or by
 * one protected call for subclasses. The default constructor leaves both null until they are set.
 * finalize replaces both with zero. The algorithm code starts at 0 and changes only through
 * setAlgCode.
 */
package com.fendetra.uscrypto.params;

import com.fendetra.uscrypto.asn1.ASN1;

import java.math.BigInteger;

public class RSAKeyParameter extends ASN1 implements ASymmCipherParam {

	
	private BigInteger m_modulus;
	private BigInteger m_exponent;
	private int m_keyCode = 0;
	
	public RSAKeyParameter()
	{		
	}
	
	public RSAKeyParameter(BigInteger modulus,BigInteger exponent)
	{
		this.m_modulus = modulus;
		this.m_exponent = exponent;
	}

	public BigInteger getModulus() {
		return m_modulus;
	}
	
	public BigInteger getExponent() {
		return m_exponent;
	}
	
	public void setModulus(BigInteger modulus) {
		this.m_modulus = modulus;
	}
	
	/**
	 * The parameter is named for the public exponent, but it sets the single exponent field that
	 * getExponent returns.
	 */
	public void setExponent(BigInteger publicExponent) {
		this.m_exponent = publicExponent;
	}
	
	/**
	 * Sets both values together, for subclasses that fill them in after construction.
	 */
	protected void setRSAKeyParameters(BigInteger modulus,BigInteger publicExponent) {
		this.m_modulus = modulus;
		this.m_exponent = publicExponent;
	}

	@Override
	public void finalize() {
		this.m_modulus 	= BigInteger.ZERO;
		this.m_exponent = BigInteger.ZERO;
	}

	@Override
	public int getAlgCode() {
		return m_keyCode;
	}

	@Override
	public void setAlgCode(int algCode) {
		m_keyCode = algCode;
	}
}
