/*
 * Declares an empty public class with no fields or methods.
 */
package com.fendetra.uscrypto.asymm.ecc;

public class NISTP384 {
}
