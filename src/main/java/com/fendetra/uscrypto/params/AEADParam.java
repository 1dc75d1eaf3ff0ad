/*
 * Carries the key, tag size in bits, nonce and associated text that GCM.init reads. Arrays are
 * cloned on the way in and on the way out, so the stored values cannot be changed through either
 * reference.
 */
package com.fendetra.uscrypto.params;

public class AEADParam implements CipherParam {

	private byte[] associatedText;		// associated text 
	private byte[] nonce;				// nonce 
	private KeyParameter key;		// symmetric key 
	private int macSize;				// mac size
	
	public AEADParam(KeyParameter key_info, int macSize_info, byte[] nonce_info){
		this(key_info, macSize_info, nonce_info, null);
	}
	
	public AEADParam(KeyParameter key_info, int macSize_info, byte[] nonce_info, byte[] assosicate_info){
		
		key = key_info;
		// A null nonce throws NullPointerException here.
		nonce = nonce_info.clone();
		macSize = macSize_info;
		// null => no associated text
		associatedText = (assosicate_info == null) ? new byte[0] : assosicate_info.clone();
	}
	
	public KeyParameter getKey(){
		return this.key;
	}
	public int getMacSize(){
		return this.macSize;
	}
	public byte[] getAssociatedText(){
		return this.associatedText.clone();
	}
	public byte[] getNonce(){
		return this.nonce.clone();
	}
	@Override
	public int getAlgCode() {
		// Always returns 0; setAlgCode stores nothing.
		return 0;
	}
	@Override
	public void setAlgCode(int arg) {
	}
}
