/*
 * Checks a script runtime through one context: expression evaluation by precedence and type, state
 * kept across eval calls, programs compiled and then run through their exported functions, Java
 * methods and values imported into the context, and the exceptions for bad input. JUnit builds a
 * new instance for each test method, so every test gets a fresh runtime and context.
 */
package com.huawei.bohr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.bohr.api.Bhc;
import com.huawei.bohr.api.BohrContext;
import com.huawei.bohr.api.BohrFunction;
import com.huawei.bohr.api.BohrRuntime;
import com.huawei.bohr.api.exception.EvalException;
import com.huawei.bohr.api.exception.LookupException;
import com.huawei.bohr.api.exception.ParseException;

import org.junit.Test;

import java.util.Arrays;

public class BohrContextTest {
    private final BohrRuntime runtime = BohrRuntime.builder().build();
    private final BohrContext context = runtime.createContext();

    @Test
    public void evaluatesExpressionsByPrecedence() throws Exception {
        assertEquals(7L, context.eval("1 + 2 * 3;"));
        // Subtraction groups from the left: (10 - 4) - 3 = 3, where 10 - (4 - 3) would give 9.
        assertEquals(3L, context.eval("10 - 4 - 3;"));
        assertEquals(12.5, context.eval("(4 + 1) * 2.5;"));
        // Addition after a string concatenates from the left: "a" + 1 gives "a1", then "a12", not
        // "a3".
        assertEquals("a12", context.eval("\"a\" + 1 + 2;"));
        assertEquals(true, context.eval("4 > 3 && !(4 == 5);"));
        assertEquals(20L, context.eval("1 >= 2 ? 10 : 20;"));
    }

    @Test
    public void keepsVariablesAndRunsLoopsFunctionsAndArrays() throws Exception {
        context.eval("var s = 0; for (var i = 0; i < 5; i = i + 1) { s = s + i; }");
        // Variables outlive each eval call on the same context: s = 0 + 1 + 2 + 3 + 4 = 10.
        assertEquals(10L, context.eval("s;"));
        assertEquals(120L, context.eval(
                "function fact(n: int): int { if (n < 2) { return 1; } return n * fact(n - 1); } fact(5);"));
        assertEquals(VoidValue.INSTANCE, context.eval("function nop(): void { return; } nop();"));
        // The array has size 3, so a[0] + a.size() = 5 + 3 = 8.
        assertEquals(8L, context.eval("var a = new Array(3); a[0] = 5; a[0] + a.size();"));
        // Index 3 is past the last slot of the size-3 array made by the previous call.
        assertThrows(EvalException.class, () -> context.eval("a[3];"));
        // s is still 10, so the assertion fails.
        assertThrows(EvalException.class, () -> context.eval("assert s < 10;"));
    }

    @Test
    public void invokesExportedFunctionOfCompiledProgram() throws Exception {
        Bhc bhc = runtime.compile("export function add(p: int, q: int): int { return p + q * 10; }"
                + " function hidden(): int { return 1; }");
        BohrFunction[] exported = bhc.getExportFunctions();
        // Only the exported function is listed; hidden is left out.
        assertArrayEquals(new String[] {"add"}, Arrays.stream(exported).map(BohrFunction::name).toArray());

        // The program is evaluated in the context before its function is invoked there.
        context.eval(bhc);
        // 1 + 2 * 10 = 21.
        assertEquals(21L, exported[0].invoke(context, 1L, 2L));
        assertThrows(EvalException.class, () -> exported[0].invoke(context, 1L));
    }

    @Test
    public void callsImportedJavaMethodAndReadsImportedValue() throws Exception {
        ReflectionImporter.importMethod(context.env(), "abs", Math.class.getMethod("abs", long.class));
        ReflectionImporter.importObject(context.env(), "x", 3);
        assertEquals(5L, context.eval("abs(x - 8);"));
    }

    @Test
    public void reportsParseErrorAndUndefinedName() {
        assertThrows(ParseException.class, () -> context.eval("1 + ;"));
        // A missing final semicolon is also a parse error.
        assertThrows(ParseException.class, () -> context.eval("1 + 2"));
        LookupException e = assertThrows(LookupException.class, () -> context.eval("zz + 1;"));
        assertEquals("undefined symbol <zz> (line 0, column 0-2)", e.getMessage());
    }
}
