package com.huawei.fl.logger;

/**
 * Container class
 */
public final class R {
}
