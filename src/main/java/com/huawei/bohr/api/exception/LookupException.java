package com.huawei.bohr.api.exception;

import com.huawei.bohr.api.Position;

/**
 * A name that does not resolve, or a type that does not fit, found while the tree is checked.
 */
public class LookupException extends BohrException {
    public LookupException(String message, Position position) {
        super(message, position);
    }

    public static LookupException undefinedSymbol(String name, Position position) {
        return new LookupException("undefined symbol <" + name + ">", position);
    }

    public static LookupException duplicateDefinedSymbol(String name, Position position) {
        return new LookupException("duplicate symbol <" + name + ">", position);
    }
}
