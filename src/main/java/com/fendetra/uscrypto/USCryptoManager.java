package com.fendetra.uscrypto;

import com.fendetra.uscrypto.asn1.ASN1;
import com.fendetra.uscrypto.asymm.USRSAPublicKey;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class USCryptoManager {

    // 모듈 상태 코드
    private static volatile int m_stateCode = USCryptoStatus.ServiceState;
    /**
     * In this class the flag is only ever set to true.
     */
    private static volatile boolean m_activeState = false;

    // 버전 관리 : 제품명
    private static final String m_product = "USCryptoJLib";
    private static final String m_version = "V1.0.0.0";

    // Message Digset : 1.2.840.113549.1.9.4
    private static final byte[] OID_MESSAGE_DIGEST =
        {(byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x09, (byte) 0x04};

    // rsassa-pss : 1.2.840.113549.1.1.10
    private static final byte[] OID_RSASSA_PSS =
        {(byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x01, (byte) 0x0a};

    /**
     * Construction resets the shared static state for every instance. It moves from
     * NON_APPROVED_MODE through SELFTEST_STATE to APPROVED_MODE, or to CRITICAL_ERROR when a
     * power-on self-test fails.
     */
    public USCryptoManager() {
        m_stateCode = USCryptoStatus.NON_APPROVED_MODE;
        m_activeState = true;

        doInitialization();
    }

    // 모듈상태체크
    public static int getStatus() {
        return m_stateCode;
    }

    public static boolean getActive() {
        return m_activeState;
    }

    // PowerOn Seltest
    private void doInitialization() {
        m_stateCode = USCryptoStatus.SELFTEST_STATE;

        // Both self-tests run while the state is SELFTEST_STATE; a failed known answer leaves the
        // module in CRITICAL_ERROR, where the front ends refuse to construct.
        USCryptoSelfTest selfTest = new USCryptoSelfTest();
        if (!selfTest.processSelfTest() || !selfTest.processSelfTest_RSAPSS()) {
            m_stateCode = USCryptoStatus.CRITICAL_ERROR;
            return;
        }

        // 검증대상 동작모드 상태로 전환한다.
        m_stateCode = USCryptoStatus.APPROVED_MODE;
        m_activeState = true;
    }

    /**
     * Only the state code changes; getActive stays true.
     */
    public void changeDisapprovalState() {
        m_stateCode = USCryptoStatus.NON_APPROVED_MODE;
    }

    private boolean integrityVerifyJar()   throws USCryptoException {

        // The path is relative to the working directory, giving ./USCryptoJLib_V1.0.0.0.jar.
        // Changing m_product or m_version changes the file looked for.
        String jarFilePath = "./" + m_product + "_" + m_version + ".jar";
        byte[]      jar_RSA = null;
        byte[]      jar_SF  = null;

        System.out.println("jarFilePath ::" + jarFilePath);

        try (JarFile jarfile = new JarFile(jarFilePath)) {
            Enumeration<JarEntry> enu    = jarfile.entries();
            String entryname = "";
            while (enu.hasMoreElements()) {
                JarEntry je = (JarEntry) enu.nextElement();
                entryname = je.getName();
                // A substring match is used, so any entry whose name contains ".RSA" or ".SF"
                // qualifies. When there are several, the last one read wins.
                if(entryname.contains(".RSA")) {
                    jar_RSA = readFileinJar(jarfile, entryname);
                } else if(entryname.contains(".SF")){
                    jar_SF = readFileinJar(jarfile, entryname);
                }
            }
            if(jar_RSA == null) {
                throw new USCryptoException("Fail to check integrity of jar.(PKCS#7)");
            }
            if(jar_SF == null) {
                throw new USCryptoException("Moulde is compromised with integrity");
            }

            // PKCS#7 (jar_RSA) 에서 필요 데이터 추출
            Pkcs7ParseResult parsed = parsePkcs7(jar_RSA);

            // X.509 Certificate 에서 Public Key 추출
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(parsed.certDer));

            // getEncoded(): SubjectPublicKeyInfo DER (SEQUENCE { SEQUENCE { OID, NULL }, BIT STRING })
            // 기존 publicKey_ASNDecoded()로 내부 RSAPublicKey 시퀀스 추출
            byte[] baP1Pubkey = publicKey_ASNDecoded(cert.getPublicKey().getEncoded());

            // RSA 공개키 생성
            USRSAPublicKey rsaPubKey = new USRSAPublicKey(baP1Pubkey);

            // RSA-PSS + SHA-256으로 서명 검증 (PKCS#7 signerInfos SignatureAlgorithm 파라미터 적용)
            USCrypto_Signature usSign = new USCrypto_Signature("RSA", "SHA256", "PSS");
            // The salt length comes from the PSS parameters, or is 32 when they do not give one.
            usSign.initWithSaltLen(true, rsaPubKey, parsed.saltLen);
            // The signature covers only the re-tagged authenticated attributes, not the SF file.
            // The SF file is bound indirectly, through the messageDigest attribute checked below.
            usSign.update(parsed.authAttrDer);
            if (!usSign.verify(parsed.signature)) {
                return false;
            }

            // SF 해시를 SHA-256으로 계산하여 messageDigest OCTET STRING 값과 비교
            USCrypto_HashAlgorithm oHash = new USCrypto_HashAlgorithm("SHA256");
            // Hashing the whole SF entry ties it to the signed attributes. The result must equal
            // the messageDigest value byte for byte.
            oHash.update(jar_SF);
            byte[] baHashedSF = oHash.digest();

            return USCryptoUtil.areByteEqual(parsed.messageDigest, baHashedSF);
        } catch(USCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new USCryptoException("Fail to check integrity of jar.(PKCS#7)");
        }
    }

    private static class Pkcs7ParseResult {
        byte[] certDer;       // DER-encoded X.509 certificate
        byte[] authAttrDer;   // DER TLV (0x31 SET OF) - re-tagged for signature verification
        byte[] signature;     // signature value (octet string content)
        byte[] messageDigest; // SHA-256 hash extracted from messageDigest authenticatedAttribute
        int    saltLen;       // salt length from RSASSA-PSS parameters (default 32)
    }

    // PKCS#7 DER 구조 파싱
    // 구조: ContentInfo → [0] SignedData → signerInfos[0] → authenticatedAttributes
    private Pkcs7ParseResult parsePkcs7(byte[] der) throws USCryptoException {

        Pkcs7ParseResult result = new Pkcs7ParseResult();
        // The default is kept when the algorithm is not PSS, or when the parameters or the [2]
        // field are absent.
        result.saltLen = 32; // 기본값 (SHA-256)

        int pos = 0;

        // ContentInfo: SEQUENCE
        pos = skipTag(der, pos, 0x30);
        // Outer lengths are read but not used, because the fields are walked in order and only the
        // position advances.
        readLength(der, pos);
        pos += lengthBytes(der, pos); // length bytes 건너뜀
        // contentType OID: 1.2.840.113549.1.7.2 (id-signedData)
        pos = skipTlv(der, pos);

        // [0] EXPLICIT SignedData
        pos = skipTag(der, pos, 0xa0);
        readLength(der, pos);
        pos += lengthBytes(der, pos);

        // SignedData: SEQUENCE
        pos = skipTag(der, pos, 0x30);
        readLength(der, pos);
        pos += lengthBytes(der, pos);

        // version: INTEGER
        pos = skipTlv(der, pos);

        // digestAlgorithms: SET
        pos = skipTlv(der, pos);

        // encapContentInfo: SEQUENCE (SF 본문은 jar_SF로 직접 읽으므로 건너뜀)
        pos = skipTlv(der, pos);

        // certificates: [0] IMPLICIT (선택적, 여러 개 가능)
        List<byte[]> certList = new ArrayList<>();
        // With no certificates block, certBlockEnd stays at pos and certList stays empty.
        int certBlockEnd = pos;
        if ((der[pos] & 0xFF) == 0xa0) {   // [0] IMPLICIT certificates
            pos = skipTag(der, pos, 0xa0);
            int certBlockLen = readLength(der, pos);
            pos += lengthBytes(der, pos);
            certBlockEnd = pos + certBlockLen;
            // The loop stops at the block end or at the first entry that is not a SEQUENCE.
            while (pos < certBlockEnd && (der[pos] & 0xFF) == 0x30) {
                byte[] oneCert = extractTlv(der, pos);
                certList.add(oneCert);
                pos = skipTlv(der, pos);
            }
        }

        // signerInfos: SET
        pos = skipTag(der, pos, 0x31);
        readLength(der, pos);
        pos += lengthBytes(der, pos);

        // SignerInfo: SEQUENCE
        pos = skipTag(der, pos, 0x30);
        readLength(der, pos);
        pos += lengthBytes(der, pos);

        // version: INTEGER
        pos = skipTlv(der, pos);

        // signeriIdentifier: SEQUENCE (issuerAndSerialNumber)
        // → signerInfos에서 issuer(Name DER TLV), serialNumber 값 저장
        byte[] issuerAndSerialDer = extractTlv(der, pos); // issuerAndSerialNumber SEQUENCE 전체
        pos = skipTlv(der, pos);

        // issuerAndSerialDer 내부: SEQUENCE { issuer(Name TLV), serialNumber }
        byte[] signerIssuerDer = null;
        byte[] signerSerialDer = null;
        int innerPos = 0;
        innerPos = skipTag(issuerAndSerialDer, innerPos, 0x30); // 내부 SEQUENCE
        readLength(issuerAndSerialDer, innerPos);
        innerPos += lengthBytes(issuerAndSerialDer, innerPos);
        signerIssuerDer = extractTlv(issuerAndSerialDer, innerPos); // issuer (Name)
        innerPos = skipTlv(issuerAndSerialDer, innerPos);
        signerSerialDer = extractTlv(issuerAndSerialDer, innerPos); // serialNumber
        // 인증서 선택: 목록에서 issuer+serial이 일치하는 것 우선, 없으면 첫 번째 사용
        result.certDer = certList.isEmpty() ? null : certList.get(0);
        for (byte[] certDer : certList) {
            try {
                byte[] certIssuer = extractCertIssuer(certDer);
                byte[] certSerial = extractCertSerial(certDer);
                // The comparison is on whole TLVs (tag, length and value), so the encodings must
                // match exactly, not just the values.
                if (java.util.Arrays.equals(certIssuer, signerIssuerDer)
                        && java.util.Arrays.equals(certSerial, signerSerialDer)) {
                    result.certDer = certDer;
                    break;
                }
            } catch (USCryptoException ignored) {
                // 파싱 실패한 인증서는 건너뜀
            }
        }

        // digestAlgorithm: SEQUENCE
        pos = skipTlv(der, pos);

        // signedAttrs / authenticatedAttributes: [0] IMPLICIT SET OF
        if ((der[pos] & 0xFF) == 0xa0) {
            // The attributes are optional. When they are absent, authAttrDer and messageDigest
            // stay null.
            pos = skipTag(der, pos, 0xa0);
            int authLen = readLength(der, pos);
            pos += lengthBytes(der, pos);

            byte[] authContent = new byte[authLen];
            System.arraycopy(der, pos, authContent, 0, authLen);
            // CMS signs the attributes as a DER SET OF (tag 0x31), but they are stored under the
            // implicit [0] tag, so the tag is swapped back before hashing. Passing the raw [0]
            // form would make every valid signature fail.
            result.authAttrDer = encodeTlv(0x31, authContent); // [0] IMPLICIT → SET OF (0x31)
            result.messageDigest = extractMessageDigest(authContent);

            pos += authLen;
        }

        // signatureAlgorithm: SEQUENCE { OID rsassa-pss, parameters(optional) }
        if ((der[pos] & 0xFF) == 0x30) {
            int sigAlgStart = pos;
            pos = skipTag(der, pos, 0x30);
            int sigAlgLen = readLength(der, pos);
            pos += lengthBytes(der, pos);
            int sigAlgEnd = pos + sigAlgLen;
            if ((der[pos] & 0xFF) == 0x06) { // OID
                pos = skipTag(der, pos, 0x06);
                int oidLen = readLength(der, pos);
                pos += lengthBytes(der, pos);

                // Only the OID content bytes are compared; the tag and length were already
                // consumed.
                boolean isPss = (oidLen == OID_RSASSA_PSS.length);
                if (isPss) {
                    for (int i = 0; i < oidLen; i++) {
                        if (der[pos + i] != OID_RSASSA_PSS[i]) {
                            isPss = false;
                            break;
                        }
                    }
                }
                pos += oidLen;

                // RSASSA-PSS parameters: RSASSA-PSS-params SEQUENCE
                // 구조:
                //   [0] EXPLICIT SHA-256 (hashAlgorithm)
                //   [1] EXPLICIT MGF    (maskGenAlgorithm)
                //   [2] EXPLICIT INTEGER saltLength
                //   [3] EXPLICIT INTEGER trailerField
                if (isPss && pos < sigAlgEnd && (der[pos] & 0xFF) == 0x30) {
                    pos = skipTag(der, pos, 0x30);
                    int pssParamLen = readLength(der, pos);
                    pos += lengthBytes(der, pos);
                    int pssParamEnd = pos + pssParamLen;

                    // [0] hashAlgorithm skip
                    if (pos < pssParamEnd && (der[pos] & 0xFF) == 0xa0) pos = skipTlv(der, pos);
                    // [1] maskGenAlgorithm skip
                    if (pos < pssParamEnd && (der[pos] & 0xFF) == 0xa1) pos = skipTlv(der, pos);
                    // [2] saltLength
                    if (pos < pssParamEnd && (der[pos] & 0xFF) == 0xa2) {
                        // The explicit [2] wrapper holds an INTEGER, so two headers are skipped
                        // before the value.
                        pos = skipTag(der, pos, 0xa2);
                        readLength(der, pos); // explicit wrapper length
                        pos += lengthBytes(der, pos);
                        pos = skipTag(der, pos, 0x02); // INTEGER
                        int saltLenBytes = readLength(der, pos);
                        pos += lengthBytes(der, pos);
                        int saltLen = 0;
                        // The INTEGER content is read big-endian, so the bytes 0x00 0x20 give 32.
                        for (int i = 0; i < saltLenBytes; i++) {
                            saltLen = (saltLen << 8) | (der[pos + i] & 0xFF);
                        }
                        result.saltLen = saltLen;
                    }
                }
            }
            // This resyncs to the end of the AlgorithmIdentifier however far the parameter parsing
            // got, so a skipped trailerField or absent parameters still leave pos on the
            // signature.
            pos = sigAlgEnd; // SEQUENCE 전체 건너뜀 (파라미터가 파싱 도중 중단된 경우 보완)
        }

        // signature: OCTET STRING (contents only → used for RSA.verify)
        pos = skipTag(der, pos, 0x04);
        // Only the content bytes are kept, without the tag or length, which is the form the
        // verifier takes.
        int sigLen = readLength(der, pos);
        pos += lengthBytes(der, pos);
        result.signature = new byte[sigLen];
        System.arraycopy(der, pos, result.signature, 0, sigLen);

        return result;
    }

    // X.509 Certificate DER에서 issuer Name TLV 추출
    // Certificate SEQUENCE { tbsCertificate SEQUENCE { [0] version, serialNumber, signature, issuer, ... } }
    private byte[] extractCertIssuer(byte[] certDer) throws USCryptoException {
        int pos = 0;
        pos = skipTag(certDer, pos, 0x30); // Certificate
        readLength(certDer, pos);
        pos += lengthBytes(certDer, pos);
        pos = skipTag(certDer, pos, 0x30); // tbsCertificate
        readLength(certDer, pos);
        pos += lengthBytes(certDer, pos);
        // [0] version (optional, context tag 0xa0)
        if ((certDer[pos] & 0xFF) == 0xa0) pos = skipTlv(certDer, pos);
        pos = skipTlv(certDer, pos); // serialNumber
        pos = skipTlv(certDer, pos); // signature (algorithm)
        // The issuer follows serialNumber and the signature AlgorithmIdentifier in tbsCertificate.
        return extractTlv(certDer, pos); // issuer (Name SEQUENCE)
    }

    // X.509 Certificate DER에서 serialNumber INTEGER TLV 추출
    private byte[] extractCertSerial(byte[] certDer) throws USCryptoException {
        int pos = 0;
        pos = skipTag(certDer, pos, 0x30); // Certificate
        readLength(certDer, pos);
        pos += lengthBytes(certDer, pos);
        pos = skipTag(certDer, pos, 0x30); // tbsCertificate
        readLength(certDer, pos);
        pos += lengthBytes(certDer, pos);
        if ((certDer[pos] & 0xFF) == 0xa0) pos = skipTlv(certDer, pos); // [0] version
        return extractTlv(certDer, pos); // serialNumber
    }

    // authenticatedAttributes SET OF Attribute 에서
    // OID 1.2.840.113549.1.9.4 (messageDigest) 의 OCTET STRING 값 추출
    private byte[] extractMessageDigest(byte[] authContent) throws USCryptoException {

        int pos = 0;
        // Each Attribute is a SEQUENCE. Attributes that do not match are skipped whole by jumping
        // to seqEnd.
        while (pos < authContent.length && (authContent[pos] & 0xFF) == 0x30) {
            // SEQUENCE: { OID, SET { OCTET STRING } }
            pos = skipTag(authContent, pos, 0x30);
            int seqLen = readLength(authContent, pos);
            pos += lengthBytes(authContent, pos);
            int seqEnd = pos + seqLen;

            if (pos < seqEnd && (authContent[pos] & 0xFF) == 0x06) { // OID
                pos = skipTag(authContent, pos, 0x06);
                int oidLen = readLength(authContent, pos);
                pos += lengthBytes(authContent, pos);

                if (oidLen == OID_MESSAGE_DIGEST.length) {
                    boolean match = true;
                    for (int i = 0; i < oidLen; i++) {
                        if (authContent[pos + i] != OID_MESSAGE_DIGEST[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        // Only the first value in the attribute's SET is used.
                        pos += oidLen; // OID 건너뜀

                        // SET { OCTET STRING };
                        pos = skipTag(authContent, pos, 0x31); // SET
                        readLength(authContent, pos);
                        pos += lengthBytes(authContent, pos);

                        pos = skipTag(authContent, pos, 0x04); // OCTET STRING
                        int mdLen = readLength(authContent, pos);
                        pos += lengthBytes(authContent, pos);

                        byte[] md = new byte[mdLen];
                        System.arraycopy(authContent, pos, md, 0, mdLen);
                        return md;
                    }
                }
            }
            pos = seqEnd;
        }

        // This is reached when no attribute carries the messageDigest OID.
        throw new USCryptoException("ASN.1 Decode Failed: MessageDigest not found");
    }


    /**
     * Returns the index of the length field. A wrong tag throws instead of searching further.
     */
    private int skipTag(byte[] der, int pos, int expectedTag) throws USCryptoException {
        if ((der[pos] & 0xFF) != (expectedTag & 0xFF)) {
            throw new USCryptoException("ASN.1 tag mismatch: expected 0x"
                + Integer.toHexString(expectedTag & 0xFF)
                + " got 0x" + Integer.toHexString(der[pos] & 0xFF));
        }
        return pos + 1; // skip tag byte
    }


    /**
     * Assumes a single-byte tag and returns the index just past the value.
     */
    private int skipTlv(byte[] der, int pos) throws USCryptoException {
        pos++; // tag
        int len = readLength(der, pos);
        pos += lengthBytes(der, pos);
        return pos + len; // value
    }


    /**
     * Returns a copy of the full TLV. A tag of 0x02 with length 0x03 yields 5 bytes.
     */
    private byte[] extractTlv(byte[] der, int pos) throws USCryptoException {
        int startPos = pos;
        pos++; // tag
        int len = readLength(der, pos);
        int lenBytes = lengthBytes(der, pos);
        pos += lenBytes;

        byte[] tlv = new byte[1 + lenBytes + len];
        System.arraycopy(der, startPos, tlv, 0, tlv.length);
        return tlv;
    }


    /**
     * Length is encoded short below 0x80, with 0x81 below 0x100, otherwise with 0x82. A 300-byte
     * value gets the header tag 0x82 0x01 0x2C.
     */
    private byte[] encodeTlv(int tag, byte[] value) {
        int len = value.length;
        byte[] lenEnc;
        if (len < 0x80) {
            lenEnc = new byte[]{(byte) len};
        } else if (len < 0x100) {
            lenEnc = new byte[]{(byte) 0x81, (byte) len};
        } else {
            lenEnc = new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) (len & 0xFF)};
        }
        byte[] result = new byte[1 + lenEnc.length + len];
        result[0] = (byte) tag;
        System.arraycopy(lenEnc, 0, result, 1, lenEnc.length);
        System.arraycopy(value, 0, result, 1 + lenEnc.length, len);
        return result;
    }


    /**
     * Reads the short form and the 0x81/0x82 long forms. For example, 0x81 0xC8 gives 200, and
     * 0x82 0x01 0x2C gives 300.
     */
    private int readLength(byte[] der, int pos) {
        int first = der[pos] & 0xFF;
        if (first < 0x80) return first;
        if (first == 0x81) return der[pos + 1] & 0xFF;
        if (first == 0x82) return ((der[pos + 1] & 0xFF) << 8) | (der[pos + 2] & 0xFF);
        return 0;
    }

    // length 필드 자체가 차지하는 바이트 수 (1, 2, 또는 3)
    private int lengthBytes(byte[] der, int pos) {
        int first = der[pos] & 0xFF;
        if (first < 0x80) return 1;
        if (first == 0x81) return 2;
        if (first == 0x82) return 3;
        return 1;
    }


    private byte[] readFileinJar(JarFile jarfile, String entryName) throws USCryptoException {
        try {
            JarEntry bundle = jarfile.getJarEntry(entryName);
            InputStream is = jarfile.getInputStream(bundle);
            byte[] baData = new byte[is.available()];
            int nRead = is.read(baData);
            is.close();
            if(nRead < -1) {
                throw new USCryptoException("Moulde is compromised with integrity.");
            }
            return baData;
        } catch (IOException e) {
            throw new USCryptoException(e.getMessage());
        }
    }


    private byte[] publicKey_ASNDecoded(byte[] bytes) throws USCryptoException {
        // An empty input or an empty decode result at either step raises the same exception.
        if(bytes == null || bytes.length == 0) {
            throw new USCryptoException("ASN.1 Decode Faild : signInfo");
        }
        int[] cnt= new int[1];
        byte[] signInfo = ASN1.asnDecode(bytes, cnt);
        if(signInfo == null || signInfo.length == 0) {
            throw new USCryptoException("ASN.1 Decode Faild : signInfo");
        }

        // The second decode runs on the first result, starting from the index placed in cnt[0].
        cnt[0] = 15;
        signInfo = ASN1.asnDecode(signInfo, cnt);
        if(signInfo == null || signInfo.length == 0) {
            throw new USCryptoException("ASN.1 Decode Faild : signInfo");
        }

        return signInfo;
    }

}
