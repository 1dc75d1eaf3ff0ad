package com.fendetra.uscrypto.symm;

import org.bouncycastle.crypto.engines.SEEDEngine;

/**
 * SEED (KISA), 128-bit key, 16-byte block.
 */
public class SEED extends EngineBlockCipher {
	public SEED() {
		super(new SEEDEngine(), "SEED");
	}
}
