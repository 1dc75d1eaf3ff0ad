package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.ECDSAKeyParm;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.PublicKey;

/*
 ******************************************************************************************
 * ECDSA (Elliptic Curve Digital Signature Algorithm ) 에 대한 PublicKey 를 구현한 Class<br>
 * Public Key의 형태는 X.509 이며, OID ECPublicKey 를 사용 <br>
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *     algorithm         AlgorithmIdentifier {
 *                           id-ecPublicKey (1.2.840.10045.2.1),
 *                           namedCurve     (1.2.840.10045.3.1.7, prime256v1) },
 *     subjectPublicKey  BIT STRING }
 *
 * The public key is encoded in a BIT STRING. The first octet has the value 0x04,
 * which indicates the non-compressed form, followed by the x and y coordinates.
 * </pre>
 ******************************************************************************************
 */
public class USECDSAPublicKey extends ECDSAKeyParm implements PublicKey

{
    // --------------------------------------------------------------------------------- //
    // CONST FIELD DEFINITION
    // --------------------------------------------------------------------------------- //

    private static final long serialVersionUID = -3552511011039168675L;


    // --------------------------------------------------------------------------------- //
    // FIELD DEFINITION
    // --------------------------------------------------------------------------------- //
    /**
     * ECDSA Public Key 를 가지고 있는 객체
     */
    private ECDHParameters.ECPoint m_Q;


    // --------------------------------------------------------------------------------- //
    // CONSTRUCTOR
    // --------------------------------------------------------------------------------- //
    /**
     * <pre>
     * 빈 ECDSA Public Key 객체를 생성하고 알고리즘 코드를 설정한다.
     * </pre>
     */
    public USECDSAPublicKey()
    {
        super();
        // Code 25 is set by every constructor of this class. The no-argument form leaves m_Q null,
        // so getEncoded throws until setQ or setECDSAPublicKey supplies a point.
        super.setAlgCode(25);
    }

    /**
     * <pre>
     * 입력받은 ECPoint 와 Parameter 값으로 USECDSAPublicKey 객체를 생성한다.
     * </pre>
     *
     * @param Q             - ECDSA Public Key 의 X, Y 가 있는 값이다.
     * @param domainParams  - ECDSA Pulbic Key 를 위한 parameter 값이다.
     */
    public USECDSAPublicKey(ECDHParameters.ECPoint Q, ECDHParameters domainParams)
    {
        // Q and domainParams are stored as given. The point is not checked against the curve in
        // domainParams.
        m_Q = Q;
        this.domainParams = domainParams;
        super.setAlgCode(25);
    }

    /**
     * <pre>
     * 입력받은 Public Key 의 x, y 값과 Parameter 값으로 USECDSAPublicKey 객체를 생성한다.
     * </pre>
     *
     * @param X             - ECDSA Public Key 의 'x' 값이다.
     * @param Y             - ECDSA Public Key 의 'y' 값이다.
     * @param domainParams  - ECDSA Pulbic Key 를 위한 parameter 값이다.
     */
    public USECDSAPublicKey(BigInteger X, BigInteger Y, ECDHParameters domainParams)
    {
        // X and Y become field elements over the curve's prime p. domainParams must not be null,
        // since its curve is read before anything is stored.
        m_Q = new ECDHParameters.ECPoint(domainParams.curve, new ECDHParameters.ECFieldElement(domainParams.curve.getP(), X), new ECDHParameters.ECFieldElement(domainParams.curve.getP(), Y));

        super.domainParams = domainParams;

        super.setAlgCode(25);
    }

    /**
     * <pre>
     * ECDSA Public Key 를 Parsing 하는 생성자
     * </pre>
     * <p>
     * <pre>
     * 입력받은 ECDSA Public Key 를 ASN1 Parsing 해서 X,Y 값을 추출하고
     * 기본 ECParameter 값과 함께 USECDSAPublicKey 객체를 생성한다.
     * </pre>
     *
     * @param baPublickey - 입력 받은 Encoded 된 Public Key 값이다.
     * @throws USCryptoException
     */
    public USECDSAPublicKey(byte[] baPublickey) throws USCryptoException
    {
        byte[] PublickeyInfo_byte = null;
        byte[] pointBytes = null;
        int[] cnt = new int[1];

        if(baPublickey == null) {
            throw new USCryptoException("ECDSA Publickey is empty.");
        }

        // asnDecode reads at cnt[0] and advances it past the element it returns. That is why cnt
        // is reset to 0 before reading inside the decoded content.
        PublickeyInfo_byte = this.asnDecode(baPublickey, cnt);
        if(PublickeyInfo_byte == null || PublickeyInfo_byte.length == 0)
        {
            throw new USCryptoException("ECDSA Publickey ASN.1 Decode Failed - PublickeyInfo is empty.");
        }

        cnt[0] =0;
        this.asnDecode(PublickeyInfo_byte, cnt);    // AlgorithmIdentifier
        pointBytes = this.asnDecode(PublickeyInfo_byte, cnt);
        if(pointBytes == null || pointBytes.length == 0)
        {
            throw new USCryptoException("ECDSA Publickey ASN.1 Decode Failed - pointBytes is empty.");
        }

        // After the 0x04 prefix the bytes are split into two equal halves, x first and y second.
        // For 65 bytes that is 32 for x and 32 for y.
        byte[] xEnc = new byte[(pointBytes.length - 1) /2];
        byte[] yEnc = new byte[(pointBytes.length - 1) /2];

        try{
            // The key always takes the default ECDHParameters. Coordinates are read as unsigned
            // big-endian, so a leading 0x80 byte still gives a positive value.
            domainParams = new ECDHParameters();
            USCryptoUtil.USArrayCopy(pointBytes, 1, xEnc, 0, xEnc.length);
            USCryptoUtil.USArrayCopy(pointBytes, 1 + xEnc.length, yEnc, 0, yEnc.length);

            m_Q = new ECDHParameters.ECPoint(domainParams.curve,
                    new ECDHParameters.ECFieldElement(domainParams.curve.getP(), new BigInteger(1,xEnc)),   // unsigned
                    new ECDHParameters.ECFieldElement(domainParams.curve.getP(), new BigInteger(1,yEnc)));  // unsigned
            if(m_Q == null)
            {
                throw new USCryptoException("ECDSA PublicKey ECPoint 'Q' is empty");
            }
            super.setAlgCode(25);
        }finally
        {
            // Every buffer but the caller's baPublickey goes to memory_free whether parsing
            // succeeds or throws.
            USCryptoFree.memory_free(pointBytes);
            USCryptoFree.memory_free(PublickeyInfo_byte);
            USCryptoFree.memory_free(cnt);
            USCryptoFree.memory_free(xEnc);
            USCryptoFree.memory_free(yEnc);
        }
    }

    /**
     * <pre>
     * x, y Value Setting
     * </pre>
     *
     * @param baX - unsigned big-endian 'x' value
     * @param baY - unsigned big-endian 'y' value
     */
    public USECDSAPublicKey(byte[] baX, byte[] baY) throws USCryptoException
    {
        try{
            // Uses the default ECDHParameters. baX and baY are unsigned big-endian x and y, and
            // both caller arrays are passed to memory_free afterwards.
            domainParams = new ECDHParameters();

            this.m_Q = new ECDHParameters.ECPoint(domainParams.curve,
                    new ECDHParameters.ECFieldElement(domainParams.curve.getP(), new BigInteger(1,baX)),   // unsigned
                    new ECDHParameters.ECFieldElement(domainParams.curve.getP(), new BigInteger(1,baY)));  // unsigned
            if(m_Q == null)
            {
                throw new USCryptoException("ECDSA PublicKey KeyParameter 'q' is empty");
            }
            super.setAlgCode(25);
        }finally
        {
            USCryptoFree.memory_free(baX);
            USCryptoFree.memory_free(baY);
        }
    }


    // --------------------------------------------------------------------------------- //
    // PUBLIC METHOD DEFINITION
    // --------------------------------------------------------------------------------- //
    /**
     * <pre>
     * ECDSA Public Key Setting
     * </pre>
     *
     * @param Q    - ECDSA 의 Public Key 값 X, Y 가 있는 값이다.
     * @param domainParams  - ECDSA 의 Parameter 값이다.
     */
    public void setECDSAPublicKey(ECDHParameters.ECPoint Q, ECDHParameters domainParams)
    {
        // No check is made that Q lies on the curve of domainParams.
        this.m_Q = Q;      /* Public Key    */

        super.domainParams = domainParams;
    }

    /**
     * <pre>
     * ECDSA Public Key Setting
     * </pre>
     *
     * @param X             - ECDSA Public Key 의 'x' 값이다.
     * @param Y             - ECDSA Public Key 의 'y' 값이다.
     * @param domainParams  - ECDSA Pulbic Key 를 위한 parameter 값이다.
     */
    public void setECDSAPublicKey(BigInteger X, BigInteger Y, ECDHParameters domainParams)
    {
        ECDHParameters.ECPoint Q = new ECDHParameters.ECPoint(domainParams.getCurve(),
                new ECDHParameters.ECFieldElement(domainParams.curve.getP(), X),
                new ECDHParameters.ECFieldElement(domainParams.curve.getP(), Y));
        this.m_Q = Q;      /* Public Key    */

        super.domainParams = domainParams;
    }

    public void setQ(ECDHParameters.ECPoint Q) {
        this.m_Q = Q;
    }

    /**
     * Returns the held point itself, not a copy.
     */
    public ECDHParameters.ECPoint getQ() {
        return this.m_Q;
    }

    /**
     * USECDSAPublicKey 객체 소멸자
     */
    @Override
    public void finalize() {
        super.finalize();
        m_Q = null;
    }

    /**
     * 알고리즘 정보값 Return<br>
     * 'ECDSA' 값을 Return
     *
     * @return java.lang.String 'ECDSA' 값
     */
    @Override
    public String getAlgorithm() {
        return "ECDSA";
    }

    /**
     * X.509 값 Return<br>
     * 'X.509' 값을 Return
     *
     * @return java.lang.String - 'X.509' 값
     */
    @Override
    public String getFormat() {
        return "X.509";
    }

    /**
     * Object to String
     *
     * @return String of USECDSAPublicKey Info
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String newLine = System.getProperty("line.separator");

        buf.append("ECDSA Public Key" + newLine);
        // Prints the full encoded SubjectPublicKeyInfo in hex, not the bare point, so this depends
        // on getEncoded succeeding.
        buf.append("              Q : " + USCryptoUtil.byte2Hex(this.getEncoded()) + newLine);

        return buf.toString();
    }

    /**
     * 인코딩 된 Public Key  값 Return<br>
     *
     * @return byte[] - encoded 된 Public Key Value 값
     */
    @Override
    public byte[] getEncoded() {
        byte[] retval = null;

        try {
            // Encoding failures are printed and null is returned instead of thrown, so callers
            // must check for null. A null m_Q raises NullPointerException, which is not caught
            // here.
            retval = ecdsaPublickeyInfoAsnEncoded();
        } catch(USCryptoException e) {
            e.printStackTrace();
        }

        return retval;
    }

    public byte[] ecdsaPublickeyInfoAsnEncoded() throws USCryptoException
    {
        byte[] baAlgoIDValue = null;                    // 암호 알고리즘 ID 값을 가진다.
        byte[] baAlgo = null;                           // 암호 알고리즘 정보를 가진다.
        byte[] baECParam = null;                        // EC Domain Parameter Publickey byte[]
        byte[] baAlgoID = null;                         // 암호 알고리즘 ID 값을 가진다.
        byte[] baECPoint = null;                        // ECPoint value of X, Y
        byte[] baSubjectPublicKey = null;               // SubjectPublicKey byte[]
        byte[] baSubjectPublicKeyInfoValue = null;      // SubjectPublicKeyInfo value
        byte[] retval = null;
        try
        {
            byte[] pointBytes = m_Q.getUnCompressedBytesFromECPoint();
            if(pointBytes == null || pointBytes.length == 0) {
                throw new USCryptoException("ECDSA Publickey ASN.1 Encode Failed : Q is empty");
            }

            // 0x04 marks the uncompressed form ahead of x then y. For a 64-byte x||y this gives 65
            // bytes.
            baECPoint = new byte[pointBytes.length + 1];
            baECPoint[0] = 0x04;
            USCryptoUtil.USArrayCopy(pointBytes, 0, baECPoint, 1, pointBytes.length);
            if(baECPoint == null || baECPoint.length == 0) {
                throw new USCryptoException("ECDSA Publickey ASN.1 Encode Failed : ECPoint is empty");
            }

            // The algorithm identifier is always id-ecPublicKey with the prime256v1 OID, whatever
            // curve domainParams holds.
            baAlgo = objectIdentifierEncode("1.2.840.10045.2.1");
            if(baAlgo == null || baAlgo.length == 0) {
                throw new USCryptoException("ECDSA Publickey ASN.1 Encode Failed : EC Algorithm is empty");
            }

            baECParam = objectIdentifierEncode("1.2.840.10045.3.1.7");
            if(baECParam == null || baECParam.length == 0) {
                throw new USCryptoException("ECDSA Publickey ASN.1 Encode Failed : EC Param is empty");
            }

            baAlgoIDValue = new byte[baAlgo.length + baECParam.length];
            USCryptoUtil.USArrayCopy(baAlgo, 0, baAlgoIDValue, 0, baAlgo.length);
            USCryptoUtil.USArrayCopy(baECParam, 0, baAlgoIDValue, baAlgo.length, baECParam.length);
            // Tag 48 (0x30) is SEQUENCE: AlgorithmIdentifier ::= SEQUENCE { algorithm OID, curve
            // OID }.
            baAlgoID = asnEncode(48, baAlgoIDValue);

            // BIT STRING with 0 unused bits, since the point is whole bytes.
            baSubjectPublicKey = bitStringEncode((byte)0, baECPoint);
            if(baSubjectPublicKey == null || baSubjectPublicKey.length == 0) {
                throw new USCryptoException("ECDSA Publickey ASN.1 Encode Failed : SubjectPublicKey is empty");
            }

            baSubjectPublicKeyInfoValue = new byte[baAlgoID.length + baSubjectPublicKey.length];
            USCryptoUtil.USArrayCopy(baAlgoID, 0, baSubjectPublicKeyInfoValue, 0, baAlgoID.length);
            USCryptoUtil.USArrayCopy(baSubjectPublicKey, 0, baSubjectPublicKeyInfoValue, baAlgoID.length, baSubjectPublicKey.length);

            // Outer SEQUENCE holds the AlgorithmIdentifier followed by the BIT STRING, in that
            // order.
            retval = asnEncode(48, baSubjectPublicKeyInfoValue);
            if(retval == null || retval.length == 0) {
                throw new USCryptoException("ECDSA Publickey ASN.1 Encode Failed : encoded public key is empty." );
            }
            return retval;
        }finally
        {
            // Only the intermediate concatenation is freed here. retval is handed to the caller.
            USCryptoFree.memory_free(baSubjectPublicKeyInfoValue);
        }
    }
}
