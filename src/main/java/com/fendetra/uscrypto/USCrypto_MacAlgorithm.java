/*
 * Computes and checks MACs through an engine loaded by name from the mac package, built with an
 * underlying algorithm name and a MAC size. Callers use init with a non-empty key, then update
 * with the data, then either genMac or verifyMac, and both of those finish with doFinal. verifyMac
 * checks the expected length first, then compares every byte, collecting differences instead of
 * stopping at the first mismatch. Construction requires SELFTEST_STATE or APPROVED_MODE from
 * USCryptoManager.
 */
package com.fendetra.uscrypto;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.mac.Mac;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * MAC 생성 및 검증 클래스
 */
public class USCrypto_MacAlgorithm {
	public final String HMAC = "HMAC";
	public final String CMAC = "CMAC";
	
	/**
	 * Used by verifyMac's length check: it is a byte count for HMAC engines and a bit count
	 * rounded up to bytes for the others.
	 */
	private	int MacSize = 0;
	
	private Mac m_MAC = null;

	
	
	/**
	 * <pre>
	 * USCrypto MAC객체
	 * </pre>
	 */
	public USCrypto_MacAlgorithm(String macAlg, String alg, int macSize) throws USCryptoException {
		if(USCryptoManager.getStatus() == USCryptoStatus.SELFTEST_STATE
				|| USCryptoManager.getStatus() == USCryptoStatus.APPROVED_MODE)
		{
			MacSize = macSize;
			m_MAC = createCipherByName(macAlg, alg, macSize);	// Mac
		}
		else
		{
			throw new USCryptoException("USCrypto_MacAlgorithm default constructor Not available.");
		}
		
	}

	private Mac createCipherByName(String mac, String alg, int macSize) throws USCryptoException
	{
		Class<?>	clazz = null;
		Mac	cipher = null;

		try
		{
			clazz = Class.forName("com.fendetra.uscrypto.mac."+ mac.toUpperCase());

			// The engine class must declare a (String, int) constructor. macSize is boxed to
			// Integer here, and reflection unboxes it to match int.class.
			Constructor<?> construct = clazz.getDeclaredConstructor(new Class[]{String.class, int.class});
			construct.setAccessible(true);

			Object[] oaParam = new Object[2];
			oaParam[0] = new String(alg);
			oaParam[1] = macSize;	// MACSIZE
			cipher = (Mac) construct.newInstance(oaParam);
		}catch(InvocationTargetException ite)
		{
			// An exception thrown inside the engine's own constructor is unwrapped so its message
			// reaches the caller. Lookup, access, cast and null-alg failures fall to the generic
			// catch below.
			throw new USCryptoException( ite.getTargetException().getMessage());
		}
		catch (Exception e) {
			throw new USCryptoException("\n error createCipherByName :::: "+e);
		}

		return cipher;
	}
	


	/**
	 * Mac 생성에 필요한 Init함수
	 * @param  key mac key
	 * @throws USCryptoException
	 */
	public void init(byte[] key) throws USCryptoException
	{
		if(key == null || key.length == 0 || key.length < 0)
		{
			throw new USCryptoException("Key is empty.");
		}

		m_MAC.init(key);

		return;
	}

	/**
	 * MAC을 생성하기 위한 데이터를 업데이트한다.
	 * @param  plain mac 값을 만들 문자열
	 * @throws USCryptoException
	 */
	public void update(byte[] plain)  throws USCryptoException
	{
		if(plain == null)
		{
			throw new USCryptoException("plain is empty.");
		}
		m_MAC.update(plain, 0, plain.length);
		return;
	}


	/**
	 * key값과 mac값을 이용하여 mac문자열을 생성한다.
	 * @throws     USCryptoException
	 */
	public byte[] genMac() throws USCryptoException
	{
		byte[] retval = m_MAC.doFinal();

		return retval;
	}

	/**
	 * MAC값이 일치하는지 비교한다.
	 * @param  macValue mac 값.
	 * @return mac 생성값이 일치여부 (true, false)
	 * @throws     USCryptoException
	 */
	public boolean verifyMac(byte[] macValue) throws USCryptoException
	{
		if (macValue == null || macValue.length == 0
				|| macValue.length < 0) {

			throw new USCryptoException("macValue is empty.");
		}

		// An engine whose name contains HMAC expects exactly MacSize bytes. Other engines expect
		// MacSize bits rounded up to whole bytes, for example 128 gives 16 and 100 gives 13.
		if(m_MAC.getAlgorithmName().indexOf("HMAC") != -1) {
			if(macValue.length != MacSize) {
				throw new USCryptoException("macValue Size is wrong.");
			}
		} else {
			if(macValue.length != (MacSize+7)/8) {
				throw new USCryptoException("macValue Size is wrong.");
			}
		}

		boolean verify = false;
		// The loop below indexes doFinal's output up to macValue.length, so that output must be at
		// least that long.
		byte[] retval = m_MAC.doFinal();

		int diff = 0;
		// Every byte is visited, and any mismatch leaves a nonzero bit in diff.
		for(int i=0; i!=macValue.length; i++)
		{
			diff |= retval[i] ^ macValue[i];
		}

		if(diff != 0)
		{
			verify=false;
			return verify;
		}

		verify=true;

		return verify;

	}

}
