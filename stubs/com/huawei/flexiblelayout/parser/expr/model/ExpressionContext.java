// Stand-in for the FlexibleLayout SDK's expression context (the SDK is not served by any registry):
// the data an expression is evaluated against; the bohr glue passes it on without reading it.
package com.huawei.flexiblelayout.parser.expr.model;

public interface ExpressionContext {
}
