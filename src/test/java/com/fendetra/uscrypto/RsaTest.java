/*
 * Tests the RSA front ends against each other and against the JDK providers. One 2048-bit pair is
 * generated once for the class, and its CRT components are turned into JDK keys. Every ciphertext
 * or signature made by USCrypto_AsymmAlgorithm or USCrypto_Signature is then opened or checked by
 * Cipher or Signature, and the other way round. Padding limits, a tampered ciphertext and
 * hand-built blocks without a separator exercise the decoding checks. A reference MGF1 over
 * SHA-256 builds those blocks and checks the key generator's MGF1.
 */
package com.fendetra.uscrypto;

import static com.fendetra.uscrypto.SymmAlgorithmTest.join;
import static org.junit.Assert.*;

import com.fendetra.uscrypto.asymm.KeyPair;
import com.fendetra.uscrypto.asymm.KeyPairSetting;
import com.fendetra.uscrypto.asymm.USRSAPrivateCrtKey;
import com.fendetra.uscrypto.asymm.USRSAPublicKey;
import com.fendetra.uscrypto.exception.USCryptoException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class RsaTest {

	static KeyPair pair;
	static byte[] pub, pri;
	static PublicKey jdkPublic;
	static PrivateKey jdkPrivate;
	/**
	 * Fills the random test messages, keys, IVs and seeds; nothing it produces is compared with a
	 * fixed value.
	 */
	static final Random RANDOM = new Random();

	@BeforeClass
	public static void generateOnePair() throws Exception {
		// Key generation at 2048 bits runs once here; every test reads its own key objects from
		// the encoded bytes in pub and pri.
		pair = new USCrypto_KeyGenerator("RSA").generateKeyPair(2048);
		pub = pair.getPublickeyValue();
		pri = pair.getPrivatekeyValue();
		USRSAPrivateCrtKey k = privateKey();
		KeyFactory factory = KeyFactory.getInstance("RSA");
		// The JDK keys are built from the same modulus, exponents and CRT values, so both
		// implementations hold one and the same key pair.
		jdkPublic = factory.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
		jdkPrivate = factory.generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
				k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()));
	}

	// a key object serves one operation: each one is read anew from its bytes
	static USRSAPublicKey publicKey() throws USCryptoException {
		return new USRSAPublicKey(pub.clone());
	}

	static USRSAPrivateCrtKey privateKey() throws USCryptoException {
		return new USRSAPrivateCrtKey(pri.clone());
	}

	/**
	 * encrypt set to true means public-key encryption and false means private-key decryption.
	 * SHA256 is set as the digest, the same digest that jdkCipher names for OAEP.
	 */
	static byte[] encrypt(String mode, boolean encrypt, byte[] in) throws USCryptoException {
		USCrypto_AsymmAlgorithm rsa = new USCrypto_AsymmAlgorithm("RSA", mode);
		rsa.setDigestAlgo("SHA256");
		rsa.init(encrypt, encrypt ? publicKey() : privateKey());
		// A copy is passed, so the caller's array is not the one handed to the cipher.
		return rsa.doFinal(in.clone());
	}

	static Cipher jdkCipher(String mode, int opmode, java.security.Key key) throws Exception {
		if (mode.equals("PKCS1.5")) {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(opmode, key);
			return cipher;
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		// PSource.PSpecified.DEFAULT is the empty label.
		cipher.init(opmode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		return cipher;
	}

	static byte[] sign(String mode, byte[] message) throws USCryptoException {
		USCrypto_Signature signature = new USCrypto_Signature("RSA", "SHA256", mode);
		// Sign and Verify are read through the instance and choose the operation in init.
		signature.init(signature.Sign, privateKey());
		signature.update(message.clone());
		return signature.sign();
	}

	static boolean verify(String mode, byte[] message, byte[] sign) throws USCryptoException {
		USCrypto_Signature signature = new USCrypto_Signature("RSA", "SHA256", mode);
		signature.init(signature.Verify, publicKey());
		signature.update(message.clone());
		return signature.verify(sign.clone());
	}

	static Signature jdkSignature(String mode) throws Exception {
		if (mode.equals("PKCS1.5")) return Signature.getInstance("SHA256withRSA");
		Signature signature = Signature.getInstance("RSASSA-PSS");
		// The salt is 32 bytes, equal to the SHA-256 length, and the trailer field is 1. The
		// module's PSS signatures must verify under these settings.
		signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		return signature;
	}

	@Test
	public void keyGenerationGivesModuliOfTheAskedSize() throws Exception {
		assertEquals(2048, privateKey().getModulus().bitLength());
		KeyPair large = new USCrypto_KeyGenerator("RSA").generateKeyPair(3072);
		assertEquals(3072, new USRSAPublicKey(large.getPublickeyValue()).getModulus().bitLength());
		// 1024 bits is refused, while 2048 and 3072 are accepted.
		assertThrows(USCryptoException.class, () -> new USCrypto_KeyGenerator("RSA").generateKeyPair(1024));
	}

	@Test
	public void encodedKeysReadBackAndThePrivateKeyExportsUnderSeedCbc() throws Exception {
		USRSAPublicKey publicKey = publicKey();
		USRSAPrivateCrtKey privateKey = privateKey();
		assertEquals(privateKey.getModulus(), publicKey.getModulus());
		assertEquals(BigInteger.valueOf(65537), publicKey.getPublicExponent());
		// Checks that d·e ≡ 1 mod (p − 1), which holds whether d was reduced modulo φ(n) or λ(n).
		assertEquals(BigInteger.ONE, privateKey.getPrivateExponent().multiply(publicKey.getPublicExponent())
				.mod(privateKey.getPrimeP().subtract(BigInteger.ONE)));
		// Encoding a key that was read from the bytes must give back the same bytes.
		assertArrayEquals(pub, publicKey().getEncoded());
		assertArrayEquals(pri, privateKey().getEncoded());

		byte[] key = new byte[16], iv = new byte[16];
		RANDOM.nextBytes(key);
		RANDOM.nextBytes(iv);
		// Passing a manager must not change the export: both settings give the same bytes.
		// Decrypting those bytes with SEED-CBC-PKCS5 under the same key and IV gives back pri.
		KeyPairSetting setting = new KeyPairSetting(new USCryptoManager());
		setting.setKeyPair(pair);
		byte[] exported = setting.getPrivatekeyValue(key.clone(), iv.clone());
		KeyPairSetting plainSetting = new KeyPairSetting();
		plainSetting.setKeyPair(pair);
		assertArrayEquals(exported, plainSetting.getPrivatekeyValue(key.clone(), iv.clone()));
		USCrypto_SymmAlgorithm seed = new USCrypto_SymmAlgorithm("SEED", "CBC", "PKCS5");
		seed.init(false, key, iv);
		assertArrayEquals(pri, seed.doFinal(exported));
	}

	@Test
	public void oaepAndPkcs15EncryptionRoundTripAndInteroperate() throws Exception {
		for (String mode : new String[] { "OAEP", "PKCS1.5" }) {
			for (int i = 0; i < 200; i++) {
				byte[] message = new byte[20];
				RANDOM.nextBytes(message);
				byte[] cipherText = encrypt(mode, true, message);
				// A 2048-bit modulus gives k = 256 bytes, the length of every ciphertext.
				assertEquals(256, cipherText.length);
				assertArrayEquals(mode + " " + i, message, encrypt(mode, false, cipherText));
				// Each message goes both ways: module ciphertext into the JDK, and JDK ciphertext
				// into the module.
				assertArrayEquals(mode + " " + i, message, jdkCipher(mode, Cipher.DECRYPT_MODE, jdkPrivate).doFinal(cipherText));
				byte[] jdkCipherText = jdkCipher(mode, Cipher.ENCRYPT_MODE, jdkPublic).doFinal(message);
				assertArrayEquals(mode + " " + i, message, encrypt(mode, false, jdkCipherText));
			}
		}
		byte[] message = "the same message".getBytes("US-ASCII");
		// OAEP draws a new seed on each call, so one message encrypted twice gives two different
		// ciphertexts.
		assertFalse(Arrays.equals(encrypt("OAEP", true, message), encrypt("OAEP", true, message)));
	}

	@Test
	public void pssAndPkcs15SignaturesVerifyAndInteroperate() throws Exception {
		byte[] first = "first message".getBytes("US-ASCII"), second = "second message".getBytes("US-ASCII");
		for (String mode : new String[] { "PSS", "PKCS1.5" }) {
			for (int i = 0; i < 200; i++) {
				byte[] signature = sign(mode, first);
				assertEquals(256, signature.length);
				assertTrue(mode + " " + i, verify(mode, first, signature));
				// The same signature must fail for a different message.
				assertFalse(mode + " " + i, verify(mode, second, signature));
			}
			byte[] signature = sign(mode, first);
			Signature jdk = jdkSignature(mode);
			jdk.initVerify(jdkPublic);
			jdk.update(first);
			assertTrue(mode, jdk.verify(signature));
			jdk.initSign(jdkPrivate);
			jdk.update(second);
			byte[] jdkSigned = jdk.sign();
			assertTrue(mode, verify(mode, second, jdkSigned));

			USCrypto_Signature withSalt = new USCrypto_Signature("RSA", "SHA256", mode);
			// initWithSaltLen is given the JDK's salt length of 32 and must verify the JDK
			// signature in both modes, PKCS1.5 included.
			withSalt.initWithSaltLen(withSalt.Verify, publicKey(), 32);
			withSalt.update(second.clone());
			assertTrue(mode, withSalt.verify(jdkSigned));
		}
	}

	@Test
	public void theKeyGeneratorsMgf1GivesAMaskShorterThanADigest() throws Exception {
		byte[] z = "seed".getBytes();
		// Only 16 bytes are asked for, half of one SHA-256 output, so the mask must be cut inside
		// the first digest.
		assertArrayEquals(mgf1(z, 16), new USCrypto_KeyGenerator("RSA").MGF1(z, 0, z.length, 16));
	}

	@Test
	public void aVerifierUsedAgainChecksOnlyTheNewMessage() throws Exception {
		byte[] one = "one".getBytes(), two = "two".getBytes();
		byte[] sign1 = sign("PSS", one), sign2 = sign("PSS", two);
		USCrypto_Signature verifier = new USCrypto_Signature("RSA", "SHA256", "PSS");
		verifier.init(verifier.Verify, publicKey());
		verifier.update(one);
		assertTrue(verifier.verify(sign1));
		verifier.init(verifier.Verify, publicKey());
		verifier.update(two);
		// This passes only if the verifier kept nothing of "one" from the first round.
		assertTrue(verifier.verify(sign2));
	}

	@Test
	public void badMessagesAndCipherTextsAreRefused() throws Exception {
		for (String mode : new String[] { "OAEP", "PKCS1.5" }) {
			// the limits are k - 2 hLen - 2 = 190 and k - 11 = 245 bytes
			int limit = mode.equals("OAEP") ? 190 : 245;
			USCryptoException e = assertThrows(USCryptoException.class, () -> encrypt(mode, true, new byte[limit + 1]));
			assertEquals("message too long.", e.getMessage());
			// A message of exactly the limit is accepted and decrypts back to that many bytes.
			assertEquals(limit, encrypt(mode, false, encrypt(mode, true, new byte[limit])).length);
			// an empty message is a message
			assertArrayEquals(new byte[0], encrypt(mode, false, encrypt(mode, true, new byte[0])));
		}
		byte[] cipherText = encrypt("OAEP", true, new byte[20]);
		// One flipped bit in the middle of the ciphertext must make OAEP decoding throw.
		cipherText[100] ^= 1;
		assertThrows(USCryptoException.class, () -> encrypt("OAEP", false, cipherText));

		// encoded blocks without the separator before the message
		byte[] noZero = new byte[256];
		// 0x5A is nonzero, so after 00 02 no zero byte ends the padding.
		Arrays.fill(noZero, (byte) 0x5A);
		noZero[0] = 0;
		noZero[1] = 2;
		assertThrows(USCryptoException.class, () -> encrypt("PKCS1.5", false, rawEncrypt(noZero)));
		assertThrows(USCryptoException.class, () -> encrypt("OAEP", false, rawEncrypt(oaepWithoutSeparator())));
	}

	static byte[] rawEncrypt(byte[] block) throws Exception {
		Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
		raw.init(Cipher.ENCRYPT_MODE, jdkPublic);
		// Raw RSA with the public key means the hand-built encoded block reaches the module's
		// private-key decoding unchanged.
		return raw.doFinal(block);
	}

	/** 0x00 || maskedSeed || maskedDB of RFC 8017 with DB = lHash || 0x00 ... 0x00: no 0x01 byte. */
	static byte[] oaepWithoutSeparator() throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] seed = new byte[32];
		RANDOM.nextBytes(seed);
		// With k = 256 and hLen = 32, DB is 256 − 32 − 1 = 223 bytes: the 32-byte hash of the
		// empty label followed by 191 zero bytes.
		byte[] db = Arrays.copyOf(sha256.digest(new byte[0]), 256 - 32 - 1);
		byte[] dbMask = mgf1(seed, db.length);
		// The masking follows the encoding order: DB under MGF1(seed) first, then the seed under
		// MGF1(maskedDB).
		for (int i = 0; i < db.length; i++) db[i] ^= dbMask[i];
		byte[] seedMask = mgf1(db, 32);
		for (int i = 0; i < 32; i++) seed[i] ^= seedMask[i];
		return join(new byte[1], seed, db);
	}

	/**
	 * Each round hashes z followed by a four-byte big-endian counter, and digest resets the
	 * MessageDigest between rounds. Only the low counter byte is set, which covers counters 0 to
	 * 255, or masks up to 8192 bytes; the longest mask asked for here is 223 bytes.
	 */
	static byte[] mgf1(byte[] z, int length) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] mask = new byte[0];
		for (int counter = 0; mask.length < length; counter++) {
			sha256.update(z);
			mask = join(mask, sha256.digest(new byte[] { 0, 0, 0, (byte) counter }));
		}
		return Arrays.copyOf(mask, length);
	}
}
