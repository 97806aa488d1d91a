package com.brivono.phone.gpstracker;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
