/*
 * Checks USCrypto_SymmAlgorithm for CBC, CTR, CCM and GCM against published vectors and round
 * trips. It also supplies the hex and join helpers that the other tests import. threeWays
 * re-initializes the cipher before each of three feeds, so the tests can require equal output
 * however the input is split. The AEAD helper keys the cipher with nonce, AAD and tag length and
 * takes all output from doFinal. The last test shows that bad keys, an unsupported mode and bad
 * PKCS#5 padding are refused.
 */
package com.fendetra.uscrypto;

import static org.junit.Assert.*;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoUtil;
import java.util.Arrays;
import org.junit.Test;

public class SymmAlgorithmTest {

	// NIST SP 800-38A, F.2 and F.5: AES-128 key, CBC IV, initial counter, plaintext
	static final byte[] KEY = hex("2B7E151628AED2A6ABF7158809CF4F3C");
	static final byte[] IV = hex("000102030405060708090A0B0C0D0E0F");
	static final byte[] COUNTER = hex("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF");
	static final byte[] PLAIN = hex("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A35CE411");

	static byte[] hex(String s) {
		return USCryptoUtil.hexStringToByteArray(s);
	}

	static byte[] join(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			// Null parts add no bytes.
			if (part == null) continue;
			int at = all.length;
			all = Arrays.copyOf(all, at + part.length);
			System.arraycopy(part, 0, all, at, part.length);
		}
		return all;
	}

	/** The three ways of feeding a message: doFinal(plain), update then doFinal, three updates. */
	static byte[][] threeWays(USCrypto_SymmAlgorithm cipher, boolean encrypt, byte[] key, byte[] iv, byte[] in, int cut1, int cut2)
			throws USCryptoException {
		// init runs before each feed and restarts the chain, so all three results start from the
		// same key and IV.
		cipher.init(encrypt, key, iv);
		byte[] whole = cipher.doFinal(in.clone());
		cipher.init(encrypt, key, iv);
		byte[] updated = join(cipher.update(in.clone()), cipher.doFinal());
		cipher.init(encrypt, key, iv);
		// The middle update uses the offset form on a full copy and reads bytes cut1 to cut2 − 1;
		// the last update reads from cut2 to the end.
		byte[] pieces = join(cipher.update(Arrays.copyOfRange(in, 0, cut1)), cipher.update(in.clone(), cut1, cut2 - cut1),
				cipher.update(in.clone(), cut2, in.length - cut2), cipher.doFinal());
		return new byte[][] { whole, updated, pieces };
	}

	@Test
	public void cbcIsStandardCbcWithPkcs5PaddingHoweverTheMessageIsFed() throws Exception {
		// Five bytes pad to one block, 16 bytes gain a whole block of padding, and 33 bytes pad to
		// three blocks.
		String[][] cases = {
				{ "5", "FC4E79E80D8887716FA2F8580991CD24" },
				{ "16", "7649ABAC8119B246CEE98E9B12E9197D8964E0B149C10B7B682E6E39AAEB731C" },
				{ "33", "7649ABAC8119B246CEE98E9B12E9197D5086CB9B507219EE95DB113A917678B28952D70A60E8382748F7E75C965D86D2" } };
		USCrypto_SymmAlgorithm cbc = new USCrypto_SymmAlgorithm("AES", "CBC", "PKCS5");
		for (String[] c : cases) {
			byte[] plain = Arrays.copyOf(PLAIN, Integer.parseInt(c[0]));
			byte[] expected = hex(c[1]);
			// The cuts stop one byte before the end, so the last update always has a byte. For 5
			// bytes both cuts are 4, which leaves the middle update empty.
			int cut1 = Math.min(7, plain.length - 1), cut2 = Math.min(27, plain.length - 1);
			for (byte[] cipherText : threeWays(cbc, true, KEY, IV, plain, cut1, cut2)) {
				assertArrayEquals(c[0] + " bytes", expected, cipherText);
			}
			cbc.init(true, KEY, IV);
			// Three leading zero bytes and an offset of 3 check that only the given slice is read.
			assertArrayEquals(c[0] + " bytes at offset 3", expected, cbc.doFinal(join(new byte[3], plain), 3, plain.length));
			for (byte[] decrypted : threeWays(cbc, false, KEY, IV, expected, 7, expected.length - 1)) {
				assertArrayEquals(c[0] + " bytes", plain, decrypted);
			}
		}
		// two whole blocks without padding
		USCrypto_SymmAlgorithm raw = new USCrypto_SymmAlgorithm("AES", "CBC", "NoPadding");
		raw.init(true, KEY, IV);
		// 32 bytes need no padding, and the output equals the first two blocks of the 33-byte
		// case.
		assertArrayEquals(hex("7649ABAC8119B246CEE98E9B12E9197D5086CB9B507219EE95DB113A917678B2"), raw.doFinal(Arrays.copyOf(PLAIN, 32)));
	}

	@Test
	public void ctrIsStandardCounterModeHoweverTheMessageIsFed() throws Exception {
		// This is the ciphertext for 33 bytes. CTR keeps the length, so each shorter message's
		// ciphertext is a prefix of it.
		byte[] full = hex("874D6191B620E3261BEF6864990DB6CE9806F66B7970FDFF8617187BB9FFFDFF5A");
		USCrypto_SymmAlgorithm ctr = new USCrypto_SymmAlgorithm("AES", "CTR", "NoPadding");
		for (int length : new int[] { 16, 20, 33 }) {
			byte[] plain = Arrays.copyOf(PLAIN, length);
			// Cuts at 3 and length − 2 end updates in the middle of a block, so the counter must
			// carry on across updates.
			for (byte[] cipherText : threeWays(ctr, true, KEY, COUNTER, plain, 3, length - 2)) {
				assertArrayEquals(length + " bytes", Arrays.copyOf(full, length), cipherText);
			}
			for (byte[] decrypted : threeWays(ctr, false, KEY, COUNTER, Arrays.copyOf(full, length), 7, length - 6)) {
				assertArrayEquals(length + " bytes", plain, decrypted);
			}
		}
	}

	@Test
	public void everyCipherByNameRoundTripsInCbcAndCtr() throws Exception {
		String[][] ciphers = { { "SEED", "16" }, { "ARIA", "16" }, { "ARIA", "32" }, { "LEA", "16" }, { "LEA", "32" }, { "AES", "32" } };
		byte[] plain = Arrays.copyOf(PLAIN, 33);
		for (String[] c : ciphers) {
			// Keys are the first 16 or 32 bytes of PLAIN, and only round trips and agreement
			// between feeds are checked.
			byte[] key = Arrays.copyOf(PLAIN, Integer.parseInt(c[1]));
			for (String mode : new String[] { "CBC", "CTR" }) {
				USCrypto_SymmAlgorithm cipher = new USCrypto_SymmAlgorithm(c[0], mode, "PKCS5");
				byte[][] encrypted = threeWays(cipher, true, key, IV, plain, 7, 27);
				// With PKCS5 named, CBC pads 33 bytes to 48, while CTR keeps all 33.
				assertEquals(mode.equals("CBC") ? 48 : 33, encrypted[0].length);
				assertArrayEquals(c[0] + c[1] + mode, encrypted[0], encrypted[2]);
				// A ciphertext equal to the plaintext would mean no encryption took place.
				assertFalse(Arrays.equals(Arrays.copyOf(encrypted[0], 33), plain));
				for (byte[] decrypted : threeWays(cipher, false, key, IV, encrypted[0], 7, 20)) {
					assertArrayEquals(c[0] + c[1] + mode, plain, decrypted);
				}
			}
		}
	}

	static byte[] aead(USCrypto_SymmAlgorithm cipher, boolean encrypt, byte[] key, byte[] nonce, byte[] aad, int tagBits, byte[] in)
			throws USCryptoException {
		cipher.init(encrypt, key, nonce, aad, tagBits);
		// update is skipped for empty input and its return value is dropped, so the assertions
		// rely on doFinal returning the whole output, tag included.
		if (in.length > 0) cipher.update(in);
		return cipher.doFinal();
	}

	@Test
	public void ccmGivesTheSelfTestAndEmptyMessageVectorsAndChecksTheTag() throws Exception {
		String[][] vectors = { // cipher, key, nonce, AAD, plaintext, ciphertext || 32-bit tag
				{ "SEED", "b5db3af8ba48520feea81d500f1aacc0", "078fa872e4795e106db42849", "F4AF0E748F5A28",
						"2a67e081233db90124cc21393835697f", "AABDCD5ADD859ADE9895A3D3338138A5E1EF3032" },
				{ "ARIA", "051AC57D51E27CF5A5F83724F190E130", "9892FD5DD79A42", "637CEC642A407E946994BFC40A155025",
						"B48246027475246AD79E3BB475DF8D76", "53F0F3400C4C03EACFB33CD682C840A75F8E3F45" },
				{ "LEA", "D3E3F764D06550FD5910BBBB674C0FE4", "BA2E1FD5C89C46", "47FAB243D1176547AE00664DC19F49AA",
						"D61AE7E52B4C01C82F7526B78930D641", "EABE1EBB2FF892563C4DEA251FD06DA05E6BD8FF" } };
		for (String[] v : vectors) {
			// Each expected value is 16 bytes of ciphertext followed by a 4-byte tag, matching
			// tagBits 32.
			byte[] plain = hex(v[4]), expected = hex(v[5]);
			USCrypto_SymmAlgorithm ccm = new USCrypto_SymmAlgorithm(v[0], "CCM");
			assertArrayEquals(v[0], expected, aead(ccm, true, hex(v[1]), hex(v[2]), hex(v[3]), 32, plain));
			assertArrayEquals(v[0], plain, aead(ccm, false, hex(v[1]), hex(v[2]), hex(v[3]), 32, expected));
			// Byte 3 lies in the ciphertext, so the tag no longer matches and decryption throws.
			expected[3] ^= 1;
			assertThrows(USCryptoException.class, () -> aead(ccm, false, hex(v[1]), hex(v[2]), hex(v[3]), 32, expected));
		}
		// no AAD and no plaintext: the tag is E(B0) under the first counter block
		assertArrayEquals(hex("7EF0A3ECA5F3F285E62F16F2534EA02B"),
				aead(new USCrypto_SymmAlgorithm("AES", "CCM"), true, new byte[16], hex("10111213141516"), new byte[0], 128, new byte[0]));
	}

	@Test
	public void gcmMatchesTestCase4AndChecksTheTag() throws Exception {
		byte[] key = hex("FEFFE9928665731C6D6A8F9467308308"), nonce = hex("CAFEBABEFACEDBADDECAF888");
		byte[] aad = hex("FEEDFACEDEADBEEFFEEDFACEDEADBEEFABADDAD2");
		byte[] plain = hex("D9313225F88406E5A55909C5AFF5269A86A7A9531534F7DA2E4C303D8A318A721C3C0C95956809532FCF0E2449A6B525"
				+ "B16AEDF5AA0DE657BA637B39");
		// 60 bytes of ciphertext followed by the 16-byte tag.
		byte[] expected = hex("42831EC2217774244B7221B784D0D49CE3AA212F2C02A4E035C17E2329ACA12E21D514B25466931C7D8F6A5AAC84AA05"
				+ "1BA30B396A0AAC973D58E091" + "5BC94FBC3221A5DB94FAE95AE7121A47");
		USCrypto_SymmAlgorithm gcm = new USCrypto_SymmAlgorithm("AES", "GCM");
		assertArrayEquals(expected, aead(gcm, true, key, nonce, aad, 128, plain));
		assertArrayEquals(plain, aead(gcm, false, key, nonce, aad, 128, expected));
		// The last byte lies in the tag.
		expected[expected.length - 1] ^= 1;
		assertThrows(USCryptoException.class, () -> aead(gcm, false, key, nonce, aad, 128, expected));
		// Test Case 2: no AAD, one block of plaintext; the mode's name in any case
		assertArrayEquals(hex("0388DACE60B6A392F328C2B971B2FE78AB6E47D42CEC13BDF53A67B21257BDDF"),
				aead(new USCrypto_SymmAlgorithm("AES", "gcm"), true, new byte[16], new byte[12], new byte[0], 128, new byte[16]));
	}

	@Test
	public void gcmWithA16ByteNonceCarriesTheFirstCounterStepThroughTheLastFourBytes() throws Exception {
		// J0 = GHASH(nonce || padding || length) ends in FF here, so J0 + 1 carries into the byte before it
		byte[] key = hex("e0578030fc03e54c1e1f65eff4430a61"), nonce = hex("84db446cec08626edd9d1a7d30aed43d"), aad = hex("c9edec3a88");
		byte[] plain = hex("e1dde13859aa276ec8b750d8ae916053713aa605d5a4931e21e23c4574eeaa45fa908e9e3eb89d49");
		byte[] expected = hex("c9a9fc4210a6aeea33baa68ab819196a53a997b910dfe41f7f117fa80bdb00addeb0f2817b83edf4"
				+ "79018be6f4b530ea128a6644ada5a165");
		// The padding name is accepted for GCM. The output is 40 bytes of ciphertext and then the
		// 16-byte tag.
		USCrypto_SymmAlgorithm gcm = new USCrypto_SymmAlgorithm("AES", "GCM", "PKCS5");
		gcm.init(true, key, nonce, aad, 128);
		assertArrayEquals(expected, gcm.doFinal(plain.clone()));
		gcm.init(false, key, nonce, aad, 128);
		assertArrayEquals(plain, gcm.doFinal(expected.clone()));
	}

	@Test
	public void badKeysModesAndPaddingAreRefused() throws Exception {
		USCrypto_SymmAlgorithm cbc = new USCrypto_SymmAlgorithm("SEED", "CBC", "PKCS5");
		USCryptoException e = assertThrows(USCryptoException.class, () -> cbc.init(true, new byte[15], IV));
		assertTrue(e.getMessage(), e.getMessage().contains("Invalid Key Data"));
		assertThrows(USCryptoException.class, () -> cbc.init(true, new byte[32], IV));	// SEED takes 16 bytes only
		// ECB is refused at construction, before any key is given.
		assertThrows(USCryptoException.class, () -> new USCrypto_SymmAlgorithm("AES", "ECB", "PKCS5"));

		// a last block that decrypts to a pad byte of 0 is no PKCS#5 padding
		USCrypto_SymmAlgorithm raw = new USCrypto_SymmAlgorithm("AES", "CBC", "NoPadding");
		raw.init(true, KEY, IV);
		// Sixteen zero bytes encrypted without padding decrypt to a last byte of 0.
		byte[] zeroPadded = raw.doFinal(new byte[16]);
		USCrypto_SymmAlgorithm pkcs5 = new USCrypto_SymmAlgorithm("AES", "CBC", "PKCS5");
		pkcs5.init(false, KEY, IV);
		assertThrows(USCryptoException.class, () -> pkcs5.doFinal(zeroPadded));
	}
}
