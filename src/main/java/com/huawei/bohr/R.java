package com.huawei.bohr;

public final class R {
}
