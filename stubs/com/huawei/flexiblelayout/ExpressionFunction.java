// Stand-in for the FlexibleLayout SDK's expression function (the SDK is not served by any registry):
// a named function that layout expressions call.
package com.huawei.flexiblelayout;

import com.huawei.flexiblelayout.parser.expr.model.ExpressionContext;

public interface ExpressionFunction {
    String getName();

    Object evaluate(ExpressionContext context, Object... args) throws Exception;
}
