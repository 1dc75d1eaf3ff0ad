/*
 * Adds a sign field, 1 by default, to the mutable big integer. Signed add and subtract compare
 * signs to choose the parent's unsigned add or subtract, and after a subtract they multiply sign
 * by its return value.
 */
package com.fendetra.uscrypto.math;

// USSignedMutableBigInteger
public class USSignedMutableBigInteger extends USMutableBigInteger {
    
	int sign = 1;

    // Constructors

    USSignedMutableBigInteger() {
        super();
    }

    USSignedMutableBigInteger(int val) {
        super(val);
    }

    USSignedMutableBigInteger(USMutableBigInteger val) {
        super(val);
    }

    void signedAdd(USSignedMutableBigInteger addend) {
        if (sign == addend.sign)
            add(addend);
        else
            sign = sign * subtract(addend);

    }

    /**
     * A plain USMutableBigInteger counts as positive, so only the receiver's sign picks the
     * operation.
     */
    void signedAdd(USMutableBigInteger addend) {
        if (sign == 1)
            add(addend);
        else
            sign = sign * subtract(addend);

    }

    /**
     * Opposite signs add magnitudes; for example, 5 minus -3 gives 8 with sign 1.
     */
    void signedSubtract(USSignedMutableBigInteger addend) {
        if (sign == addend.sign)
            sign = sign * subtract(addend);
        else
            add(addend);

    }

    void signedSubtract(USMutableBigInteger addend) {
        if (sign == 1)
            sign = sign * subtract(addend);
        else
            add(addend);
        // A zero result is given sign 1.
        if (intLen == 0)
            sign = 1;
    }
}
