/*
 * Implements a hash-based deterministic random bit generator on SHA-256, keeping its working state
 * (V, C, reseedCounter) in a caller-owned DRBGContext. initializeDrbgHashInit must run first: it
 * sets the 32-byte outlen, which hash_df divides by, and the 55-byte seedlen. prngInstantiate then
 * derives V and C from entropy, nonce and personalization through hash_df. prngReseed mixes in
 * fresh entropy the same way, and prngGenerate fills output through hash_gen and then advances V.
 * All state arithmetic goes through addbits_carry, which adds big-endian byte strings modulo
 * 2^(8·V length).
 */
package com.fendetra.uscrypto.random;

import com.fendetra.uscrypto.USCrypto_HashAlgorithm;
import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

/**
 * Hash-based Deterministic Random Bit Generator
 * 이용할 Hash Algorithm 은 SHA-256을 이용 함
 */
public class HashDRBG implements DRBGCONST {
    //---------------------------------------------------------
    //  prngInstantiate
    //---------------------------------------------------------

    // Prepare the DRBG instantiate 
    protected void prngInstantiate(DRBGCONST.DRBGContext rngcontext, byte[] entropy, byte[] nonce, byte[] personal) throws USCryptoException {
        byte[] seed_material = null;
        byte[] nullV = null;
        int len = 0;

        try {
            // entropy is read without a null check, while nonce and personal may each be null and
            // then add nothing; for example, 32 entropy bytes plus a 16-byte nonce and no personal
            // gives 48 bytes of seed material.
            len = entropy.length;
            if (null != nonce) {
                len += nonce.length;
            }
            if (null != personal) {
                len += personal.length;
            }
            seed_material = new byte[len];

            USCryptoUtil.USArrayCopy(entropy, 0, seed_material, 0, entropy.length);
            if (null != nonce) {
                USCryptoUtil.USArrayCopy(nonce, 0, seed_material, entropy.length, nonce.length);
            }
            if (null != personal) {
                // The personalization bytes go after the entropy bytes and, when present, after
                // the nonce bytes.
                int personal_offset = entropy.length + (null != nonce ? nonce.length : 0);
                USCryptoUtil.USArrayCopy(personal, 0, seed_material, personal_offset, personal.length);
            }

            // V becomes hash_df of the seed material, stretched or compressed to seedlen bytes (55
            // after initializeDrbgHashInit).
            rngcontext.V = hash_df(rngcontext, seed_material, rngcontext.seedlen);
            // nullV is one byte longer than seedlen, and its first byte stays zero from array
            // creation, so C is derived from 0x00 followed by the new V.
            nullV = new byte[rngcontext.seedlen + 1];
            USCryptoUtil.USArrayCopy(rngcontext.V, 0, nullV, 1, rngcontext.seedlen);
            rngcontext.C = hash_df(rngcontext, nullV, rngcontext.seedlen);
        } catch (USCryptoException e) {
            throw new USCryptoException("prngInstantiate Error");
        } finally {
            USCryptoFree.memory_free(seed_material);
            USCryptoFree.memory_free(nullV);
        }
    }

    //---------------------------------------------------------
    //  prngReseed Method
    //---------------------------------------------------------

    /**
     * prngReseed : Get reseed by appling current DRBG Method
     * int additional_len : 현재 받은 additional input의 길이
     */
    public void prngReseed(DRBGCONST.DRBGContext rngcontext, byte[] entropy, byte[] additional_input) throws USCryptoException {
        byte[] seed_material = null;
        byte[] one = {0x01};
        byte[] nullV = null;
        int additional_len = 0;

        try {
            if (null != additional_input) {
                additional_len = additional_input.length;
            }
            // The layout is 0x01 || V || entropy || additional; with a 55-byte V, 32 entropy bytes
            // and no additional input this is 88 bytes.
            seed_material = new byte[1 + rngcontext.V.length + entropy.length + additional_len];

            USCryptoUtil.USArrayCopy(one, 0, seed_material, 0, one.length);
            USCryptoUtil.USArrayCopy(rngcontext.V, 0, seed_material, 1, rngcontext.V.length);

            USCryptoUtil.USArrayCopy(entropy, 0, seed_material, 1 + rngcontext.V.length, entropy.length);
            // A zero-length additional array is treated like null and contributes nothing.
            if (0 != additional_len) {
                USCryptoUtil.USArrayCopy(additional_input, 0, seed_material, 1 + rngcontext.V.length + entropy.length, additional_len);
            }

            rngcontext.V = hash_df(rngcontext, seed_material, rngcontext.seedlen);
            // C is rebuilt from 0x00 || new V, exactly as during instantiation.
            nullV = new byte[rngcontext.V.length + 1];

            USCryptoUtil.USArrayCopy(rngcontext.V, 0, nullV, 1, rngcontext.V.length);
            rngcontext.C = hash_df(rngcontext, nullV, rngcontext.seedlen);
            // Reseeding restarts the counter at 1; prngGenerate adds this counter into V.
            rngcontext.reseedCounter = 1;
        } catch (USCryptoException e) {
            throw new USCryptoException("prngReseed Error");
        } finally {
            USCryptoFree.memory_free(nullV);
            USCryptoFree.memory_free(seed_material);
        }
    }

    //---------------------------------------------------------
    //  prngGenerate and generate method
    //---------------------------------------------------------

    /**
     * Hash Based DRBG prng Generate
     */
    public void prngGenerate(byte[] outData, DRBGCONST.DRBGContext rngcontext, int requested_number_of_bytes, byte[] additional) throws USCryptoException {
        byte[] w = null;
        byte[] temp_w = null;
        byte[] H = null;
        byte[] temp_h = null;
        byte[] v = null;

        USCrypto_HashAlgorithm MD = null;

        try {
            MD = new USCrypto_HashAlgorithm("SHA256");

            // With additional input, w = SHA-256(0x02 || V || additional) is added into the low
            // end of V before output. A non-null empty array still takes this path, unlike null.
            if (null != additional) {
                temp_w = arrayConcatenate((byte) 0x02, rngcontext.V, additional);
                MD.update(temp_w);
                w = MD.digest();

                rngcontext.V = addbits_carry(rngcontext.V, w);
            }
            // hash_gen works on a copy of V, so V is unchanged here; outData must hold at least
            // requested_number_of_bytes.
            hash_gen(outData, rngcontext.V, rngcontext.seedlen, requested_number_of_bytes);

            // H is hashed from V as it stands after any additional-input mixing, prefixed with
            // 0x03.
            temp_h = arrayConcatenate((byte) 0x03, rngcontext.V, null);
            MD.update(temp_h);
            H = MD.digest();
            // Each addition wraps modulo 2^(8·V length), and shorter addends such as the 32-byte H
            // line up with the last bytes of V.
            v = addbits_carry(rngcontext.V, H);
            v = addbits_carry(v, rngcontext.C);

            // The counter enters as a 4-byte big-endian value in V's last four bytes; this method
            // reads reseedCounter but does not change it.
            rngcontext.V = addbits_carry(v, intToByteArray(rngcontext.reseedCounter));
        } catch (USCryptoException e) {
            throw new USCryptoException("prngGenerate Error");
        } finally {
            USCryptoFree.memory_free(w);
            USCryptoFree.memory_free(temp_w);
            USCryptoFree.memory_free(H);
            USCryptoFree.memory_free(temp_h);
            USCryptoFree.memory_free(v);
        }
    }

    /**
     * Performs the same steps as prngGenerate, with the same state updates and the same error
     * message.
     */
    public void prngGenerate_Debug(byte[] outData, DRBGCONST.DRBGContext rngcontext, int requested_number_of_bytes, byte[] additional) throws USCryptoException {
        byte[] w = null;
        byte[] temp_w = null;
        byte[] H = null;
        byte[] temp_h = null;
        byte[] v = null;

        USCrypto_HashAlgorithm MD = null;

        try {
            MD = new USCrypto_HashAlgorithm("SHA256");

            if (null != additional) {
                temp_w = arrayConcatenate((byte) 0x02, rngcontext.V, additional);
                MD.update(temp_w);
                w = MD.digest();

                rngcontext.V = addbits_carry(rngcontext.V, w);
            }
            hash_gen(outData, rngcontext.V, rngcontext.seedlen, requested_number_of_bytes);

            temp_h = arrayConcatenate((byte) 0x03, rngcontext.V, null);
            MD.update(temp_h);
            H = MD.digest();
            v = addbits_carry(rngcontext.V, H);
            v = addbits_carry(v, rngcontext.C);

            rngcontext.V = addbits_carry(v, intToByteArray(rngcontext.reseedCounter));
        } catch (USCryptoException e) {
            throw new USCryptoException("prngGenerate Error");
        } finally {
            USCryptoFree.memory_free(w);
            USCryptoFree.memory_free(temp_w);
            USCryptoFree.memory_free(H);
            USCryptoFree.memory_free(temp_h);
            USCryptoFree.memory_free(v);
        }
    }

    //---------------------------------------------------------
    //  Private Method for DRBG Method
    //---------------------------------------------------------

    /**
     * Integer.toByteArray
     */
    private static byte[] intToByteArray(int i) {
        // Big-endian encoding; for example 440 becomes 00 00 01 B8.
        byte[] b = new byte[4];

        b[0] = (byte) ((i >>> 24) & 0xFF);
        b[1] = (byte) ((i >>> 16) & 0xFF);
        b[2] = (byte) ((i >>> 8) & 0xFF);
        b[3] = (byte) (i & 0xFF);

        return b;
    }

    /**
     * additional_len이 6이고, 내용이 EF604DED51DB, V의 길이가 55일때
     * 아래와 같은 내용을 가진 array를 리턴해준다.
     * <p>
     * 0x02 + V + 0xEF604DED51DB
     */
    private static byte[] arrayConcatenate(byte val, byte[] v, byte[] additional) {
        byte[] material = null;
        int len = 0;

        byte[] one = {val};

        // The result is val || v || additional, and a null additional gives just val || v;
        // prngGenerate uses it with prefixes 0x02 and 0x03.
        len = 1 + v.length;
        if (null != additional) {
            len += additional.length;
        }
        material = new byte[len];

        USCryptoUtil.USArrayCopy(one, 0, material, 0, 1);
        USCryptoUtil.USArrayCopy(v, 0, material, 1, v.length);
        if (null != additional) {
            USCryptoUtil.USArrayCopy(additional, 0, material, 1 + v.length, additional.length);
        }

        return material;
    }

    /**
     * Hash DRBG Method
     * required_number_of_bytes = 55
     * outlen = 32
     * <p>
     * SHA256 : 32 byte
     */
    private byte[] hash_df(DRBGCONST.DRBGContext rngcontext, byte[] input, int required_number_of_bytes) throws USCryptoException {

        byte[] temp = null;
        byte[] v = null;
        byte[] no_of_bits_to_return_32bit_string = null;
        byte[] hashval = null;
        byte[] counter_8bit_string = null;

        int outlen = 0;
        int len = 0;
        int no_of_bits_to_return = 0;
        int remaining = 0;
        int counter = 0;
        int i = 0;

        USCrypto_HashAlgorithm MD = null;

        try {
            // outlen comes from the context, so a context not set up by initializeDrbgHashInit has
            // outlen 0 and the next line divides by zero; it must match the 32-byte SHA-256
            // digest.
            outlen = rngcontext.outlen;
            // Ceiling division gives the block count; for 55 requested bytes, (55 + 31) / 32 = 2.
            len = (required_number_of_bytes + outlen - 1) / outlen;
            // For 55 bytes the bit count is 440, encoded as 00 00 01 B8 in every block's prefix.
            no_of_bits_to_return = required_number_of_bytes * 8;
            remaining = required_number_of_bytes;
            counter = 1;

            no_of_bits_to_return_32bit_string = intToByteArray(no_of_bits_to_return);

            temp = new byte[required_number_of_bytes];
            // One buffer is reused for every block as counter byte, 4-byte bit count, then input;
            // only the counter byte changes between rounds.
            v = new byte[5 + input.length];

            MD = new USCrypto_HashAlgorithm("SHA256");

            for (i = 0; i < len; i++) {

                counter_8bit_string = new byte[1];
                // The counter is a single byte starting at 1, so it would wrap only past 255
                // blocks.
                counter_8bit_string[0] = (byte) (counter & 0xFF);

                USCryptoUtil.USArrayCopy(counter_8bit_string, 0, v, 0, 1);
                USCryptoUtil.USArrayCopy(no_of_bits_to_return_32bit_string, 0, v, 1, 4);
                USCryptoUtil.USArrayCopy(input, 0, v, 5, input.length);

                MD.update(v);
                hashval = MD.digest();

                // Only the last block is truncated: for 55 bytes, 32 come from block one at offset
                // 0 and 23 from block two at offset 32.
                int frag_len = outlen;
                if (frag_len > remaining) {
                    frag_len = remaining;
                }

                USCryptoUtil.USArrayCopy(hashval, 0, temp, i * outlen, frag_len);
                USCryptoFree.memory_free(hashval);
                remaining = remaining - frag_len;
                counter = counter + 1;

            }
        } catch (USCryptoException e) {
            throw new USCryptoException("hash_df Error");
        } finally {
            if (v != null) USCryptoFree.memory_free(v);
            if (no_of_bits_to_return_32bit_string != null) USCryptoFree.memory_free(no_of_bits_to_return_32bit_string);
            if (counter_8bit_string != null) USCryptoFree.memory_free(counter_8bit_string);
        }

        return temp;
    }

    /**
     * Hash DRBG Method
     * SHA256 : 8bit * 32 b
     */
    private void hash_gen(byte[] outData, byte[] v, int seedlen, int requested_number_of_bytes) throws USCryptoException {

        byte[] data = null;
        byte[] w_i = null;

        int outlen = 0;
        int m = 0;
        int remaining = 0;
        int i = 0;

        USCrypto_HashAlgorithm MD = null;

        try {
            MD = new USCrypto_HashAlgorithm("SHA256");

            // The block size is fixed at SHA-256's 32 bytes here and does not depend on the
            // context's outlen.
            outlen = 32;
            // For example, 40 requested bytes give m = 2, written as 32 bytes and then 8; a
            // request of 0 writes nothing.
            m = (requested_number_of_bytes + outlen - 1) / outlen;
            remaining = requested_number_of_bytes;
            // A private copy keeps the per-block increments from touching the caller's V.
            data = new byte[v.length];

            USCryptoUtil.USArrayCopy(v, 0, data, 0, v.length);

            for (i = 0; i < m; i++) {
                MD.update(data);

                w_i = MD.digest();

                int frag_len = outlen;
                if (frag_len > remaining) {
                    frag_len = remaining;
                }

                USCryptoUtil.USArrayCopy(w_i, 0, outData, i * outlen, frag_len);
                // The hashed data steps up by one as a big-endian integer, with the carry running
                // into higher bytes, so each block hashes a distinct value.
                data = addbits_carry(data, intToByteArray(1));
                remaining -= frag_len;

                USCryptoFree.memory_free(w_i);
            }
        } catch (USCryptoException e) {
            throw new USCryptoException("hash_gen Error");
        } finally {
            if (data != null) USCryptoFree.memory_free(data);
        }
    }

    /**
     * Initailize the DRBG Instatiate Method
     */
    public void initializeDrbgHashInit(DRBGCONST.DRBGContext drbgContext) {
        // A null context is ignored silently and no exception is thrown.
        if (drbgContext == null) return;

        // These are bytes: strength 32, seedlen 55 and outlen 32. min_entropy is the strength, 32.
        drbgContext.strength = 256 / 8;
        drbgContext.seedlen = SEED_BITS_LENGTH / 8;
        drbgContext.outlen = 256 / 8;

        // Fresh zero-filled arrays replace any earlier state, so re-running this wipes V and C
        // until the next instantiation.
        drbgContext.V = new byte[drbgContext.seedlen];
        drbgContext.C = new byte[drbgContext.seedlen];
        drbgContext.oldV = new byte[drbgContext.seedlen];

        // The minimum entropy length equals the 32-byte strength, and the entropy and nonce maxima
        // both use DRBG_MAX_LENGTH.
        drbgContext.min_entropy = drbgContext.strength;
        drbgContext.max_entropy = DRBG_MAX_LENGTH;
        drbgContext.min_nonce = 1;
        drbgContext.max_nonce = DRBG_MAX_LENGTH;
    }

    /**
     * V += other
     */
    private byte[] addbits_carry(byte[] dest, byte[] add) throws USCryptoException {
        byte[] result = null;

        int carry = 0;
        int r = 0;
        int i;
        int dest_idx = 0;
        int add_idx = 0;
        int remain = 0;

        try {
            // Precondition: the addend may not be longer than dest; the catch below replaces this
            // message with a generic one.
            if (dest.length < add.length) {
                throw new USCryptoException("HashDRBG.add_bist_and_carry() : add's length is bigger than dest's length");
            }
            result = new byte[dest.length];
            USCryptoUtil.USArrayCopy(dest, 0, result, 0, dest.length);
            carry = 0;
            // Both indexes start at the last byte, so add is aligned to the least significant end
            // of dest.
            dest_idx = dest.length - 1;
            add_idx = add.length - 1;

            // 임시 데이터 result와 add 데이터를 합한다.
            // result에 저장될 데이터는 비트 연산자(&)를 이용하여 1Byte에 해당하는 결과값만 저장한다.
            for (i = 0; i < add.length; i++) {
                // Bytes are masked to unsigned values, so r is at most 0xFF + 0xFF + 1 and the
                // carry is 0 or 1.
                r = (0x00FF & result[dest_idx]) + (0x00FF & add[add_idx]) + carry;
                if (r > 0xFF) carry = 1;
                else carry = 0;
                result[dest_idx] = (byte) (r & 0xFF);
                dest_idx--;
                add_idx--;
            }

            // A carry left after the overlap moves into dest's higher bytes; for example, {0x00,
            // 0xFF} plus {0x01} gives {0x01, 0x00}.
            remain = dest.length - add.length;
            if (carry > 0 && remain > 0) {
                for (i = 0; i < remain; i++) {
                    // carry is reused to hold the incremented byte value, so exceeding 0xFF means
                    // the carry continues.
                    carry = result[dest_idx] & 0xFF;
                    carry++;

                    result[dest_idx] = (byte) (carry & 0xFF);
                    // stop once the byte did not overflow
                    if (carry <= 0xFF) {
                        break;
                    } else {
                        // If every remaining byte was 0xFF they all become 0x00 and the final
                        // carry is dropped, which gives wrap-around modulo 2^(8·dest length).
                        dest_idx--;
                    }
                }

            }
        } catch (USCryptoException e) {
            throw new USCryptoException("addbits_carry Error");
        }
        return result;
    }

}
