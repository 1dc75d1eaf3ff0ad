package com.fendetra.uscrypto.hash;

/**
 * SHA-256: 32-byte digest, 64-byte block.
 */
public class SHA256 extends JDKMessageDigest {
	public SHA256() {
		super("SHA-256", "SHA256", 64);
	}
}
