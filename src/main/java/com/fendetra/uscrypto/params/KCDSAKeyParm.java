/*
 * Holds the KCDSA domain values p, q and g as BigIntegers. These are built directly, or decoded
 * from ASN.1 as three successive values. kcdsaKeyParmAsnEncoded writes them back as three INTEGERs
 * inside a SEQUENCE and frees its intermediate buffers. finalize overwrites all three fields with
 * zero. The algorithm code starts at 0, and no constructor changes it.
 */
package com.fendetra.uscrypto.params;

import com.fendetra.uscrypto.asn1.ASN1;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;

public class KCDSAKeyParm extends ASN1  implements ASymmCipherParam {
	/**
	 * Public fields, so callers may read or replace p, q and g directly as well as through the
	 * getters.
	 */
	public BigInteger m_p;	
	public BigInteger getP() {
		return m_p;
	}
	public BigInteger getQ() {
		return m_q;
	}
	public BigInteger getG() {
		return m_g;
	}
	public BigInteger m_q;	
	public BigInteger m_g;
	
	private int m_keyCode = 0;
	
	public KCDSAKeyParm(){}
	
	/**
	 * Decodes p, q and g in that order from one encoded byte array.
	 */
	public KCDSAKeyParm(byte[] kcdsaKeyParmASN) throws USCryptoException
	{
		int[] cnt = null;
		try
		{
			// The same one-element cnt array is passed to all three asnDecode calls, so any
			// position it carries is shared between them.
			cnt = new int[1];
			m_p = new BigInteger(asnDecode(kcdsaKeyParmASN, cnt));
			if(m_p == null)
				throw new USCryptoException("KCDSA Keyparm ASN.1 Decode Failed");
			m_q = new BigInteger(asnDecode(kcdsaKeyParmASN, cnt));
			if(m_q == null)
				throw new USCryptoException("KCDSA Keyparm ASN.1 Decode Failed");
			m_g = new BigInteger(asnDecode(kcdsaKeyParmASN, cnt));
			if(m_g == null)
				throw new USCryptoException("KCDSA Keyparm ASN.1 Decode Failed");
		}
		catch(USCryptoException e)
		{
			// On a decoding failure all three fields are cleared before rethrowing, so no partly
			// decoded set remains.
			m_p = null;
			m_q = null;
			m_g = null;
			
			throw e;
		}
	}
	
	public KCDSAKeyParm(BigInteger P, BigInteger Q, BigInteger G) {
		this.m_p = P;
		this.m_q = Q;
		this.m_g = G;
	}
	
	@Override
	public void finalize(){
		// Overwrites the values with zero rather than null, so the getters still return a non-null
		// BigInteger afterwards.
		m_p = BigInteger.ZERO;
		m_q = BigInteger.ZERO;
		m_g = BigInteger.ZERO;
	}
	
	
	/*
	 *  p, q, g 를 각각 INTEGER 로 인코딩한 후 SEQUENCE 로 묶음
	 */
	public byte[] kcdsaKeyParmAsnEncoded() throws USCryptoException
	{
		byte[] p_byte = null;
		byte[] q_byte = null;
		byte[] g_byte = null;
		byte[] keyparm_data = null;
		byte[] retval = null;
		
		try
		{
			// INTEGER
			p_byte = asnEncode(INTEGER, m_p.toByteArray());
			if(p_byte == null || p_byte.length == 0)
				throw new USCryptoException("KCDSA Keyparm ASN.1 Encode Failed : p is empty.");
			
			// INTEGER
			q_byte = asnEncode(INTEGER, m_q.toByteArray());
			if(q_byte == null || q_byte.length == 0)
				throw new USCryptoException("KCDSA Keyparm ASN.1 Encode Failed : q is empty.");
			
			// INTEGER
			g_byte = asnEncode(INTEGER, m_g.toByteArray());
			if(g_byte == null || g_byte.length == 0)
				throw new USCryptoException("KCDSA Keyparm ASN.1 Encode Failed : g is empty.");
			
			// The three encoded INTEGERs are concatenated in the order p, q, g to form the
			// SEQUENCE body.
			keyparm_data = new byte[p_byte.length + q_byte.length + g_byte.length];
			
			USCryptoUtil.USArrayCopy(p_byte, 0, keyparm_data, 0, p_byte.length);
			USCryptoUtil.USArrayCopy(q_byte, 0, keyparm_data, p_byte.length, q_byte.length);
			USCryptoUtil.USArrayCopy(g_byte, 0, keyparm_data, p_byte.length + q_byte.length, g_byte.length);
						
			// SEQUENCE
			retval = asnEncode(48, keyparm_data);
			if(retval == null || retval.length == 0)
				throw new USCryptoException("KCDSA Keyparm ASN.1 Encode Failed");
			
			return retval;
		}
		finally
		{		
			// Runs on success and on failure alike; the returned SEQUENCE is not among the freed
			// buffers.
			USCryptoFree.memory_free(p_byte);
			USCryptoFree.memory_free(q_byte);
			USCryptoFree.memory_free(g_byte);
			USCryptoFree.memory_free(keyparm_data);
		}
	}
	
	@Override
	public int getAlgCode() {
		return m_keyCode;
	}

	@Override
	public void setAlgCode(int algCode) {
		m_keyCode = algCode;
	}
}
