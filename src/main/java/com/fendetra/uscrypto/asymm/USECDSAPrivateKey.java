/*
 * Holds an ECDSA private scalar d with its domain parameters and converts it to and from a byte
 * form: encoding writes a version INTEGER 1 and then d as an OCTET STRING, all wrapped in a
 * SEQUENCE. The byte constructor reverses this by unwrapping the SEQUENCE and reading the version
 * and then d. The domain parameters are not part of the encoding, so the byte constructor installs
 * a new default ECDHParameters.
 */
package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.params.ECDHParameters;
import com.fendetra.uscrypto.params.ECDSAKeyParm;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.math.BigInteger;
import java.security.PrivateKey;

public class USECDSAPrivateKey extends ECDSAKeyParm implements PrivateKey {
	
	private static final long serialVersionUID = 5978125010092377946L;
	
	BigInteger m_d;	
	
	/**
	 * Constructor
	 */
	public USECDSAPrivateKey(){
		super.setAlgCode(26);	
	}
	
	public USECDSAPrivateKey(BigInteger d, ECDHParameters domainParams){
		this.m_d = d;
		this.domainParams = domainParams;
		super.setAlgCode(26);	
	}

	/**
	 * Unwraps the SEQUENCE, then reads its two elements in turn: the version INTEGER and the
	 * OCTET STRING d. An empty element fails.
	 */
	public USECDSAPrivateKey(byte[] bytes) throws USCryptoException{
		byte[] PrivatekeyInfo = null;
		byte[] version = null;
		byte[] d = null;
		// Single-element array so asnDecode can carry a read position between calls.
		int[] cnt = new int[1];
		try{	
			super.setAlgCode(26);			
			cnt[0] = 0;
			domainParams = new ECDHParameters();
			PrivatekeyInfo = asnDecode(bytes, cnt);
			if(PrivatekeyInfo == null || PrivatekeyInfo.length == 0){
				throw new USCryptoException("ECDSA PrivateKey ASN.1 Decode Failed - Decoded PrivateKeyInfo is empty.");
			}
			
			// Reset to 0 for the inner content and left alone afterwards, so the read of d starts
			// where the version read stopped.
			cnt[0] = 0;
			version = asnDecode(PrivatekeyInfo, cnt);
			if(version == null || version.length == 0){
				throw new USCryptoException("ECDSA PrivateKey ASN.1 Decode Failed - Decoded Octetstring is empty.");
			}
						
			d = asnDecode(PrivatekeyInfo, cnt);
			if(d == null || d.length == 0){
				throw new USCryptoException("ECDSA PrivateKey ASN.1 Decode Failed - Decoded 'd' is empty.");
			}

			// Read as unsigned, so a leading 00 sign byte written by toByteArray on encode does
			// not change the value; for example 00 80 01 decodes to 0x8001.
			m_d = new BigInteger(1, d);
			
		}catch(USCryptoException e){
			m_d = null;
			domainParams = null;
			throw e;
		}finally{
			// The caller's own bytes array is passed to memory_free along with the temporaries.
			USCryptoFree.memory_free(bytes);
			USCryptoFree.memory_free(version);
			USCryptoFree.memory_free(PrivatekeyInfo);
			USCryptoFree.memory_free(d);
		}
	}

	/**
	 * Set Value
	 * 
	 * @param d
	 * @param domainParams
	 */
	public void setECDSAPrivateKey(BigInteger d, ECDHParameters domainParams) {
		this.m_d = d;
		this.domainParams = domainParams;
	}

	/**
	 * finalize
	 */
	@Override
	public void finalize() {
		super.finalize();

		m_d = null;
	}
	
	/**
	 * Get Value
	 * 
	 * @return m_d
	 */	
	public BigInteger getD() {
		return m_d;
	}
	
	/**
	 * ECDSA Key Values
	 * Implementation of PrivateKey Method
	 */
	public String getAlgorithm() {
		return "ECDSA";
	}
	
	public String getFormat() {
		return "PKCS#8";
	}
	
	/**
	 * PrivateKey.getEncoded cannot throw a checked exception, so an encoding failure is printed
	 * and the method returns null.
	 */
	public byte[] getEncoded() {
		byte[] retval = null;
		try{
			retval = ecdsaPrivatekeyInfoAsnEncoded();
		}catch(USCryptoException e){
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * asn1 Encoding Start
	 * 
	 * ecdsaKeyAsnEncoded
	 * 
	 * @return version and d encoded
	 */
	private byte[] ecdsaKeyAsnEncoded() throws USCryptoException{
		byte[] data = null;
		byte[] retval = null;
		try{
			// version : 01h (INTEGER)
			byte[] version = asnEncode(INTEGER, USCryptoUtil.hexStringToByteArray("01"));
			
			// d (OCTET STRING)
			data = asnEncode(OCTET_STRING, m_d.toByteArray());
			if(data == null || data.length == 0){
				throw new USCryptoException("ECDSA PrivateKey ASN.1 Encode Failed : d is empty");
			}
			
			// The version goes first and d second, the order in which the byte constructor reads
			// them back.
			retval = new byte[version.length+data.length];
			USCryptoUtil.USArrayCopy(version, 0, retval, 0, version.length);
			USCryptoUtil.USArrayCopy(data, 0, retval, version.length, data.length);
		}finally{
			USCryptoFree.memory_free(data);
		}
		
		return retval;
	}
	
	/**
	 * ecdsaPrivatekeyInfoAsnEncoded
	 * 
	 * @return Encoded Object
	 */
	private byte[] ecdsaPrivatekeyInfoAsnEncoded() throws USCryptoException{
		byte[] PrivatekeyInfo = null;
		byte[] retval = null;
		try{
			// Because the SEQUENCE holds exactly the two elements from ecdsaKeyAsnEncoded, the
			// byte constructor can decode it.
			PrivatekeyInfo = ecdsaKeyAsnEncoded();
			if(PrivatekeyInfo == null || PrivatekeyInfo.length == 0){
				throw new USCryptoException("ECDSA PrivateKey ASN.1 Encode Failed");
			}
		
			// SEQUENCE
			retval = asnEncode(48,
					PrivatekeyInfo);
			if(retval == null || retval.length == 0){
				throw new USCryptoException("ECDSA Publickey ASN.1 Encode Failed");
			}
	
		}finally{
			USCryptoFree.memory_free(PrivatekeyInfo);
		}
		
		return retval;
	}


}
