/*
 * Tests ECDH on P-256 through USCrypto_KeyAgreement, comparing results with BouncyCastle's
 * secp256r1 arithmetic. The secret from getXY is the 33-byte compressed point, a prefix byte
 * followed by x, and getX gives x alone. The tests cover random agreements and a fixed vector
 * through both the one-call path and the phased doPhaseInit, doPhase and generateSecret path. They
 * also cover multiplication by negative scalars and of projective points, and the refusal of a
 * public point that is off the curve.
 */
package com.fendetra.uscrypto;

import static org.junit.Assert.*;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.ECDHPrivateKeyParam;
import com.fendetra.uscrypto.params.ECDHPublicKeyParam;
import com.fendetra.uscrypto.util.USCryptoUtil;
import java.math.BigInteger;
import java.util.Arrays;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.junit.Test;

public class KeyAgreementTest {

	/**
	 * Reference generator from BouncyCastle, kept separate from the library's own ECDHParameters
	 * so results are checked independently.
	 */
	static final org.bouncycastle.math.ec.ECPoint G = ECNamedCurveTable.getByName("secp256r1").getG();

	/** getXY after generateSecurekey; the key objects serve this one agreement. */
	static byte[] agree(BigInteger ours, ECDHPublicKeyParam theirs) throws USCryptoException {
		USCrypto_KeyAgreement agreement = new USCrypto_KeyAgreement();
		// The private key is rebuilt from the bare scalar under default parameters, so the same
		// scalar can be reused across agreements.
		agreement.generateSecurekey(new ECDHPrivateKeyParam(new ECDHParameters(), ours), theirs);
		byte[] xy = new byte[agreement.getXYLength()];
		agreement.getXY(xy);
		byte[] x = new byte[agreement.getXLength()];
		agreement.getX(x);
		// Bytes 1 to 32 of xy, after the prefix byte, must equal the x that getX returns.
		assertEquals(new BigInteger(1, Arrays.copyOfRange(xy, 1, 33)), new BigInteger(1, x));
		return xy;
	}

	@Test
	public void bothPartiesReachTheCompressedPointOfTheProductOfTheirKeys() throws Exception {
		USCrypto_KeyAgreement agreement = new USCrypto_KeyAgreement();
		// This object only draws keys and public points; each call to agree makes its own
		// agreement object.
		for (int i = 0; i < 100; i++) {
			BigInteger a = agreement.ecdhCalculatePrivate(new ECDHParameters()).getD();
			BigInteger b = agreement.ecdhCalculatePrivate(new ECDHParameters()).getD();
			// Each side gets the other side's public point, b·G or a·G, so both must arrive at
			// (ab)·G.
			byte[] fromA = agree(a, agreement.ecdhCalculatePublic(new ECDHParameters(), b));
			byte[] fromB = agree(b, agreement.ecdhCalculatePublic(new ECDHParameters(), a));
			assertEquals(33, fromA.length);
			assertArrayEquals(fromA, fromB);
			// The library's result must match BouncyCastle's compressed encoding of G multiplied
			// by a·b.
			assertArrayEquals(G.multiply(a.multiply(b)).getEncoded(true), fromA);
		}
	}

	@Test
	public void thePhasedPathAndTheSelfTestVectorGiveTheSameSecret() throws Exception {
		BigInteger a = new BigInteger("5DCDF2A33538D7CF93A3680D4CB4E86A6814DA67AC5D8323EDBAAA59FAAA2DE4", 16);
		BigInteger bx = new BigInteger("1B1631C5DC76D378A914C96729D0A594D54B4F58845B1D4A4B6BE739CA4A18EA", 16);
		BigInteger by = new BigInteger("4F85E4C926EE532390AA7CD41494353725E6E804714AA69D67072F65DB625E07", 16);
		byte[] expected = USCryptoUtil.hexStringToByteArray("03227684e71f5c313fadc91e529807e3147d53145b15abd6ed416ad35cd7e6838f");
		assertArrayEquals(expected, agree(a, new ECDHPublicKeyParam(new ECDHParameters(), bx, by)));

		USCrypto_KeyAgreement phased = new USCrypto_KeyAgreement();
		phased.doPhaseInit(new ECDHPrivateKeyParam(new ECDHParameters(), a));
		// false marks a phase that is not the last one; generateSecret must still give the secret
		// afterwards.
		phased.doPhase(new ECDHPublicKeyParam(new ECDHParameters(), bx, by), false);
		byte[] x = new byte[32], y = new byte[32];
		// x and y are 32 bytes each; only x is checked, against bytes 1 to 32 of the expected
		// compressed point.
		phased.generateSecret(x, y);
		assertArrayEquals(Arrays.copyOfRange(expected, 1, 33), x);

		// the usual final phase keeps the secret too
		phased.doPhaseInit(new ECDHPrivateKeyParam(new ECDHParameters(), a));
		phased.doPhase(new ECDHPublicKeyParam(new ECDHParameters(), bx, by), true);
		// x is replaced with a fresh array so the second check cannot pass on bytes left over from
		// the first call.
		x = new byte[32];
		phased.generateSecret(x, y);
		assertArrayEquals(Arrays.copyOfRange(expected, 1, 33), x);
	}

	@Test
	public void negativeScalarsAndPointsWithZOtherThanOneMultiplyRightly() throws Exception {
		ECDHParameters.ECPoint g = new ECDHParameters().getG();
		BigInteger three = BigInteger.valueOf(3);
		// -3G
		assertArrayEquals(G.multiply(three).negate().getEncoded(true), g.scalarMultiplication(three.negate()).getEncoded());
		// 3 (2G), with 2G from a projective doubling
		ECDHParameters.ECPointProjective twoG = g.affineToProjective().doubling();
		// doubling yields 2G in projective form with Z other than one. Multiplying it by 3 and
		// converting back must give BouncyCastle's 6G.
		assertArrayEquals(G.multiply(BigInteger.valueOf(6)).getEncoded(true), twoG.scalarMultiplication(three).projectiveToAffine().getEncoded());
	}

	@Test
	public void aPointOffTheCurveIsRefused() throws Exception {
		USCrypto_KeyAgreement agreement = new USCrypto_KeyAgreement();
		// Scalar ten gives the genuine point 10G; adding one to its y coordinate takes the point
		// off the curve for that x.
		ECDHPublicKeyParam genuine = agreement.ecdhCalculatePublic(new ECDHParameters(), BigInteger.TEN);
		ECDHPublicKeyParam offCurve = new ECDHPublicKeyParam(new ECDHParameters(), genuine.getQ().getX().toBigInteger(),
				genuine.getQ().getY().toBigInteger().add(BigInteger.ONE));
		// agree must throw rather than compute a secret from the off-curve point.
		assertThrows(USCryptoException.class, () -> agree(BigInteger.TWO, offCurve));
	}
}
