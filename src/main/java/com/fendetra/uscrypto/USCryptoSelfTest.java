/*
 * Runs known-answer tests of the library's symmetric ciphers, RSA OAEP, hashes, MACs, signatures
 * and ECDH key agreement, comparing every result with hex vectors stored in the code.
 * processSelfTest drives six group methods in a fixed order. Each group passes hex strings to a
 * process*Test helper, which decodes them, runs the operation through the library's algorithm
 * classes and, where there is one, runs the reverse operation too, throwing USCryptoException on
 * any mismatch. Because each group returns true or throws, the first failure stops the run and the
 * public entry point turns it into false. Both entry points read the USCryptoManager status and
 * return false without testing unless it is SELFTEST_STATE. The same status decides whether
 * per-vector OK lines are printed and whether RSA-PSS runs inside the signature group.
 */
package com.fendetra.uscrypto;

import com.fendetra.uscrypto.asymm.USECDSAPrivateKey;
import com.fendetra.uscrypto.asymm.USECDSAPublicKey;
import com.fendetra.uscrypto.asymm.USKCDSAPrivateKey;
import com.fendetra.uscrypto.asymm.USKCDSAPublicKey;
import com.fendetra.uscrypto.asymm.USRSAPrivateCrtKey;
import com.fendetra.uscrypto.asymm.USRSAPublicKey;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.ECDHPrivateKeyParam;
import com.fendetra.uscrypto.params.ECDHPublicKeyParam;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;

/**
 * Has no fields, so every helper builds its own algorithm objects, and a result depends only on
 * the stored vectors and the manager status read during the call.
 */
public class USCryptoSelfTest {

	/**
	 * Runs just the RSA-PSS signing vector, with an expected signature that differs from the one
	 * in selfTestSignAlgo. It reports failure by returning false instead of throwing.
	 */
	protected boolean processSelfTest_RSAPSS(){
		
		// Returns false before any vector is decoded, so a call outside SELFTEST_STATE never
		// reports a pass.
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE) return false;
		
		boolean PowerSelfTest = false;
		
		try{
			
			String sPlain = "";
			String sPubKey = "";
			String sPriKey = "";
			String sSignature = "";

			// RSAPSS만 테스트함
			sPlain = "313233343536373839306162636465666768696A6B6C6D6E6F707172737475767778792A23232A";
			sPubKey = "3082010a0282010100af350d84bf2d539ebc0e62e97d886c86e561d92974290754cfc248a1d750568204fe764137c3bdb0d953f5020141761a84cc28c1f953fee60667eb8def0cca578eccbb92cb2be8306df9d4160bd5378eb9d808900420de2eb70ea3e524d40173858491b8473c8041ec9b300b9e2fb918d36144fe78ae35e6c8b53b969abc698853b08cb21d1c689ac2c5c7f7cf9f753dd38b12ef94d3ee4a857ad1a97547fcbac5b92f26acdb260dc930747926fa66e278fbf228ad96f9dc16e531c287567ec95afd0d71b640ef49a2f779d3046ac0eab5ad2b1a6172f7db4de7c080ee7f9b94c0cf21a0cd3c33f072b083f298c839fa43a506b404919831f21417e9102f533f0203010001";
			sPriKey = "308204a50201000282010100af350d84bf2d539ebc0e62e97d886c86e561d92974290754cfc248a1d750568204fe764137c3bdb0d953f5020141761a84cc28c1f953fee60667eb8def0cca578eccbb92cb2be8306df9d4160bd5378eb9d808900420de2eb70ea3e524d40173858491b8473c8041ec9b300b9e2fb918d36144fe78ae35e6c8b53b969abc698853b08cb21d1c689ac2c5c7f7cf9f753dd38b12ef94d3ee4a857ad1a97547fcbac5b92f26acdb260dc930747926fa66e278fbf228ad96f9dc16e531c287567ec95afd0d71b640ef49a2f779d3046ac0eab5ad2b1a6172f7db4de7c080ee7f9b94c0cf21a0cd3c33f072b083f298c839fa43a506b404919831f21417e9102f533f020301000102820100072adb6fb7c669ea4f752334bc0eeda9a30e9aaca874d938edfadbafcb381d21da84725ffea1024c8ec771797085b60825b098663f05e1a2955680fb60711c81f2748ba3d8ade624bd0b00531a8ed1640454431d691dd31904221430568e59b4d91c703da2a465f6cc7018ca10e190e7e415d195bb681d0a60e1911b7b1f040e1f4742755776add26266708a7cb698a5ff01c2f09b11bf98e2eb03f645e5a05995963756c9b666ea310ae102ff94b2c5e2d4162a5a24ff69a4c4b45af090fe9b45109e1736a6d4b4f1795cfe8d09dfc985205736e846a58b491562cbf6b1a3d9287ec3e855ddf494f2f87e9a3a89a0aea8429ed72887592ad04a44354eb902d102818100e359b33f7ed2296ef8af032777a82e60635ed4ae9065d33f0a86a2ccbfd841c02e19e63057a8b4e932f71ef2c6a125d01471c2b88a43e51f8b9da20f7705b7302386a7562af4c8d90dc160adeabb738204cc589e952526ec9ed0d6743ea32fd5a4a7c39611ef97463cb2d2561d52dde5189540e0f23c1069fe6dd8c8bff8f57902818100c549384ddd05d9da824cb9753997d9dba826b5c4b152a325f9f5e9cc33f74c4a238784117234f5d015c99c017f692aac11a8eec069aa350b96fdbcfe81793fe2f6bbb5175e085200d89880167cdadc6914c54a1ad5092da80f2e39760eb79b517558812be316e7d2741c4a522e20bcc897e3d6d79ea6b921db4ae9e5b0e8f87702818100cfaac4cf8ff13a4592449295ff7790fd1c67a7cfd8381a90aff5b14963478f2f932cb7159b4c900b9f311984db28a19882c433004bd39ebb84d5350df9433044797eeae50b91d2d068ff2567574d6841f04e13f8aef563aba999cafa1da903ed9b5c5e8c7acfa6175324687a9e886e0570c20ca42cbfeea252f4559b71b75fc9028181009877faecaa293071a00bddb48bfb20629334bf7bb0b335e54ea5cfb7825dd7f6e0388647d964b6a8c77dd5748edc5f1f3652c199b0cfdb4906bb38c9d494395c95e501927a98a18f87d56c007523cbfde6108731ef7cb56d51b61eb06fb5547302e69085b36e6b61095d27cf155935ad2d3de73722a4a525564e322fd2a66a0702818100bfe3d305655430ac9f8824158d4835b7f86b23e070662e042c2642f59c61579798195fba7268049c4f5aa0f4e2bf555fc563b971a1f620771e33e3452c9739f9291202860ef5d12e9c104c6a1737a4bbd40e27555013c89ba0b58b1a1e8f02a308a84700eda3378d3f9cec05f9f15a4db1694a20d39fcd29013a99229b4b750b";
			sSignature = "9997e5a54b07ba498a92be29bd6cef412fbd5a07acb5d3afcb0f89431b1fc814b613908f098091195c1ad9564044de59e2797a88a4197f15d99d4a1a3ae6020282b3463361ce05e990b10439cbf31d9dee4b3f45ff31eb3652be1e64c51608532d44010e18dbd63565173002c4c11e1dd3e201f8c689b25fc8ab266b9d0c541cce80fad28a656bb269b06e321cb7de416630716f1dbf6f3fd38170ec7f2093b1b95ef062efae56e3553fd39721874dcc6bc7a8ee096c3e08a63639a7d8a5dacae4ee0c67736861df7afd294daeb08f980678d8ca91262bcd3908659b1d1a06afad4c808c586e64d58e2d89203411bc860924da80f6ee1d187f5dcde30942f733";
			
			// processSignRSATest returns true or throws, so getting past this call means the
			// generated signature matched the stored one and verification succeeded.
			PowerSelfTest = processSignRSATest("RSA",sPubKey,sPriKey,sPlain,sSignature);
			
		}catch(USCryptoException usce){
			// A USCryptoException from decoding, signing or verifying becomes false here.
			// Exceptions of other types are not caught and reach the caller.
			return false;
		}
		
		return PowerSelfTest;
	}
	
	/*
	 *  SelfTest( 자체 테스트 )
	 */
	public boolean processSelfTest(){
		
		// Entry point for the full run. Outside SELFTEST_STATE it returns false and runs nothing.
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE) return false;
		
		boolean PowerSelfTest = false;
		
		try{
			// Order is symmetric ciphers, RSA OAEP, hashes, MACs, signatures, then ECDH. Each
			// group returns true or throws, so overwriting PowerSelfTest after each call loses
			// nothing: the value returned is the last group's true, and any failure jumps straight
			// to the catch.
			PowerSelfTest = selfTestSymmAlgo();
			
			PowerSelfTest = selfTestASymmAlgo();
			
			PowerSelfTest = selfTestHashAlgo();
			
			PowerSelfTest = selfTestMACAlgo();
			
			PowerSelfTest = selfTestSignAlgo();
			
			PowerSelfTest = selfTestKeyAgreement();
			
		}catch(USCryptoException usce){
			// Every group failure arrives here as USCryptoException and is reduced to false, so
			// the message naming the failed vector is not passed on.
			return false;
		}
		
		return PowerSelfTest;
	}
	
	/**
	 * Runs fifteen vectors: CBC, CTR and CCM for SEED, for ARIA with 16- and 32-byte keys, and for
	 * LEA with 16- and 32-byte keys. Each vector throws on failure, and the catch at the end
	 * rewraps the exception.
	 */
	private boolean selfTestSymmAlgo()throws USCryptoException {
		
		try{
		
			boolean PowerSelfTest = false;
			String sKey = "";
			String sIV = "";
			String sPlain = "";
			String sEncData = "";
			String sAAD = "";
			
			/*
			 * SEED128 CBC Test
			 */
			sKey = "140D8A09160000F1C02086F921D134E2";
			sIV = "C9F3C493D0CCAFB11A429371D84ED8AA";
			sPlain = "52AD932FE5D9AA5B47373AED1392351681C850D174C31C73BBAB7283905A15CB";
			sEncData = "0773f9c5a0544428dd38c08f0edff0c89084c267d44b3de40f7cd6f93a28deae82a1c86834bf71799d9127a0707cb160";
			// The stored CBC ciphertext here is 48 bytes for 32 bytes of plaintext, so it includes
			// the extra block that PKCS5 padding adds to block-aligned input.
			PowerSelfTest = processSymmTest("SEED", "CBC",sKey,sIV,sPlain,sEncData);
			// A progress line is printed only when the manager is not in SELFTEST_STATE. A failure
			// is never printed; it is only thrown.
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("SEED CBC --- > OK");
			}
			
			// Throwing here skips every later vector, and the catch below swaps this specific
			// message for a generic one.
			if(!PowerSelfTest) throw new USCryptoException("SEED CBC SelfTest fail!");
			
			/*
			 * SEED128 CTR Test
			 */
			sKey = "140D8A09160000F1C02086F921D134E2";
			sIV = "C9F3C493D0CCAFB11A429371D84ED8AA";
			sPlain = "52AD932FE5D9AA5B47373AED1392351681C850D174C31C73BBAB7283905A15CB";
			sEncData = "C002E4CD9FDEF27DCFE753547A610B4A2DF3E2F716946DF7DE98C5EB6A668D56";
			PowerSelfTest = processSymmTest("SEED", "CTR",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("SEED CTR --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("SEED CTR SelfTest fail!");
			
			/*
			 * SEED128 CCM Test
			 */
			sKey = "b5db3af8ba48520feea81d500f1aacc0";
			sIV = "078fa872e4795e106db42849";
			sPlain = "2a67e081233db90124cc21393835697f";
			sAAD = "F4AF0E748F5A28";
			sEncData = "AABDCD5ADD859ADE9895A3D3338138A5E1EF3032";
			// 32 is the tag length in bits, so the 20-byte expected value is 16 bytes of
			// ciphertext followed by a 4-byte tag. This SEED vector uses a 12-byte nonce, while
			// the ARIA and LEA CCM vectors use 7-byte nonces.
			PowerSelfTest = processSymmTest("SEED","CCM",sKey,sIV,sAAD,32,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("SEED CCM --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("SEED CCM SelfTest fail!");
			
			/*
			 * ARIA128 CBC Test
			 */
			sKey = "140D8A09160000F1C02086F921D134E2";
			sIV = "C9F3C493D0CCAFB11A429371D84ED8AA";
			sPlain = "52AD932FE5D9AA5B47373AED1392351681C850D174C31C73BBAB7283905A15CB";
			// This stored value is only 32 bytes, without the padding block, so processSymmTest
			// compares just that prefix of the 48-byte output.
			sEncData = "E70F0EB5D4C9A3B82CBE41DDDF300D15519AF3B9264C4062259A0B206898D85B";
			PowerSelfTest = processSymmTest("ARIA","CBC",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("ARIA CBC --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("ARIA128 CBC SelfTest fail!");
			
			/*
			 * ARIA128 CTR Test
			 */
			sKey = "140D8A09160000F1C02086F921D134E2";
			sIV = "C9F3C493D0CCAFB11A429371D84ED8AA";
			sPlain = "52AD932FE5D9AA5B47373AED1392351681C850D174C31C73BBAB7283905A15CB";
			sEncData = "AFD86514428852C11CF38C368FAFAAC0E970856A017A572091BCB0E28D6CDA15";
			PowerSelfTest = processSymmTest("ARIA","CTR",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("ARIA CTR --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("ARIA128 CTR SelfTest fail!");
			
			/*
			 * ARIA128 CCM Test
			 */
			sKey = "051AC57D51E27CF5A5F83724F190E130";
			sIV = "9892FD5DD79A42";
			sAAD = "637CEC642A407E946994BFC40A155025";
			sPlain = "B48246027475246AD79E3BB475DF8D76";
			sEncData = "53F0F3400C4C03EACFB33CD682C840A75F8E3F45";
			PowerSelfTest = processSymmTest("ARIA", "CCM",sKey,sIV,sAAD,32,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("ARIA CCM --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("ARIA128 CCM SelfTest fail!");
			
			/*
			 * ARIA256 CBC Test
			 */
			sKey = "3D2D85756E188A525339FCC1F5C05622C6AEAA0D90F23893ACD23FC7748D137E";
			sIV = "FA3F7052FB040EED0E60758421DF13A1";
			sPlain = "26F88C260A37518FE79C74777A3EBB5DD733F3A95BB486EAE37D50623B73AFC4";
			sEncData = "2436E414B7E1568AF3C5AF0EA7EBBDCD2DE9D719AE245D3B1DFBDC21B31A370B";
			// The algorithm and mode names are the same as in the ARIA128 case. Nothing but the
			// 32-byte key passed to init distinguishes this as the 256-bit variant.
			PowerSelfTest = processSymmTest("ARIA","CBC",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("ARIA256 CBC --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("ARIA256 CBC SelfTest fail!");
			
			/*
			 * ARIA256 CTR Test
			 */
			sKey = "C9F3C493D0CCAFB11A429371D84ED8AA52AD932FE5D9AA5B47373AED13923516";
			sIV = "81C850D174C31C73BBAB7283905A15CB";
			sPlain = "651193AFE1696CBE258C768753A480AE5194363FCAE745417605BF8F9CADC0E3";
			sEncData = "6B006E497A6DE3044EF79F8A1F14BDB151BF139F29955116D0239A1A45C2C3D1";
			PowerSelfTest = processSymmTest("ARIA","CTR",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("ARIA256 CTR --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("ARIA256 CTR SelfTest fail!");
			
			/*
			 * ARIA256 CCM test
			 */
			sKey = "056E5039A10194DE26C836259E118EB76A220C143113B899EE430AAA8E1DAC0E";
			sIV = "01884EFF25BB48";
			sAAD = "FA7CCB1AD508A8812140EB40677E2354";
			sPlain = "42D4F9A1DBAEEEE0DD23FCD7536BE29B";
			sEncData = "A47AE2C28A6839D940F75F1E502874C9B69870E6";
			PowerSelfTest = processSymmTest("ARIA", "CCM",sKey,sIV,sAAD,32,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("ARIA256 CCM --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("ARIA256 CCM SelfTest fail!");
			
			/*
			 * LEA128 CBC test
			 */
			sKey = "AE38ECC785CC238F263D14285216B406";
			sIV = "BB0F694719D4BF967A085D4FD98A37E3";
			sPlain = "F3F7057F5670F3E8BB9D9AAA95F12F71EA30FAB7622F0A9F9EDC2821CA7D0968";
			sEncData = "D504FFC845EF447C516799AD8877F967628F49F15A8B64FA48AD215232884A52";
			PowerSelfTest = processSymmTest("LEA", "CBC",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("LEA CBC --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("LEA128 CBC SelfTest fail!");
			
			/*
			 * LEA128 CTR test
			 */
			sKey = "AE38ECC785CC238F263D14285216B406";
			sIV = "BB0F694719D4BF967A085D4FD98A37E3";
			sPlain = "F3F7057F5670F3E8BB9D9AAA95F12F71EA30FAB7622F0A9F9EDC2821CA7D0968";
			sEncData = "967CECD0C2B8D338E9B5DDFD299DC77284E46ED68ED0C951243A9C383D6F15E9";
			PowerSelfTest = processSymmTest("LEA", "CTR",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("LEA CTR --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("LEA128 CTR SelfTest fail!");
			
			/*
			 * LEA128 CCM Test
			 */
			sKey = "D3E3F764D06550FD5910BBBB674C0FE4";
			sIV = "BA2E1FD5C89C46";
			sAAD = "47FAB243D1176547AE00664DC19F49AA";
			sPlain = "D61AE7E52B4C01C82F7526B78930D641";
			sEncData = "EABE1EBB2FF892563C4DEA251FD06DA05E6BD8FF";
			PowerSelfTest = processSymmTest("LEA", "CCM",sKey,sIV,sAAD,32,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("LEA CCM --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("LEA128 CCM SelfTest fail!");
			
			/*
			 * LEA256 CBC Test
			 */
			sKey = "754B4A785D91BB98E5867CBD7CE81ACFC0F2BCED9EE960A7BBF2676E13265448";
			sIV = "E1E8D1C9BE76F33E0CBFBE2B9575ECF8";
			sPlain = "7062EAE725FF2449104382F20BB932EA";
			// A single 16-byte plaintext block with a 16-byte expected value. The padded output is
			// 32 bytes, so only its first block is compared.
			sEncData = "AC1824FA8DE898164D5A33D90A8A6AE1";
			PowerSelfTest = processSymmTest("LEA","CBC",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("LEA256 CBC --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("LEA256 CBC SelfTest fail!");
			
			/*
			 * LEA256 CTR Test
			 */
			sKey = "78471277A7E8E4286482E8E9F78BCB8982EBE2D23662070EC624A4CA1CC70DD9";
			sIV = "4C5F139CC6E8D681CFE4DACA32445D90";
			sPlain = "328CE807C4332503FB48F0BBC45CB0CD";
			sEncData = "998F3A12FD2983032191C0046702541C";
			PowerSelfTest = processSymmTest("LEA","CTR",sKey,sIV,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("LEA256 CTR --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("LEA256 CTR SelfTest fail!");
			
			/*
			 * LEA256 CCM Test
			 */
			sKey = "C9CC2B09EE762478D65CDC547239705D50F86DF519267D315FA8463095A98FAB";
			sIV = "5FD7A4CE0DCFFC";
			sAAD = "4661D51A9C99C9B1C1A9560BEAC96DAB";
			sPlain = "9D2FF2320C1EB57FA31FA31ADD8F3ED3";
			sEncData = "406D8C6F4DAE26CA25876F965AF12D9575BD1BC8";
			PowerSelfTest = processSymmTest("LEA","CCM",sKey,sIV,sAAD,32,sPlain,sEncData);
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("LEA256 CCM --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("LEA256 CCM SelfTest fail!");
			
			
			return true;
		
		}catch(USCryptoException e){
			// Any failing vector ends up here with one generic message, so the caller cannot tell
			// which vector failed.
			throw new USCryptoException("SelfTest Fail! - SymmAlgo");
		}
		
	}
	
	/**
	 * Encrypts one vector with the public key and decrypts with the private CRT key. There is no
	 * catch, so the helper's own exception message reaches processSelfTest unchanged.
	 */
	private boolean selfTestASymmAlgo() throws USCryptoException {
		boolean PowerSelfTest = false;
		
		String sPlain = "";
		String sPubKey = "";
		String sPriKey = "";
		String sEncData = "";
		
		sPlain = "313233343536373839306162636465666768696A6B6C6D6E6F707172737475767778792A23232A";
		sPubKey = "3082010a0282010100af350d84bf2d539ebc0e62e97d886c86e561d92974290754cfc248a1d750568204fe764137c3bdb0d953f5020141761a84cc28c1f953fee60667eb8def0cca578eccbb92cb2be8306df9d4160bd5378eb9d808900420de2eb70ea3e524d40173858491b8473c8041ec9b300b9e2fb918d36144fe78ae35e6c8b53b969abc698853b08cb21d1c689ac2c5c7f7cf9f753dd38b12ef94d3ee4a857ad1a97547fcbac5b92f26acdb260dc930747926fa66e278fbf228ad96f9dc16e531c287567ec95afd0d71b640ef49a2f779d3046ac0eab5ad2b1a6172f7db4de7c080ee7f9b94c0cf21a0cd3c33f072b083f298c839fa43a506b404919831f21417e9102f533f0203010001";
		sPriKey = "308204a50201000282010100af350d84bf2d539ebc0e62e97d886c86e561d92974290754cfc248a1d750568204fe764137c3bdb0d953f5020141761a84cc28c1f953fee60667eb8def0cca578eccbb92cb2be8306df9d4160bd5378eb9d808900420de2eb70ea3e524d40173858491b8473c8041ec9b300b9e2fb918d36144fe78ae35e6c8b53b969abc698853b08cb21d1c689ac2c5c7f7cf9f753dd38b12ef94d3ee4a857ad1a97547fcbac5b92f26acdb260dc930747926fa66e278fbf228ad96f9dc16e531c287567ec95afd0d71b640ef49a2f779d3046ac0eab5ad2b1a6172f7db4de7c080ee7f9b94c0cf21a0cd3c33f072b083f298c839fa43a506b404919831f21417e9102f533f020301000102820100072adb6fb7c669ea4f752334bc0eeda9a30e9aaca874d938edfadbafcb381d21da84725ffea1024c8ec771797085b60825b098663f05e1a2955680fb60711c81f2748ba3d8ade624bd0b00531a8ed1640454431d691dd31904221430568e59b4d91c703da2a465f6cc7018ca10e190e7e415d195bb681d0a60e1911b7b1f040e1f4742755776add26266708a7cb698a5ff01c2f09b11bf98e2eb03f645e5a05995963756c9b666ea310ae102ff94b2c5e2d4162a5a24ff69a4c4b45af090fe9b45109e1736a6d4b4f1795cfe8d09dfc985205736e846a58b491562cbf6b1a3d9287ec3e855ddf494f2f87e9a3a89a0aea8429ed72887592ad04a44354eb902d102818100e359b33f7ed2296ef8af032777a82e60635ed4ae9065d33f0a86a2ccbfd841c02e19e63057a8b4e932f71ef2c6a125d01471c2b88a43e51f8b9da20f7705b7302386a7562af4c8d90dc160adeabb738204cc589e952526ec9ed0d6743ea32fd5a4a7c39611ef97463cb2d2561d52dde5189540e0f23c1069fe6dd8c8bff8f57902818100c549384ddd05d9da824cb9753997d9dba826b5c4b152a325f9f5e9cc33f74c4a238784117234f5d015c99c017f692aac11a8eec069aa350b96fdbcfe81793fe2f6bbb5175e085200d89880167cdadc6914c54a1ad5092da80f2e39760eb79b517558812be316e7d2741c4a522e20bcc897e3d6d79ea6b921db4ae9e5b0e8f87702818100cfaac4cf8ff13a4592449295ff7790fd1c67a7cfd8381a90aff5b14963478f2f932cb7159b4c900b9f311984db28a19882c433004bd39ebb84d5350df9433044797eeae50b91d2d068ff2567574d6841f04e13f8aef563aba999cafa1da903ed9b5c5e8c7acfa6175324687a9e886e0570c20ca42cbfeea252f4559b71b75fc9028181009877faecaa293071a00bddb48bfb20629334bf7bb0b335e54ea5cfb7825dd7f6e0388647d964b6a8c77dd5748edc5f1f3652c199b0cfdb4906bb38c9d494395c95e501927a98a18f87d56c007523cbfde6108731ef7cb56d51b61eb06fb5547302e69085b36e6b61095d27cf155935ad2d3de73722a4a525564e322fd2a66a0702818100bfe3d305655430ac9f8824158d4835b7f86b23e070662e042c2642f59c61579798195fba7268049c4f5aa0f4e2bf555fc563b971a1f620771e33e3452c9739f9291202860ef5d12e9c104c6a1737a4bbd40e27555013c89ba0b58b1a1e8f02a308a84700eda3378d3f9cec05f9f15a4db1694a20d39fcd29013a99229b4b750b";
		sEncData = "866beb82c0612deb07cc11f2c0cd4ec0dbfae071e262a5c58647285054ecc9e2ae55680aff82fb469558160a26c80a9b5b6f8ea70c352ffad1a3565369f691410924d040d849f508dbe68ed46440236fe8c36dcf7d066987ee27617b386e156a212fa34bad6d52e82ae5a740685273ff710889cdc099c956ad5d9d5f1fe8d412ecbde0ebd3dbb4e4cc8d7af745236149ebffeee823711717bb51bb1eef70b8e67acc9e426b4c1a65c8a1a01a14dd23b641514872391942e06c88fd56351a43a9c4659b18cc2144432dc65f14ee97f34248960ba1d48c5ad3113fec923894d7f869b1d6d2e4c7b10b08953f31e39ef4c13a0795fb56b57ba816646e82c2e2791e";
		
		// The same 256-byte-style key strings are shared with the RSA-PSS tests; only the
		// plaintext and expected ciphertext differ in purpose here.
		PowerSelfTest = processASymmTest(sPubKey,sPriKey,sPlain,sEncData);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("RSA OAEP --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("RSA OAEP SelfTest fail!");
		
		return true;
	}
	
	/**
	 * SHA-256 over 16 bytes must give the 32-byte stored digest, and SHA-512 over 16 bytes must
	 * give the 64-byte stored digest.
	 */
	private boolean selfTestHashAlgo() throws USCryptoException {
		try{	
			boolean PowerSelfTest = false;
			
			String sPlain = "";
			String sHash = "";
			
			/*
			 * SHA 256 Test
			 */
			sPlain = "42B3421C69A1902F7FB882F2AD0C312A";
			sHash = "AA51F70D6D4E173D90EB9C5AFCCB8D01B782ECE1F92E12A4DA96F39536E2C0AB";
			PowerSelfTest = processHashTest("SHA256",sPlain,sHash);
			
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("SHA 256 --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("Hash SHA-256 SelfTest fail!");
			
			/*
			 * SHA-512 Test
			 */
			sPlain = "3135559F31D8BDB34DBE9CA1239D23E5";
			sHash = "6373AEAB06961FC9121565456E18536E3C3E71870676EEE0E962654FFFD4B64E32EF9DE2B5CB5DE9B4CBB8B72823C0A1C4A9583CEAA5DB9E05247D0D9FAA968E";
			PowerSelfTest = processHashTest("SHA512", sPlain, sHash);
			
			
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("SHA 512 --- > OK");
			}
			if(!PowerSelfTest) throw new USCryptoException("Hash SHA-512 SelfTest fail!");
		
			return true;
		
		}catch(USCryptoException e){
			// Rewraps exactly like the symmetric group, with the same generic message text.
			throw new USCryptoException("SelfTest Fail! - SymmAlgo");
		}
	}
	
	/**
	 * Five CMAC vectors (SEED, ARIA with 16- and 32-byte keys, LEA with 16- and 32-byte keys) and
	 * two HMAC vectors. There is no catch, so the helper's specific message propagates.
	 */
	private boolean selfTestMACAlgo() throws USCryptoException {
		boolean PowerSelfTest = false;
		String sPlain = "";
		String sKey = "";
		String sMacValue = "";
		
		/*
		 * CMAC Test
		 */
		sPlain = "15AA91193C52";
		sKey = "B8DF990D3CBC05F8253E05A84B6FCA94";
		sMacValue = "9DA1EDAD48F1107B";
		
		// With CMAC the length argument counts bits. Here 64 pairs with an 8-byte stored MAC (16
		// hex digits), and the LEA cases below pair 128 with 16-byte values.
		PowerSelfTest = processMACTest("CMAC","SEED",sPlain,sKey,64,sMacValue);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("CMAC SEED --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("CMAC SEED SelfTest fail!");
		
		sPlain = "8E21B19AC293";
		sKey = "2CE0B0EBE7D6933189DA0B82AD6AA8FB";
		sMacValue = "B02CBD23C7484518";
		
		PowerSelfTest = processMACTest("CMAC", "ARIA", sPlain, sKey, 64, sMacValue);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("CMAC ARIA --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("CMAC ARIA128 SelfTest fail!");
		
		sPlain = "49B993F89E1E";
		sKey = "511FE863204DC8C72BCCB0194F4DA02EA0EA5B8E1609BA7783844525C8070451";
		sMacValue = "C4B3C98155A49586";
		
		PowerSelfTest = processMACTest("CMAC", "ARIA", sPlain, sKey, 64, sMacValue);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("CMAC ARIA256 --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("CMAC ARIA256 SelfTest fail!");
		
		// Reuses the SEED CMAC plaintext and key but expects a 16-byte LEA tag, so the two vectors
		// differ only in cipher and tag length.
		sPlain = "15AA91193C52";
		sKey = "B8DF990D3CBC05F8253E05A84B6FCA94";
		sMacValue = "EED02DEABD74707C2ABDAAA5E6543BB6";

		PowerSelfTest = processMACTest("CMAC", "LEA", sPlain, sKey, 128, sMacValue);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("CMAC LEA --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("CMAC LEA128 SelfTest fail!");
		
		sPlain = "1685675E0FEF";
		sKey = "D70B726681FA1D39C62EBCF226B670348182B89AD91A4C065990493596B28F97";
		sMacValue = "89A51065EE64D7F44AED0235EA13E3C2";

		PowerSelfTest = processMACTest("CMAC", "LEA", sPlain, sKey, 128, sMacValue);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("CMAC LEA256 --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("CMAC LEA256 SelfTest fail!");
		
		/*
		 * HMAC Test Start
		 */
		sPlain = "548A457280851ECA0F5476AFDAC102CF6C7DBE09B3083D74FBD03DA31E9D7F27F42CD656111A7D4BB005AD2EEAED6FB62CE0B0EBE7D6933189DA0B82AD6AA8FB8E21B19AC29374462579DA0F130E3EB8DAB87F726EEB54EB5F4AE087091087ED0BAFFFC6FAB7AAC156F823DBBCEB17DD5E4E5626B10F29AA656BE73B9A57C308";
		sKey = "C6F1D667A50AAEBA5A200A0A7CC24FFBB24984426AB8ABACCEE75162F3E1646B";
		sMacValue = "96C37F36CA0DEA3B2B3E60F1F6CDF79C";

		// With HMAC the length argument matches the stored MAC in bytes: 16 here with a 16-byte
		// value, shorter than the 32-byte SHA-256 output, and 32 below with a 32-byte value.
		PowerSelfTest = processMACTest("HMAC", "SHA256", sPlain, sKey, 16, sMacValue);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("HMAC SHA256 --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("HMAC SHA256 SelfTest fail!");
		
		sPlain = "F42CD656111A7D4BB005AD2EEAED6FB62CE0B0EBE7D6933189DA0B82AD6AA8FB8E21B19AC29374462579DA0F130E3EB8DAB87F726EEB54EB5F4AE087091087ED0BAFFFC6FAB7AAC156F823DBBCEB17DD5E4E5626B10F29AA656BE73B9A57C308511FE863204DC8C72BCCB0194F4DA02EA0EA5B8E1609BA7783844525C8070451";
		// This SHA-512 HMAC key is 64 bytes (128 hex digits), twice the length of the SHA-256
		// case's key.
		sKey = "C6F1D667A50AAEBA5A200A0A7CC24FFBB24984426AB8ABACCEE75162F3E1646B548A457280851ECA0F5476AFDAC102CF6C7DBE09B3083D74FBD03DA31E9D7F27";
		sMacValue = "F639D2DCB760D4E5D053FBCA3E7D2A33D9373BFA45FCE6CEFCFF77B351758C09";

		PowerSelfTest = processMACTest("HMAC", "SHA512", sPlain, sKey, 32, sMacValue);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("HMAC SHA512 --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("HMAC SHA512 SelfTest fail!");
		
		return true;
		
	}
	
	/**
	 * Runs RSA-PSS only when the status is not SELFTEST_STATE, and then always runs KCDSA and
	 * ECDSA. Each test throws on failure, and nothing here catches it.
	 */
	private boolean selfTestSignAlgo()throws USCryptoException {
		
		boolean PowerSelfTest = false;
		
		String sPlain = "";
		String sPubKey = "";
		String sPriKey = "";
		String sSignature = "";
		
		// When the status is still SELFTEST_STATE this whole PSS block is skipped, so that path
		// signs nothing with RSA here. processSelfTest_RSAPSS runs a separate PSS vector in that
		// state.
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			/*
			 * RSAPSS Test Start
			 */
			sPlain = "313233343536373839306162636465666768696A6B6C6D6E6F707172737475767778792A23232A";
			sPubKey = "3082010a0282010100af350d84bf2d539ebc0e62e97d886c86e561d92974290754cfc248a1d750568204fe764137c3bdb0d953f5020141761a84cc28c1f953fee60667eb8def0cca578eccbb92cb2be8306df9d4160bd5378eb9d808900420de2eb70ea3e524d40173858491b8473c8041ec9b300b9e2fb918d36144fe78ae35e6c8b53b969abc698853b08cb21d1c689ac2c5c7f7cf9f753dd38b12ef94d3ee4a857ad1a97547fcbac5b92f26acdb260dc930747926fa66e278fbf228ad96f9dc16e531c287567ec95afd0d71b640ef49a2f779d3046ac0eab5ad2b1a6172f7db4de7c080ee7f9b94c0cf21a0cd3c33f072b083f298c839fa43a506b404919831f21417e9102f533f0203010001";
			sPriKey = "308204a50201000282010100af350d84bf2d539ebc0e62e97d886c86e561d92974290754cfc248a1d750568204fe764137c3bdb0d953f5020141761a84cc28c1f953fee60667eb8def0cca578eccbb92cb2be8306df9d4160bd5378eb9d808900420de2eb70ea3e524d40173858491b8473c8041ec9b300b9e2fb918d36144fe78ae35e6c8b53b969abc698853b08cb21d1c689ac2c5c7f7cf9f753dd38b12ef94d3ee4a857ad1a97547fcbac5b92f26acdb260dc930747926fa66e278fbf228ad96f9dc16e531c287567ec95afd0d71b640ef49a2f779d3046ac0eab5ad2b1a6172f7db4de7c080ee7f9b94c0cf21a0cd3c33f072b083f298c839fa43a506b404919831f21417e9102f533f020301000102820100072adb6fb7c669ea4f752334bc0eeda9a30e9aaca874d938edfadbafcb381d21da84725ffea1024c8ec771797085b60825b098663f05e1a2955680fb60711c81f2748ba3d8ade624bd0b00531a8ed1640454431d691dd31904221430568e59b4d91c703da2a465f6cc7018ca10e190e7e415d195bb681d0a60e1911b7b1f040e1f4742755776add26266708a7cb698a5ff01c2f09b11bf98e2eb03f645e5a05995963756c9b666ea310ae102ff94b2c5e2d4162a5a24ff69a4c4b45af090fe9b45109e1736a6d4b4f1795cfe8d09dfc985205736e846a58b491562cbf6b1a3d9287ec3e855ddf494f2f87e9a3a89a0aea8429ed72887592ad04a44354eb902d102818100e359b33f7ed2296ef8af032777a82e60635ed4ae9065d33f0a86a2ccbfd841c02e19e63057a8b4e932f71ef2c6a125d01471c2b88a43e51f8b9da20f7705b7302386a7562af4c8d90dc160adeabb738204cc589e952526ec9ed0d6743ea32fd5a4a7c39611ef97463cb2d2561d52dde5189540e0f23c1069fe6dd8c8bff8f57902818100c549384ddd05d9da824cb9753997d9dba826b5c4b152a325f9f5e9cc33f74c4a238784117234f5d015c99c017f692aac11a8eec069aa350b96fdbcfe81793fe2f6bbb5175e085200d89880167cdadc6914c54a1ad5092da80f2e39760eb79b517558812be316e7d2741c4a522e20bcc897e3d6d79ea6b921db4ae9e5b0e8f87702818100cfaac4cf8ff13a4592449295ff7790fd1c67a7cfd8381a90aff5b14963478f2f932cb7159b4c900b9f311984db28a19882c433004bd39ebb84d5350df9433044797eeae50b91d2d068ff2567574d6841f04e13f8aef563aba999cafa1da903ed9b5c5e8c7acfa6175324687a9e886e0570c20ca42cbfeea252f4559b71b75fc9028181009877faecaa293071a00bddb48bfb20629334bf7bb0b335e54ea5cfb7825dd7f6e0388647d964b6a8c77dd5748edc5f1f3652c199b0cfdb4906bb38c9d494395c95e501927a98a18f87d56c007523cbfde6108731ef7cb56d51b61eb06fb5547302e69085b36e6b61095d27cf155935ad2d3de73722a4a525564e322fd2a66a0702818100bfe3d305655430ac9f8824158d4835b7f86b23e070662e042c2642f59c61579798195fba7268049c4f5aa0f4e2bf555fc563b971a1f620771e33e3452c9739f9291202860ef5d12e9c104c6a1737a4bbd40e27555013c89ba0b58b1a1e8f02a308a84700eda3378d3f9cec05f9f15a4db1694a20d39fcd29013a99229b4b750b";
			sSignature = "a88a0134179c48fba9bfeead8d86407e76241b12f024f6b5376dedc2b87f3506d24b6a9d445ae7fc21efd20d514f163c27ba1ff8c5625a0ed8ada8c7a06d2b575d2a7a91ee38adf057cb6d4fd6d78bd310a1d0e2da4d70c9e0688f5a5a5c7001a4f47b09665f501a2c709b464b63ee5ef1c4039e63df228010b9b7a2c0a769a1725dcc09b244749b5a0d46dddc9c55c9565b29c8d6502b3ba1127d3c6eccc2c685d899c75844d5c6e44906fe4582b42f44a878fe3203131ba2429978f0023ef1ae3ce70331ad217bcc10db20b8dcc3fe224beae68509776b6914cffb949b39191cb09913af084bc1375ded54ef6cce7d0822c9ebeb9136cd0292b783b564b86e";
			
			PowerSelfTest = processSignRSATest("RSA",sPubKey,sPriKey,sPlain,sSignature);
			
			if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
				if(PowerSelfTest) System.out.println("RSA PSS --- > OK");
			}
			
			if(!PowerSelfTest) throw new USCryptoException("RSA P256 SelfTest fail!");
		}
			
		/*
		 * KCDSA Test Start
		 */
		sPlain = "41254EACB7531200D4E02E0632E8DA46833E9497FACD52AD896B627AFE02AD834CE02A0DEF82BC90C7A7566C5814FEDC44342BFCF9A6088761C512057F41B3226A6234D9F8812DAA05DAE795B32BBF8422E1EE6654427A96CE34006749BEAC62454DA5890C489F3F59AB69913285339731AB511DCAF93F3ECBECAB4213F5C6CE";
		sPubKey = "8DD394362FD3A12041D275EBA48EF387E531CDDF0E04B4C2483A08F692081B735729754D5D2E9C76A0FE84442DA0678801A0A1BBD1A550A25D96E601EC2B4C0F9C5A37396D85A99B023F965AF26FBB52840160C9B90D459B9AC1432A8A9ABDD9CE312CD4E1F071CFE20DC26E1F587639E57C473E5D73FFBEC122D3FDF06BF2999E219C71388806E79B4BA4621260F0FC133788AB7A4DF6C69CD325E143B9986B331ECC3921A702DD1A3F39D41B5B6499C8DB09C862380F07A6ABF5E5EA3203F5F15369D5762F44485F409E46620497FB54B5E3AB76BD4582D045C15EFB9D7017700479D426D123C0CDA5D1C955B669787201B21870DF4E969AC42EB83F9D7B8D";
		sPriKey = "4B7549B70BCCF9819D59E3FD1CA491EAF69E9EFDE24FD525D4871D56ED6DBE66";
		// KCDSA domain parameters P, Q and G are given as hex. The 32-byte private key matches the
		// 32-byte length of Q.
		String sP = "F758845BEFAC328718F3422298689208184FB6D851020E4DAD3BC9991E1AC30591F190EF8829BE08543699108830758CBAE9A5100FF546D2AB69DA8F543386BDD4EA92BDF5D88728F7E537DFAE5434DB907DE3474729DEE0D6538D5BD86BFC458622A80ACE0C14EB5D42A1DC38E30E0EBD4562A473A52B1C6908C47C631501A4A05B9CE97EBC714A5B2C17C13D9DDAE1FBF6FC2807E3005636B27C05F63AE5C4F809BD97DA66E1791E93ABAE971FB1D4E35DBAF20319CC01ACFBC60BDBE9A6A1133517FD495B1719F30D5ACE8B5BC44352FEBE766F3FDB878214E0FB09102F56051DBE6422BE4C64097274E83027E55E59F51297D35D045327D16232C635F8E7";
		String sQ = "DF151FF03880D70302069CFAFDCF5B2B7934D07BACD568D5F7C7C01FA7FF932B";
		String sG = "64896F685EC3781A227510C7F1F7EDF0B8AD4CB0C70B9C91A5C77DFFDF66D4EDA02EB5EBBB3034D2E70BDB53D2DF1EB7D288643ABB93FAD49680D83BA210F6F8BDFF7B43ED1A45D8432CFA3EC71F4E937B03267DA3A2CD29C9FA146D0D17A11BBF43832452F10D6C9E984A1B61E86499F5CBB0B0A732D0311439737715EE7B93CF4BDC5318862802FC596E72D12656D69E793D0E753EAC594734CC776CE01F5005ABEE7B62349582BD9825C91EDDF35A9578221887DA9289A168BDD5C73CBCB65000A356EE391856FA3E4B118579D1BD4DE7F5E1B9049D394940A773524B6DAB63F8C0D4060AE918079FDFBB25EB91531359B6B35A44D095F5733E3662CC1A28";
		sSignature = "30450321000c4aea703db8e8d1fd9f960196d1ea52ca4718e73d6e86c4b8092a4417e56d54022003e72eea1bbaa472c225ebffac5035f258b4656e47834482c14e3828521f8a74";
		
		// The message here is 128 bytes, and the expected signature is the exact byte string the
		// signer must produce.
		PowerSelfTest = processSignKCDSATest("KCDSA",sPubKey,sPriKey,sP,sQ,sG,sPlain,sSignature);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("KCDSA --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("KCDSA P256 SelfTest fail!");
		
		/*
		 * ECDSA Test Start
		 */
	
		sPlain = "313233343536373839306162636465666768696A6B6C6D6E6F707172737475767778792A23232A";
		// The last 32 bytes of this encoded private key equal sPriKeyA in selfTestKeyAgreement,
		// and the public coordinates are the same, so both tests exercise one key pair. Here the
		// key is wrapped; there it is a bare scalar.
		String sPriKeyA = "302502010104205DCDF2A33538D7CF93A3680D4CB4E86A6814DA67AC5D8323EDBAAA59FAAA2DE4";
		String sPubKeyA_x = "E960C4EA199B35D54CA122BBD85A61A30015FB9C1FA43BE5C04B46427D5206AB";
		String sPubKeyA_y = "4EF04F3877329ACF60A13454CC1692666497DD57B8705B0FC94596497E433532";
		// R is a BIT STRING and S an INTEGER, the layout USCrypto_Signature writes.
		sSignature = "30460321005199c5dc2080ae56d9277ced185a4a5e2955afe3457c9a2a0d7c2be8cc291feb022100ee778efd8ed8cf93c594f8c4618a26c5b6ce92400453a1a42e7979212c904f49";
		
		// The public key goes in as separate x and y coordinates, while the private key goes in as
		// the encoded string above.
		PowerSelfTest = processSignECDSATest("ECDSA",sPubKeyA_x,sPubKeyA_y,sPriKeyA,sPlain,sSignature);
		
		if(USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("ECDSA --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("ECDSA P256 SelfTest fail!");
		
		return true;
	}
	
	/**
	 * Two key pairs must each derive the same stored 33-byte value, A from B's public key and B
	 * from A's public key.
	 */
	private boolean selfTestKeyAgreement()throws USCryptoException {

		boolean PowerSelfTest = false;
		
		String sPriKeyA, sPubKeyA_x, sPubKeyA_y, sPriKeyB, sPubKeyB_x,sPubKeyB_y;
		
		sPriKeyA = "5DCDF2A33538D7CF93A3680D4CB4E86A6814DA67AC5D8323EDBAAA59FAAA2DE4";
		sPubKeyA_x = "E960C4EA199B35D54CA122BBD85A61A30015FB9C1FA43BE5C04B46427D5206AB";
		sPubKeyA_y = "4EF04F3877329ACF60A13454CC1692666497DD57B8705B0FC94596497E433532";
		
		sPriKeyB = "8FED78431D82558D9006C3DEB06AB58D9DCCC97106875C6725D5F166255BA90A";
		sPubKeyB_x = "1B1631C5DC76D378A914C96729D0A594D54B4F58845B1D4A4B6BE739CA4A18EA";
		sPubKeyB_y = "4F85E4C926EE532390AA7CD41494353725E6E804714AA69D67072F65DB625E07";
		
		// 66 hex digits give 33 bytes. processKeyAgreementTest sizes its output buffer from
		// getXYLength, so that length must also be 33 for the byte comparison to pass.
		String sKA = "03227684e71f5c313fadc91e529807e3147d53145b15abd6ed416ad35cd7e6838f";
		
		PowerSelfTest = processKeyAgreementTest(sPriKeyA,sPubKeyA_x,sPubKeyA_y,sPriKeyB,sPubKeyB_x,sPubKeyB_y,sKA);
		
		if(USCryptoManager.getStatus()!= USCryptoStatus.SELFTEST_STATE){
			if(PowerSelfTest) System.out.println("ECDH --- > OK");
		}
		
		if(!PowerSelfTest) throw new USCryptoException("ECDH P256 SelfTest fail!");
			
		return true;
	}
	
	/**
	 * Known-answer helper for modes that take a key and IV. It encrypts, compares the result with
	 * the stored ciphertext, then decrypts its own output and compares that with the plaintext.
	 */
	private boolean processSymmTest(String sAlgoName,String sModeName,String sKey, String sIV,String sPlain, String sEncData)throws USCryptoException {
		
		byte[] key = USCryptoUtil.hexStringToByteArray(sKey);
		byte[] iv = USCryptoUtil.hexStringToByteArray(sIV);
		byte[] plain = USCryptoUtil.hexStringToByteArray(sPlain);
		byte[] encData = USCryptoUtil.hexStringToByteArray(sEncData);
		byte[] decDatafinal,encDatafinal;
		
		// PKCS5 padding is requested for every call, CTR included.
		USCrypto_SymmAlgorithm oUsCrypto_SymmAlgorithm = new USCrypto_SymmAlgorithm(sAlgoName,sModeName,"PKCS5");
		
		// true selects encryption here, and the same instance is re-initialised for decryption
		// below.
		oUsCrypto_SymmAlgorithm.init(true, key, iv);
		
		byte[] encValue1 = oUsCrypto_SymmAlgorithm.update(plain);
		byte[] encValue = oUsCrypto_SymmAlgorithm.doFinal();
		// update and doFinal output are joined because either may hold part of the ciphertext. For
		// ARIA128 CBC, 32 plaintext bytes give 48 output bytes against a 32-byte stored value, so
		// Math.min(32, 48) = 32 bytes are compared. If the output were shorter than the stored
		// value, the two ranges would differ in length and the check would fail.
		encDatafinal = new byte[encValue1.length + encValue.length];
		System.arraycopy(encValue1, 0, encDatafinal, 0, encValue1.length);
		System.arraycopy(encValue, 0, encDatafinal, encValue1.length, encValue.length);
		// Some expected values leave out the CBC padding block, so the first encData.length bytes
		// are compared.
		if(!java.util.Arrays.equals(encDatafinal, 0, Math.min(encData.length, encDatafinal.length), encData, 0, encData.length))
			throw new USCryptoException("SymmAlgorithm Enc SelfTest fail!");
		
		// Decryption uses the same key and IV on the freshly produced ciphertext, not encData.
		// That way the padding block, which some stored vectors omit, is present when the padding
		// is removed.
		oUsCrypto_SymmAlgorithm.init(false, key, iv);
		
		byte[] decData1 = oUsCrypto_SymmAlgorithm.update(encDatafinal);
		byte[] decData = oUsCrypto_SymmAlgorithm.doFinal();
		decDatafinal = new byte[decData1.length + decData.length];
		System.arraycopy(decData1, 0, decDatafinal, 0, decData1.length);
		System.arraycopy(decData, 0, decDatafinal, decData1.length, decData.length);
		
		// This is a full-length comparison, so the decrypted output must be exactly the plaintext
		// with the padding stripped.
		if(!USCryptoUtil.areByteEqual(plain, decDatafinal)) throw new USCryptoException("SymmAlgorithm Dec SelfTest fail!");
		
		// The decoded inputs are passed to USCryptoFree once both checks have passed.
		USCryptoFree.memory_free(key);
		USCryptoFree.memory_free(iv);
		USCryptoFree.memory_free(plain);
		USCryptoFree.memory_free(encData);
		return true;
	}
	
	// GCM/CCM은 따로 테스트 케이스를 준다.(iTlen-> bit로 받음)
	private boolean processSymmTest(String sAlgoName,String sModeName,String sKey, String sIV, String sAAD,int iTlen,String sPlain, String sEncData)throws USCryptoException {
		
		// Known-answer helper for CCM. The nonce, AAD and tag length in bits all go to init, and
		// the stored value is the ciphertext followed by the tag.
		byte[] key = USCryptoUtil.hexStringToByteArray(sKey);
		byte[] nonce = USCryptoUtil.hexStringToByteArray(sIV);
		byte[] aad = USCryptoUtil.hexStringToByteArray(sAAD);
		byte[] plain = USCryptoUtil.hexStringToByteArray(sPlain);
		byte[] encData = USCryptoUtil.hexStringToByteArray(sEncData);
		
		// No padding argument is given for the authenticated mode.
		USCrypto_SymmAlgorithm oUsCrypto_SymmAlgorithm = new USCrypto_SymmAlgorithm(sAlgoName,sModeName);
		
		oUsCrypto_SymmAlgorithm.init(true, key, nonce, aad, iTlen);
		
		// The return value of update is discarded, and only doFinal's result is compared. For
		// these vectors doFinal must therefore return the ciphertext and tag together, 16 + 4 = 20
		// bytes.
		oUsCrypto_SymmAlgorithm.update(plain);
		byte[] encValue = oUsCrypto_SymmAlgorithm.doFinal();
		
		if(!USCryptoUtil.areByteEqual(encValue, encData))
			throw new USCryptoException("SymmAlgorithm Enc SelfTest fail!");
		
		// Before decrypting, the instance is set again with the same algorithm and mode and an
		// empty padding name. It is then re-initialised with the same nonce, AAD and tag length.
		oUsCrypto_SymmAlgorithm.setAlgorithm(sAlgoName, sModeName, "");
		
		oUsCrypto_SymmAlgorithm.init(false, key, nonce, aad, iTlen);
		
		// Decrypts its own output, which equals encData after the check above. The tag is checked
		// here and the 16-byte plaintext comes back from doFinal.
		oUsCrypto_SymmAlgorithm.update(encValue);
		byte[] decData = oUsCrypto_SymmAlgorithm.doFinal();
		
		if(!USCryptoUtil.areByteEqual(plain, decData)) throw new USCryptoException("SymmAlgorithm Dec SelfTest fail!");
		
		USCryptoFree.memory_free(key);
		USCryptoFree.memory_free(nonce);
		USCryptoFree.memory_free(aad);
		USCryptoFree.memory_free(plain);
		USCryptoFree.memory_free(encData);
		return true;
	}
	
	private boolean processASymmTest(String sPubKey, String sPriKey, String sPlain,String sEncData)throws USCryptoException {
		// The key strings are handed as raw decoded bytes to the key constructors, which parse
		// them.
		byte[] pubKey = USCryptoUtil.hexStringToByteArray(sPubKey);
		byte[] priKey = USCryptoUtil.hexStringToByteArray(sPriKey);
		byte[] plain = USCryptoUtil.hexStringToByteArray(sPlain);
		byte[] encData = USCryptoUtil.hexStringToByteArray(sEncData);
		
		USRSAPrivateCrtKey rsapri_key = new USRSAPrivateCrtKey(priKey);
		USRSAPublicKey rsapub_key = new USRSAPublicKey(pubKey);
		USCrypto_AsymmAlgorithm oAsymmAlgo = new USCrypto_AsymmAlgorithm("RSA", "OAEP");
		// Alogrithm설정 SHA256
		oAsymmAlgo.setDigestAlgo("SHA256");

		oAsymmAlgo.init(true, rsapub_key);
		// One-shot encryption whose output must equal the stored ciphertext byte for byte, not
		// just decrypt correctly.
		byte[] encValue = oAsymmAlgo.doFinal(plain);

		if(!USCryptoUtil.areByteEqual(encData, encValue))
			throw new USCryptoException("RSA OAEP SelfTest fail!");
		
		oAsymmAlgo.init(false, rsapri_key);
		// Decrypts the stored ciphertext rather than encValue; the two are equal once the check
		// above has passed.
		byte[] decValue = oAsymmAlgo.doFinal(encData);

		if(!USCryptoUtil.areByteEqual(decValue, plain))
			throw new USCryptoException("RSA OAEP SelfTest fail!");
		
		return true;
	}
	
	/**
	 * Hashes the decoded input in one update and compares the digest with the stored value by full
	 * equality.
	 */
	private boolean processHashTest(String sAlgoName,String sPlain, String sHash)throws USCryptoException{
		
		byte[] plain = USCryptoUtil.hexStringToByteArray(sPlain);
		byte[] hash = USCryptoUtil.hexStringToByteArray(sHash);
		
		USCrypto_HashAlgorithm MD = new USCrypto_HashAlgorithm(sAlgoName);
		
		MD.update(plain);
		byte[] baRtn = MD.digest();
		
		if(!USCryptoUtil.areByteEqual(baRtn,hash))
			throw new USCryptoException("HASH Algorithm SelfTest fail!");
		
		USCryptoFree.memory_free(plain);
		USCryptoFree.memory_free(hash);
		
		return true;
	}
	
	/**
	 * Generates a MAC and checks it against the stored value, then verifies it on a freshly
	 * initialised instance fed the same input. iLen goes straight to the constructor, with the
	 * meaning described at the callers.
	 */
	private boolean processMACTest(String sMacAlgo, String sAlgoName,String sPlain, String sKey, int iLen, String sMACValue)throws USCryptoException {
		
		byte[] plain = USCryptoUtil.hexStringToByteArray(sPlain);
		byte[] key = USCryptoUtil.hexStringToByteArray(sKey);
		byte[] macValue = USCryptoUtil.hexStringToByteArray(sMACValue);
		
		USCrypto_MacAlgorithm oUsCrypto_MacAlgorithm =new USCrypto_MacAlgorithm(sMacAlgo,sAlgoName,iLen);
		
		oUsCrypto_MacAlgorithm.init(key);
		oUsCrypto_MacAlgorithm.update(plain);
		
		byte[] macData = oUsCrypto_MacAlgorithm.genMac();
		
		if(!USCryptoUtil.areByteEqual(macData, macValue))
			throw new USCryptoException("MAC Algorithm Generate SelfTest fail!");
		
		// Re-initialising with the same key and feeding the same plaintext again makes
		// verification recompute over identical input.
		oUsCrypto_MacAlgorithm.init(key);
		oUsCrypto_MacAlgorithm.update(plain);
		
		// Verifies the MAC just generated, which at this point equals the stored macValue.
		boolean bVerify = oUsCrypto_MacAlgorithm.verifyMac(macData);

		if(!bVerify) throw new USCryptoException("MAC Algorithm Verify SelfTest fail!");
		
		USCryptoFree.memory_free(plain);
		USCryptoFree.memory_free(key);
		USCryptoFree.memory_free(macValue);
		
		return true;
	}
	
	/**
	 * Signs with the private CRT key using SHA-256 and PSS, requires the exact stored signature,
	 * then verifies the generated signature with the public key.
	 */
	private boolean processSignRSATest(String sAlgoName, String sPubKey, String sPriKey, String sPlain, String sSign) throws USCryptoException {
		
		byte[] plain = USCryptoUtil.hexStringToByteArray(sPlain);
		byte[] pubKey = USCryptoUtil.hexStringToByteArray(sPubKey);
		byte[] priKey = USCryptoUtil.hexStringToByteArray(sPriKey);
		byte[] signValue = USCryptoUtil.hexStringToByteArray(sSign);
		
		USCrypto_Signature oSign = new USCrypto_Signature(sAlgoName, "SHA256","PSS");
		
		// false selects signing with the private key and true at the verify step selects
		// verification, the reverse of the symmetric helpers, where true means encrypt.
		oSign.init(false, new USRSAPrivateCrtKey(priKey));
		oSign.update(plain);
		
		byte[] baSignValue = oSign.sign();
		
		if(!USCryptoUtil.areByteEqual(baSignValue, signValue))
			throw new USCryptoException("Signature Generate SelfTest fail!");
		

		oSign.init(true, new USRSAPublicKey(pubKey));
		oSign.update(plain);
		
		// Verification runs on the generated signature, which by now equals the stored one.
		boolean bVerify = oSign.verify(baSignValue);

		if(!bVerify) throw new USCryptoException("Signature Verify SelfTest fail!");
		
		
		USCryptoFree.memory_free(plain);
		USCryptoFree.memory_free(pubKey);
		USCryptoFree.memory_free(priKey);
		USCryptoFree.memory_free(signValue);
		USCryptoFree.memory_free(baSignValue);
		
		return true;
	}
	
	/**
	 * Same sign-compare-verify sequence as the RSA helper, but the KCDSA keys are built from big
	 * integers, with the shared domain parameters P, Q and G given to both keys.
	 */
	private boolean processSignKCDSATest(String sAlgoName, String sPubKey, String sPriKey, String sP, String sQ, String sG, String sPlain, String sSign) throws USCryptoException {
		
		byte[] plain = USCryptoUtil.hexStringToByteArray(sPlain);
		byte[] pubKey = USCryptoUtil.hexStringToByteArray(sPubKey);
		byte[] priKey = USCryptoUtil.hexStringToByteArray(sPriKey);
		byte[] paramP = USCryptoUtil.hexStringToByteArray(sP);
		byte[] paramQ = USCryptoUtil.hexStringToByteArray(sQ);
		byte[] paramG = USCryptoUtil.hexStringToByteArray(sG);
		byte[] signValue = USCryptoUtil.hexStringToByteArray(sSign);
		
		USCrypto_Signature oSign = new USCrypto_Signature(sAlgoName, "SHA256","");
		
		// BigInteger(1, bytes) reads the bytes as unsigned. sP starts with byte F7, whose high bit
		// is set, so the signed constructor would make P negative.
		oSign.init(false, new USKCDSAPrivateKey(new BigInteger(1, priKey), new BigInteger(1, paramP),new BigInteger(1, paramQ), new BigInteger(1, paramG)));
		oSign.update(plain);
		
		byte[] baSignValue = oSign.sign();
		
		if(!USCryptoUtil.areByteEqual(baSignValue, signValue))
			throw new USCryptoException("Signature Generate SelfTest fail!");
		

		// The public key is built from the same P, Q and G objects' byte sources as the private
		// key. The verifier is fed the plaintext again after init.
		oSign.init(true, new USKCDSAPublicKey(new BigInteger(1, pubKey), new BigInteger(1, paramP),new BigInteger(1, paramQ), new BigInteger(1, paramG)));
		oSign.update(plain);
		
		boolean bVerify = oSign.verify(baSignValue);

		if(!bVerify) throw new USCryptoException("Signature Verify SelfTest fail!");
		
		
		USCryptoFree.memory_free(plain);
		USCryptoFree.memory_free(pubKey);
		USCryptoFree.memory_free(priKey);
		USCryptoFree.memory_free(paramP);
		USCryptoFree.memory_free(paramQ);
		USCryptoFree.memory_free(paramG);
		USCryptoFree.memory_free(signValue);
		USCryptoFree.memory_free(baSignValue);
		
		return true;
	}
	
	private boolean processSignECDSATest(String sAlgoName, String sPubKey_x, String sPubKey_y, String sPriKey, String sPlain, String sSign)throws USCryptoException {
		
		byte[] plain = USCryptoUtil.hexStringToByteArray(sPlain);
		byte[] pubKey_x = USCryptoUtil.hexStringToByteArray(sPubKey_x);
		byte[] pubKey_y = USCryptoUtil.hexStringToByteArray(sPubKey_y);
		byte[] priKey = USCryptoUtil.hexStringToByteArray(sPriKey);
		byte[] signValue = USCryptoUtil.hexStringToByteArray(sSign);
		
		// The third argument names the curve for ECDSA, where the RSA helper passes the padding
		// scheme and the KCDSA helper passes an empty string.
		USCrypto_Signature oSign = new USCrypto_Signature(sAlgoName, "SHA256",
				"P256");
		
		oSign.init(false, new USECDSAPrivateKey(priKey));
		oSign.update(plain);

		byte[] baSignValue = oSign.sign();
		
		// Both signatures are printed in hex on every call, before the comparison and whatever the
		// manager status.
		System.out.println("ECC 1>>>> :: " + USCryptoUtil.byte2Hex(baSignValue));
		System.out.println("ECC 2>>>> :: " + USCryptoUtil.byte2Hex(signValue));
		
		if(!USCryptoUtil.areByteEqual(baSignValue, signValue))
			throw new USCryptoException("Signature Generate SelfTest fail!");
		

		// The verifying key is built from the raw x and y coordinates, while the signing key used
		// the encoded private key bytes.
		oSign.init(true, new USECDSAPublicKey(pubKey_x, pubKey_y));
		oSign.update(plain);
		
		boolean bVerify = oSign.verify(baSignValue);

		if(!bVerify) throw new USCryptoException("Signature Verify SelfTest fail!");
		
		USCryptoFree.memory_free(plain);
		USCryptoFree.memory_free(pubKey_x);
		USCryptoFree.memory_free(pubKey_y);
		USCryptoFree.memory_free(priKey);
		USCryptoFree.memory_free(signValue);
		USCryptoFree.memory_free(baSignValue);
		
		return true;
		
	}
	
	private boolean processKeyAgreementTest(String sPriKeyA, String sPubKeyA_x, String sPubKeyA_y, String sPriKeyB, String sPubKeyB_x,String sPubKeyB_y,String sRX) throws USCryptoException  {
		
		// rx holds the expected shared value that both directions of the exchange must produce.
		byte[] rx = USCryptoUtil.hexStringToByteArray(sRX);	
		byte[] baSecureKey = null;
		
		USCrypto_KeyAgreement usECDH = new USCrypto_KeyAgreement();
		
		// One parameter object is shared by all four keys, so both sides compute on the same
		// curve.
		ECDHParameters ecParam = new ECDHParameters();
		// BigInteger(String, 16) parses the hex with no sign, so the scalars and coordinates are
		// non-negative.
		ECDHPrivateKeyParam ecPriA = new ECDHPrivateKeyParam(ecParam, new BigInteger(sPriKeyA, 16));
		ECDHPublicKeyParam ecPubA = new ECDHPublicKeyParam(ecParam, new BigInteger(sPubKeyA_x,16), new BigInteger(sPubKeyA_y,16));
		
		ECDHPrivateKeyParam ecPriB = new ECDHPrivateKeyParam(ecParam, new BigInteger(sPriKeyB, 16));
		ECDHPublicKeyParam ecPubB = new ECDHPublicKeyParam(ecParam, new BigInteger(sPubKeyB_x,16), new BigInteger(sPubKeyB_y,16));
		
		// Side A combines its private key with B's public key.
		usECDH.generateSecurekey(ecPriA, ecPubB);
		
		// The buffer is sized from the object after the first derivation, and the second
		// derivation below reuses it at that size.
		baSecureKey = new byte[usECDH.getXYLength()];

		usECDH.getXY(baSecureKey);
		
		if(!USCryptoUtil.areByteEqual(baSecureKey, rx))
			throw new USCryptoException("ECDH P256 SelfTest fail!");
		
		// The same object is used with the roles swapped, and getXY overwrites the buffer.
		// Comparing both results with the one rx shows that the two sides agree.
		usECDH.generateSecurekey(ecPriB, ecPubA);
		
		usECDH.getXY(baSecureKey);
		
		if(!USCryptoUtil.areByteEqual(baSecureKey, rx))
			throw new USCryptoException("ECDH P256 SelfTest fail!");
		
		// Frees the derived value and the expected value after both comparisons have passed.
		USCryptoFree.memory_free(baSecureKey);
		USCryptoFree.memory_free(rx);

		
		return true;
	}
	
}
