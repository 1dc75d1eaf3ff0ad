package com.fendetra.uscrypto.asymm;

import java.security.PrivateKey;
import java.security.PublicKey;

/** KeyPair Class<br>
 * The KeyPair class have a Key Pair value<br>
 */
public class KeyPair {
	/**
	 * Public Key
	 */
	private PublicKey m_pub = null;
	/**
	 * Private Key
	 */
	private PrivateKey m_pri = null;
	
	/**
	 * Set Public Key
	 * @param pub - Public Key for setting
	 */
	void setPublickey(PublicKey pub)	{
		m_pub = pub;
	}
	/**
	 * Set Private Key
	 * @param pri - Private Key for setting
	 */
	void setPrivateKey(PrivateKey pri)	{
		m_pri = pri;
	}
	/**
	 * Get Public Key
	 * @return - Public Key
	 */
	PublicKey getPublicKey()	{
		return m_pub;
	}
	/**
	 * Get Private Key
	 * @return - Private Key
	 */
	PrivateKey getPrivateKey()	{
		return m_pri;
	}
	/**
	 * Get Public Key Value
	 */
	public byte[] getPublickeyValue()	{
		return m_pub.getEncoded();
	}
	/**
	 * Get Private Key Value
	 */
	public byte[] getPrivatekeyValue()	{
		return m_pri.getEncoded();
	}
	
}
