package com.huawei.bohr.api.type;

/**
 * A built-in type whose values are plain script values: int, double, boolean and string.
 */
public interface ValueType extends Type {
}
