package com.renrirel.clarity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
