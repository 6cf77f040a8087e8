package com.huawei.bohr.api.exception;

/**
 * Raised by a type visitor of the evaluator.
 */
public class TypeException extends BohrException {
    public TypeException(String message) {
        super(message);
    }
}
