package ru.pelrevel.full.hfpager;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ru.pelrevel.demo.hfpager";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "demo";
    public static final int VERSION_CODE = 311;
    public static final String VERSION_NAME = "3.11";
    // Fields from product flavor: demo
    public static final String flavorId = "ru.pelrevel.demo.hfpager";
    public static final String sid = "Z2Rqd2dkZWp3eWR0ZXdkc2Fqc2FqZ2R3b3Bld3BpZQ==";
}
