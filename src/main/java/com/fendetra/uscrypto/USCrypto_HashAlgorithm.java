package com.fendetra.uscrypto;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.hash.MessageDigest;
import com.fendetra.uscrypto.util.USCryptoFree;

import java.lang.reflect.Constructor;

/**
 * Message digest wrapper that loads the digest implementation by name.
 */
public class USCrypto_HashAlgorithm {
	/**
	 * digest Algorithm
	 */
	MessageDigest m_digest;

	
	/**
	 * Creates a USCrypto_HashAlgorithm for the given digest algorithm.
	 * 
	 * @param      alg digest algorithm name
	 * @throws     USCryptoException
	 */
	public USCrypto_HashAlgorithm(String alg) throws USCryptoException {
		// Construction is allowed only while USCryptoManager reports status 0 or 2. Any other
		// status throws before a digest is loaded.
		if(USCryptoManager.getStatus() == USCryptoStatus.SELFTEST_STATE
				|| USCryptoManager.getStatus() == USCryptoStatus.APPROVED_MODE)
		{
			try
			{
				if (alg == null || alg.length() == 0) {
					throw new USCryptoException("MessageDigest Digest Algorithm is empty.");
				}
				
				m_digest = createAlgByName(alg);
						
			}catch (USCryptoException e) {
				// Every USCryptoException, including the empty-name one, is rethrown as the same
				// "setAlgorithm failed". Callers cannot tell an empty name from an unknown one.
				throw new USCryptoException("setAlgorithm failed");
			}
		}
		else
		{
			throw new USCryptoException("MessageDigest default constructor Not available.");
		}
	}


	/**
	 * Replaces the digest algorithm.
	 * 
	 * @param      alg digest algorithm name
	 * @throws     USCryptoException
	 */
	public void setAlgorithm(String alg) throws USCryptoException {
		try
		{

			if (alg == null || alg.length() == 0) {
				throw new USCryptoException("MessageDigest Digest Algorithm is empty.");
			}
			
			m_digest = createAlgByName(alg);
			
		}catch (USCryptoException e) {
			throw new USCryptoException("setAlgorithm failed");
		}
		
	}

	/**
	 * Instantiates the digest class of the given name from the hash package.
	 * 
	 * @param      algName digest algorithm name
	 * @throws     USCryptoException
	 */
	private MessageDigest createAlgByName(String algName) throws USCryptoException {

		Class<?> clazz = null;
		MessageDigest digest = null;

		try {
			// The name is upper-cased and appended to the hash package, so "sha256" and "SHA256"
			// load the same class. That class needs a no-argument constructor.
			clazz = Class.forName("com.fendetra.uscrypto.hash." + algName.toUpperCase(java.util.Locale.ROOT));

			Constructor<?> construct = clazz.getDeclaredConstructor();
			// setAccessible lets a non-public no-argument constructor be used.
			construct.setAccessible(true);
			digest = (MessageDigest) construct.newInstance();

		} catch (Exception e) {
			// A missing class, a missing constructor and a class that is not a MessageDigest all
			// end in this one exception.
			throw new USCryptoException("createAlgByName failed");
		}
		return digest;
	}

	/**
	 * Updates the digest with a single byte.
	 * 
	 * @param input	input byte
	 * @throws     USCryptoException
	 */
	public void update(byte input) throws USCryptoException {
		try {

			
			m_digest.update(input);
			
		}catch (USCryptoException e) {
			throw new USCryptoException("update failed");
		}
	}
	
	/**
	 * Updates the digest with the whole input array.
	 * 
	 * @param in	input data
	 * @throws     USCryptoException
	 */
	public void update(byte[] in) throws USCryptoException {
		try {
			// A null or zero-length array is rejected rather than treated as a no-op.
			if(in == null || in.length < 1)
				throw new USCryptoException("MessageDigest input data is empty.");
			
			update(in, 0, in.length);
		}catch (USCryptoException e) {
			throw new USCryptoException("update failed");
		}
	}

	/**
	 * Updates the digest with part of the input array.
	 * 
	 * @param plain input data
	 * @param  offset offset into the input data
	 * @param  len number of bytes to use
	 * @throws     USCryptoException
	 */
	public void update(byte[] plain, int offset, int len) throws USCryptoException {
		try {
			// Only null input and a non-positive len are checked here. offset and offset+len go to
			// the digest as given.
			if (plain == null || len == 0 || len < 0) {
				throw new USCryptoException("MessageDigest input data is empty.");
			}
			m_digest.update(plain, offset, len);
			
		}catch (USCryptoException e) {
			throw new USCryptoException("update failed");
		}
	}

	/**
	 * Finishes the digest and returns the result.
	 * 
	 * @return      digest value
	 * @throws     USCryptoException
	 */
	public byte[] digest() throws USCryptoException {
		byte[] digestBytes = null;
		try {
			// The buffer is sized by the current algorithm, for example 32 bytes for a 256-bit
			// digest.
			digestBytes = new byte[m_digest.getDigestSize()];
			m_digest.doFinal(digestBytes, 0);

		}catch (USCryptoException e) {
			throw new USCryptoException("digest failed");
		}
		return digestBytes;
	}
	/**
	 * Finishes the digest, writes the result into out and returns the digest size.
	 * 
	 * @param  out output array
	 * @param  outoffset offset into the output array
	 * @return digest size
	 * @throws USCryptoException	
	 */
	public int digest(byte[] out, int outoffset) throws USCryptoException {
		int retval = 0;
		try {
			
			if(out == null)
			{
				throw new USCryptoException("input data is empty.");
			}
			// Rejects an offset past the end of out.
			if(out.length < outoffset)
			{
				throw new USCryptoException("output Offset Length Error.");
			}
			
			m_digest.doFinal(out, outoffset);
			// The returned size is the number of bytes written starting at outoffset.
			retval = m_digest.getDigestSize();

		}catch (USCryptoException e) {
			throw new USCryptoException("digest failed");
		}
		return retval;
	}


	/**
	 * Updates the digest with part of the input, finishes it and returns the result.
	 * The input array is freed afterwards.
	 * 
	 * @param plain input data
	 * @param offset offset into the input data
	 * @param len number of bytes to use
	 * @return digest value
	 * @throws USCryptoException
	 */
	public byte[] digest(byte[] plain, int offset, int len) throws USCryptoException {
		byte[] digestBytes = null;
		try {
			digestBytes = new byte[m_digest.getDigestSize()];
			m_digest.update(plain, offset, len);
			m_digest.doFinal(digestBytes, 0);
	
		}catch (USCryptoException e) {
			throw new USCryptoException("digest failed");
		}finally
		{
			// plain goes to USCryptoFree.memory_free on success and on failure alike. Treat the
			// caller's array as consumed by this call.
			if(plain != null)	USCryptoFree.memory_free(plain);	
		}
		return digestBytes;
	}
	/**
	 * Returns the digest size of the current algorithm.
	 * 
	 * @return digest size
	 */
	public int getDigestSize() {
		// m_digest is always set once the constructor returns, because the constructor throws
		// otherwise.
		return m_digest.getDigestSize();
		 
	}

	/**
	 * Returns the name of the current digest algorithm.
	 * 
	 * @return digest name	
	 */
	public String getDigestName() {
		return m_digest.getName();
		 
	}
	
}
