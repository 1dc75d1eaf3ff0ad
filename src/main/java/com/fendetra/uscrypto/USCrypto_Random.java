package com.fendetra.uscrypto;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.random.DRBGCONST;
import com.fendetra.uscrypto.random.USRandom;

/** 
 *
 * @brief Random 객체
 *  
*/
public class USCrypto_Random {
	/**
	 * Created by the constructor and only used under this object's lock in nextBytes.
	 */
	USRandom m_rand = null;

	/** 
	 * @brief USCrypto_Random 생성자  
	 * 
	 * - USCrypto_Random 객체 초기화\n 
	 *  	
	 * @throws USCryptoException
	 */
	public USCrypto_Random() throws USCryptoException{
		//Kernel의 상태를 확인 한다.
		if(USCryptoManager.getStatus()!=USCryptoStatus.SELFTEST_STATE && USCryptoManager.getStatus()!=USCryptoStatus.APPROVED_MODE){
			throw new USCryptoException("USCrypto_Random default constructor Not available.");			
		}	
		
		m_rand = new USRandom();	
		m_rand.drbgContext = new DRBGCONST.DRBGContext();	
		// Status 1 makes the first initializeEntropy call instantiate the DRBG.
		m_rand.drbgContext.DRBG_STATUS = DRBGCONST.uninit;
		m_rand.drbgContext.SERVICE_FLAG = DRBGCONST.drbg_service;

		//drbgContext 초기화 함수.
		m_rand.hashdrbg.initializeDrbgHashInit(m_rand.drbgContext);		
	}

	/** 
	 * @brief 엔트로피 함수 
	 * 
	 * Random 객체 초기화 함수.\n 
	 *  	
	 * @throws USCryptoException
	 */
	public void initializeEntropy() throws USCryptoException {
		if( m_rand.drbgContext.DRBG_STATUS == DRBGCONST.uninit )
		{
			m_rand.fipsDrbgInstantiate(null);
		}
	}

	/** 
	 * @brief 엔트로피 자가 시험 함수 
	 * 
	 * Random 객체 자가 시험 함수.\n 
	 *  	
	 * @throws USCryptoException
	 */
	public void entropySelfTest() throws USCryptoException{
		try{
			m_rand.entropyTest();
		}catch(USCryptoException e){
			throw e;
		}
	}

	/** 
	 * @brief 난수 생성 함수 
	 * 
	 * 난수 생성 함수.\n 
	 *  	
	 * @throws USCryptoException
	 */
	public byte[] genRandom(int iSize) throws USCryptoException {
		// Zero and negative sizes are rejected before any buffer is allocated.
		if( (iSize <= 0)){
			throw new USCryptoException("Random size is wrong.[input Size : "+iSize+"]");
		}
	
		byte[] baRand = new byte[iSize];
		nextBytes(baRand);
		return baRand;
	}

	/**
	 * Synchronized so concurrent genRandom calls on one object never interleave DRBG instantiation
	 * and generation.
	 */
	private synchronized void nextBytes( byte[] rand ) throws USCryptoException {
		try{
			if( rand == null ){
				throw new USCryptoException("HASH-DRBG input data is empty.");
			}
		
			// Runs before every generate, but only instantiates while the status is still 1.
			initializeEntropy();
			m_rand.fipsDrbgGenerate(rand, rand.length, null, false);
		} catch ( USCryptoException e ) {
			// Every DRBG failure surfaces with this single message, and the cause is not attached.
			throw new USCryptoException("nextBytes failed");
		}
	}
}
