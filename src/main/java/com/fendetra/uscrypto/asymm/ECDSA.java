/*
 * Signs and verifies messages with ECDSA over the curve described by ECDHParameters, and generates
 * key pairs for that curve. init stores a single key object: signSignature casts it to the private
 * key and verifySignature casts it to the public key, so init must receive the matching kind.
 * setHash must come first because both methods hash the message with the stored digest. Both work
 * modulo the curve order n and do point arithmetic in projective form, converting back to affine
 * to read x.
 */
package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.USCryptoManager;
import com.fendetra.uscrypto.USCryptoStatus;
import com.fendetra.uscrypto.USCrypto_HashAlgorithm;
import com.fendetra.uscrypto.USCrypto_Random;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ASymmCipherParam;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.ECDSAKeyParm;
import com.fendetra.uscrypto.util.USCryptoFree;

import java.math.BigInteger;
import java.security.SecureRandom;

/** ECDSA Class<br>
 * Provides functions for digital signatures and signature verification for USCrypto_Asymm
 * <p>ECDSA uses Elliptic Curve for Digital Signature Algorithm</p>
 */
public class ECDSA implements AsymmCipher {
	/**
	 * BigInteger for Zero
	 */
	private static BigInteger Zero = BigInteger.valueOf(0L);
	/**
	 * Key parameters (private key for signing, public key for verifying)
	 */
	private ECDSAKeyParm m_key = null;
	/**
	 * Hash Algorithm for ECDSA
	 */
	private USCrypto_HashAlgorithm m_digest = null;
	
	/**
	 * ECDSA Constructor
	 */
	protected ECDSA() {
		
	}

	/**
	 * The forEncryption flag is ignored, and the cast fails with ClassCastException for any other
	 * parameter type.
	 */
	public void init(boolean forEncryption, ASymmCipherParam key)  {
		m_key = (ECDSAKeyParm) key;
	}
	
	/**
	 * Generating KeyPair for ECDSA
	 * @param domainParams - Domain Parameters for Generating EC Key Pair
	 */
	public KeyPair generateKeyPair(ECDHParameters domainParams)throws USCryptoException {
		byte[]                       randomByte = null;
		try {
			// These 32 bytes seed the SecureRandom below, and a failure is rethrown as a generic
			// key generation error.
			randomByte = new USCrypto_Random().genRandom(32);
		} catch (USCryptoException e1) {
			throw new USCryptoException("ECDSA generateKeyPair Failed. ");
		}
		SecureRandom               random  = new SecureRandom();
		random.setSeed(randomByte);
		BigInteger                 order   = domainParams.getOrder();
		//	Draw the private key 'd' in the range [1, order - 1].
		
		BigInteger d = null;
		KeyPair pair = null;
		if (domainParams.getG() instanceof ECDHParameters.ECPoint )
		{
			do
			{
				// With order 11 (4 bits), draws fall in 0..15, and 0 and 11..15 are rejected and
				// redrawn.
				d  = new BigInteger(order.bitLength(),random);
			}while(d.equals(Zero) || d.compareTo(order)>=0);
		}	
		ECDHParameters.ECPointProjective base_project = domainParams.getG().affineToProjective();
		// The public point is Q = d·G.
		base_project = base_project.scalarMultiplication(d);
		ECDHParameters.ECPoint pubKey = base_project.projectiveToAffine();
		try{
			// A failed point check and any error while building the keys both surface as the same
			// generic exception.
			if(!pubKey.ValidationPublicKey(order))
			{
				throw new USCryptoException("(ValidationPublicKey Point)");
			}

			USECDSAPublicKey pub = new USECDSAPublicKey(pubKey,domainParams);
			USECDSAPrivateKey pri = new USECDSAPrivateKey(d,domainParams);
			pair = new KeyPair();
			pair.setPublickey(pub);
			pair.setPrivateKey(pri);

		}catch(USCryptoException e)
		{
			throw new USCryptoException("ECDSA generateKeyPair Failed. ");
		}
		return pair;
	}

	/**
	 * ECDSA has no block operation; returns null.
	 */
	public byte[] calcBlock(byte[] in, int Off, int len) {
		return null;
	}

	/**
	 * Not used by ECDSA; returns 0.
	 */
	public int getInputBlockSize(){
		return 0;
	}

	public int getOutputBlockSize(){
		return 0;
	}

	public void setHash(USCrypto_HashAlgorithm digest) {
		m_digest = digest;
	}

	/**
	 * Builds r = x(k·G) mod n and s = k⁻¹·(e + d·r) mod n, where e is the digest read as an
	 * unsigned integer.
	 */
	public BigInteger[] signSignature(byte[] message, int offset, int len) throws USCryptoException {
		BigInteger             e = null;
		BigInteger             n = null;
		BigInteger             r = null;
		BigInteger             s = null;
		BigInteger             k = null;
		BigInteger             x = null;
		BigInteger             d = null;
		BigInteger             kInv = null;
		byte[]					random_byte = null;		//Random Byte
		byte[] digest_byte = null;
		USECDSAPrivateKey prikey = null;
		BigInteger[] retval = null;
		SecureRandom random = null;
		try{
			if( m_key == null ) throw new USCryptoException("ECDSA Before Initialised");
			// Restarts with a fresh digest and new k whenever s comes out zero.
			do{	
				prikey =(USECDSAPrivateKey) m_key;
				// Hashes message[offset, offset+len) with the digest set by setHash.
				m_digest.update(message, offset, len);
				digest_byte = m_digest.digest();
				e = new BigInteger(1,digest_byte);
				n = prikey.getDomainParams().getOrder();
				
				// Draws a new k while r is zero.
				do{
					// Random k, or a fixed k when the manager status is 2
					if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE)
					{
						do{
							random = new SecureRandom();
							random_byte = new USCrypto_Random().genRandom(32);
							random.setSeed(random_byte);
							// Same rejection rule as key generation, keeping k in [1, n-1].
							k = new BigInteger(prikey.getDomainParams().getOrder().bitLength(),random);
						}while(k.equals(Zero) || k.compareTo(n) >= 0);
					}else
					{
						// In the self-test state a fixed k is used, so the signature is
						// repeatable.
						k = new BigInteger("FF593BE5D454DA598F9F67E0052B98867DACE1E938B60906E69B573E867F710C90",16);
					}
					ECDHParameters.ECPointProjective base_project = m_key.domainParams.getG().affineToProjective();
					ECDHParameters.ECPointProjective P_project = base_project.scalarMultiplication(k);
					ECDHParameters.ECPoint P = P_project.projectiveToAffine();	
					x = P.getX().toBigInteger();
					r = x.mod(n);
					d = prikey.getD();
					kInv = k.modInverse(n);
					// Example with n = 11, k = 3, e = 5, d = 2, r = 4: kInv = 4, d·r mod n = 8, e
					// + 8 = 13, and s = 4·13 mod 11 = 8.
					s = kInv.multiply(e.add(d.multiply(r).mod(n))).mod(n);
				}while(r.equals(Zero));

				USCryptoFree.memory_free(digest_byte);
			}while(s.equals(Zero));
			
			retval = new BigInteger[2];
			retval[0] = r;
			retval[1] = s;

		}catch(USCryptoException e1)
		{
			// Any other exception, such as a ClassCastException when init received a public key,
			// is replaced by a generic failure.
			throw e1;
		}catch(Exception e2)
		{
			throw new USCryptoException("ECDSA signSignature Failed");
		}finally{
			// Runs after every call, successful or not: finalize on the stored key, then the
			// random and digest buffers are freed.
			if(m_key != null) m_key.finalize();
			USCryptoFree.memory_free(random_byte);
			USCryptoFree.memory_free(digest_byte);
			e = null;
			n = null;
			r = null;
			s = null;
			k = null;
			x = null;
			d = null;
			kInv = null;
		}
		return retval;
	}

	/**
	 * Returns true only when r and s both lie in [1, n-1] and the x coordinate of u1·G + u2·Q,
	 * reduced mod n, equals r.
	 */
	public boolean verifySignature(byte[] message, int offset, int len, BigInteger r, BigInteger s) throws USCryptoException {
		boolean                 result = false;
		BigInteger             e_prime = null;
		BigInteger             n = null;
		BigInteger             c = null;
		BigInteger             u1 = null;
		BigInteger             u2 =null;
		BigInteger             v = null;
		byte[] digest_byte = null;
		USECDSAPublicKey publickey = null;
		try{
			if( m_key == null) throw new USCryptoException("ECDSA Before Initialised");
			publickey = (USECDSAPublicKey) m_key;
			m_digest.update(message, offset, len);
			digest_byte = m_digest.digest();
			e_prime = new BigInteger(1,digest_byte);
			n = publickey.getDomainParams().getOrder();
			
			

			// Out-of-range r or s yields false before any inverse or point arithmetic.
			if (r.compareTo(Zero) <= 0 || r.compareTo(n) >= 0)
			{
				result = false;
			}else if (s.compareTo(Zero) <= 0 || s.compareTo(n) >= 0)
			{
				result = false;
			}else
			{
				// c = s⁻¹ mod n; u1 = e·c and u2 = r·c, each reduced mod n.
				c = s.modInverse(n);               
				u1 = e_prime.multiply(c).mod(n);
				u2 = r.multiply(c).mod(n);
				ECDHParameters.ECPoint G = m_key.getDomainParams().getG();
				ECDHParameters.ECPointProjective G_project = G.affineToProjective();
				ECDHParameters.ECPoint Q = publickey.getQ();
				ECDHParameters.ECPointProjective Q_project = Q.affineToProjective();
				ECDHParameters.ECPointProjective ver_project = G_project.scalarMultiplication(u1).fullAddition(Q_project.scalarMultiplication(u2));
				ECDHParameters.ECPoint ver = ver_project.projectiveToAffine();
				v = ver.getX().toBigInteger().mod(n);
				if (r.equals(v))
				{
					result = true;
				}else
				{
					result = false;
				}
			}
		}catch(USCryptoException e)
		{
			// Only USCryptoException is caught here; other exceptions, such as a failed cast when
			// init received a private key, propagate unchanged.
			throw new USCryptoException("ECDSA verifySignature Failed");
		}finally{
			// Like signSignature, runs finalize on the stored key after every call.
			if(m_key != null) m_key.finalize();
			r=null;
			s=null;
			e_prime=null;
			n=null;
			c=null;
			u2=null;
			v=null;
			USCryptoFree.memory_free(digest_byte);
		}
		return result;
	}

	/**
	 * ECDSA does not use this generator and returns null.
	 */
	public KeyPair generateKeyPair(int length) throws USCryptoException {
		return null;
	}

	public KeyPair generateKeyPair(int length, BigInteger E)
			throws USCryptoException {
		return null;
	}

	public KeyPair generateKeyPair(BigInteger P, BigInteger Q, BigInteger G)
			throws USCryptoException {
		return null;
	}

	public KeyPair generateKeyPair(int p_len, int q_len)
			throws USCryptoException {
		return null;
	}

}
