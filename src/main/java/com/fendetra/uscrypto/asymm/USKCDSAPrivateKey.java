package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.KCDSAKeyParm;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * <h2>Korea Country Issued Privatekey Algorithm : KCDSA</h2>
 * KCDSA Private Key (x) 와 KCDSA Key Parameter (p, q, g) 를 가지는 Class
 */
public class USKCDSAPrivateKey extends KCDSAKeyParm implements PrivateKey {
    private static final long serialVersionUID = 5978125010092377946L;

    /**
     * KCDSA Private Key Value
     */
    BigInteger m_x;
    /**
     * m_y is set only by the five-argument constructor. getEncoded never writes it, so a key
     * parsed from bytes has a null y.
     */
    BigInteger m_y;

    public USKCDSAPrivateKey() {
        super();
        super.setAlgCode(10);
    }

    /**
     * KCDSA Private Key
     */
    public USKCDSAPrivateKey(BigInteger X, BigInteger P, BigInteger Q, BigInteger G) {
        /**
         * KCDSAKeyParm
         */
        super(P, Q, G);

        /**
         * PrivateKey
         */
        this.m_x = X;
        // Code 10 marks the KCDSA private key. The public key class uses 9.
        super.setAlgCode(10);
    }

    public USKCDSAPrivateKey(BigInteger X, BigInteger Y, BigInteger P, BigInteger Q, BigInteger G) {
        /**
         * KCDSAKeyParm
         */
        super(P, Q, G);

        /**
         * PrivateKey
         */
        this.m_x = X;
        this.m_y = Y;
        super.setAlgCode(10);
    }

    /**
     * Encoded 된 KEY 값을 Parsing 하는 생성자이다.
     *
     * @param bytes - Encoded 된 Private 값이다.
     * @throws USCryptoException ASN.1 Decoding 에 실패한 경우
     */
    public USKCDSAPrivateKey(byte[] bytes) throws USCryptoException {
        int[] cnt;
        int[] cnt_temp;
        byte[] PrivatekeyInfo = null;
        byte[] keyparm = null;
        byte[] OctetString_x = null;

        try {
            cnt = new int[1];
            cnt_temp = new int[1];

            // Layout read here is SEQUENCE { SEQUENCE { p, q, g }, OCTET STRING { INTEGER x } }.
            // asnDecode reads at cnt[0] and advances it past the element it returns.
            PrivatekeyInfo = asnDecode(bytes, cnt);
            // Decoding PrivatekeyInfo
            if(PrivatekeyInfo == null || PrivatekeyInfo.length == 0) {
                throw new USCryptoException("RSA PrivateKey ASN.1 Decode Failed - Decoded PrivateKeyInfo is empty.");
            }

            cnt[0] = 0;
            keyparm = asnDecode(PrivatekeyInfo, cnt);
            // Decoding Key Parameter p,q,g
            if(keyparm == null) {
                throw new USCryptoException("KCDSA PrivateKey ASN.1 Decoded KeyParameter empty");
            }
            // Position after the key parameters, where the private key value starts
            cnt_temp[0] = cnt[0];

            cnt[0] = 0;
            // p, q and g are read in that order as signed two's complement, matching toByteArray
            // on the encoding side. An empty or null decode raises a BigInteger runtime exception
            // rather than USCryptoException, so the catch below does not run for it.
            this.m_p = new BigInteger(asnDecode(keyparm, cnt));
            if(m_p == null) {
                throw new USCryptoException("KCDSA PrivateKey ASN.1 Decoded KeyParameter 'p' is empty");
            }

            this.m_q = new BigInteger(asnDecode(keyparm, cnt));
            if(m_q == null) {
                throw new USCryptoException("KCDSA PrivateKey ASN.1 Decoded KeyParameter 'q' is empty");
            }

            this.m_g = new BigInteger(asnDecode(keyparm, cnt));
            if(m_g == null) {
                throw new USCryptoException("KCDSA PrivateKey ASN.1 Decoded KeyParameter 'g' is empty");
            }

            // Decoding PrivateKey value x
            OctetString_x = asnDecode(PrivatekeyInfo, cnt_temp);
            if(OctetString_x == null || OctetString_x.length == 0) {
                throw new USCryptoException("KCDSA PrivateKey ASN.1 Decoded PrivateKey value 'X' is empty");
            }

            // Reads the INTEGER inside the OCTET STRING from its start.
            cnt[0] = 0;
            this.m_x = new BigInteger(asnDecode(OctetString_x, cnt));
            if(m_x == null) {
                throw new USCryptoException("KCDSA PrivateKey ASN.1 Decoded PrivateKey value 'X' is empty");
            }

            super.setAlgCode(10);
        } catch(USCryptoException e) {
            // Clears the fields set so far so a failed parse leaves no partial key, then rethrows.
            // m_y is not touched because this constructor never sets it.
            this.m_p = null;
            this.m_q = null;
            this.m_g = null;
            this.m_x = null;
            throw e;
        } finally {
            // The caller's encoded array is passed to memory_free on every exit, success or
            // failure.
            USCryptoFree.memory_free(bytes);
            USCryptoFree.memory_free(OctetString_x);
        }
    }

    /**
     * <pre>
     * KCDSA Private Key Values Set-up
     * </pre>
     *
     * @param X - KCDSA Private key 값이다.
     * @param P - p  : KCDSA P Value
     * @param Q - q     : KCDSA Q Value
     * @param G - g     : KCDSA G Value
     */
    public void setKCDSAPrivateKey(BigInteger X, BigInteger P, BigInteger Q, BigInteger G) {
        /**
         * KCDSAKeyParm
         */
        this.m_p = P;
        this.m_q = Q;
        this.m_g = G;

        /**
         * PrivateKey
         */
        this.m_x = X;
    }

    @Override
    public void finalize()
    {
        super.finalize();
        // Drops the private value after the parameter fields are handled by the superclass.
        this.m_x = null;
    }

    /**
     * Return KCDSA Private Key(X) BigInteger Type
     *
     * @return BigInteger of KCDSA Private Key(X)
     */
    public BigInteger getX() {
        return m_x;
    }

    /**
     * <pre>
     * For Dump
     * </pre>
     *
     * @return KCDSA Private Key(Y) BigInteger Type
     */
    public BigInteger getY() {
        return m_y;
    }

    /**
     * Return Algorithm Name of KCDSA Private Key<br>
     *
     * @return java.lang.String 'KCDSA' value
     */
    @Override
    public String getAlgorithm() {
        return "KCDSA";
    }

    /**
     * Return The format of PrivateKey<br>
     *
     * @return java.lang.String 'PKCS#8' value
     */
    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Return encoded KCDSA key and KCDSA Keyparm Values<br>
     *
     * @return byte[] of KCDSA KeyParameter and KCDSA Privatekey Values
     */
    @Override
    public byte[] getEncoded() {
        byte[] retval = null;

        try {
            // Encoding failures are printed and null is returned instead of thrown.
            retval = kcdsaPrivatekeyInfoAsnEncoded();
        } catch(USCryptoException e) {
            e.printStackTrace();
        }

        return retval;
    }

    /**
     * KCDSA private Key Encoding to ASN.1 form
     *
     * @return OCTET STRING wrapping the INTEGER encoded private key 'x'
     */
    private byte[] KcdsaXKeyAsnEncoded() throws USCryptoException {
        byte[] x_data = null;
        byte[] retval = null;
        try {
            // toByteArray gives minimal two's complement, so x = 0x80 becomes INTEGER content 00
            // 80. Tag 2 is INTEGER and tag 4 the OCTET STRING wrapper. A null m_x throws
            // NullPointerException.
            x_data = asnEncode(INTEGER, m_x.toByteArray());
            if(x_data == null || x_data.length == 0) {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed : x is empty");
            }

            retval = asnEncode(OCTET_STRING, x_data);
            if(retval == null || retval.length == 0) {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed : octed x is empty");
            }
            return retval;
        } finally {
            USCryptoFree.memory_free(x_data);
        }
    }

    /**
     * <pre>
     * KCDSA Private key & KeyParm Encoding
     * SEQUENCE {
     *      KCDSA Key Parameters,
     *      privateKey    OCTET STRING { INTEGER x } }
     *
     *  KCDSAKeyParameters ::= {
     *                             p INTEGER,
     *                             q INTEGER,
     *                             g INTEGER }
     * </pre>
     *
     * @return byte[] Encoding된 Privatekey 값이다.
     * @throws USCryptoException Encoding 에 실패한 경우
     */
    private byte[] kcdsaPrivatekeyInfoAsnEncoded() throws USCryptoException {
        byte[] KeyParm_Data = null;
        byte[] X_data = null;
        byte[] PrivatekeyInfo = null;
        byte[] retval = null;

        try {
            // Parameters come first, then x. The byte[] constructor reads them in this order.
            KeyParm_Data = this.kcdsaKeyParmAsnEncoded();
            if(KeyParm_Data == null || KeyParm_Data.length == 0) {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed");
            }

            X_data = KcdsaXKeyAsnEncoded();
            if(X_data == null || X_data.length == 0) {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed");
            }

            PrivatekeyInfo = new byte[KeyParm_Data.length + X_data.length];
            USCryptoUtil.USArrayCopy(KeyParm_Data, 0, PrivatekeyInfo, 0, KeyParm_Data.length);
            USCryptoUtil.USArrayCopy(X_data, 0, PrivatekeyInfo, KeyParm_Data.length, X_data.length);
            // Tag 48 (0x30) wraps both in the outer SEQUENCE.
            retval = asnEncode(48, PrivatekeyInfo);

            if(retval == null || retval.length == 0) {
                throw new USCryptoException("KCDSA Publickey ASN.1 Encode Failed");
            }
        } finally {
            USCryptoFree.memory_free(KeyParm_Data);
            USCryptoFree.memory_free(X_data);
            USCryptoFree.memory_free(PrivatekeyInfo);
        }
        return retval;
    }
}
