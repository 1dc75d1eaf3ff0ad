/*
 * Holds ECDSA domain parameters, which are ECDH parameters, in a public field along with an
 * algorithm code that starts at 0. finalize drops the domain parameters reference.
 */
package com.fendetra.uscrypto.params;

import com.fendetra.uscrypto.asn1.ASN1;

public class ECDSAKeyParm extends ASN1 implements ASymmCipherParam {
	
	public ECDHParameters domainParams;	// ECDSA params (= ECDH params)
	private int m_keyCode = 0;

	@Override
	public int getAlgCode() {
		return m_keyCode;
	}

	@Override
	public void setAlgCode(int algCode) {
		m_keyCode = algCode;
	}

	/**
	 * @return the domainParams
	 */
	public ECDHParameters getDomainParams() {
		return domainParams;
	}

	@Override
	public void finalize() {
		domainParams = null;
	}
}
