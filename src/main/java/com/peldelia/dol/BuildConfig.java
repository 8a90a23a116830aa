package com.peldelia.dol;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
