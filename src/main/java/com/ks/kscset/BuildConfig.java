package com.ks.kscset;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
