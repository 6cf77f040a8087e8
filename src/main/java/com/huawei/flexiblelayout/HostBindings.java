/*
 * Exposes a console object with a log function to Bohr scripts through the Bohr annotations; log
 * ignores its content.
 */
package com.huawei.flexiblelayout;

import com.huawei.bohr.api.java_ext.Bohr;

public class HostBindings {
    @Bohr(name = "console")
    public static class Console {
        @Bohr(name = "log")
        public static void log(String content) {
        }
    }
}
