package com.soldelix.bizgroup.share;

/**
 * 封装 result 成功码判断逻辑。
 */
public class ResultChecker {
    /**
     * Only -2 and 0 pass. Every other value, positive or negative, counts as failure.
     */
    public static boolean isSuccessCode(int result) {
        // -2 与 0 都视为成功。
        return result == -2 || result == 0;
    }
}
