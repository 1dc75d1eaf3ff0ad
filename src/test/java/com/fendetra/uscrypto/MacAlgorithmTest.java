/*
 * Checks the MAC front end, USCrypto_MacAlgorithm, against fixed vectors for CMAC over SEED, ARIA,
 * LEA and AES, and for HMAC over SHA-256 and SHA-512. Each object is used in one order: init with
 * a key, any number of update calls, then genMac or verifyMac. The tests show that splitting a
 * message across updates does not change the tag, and that a new init or a genMac starts a new
 * chain. They also check that a tag of the wrong length and a short HMAC key are refused.
 */
package com.fendetra.uscrypto;

import static com.fendetra.uscrypto.SymmAlgorithmTest.hex;
import static org.junit.Assert.*;

import com.fendetra.uscrypto.exception.USCryptoException;
import java.util.Arrays;
import org.junit.Test;

public class MacAlgorithmTest {

	/**
	 * Runs one full keyed pass, feeding each part in its own update call in order, so a caller can
	 * test a message split at any point.
	 */
	static byte[] mac(String macAlg, String alg, int size, byte[] key, byte[]... parts) throws USCryptoException {
		USCrypto_MacAlgorithm mac = new USCrypto_MacAlgorithm(macAlg, alg, size);
		mac.init(key);
		for (byte[] part : parts) mac.update(part);
		return mac.genMac();
	}

	@Test
	public void macsGiveTheSelfTestVectorsAndVerify() throws Exception {
		String[][] vectors = { // MAC, algorithm, size (CMAC bits, HMAC bytes), message, key, MAC
				{ "CMAC", "SEED", "64", "15AA91193C52", "B8DF990D3CBC05F8253E05A84B6FCA94", "9DA1EDAD48F1107B" },
				{ "CMAC", "ARIA", "64", "49B993F89E1E", "511FE863204DC8C72BCCB0194F4DA02EA0EA5B8E1609BA7783844525C8070451", "C4B3C98155A49586" },
				{ "CMAC", "LEA", "128", "15AA91193C52", "B8DF990D3CBC05F8253E05A84B6FCA94", "EED02DEABD74707C2ABDAAA5E6543BB6" },
				{ "HMAC", "SHA256", "16", "548A457280851ECA0F5476AFDAC102CF6C7DBE09B3083D74FBD03DA31E9D7F27F42CD656111A7D4BB005AD2EEAED6FB6"
						+ "2CE0B0EBE7D6933189DA0B82AD6AA8FB8E21B19AC29374462579DA0F130E3EB8DAB87F726EEB54EB5F4AE087091087ED"
						+ "0BAFFFC6FAB7AAC156F823DBBCEB17DD5E4E5626B10F29AA656BE73B9A57C308",
						"C6F1D667A50AAEBA5A200A0A7CC24FFBB24984426AB8ABACCEE75162F3E1646B", "96C37F36CA0DEA3B2B3E60F1F6CDF79C" },
				{ "HMAC", "SHA512", "32", "F42CD656111A7D4BB005AD2EEAED6FB62CE0B0EBE7D6933189DA0B82AD6AA8FB8E21B19AC29374462579DA0F130E3EB8"
						+ "DAB87F726EEB54EB5F4AE087091087ED0BAFFFC6FAB7AAC156F823DBBCEB17DD5E4E5626B10F29AA656BE73B9A57C30851"
						+ "1FE863204DC8C72BCCB0194F4DA02EA0EA5B8E1609BA7783844525C8070451",
						"C6F1D667A50AAEBA5A200A0A7CC24FFBB24984426AB8ABACCEE75162F3E1646B548A457280851ECA0F5476AFDAC102CF"
						+ "6C7DBE09B3083D74FBD03DA31E9D7F27", "F639D2DCB760D4E5D053FBCA3E7D2A33D9373BFA45FCE6CEFCFF77B351758C09" } };
		// Each vector is checked twice: genMac must give the expected tag, and verifyMac must
		// accept that tag and then reject it with one bit changed.
		for (String[] v : vectors) {
			int size = Integer.parseInt(v[2]);
			byte[] expected = hex(v[5]);
			// The size column is passed unchanged. A CMAC size of 64 yields 8 tag bytes and an
			// HMAC size of 16 yields 16 bytes, as the lengths of the expected values show.
			assertArrayEquals(v[0] + v[1], expected, mac(v[0], v[1], size, hex(v[4]), hex(v[3])));

			USCrypto_MacAlgorithm mac = new USCrypto_MacAlgorithm(v[0], v[1], size);
			mac.init(hex(v[4]));
			mac.update(hex(v[3]));
			assertTrue(v[0] + v[1], mac.verifyMac(expected));
			// The object is keyed and fed again before the second check, so the altered tag is
			// compared against a MAC of the same key and message.
			mac.init(hex(v[4]));
			mac.update(hex(v[3]));
			// hex returns a fresh array on each pass, so flipping the low bit here touches no
			// other vector.
			expected[0] ^= 1;
			assertFalse(v[0] + v[1], mac.verifyMac(expected));
		}
	}

	@Test
	public void severalUpdatesAndKeysUpToTheHashBlockGiveTheStandardMac() throws Exception {
		// RFC 4493, example 3: AES-CMAC of 40 bytes, here in two updates
		byte[] message = hex("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A35CE411");
		// The cut at 17 puts one block and one byte in the first update and 23 bytes in the
		// second. The held-back byte must therefore be joined to the next update before the chain
		// goes on.
		byte[] first = Arrays.copyOf(message, 17), rest = Arrays.copyOfRange(message, 17, 40);
		assertArrayEquals(hex("DFA66747DE9AE63030CA32611497C827"),
				mac("CMAC", "AES", 128, hex("2B7E151628AED2A6ABF7158809CF4F3C"), first, rest));
		// RFC 4493, example 2: one block in two updates shorter than a block
		assertArrayEquals(hex("070A16B46B4D4144F79BDD9DD04A287C"),
				mac("CMAC", "AES", 128, hex("2B7E151628AED2A6ABF7158809CF4F3C"), Arrays.copyOf(message, 5), Arrays.copyOfRange(message, 5, 16)));
		// the same object keyed again starts a new chain: RFC 4493, example 1 (empty message)
		USCrypto_MacAlgorithm cmac = new USCrypto_MacAlgorithm("CMAC", "AES", 128);
		cmac.init(hex("2B7E151628AED2A6ABF7158809CF4F3C"));
		cmac.update(message);
		// The tag of this first message is thrown away; only the state it leaves behind matters
		// for the next check.
		cmac.genMac();
		cmac.init(hex("2B7E151628AED2A6ABF7158809CF4F3C"));
		// No update comes between init and genMac, so this is the zero-length message.
		assertArrayEquals(hex("BB1D6929E95937287FA37D129B756746"), cmac.genMac());
		// and without a new init, genMac has ended the chain of the message before
		cmac.update(message);
		cmac.genMac();
		cmac.update(message);
		// Two updates of the same 40 bytes, with a genMac between them, must give the 40-byte tag
		// and not a tag over 80 bytes.
		assertArrayEquals(hex("DFA66747DE9AE63030CA32611497C827"), cmac.genMac());

		// HMAC-SHA256, 40-byte key 00 01 .. 27 (longer than the digest, not than the block), "Hi There"
		byte[] key = new byte[40];
		for (int i = 0; i < key.length; i++) key[i] = (byte) i;
		// The message is split into "Hi " and "There", so the two HMAC updates must act as one
		// 8-byte message.
		assertArrayEquals(hex("14A04E9A957E962E8F4438A06491CBF9B4A80499571BB1FA5A1AEC25EBB11B5B"),
				mac("HMAC", "SHA256", 32, key, "Hi ".getBytes("US-ASCII"), "There".getBytes("US-ASCII")));
	}

	@Test
	public void wrongMacLengthAndShortHmacKeyAreRefused() throws Exception {
		USCrypto_MacAlgorithm cmac = new USCrypto_MacAlgorithm("CMAC", "SEED", 64);
		cmac.init(new byte[16]);
		// The CMAC was made with size 64, which is an 8-byte tag, so a 16-byte value is refused
		// with this message.
		USCryptoException e = assertThrows(USCryptoException.class, () -> cmac.verifyMac(new byte[16]));
		assertEquals("macValue Size is wrong.", e.getMessage());

		USCrypto_MacAlgorithm hmac = new USCrypto_MacAlgorithm("HMAC", "SHA256", 32);
		// A 31-byte key is one byte shorter than the 32-byte SHA-256 output and makes init throw.
		assertThrows(USCryptoException.class, () -> hmac.init(new byte[31]));
	}
}
