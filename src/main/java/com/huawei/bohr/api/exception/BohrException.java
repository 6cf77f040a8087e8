package com.huawei.bohr.api.exception;

import com.huawei.bohr.api.Position;

/**
 * Base of the checked exceptions a script can raise while it is parsed, checked or evaluated.
 */
public class BohrException extends Exception {
    public BohrException(String message) {
        super(message);
    }

    public BohrException(String message, Position position) {
        super(message + " (" + position + ")");
    }
}
