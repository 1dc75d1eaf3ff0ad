package com.fendetra.uscrypto;

/**
 * There are two sets of constants with overlapping values 0 to 3. The manager's state code uses
 * the upper-case set.
 */
public class USCryptoStatus {
    // 모듈 상태 코드에 대한 대역값 출력 목록정의
    public final static int ServiceState = 0;
    public final static int DeactivateState = 1;
    public final static int PowerSelfTest = 2;
    public final static int ErrState = 3;

    public final static int APPROVED_MODE 		= 0; //검증대상 동작모드 (0)
    public final static int NON_APPROVED_MODE 	= 1; // 검증대상 동작모드가 아닌 정지상태 (1)
    public final static int SELFTEST_STATE 		= 2; //자가시험 실행중인 상태 (2)
    public final static int CRITICAL_ERROR 		= 3; // 검증대상이 에러가 발생한 상태 (3)

    // 상태표시 로그를 위한 상태에 대한 표시 문자를 반환 한다.
    public static String getStateMsg (int state) {
        // Unknown values return null. Because the values overlap, ServiceState maps to the
        // APPROVED_MODE text.
        String message = null;
        if (state == APPROVED_MODE) message = "APPROVED_MODE (검증대상 동작모드)";
        else if (state == NON_APPROVED_MODE) message = "NON_APPROVED_MODE (검증대상 대기상태)";
        else if (state == SELFTEST_STATE) message = "SELFTEST_STATE (자가시험 진행 중)";
        else if (state == CRITICAL_ERROR) message = "CRITICAL_ERROR (심각한 오류)";
        return message;
    }
}
