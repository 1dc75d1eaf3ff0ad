/*
 * Checks the static state kept by USCryptoManager. Constructing a manager runs the self-tests and
 * leaves the module active in approved mode. changeDisapprovalState moves the module to
 * non-approved mode, where a hash front end can no longer be built. The state is static and shared
 * with every other test, so each test ends by constructing a new manager to return to approved
 * mode.
 */
package com.fendetra.uscrypto;

import static org.junit.Assert.*;

import com.fendetra.uscrypto.exception.USCryptoException;
import java.lang.reflect.Field;
import org.junit.Test;

public class ManagerTest {

	@Test
	public void startingPassesEverySelfTestAndEndsApproved() throws Exception {
		new USCryptoManager();
		assertEquals(USCryptoStatus.APPROVED_MODE, USCryptoManager.getStatus());
		assertTrue(USCryptoManager.getActive());
		assertEquals(USCryptoStatus.getStateMsg(USCryptoStatus.APPROVED_MODE), USCryptoStatus.getStateMsg(USCryptoManager.getStatus()));
		// the self-test runs only while the manager is testing
		assertFalse(new USCryptoSelfTest().processSelfTest());

		// every known answer comes out in the state the manager runs them in
		Field state = USCryptoManager.class.getDeclaredField("m_stateCode");
		state.setAccessible(true);
		state.setInt(null, USCryptoStatus.SELFTEST_STATE);
		try {
			assertTrue(new USCryptoSelfTest().processSelfTest());
			assertTrue(new USCryptoSelfTest().processSelfTest_RSAPSS());
		} finally {
			// The new manager is built in finally, so approved mode is restored even when an
			// assertion fails and later tests do not run in the self-test state.
			new USCryptoManager();
		}
	}

	@Test
	public void aDisapprovedModuleRefusesItsFrontEnds() {
		USCryptoManager manager = new USCryptoManager();
		try {
			manager.changeDisapprovalState();
			assertEquals(USCryptoStatus.NON_APPROVED_MODE, USCryptoManager.getStatus());
			USCryptoException e = assertThrows(USCryptoException.class, () -> new USCrypto_HashAlgorithm("SHA256"));
			assertEquals("MessageDigest default constructor Not available.", e.getMessage());
		} finally {
			new USCryptoManager();
		}
		assertEquals(USCryptoStatus.APPROVED_MODE, USCryptoManager.getStatus());
	}
}
