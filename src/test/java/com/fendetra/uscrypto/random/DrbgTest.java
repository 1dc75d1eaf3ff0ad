/*
 * Drives the hash DRBG below USRandom. The known-answer test must pass with 32 bytes of entropy
 * and fail with 31. The debug generate must match the plain one in both output and state. Setting
 * reseedCounter to RESEED_INTERVAL shows that a generate at the limit still runs, while the next
 * generate reseeds first. Each test constructs USCryptoManager first, which leaves the module in
 * approved mode.
 */
package com.fendetra.uscrypto.random;

import static org.junit.Assert.*;

import com.fendetra.uscrypto.USCryptoManager;
import com.fendetra.uscrypto.exception.USCryptoException;
import org.junit.Test;

public class DrbgTest {

	@Test
	public void seedingNeedsEntropyOfTheFullStrength() throws Exception {
		new USCryptoManager();
		// the known answers seed with 32 bytes, the strength of SHA-256
		new USRandom().fipsDrbgKatTest();
		byte[] nonce = new byte[16], personal = new byte[32], adin = new byte[32];
		// 31 bytes of entropy, one short of 32, must make the known-answer run throw.
		assertThrows(USCryptoException.class, () -> new USRandom().fipsDrbgKatTestNoPR("SHA256", new byte[31], nonce, personal, adin,
				new byte[32], adin, adin));
	}

	@Test
	public void theDebugGenerateGivesWhatGenerateGives() throws Exception {
		new USCryptoManager();
		HashDRBG drbg = new HashDRBG();
		// Both contexts are set up by the same call and must start equal. Any difference after one
		// generate therefore comes from the two generate paths.
		DRBGCONST.DRBGContext plain = new DRBGCONST.DRBGContext(), debug = new DRBGCONST.DRBGContext();
		drbg.initializeDrbgHashInit(plain);
		drbg.initializeDrbgHashInit(debug);
		byte[] expected = new byte[40], out = new byte[40];
		drbg.prngGenerate(expected, plain, 40, new byte[] { 1 });
		drbg.prngGenerate_Debug(out, debug, 40, new byte[] { 1 });
		assertArrayEquals(expected, out);
		assertArrayEquals(plain.V, debug.V);
	}

	@Test
	public void theGenerateAfterTheReseedIntervalReseeds() throws Exception {
		new USCryptoManager();
		USRandom drbg = new USRandom();
		drbg.fipsDrbgDatainit(5);
		drbg.fipsDrbgInstantiate(null);
		// The counter is set straight to the interval instead of running that many generates.
		drbg.drbgContext.reseedCounter = DRBGCONST.RESEED_INTERVAL;
		byte[] out = new byte[32];
		// the last generate the interval allows
		drbg.fipsDrbgGenerate(out, 32, null, false);
		assertEquals(3, drbg.drbgContext.DRBG_STATUS);
		// the next one reseeds first
		drbg.fipsDrbgGenerate(out, 32, null, false);
		assertEquals(2, drbg.drbgContext.DRBG_STATUS);
		// A counter of 2, rather than a value past the interval, shows that the count started over
		// at the reseed.
		assertEquals(2, drbg.drbgContext.reseedCounter);
	}
}
