package com.fendetra.uscrypto.params;

/**
 * Declares an algorithm-code pair and a finalize hook for asymmetric key parameter types.
 */
public interface ASymmCipherParam {
	
	public int getAlgCode();
	
	public void setAlgCode(int algCode);
	
	public void finalize();
}
