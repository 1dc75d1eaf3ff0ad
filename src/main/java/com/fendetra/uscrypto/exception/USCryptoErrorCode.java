/*
 * Declares a class holding one private int error code, initially zero.
 */
package com.fendetra.uscrypto.exception;

public class USCryptoErrorCode {
	private int m_errorCode = 0;
	
}
