package com.fendetra.uscrypto.symm;

import org.bouncycastle.crypto.engines.ARIAEngine;

/**
 * ARIA, 128, 192 or 256-bit key, 16-byte block.
 */
public class ARIA extends EngineBlockCipher {
	public ARIA() {
		super(new ARIAEngine(), "ARIA");
	}
}
