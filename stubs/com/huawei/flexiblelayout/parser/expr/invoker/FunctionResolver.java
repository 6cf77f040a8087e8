// Stand-in for the FlexibleLayout SDK's function resolver (the SDK is not served by any registry):
// turns an expression into the function it names, or null.
package com.huawei.flexiblelayout.parser.expr.invoker;

import com.huawei.flexiblelayout.ExpressionFunction;

public interface FunctionResolver {
    ExpressionFunction compile(String expression);
}
