package com.tencent.ados;

/**
 * Results that a hooked binder call gives in place of the real call's.
 */
public class ProxyResults {
    /**
     * A start that the hook ends without starting anything: the guest sees a start that went well.
     */
    public static final Integer DEFAULT = 0;
}
