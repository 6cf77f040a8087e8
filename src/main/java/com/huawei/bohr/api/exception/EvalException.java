/*
 * Failure while a script runs; BohrException appends the position to the message.
 */
package com.huawei.bohr.api.exception;

import com.huawei.bohr.api.Position;

/**
 * A failure while a checked tree is evaluated.
 */
public class EvalException extends BohrException {
    public EvalException(String message, Position position) {
        super(message, position);
    }

    /**
     * Same message as LookupException.undefinedSymbol, but raised at run time.
     */
    public static EvalException undefinedSymbol(String name, Position position) {
        return new EvalException("undefined symbol <" + name + ">", position);
    }
}
