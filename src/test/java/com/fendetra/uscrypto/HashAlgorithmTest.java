/*
 * Checks USCrypto_HashAlgorithm against the FIPS 180 digests of "abc", and checks its error cases.
 * One object is reused: after its SHA256 digest, setAlgorithm switches it to SHA512. It is then
 * fed "abc" in two updates, so the result matches only if the earlier digest leaves no state
 * behind and split input hashes the same as whole input.
 */
package com.fendetra.uscrypto;

import static org.junit.Assert.*;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoUtil;
import org.junit.Test;

public class HashAlgorithmTest {

	private static final String SHA256_ABC = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
	private static final String SHA512_ABC = "DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A"
			+ "2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F";

	@Test
	public void digestsOfAbcAreTheFips180Values() throws Exception {
		USCrypto_HashAlgorithm sha256 = new USCrypto_HashAlgorithm("SHA256");
		sha256.update("abc".getBytes("US-ASCII"));
		assertEquals(SHA256_ABC, USCryptoUtil.byte2Hex(sha256.digest()));
		// getDigestSize follows the current algorithm: 32 bytes here, and 64 after switching to
		// SHA512.
		assertEquals(32, sha256.getDigestSize());

		sha256.setAlgorithm("SHA512");
		sha256.update("ab".getBytes("US-ASCII"));
		sha256.update("c".getBytes("US-ASCII"));
		assertEquals(SHA512_ABC, USCryptoUtil.byte2Hex(sha256.digest()));
		assertEquals("SHA512", sha256.getDigestName());
		assertEquals(64, sha256.getDigestSize());
	}

	@Test
	public void emptyUpdateAndUnknownNameThrow() throws Exception {
		USCrypto_HashAlgorithm sha256 = new USCrypto_HashAlgorithm("SHA256");
		// An empty update throws rather than being ignored, and a name outside the supported set,
		// such as MD5, is refused at construction.
		assertThrows(USCryptoException.class, () -> sha256.update(new byte[0]));
		assertThrows(USCryptoException.class, () -> new USCrypto_HashAlgorithm("MD5"));
	}
}
