/*
 * Declares an empty public class with no fields or methods.
 */
package com.fendetra.uscrypto.exception;

public class USCryptoErrorString {
	
}
