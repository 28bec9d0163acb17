package com.torrinix.p_connect;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
