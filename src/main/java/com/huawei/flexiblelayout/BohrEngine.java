/*
 * Holds one lazily created, process-wide Bohr runtime and a root context into which the Event and
 * Console host classes are imported once, at construction. Scripts are compiled through that
 * shared runtime. Each child context made here is chained to the root context's environment as its
 * outer one, so the engine must exist before any child context can be created.
 */
package com.huawei.flexiblelayout;

import com.huawei.bohr.api.Bhc;
import com.huawei.bohr.api.BohrContext;
import com.huawei.bohr.api.BohrRuntime;
import com.huawei.bohr.api.exception.ParseException;
import com.huawei.bohr.api.java_ext.JavaImport;
import com.huawei.flexiblelayout.data.functions.EventExecutor;

/**
 * Bohr Engine providing interaction entrance to bohr runtime.
 */
public class BohrEngine {
    /** bohr tag. */
    public static final String BOHR_TAG = "__bohr";
    /** bohr data key. */
    public static final String DATA_KEY = "$data";
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed engine.
     */
    private static volatile BohrEngine instance;
    private final BohrRuntime runtime;
    private final BohrContext rootContext;

    private BohrEngine() {
        this.runtime = BohrRuntime.builder().build();
        this.rootContext = runtime.createContext();
        JavaImport.importClass(rootContext, EventExecutor.Event.class);
        JavaImport.importClass(rootContext, HostBindings.Console.class);
    }

    public static BohrEngine getInstance() {
        if (instance == null) {
            synchronized (BohrEngine.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building an engine.
                if (instance == null) {
                    instance = new BohrEngine();
                }
            }
        }
        return instance;
    }

    /** compiles the scripts. */
    public Bhc compile(String[] scripts) throws ParseException {
        return runtime.compile(scripts);
    }

    /** compiles the script. */
    public Bhc compile(String script) throws ParseException {
        return runtime.compile(script);
    }

    /**
     * Create new child context.
     *
     * @return child context whose outer environment is the root context's
     */
    public BohrContext createChildContext() {
        BohrContext childContext = runtime.createContext();
        childContext.env().setOuter(rootContext.env());
        return childContext;
    }
}
