package com.huawei.bohr.api.java_ext;

import com.huawei.bohr.ReflectionImporter;
import com.huawei.bohr.api.BohrContext;

/**
 * Imports Java code into a context.
 */
public final class JavaImport {
    private JavaImport() {
    }

    /**
     * Defines the class under its Bohr name (else its simple name) with its public methods and fields.
     */
    public static int importClass(BohrContext context, Class<?> cls) {
        return ReflectionImporter.importClass(context.env(), cls);
    }
}
