package com.fendetra.uscrypto.params;

/**
 * Validation parameters of an EC domain; ECDHParameters holds none, so getValidationParameters
 * gives null.
 */
public class ECDHValidationParameters {
}
