package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.KCDSAKeyParm;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.PublicKey;

/*
 ******************************************************************************************
 * KCDSA 에 대한 PublicKey 를 구현한 Class<br>
 * Public Key의 형태는 X.509 이다. <br>
 * The parameters field is KCDSAKeyParameters as defined: <br>
 * &nbsp; KCDSAKeyParameters ::= { p INTEGER, q INTEGER, g INTEGER }<br>
 * The fields p, q, and g are the parameters used to generate the public key.<br>
 * KCDSA sign/verify 할때 p, q, g 값을 이용할 수 있도록 내부적으로 객체를 생성한다.<br>
 * KCDSAPublicKey 의 Encoded 방식은 다음과 같다. <br>
 * <pre>
 * SEQUENCE {
 *     KCDSA Key Parameters - p,q,g
 *     PublicKey(BITSTRING) { INTEGER y } }
 * </pre>
 ******************************************************************************************
 */
public class USKCDSAPublicKey extends KCDSAKeyParm implements PublicKey

{
    // --------------------------------------------------------------------------------- //
    // CONST FIELD DEFINITION
    // --------------------------------------------------------------------------------- //

    private static final long serialVersionUID = -3552511011039168675L;


    // --------------------------------------------------------------------------------- //
    // FIELD DEFINITION
    // --------------------------------------------------------------------------------- //
    /**
     * Public Key 를 가지고 있는 객체
     */
    private BigInteger m_y;


    // --------------------------------------------------------------------------------- //
    // CONSTRUCTOR
    // --------------------------------------------------------------------------------- //
    /**
     * <pre>
     * 빈 KCDSA Public Key 객체를 생성하고 알고리즘 코드를 설정한다.
     * </pre>
     */
    public USKCDSAPublicKey()
    {
        /**
         * KCDSAKeyParm
         */
        super();
        // Code 9 is set by every constructor here. The no-argument form leaves m_y null until
        // setKCDSAPublicKey is called.
        super.setAlgCode(9);
    }

    /**
     * <pre>
     * 입력받은 Public Key 값과 KCDSA Parameter 값으로 USKCDSAPublicKey 객체를 생성한다.
     * </pre>
     *
     * @param Y             - KCDSA Public Key value 값이다.
     * @param P               - KCDSA p Value
     * @param Q               - KCDSA q Value
     * @param G               - KCDSA g Value
     */
    public USKCDSAPublicKey(BigInteger Y, BigInteger P, BigInteger Q, BigInteger G)
    {
        /* KCDSAKeyParm */
        super(P, Q, G);
        // Y is stored as given. Nothing checks it against p, q or g.
        m_y = Y;
        super.setAlgCode(9);
    }

    /**
     * <pre>
     * KCDSA Public Key 를 Parsing 하는 생성자
     * </pre>
     * <p>
     * <pre>
     * 입력받은 KCDSA Public Key 를 ASN1 Parsing 해서 p, q, g, Y 값을 추출하고
     * USKCDSAPublicKey 객체를 생성한다.
     * </pre>
     *
     * @param baPublickey - 입력 받은 Encoded 된 Public Key 값이다.
     * @throws USCryptoException
     *   <li> baPublicKey is empty
     *   <li> ASN.1 decoding failed
     *   <li> y is empty
     */
    public USKCDSAPublicKey(byte[] baPublickey) throws USCryptoException
    {
        byte[] PublickeyInfo_byte = null;
        byte[] BitString_y = null;
        int[] cnt = null;
        int[] cnt_temp = null;
        byte[] keyparm = null;

        // A null input is rejected before the try block.
        if(baPublickey == null) {
            throw new USCryptoException("KCDSA Publickey is empty.");
        }

        try{
            cnt = new int[1];
            cnt_temp = new int[1];

            // Layout read here is SEQUENCE { SEQUENCE { p, q, g }, BIT STRING { INTEGER y } }.
            // asnDecode reads at cnt[0] and advances it past the element it returns.
            PublickeyInfo_byte = this.asnDecode(baPublickey, cnt);
            // Decoding PublickeyInfo
            if(PublickeyInfo_byte == null || PublickeyInfo_byte.length == 0)
            {
                throw new USCryptoException("KCDSA Publickey ASN.1 Decode Failed - PublickeyInfo is empty.");
            }

            cnt[0] = 0;
            keyparm = this.asnDecode(PublickeyInfo_byte, cnt);
            // Decoding Key Parameter p,q,g
            if(keyparm == null)
            {
                throw new USCryptoException("KCDSA PrivateKey ASN.1 Decoded KeyParameter empty");
            }

            // Position after the key parameters, where the public key value starts
            cnt_temp[0] = cnt[0];

            // Restart at 0 to read p, q, g inside the parameter SEQUENCE.
            cnt[0] =0;
            // Values are signed two's complement, matching toByteArray in the encoder, and must
            // come in the order p, q, g.
            this.m_p = new BigInteger(this.asnDecode(keyparm, cnt));
            if(m_p == null)
            {
                throw new USCryptoException("KCDSA PublicKey ASN.1 Decoded KeyParameter 'p' is empty");
            }

            this.m_q = new BigInteger(this.asnDecode(keyparm, cnt));
            if(m_q == null)
            {
                throw new USCryptoException("KCDSA PublicKey ASN.1 Decoded KeyParameter 'q' is empty");
            }

            this.m_g = new BigInteger(this.asnDecode(keyparm, cnt));
            if(m_g == null)
            {
                throw new USCryptoException("KCDSA PublicKey ASN.1 Decoded KeyParameter 'g' is empty");
            }

            // Decoding public key value y
            BitString_y = asnDecode(PublickeyInfo_byte, cnt_temp);
            if(BitString_y == null || BitString_y.length == 0)
            {
                throw new USCryptoException("KCDSA PublicKey ASN.1 Decoded public key 'y' is empty");
            }

            // Reads the INTEGER y from the start of the BIT STRING content.
            cnt[0] = 0;
            m_y = new BigInteger(this.asnDecode(BitString_y, cnt));
            if(m_y == null)
            {
                throw new USCryptoException("KCDSA PublicKey ASN.1 Decoded public key 'y' is empty");
            }
            super.setAlgCode(9);
        }finally
        {
            // The caller's encoded array is left as it was.
            USCryptoFree.memory_free(BitString_y);
        }
    }


    // --------------------------------------------------------------------------------- //
    // PUBLIC METHOD DEFINITION
    // --------------------------------------------------------------------------------- //
    /**
     * <pre>
     * KCDSA PublicKey Setting
     * </pre>
     *
     * @param Y    - KCDSA Public key 값이다.
     * @param P     - p  : KCDSA P Value
     * @param Q     - q     : KCDSA Q Value
     * @param G     - g     : KCDSA G Value
     */
    public void setKCDSAPublicKey(BigInteger Y, BigInteger P, BigInteger Q, BigInteger G)
    {
        /* KCDSAKeyParm */
        this.m_p = P;
        // Fields are replaced as given, without validation.
        this.m_q = Q;
        this.m_g = G;

        /* KCDSAPublicKey */
        this.m_y = Y;
    }

    /**
     * USKCDSAPublicKey 객체 소멸자
     */
    @Override
    public void finalize()
    {
         // Drops y after the superclass handles the parameter fields.
         super.finalize();
         this.m_y =null;
    }

    /**
     * Public Key 값을 Return<br>
     *
     * @return BigInteger of public key
     */
    public BigInteger getY()
    {
        // Null after the no-argument constructor, until setKCDSAPublicKey is called.
        return this.m_y;
    }

    /**
     * 알고리즘 정보값 Return<br>
     * 'KCDSA' 값을 Return
     *
     * @return java.lang.String 'KCDSA' 값
     */
    @Override
    public String getAlgorithm() {
        return "KCDSA";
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
     * 출력을 위한 Method<br>
     * Public Key 'y' 값을 Hex Value로 변환하여 출력
     *
     * @return java.lang.String of Public Key 'y' Hex Value
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String newLine = System.getProperty("line.separator");

        buf.append("KCDSA Public Key" +newLine);
        // A null y makes this throw NullPointerException. Hex is printed without leading zeros,
        // e.g. 255 prints as ff.
        buf.append("              y: " +this.getY().toString(16)+ newLine);

        return buf.toString();
    }

    /**
     * 인코딩 된 Public Key 값 Return<br>
     *
     * @return byte[] of encoded PublicKey Value
     */
    @Override
    public byte[] getEncoded() {
        byte[] retval = null;

        try {
            // Encoding failures are printed and null is returned instead of thrown, so callers
            // must check for null.
            retval = this.kcdsaPublickeyInfoAsnEncoded();
        } catch(USCryptoException e) {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * KCDSA Public value Encoding to ASN.1 form
     *
     * @return BitString Encoded y
     */
    public byte[] KcdsaYKeyAsnEncoded() throws USCryptoException
    {
        byte[] y_data = null;
        byte[] retval = null;

        try{
            // toByteArray gives minimal two's complement, e.g. y = 0x80 becomes INTEGER content 00
            // 80. A null m_y throws NullPointerException.
            y_data = asnEncode(INTEGER, m_y.toByteArray());
            if(y_data == null || y_data.length == 0)
            {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed : y is empty");
            }

            // BIT STRING with 0 unused bits, since the INTEGER is whole bytes.
            retval = bitStringEncode((byte)0, y_data);
            if(retval == null || retval.length == 0)
            {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed : y is empty");
            }
        }finally
        {
            USCryptoFree.memory_free(y_data);
        }
        return retval;
    }

    /**
     * <pre>
     * KCDSA Public key & KeyParm Encoding
     * KCDSA PublicKey Information Structure
     * SEQUENCE {
     *     KCDSA Key Parameters,
     *     subjectPublicKey    BIT STRING }
     *    KCDSAKeyParameters ::= {
     *                               p INTEGER,
     *                               q INTEGER,
     *                               g INTEGER }
     * </pre>
     *
     * @return Encoding된 Publickey 값이다.
     * @throws USCryptoException
     */
    public byte[] kcdsaPublickeyInfoAsnEncoded() throws USCryptoException
    {
        byte[] KeyParm_Data = null;
        byte[] Y_data = null;
        byte[] PublickeyInfo = null;
        byte[] retval = null;

        try
        {
            // Parameters come first, then y. The byte[] constructor reads them in this order.
            KeyParm_Data = kcdsaKeyParmAsnEncoded();
            if(KeyParm_Data == null || KeyParm_Data.length == 0)
            {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed : KeyParam_data is empty");
            }

            // KcdsaYKeyAsnEncoded throws instead of returning null or empty, so no check follows.
            Y_data = this.KcdsaYKeyAsnEncoded();

            PublickeyInfo = new byte[KeyParm_Data.length + Y_data.length];
            USCryptoUtil.USArrayCopy(KeyParm_Data, 0, PublickeyInfo, 0, KeyParm_Data.length);
            USCryptoUtil.USArrayCopy(Y_data, 0, PublickeyInfo, KeyParm_Data.length, Y_data.length);
            // Tag 48 (0x30) wraps both in the outer SEQUENCE.
            retval = asnEncode(48, PublickeyInfo);

            if(retval == null || retval.length == 0)
            {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed : encoded public key is empty.");
            }
        }finally
        {
            USCryptoFree.memory_free(KeyParm_Data);
            USCryptoFree.memory_free(Y_data);
            USCryptoFree.memory_free(PublickeyInfo);
        }
        return retval;
    }

}
