// Stand-in for the FlexibleLayout SDK's array value (the SDK is not served by any registry):
// an array result handed back to layout expressions.
package com.huawei.flexiblelayout.parser.expr.model;

import java.util.ArrayList;
import java.util.Collection;

public class ArrayValue extends ArrayList<Object> {
    public ArrayValue(Collection<?> values) {
        super(values);
    }
}
