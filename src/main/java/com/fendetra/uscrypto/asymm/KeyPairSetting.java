package com.fendetra.uscrypto.asymm;

import com.fendetra.uscrypto.USCryptoManager;
import com.fendetra.uscrypto.USCrypto_SymmAlgorithm;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.security.PrivateKey;
import java.security.PublicKey;

/** KeyPairSetting Class<br>
 * Holds a Key Pair and returns its values
 */
public class KeyPairSetting  {
	/**
	 * Key Pair
	 */
	private KeyPair m_keypair = null;
	/**
	 * Symmetric cipher used to encrypt the private key
	 */
	private USCrypto_SymmAlgorithm m_symm= null;
	/**
	 * Constructor
	 * @throws USCryptoException 
	 */
	public KeyPairSetting() throws USCryptoException{
		m_symm =  new USCrypto_SymmAlgorithm();
	}
	
	
	/**
	 * Constructor that also creates the symmetric cipher
	 * @throws USCryptoException
	 */
	public KeyPairSetting(USCryptoManager manager) throws USCryptoException{
		m_symm =  new USCrypto_SymmAlgorithm();
	}
	
	/**
	 * Setting Key Pair
	 * @param keypair
	 */
	public void setKeyPair(KeyPair keypair){
		m_keypair = keypair;
	}
	
	/**
	 * Setting Public Key
	 * @param pub
	 */
	protected void setPublickey(PublicKey pub){
		m_keypair.setPublickey(pub);
	}
	/**
	 * Setting Private Key
	 * @param pri
	 */
	protected void setPrivatekey(PrivateKey pri){
		m_keypair.setPrivateKey(pri);
	}
	
	/**
	 * Get Public Key Value
	 */
	public byte[] getPublickeyValue()  {
		return m_keypair.getPublicKey().getEncoded();
	}
	
	/**
	 * Get Private Key Value
	 * @param key - SEED Key
	 * @param iv - SEED IV
	 * @return
	 * @throws USCryptoException 
	 */
	public byte[] getPrivatekeyValue(byte[] key, byte[] iv) throws USCryptoException {
		if(key == null || key.length == 0 || key.length < 0 )	throw new USCryptoException("Key is empty.");
		if(iv == null || iv.length != 16 || iv.length < 0)	throw new USCryptoException("IV is empty.");
		byte[] prikey = null;
		byte[] retval = null;
		byte[] updateData = null;
		byte[] finalData = null;
		try{
			prikey = m_keypair.getPrivateKey().getEncoded();

			if(prikey == null || prikey.length == 0)
				throw new USCryptoException("Private Key is empty.");
			
			m_symm.setAlgorithm("SEED","CBC","PKCS5");
			m_symm.init(true,key,iv);
			
			updateData = m_symm.update(prikey, 0, prikey.length);
			finalData = m_symm.doFinal();
			
			retval = new byte[updateData.length+finalData.length];
			USCryptoUtil.USArrayCopy(updateData, 0, retval, 0, updateData.length);
			USCryptoUtil.USArrayCopy(finalData, 0, retval, updateData.length, finalData.length);
			
		}catch(USCryptoException e){
			throw new USCryptoException("getPrivatekeyValue failed");
		}finally{
			if(key != null)	USCryptoFree.memory_free(key);
			if(iv != null)	USCryptoFree.memory_free(iv);
		}
		return retval;
	}
	/**
	 * Get Private Key Value
	 * @return
	 * @throws USCryptoException 
	 */
	public byte[] getPrivatekeyValue() throws USCryptoException {
		return m_keypair.getPrivateKey().getEncoded();
	}
	/**
	 * Get Public Key
	 * @return
	 */
	protected PublicKey getPublickey(){
		return m_keypair.getPublicKey();
	}
	
	/**
	 * Get Private Key
	 * @return
	 */
	protected PrivateKey getPrivatekey(){
		return m_keypair.getPrivateKey();
	}
	
	/**
	 * Setting Secure Key
	 * @param key - SEED Key
	 */
	protected void setSecurekey(byte[] key){
		
	}
}
