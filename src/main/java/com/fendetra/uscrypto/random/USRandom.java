/*
 * Runs a hash-based deterministic random bit generator whose state lives in a per-instance
 * DRBGContext: status, reseed and health counters, previous V and planted test inputs, with the
 * hash steps handed to HashDRBG. Calls must go fipsDrbgDatainit, then fipsDrbgInstantiate, then
 * fipsDrbgGenerate. Generation reseeds itself once the reseed counter passes the interval or when
 * prediction resistance is requested, and it periodically reruns a known-answer self test on
 * separate instances. In test service mode, entropy and nonce come from arrays planted with
 * setTest_entropy and setTest_nonce instead of system sources, so output can be compared with
 * stored expected bytes.
 */
package com.fendetra.uscrypto.random;

import com.fendetra.uscrypto.USCrypto_HashAlgorithm;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Implements DRBGCONST to use its status values, service flags, limits and error codes without
 * qualification throughout the class.
 */
public class USRandom implements DRBGCONST {

//KAT data
	DRBG_SELFTEST_DATA drbg_test[]=new DRBG_SELFTEST_DATA[1];
	/**
	 * Shared output buffer, reassigned for every generate in the self test and KAT helpers;
	 * fipsDrbgKatTestPR and fipsDrbgKatTestNoPR return it, so it ends up holding the last block
	 * generated.
	 */
	byte[] randout=null;
	static int power_on_test=0;
	/**
	 * Static, so every USRandom shares it, including the nested instances the self test creates;
	 * it records the code of the most recent failure across all of them.
	 */
	static int error_code=0;
    
	/**
	 * Stays null until fipsDrbgDatainit runs, and fipsDrbgunInstantiate sets it back to null, so
	 * almost every other method needs datainit to have been called first.
	 */
	public DRBGContext drbgContext = null;
	/**
	 * Performs the hash-level instantiate, reseed and generate on whichever context is passed to
	 * it.
	 */
	public HashDRBG hashdrbg=new HashDRBG();
    
    
	/**
	 * Known-answer inputs for the run without prediction resistance: instantiate from this
	 * entropy, the nonce and the personalization below, then generate with additional input.
	 */
	private static byte[] sha256_entropyinput=
	{ (byte)0x5B,(byte)0x1B,(byte)0xEC,(byte)0x4D,(byte)0xA9,(byte)0x38,(byte)0x74,(byte)0x5A,(byte)0x34,(byte)0x0B,
	  (byte)0x7B,(byte)0xC5,(byte)0xE5,(byte)0xD7,(byte)0x66,(byte)0x7C,(byte)0xBC,(byte)0x82,(byte)0xB9,(byte)0x0E,
	  (byte)0x2D,(byte)0x1F,(byte)0x92,(byte)0xD7,(byte)0xC1,(byte)0xBC,(byte)0x67,(byte)0x69,(byte)0xEC,(byte)0x6B,
	  (byte)0x03,(byte)0x3C};
	
	private static byte[] sha256_nonce=
	{ (byte)0xA4,(byte)0x0C,(byte)0xD8,(byte)0x9C,(byte)0x61,(byte)0xD8,(byte)0xC3,(byte)0x54,(byte)0xFE,(byte)0x53,
	  (byte)0xC9,(byte)0xE5,(byte)0x5D,(byte)0x6F,(byte)0x6D,(byte)0x35};
    
	private static byte[] sha256_personalizationstring=
	{ (byte)0x22,(byte)0x5E,(byte)0x62,(byte)0x93,(byte)0x42,(byte)0x83,(byte)0x78,(byte)0x24,(byte)0xD8,(byte)0x40,
	  (byte)0x8C,(byte)0xDE,(byte)0x6F,(byte)0xF9,(byte)0xA4,(byte)0x7A,(byte)0xC5,(byte)0xA7,(byte)0x3B,(byte)0x88,
	  (byte)0xA3,(byte)0xEE,(byte)0x42,(byte)0x20,(byte)0xFD,(byte)0x61,(byte)0x56,(byte)0xC6,(byte)0x4C,(byte)0x13,
	  (byte)0x41,(byte)0x9C};
    
	private static byte[] sha256_additionalinput=
	{ (byte)0xBF,(byte)0x74,(byte)0x5B,(byte)0xF6,(byte)0xC5,(byte)0x64,(byte)0x5E,(byte)0x99,(byte)0x34,(byte)0x8F,
	  (byte)0xBC,(byte)0xA4,(byte)0xE2,(byte)0xBD,(byte)0xD8,(byte)0x85,(byte)0x26,(byte)0x37,(byte)0xEA,(byte)0xBA,
	  (byte)0x4F,(byte)0xF2,(byte)0x9A,(byte)0x9A,(byte)0x66,(byte)0xFC,(byte)0xDF,(byte)0x63,(byte)0x26,(byte)0x26,
	  (byte)0x19,(byte)0x87};
	
	/**
	 * Expected output of the first generate in the run without prediction resistance; copied into
	 * kat.
	 */
	private static byte[] sha256_int_returnedbits=
	{ (byte)0xB3,(byte)0xC6,(byte)0x07,(byte)0x07,(byte)0xD6,(byte)0x75,(byte)0xF6,(byte)0x2B,(byte)0xD6,(byte)0x21,
	  (byte)0x96,(byte)0xF1,(byte)0xAE,(byte)0xDB,(byte)0x2B,(byte)0xAC,(byte)0x25,(byte)0x2A,(byte)0xAE,(byte)0xAE,
	  (byte)0x41,(byte)0x72,(byte)0x03,(byte)0x5E,(byte)0xBF,(byte)0xD3,(byte)0x64,(byte)0xBC,(byte)0x59,(byte)0xF9,
	  (byte)0xC0,(byte)0x76};
    
	/**
	 * Entropy planted before the explicit reseed in the run without prediction resistance.
	 */
	private static byte[] sha256_entropyinputreseed=
	{ (byte)0xBF,(byte)0x20,(byte)0x33,(byte)0x56,(byte)0x29,(byte)0xA8,(byte)0x37,(byte)0x04,(byte)0x1F,(byte)0x78,
	  (byte)0x34,(byte)0x3D,(byte)0x81,(byte)0x2A,(byte)0xC9,(byte)0x86,(byte)0xC6,(byte)0x7A,(byte)0x2F,(byte)0x88,
	  (byte)0x5E,(byte)0xD5,(byte)0xBE,(byte)0x34,(byte)0x46,(byte)0x20,(byte)0xA4,(byte)0x35,(byte)0xEB,(byte)0xC7,
	  (byte)0xE2,(byte)0x9D};
    
    
    
	private static byte[] sha256_additionalinputreseed=
	{ (byte)0x9B,(byte)0xAE,(byte)0x2D,(byte)0x2D,(byte)0x61,(byte)0xA4,(byte)0x89,(byte)0xEB,(byte)0x43,(byte)0x46,
	  (byte)0xA7,(byte)0xDA,(byte)0xEF,(byte)0x40,(byte)0xCA,(byte)0x4A,(byte)0x99,(byte)0x11,(byte)0x41,(byte)0xDC,
	  (byte)0x5C,(byte)0x94,(byte)0xE9,(byte)0xAC,(byte)0xD4,(byte)0xD0,(byte)0xE6,(byte)0xBD,(byte)0xFB,(byte)0x03,
	  (byte)0x9C,(byte)0xA8};
    
    
    
	private static byte[] sha256_additionalinput2=
	{ (byte)0x23,(byte)0xAA,(byte)0x0C,(byte)0xBD,(byte)0x28,(byte)0x33,(byte)0xE2,(byte)0x51,(byte)0xFC,(byte)0x71,
	  (byte)0xD2,(byte)0x15,(byte)0x1F,(byte)0x76,(byte)0xFD,(byte)0x0D,(byte)0xE0,(byte)0xB7,(byte)0xB5,(byte)0x84,
	  (byte)0x75,(byte)0x5B,(byte)0xBE,(byte)0xF3,(byte)0x5C,(byte)0xCA,(byte)0xC5,(byte)0x30,(byte)0xF2,(byte)0x75,
	  (byte)0x1F,(byte)0xDA};
    
    
	/**
	 * Expected output of the generate that follows the reseed; copied into kat2.
	 */
	private static byte[] sha256_returnedbits=
	{ (byte)0x90,(byte)0x3C,(byte)0xC1,(byte)0x10,(byte)0x8C,(byte)0x12,(byte)0x01,(byte)0xC6,(byte)0xA6,(byte)0x3A,
	  (byte)0x0F,(byte)0x4D,(byte)0xB6,(byte)0x3A,(byte)0x4F,(byte)0x41,(byte)0x9C,(byte)0x61,(byte)0x75,(byte)0x84,
	  (byte)0xE9,(byte)0x74,(byte)0x75,(byte)0xFD,(byte)0xFE,(byte)0xF2,(byte)0x1F,(byte)0x43,(byte)0xD8,(byte)0x5E,
	  (byte)0x24,(byte)0xA3};
    
    
	/**
	 * Instantiate entropy for the run with prediction resistance; the nonce and personalization
	 * below belong to the same run.
	 */
	private static byte[] sha256_pr_entropyinput=
	{ (byte)0xCE,(byte)0x49,(byte)0x00,(byte)0x7A,(byte)0x56,(byte)0xE3,(byte)0x67,(byte)0x8F,(byte)0xE1,(byte)0xB6,
	  (byte)0xA7,(byte)0xD4,(byte)0x4F,(byte)0x08,(byte)0x7A,(byte)0x1B,(byte)0x01,(byte)0xF4,(byte)0xFA,(byte)0x6B,
	  (byte)0xEF,(byte)0xB7,(byte)0xE5,(byte)0xEB,(byte)0x07,(byte)0x3D,(byte)0x11,(byte)0x0D,(byte)0xC8,(byte)0xEA,
	  (byte)0x2B,(byte)0xFE};
    
	private static byte[] sha256_pr_nonce=
	{ (byte)0x73,(byte)0x41,(byte)0xC8,(byte)0x92,(byte)0x94,(byte)0xE2,(byte)0xC5,(byte)0x5F,(byte)0x93,(byte)0xFD,
	  (byte)0x39,(byte)0x5D,(byte)0x2B,(byte)0x91,(byte)0x4D,(byte)0x38};
    
	private static byte[] sha256_pr_personalizationstring=
	{ (byte)0x50,(byte)0x6D,(byte)0x01,(byte)0x01,(byte)0x07,(byte)0x5A,(byte)0x80,(byte)0x35,(byte)0x7A,(byte)0x56,
	  (byte)0x1A,(byte)0x56,(byte)0x2F,(byte)0x9A,(byte)0x0B,(byte)0x35,(byte)0xB2,(byte)0xB1,(byte)0xC9,(byte)0xE5,
	  (byte)0xCA,(byte)0x69,(byte)0x61,(byte)0x48,(byte)0xFF,(byte)0xFB,(byte)0x0F,(byte)0xD9,(byte)0x4B,(byte)0x79,
	  (byte)0x1D,(byte)0xBA};
    
    
	private static byte[] sha256_pr_additionalinput=
	{ (byte)0x20,(byte)0xB8,(byte)0xDF,(byte)0x44,(byte)0x77,(byte)0x5A,(byte)0xB8,(byte)0xD3,(byte)0xBF,(byte)0xF6,
	  (byte)0xCF,(byte)0xAC,(byte)0x5E,(byte)0xA6,(byte)0x96,(byte)0x62,(byte)0x73,(byte)0x44,(byte)0x40,(byte)0x4A,
	  (byte)0x30,(byte)0xFB,(byte)0x38,(byte)0xA5,(byte)0x7B,(byte)0x0D,(byte)0xE4,(byte)0x0D,(byte)0xC6,(byte)0xE4,
	  (byte)0x9A,(byte)0x1F};
    
	/**
	 * Entropy consumed by the reseed that the first prediction-resistant generate triggers.
	 */
	private static byte[] sha256_pr_entropyinputpr=
	{ (byte)0x04,(byte)0xC4,(byte)0x65,(byte)0xF4,(byte)0xD3,(byte)0xBF,(byte)0x83,(byte)0x4B,(byte)0xAB,(byte)0xC8,
	  (byte)0x41,(byte)0xA8,(byte)0xC2,(byte)0xE0,(byte)0x44,(byte)0x63,(byte)0x77,(byte)0x4C,(byte)0x6F,(byte)0x6C,
	  (byte)0x49,(byte)0x46,(byte)0xFF,(byte)0x94,(byte)0x17,(byte)0xEA,(byte)0xE6,(byte)0x1A,(byte)0x9D,(byte)0x5E,
	  (byte)0x66,(byte)0x78};
    
	/**
	 * Expected output of the first prediction-resistant generate; copied into kat_pr.
	 */
	private static byte[] sha256_pr_int_returnedbits=
	{ (byte)0x07,(byte)0x4D,(byte)0xAC,(byte)0x9B,(byte)0x86,(byte)0xCA,(byte)0x4A,(byte)0xAA,(byte)0x6E,(byte)0x7A,
	  (byte)0x03,(byte)0xA2,(byte)0x5D,(byte)0x10,(byte)0xEA,(byte)0x0B,(byte)0xF9,(byte)0x83,(byte)0xCC,(byte)0xD1,
	  (byte)0xFC,(byte)0xE2,(byte)0x07,(byte)0xC7,(byte)0x06,(byte)0x34,(byte)0x60,(byte)0x6F,(byte)0x83,(byte)0x94,
	  (byte)0x99,(byte)0x76};
    
	private static byte[] sha256_pr_additionalinput2=
	{ (byte)0x89,(byte)0x4E,(byte)0x45,(byte)0x8C,(byte)0x11,(byte)0xF9,(byte)0xBC,(byte)0x5B,(byte)0xAC,(byte)0x74,
	  (byte)0x8B,(byte)0x4B,(byte)0x5F,(byte)0xF7,(byte)0x19,(byte)0xF3,(byte)0xF5,(byte)0x24,(byte)0x54,(byte)0x14,
	  (byte)0xD1,(byte)0x15,(byte)0xB1,(byte)0x43,(byte)0x12,(byte)0xA4,(byte)0x5F,(byte)0xD4,(byte)0xEC,(byte)0xFC,
	  (byte)0xCD,(byte)0x09};
    
	/**
	 * Entropy consumed by the reseed inside the second prediction-resistant generate.
	 */
	private static byte[] sha256_pr_entropyinputpr2=
	{ (byte)0x0E,(byte)0xEB,(byte)0x1F,(byte)0xD7,(byte)0xFC,(byte)0xD1,(byte)0x9D,(byte)0xD4,(byte)0x05,(byte)0x36,
	  (byte)0x8B,(byte)0xB2,(byte)0xFB,(byte)0xE4,(byte)0xF4,(byte)0x51,(byte)0x0C,(byte)0x87,(byte)0x9B,(byte)0x02,
	  (byte)0x44,(byte)0xD5,(byte)0x92,(byte)0x4D,(byte)0x44,(byte)0xFE,(byte)0x1A,(byte)0x3,(byte)0x43,(byte)0x56,
	  (byte)0xBD,(byte)0x86};
    
	/**
	 * Expected output of the second prediction-resistant generate; copied into kat2_pr.
	 */
	private static byte[] sha256_pr_returnedbits=
	{ (byte)0x02,(byte)0xAA,(byte)0xB6,(byte)0x1D,(byte)0x7E,(byte)0x2A,(byte)0x40,(byte)0x03,(byte)0x69,(byte)0x2D,
	  (byte)0x49,(byte)0xA3,(byte)0x41,(byte)0xE7,(byte)0x44,(byte)0x0B,(byte)0xAF,(byte)0x7B,(byte)0x85,(byte)0xE4,
	  (byte)0x5F,(byte)0x53,(byte)0x3B,(byte)0x64,(byte)0xBC,(byte)0x89,(byte)0xC8,(byte)0x82,(byte)0xD4,(byte)0x78,
	  (byte)0x37,(byte)0xA2};
    
	
	/**
	 * Bundles one test vector set: the unsuffixed fields drive the run without prediction
	 * resistance and the _pr fields drive the run with it, as fipsDrbgSelftest reads them.
	 */
	class DRBG_SELFTEST_DATA {
		byte[] ent;
		byte[] nonce;
		byte[] pers;
		byte[] adin;
		byte[] entreseed;
		byte[] adinreseed;
		byte[] adin2;
		byte[] kat;
		byte[] kat2;
		byte[] ent_pr;
		byte[] nonce_pr;
		byte[] pers_pr;
		byte[] adin_pr;
		byte[] entpr_pr;
		byte[] ading_pr;
		byte[] entg_pr;
		byte[] kat_pr;
		byte[] kat2_pr;
	}

	/**
	 * Runs both known-answer sequences on a fresh instance and throws on the first output that
	 * differs from the stored bytes. The run without prediction resistance goes instantiate,
	 * generate, reseed, generate. The run with prediction resistance instantiates, then generates
	 * twice, and each of those generates reseeds from newly planted entropy.
	 */
	private  void fipsDrbgSelftest(DRBG_SELFTEST_DATA td) throws USCryptoException {
	
		// A separate instance keeps the caller's context, with its counters and status, untouched
		// by the test.
		USRandom drbg=new USRandom();
		// service flag 6: self test, fixed test entropy and nonce are used
		drbg.fipsDrbgDatainit(drbg_service_test);
		// Must follow fipsDrbgDatainit, because datainit builds a new context and would drop
		// values planted earlier.
		drbg.setTest_entropy(td.ent);
		drbg.setTest_nonce(td.nonce);
		// In test mode, fipsGetEntropy and get_nonce return the planted arrays, so the result is
		// fully determined by the vector.
		drbg.fipsDrbgInstantiate(td.pers);
		
		randout=new byte[td.kat.length];
		// Because the service flag is the test flag, fipsDrbgCheck returns at once here, so the
		// generate cannot start another self test recursively.
		drbg.fipsDrbgGenerate(randout, td.kat.length, td.adin, false);
		if(!areByteEqual(randout,td.kat))
		{
			drbg.fipsDrbgunInstantiate();
			throw new USCryptoException("DRBG Kat SelfTest Error");
		}		
			
		// fipsDrbgReseed reads test_entropy again, so the reseed entropy has to be planted before
		// that call.
		drbg.setTest_entropy(td.entreseed);
		drbg.fipsDrbgReseed(td.adinreseed);
		randout=new byte[td.kat2.length];
		drbg.fipsDrbgGenerate(randout, td.kat2.length, td.adin2, false);
		if(!areByteEqual(randout,td.kat2))
		{
			 randout=new byte[td.kat2.length];
			drbg.fipsDrbgGenerate(randout, td.kat2.length, td.adin2, false);

			drbg.fipsDrbgunInstantiate();
			throw new USCryptoException("DRBG Kat SelfTest Error");
			
		}	
			
		// The context is null after unInstantiate, and instantiate accepts only the uninitialised
		// status, so a fresh context is needed before the second run.
		drbg.fipsDrbgunInstantiate();
		drbg.fipsDrbgDatainit(drbg_service_test);
	
		/* Generate output with prediction resistance */

		drbg.setTest_entropy(td.ent_pr);
		drbg.setTest_nonce(td.nonce_pr);
		drbg.fipsDrbgInstantiate(td.pers_pr);
		// With prediction resistance on, generate calls fipsDrbgReseed first, which reads
		// test_entropy. The entropy meant for that reseed therefore replaces the instantiate
		// entropy only after instantiate has consumed it.
		drbg.setTest_entropy(td.entpr_pr);
		randout=new byte[td.kat_pr.length];
		drbg.fipsDrbgGenerate(randout, td.kat_pr.length, td.adin_pr, true);	
		if(!areByteEqual(randout,td.kat_pr)){	
			drbg.fipsDrbgunInstantiate();
			throw new USCryptoException("DRBG Kat SelfTest Error");
		}
		drbg.setTest_entropy(td.entg_pr);
		randout=new byte[td.kat2_pr.length];
		// Here ading_pr goes into the triggered reseed, and the generate itself then runs with no
		// additional input because fipsDrbgGenerate clears it after reseeding.
		drbg.fipsDrbgGenerate(randout, td.kat2_pr.length, td.ading_pr, true);
		if(!areByteEqual(randout,td.kat2_pr)){	
			drbg.fipsDrbgunInstantiate();
			throw new USCryptoException("DRBG Kat SelfTest Error");
		}	
	}
	
	/**
	 * Replaces any existing context, discarding earlier state, counters and planted test data.
	 * HashDRBG then sets up the new context before any instantiate can use it.
	 */
	public void fipsDrbgDatainit(int service_flag) {
		this.drbgContext=new DRBGContext();
		// status 1: uninitialised
		this.drbgContext.DRBG_STATUS = uninit;
		this.drbgContext.SERVICE_FLAG=service_flag;
		this.hashdrbg.initializeDrbgHashInit(this.drbgContext);
	}
	
 
	/**
	 * Rebuilds the vectors and runs each set in turn, stopping at the first mismatch by letting
	 * the exception propagate. fipsDrbgCheck calls this every time the health interval is passed.
	 */
	public  void fipsDrbgKatTest() throws USCryptoException {
		
		
			DrbgTestData();
			for (int i=0; i<drbg_test.length;i++)
				fipsDrbgSelftest(drbg_test[i]); 	
	}
	
	
	
	/**
	 * Draws two seeds from the system source and fails if they are byte-for-byte equal. Both seeds
	 * are overwritten with zeros in the finally block, so this happens on the failure path as
	 * well.
	 */
	public void entropyTest() throws USCryptoException  {
		byte[] compare1=null;
		byte[] compare2=null;
		SystemEntropy randomess = new SystemEntropy();
	
		try {
			compare1 = randomess.genSeed();
			compare2 = randomess.genSeed();
			if (areByteEqual(compare1, compare2))
				throw new USCryptoException("DRBG Entropy SelfTest Error:" + " consecutive seeds are identical.");
		} finally { 
			if (null != compare1)
				Arrays.fill(compare1, (byte) 0);
			if (null != compare2)
				Arrays.fill(compare2, (byte) 0);
		}
	}
	
	/**
	 * Copies every static table into a newly allocated array. The test then works on copies, while
	 * fipsDrbgInstantiate passes the personalization it receives to USCryptoFree.memory_free.
	 */
	private  void DrbgTestData() {

		
		drbg_test[0]= new DRBG_SELFTEST_DATA();
		drbg_test[0].ent = new byte[sha256_entropyinput.length];
		drbg_test[0].nonce = new byte[sha256_nonce.length];
		drbg_test[0].pers = new byte[sha256_personalizationstring.length];
		drbg_test[0].adin = new byte[sha256_additionalinput.length];
		drbg_test[0].entreseed = new byte[sha256_entropyinputreseed.length];
		drbg_test[0].adinreseed = new byte[sha256_additionalinputreseed.length];
		drbg_test[0].adin2 = new byte[sha256_additionalinput2.length];
		drbg_test[0].kat = new byte[sha256_int_returnedbits.length];
		drbg_test[0].kat2 = new byte[sha256_returnedbits.length];
		drbg_test[0].ent_pr = new byte[sha256_pr_entropyinput.length];
		drbg_test[0].nonce_pr = new byte[sha256_pr_nonce.length];
		drbg_test[0].pers_pr = new byte[sha256_pr_personalizationstring.length];
		drbg_test[0].adin_pr = new byte[sha256_pr_additionalinput.length];
		drbg_test[0].entpr_pr = new byte[sha256_pr_entropyinputpr.length];
		drbg_test[0].ading_pr = new byte[sha256_pr_additionalinput2.length];
		drbg_test[0].entg_pr = new byte[sha256_pr_entropyinputpr2.length];
		drbg_test[0].kat_pr = new byte[sha256_pr_int_returnedbits.length];
		drbg_test[0].kat2_pr = new byte[sha256_pr_returnedbits.length];
	
		USCryptoUtil.USArrayCopy(sha256_entropyinput, 0, drbg_test[0].ent, 0, sha256_entropyinput.length);
		USCryptoUtil.USArrayCopy(sha256_nonce, 0, drbg_test[0].nonce, 0, sha256_nonce.length);
		USCryptoUtil.USArrayCopy(sha256_personalizationstring, 0, drbg_test[0].pers, 0, sha256_personalizationstring.length);
		USCryptoUtil.USArrayCopy(sha256_additionalinput, 0, drbg_test[0].adin, 0, sha256_additionalinput.length);
		USCryptoUtil.USArrayCopy(sha256_entropyinputreseed, 0, drbg_test[0].entreseed, 0, sha256_entropyinputreseed.length);
		USCryptoUtil.USArrayCopy(sha256_additionalinputreseed, 0, drbg_test[0].adinreseed, 0, sha256_additionalinputreseed.length);
		USCryptoUtil.USArrayCopy(sha256_additionalinput2, 0, drbg_test[0].adin2, 0, sha256_additionalinput2.length);
		USCryptoUtil.USArrayCopy(sha256_int_returnedbits, 0, drbg_test[0].kat, 0, sha256_int_returnedbits.length);
		USCryptoUtil.USArrayCopy(sha256_returnedbits, 0, drbg_test[0].kat2, 0, sha256_returnedbits.length);
		USCryptoUtil.USArrayCopy(sha256_pr_entropyinput, 0, drbg_test[0].ent_pr, 0, sha256_pr_entropyinput.length);
		USCryptoUtil.USArrayCopy(sha256_pr_nonce, 0, drbg_test[0].nonce_pr, 0, sha256_pr_nonce.length);
		USCryptoUtil.USArrayCopy(sha256_pr_personalizationstring, 0, drbg_test[0].pers_pr, 0, sha256_pr_personalizationstring.length);
		USCryptoUtil.USArrayCopy(sha256_pr_additionalinput, 0, drbg_test[0].adin_pr, 0, sha256_pr_additionalinput.length);
		USCryptoUtil.USArrayCopy(sha256_pr_entropyinputpr, 0, drbg_test[0].entpr_pr, 0, sha256_pr_entropyinputpr.length);
		USCryptoUtil.USArrayCopy(sha256_pr_additionalinput2, 0, drbg_test[0].ading_pr, 0, sha256_pr_additionalinput2.length);
		USCryptoUtil.USArrayCopy(sha256_pr_entropyinputpr2, 0, drbg_test[0].entg_pr, 0, sha256_pr_entropyinputpr2.length);
		USCryptoUtil.USArrayCopy(sha256_pr_int_returnedbits, 0, drbg_test[0].kat_pr, 0, sha256_pr_int_returnedbits.length);
		USCryptoUtil.USArrayCopy(sha256_pr_returnedbits, 0, drbg_test[0].kat2_pr, 0, sha256_pr_returnedbits.length);
	
	}

	/**
	 * Moves an uninitialised context to ready. It checks the personalization length, fetches
	 * entropy sized by seedlen and a nonce of half the strength, checks both against the context's
	 * bounds, and then lets HashDRBG derive the state. A null personal is allowed. The finally
	 * block hands entropy, nonce and the caller's personal array to memory_free; in test mode
	 * these are the context's own test arrays, not copies.
	 */
	public  void fipsDrbgInstantiate(byte[] personal) throws USCryptoException {
	
		byte[] entropy = null;
		byte[] nonce = null;
	
		try {
			if (null != personal && personal.length  > DRBG_MAX_LENGTH) 
				throw new USCryptoException("Personalization length is too long : " + personal.length);
	
			
			// Only the uninitialised status can be instantiated. A second instantiate, or an
			// instantiate after an error, needs a new fipsDrbgDatainit first.
			if (drbgContext.DRBG_STATUS != uninit) {
	
				if (drbgContext.DRBG_STATUS == drbgerr)
					this.error_code = FIPS_R_IN_ERROR_STATE;
				else
					this.error_code = FIPS_R_ALREADY_INSTANTIATED;
	
				throw new USCryptoException("DRBG Status is not in UNINITIALISED");
			}
			// To Retrieve the entropy input
			 entropy = fipsGetEntropy(drbgContext.seedlen); 
	
			// A null entropy array skips this bound check and goes on to prngInstantiate.
			if (null != entropy && (entropy.length  < drbgContext.min_entropy || entropy.length   > drbgContext.max_entropy)){
				USCryptoFree.memory_free(entropy);
				USCryptoFree.memory_free(personal);
				throw new USCryptoException("ERROR in retrieving entropy  error_code( FIPS_R_ERROR_RETRIEVING_ENTROPY) : entropy length is invalid - " + entropy.length);
			}
	
			// To Retrieve the nonce input..
			nonce = get_nonce(drbgContext.strength / 2);
			if (nonce.length    < drbgContext.min_nonce
				|| nonce.length   > drbgContext.max_nonce) {
				this.error_code = FIPS_R_ERROR_RETRIEVING_NONCE;
			
				throw new USCryptoException("ERROR in retrieving nonce :" + this.error_code);
			}
	    
			hashdrbg.prngInstantiate(drbgContext, entropy, nonce, personal);
	
		
	
			// Reached only when prngInstantiate returns normally; on any exception the status
			// stays uninitialised.
			drbgContext.DRBG_STATUS = ready;
			drbgContext.reseedCounter = 1;
	
		} finally {
			USCryptoFree.memory_free(entropy);
			USCryptoFree.memory_free(nonce);
			USCryptoFree.memory_free(personal);
		}
	
	}

	/**
	 * Produces returned_bytes bytes into outData, which must be at least that long. It runs the
	 * health check, validates status and sizes, reseeds when needed, generates, applies a
	 * repeated-state check, and then advances the reseed counter. Additional input may be null.
	 */
	public void fipsDrbgGenerate(byte[] outData, int returned_bytes, byte[] additional_input, boolean predition_resistance_request) throws USCryptoException {
	
		byte[] additional = null;
		boolean bDrbgChk=false;	
	
		additional = additional_input;
	
		// fipsDrbgCheck counts calls and may run the full known-answer test before this request is
		// served.
		bDrbgChk = fipsDrbgCheck();
		if (bDrbgChk==false) {
			throw new USCryptoException("Hash Drbg Not Initialised");
		}
	
		// Perform sanity checks
		// If not retrun error..
		if ((drbgContext.DRBG_STATUS != ready && drbgContext.DRBG_STATUS != reseed)) {
			if (drbgContext.DRBG_STATUS == drbgerr)
				this.error_code = FIPS_R_IN_ERROR_STATE;
			else if (drbgContext.DRBG_STATUS == uninit)
				this.error_code = FIPS_R_NOT_INSTANTIATED;
			throw new USCryptoException("FIPS_DRBG_genereate() : rngcontext is not valid " + this.error_code);
	
		}
	
		// The limit is in bits, so the byte count is scaled by 8; a 64-byte request is checked as
		// 512 bits.
		if (returned_bytes * 8 > MAX_NUMBER_OF_BITS_PER_REQUEST) {
	
			throw new USCryptoException("FIPS_DRBG_genereate() : returned_bytes exceed 5000 bits");
		}
	
		if ( null != additional_input  && additional_input.length  > MAX_ADDITIONAL_INPUT_LENGTH) {
			throw new USCryptoException("FIPS_DRBG_genereate() : additional_input exceed MAX_ADDITIONAL_INPUT_LENGTH ");
		}
	
	
		// When a reseed happens, the additional input has already been mixed in by fipsDrbgReseed,
		// so it is set to null to keep it from being fed in a second time.
		if (drbgContext.reseedCounter > RESEED_INTERVAL || predition_resistance_request == true) {
		
			// fipsDrbgReseed also checks for drbgContext sanity 
			fipsDrbgReseed( additional);
		
			additional = null;
		
	
		}
	
		hashdrbg.prngGenerate(outData, drbgContext, returned_bytes, additional);
	
		// Compares the new V with the one saved after the previous call and fails if they match.
		// The copy after it has to come second, or the comparison would always succeed.
		if (true == areByteEqual(drbgContext.V, drbgContext.oldV))
			throw new USCryptoException("The old random value is same as new generated value.");
		USCryptoUtil.USArrayCopy(drbgContext.V, 0, drbgContext.oldV, 0, drbgContext.V.length);
	
	
		// Once the counter reaches 16777216, status moves to 3 and the counter passes it, so the
		// next generate reseeds.
		if (drbgContext.reseedCounter >= RESEED_INTERVAL)
			drbgContext.DRBG_STATUS = reseed;
		drbgContext.reseedCounter++;
	}
	
	
	/**
	 * Returns true for the same reference, which includes both being null; false if only one is
	 * null or the lengths differ; otherwise it compares the arrays byte by byte.
	 */
	private static boolean areByteEqual(byte[] a, byte[] b) {
		// Compare two byte arrays
		if (a == b)
			return true;
	
		if (a == null || b == null)
			return false;
	
		if (a.length != b.length) {
			return false;
		}
	
		for (int i = 0; i != a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
	
		return true;
	}
	/**
	 * Only drops the context reference; no context field is cleared or freed. Any later use needs
	 * fipsDrbgDatainit again.
	 */
	private  void fipsDrbgunInstantiate() {
		drbgContext = null;
	
	}
	/**
	 * Mixes new entropy and optional additional input into a ready or reseed-due context. The
	 * status is set to the error value before any work begins, so if entropy retrieval or
	 * prngReseed fails, the context stays in error and later generates and reseeds are refused.
	 * Only on success does the status return to ready, with the counter reset to 1.
	 */
	private void fipsDrbgReseed(byte[] additional_input) throws USCryptoException {
		byte[] entropy = null;
	
		try {
		
			if( (drbgContext.DRBG_STATUS != ready && drbgContext.DRBG_STATUS != reseed) ){
				if( drbgContext.DRBG_STATUS == drbgerr ) this.error_code= FIPS_R_IN_ERROR_STATE;
				else if( drbgContext.DRBG_STATUS == uninit ) this.error_code= FIPS_R_NOT_INSTANTIATED;
				throw new USCryptoException("FIPS_drbg_reseed() : rngcontext is not valid ");
			}
	
			if ( null != additional_input && additional_input.length > MAX_ADDITIONAL_INPUT_LENGTH ) {
				throw new USCryptoException("FIPS_DRBG_genereate() : additional_input exceed MAX_ADDITIONAL_INPUT_LENGTH ");
			}
	
			drbgContext.DRBG_STATUS = drbgerr;
	
			// To Retrieve the entropy input
			entropy = fipsGetEntropy(drbgContext.seedlen);
	
		
			// With seedlen bytes requested, this rejects a source that returned fewer than
			// min_entropy or more than max_entropy bytes.
			if( entropy.length < drbgContext.min_entropy || entropy.length > drbgContext.max_entropy ) { 
			
				this.error_code= FIPS_R_ERROR_RETRIEVING_ENTROPY;
				throw new USCryptoException("ERROR in retrieving entropy");
			}
	
			hashdrbg.prngReseed(drbgContext, entropy, additional_input );
	
			drbgContext.DRBG_STATUS = ready;
			drbgContext.reseedCounter = 1;	
			
		} finally {
			USCryptoFree.memory_free(entropy);
	
		}
	
	}
	
	/**
	 * Returns seed material of the requested byte count. In test mode it returns the planted
	 * test_entropy itself, skipping the argument checks. Otherwise it requires a count of at least
	 * strength, reads from SystemEntropy into a buffer of that size, and returns a new array
	 * trimmed to the count read. For example, if 40 of 55 requested bytes are read, a 40-byte
	 * array comes back, and the full buffer goes to memory_free.
	 */
	private byte[] fipsGetEntropy(int m_min_entropy) throws USCryptoException {
	    
		byte[] entropy1 = null;
		int entropy1_len = 0;
	
		
		try {
			// Kat test data will be used instead of retrieving entropy;
			if (drbgContext.SERVICE_FLAG == drbg_service_test)
				return drbgContext.test_entropy;
	
			if (m_min_entropy < 0) {
				this.error_code = FIPS_R_ERROR_ILLEGAL_ARGUMENT;
				throw new USCryptoException(" (ENTROPY_INPUT_ERRORS - The m_min_entropy is negative ");
			}
			if (m_min_entropy < drbgContext.strength) {
				this.error_code = FIPS_R_ERROR_ILLEGAL_ARGUMENT;
				throw new USCryptoException(" (ENTROPY_INPUT_ERRORS - The m_min_entropy is lower than desired security_strength ");
			}
			entropy1 = new byte[m_min_entropy];
			SystemEntropy randomess = new SystemEntropy();
	
		
			entropy1_len = randomess.read(entropy1);
			byte[] total_entropy =new byte[entropy1_len];
			USCryptoUtil.USArrayCopy(entropy1, 0, total_entropy, 0,entropy1_len);
										
							
			return total_entropy;
		
			
		}
			finally {
		
			USCryptoFree.memory_free(entropy1);
		}
		
	}
	  /**
	   * In test mode it returns the planted test_nonce. Otherwise it asks
	   * SecureRandom.generateSeed for m_min_entropy seed bytes. Instantiate passes exactly
	   * strength / 2, which meets the lower bound checked below.
	   */
	  private byte[] get_nonce(int m_min_entropy) throws USCryptoException {
	    	
	    	if(drbgContext.SERVICE_FLAG==drbg_service_test) return drbgContext.test_nonce;

	    	if(m_min_entropy<0){
	
				throw new USCryptoException(" (ENTROPY_INPUT_ERRORS - The m_min_entropy is negative ");				
	    	}
	    	if(m_min_entropy<(drbgContext.strength/2)){
				
				throw new USCryptoException(" (ENTROPY_INPUT_ERRORS - The m_min_entropy is lower than desired security_strength ");
				
	    	}
	    	
	    	SecureRandom random = new SecureRandom();
	    		
	    	return random.generateSeed(m_min_entropy);
	    }    

	



	  
	/**
	 * Stores a copy, so later changes to the caller's array do not affect the context. The entropy
	 * must not be null, and the call must come after fipsDrbgDatainit, since datainit replaces the
	 * context.
	 */
	private void setTest_entropy(byte[] entropy){
	    	
		drbgContext.test_entropy = new byte[entropy.length];
		USCryptoUtil.USArrayCopy(entropy, 0, drbgContext.test_entropy, 0, entropy.length);

	}
	   
	/**
	 * Same copy rule as setTest_entropy, applied to the nonce that get_nonce returns in test mode.
	 */
	private void setTest_nonce(byte[] nonce){

		drbgContext.test_nonce = new byte[nonce.length];
		USCryptoUtil.USArrayCopy(nonce,0, drbgContext.test_nonce, 0, nonce.length);
	}

	  
	/**
	 * Returns true or throws. In test mode it returns immediately without counting. Otherwise it
	 * counts calls, and once the count exceeds the health interval it reruns the known-answer
	 * test. On failure it marks this context as being in error and rethrows; on success it resets
	 * the count to 0.
	 */
	private boolean fipsDrbgCheck() throws USCryptoException {
	    	
	    	if(drbgContext.SERVICE_FLAG==drbg_service_test) return true;
	    	
	    	(drbgContext.health_check_cnt)++;
	    	    	
	    	if(drbgContext.health_check_cnt>DRBG_HEALTH_INTERVAL){
	    		try{
	    			fipsDrbgKatTest();
	    			
	    		}
	    		catch(USCryptoException e){
	    			drbgContext.DRBG_STATUS= drbgerr;
	    			this.error_code=FIPS_F_FIPS_DRBG_CHECK;
	    			throw e;
	    		}
	    		drbgContext.health_check_cnt = 0;
	    		
	    	}
	    	return true;
	}
	/**
	 * Runs a caller-supplied prediction-resistance vector on a fresh test-mode instance and
	 * returns only the second output block. The output length is the digest size for the named
	 * algorithm; here the name only sets that length, and any name other than the two below leaves
	 * the length at 0. Each generate reseeds from the entropy planted just before it.
	 */
	public byte[] fipsDrbgKatTestPR(String hashAlg, byte[] entropy, byte[] nonce, byte[] personal, byte[] addtion, byte[] entropyPR, byte[] addtion2, byte[] entropyPR2) throws USCryptoException{
		int digestLen=0;
		if(hashAlg.equals("SHA256")){
			USCrypto_HashAlgorithm alg=new USCrypto_HashAlgorithm("SHA256");
			digestLen=alg.getDigestSize();
		}
		else if(hashAlg.equals("SHA512")){
			USCrypto_HashAlgorithm alg=new USCrypto_HashAlgorithm("SHA512");
			digestLen=alg.getDigestSize();
		}
		
		USRandom drbg=new USRandom();
		drbg.fipsDrbgDatainit(drbg_service_test);
		drbg.setTest_entropy(entropy);
		drbg.setTest_nonce(nonce);
		drbg.fipsDrbgInstantiate(personal);
		drbg.setTest_entropy(entropyPR);
		
		randout=new byte[digestLen];
		drbg.fipsDrbgGenerate(randout, digestLen, addtion, true);	
		drbg.setTest_entropy(entropyPR2);
		randout=new byte[digestLen];
		drbg.fipsDrbgGenerate(randout, digestLen, addtion2, true);	
		
		return randout;
	}


	/**
	 * Runs a caller-supplied vector without prediction resistance: instantiate, generate, explicit
	 * reseed, generate, returning only the second block. When addtion2 is empty, both generates
	 * run with null additional input. Otherwise the first uses addtion and the second uses
	 * addtion2. The output length follows the same digest-size rule as fipsDrbgKatTestPR.
	 */
	public byte[] fipsDrbgKatTestNoPR(String hashAlg, byte[] entropy, byte[] nonce, byte[] personal, byte[] addtion, byte[] entropyReseed, byte[] addtionReseed, byte[] addtion2) throws USCryptoException {
		int digestLen=0;
		if(hashAlg.equals("SHA256")){
			USCrypto_HashAlgorithm alg=new USCrypto_HashAlgorithm("SHA256");
			digestLen=alg.getDigestSize();
		}
		else if(hashAlg.equals("SHA512")){
			USCrypto_HashAlgorithm alg=new USCrypto_HashAlgorithm("SHA512");
			digestLen=alg.getDigestSize();
		}
		
		USRandom drbg=new USRandom();
		// On a new instance the context is already null, so this has no effect; fipsDrbgDatainit
		// then creates the context.
		drbg.fipsDrbgunInstantiate();
		drbg.fipsDrbgDatainit(drbg_service_test);
		drbg.setTest_entropy(entropy);
		drbg.setTest_nonce(nonce);
		drbg.fipsDrbgInstantiate(personal);
		randout=new byte[digestLen];
		if (addtion2.length < 1)
			drbg.fipsDrbgGenerate(randout, digestLen, null, false);
		else
			drbg.fipsDrbgGenerate(randout, digestLen, addtion, false);
		drbg.setTest_entropy(entropyReseed);
		drbg.fipsDrbgReseed(addtionReseed);
		randout=new byte[digestLen];
		if (addtion2.length < 1)
			drbg.fipsDrbgGenerate(randout, digestLen, null, false);
		else
			drbg.fipsDrbgGenerate(randout, digestLen, addtion2, false);	
		return randout;
	}
}
