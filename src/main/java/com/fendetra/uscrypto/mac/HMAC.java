package com.fendetra.uscrypto.mac;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.hash.MessageDigest;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.lang.reflect.Constructor;

/**
 * init feeds the ipad block, update appends the message, doFinal hashes opad || inner digest and
 * truncates.
 */
public class HMAC implements Mac {
	private MessageDigest m_engineDigest = null; // message digest instance
	private int m_macSize = 0;			// integrity check value
	private int m_MDSize = 0;			// message digest size,
	private byte[] m_baK1 = null;		// ipad = 0x36
	private byte[] m_baK2 = null;		// opad = 0x5c
	
	// constructor.
	protected HMAC(String algo, int macSize) throws USCryptoException
	{
		// Only SHA256 and SHA512 pass, ignoring case and spaces; createAlgByName does not trim, so
		// a padded name passes here and fails there.
		if(!algo.toUpperCase().trim().equals("SHA256") && !algo.toUpperCase().trim().equals("SHA512"))
		{
			throw new USCryptoException("This algorithm(" + algo + ") is not supported.");
		}
		
		// checkMacSize
		this.checkMacSize(algo, macSize);
		
		// initialize ..
		this.m_macSize = macSize;
		this.m_engineDigest = createAlgByName(algo); 
	}
	
	
	public void init(byte[] key) throws USCryptoException
	{
		if(key == null || key.length == 0 || key.length < 0)
			throw new USCryptoException("Key is empty.");
		

		this.m_MDSize = this.m_engineDigest.getDigestSize();
		byte[] baK0 = new byte[this.m_MDSize];
		
		// Keys shorter than the digest are rejected, not padded; keys longer than the hash block are
		// hashed down, e.g. a 100-byte key for SHA256 becomes 32 bytes.
		if(key.length < this.m_MDSize) // if key size is illegal
			throw new USCryptoException("Invalid Key size.");
		else if(key.length > this.m_engineDigest.getBlen()) // if key size is larger than the block size
		{
			// Message digest 시켜 digest 사이즈에 맞춘다
			this.m_engineDigest.update(key, 0, key.length);
			this.m_engineDigest.doFinal(baK0, 0);
		}
		else // a key up to the block size is used as it is, zero-padded by the pads below
		{
			baK0 = new byte[key.length];
			System.arraycopy(key, 0, baK0, 0, key.length);
		}
		
		
		// Pads are getBlen long; bytes past K0 are zero key bytes XORed with the constant, so
		// plain 0x36 and 0x5C.
		this.m_baK1 = new byte[this.m_engineDigest.getBlen()];
		this.m_baK2 = new byte[this.m_engineDigest.getBlen()];
		
		for(int i = 0; i < baK0.length; i++)
		{
			this.m_baK1[i] = (byte)(baK0[i] ^ 0x36);
        	this.m_baK2[i] = (byte)(baK0[i] ^ 0x5C);
		}
		
        for(int i = baK0.length; i < this.m_engineDigest.getBlen(); i++)
        {
        	this.m_baK1[i] = 0x36;
        	this.m_baK2[i] = 0x5C;
        }
        
		USCryptoFree.memory_free(baK0);
		
		// The ipad block is fed only here, so init must run again before each new message.
		this.m_engineDigest.update(this.m_baK1, 0, this.m_baK1.length);
	}

	@Override
	public void update(byte[] in, int inOff, int len) throws USCryptoException
	{
		if(len < 0)
			throw new USCryptoException("Can't have a negative input length!");
		
		this.m_engineDigest.update(in, inOff, len);
	}

	
	@Override
	public byte[] doFinal() throws USCryptoException
	{
		// inner hash into out_buf, then outer hash over K2 || out_buf into out
		byte[] out_buf =  new byte[m_MDSize];
		byte[] out = new byte[m_MDSize];
		
		this.m_engineDigest.doFinal(out_buf, 0); // first processing
		this.m_engineDigest.update(this.m_baK2, 0, this.m_baK2.length);
		this.m_engineDigest.update(out_buf, 0, m_MDSize);
		this.m_engineDigest.doFinal(out, 0);
		
		// Tag is the first m_macSize bytes of the outer digest.
		byte[] baMac = new byte[this.m_macSize];
		USCryptoUtil.USArrayCopy(out, 0, baMac, 0, baMac.length);
		
		USCryptoFree.memory_free(out_buf);
		USCryptoFree.memory_free(out);
		
		return baMac;
	}

	@Override
	public void reset() 
	{
		// Also drops the digest engine, so init or getAlgorithmName afterwards throws
		// NullPointerException.
		this.m_engineDigest.reset();
		this.m_MDSize = 0;
		this.m_macSize = 0;
		USCryptoFree.memory_free(this.m_baK1);
		USCryptoFree.memory_free(this.m_baK2);
		
		this.m_baK1 = null;
		this.m_baK2 = null;
		this.m_engineDigest = null;
	}
	
	@Override
	public String getAlgorithmName() 
	{
		return "HMAC-"+ this.m_engineDigest.getName();
	}

	@Override
	public int getMacSize() 
	{
		return this.m_macSize;
	}

	private void checkMacSize(String sHashAlgo, int nMacSize) throws USCryptoException
	{
		// Sizes are bytes: SHA256 allows 16 to 32, SHA512 32 to 64, never above the digest size.
		if(sHashAlgo.toUpperCase().trim().equals("SHA256"))
		{
			if(nMacSize < 16 || nMacSize > 32)
				throw new USCryptoException("Mac Size(" + nMacSize + ") is wrong!"); 
		}
		else
		{
			if(nMacSize < 32 || nMacSize > 64)
				throw new USCryptoException("Mac Size(" + nMacSize + ") is wrong!"); 
		}
	}
	
	private MessageDigest createAlgByName(String sAlgoName) throws USCryptoException
	{
		Class<?> cls = null;
		MessageDigest digest = null;
		
		try {
			// Digest class is hash.<name upper-cased> with a no-arg constructor; the cause is left
			// out of the thrown message.
			cls = Class.forName("com.fendetra.uscrypto.hash." + sAlgoName.toUpperCase());
			Constructor construct = cls.getDeclaredConstructor(); 
			construct.setAccessible(true);
			digest = (MessageDigest) construct.newInstance();
		} 
		catch (Exception e) 
		{
			throw new USCryptoException("createAlgByName failed");

		}
		
		return digest;
	}
}
