/*
 * Functional interface with one method that takes any number of arguments and returns an object.
 */
package com.huawei.flexiblelayout.data.functions;

@FunctionalInterface
public interface FLFunction {
    Object call(Object... vars);
}
