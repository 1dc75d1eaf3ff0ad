/*
 * Wraps an ECDH engine for key agreement. ecdhCalculatePrivate and ecdhCalculatePublic derive a
 * key pair from domain parameters. generateSecurekey runs doPhaseInit with the own private key,
 * then doPhase with the peer's public key, then reads the agreed point from getResult. That
 * point's encoded form and its x and y coordinates are stored in KABxy, KABx and KABy, and the get
 * accessors copy them out. Construction is refused unless USCryptoManager reports SELFTEST_STATE
 * or APPROVED_MODE, and engine failures are rethrown as USCryptoException with a generic message.
 */
package com.fendetra.uscrypto;

import com.fendetra.uscrypto.agreement.ECDH;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.ECDHPrivateKeyParam;
import com.fendetra.uscrypto.params.ECDHPublicKeyParam;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

public class USCrypto_KeyAgreement {

	ECDH m_ecdh = null;	// ECDH Object
	/**
	 * Starts at -1 and is set to 1 by doPhaseInit.
	 */
	int mode = -1;

	USCryptoManager m_manager = null;
	
	

	/**
	 * These agreed-secret buffers stay null until generateSecurekey sizes and fills them, so the
	 * get and length accessors below throw NullPointerException if called earlier.
	 */
	private byte[] KABx = null;	 
	private byte[] KABy = null;
	private byte[] KABxy = null;
	
	
	/**
	 * result must hold at least getXLength() bytes from index 0. Once copied, the stored KABx
	 * array is handed to USCryptoFree.memory_free.
	 */
	public void getX(byte[] result) {
		USCryptoUtil.USArrayCopy(KABx, 0, result, 0, KABx.length);
		USCryptoFree.memory_free(KABx);
		return;
	}

	public int getXLength() {
		return KABx.length;
	}

	/**
	 * Same contract as getX, applied to KABy.
	 */
	public void getY(byte[] result) {
		USCryptoUtil.USArrayCopy(KABy, 0, result, 0, KABy.length);
		USCryptoFree.memory_free(KABy);
		return;
	}

	public int getYLength() {
		return KABy.length;
	}
	
	/**
	 * Same contract as getX, applied to the encoded point in KABxy.
	 */
	public void getXY(byte[] result) {
		USCryptoUtil.USArrayCopy(KABxy, 0, result, 0, KABxy.length);
		USCryptoFree.memory_free(KABxy);
		return;
	}

	public int getXYLength() {
		return KABxy.length;
	}
	
	
	
	public USCrypto_KeyAgreement() throws USCryptoException {
		if(USCryptoManager.getStatus() == USCryptoStatus.SELFTEST_STATE
				|| USCryptoManager.getStatus() == USCryptoStatus.APPROVED_MODE)
		{
			m_ecdh = new ECDH();
		}
		else
		{
			throw new USCryptoException("USCrypto_KeyAgreement default constructor Not available.");
		}
	}
	/**
	 * <pre>
	 * 	 ECDH 개인키값 생성
	 * </pre>
	 * 
	 * @param ecdhParams ECDH Parameter
	 * @return 개인키 객체
	 * @throws USCryptoException
	 */
	public ECDHPrivateKeyParam ecdhCalculatePrivate(ECDHParameters ecdhParams) throws USCryptoException  {
		ECDHPrivateKeyParam retval = null;
		byte[] randomByte = null;

		try {
			if(ecdhParams == null) {
				throw new USCryptoException("ECDH Parmater is empty.");
			}
			
			// A fresh SecureRandom receives 32 bytes from USCrypto_Random through setSeed, which
			// for SecureRandom adds to its own seeding rather than replacing it.
			SecureRandom random = new SecureRandom();

		USCrypto_Random usRandom = new USCrypto_Random();
		try {
			randomByte = usRandom.genRandom(32);
		} catch (Exception e1) {
			throw new USCryptoException("ecdhCalculatePrivate failed");
		}

		random.setSeed(randomByte);
			
		// The engine's private scalar is paired with ecdhParams, so ecdhCalculatePublic and the
		// agreement steps can take the parameters from the key object.
		retval = new ECDHPrivateKeyParam(ecdhParams, m_ecdh.calculatePrivate(ecdhParams, random)); 
		
		} catch (USCryptoException e) {
			throw new USCryptoException("ecdhCalculatePrivate failed");
		} finally {
       		// Runs on success and on failure, including the null-parameter path where randomByte
       		// is still null.
       		USCryptoFree.memory_free(randomByte);
		}
		
		return retval;
	}
	
	/**
	 * <pre>
	 * 	 ECDH 공개키값 생성
	 * </pre>
	 * 
	 * @param ecdhParams ECDH Parameter
	 * @param d 개인키값
	 * @return 공개키 객체
	 * @throws USCryptoException
	 */
	public ECDHPublicKeyParam ecdhCalculatePublic(ECDHParameters ecdhParams, BigInteger d) throws USCryptoException  {
		ECDHPublicKeyParam retval = null;

		try {
			if(ecdhParams == null) {
				throw new USCryptoException("ECDH Parmater is empty.");
			}

			if(d == null) {
				throw new USCryptoException("ECDH PrivateKey d is empty.");
			}
			
			retval = new ECDHPublicKeyParam(ecdhParams, m_ecdh.calculatePublic(ecdhParams, d)); 
		
		} catch (USCryptoException e) {
			throw new USCryptoException("ecdhCalculatePublic failed");
		}
		
		return retval;
	}
	
	
	
	/**
	 * @param key 개인키객체
	 * @throws USCryptoException
	 */
	public void doPhaseInit(ECDHPrivateKeyParam key) throws USCryptoException  {

			
		try {
			
			if(key == null)
				throw new USCryptoException("ECDH PrivateKey is empty.");	
			
			// mode is set before the engine call, so it reads 1 even if m_ecdh.doPhaseInit then
			// throws.
			mode = 1;
			m_ecdh.doPhaseInit(key);
		
		} catch (USCryptoException e) {
			throw new USCryptoException("doPhaseInit failed");
		}finally
		{
			// key.finalize() is called on the caller's object whether or not initialization
			// succeeded.
			if(key != null)	key.finalize();
		}
		
	}

	
	/**
	 * @param key 상대방의 공개키객체
	 * @throws USCryptoException
	 */
	public ECDHPublicKeyParam doPhase(ECDHPublicKeyParam key, boolean lastPhase) throws USCryptoException  {

		ECDHPublicKeyParam retval = null;
		
		try {
			
			if(key == null)
				throw new USCryptoException("ECDH Other PublicKey is empty.");	
		
			// generateSecurekey calls this after doPhaseInit. lastPhase is forwarded unchanged,
			// and the engine's returned public key goes back to the caller.
			retval = m_ecdh.engineDoPhase(key, lastPhase);
		
		} catch (USCryptoException e) {
			throw new USCryptoException("doPhase failed");
		}finally
		{
			// As in doPhaseInit, the peer key object is finalized on every path.
			if(key != null)	key.finalize();
		}
		
		return retval;
	}

	/**
	 * @param X, Y(Input Output)
	 * @throws USCryptoException
	 */
	public void generateSecret(byte[] x, byte[] y) throws USCryptoException  {
	
		try {
			
			// x and y are output buffers for the engine and are not checked here.
			// generateSecurekey allocates them to the coordinate sizes before calling this.
			m_ecdh.engineGenerateSecret(x, y);
		
		} catch (USCryptoException e) {
			throw new USCryptoException("generateSecret failed");
		}
		
	}
	

	
	/**
	 * @param sharedSecret 공유값(Input Output)
	 * @param offset sharedSecret의 offset
	 * @throws USCryptoException
	 */
	public int generateSecret(byte[] sharedSecret, int offset ) throws USCryptoException  {

		int retval = 0;
		
		try {
			
			if(sharedSecret == null)
				throw new USCryptoException("ECDH sharedSecret is empty.");	
			
			retval = m_ecdh.engineGenerateSecret(sharedSecret, offset);
		
		} catch (USCryptoException e) {
			throw new USCryptoException("generateSecret failed");
		}finally
		{
			if(sharedSecret != null)	USCryptoFree.memory_free(sharedSecret);	
		}
		
		return retval;
	}
	
	
	public void generateSecurekey(ECDHPrivateKeyParam prikey, ECDHPublicKeyParam OtherPubkey) throws USCryptoException {
		
		byte[] resultXY = null;	// 두개의 공유값 모두 포함
		byte[] resultX = null;	 
		byte[] resultY = null;

		try	{
		    doPhaseInit(prikey);
		 	doPhase(OtherPubkey, false);
		 	
		 	// getResult is read only after doPhase, called with lastPhase false, so it holds the
		 	// point agreed from prikey and OtherPubkey. It is fetched three times: for the encoded
		 	// form and for each coordinate.
		 	resultXY = getResult().getEncoded();
			resultX = getResult().getX().toBigInteger().toByteArray();
			resultY = getResult().getY().toBigInteger().toByteArray();
		 	
			
			// 앞에 0 padding이 들어간 것은 무시.
			if(resultX[0] == 0) {
				// BigInteger.toByteArray prepends a zero sign byte when the top bit is set. A
				// 32-byte coordinate starting with 0x80 therefore comes back as 33 bytes, and KABx
				// is sized back to 32. The same rule sizes KABy and KABxy.
				KABx = new byte[resultX.length-1];
			} else {
				KABx = new byte[resultX.length];
			}

			if(resultY[0] == 0) {
				KABy = new byte[resultY.length-1];
			} else {
				KABy = new byte[resultY.length];
			}
			
			if(resultXY[0] == 0) {
				KABxy = new byte[resultXY.length-1];
			} else {
				KABxy = new byte[resultXY.length];
			}
			
			
			
			USCryptoUtil.USArrayCopy(resultXY, 0, KABxy, 0, resultXY.length);

		    // KABx and KABy were only allocated above, and their contents are written by the
		    // engine in this call.
		    generateSecret(KABx, KABy);
		    
		} catch (USCryptoException e){
			throw new USCryptoException("generateSecurekey Failed");
		}
	}	
	
	
	
	public ECDHParameters.ECPoint getResult() {
		return m_ecdh.getResult();
	}
	
	

}
