package com.fendetra.uscrypto.hash;

/**
 * SHA-512: 64-byte digest, 128-byte block.
 */
public class SHA512 extends JDKMessageDigest {
	public SHA512() {
		super("SHA-512", "SHA512", 128);
	}
}
