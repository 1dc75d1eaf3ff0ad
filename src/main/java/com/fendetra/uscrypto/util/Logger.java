/*
 * Declares a class with no fields or methods beyond its public no-argument constructor.
 */
package com.fendetra.uscrypto.util;

public class Logger {

	public Logger() {
	}

}
