package com.velvevo.vkmessager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
