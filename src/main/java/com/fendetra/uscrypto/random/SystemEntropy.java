package com.fendetra.uscrypto.random;

import com.fendetra.uscrypto.exception.USCryptoException;
import com.fendetra.uscrypto.util.USCryptoFree;
import com.fendetra.uscrypto.util.USCryptoUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Entropy source combining SecureRandom seed bytes with OS free memory samples
 */
public class SystemEntropy {
    // Random Seed Length (bytes)
    private static final int SEED_BYTES = 40;
    /**
     * genSeed returns 40 bytes: the first 24 of the 40 SecureRandom bytes, then 16 memory-sample
     * bytes. All 40 SecureRandom bytes go through the health test.
     */
    private static final int PRIMARY_USE_BYTES = 24;
    private static final int AUX_BYTES = 16;
    private static final int TOTAL_SEED_BYTES = 40;

    // RCT Cut-off
    private static final int RCT_CUTOFF = 5;

    // APT Window and CutOff Value
    private static final int APT_WINDOW = 16;
    /**
     * APT fails when one byte value occurs 6 or more times within a 16-byte window.
     */
    private static final int APT_CUTOFF = 6;

    // OS Memory Sample Count
    private static final int OS_MEMORY_SAMPLE_COUNT = 8;

    private final OperatingSystemMXBean m_osMXBean = ManagementFactory.getOperatingSystemMXBean();
    private final Method m_freeMemoryMethod;

    public SystemEntropy() throws USCryptoException {
        Method method = null;
        try {
            // getFreeMemorySize is tried first. If neither method exists, construction throws, so
            // every instance holds a usable Method.
            method = com.sun.management.OperatingSystemMXBean.class.getMethod("getFreeMemorySize");
        } catch (NoSuchMethodException e1) {
            try {
                // fallback for JREs without getFreeMemorySize
                method = com.sun.management.OperatingSystemMXBean.class.getMethod("getFreePhysicalMemorySize");
            } catch (NoSuchMethodException e2) {
                throw new USCryptoException("OS memory method not found: JRE not supported");
            }
        }

        // The method is looked up on the public interface com.sun.management.OperatingSystemMXBean,
        // which the bean implements and whose package the JDK exports.
        method.setAccessible(true);
        m_freeMemoryMethod = method;
    }

    private long getFreeMemory() throws USCryptoException {
        try {
            return (Long) m_freeMemoryMethod.invoke(m_osMXBean);
        } catch (Exception e) {
            throw new USCryptoException("Failed to get OS free memory: " + e.getMessage());
        }
    }


    protected final synchronized int read(byte[] entr_bytes) throws USCryptoException {
        // Seed 받을 Buffer 생성
        ByteBuffer buffer = ByteBuffer.wrap(entr_bytes);

        // The whole array is filled, 40 bytes per genSeed call, with the last chunk cut short. For
        // example, 100 bytes takes 3 calls: 40 + 40 + 20. An empty array returns 0 without
        // generating anything.
        int rem = buffer.remaining();

        int bytes = 0;
        int len = rem;

        while (bytes < len) {
            byte[] rnd = genSeed();
            int copyLen = Math.min(TOTAL_SEED_BYTES, len - bytes);

            buffer.put(rnd, 0, copyLen);
            bytes += copyLen;

            USCryptoFree.memory_free(rnd);
        }

        return rem;
    }


    protected final synchronized byte[] genSeed() throws USCryptoException {
        byte[] baSecureRandom = new byte[SEED_BYTES];
        byte[] baAuxRandom = new byte[AUX_BYTES];
        byte[] baTotalSeed = new byte[TOTAL_SEED_BYTES];

        try {
            // A failed health test is retried once with fresh seed bytes. A second failure throws.
            SecureRandom secureRandom = new SecureRandom();
            baSecureRandom = secureRandom.generateSeed(SEED_BYTES);

            // 첫 번째 Health Check
            boolean bFail = doHealthTest(baSecureRandom);
            if (bFail)    // 실패면 다시 Seed 생성하고 Health Check
            {
                baSecureRandom = secureRandom.generateSeed(SEED_BYTES);

                bFail = doHealthTest(baSecureRandom);
                if (bFail)  // 그래도 실패하면 Exception을 발생 시킨다.
                    throw new USCryptoException("Failed to Generate Random: health test failed");
            }

            // Total Sample OS Memory
            for (int loopIdx = 0; loopIdx < OS_MEMORY_SAMPLE_COUNT; loopIdx++) {
                long freeMemory = getFreeMemory();
                // Only the low 16 bits of each of the 8 samples are kept, low byte first, which
                // fills exactly the 16 AUX_BYTES.
                baAuxRandom[loopIdx * 2] = (byte) (freeMemory & 0xFF);
                baAuxRandom[loopIdx * 2 + 1] = (byte) ((freeMemory >> 8) & 0xFF);
            }

            // CSPR Output and OS Memory Value Aggregate
            USCryptoUtil.USArrayCopy(baSecureRandom, 0, baTotalSeed, 0, PRIMARY_USE_BYTES);
            // baTotalSeed is not freed here. The caller owns the returned array.
            USCryptoUtil.USArrayCopy(baAuxRandom, 0, baTotalSeed, PRIMARY_USE_BYTES, AUX_BYTES);
        } finally {
            USCryptoFree.memory_free(baSecureRandom);
            USCryptoFree.memory_free(baAuxRandom);
        }

        return baTotalSeed;
    }


    /**
     * SP800-90B RCT/APT for TestRandomStrength
     */
    private boolean doHealthTest(byte[] baData) throws USCryptoException {
        // true means the data failed. RCT is checked first, and APT runs only if RCT passes.
        if (getRepetitionCountTest(baData)) return true;

        return getAdaptiveProportionTest(baData);
    }

    /**
     * SP800-90B Repetition Count Test
     */
    private boolean getRepetitionCountTest(byte[] baRandom) throws USCryptoException {
        if (baRandom == null || baRandom.length == 0)
            throw new USCryptoException("RCT: InputData is null or empty.");

        // The test fails on the fifth identical byte in a row. Four equal bytes in a row still
        // pass.
        byte t = baRandom[0];   // Repetition Byte
        int count = 1;          // Repetition Count

        for (int i = 1; i < baRandom.length; i++) {
            if (t == baRandom[i]) {
                count++;

                if (count >= RCT_CUTOFF) return true;   // TestRandomStrength Failed
            } else {
                t = baRandom[i];
                count = 1;
            }
        }

        return false;   // TestRandomStrength Pass
    }

    /**
     * SP800-90B Adaptive Proportion Test
     */
    private boolean getAdaptiveProportionTest(byte[] baRandom) throws USCryptoException {
        if (baRandom == null || baRandom.length == 0)
            throw new USCryptoException("APT: InputData is null or empty.");

        // WINDOW_SIZE내에 CUTOFF_VALUE이상의 같은 Sample이 존재 여부 Check.
        int scanLen = Math.max(1, baRandom.length - APT_WINDOW);    // if (RAND_BYTES <= APT_WINDOW) Scan Fixed 1 times
        // A 40-byte input starts windows at 0 through 23. Inputs of 16 bytes or fewer are scanned
        // once from index 0.
        for (int i = 0; i < scanLen; i++) {
            byte t = baRandom[i];
            int n = 1;      // Same Number 1st Increment, Exclude Loop 1st.
            int limit = Math.min(i + APT_WINDOW, baRandom.length);  // If there's Remain Data less than APT-Window Size
            for (int j = i + 1; j < limit; j++) {
                if (t == baRandom[j]) {
                    n++;

                    // TestRandomStrength Failed
                    if (n >= APT_CUTOFF) return true;
                }
            }
        }

        return false;   // TestRandomStrength Pass
    }
}
