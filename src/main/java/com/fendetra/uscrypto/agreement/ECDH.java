/*
 * Runs elliptic-curve Diffie-Hellman using the point types from ECDHParameters. calculatePrivate
 * picks a scalar below the group order, and calculatePublic multiplies the base point by it. Both
 * return their values and keep no state. The agreement itself does keep state: doPhaseInit stores
 * the private scalar in d, engineDoPhase multiplies a validated peer point by d and keeps the
 * product in result, and engineGenerateSecret copies that point's coordinates out and clears
 * result. Calls must follow that order, and each secret needs a fresh engineDoPhase.
 */
package com.fendetra.uscrypto.agreement;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.ECDHParameters.ECPoint;
import com.fendetra.uscrypto.params.ECDHParameters.ECPointProjective;
import com.fendetra.uscrypto.params.ECDHPrivateKeyParam;
import com.fendetra.uscrypto.params.ECDHPublicKeyParam;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * EC Diffie-Hellman key agreement
 *
 */
public class ECDH {
	private static final BigInteger ZERO = BigInteger.valueOf(0);
	/**
	 * Private scalar, set only by doPhaseInit; calculatePrivate does not store the value it
	 * returns.
	 */
	private BigInteger d;
	/**
	 * Shared point from the latest engineDoPhase; null before any phase and again after
	 * engineGenerateSecret.
	 */
	private ECPoint result;
	public void doPhaseInit(ECDHPrivateKeyParam key) throws USCryptoException {
		// check key alg code
		if(key.getAlgCode() != 0x22){
			// Only a key reporting algorithm code 0x22 gets past the check above; on rejection d
			// keeps its previous value.
			throw new USCryptoException("ECDHKeyAgreement requires ECDHPrivateKey");
		}
		
		this.d = key.getD();
	}
	/**
	   * step 1
	   * @param ecdhParams
	   * @param random
	   * @return BigInteger
	   * @throws USCryptoException
	   */
	public BigInteger calculatePrivate(ECDHParameters ecdhParams, SecureRandom random) throws USCryptoException {
		BigInteger d = null;
		BigInteger order = ecdhParams.getOrder();
		if(ecdhParams.getG() instanceof ECDHParameters.ECPoint){
			do{
				// Draws uniformly from [0, 2^bitLength) and rejects 0 and anything at or above the
				// order, leaving 1..order-1; for order 13 (4 bits) the draws 0, 13, 14 and 15 are
				// retried.
				d = new BigInteger(order.bitLength(), random);
			}while( d.equals(ZERO) || ( d.compareTo(order) >= 0 ) );		
		}
		// Still null when G is not an ECPoint, because no draw happens.
		return d;
	}
	/**
	   * step 2
	   * @param ecdhParams
	   * @param d
	   * @return ECPoint
	   * @throws USCryptoException
	   */
	public ECPoint calculatePublic(ECDHParameters ecdhParams, BigInteger d) throws USCryptoException {
		ECPoint q = null; 
		try{
			// Multiplication runs in projective coordinates and converts back to affine only once,
			// at the end.
			ECPointProjective base_project = ecdhParams.getG().affineToProjective();
			base_project = base_project.scalarMultiplication(d);
			q = base_project.projectiveToAffine();
			BigInteger order = ecdhParams.getOrder();
			// The computed point must pass the order check, or no public key is returned.
			if(!q.ValidationPublicKey(order)){
				throw new USCryptoException("(ValidationPublicKey Point)");	
			}
			return q;
		}catch(USCryptoException e){
			throw e;
		}
	}
	/**
	   * step 3
	   * @param key
	   * @param lastPhase
	   * @return ECDHPublicKeyParam
	   * @throws USCryptoException
	   */
	public ECDHPublicKeyParam engineDoPhase(ECDHPublicKeyParam key, boolean lastPhase) throws USCryptoException {
		ECPoint r = null;
		
		if( key == null ){
			throw new USCryptoException("EC Diffie-Hellman not initialised.");
		}
		if( !(key instanceof ECDHPublicKeyParam) ){
			//ECDHPublicKey not for this KeyAgreement!
			throw new USCryptoException("ECDHPublicKey not for this KeyAgreement!");
		}else{
			try{
				ECPoint q = key.getQ();
				// The peer point is checked against the order in its own parameters before d is
				// applied to it.
				if(!q.ValidationPublicKey(key.getParams().getOrder())){
					throw new USCryptoException("(ValidationPublicKey Point)");
				}
				ECPointProjective q_project = q.affineToProjective();
				ECPointProjective r_project = q_project.scalarMultiplication(d);
				r = r_project.projectiveToAffine();
				if (r.getX().toBigInteger().equals(ZERO)) {
					//secter shared value is zero. retry ECDH Protocol.
					throw new USCryptoException("secter shared value is zero. retry ECDH Protocol.");	
				}else{
					// every phase keeps the shared point for engineGenerateSecret
					result = r;
					// With lastPhase false the point is stored and null is returned; with true it
					// is also wrapped with the peer's parameters.
					if(!lastPhase) return null;
				}
			}catch(USCryptoException e){
				// Any failure in the block, including the validation and zero checks, comes out
				// with this one generic message.
				throw new USCryptoException("Invalid KeyAgreement!");	
			}
		}
		return new ECDHPublicKeyParam(key.getParams(), r);
	}
	/**
	   * step 4 and 5
	   * @param x
	   * @param y
	   * @throws USCryptoException
	   */
	public void engineGenerateSecret(byte[] x, byte[] y) throws USCryptoException {
		// SecretKey Generation Step4 and 5
		byte[] retX = null;
		byte[] retY = null;
		// Requires doPhaseInit and a completed engineDoPhase; a repeat call without a new phase
		// fails here because result was cleared.
		if (d == null || result == null) {
			throw new USCryptoException("EC Diffie-Hellman not initialised.");
		}
		
		retX = USCryptoUtil.BigToBytes(result.getX().toBigInteger());
		retY = USCryptoUtil.BigToBytes(result.getY().toBigInteger());
		
		// Both coordinates are written from index 0, so x and y must be at least as long as the
		// converted values.
		USCryptoUtil.USArrayCopy(retX, 0, x, 0, retX.length);
		USCryptoUtil.USArrayCopy(retY, 0, y, 0, retY.length);
		
		USCryptoFree.memory_free(retX);
		USCryptoFree.memory_free(retY);
		
		// Clearing result means each shared point yields one secret.
		if(result != null){
			result = null;
		}
	}
	/**
	 * Null before a phase has run and after engineGenerateSecret.
	 */
	public ECPoint getResult(){
		return this.result;
	}
	public int engineGenerateSecret(byte[] sharedSecret, int offset) throws USCryptoException {
		// This overload writes nothing into sharedSecret and always reports -1.
		return -1;
	}
}
