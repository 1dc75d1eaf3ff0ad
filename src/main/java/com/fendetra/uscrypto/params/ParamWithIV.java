package com.fendetra.uscrypto.params;

/**
 * A cipher parameter (the key) together with an IV or initial counter block. Its algorithm code
 * is 26, which CBC and CTR require.
 */
public class ParamWithIV implements CipherParam {

	private CipherParam m_parameters;
	private byte[] m_iv;
	private int m_algCode = 26;

	public ParamWithIV(CipherParam parameters, byte[] iv) {
		m_parameters = parameters;
		m_iv = iv.clone();
	}

	public byte[] getIV() {
		return m_iv;
	}

	public CipherParam getParameters() {
		return m_parameters;
	}

	@Override
	public int getAlgCode() {
		return m_algCode;
	}

	@Override
	public void setAlgCode(int algCode) {
		m_algCode = algCode;
	}
}
