/*
 * Tests KCDSA and P-256 ECDSA through the library's key generator, key classes and
 * USCrypto_Signature, checking results against independent arithmetic and the JDK's standard
 * verifier. One 2048-bit KCDSA pair is generated for the class and shared by the tests. Each sign
 * or verify builds a fresh signature object and key from the encoded bytes. A signature is a DER
 * sequence of R as a BIT STRING followed by S as an INTEGER. The tests take it apart to re-verify
 * it with the JDK and to recover each signing nonce.
 */
package com.fendetra.uscrypto;

import static org.junit.Assert.*;

import com.fendetra.uscrypto.asn1.ASN1;
import com.fendetra.uscrypto.asymm.KeyPair;
import com.fendetra.uscrypto.asymm.USECDSAPrivateKey;
import com.fendetra.uscrypto.asymm.USECDSAPublicKey;
import com.fendetra.uscrypto.asymm.USKCDSAPrivateKey;
import com.fendetra.uscrypto.asymm.USKCDSAPublicKey;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoUtil;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.junit.BeforeClass;
import org.junit.Test;

/** KCDSA and ECDSA (P-256): key generation, key encoding, signatures. */
public class DsaSignatureTest {

	/**
	 * Encoded KCDSA key pair, set once by generateKcdsaPairOnce and read by several tests.
	 */
	static byte[] kcdsaPublic, kcdsaPrivate;
	static final byte[] FIRST = "first message".getBytes(), SECOND = "second message".getBytes();

	@BeforeClass
	public static void generateKcdsaPairOnce() throws Exception {
		// 2048 sets the bit length of p; kcdsaKeysGenerateEncodeAndSign expects q to come out at
		// 256 bits.
		KeyPair pair = new USCrypto_KeyGenerator("KCDSA").generateKeyPair(2048);
		kcdsaPublic = pair.getPublickeyValue();
		kcdsaPrivate = pair.getPrivatekeyValue();
	}

	// a key object serves one operation: each one is read anew from its bytes
	static byte[] sign(String alg, byte[] privateKey, byte[] message) throws USCryptoException {
		// ECDSA needs the curve name P256 as the third argument, while KCDSA takes an empty string
		// there.
		USCrypto_Signature signature = new USCrypto_Signature(alg, "SHA256", alg.equals("ECDSA") ? "P256" : "");
		// Keys are built from clones, so the shared arrays stay unchanged whatever the key classes
		// do with their input.
		signature.init(signature.Sign, alg.equals("ECDSA") ? new USECDSAPrivateKey(privateKey.clone())
				: new USKCDSAPrivateKey(privateKey.clone()));
		signature.update(message.clone());
		return signature.sign();
	}

	static boolean verify(String alg, byte[] publicKey, byte[] message, byte[] sign) throws USCryptoException {
		USCrypto_Signature signature = new USCrypto_Signature(alg, "SHA256", alg.equals("ECDSA") ? "P256" : "");
		signature.init(signature.Verify, alg.equals("ECDSA") ? new USECDSAPublicKey(publicKey.clone())
				: new USKCDSAPublicKey(publicKey.clone()));
		signature.update(message.clone());
		return signature.verify(sign.clone());
	}

	/**
	 * Runs ten rounds because each signature draws a new nonce. A good signature must verify, the
	 * same signature must fail on another message, and flipping the lowest bit of its last byte
	 * must also make it fail; that byte belongs to S, the last element of the sequence.
	 */
	static void signsAndVerifies(String alg, byte[] publicKey, byte[] privateKey) throws Exception {
		for (int i = 0; i < 10; i++) {
			byte[] signature = sign(alg, privateKey, FIRST);
			assertTrue(alg, verify(alg, publicKey, FIRST, signature));
			assertFalse(alg, verify(alg, publicKey, SECOND, signature));
			signature[signature.length - 1] ^= 1;
			assertFalse(alg, verify(alg, publicKey, FIRST, signature));
		}
	}

	@Test
	public void kcdsaKeysGenerateEncodeAndSign() throws Exception {
		USKCDSAPublicKey publicKey = new USKCDSAPublicKey(kcdsaPublic.clone());
		USKCDSAPrivateKey privateKey = new USKCDSAPrivateKey(kcdsaPrivate.clone());
		// p must have exactly the requested 2048 bits, and q 256 bits.
		assertEquals(2048, publicKey.getP().bitLength());
		assertEquals(256, publicKey.getQ().bitLength());
		assertEquals(publicKey.getP(), privateKey.getP());
		assertEquals(publicKey.getG(), privateKey.getG());
		// y = g ^ (x^-1 mod q) mod p
		assertEquals(publicKey.getY(), privateKey.getG().modPow(privateKey.getX().modInverse(privateKey.getQ()), privateKey.getP()));
		// Decoding and then calling getEncoded must give back the same bytes, for the public key
		// and the private key alike.
		assertArrayEquals(kcdsaPublic, new USKCDSAPublicKey(kcdsaPublic.clone()).getEncoded());
		assertArrayEquals(kcdsaPrivate, new USKCDSAPrivateKey(kcdsaPrivate.clone()).getEncoded());
		// reading a public key leaves the caller's bytes as they were
		byte[] encoded = kcdsaPublic.clone();
		// The constructed key is discarded; only its effect on encoded is checked.
		new USKCDSAPublicKey(encoded);
		assertArrayEquals(kcdsaPublic, encoded);

		signsAndVerifies("KCDSA", kcdsaPublic, kcdsaPrivate);
	}

	@Test
	public void ecdsaAndEcdhKeysGenerateEncodeAndSign() throws Exception {
		for (String alg : new String[] { "ECDSA", "ECDH" }) {
			// An ECDH pair is a P-256 pair, so it decodes with the ECDSA key classes and signs as
			// ECDSA below.
			KeyPair pair = new USCrypto_KeyGenerator(alg).generateKeyPair(256);
			byte[] encodedPublic = pair.getPublickeyValue(), encodedPrivate = pair.getPrivatekeyValue();
			USECDSAPublicKey publicKey = new USECDSAPublicKey(encodedPublic.clone());
			USECDSAPrivateKey privateKey = new USECDSAPrivateKey(encodedPrivate.clone());
			assertArrayEquals(alg, encodedPublic, publicKey.getEncoded());
			assertArrayEquals(alg, encodedPrivate, privateKey.getEncoded());
			byte[] encoded = encodedPublic.clone();
			new USECDSAPublicKey(encoded);
			assertArrayEquals(alg, encodedPublic, encoded);
			// an element under a context-specific tag is refused, not read as nothing
			assertThrows(USCryptoException.class, () -> ASN1.asnDecode(new byte[] { (byte) 0xA0, 3, 2, 1, 5 }, new int[1]));
			// Q must equal d·G, which ties the decoded public point to the decoded private scalar.
			assertEquals(alg, publicKey.getQ(), publicKey.getDomainParams().getG().scalarMultiplication(privateKey.getD()));

			signsAndVerifies("ECDSA", encodedPublic, encodedPrivate);
		}
	}

	@Test
	public void ecdsaSignaturesSatisfyTheStandardVerification() throws Exception {
		KeyPair pair = new USCrypto_KeyGenerator("ECDSA").generateKeyPair(256);
		USECDSAPublicKey publicKey = new USECDSAPublicKey(pair.getPublickeyValue());
		// Builds a JDK EC public key from Q's affine coordinates on secp256r1, so the JDK can act
		// as an independent verifier.
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
		parameters.init(new ECGenParameterSpec("secp256r1"));
		PublicKey jdkKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(publicKey.getQ().getX().toBigInteger(),
				publicKey.getQ().getY().toBigInteger()), parameters.getParameterSpec(ECParameterSpec.class)));

		// the signature holds R as a BIT STRING and S as an INTEGER; the standard form is two INTEGERs
		ASN1Sequence rs = ASN1Sequence.getInstance(sign("ECDSA", pair.getPrivatekeyValue(), FIRST));
		BigInteger r = new BigInteger(ASN1BitString.getInstance(rs.getObjectAt(0)).getOctets());
		BigInteger s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
		Signature jdk = Signature.getInstance("SHA256withECDSA");
		jdk.initVerify(jdkKey);
		jdk.update(FIRST);
		// Re-encoding r and s as two INTEGERs gives the DER form that SHA256withECDSA checks.
		assertTrue(jdk.verify(new DERSequence(new ASN1Integer[] { new ASN1Integer(r), new ASN1Integer(s) }).getEncoded()));
	}

	/**
	 * Recovers each signing nonce from the signature and the private key. Over 64 signatures, the
	 * largest nonce must have as many bits as the group order. For P-256 the order is close to
	 * 2^256, so a random nonce lacks the top bit about half the time, and all 64 lacking it has a
	 * chance near 2^-64.
	 */
	@Test
	public void signingNoncesCoverTheWholeOrder() throws Exception {
		KeyPair pair = new USCrypto_KeyGenerator("ECDSA").generateKeyPair(256);
		// e is the whole SHA-256 digest read as a positive integer; its 256 bits match the P-256
		// order, so no truncation is applied.
		BigInteger d = new USECDSAPrivateKey(pair.getPrivatekeyValue()).getD(), e = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(FIRST));
		USKCDSAPrivateKey kcdsa = new USKCDSAPrivateKey(kcdsaPrivate.clone());
		BigInteger n = new USECDSAPublicKey(pair.getPublickeyValue()).getDomainParams().getOrder(), q = kcdsa.getQ(), x = kcdsa.getX();
		// KCDSA hashes z, the low 512 bits of y, before the message
		MessageDigest kcdsaHash = MessageDigest.getInstance("SHA-256");
		// BigToBytes gives z's unsigned bytes without a sign byte; the test needs these to be
		// exactly the bytes the signer hashed before the message.
		kcdsaHash.update(USCryptoUtil.BigToBytes(new USKCDSAPublicKey(kcdsaPublic.clone()).getY().mod(BigInteger.ONE.shiftLeft(512))));
		BigInteger h = new BigInteger(1, kcdsaHash.digest(FIRST));
		int ecdsaTop = 0, kcdsaTop = 0;
		for (int i = 0; i < 64; i++) {
			// ECDSA: k = (e + d r) / s mod n
			ASN1Sequence rs = ASN1Sequence.getInstance(sign("ECDSA", pair.getPrivatekeyValue(), FIRST));
			BigInteger r = new BigInteger(ASN1BitString.getInstance(rs.getObjectAt(0)).getOctets()), s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
			// Multiplying by the inverse of s mod n performs the division; only the largest bit
			// length seen is kept.
			ecdsaTop = Math.max(ecdsaTop, e.add(d.multiply(r)).multiply(s.modInverse(n)).mod(n).bitLength());
			// KCDSA: s = x (k - e) mod q with e = (r xor h) mod q
			rs = ASN1Sequence.getInstance(sign("KCDSA", kcdsaPrivate, FIRST));
			r = new BigInteger(ASN1BitString.getInstance(rs.getObjectAt(0)).getOctets());
			s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
			// Solving s = x(k - e) for k gives k = s·x^-1 + e mod q. Here e = r xor h is added
			// before the final mod q, which gives the same result mod q.
			kcdsaTop = Math.max(kcdsaTop, s.multiply(x.modInverse(q)).add(r.xor(h)).mod(q).bitLength());
		}
		// Both maxima must reach the full order length: 256 bits for n, and q's own bit length for
		// KCDSA.
		assertEquals(n.bitLength(), ecdsaTop);
		assertEquals(q.bitLength(), kcdsaTop);
	}

	@Test
	public void generatorsRefuseUnknownNamesAndSizes() throws Exception {
		// Each name and size must give a key of size/8 bytes and a 16-byte IV: 128 gives 16 bytes
		// and 256 gives 32.
		String[][] keys = { { "SEED", "128" }, { "ARIA", "128" }, { "ARIA", "256" }, { "LEA", "128" }, { "LEA", "256" }, { "AES", "128" }, { "AES", "256" } };
		for (String[] k : keys) {
			com.fendetra.uscrypto.symm.SecretKey key = new USCrypto_KeyGenerator(k[0]).generateKey(Integer.parseInt(k[1]));
			assertEquals(k[0], Integer.parseInt(k[1]) / 8, key.getSymmkey().length);
			assertEquals(k[0], 16, key.getSymmIV().length);
		}
		// SEED accepts only 128 bits, so a 256-bit request throws.
		assertThrows(USCryptoException.class, () -> new USCrypto_KeyGenerator("SEED").generateKey(256));
		// An unknown name is refused in the constructor, before any key is asked for.
		assertThrows(USCryptoException.class, () -> new USCrypto_KeyGenerator("DES"));
	}
}
