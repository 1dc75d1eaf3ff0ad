/*
 * Generates KCDSA domain parameters for a 3072-bit p and a 256-bit q and checks them with
 * BigInteger. Both values must be prime, q must divide p − 1, and g must be greater than 1 with
 * g^q ≡ 1 mod p, so g has order q. The values are read afterwards from the static fields KCDSA_P,
 * KCDSA_Q and KCDSA_G.
 */
package com.fendetra.uscrypto.asymm;

import static org.junit.Assert.*;

import com.fendetra.uscrypto.USCrypto_HashAlgorithm;
import com.fendetra.uscrypto.math.USBigNum;
import java.math.BigInteger;
import org.junit.Test;

public class KcdsaParametersTest {

	static BigInteger value(USBigNum n) {
		BigInteger value = BigInteger.ZERO;
		// Index 0 is taken as the least significant 32-bit word, so the loop runs from the top
		// down. The mask stops sign extension of negative ints; for example, pData {1, 2} gives
		// 2·2^32 + 1.
		for (int i = n.pData.length - 1; i >= 0; i--) {
			value = value.shiftLeft(32).or(BigInteger.valueOf(n.pData[i] & 0xffffffffL));
		}
		return value;
	}

	/**
	 * The limit is 600000 ms, ten minutes, for the prime search.
	 */
	@Test(timeout = 600000)
	public void generatedParametersArePrimesWithAGeneratorOfOrderQ() throws Exception {
		KCDSA kcdsa = new KCDSA();
		kcdsa.setHash(new USCrypto_HashAlgorithm("SHA256"));
		assertEquals(KCDSA.CTR_SUCCESS, kcdsa.generateParameters(3072, 256));

		BigInteger p = value(KCDSA.KCDSA_P), q = value(KCDSA.KCDSA_Q), g = value(KCDSA.KCDSA_G);
		assertEquals(3072, p.bitLength());
		assertEquals(256, q.bitLength());
		assertTrue(p.isProbablePrime(64));
		assertTrue(q.isProbablePrime(64));
		assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
		assertTrue(g.compareTo(BigInteger.ONE) > 0);
		assertEquals(BigInteger.ONE, g.modPow(q, p));
	}
}
