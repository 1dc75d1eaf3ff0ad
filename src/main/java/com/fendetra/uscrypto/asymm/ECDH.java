package com.fendetra.uscrypto.asymm;

/** ECDH Class<br>
 * The key pairs of EC Diffie-Hellman are the P-256 key pairs that ECDSA generates;
 * USCrypto_KeyGenerator("ECDH") loads them under this name.
 */
public class ECDH extends ECDSA {
	/**
	 * ECDH Constructor
	 */
	protected ECDH() {
	}
}
