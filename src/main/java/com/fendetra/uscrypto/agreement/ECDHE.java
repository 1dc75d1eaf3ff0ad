/*
 * Declares an empty ECDHE class with no fields or methods.
 */
package com.fendetra.uscrypto.agreement;

public class ECDHE {
}
