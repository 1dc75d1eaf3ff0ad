package com.fendetra.uscrypto.symm;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES, 128, 192 or 256-bit key, 16-byte block.
 */
public class AES extends EngineBlockCipher {
	public AES() {
		super(AESEngine.newInstance(), "AES");
	}
}
