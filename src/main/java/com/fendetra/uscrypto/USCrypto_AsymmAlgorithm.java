package com.fendetra.uscrypto;

import com.fendetra.uscrypto.asn1.ASN1;
import com.fendetra.uscrypto.asymm.AsymmCipher;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ASymmCipherParam;
import com.fendetra.uscrypto.params.RSAKeyParameter;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.Arrays;

public class USCrypto_AsymmAlgorithm {
	private AsymmCipher m_assm = null;

	private USCryptoManager m_manager = null;
	private USCrypto_HashAlgorithm m_digest = null;

	private String sMode = "OAEP";

	private String m_Algo = null;
	private boolean m_forEncryption = false;
	private int m_emBits = 0;
	

	USCrypto_AsymmAlgorithm() throws USCryptoException {
		if (USCryptoManager.getStatus() != USCryptoStatus.SELFTEST_STATE && USCryptoManager.getStatus() != USCryptoStatus.APPROVED_MODE)
			throw new USCryptoException("USCrypto_AsymmAlgorithm default constructor Not available.");
	}

	public USCrypto_AsymmAlgorithm(String algo, String mode) throws USCryptoException {
		if(algo == null || algo.trim().equals("") || algo.length() < 1)
			throw new USCryptoException("Invalid input Algorithm.");

		if(!algo.trim().equals("RSA") && !algo.trim().equals("ECDSA") && !algo.trim().equals("KCDSA"))
			throw new USCryptoException("This algorithm("+algo+") is not supported.");

		if(algo.trim().equals("RSA")) {
			if(mode == null || mode.trim().equals("") || mode.length() < 1)
				throw new USCryptoException("Invalid input mode.");

			if(!mode.trim().equals("PKCS1.5") && !mode.trim().equals("OAEP") && !mode.trim().equals("PSS"))
				throw new USCryptoException("This algorithm mode("+mode+") is not supported.");
			mode = mode.trim();
		}

		setAlgorithm(algo);
		sMode = mode;

	}

	public void setDigestAlgo(String sHashAlgo) throws USCryptoException {

		m_digest = new USCrypto_HashAlgorithm(sHashAlgo);
	}

	protected USCrypto_HashAlgorithm getDigestClass() {

		return m_digest;
	}

	protected void setHash(USCrypto_HashAlgorithm digest) {

		m_assm.setHash(digest);
	}

	protected String getAlgorithm() throws USCryptoException {
		
		return m_Algo;
	}

	protected void setAlgorithm(String alg) throws USCryptoException {
		
		try {
			if (alg == null)
				throw new USCryptoException("USCrypto_AsymmAlgorithm algorithm is empty.");
	
			m_assm = createAlgByName(alg);
	
			m_Algo = alg;
		} catch(USCryptoException e) {
            throw new USCryptoException("setAlgorithm failed");
        }
	}

	protected void setAlgDigestAlg(String digest) throws USCryptoException {
		
		try {
		
			m_digest.setAlgorithm(digest);
		
		} catch(USCryptoException e) {
	
			throw new USCryptoException("setAlgorithm failed");
	 
		}
		
	}

// RSA/PKCS1 Standard (ENC/DEC) - Start Method

	// RSA PKCS1 Padding Encrypting
	private byte[] encodePKCS1_5(byte[] baData) throws USCryptoException {
		// PKCS1.5 Message size limitation : k-11
		int checkLen = m_assm.getOutputBlockSize() - 11;
		if (baData.length > checkLen) {
			throw new USCryptoException("message too long.");
		}

		// Step 1. Generate PS string
		USCrypto_Random oRandom = new USCrypto_Random();

		byte[] baEM = oRandom.genRandom(m_assm.getOutputBlockSize());
		// 1st, 2nd byte 0x00, 0x02
		baEM[0] = (byte) 0x00;
		baEM[1] = (byte) 0x02;

		for (int i = 2; i != baEM.length - baData.length - 1; i++) {
			while (baEM[i] == 0) {
				baEM[i] = oRandom.genRandom(1)[0];
			}
		}
		// 00(pading) 뒤에 message가 나옴.
		baEM[(baEM.length - baData.length - 1)] = (byte) 0x00;

		System.arraycopy(baData, 0, baEM, (baEM.length - baData.length), baData.length);

		// Encrypting using RSA (Logic process in another construct.)
		return processBlock(baEM, 0, baEM.length);
	}

	// RSA PKCS1 Padding Decrypting
	private byte[] decodePKCS1_5(byte[] baData) throws USCryptoException {
		
		if (baData.length != (m_assm.getOutputBlockSize() + 1)) {
			throw new USCryptoException("decryption error(data Length).");
		}

		byte[] baEM = processBlock(baData, 0, baData.length);

		if (baEM[0] != (byte) 0x00 || baEM[1] != (byte) 0x02) {
			Arrays.fill(baEM, (byte) 0);
			throw new USCryptoException("decryption error(data).");
		}

		int index = baEM.length;

		for (int i = 1; i != baEM.length; i++) {
			if (baEM[i] == 0) {
				index = i;
				break;
			}
		}

		if (index == baEM.length) {
			Arrays.fill(baEM, (byte) 0);
			throw new USCryptoException("decryption error(PS data wrong)");
		}

		index++;

		byte[] baM = new byte[baEM.length - index];

		System.arraycopy(baEM, index, baM, 0, baM.length);

		Arrays.fill(baEM, (byte) 0);

		return baM;

	}

// RSA/PKCS1 Standard - End

// RSA/OAEP Standard - Start Method

	// RSA OAEP Padding Encrypting
	private byte[] encodeOAEP(byte[] baData) throws USCryptoException {
		// Step 1. Generate DB
		// lHash = Hash(L), L is empty
		byte[] baL = "".getBytes();
		byte[] baLHash = m_digest.digest(baL, 0, 0);
		byte[] baSeed = null;
		byte[] baEM = null;
		byte[] baDB = null;
		// 2nd, Check input message length
		// message must have k-2hLen-2 byte
		int checkLen = m_assm.getOutputBlockSize() - (2 * m_digest.getDigestSize()) - 2;
		if (baData.length > checkLen) {
			// error.
			throw new USCryptoException("message too long.");
		} else {
			// 3rd, making PS, 00 00 00 , Data
			// k-mLen-2hLen-2 바이트의 zero로 된 PS 만들고 PS 뒤에 message
			// PS와 messgae 사이에 0x01 1 byte 삽입
			// during testing length of data and PS => k-hLen-1
			baDB = new byte[m_assm.getOutputBlockSize() - 1];

			System.arraycopy(baData, 0, baDB, (baDB.length - baData.length), baData.length);
			baDB[(baDB.length - baData.length - 1)] = 0x01;
		}

		// 4th, making lHash and DB

		System.arraycopy(baLHash, 0, baDB, baLHash.length, baLHash.length);

		// calc maskedDB
		if (USCryptoManager.getStatus() == USCryptoStatus.SELFTEST_STATE) {
			String testSeed = "aafd12f659cae63489b479e5076ddec2f06cb58faafd12f659cae63489b479e5";
			baSeed = USCryptoUtil.hexStringToByteArray(testSeed);
		} else {
			// seed = random(hLen)
			baSeed = (new USCrypto_Random()).genRandom(m_digest.getDigestSize());
		}
		// seed => dbMask
		byte[] mask = MGF1(baSeed, 0, baSeed.length, baDB.length - baLHash.length);

		for (int i = baLHash.length; i != baDB.length; i++) {
			// dbMask = MGF(seed, k-hLen-1) => maskedDB
			baDB[i] ^= mask[i - baLHash.length];
		}

		// seedMask = MGF(maskedDB, hLen) => maskedSeed
		// save maskedSeed in em[1...hLen].
		System.arraycopy(baSeed, 0, baDB, 0, baSeed.length);
		mask = MGF1(baDB, baLHash.length, baDB.length - baLHash.length, baLHash.length);

		for (int i = 0; i != baLHash.length; i++) {
			// maskedSeed = seed ^ seedMask
			baDB[i] ^= mask[i];
		}

		baEM = new byte[baDB.length + 1];

		System.arraycopy(baDB, 0, baEM, 1, baDB.length);

 		// EM = 0x00|maskedSeed|maskedDB
		Arrays.fill(baDB, (byte) 0);

		return processBlock(baEM, 0, baEM.length);
	}

	// RSA OAEP Padding Decrypting
	private byte[] decodeOAEP(byte[] baData) throws USCryptoException {
		// lHash = Hash(L), L is empty
		byte[] baL = "".getBytes();
		byte[] baLHash = m_digest.digest(baL, 0, 0);

		int checkLen = m_assm.getOutputBlockSize();
		// during testing length of data and PS index => k
		if (baData.length != checkLen + 1) {
			throw new USCryptoException("decryption error(!=k)");

		}
		// during testing length of data and PS index => k(k<2hLen+2)
		if (checkLen + 1 < 2 * m_digest.getDigestSize() + 2) {
			throw new USCryptoException("decryption error(k<2hLen+2)");
		}

		byte[] baRSADP = processBlock(baData, 0, baData.length);
		byte[] baEM = null;

		if (baRSADP == null || baRSADP.length == 0) {

			throw new USCryptoException("decryption error.");
		}
		// during testing length of data and PS index => k

		baEM = new byte[checkLen];

		if (baRSADP.length == baEM.length + 1 && baRSADP[0] == 0) {

			System.arraycopy(baRSADP, 1, baEM, 0, baEM.length);
		} else {

			throw new USCryptoException("decryption error(RSADP too long)");
		}

		byte[] mask = MGF1(baEM, baLHash.length, baEM.length - baLHash.length, baLHash.length);

		for (int i = 0; i != baLHash.length; i++) {
			// maskedSeed = seed ^ seedMask
			baEM[i] ^= mask[i];
		}

		mask = MGF1(baEM, 0, baLHash.length, baEM.length - baLHash.length);

		for (int i = baLHash.length; i != baEM.length; i++) {

			baEM[i] ^= mask[i - baLHash.length];
		}

		// during testing H != H' => error
		for (int i = 0; i != baLHash.length; i++) {
			if (baLHash[i] != baEM[baLHash.length + i]) {
				Arrays.fill(baEM, (byte) 0);
				throw new USCryptoException("decryption error(LHash data wrong)");
			}
		}
		// find PS
		int index = baEM.length;

		for (int i = 2 * baLHash.length; i != baEM.length; i++) {
			if (baEM[i] == 1) {
				index = i;
				break;
			}
		}

		if (index == baEM.length) { // if not find PS
			Arrays.fill(baEM, (byte) 0);

			throw new USCryptoException("decryption error(PS data wrong)");
		}

		index++;

		byte[] output = new byte[baEM.length - index];

		System.arraycopy(baEM, index, output, 0, output.length);

		Arrays.fill(baEM, (byte) 0);

		return output;
	}

// RSA/OAEP Standard - End

// RSA/PKCS1 Signature Standard - Start Method

	// RSA PKCS1 Signature Sign
	private byte[] encodeSignPKCS1_5(byte[] baData) throws USCryptoException {
		byte[] baMHash = null;
		byte[] baDigest = null;
		byte[] baDigestInfoValue = null;
		byte[] baT = null;
		byte[] baEM = null;
		try {
			// 가. 전체 Message 계산
			int iMBitLen = baData.length * 8;
			// 나. 길이 확인(64비트)
			if ((BigInteger.valueOf(iMBitLen)).bitLength() > 64) {
				throw new USCryptoException("Message too long.");
			}

			// 다. Hasing, mHash
			baMHash = m_digest.digest(baData, 0, baData.length);
			// 라. Digest Algorithm Object Identifier(OID) 정하기
			String sHASHOid = "2.16.840.1.101.3.4.2.1";

			if (m_digest.getDigestName().equals("SHA256")) {
				sHASHOid = "2.16.840.1.101.3.4.2.1";
			} else if (m_digest.getDigestName().equals("SHA512")) {
				sHASHOid = "2.16.840.1.101.3.4.2.3";
			} else if (m_digest.getDigestName().equals("SHA1")) {
				sHASHOid = "1.3.14.3.2.26";
			} else {
				throw new USCryptoException("This algorithm is not supported.");
			}

			// 마. ASN1 Object Identifier(Tag 0x06), Calc(Len) DigestInfo(DigestAlgorithm + Hash)
			byte[] baOID = ASN1.objectIdentifierEncode(sHASHOid);
			byte[] baAlgorithmId = Arrays.copyOf(baOID, baOID.length + 2);
			baAlgorithmId[baOID.length] = ASN1.NULL;	// NULL parameters
			byte[] baDigestOID = ASN1.asnEncode(0x30, baAlgorithmId);

			baDigest = ASN1.asnEncode(ASN1.OCTET_STRING, baMHash);

			baDigestInfoValue = new byte[baDigestOID.length + baDigest.length];

			USCryptoUtil.USArrayCopy(baDigestOID, 0, baDigestInfoValue, 0, baDigestOID.length);
			USCryptoUtil.USArrayCopy(baDigest, 0, baDigestInfoValue, baDigestOID.length, baDigest.length);

			baT = ASN1.asnEncode(0x30, baDigestInfoValue);

			baEM = new byte[(m_emBits + 7) / 8];

			if (baEM.length < (baT.length + 11)) {
				throw new USCryptoException("intended encoded message length too short.");
			}

			int iTLen = baEM.length - baT.length - 3;

			baEM[1] = (byte) 1;

			for (int i = 0; i < iTLen; i++) {
				baEM[2 + i] = (byte) 0xFF;
			}

			baEM[baEM.length - baT.length - 1] = (byte) 0x00;
			USCryptoUtil.USArrayCopy(baT, 0, baEM, baEM.length - baT.length, baT.length);

			return baEM;

		} finally {
			if (baMHash != null) {

				USCryptoFree.memory_free(baMHash);
			}
			if (baDigest != null) {

				USCryptoFree.memory_free(baDigest);
			}
			if (baDigestInfoValue != null) {

				USCryptoFree.memory_free(baDigestInfoValue);
			}
			if (baT != null) {

				USCryptoFree.memory_free(baT);
			}
		}
	}

	// RSA PKCS1 Signature Verify
	private boolean decodeSignPKCS1_5(byte[] baData, byte[] baSignValue) throws USCryptoException {
		boolean bVerifyValue = false;
		byte[] baBlock = null;
		byte[] baEM = null;
		try {
			// 가. 서명값 길이확인(다르면 FAIL)
			if (baSignValue.length != getOutputBlockSize()) {
				return bVerifyValue;
			}
			// 나. 입력한 원문을 해쉬하여 FORMATTING(encodeSignPKCS1_5)
			baEM = encodeSignPKCS1_5(baData);

			// 다. 서명값을 RSAVP(processBlock) 하여 baBlock값 리턴
			baBlock = processBlock(baSignValue, 0, baSignValue.length);

			int iPadding = baEM.length - baBlock.length;

			// 라. 원본값과 Verify 값을 비교 하여 다르면 FAIL
			for (int i = 0; i != baBlock.length; i++) {
				if (baBlock[i] != baEM[iPadding + i]) {
					USCryptoFree.memory_free(baEM);
					USCryptoFree.memory_free(baBlock);
					return bVerifyValue;
				}
			}

			bVerifyValue = true;

			return bVerifyValue;
		} finally {
			if (baBlock != null) {
				USCryptoFree.memory_free(baBlock);
			}
		}
	}

// RSA/PKCS1 Signature Standard - End

// RSA/PSS Signature Standard - Start Method

	// Encoding PSS padding
	private byte[] encodePSS(byte[] baData) throws USCryptoException {
		byte[] baMHash = null;
		byte[] baH = null;
		byte[] baSalt = null;
		byte[] baMDash = null;
		byte[] baDBMask = null;
		byte[] baBlock = null;
		try {
			// 가. 전체 Message 계산
			int iMBitLen = baData.length * 8;
			// 나. 길이 확인(64비트)
			if ((BigInteger.valueOf(iMBitLen)).bitLength() > 64) {
				throw new USCryptoException("Message too long.");
			}
			// 다. 입력 데이터 Hashing
			baMHash = m_digest.digest(baData, 0, baData.length);

			// 1st. Checking sLen and emBits (sLen <= hLen)
			if (m_emBits < (8 * m_digest.getDigestSize()) + (8 * m_digest.getDigestSize()) + 9) {

				throw new USCryptoException("Your RSA KeyLength is smaller than " + "USCrypto_HashAlgorithm Length in RSA/PSSPadding or " + "Encoding error");
			}

			// 2nd. Generate random salt.
			if (USCryptoManager.getStatus() == USCryptoStatus.SELFTEST_STATE) {
				String tempSalt = "81CD2F746DDBE7FEC1C87652C3C120D20599F8C67EBEE25D08806C783094E07F";
				baSalt = USCryptoUtil.hexStringToByteArray(tempSalt);
			} else {
				// make salt
				baSalt = (new USCrypto_Random()).genRandom(m_digest.getDigestSize());
			}
			// 3rd. Put zeros to the begining of Salt. and save as MDash
			baMDash = new byte[8 + baMHash.length + baSalt.length];
			USCryptoUtil.USArrayCopy(baSalt, 0, baMDash, baMDash.length - baSalt.length, baSalt.length);
			USCryptoUtil.USArrayCopy(baMHash, 0, baMDash, baMDash.length - baSalt.length - baMHash.length, baMHash.length);
			// 4th. Getting H by hashing MDash
			baH = m_digest.digest(baMDash, 0, baMDash.length);
			Arrays.fill(baMDash, (byte) 0);
			// 5th. Build DB and mask it
			baBlock = new byte[(m_emBits + 7) / 8];

			baBlock[baBlock.length - baSalt.length - baH.length - 2] = 0x01;

			USCryptoUtil.USArrayCopy(baSalt, 0, baBlock, baBlock.length - baSalt.length - baH.length - 1, baSalt.length);

			baDBMask = MGF1(baH, 0, baH.length, baBlock.length - baH.length - 1);

			for (int i = 0; i != baDBMask.length; i++) {
				// maskedDB = DB ^ dbMask
				baBlock[i] ^= baDBMask[i];
			}

			Arrays.fill(baDBMask, (byte) 0);

			baBlock[0] &= 0xff >>> (baBlock.length * 8 - m_emBits);

			USCryptoUtil.USArrayCopy(baH, 0, baBlock, baBlock.length - baH.length - 1, baH.length);

			baBlock[baBlock.length - 1] = (byte) (0xbc);

			Arrays.fill(baH, (byte) 0);

			return baBlock;

		} finally {
			if (baMHash != null) {

				USCryptoFree.memory_free(baMHash);
			}
			if (baH != null) {

				USCryptoFree.memory_free(baH);
			}
			if (baSalt != null) {

				USCryptoFree.memory_free(baSalt);
			}
			if (baMDash != null) {

				USCryptoFree.memory_free(baMDash);
			}
			if (baDBMask != null) {

				USCryptoFree.memory_free(baDBMask);
			}

		}
	}

	// Decoding PSS padding
	private boolean decodePSS(byte[] baData, byte[] baSignValue) throws USCryptoException {
		byte[] baMHash = null;
		byte[] baBlock = null;
		byte[] baDBMask = null;
		byte[] baMDash = null;
		byte[] baH = null;
		boolean bVerifyValue = false;
		try {
			// 가. 서명값 길이확인(다르면 FAIL)
			int iSignBitLen = baSignValue.length * 8;
			if ((iSignBitLen) > (m_emBits + 2)) {
				return bVerifyValue;
			} // 다. 전달받은 서명값을 처리
				// 1st. RSAVP(recover baEM)

			baBlock = processBlock(baSignValue, 0, baSignValue.length);

			int iMBitLen = baData.length * 8;

			if ((BigInteger.valueOf(iMBitLen)).bitLength() > 64) {
				USCryptoFree.memory_free(baBlock);
				return bVerifyValue;
			}

			baMHash = m_digest.digest(baData, 0, baData.length);

			// 2nd. Checking salt length
			// :if emlen < hLen + sLen + 2 output "inconsistent"
			if (baBlock.length < (2 * baMHash.length) + 2) {
				USCryptoFree.memory_free(baBlock);
				return bVerifyValue;
			}

			// 3rd. Checking last octet of EM whether it has 0xbc of not.
			if (baBlock[baBlock.length - 1] != (byte) 0xbc) {

				USCryptoFree.memory_free(baBlock);
				return bVerifyValue;
			}
			// 4th. Calculate DB and set maskedDB as MSB
			int firstOctet = (byte) (0xff >>> ((baBlock.length * 8) - m_emBits));
			if ((baBlock[0] & 0xff) != (baBlock[0] & firstOctet)) {
				USCryptoFree.memory_free(baBlock);
				return bVerifyValue;
			}
			// mask = MGF1(H, 0, hLen, SizeOf(baBlock) - hLen -1) baBlock[baBlock.length-baMHash.length-1] is seed
			byte[] dbMask = MGF1(baBlock, baBlock.length - baMHash.length - 1, baMHash.length,
				baBlock.length - baMHash.length - 1);

			for (int i = 0; i != dbMask.length; i++) {
				// DB = maskedDB ^ dbMask
				baBlock[i] ^= dbMask[i];
			}

			baBlock[0] &= firstOctet;

			// 5th. checking PS and seperating H by seperator
			for (int i = 0; i != baBlock.length - 2 * baMHash.length - 2; i++) {
				if (baBlock[i] != 0) { // if PS is wrong.
					USCryptoFree.memory_free(baBlock);
					return bVerifyValue;
				}
			}

			if (baBlock[baBlock.length - 2 * baMHash.length - 2] != (byte) 0x01) {
				USCryptoFree.memory_free(baBlock);
				return bVerifyValue;
			}

			baMDash = new byte[8 + 2 * baMHash.length];

			USCryptoUtil.USArrayCopy(baBlock, baBlock.length - 2 * baMHash.length - 1, baMDash, baMDash.length - baMHash.length, baMHash.length);
			USCryptoUtil.USArrayCopy(baMHash, 0, baMDash, baMDash.length - 2 * baMHash.length, baMHash.length);

			baH = m_digest.digest(baMDash, 0, baMDash.length);

			int iStart = baBlock.length - baH.length - 1;

			for (int i = 0; i != baH.length; i++) {
				if (baH[i] != baBlock[iStart + i]) {
					USCryptoFree.memory_free(baH);
					USCryptoFree.memory_free(baBlock);
					return bVerifyValue;
				}
			}

			bVerifyValue = true;

			return bVerifyValue;

		} finally {
			if (baMHash != null) {

				USCryptoFree.memory_free(baMHash);
			}
			if (baH != null) {

				USCryptoFree.memory_free(baH);
			}

			if (baMDash != null) {

				USCryptoFree.memory_free(baMDash);
			}
			if (baDBMask != null) {

				USCryptoFree.memory_free(baDBMask);
			}
			if (baBlock != null) {

				USCryptoFree.memory_free(baBlock);
			}

		}
	}

// RSA/PSS Signature Standard - End

// Share Method - Start

	// To convert 'int' type to byte array
	protected void ItoOSP(int i, byte[] sp) {
		sp[0] = (byte) (i >>> 24);
		sp[1] = (byte) (i >>> 16);
		sp[2] = (byte) (i >>> 8);
		sp[3] = (byte) (i >>> 0);
	}

	protected byte[] MGF1(byte[] Z, int zOff, int zLen, int length) throws USCryptoException {
		byte[] mask = new byte[length];
		byte[] hashBuf = new byte[m_digest.getDigestSize()];
		byte[] C = new byte[4];
		int counter = 0;

		do {

			ItoOSP(counter, C);

			m_digest.update(Z, zOff, zLen); // update Z (parameter of MGF1)
			m_digest.update(C, 0, C.length); // update Counter

			m_digest.digest(hashBuf, 0); // get hashed value
			
			USCryptoUtil.USArrayCopy(hashBuf, 0, mask, (counter * hashBuf.length), hashBuf.length);

		} while (++counter < ((length / hashBuf.length)));

		if ((counter * hashBuf.length) < length) {
			ItoOSP(counter, C);

			m_digest.update(Z, zOff, zLen);
			m_digest.update(C, 0, C.length);

			m_digest.digest(hashBuf, 0);

			USCryptoUtil.USArrayCopy(hashBuf, 0, mask, (counter * hashBuf.length), (mask.length - (counter * hashBuf.length)));
		}

		return mask;
	}

	// Loading the cipher implementation class by algorithm name
	private AsymmCipher createAlgByName(String algName) throws USCryptoException {
		Class<?> clazz = null;
		AsymmCipher assym = null;
		try {
			clazz = Class.forName("com.fendetra.uscrypto.asymm." + algName.toUpperCase());

			Constructor<?> construct = clazz.getDeclaredConstructor();
			
			construct.setAccessible(true);
            
            assym =  (AsymmCipher)construct.newInstance();

		} catch (Exception e) {

			throw new USCryptoException("createAlgByName failed");

		}

		return assym;
	}

	// If INIT failed, exception occurs.
	public void init(boolean forEncryption, ASymmCipherParam key) throws USCryptoException {
		try {
			if (key == null) {
				throw new USCryptoException("Key is empty.");
			}

			m_assm.init(forEncryption, key);
			m_forEncryption = forEncryption;

			if ("RSA".equals(this.getAlgorithm())) {
				m_emBits = (((RSAKeyParameter) key).getModulus()).bitLength() - 1;
			}
		} catch (USCryptoException e) {

			throw new USCryptoException("init failed");
		} catch (ClassCastException ce) {
			
			throw new USCryptoException(ce.getMessage());
		}
	}

	/**
	 * Encryption or Decryption method in RSA.
	 */

	public byte[] doFinal(byte[] input) throws USCryptoException {
		byte[] retval = null;

		if (m_forEncryption) {
			if (sMode.equals("OAEP")) {

				retval = encodeOAEP(input);

			} else if (sMode.equals("PKCS1.5")) {

				retval = encodePKCS1_5(input);

			}
		} else {
			if (sMode.equals("OAEP")) {

				retval = decodeOAEP(input);

			} else if (sMode.equals("PKCS1.5")) {

				retval = decodePKCS1_5(input);

			}
		}
		return retval;
	}

	/**
	 * Encryption or Decryption method in RSA, DSA, ECDSA, etc... - Logic of
	 * calculation would be process in this method.
	 */

	private byte[] processBlock(byte[] input, int offset, int len) throws USCryptoException {
		byte[] retval = null;

		try {
			if (input == null || len == 0) {
				throw new USCryptoException("input data is empty.");
			}

			retval = m_assm.calcBlock(input, offset, len);

		} catch (USCryptoException e) {

			    throw new USCryptoException("processBlock failed");
			 

		} finally {
			// Clean up
			if (input != null) {

				USCryptoFree.memory_free(input);
			}
		}

		return retval;
	}

	protected int getInputBlockSize() {

		return m_assm.getInputBlockSize();
	}

	protected int getOutputBlockSize() {

		return m_assm.getOutputBlockSize();
	}

	protected byte[] signRSA(byte[] input) throws USCryptoException {
		byte[] baResult = null;

		try {
			// 가. 설정한 모드에 다라서 해당 padding에 따라서 formatting 방법을 호출한다.
			if (sMode.equals("PSS")) {

				baResult = encodePSS(input);

			} else if (sMode.equals("PKCS1.5")) {

				baResult = encodeSignPKCS1_5(input);

			} else {

				throw new USCryptoException("This algorithm mode(" + sMode + ") is not supported.");

			}

			return processBlock(baResult, 0, baResult.length);

		} finally {

			if (baResult != null) {

				USCryptoFree.memory_free(baResult);
			}

		}
	}

	protected boolean verifyRSA(byte[] input, byte[] signValue) throws USCryptoException {
		boolean bVerifyState = false;
		// 가. 설정한 모드에 다라서 해당 padding에 따라서 formatting 방법을 호출한다.
		if (sMode.equals("PSS")) {

			bVerifyState = decodePSS(input, signValue);

		} else if (sMode.equals("PKCS1.5")) {

			bVerifyState = decodeSignPKCS1_5(input, signValue);

		} else {

			throw new USCryptoException("This algorithm mode(" + sMode + ") is not supported.");

		}

		return bVerifyState;

	}

	public BigInteger[] signDsa(byte[] input, int offset, int len) throws USCryptoException {
		BigInteger[] retval = null;

		try {
			if (input == null || len == 0) {
				throw new USCryptoException("input data is empty.");
			}

			retval = m_assm.signSignature(input, offset, len);

		} catch (USCryptoException e) {

			throw new USCryptoException("signDsa failed");

		} finally {
			// Clean up
			if (input != null) {

				USCryptoFree.memory_free(input);
			}
		}

		return retval;
	}

	public boolean verifyDsa(byte[] input, int offset, int len, BigInteger r, BigInteger s)
			throws USCryptoException {
		boolean retval = false;

		try {

			if (input == null || len == 0 || r == null || s == null) {
				throw new USCryptoException("input data is empty.");   
			}

			retval = m_assm.verifySignature(input, offset, len, r, s);

		} catch (USCryptoException e) {

			throw new USCryptoException("verifyDsa failed");
			 

		} finally {
			// Clean up
			if (input != null) {

				USCryptoFree.memory_free(input);
			}
			if (r != null) {

				r = null;
			}
			if (s != null) {

				s = null;
			}
		}

		return retval;
	}

}
// Share Method - End
