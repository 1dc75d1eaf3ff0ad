package com.fendetra.uscrypto.symm;

import org.bouncycastle.crypto.engines.LEAEngine;

/**
 * LEA, 128, 192 or 256-bit key, 16-byte block.
 */
public class LEA extends EngineBlockCipher {
	public LEA() {
		super(new LEAEngine(), "LEA");
	}
}
