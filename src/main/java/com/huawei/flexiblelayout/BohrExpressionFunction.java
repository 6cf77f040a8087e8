/*
 * Adapts a Bohr meta function, under a given name, to the ExpressionFunction interface used by
 * expression evaluation. evaluate converts its Java arguments to Bohr objects in the Bohr context
 * held since construction, runs the function, converts the result back to Java and wraps array
 * results in an ArrayValue.
 */
package com.huawei.flexiblelayout;

import androidx.annotation.NonNull;

import com.huawei.bohr.api.BohrContext;
import com.huawei.bohr.api.Position;
import com.huawei.bohr.api.java_ext.JavaTypeMapping;
import com.huawei.bohr.api.meta_object.MetaFunction;
import com.huawei.flexiblelayout.parser.expr.model.ArrayValue;
import com.huawei.flexiblelayout.parser.expr.model.ExpressionContext;

import java.util.Arrays;

/**
 * ExpressionFunction wraps bohr meta function.
 */
public class BohrExpressionFunction implements ExpressionFunction {
    /**
     * Every execute call is given this same position.
     */
    private static final Position DEFAULT_POSITION = new Position(-1, (short) -1, (short) -1);
    private final MetaFunction function;
    private final String name;
    private final BohrContext context;

    public BohrExpressionFunction(String funcName, MetaFunction function, BohrContext context) {
        name = funcName;
        this.function = function;
        this.context = context;
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object evaluate(@NonNull ExpressionContext context, @NonNull Object... args) throws Exception {
        // Conversion uses the stored Bohr context; the ExpressionContext parameter is not read.
        Object[] bhArgs = JavaTypeMapping.toBhObjects(this.context, args);
        Object ret = JavaTypeMapping.toJavaObject(function.execute(bhArgs, DEFAULT_POSITION));
        if (ret != null && ret.getClass().isArray()) {
            // An array result of, say, three elements becomes an ArrayValue over a fixed-size list
            // view of those same three elements.
            return new ArrayValue(Arrays.asList((Object[]) ret));
        }
        return ret;
    }
}
