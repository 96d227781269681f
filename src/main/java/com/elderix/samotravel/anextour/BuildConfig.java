package com.elderix.samotravel.anextour;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
