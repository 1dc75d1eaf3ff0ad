package com.fendetra.uscrypto.params;

/**
 * Declares the algorithm-code getter and setter that AEADParam implements.
 */
public interface CipherParam {

	public int getAlgCode();
	
	public void setAlgCode(int algCode);
}
