package com.fendetra.uscrypto.math;

import java.math.BigInteger;

/**
 * A non-negative magnitude that changes in place; intLen is the number of 32-bit words it uses
 * (0 for zero).
 */
class USMutableBigInteger {

	BigInteger value = BigInteger.ZERO;

	int intLen = 0;

	USMutableBigInteger() {
	}

	USMutableBigInteger(int val) {
		setValue(BigInteger.valueOf(val & 0xffffffffL));
	}

	USMutableBigInteger(USMutableBigInteger val) {
		setValue(val.value);
	}

	private void setValue(BigInteger val) {
		value = val;
		intLen = (val.bitLength() + 31) / 32;
	}

	/**
	 * this = this + addend.
	 */
	void add(USMutableBigInteger addend) {
		setValue(value.add(addend.value));
	}

	/**
	 * this = |this - b|; returns the sign of this - b (1, -1, or 0 when they are equal).
	 */
	int subtract(USMutableBigInteger b) {
		BigInteger diff = value.subtract(b.value);
		setValue(diff.abs());
		return diff.signum();
	}
}
