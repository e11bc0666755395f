package com.NorviRen.imn2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
