/*
 * Checks USCrypto_Random.genRandom. It must return exactly the number of bytes asked for, from 1
 * to 625, two 32-byte outputs must differ, and requests for 0 or 626 bytes must throw.
 * entropySelfTest must complete without an exception.
 */
package com.fendetra.uscrypto;

import static org.junit.Assert.*;

import com.fendetra.uscrypto.exception.USCryptoException;
import org.junit.Test;

public class RandomTest {

	@Test
	public void genRandomGivesFreshBytesUpToTheDrbgLimit() throws Exception {
		USCrypto_Random random = new USCrypto_Random();
		byte[] first = random.genRandom(32);
		assertEquals(32, first.length);
		assertFalse(java.util.Arrays.equals(first, random.genRandom(32)));
		// 625 is the largest size accepted in one call.
		assertEquals(625, random.genRandom(625).length);
		random.entropySelfTest();
	}

	@Test
	public void sizesOutsideOneTo625BytesThrow() throws Exception {
		USCrypto_Random random = new USCrypto_Random();
		assertThrows(USCryptoException.class, () -> random.genRandom(626));
		assertThrows(USCryptoException.class, () -> random.genRandom(0));
	}
}
