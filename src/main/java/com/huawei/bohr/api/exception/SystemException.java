package com.huawei.bohr.api.exception;

/**
 * Unchecked: a misuse of the engine by its host code or a state the engine never expects.
 */
public class SystemException extends RuntimeException {
    public SystemException(String message) {
        super(message);
    }

    public static SystemException notReachable() {
        return new SystemException("not reachable");
    }

    public static SystemException notImplements() {
        return new SystemException("not implements");
    }

    public static SystemException duplicateDefinedSymbol(String name) {
        return new SystemException("duplicate symbol <" + name + ">");
    }
}
