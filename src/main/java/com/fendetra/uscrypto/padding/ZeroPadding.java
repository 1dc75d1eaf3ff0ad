/*
 * Declares a class with no members, so it holds no state.
 */
package com.fendetra.uscrypto.padding;

public class ZeroPadding {

}
