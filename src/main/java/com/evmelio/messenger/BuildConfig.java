package com.evmelio.messenger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
