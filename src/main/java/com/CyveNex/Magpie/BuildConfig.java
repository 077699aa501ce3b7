package com.CyveNex.Magpie;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
