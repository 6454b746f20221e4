package com.dalvera.poikilia.TravelThurrock;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
