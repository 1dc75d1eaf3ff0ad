package com.fendetra.uscrypto.random;

public interface DRBGCONST {

	static final int DRBG_KAT_TEST = 2;

	/**
	 * Integer.MAX_VALUE - 15 = 2147483632. initializeDrbgHashInit uses it as both max_entropy and
	 * max_nonce.
	 */
	static final int DRBG_MAX_LENGTH = Integer.MAX_VALUE - 15;

	final static int SEED_BITS_LENGTH_OVER_384BITS = 888;
	static final int SEED_BITS_LENGTH = 440;

	// The maximum of number of bits per request for prngGenerate method.
	static final int MAX_NUMBER_OF_BITS_PER_REQUEST = 5000;

	// The maximum of entropy input length.
	static final long MAX_ENTROPY_INPUT_LENGTH = 65536;

	// The maximum of personal string length.
	static final long MAX_PERSONAL_STRING_LENGTH = 512;

	// The maximum of additional input string length.
	static final long MAX_ADDITIONAL_INPUT_LENGTH = 512;

	// The maximum number of requests that may be processed between reseeds.
	static final int RESEED_INTERVAL = 0X1000000;

	/**
	 * This is half the reseed interval: 0x1000000 >> 1 = 0x800000 (8388608).
	 */
	static final int DRBG_HEALTH_INTERVAL = RESEED_INTERVAL >> 1;

	// DRBG Status value
	static final int uninit = 1;
	static final int ready = 2;
	static final int reseed = 3;
	static final int drbgerr = 4;

	static final int drbg_service = 5;
	static final int drbg_service_test = 6;

	// Error Values
	static final int FIPS_R_NOT_INSTANTIATED = 1;
	static final int FIPS_R_ERROR_INITIALISING_DRBG = 2;
	static final int FIPS_R_PERSONALISATION_STRING_TOO_LONG = 3;
	static final int FIPS_R_IN_ERROR_STATE = 4;
	static final int FIPS_R_ALREADY_INSTANTIATED = 5;
	static final int FIPS_R_ERROR_RETRIEVING_ENTROPY = 6;
	static final int FIPS_R_ERROR_RETRIEVING_NONCE = 7;
	static final int FIPS_R_ERROR_INSTANTIATING_DRBG = 8;
	static final int FIPS_F_FIPS_DRBG_CHECK = 9;
	static final int FIPS_R_REQUEST_TOO_LARGE_FOR_DRBG = 10;
	static final int FIPS_R_RESEED_ERROR = 11;
	static final int FIPS_R_GENERATE_ERROR = 12;
	static final int FIPS_R_ERROR_ILLEGAL_ARGUMENT = 13;
	static final int FIPS_R_CONTINUEES_RANDOM_CHECK_ERROR = 14;

	/**
	 * DRBG context state
	 */
	public static class DRBGContext {

		/**
		 * initializeDrbgHashInit fills strength, seedlen and outlen in bytes (32, 55, 32), and
		 * hash_df divides by outlen. A context left with outlen 0 therefore fails there.
		 */
		int strength = 0;
		int min_entropy;
		int max_entropy;
		int min_nonce;
		int max_nonce;
		int seedlen = 0;
		int outlen = 0;

		public int DRBG_STATUS = 0;
		public int SERVICE_FLAG = 0;
		/**
		 * Instantiate and reseed replace V and C with new seedlen-byte arrays rather than filling
		 * them in place.
		 */
		byte[] V = null; // byte array of size seedlen
		byte[] C = null; // byte array of size seedlen
		byte[] oldV = null;

		// Check RESEED_INTERVAL
		int reseedCounter = 0;
		/**
		 * prngReseed sets reseedCounter to 1. prngGenerate adds it to V as 4 big-endian bytes.
		 */
		int health_check_cnt = 0;

		/*** For KAT ***/
		byte[] test_entropy = null;
		byte[] test_nonce = null;
	}

}
