package ru.telrenor.mea.medlab2018;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "ru.telrenor.mea.medlab2018";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "releaseFlavor";
    public static final int VERSION_CODE = 68;
    public static final String VERSION_NAME = "13.0.68";
    public static final String API_HOST = "https://exhibition-api.example/api/v1/";
    public static final String API_BASE_SITE = "https://exhibition-api.example/";
}
