package com.fendetra.uscrypto.exception;

public class USCryptoException extends Exception {
	// the error code is not kept, only the message
	public USCryptoException(int err_no, String err_name) {
		super(err_name);
		
	}

	/**
	 * Message-only form, equivalent to the two-argument constructor, which drops err_no.
	 */
	public USCryptoException(String err_name) {
		super(err_name);
	}
}
