/*
 * Collects the values that the startup and report requests read through the getters. Device facts
 * arrive through the setters, SDK values through initSdkVersions, and the app version through
 * initAppVersion. The counter's configuration Bundle, passed to setConfiguration, can override the
 * API key, the report URL and the app version. initAppVersion copies what MetricaUtils has cached,
 * so MetricaUtils.init must run first, or the name and code keep that class's defaults.
 */
package com.yandex.metrica;

import android.os.Bundle;

import unnamed.MetricaUtils;
import unnamed.StringChecks;

/**
 * What the startup and report requests send: device, SDK and app facts, the ids the startup
 * answer gave, and the base URL (the custom report URL if set, else system property
 * metrica.baseUrl, else the analytics host).
 */
public class RequestSettings {

    /**
     * All of these stay null until set, and their getters then return null.
     */
    private String uuid, deviceId, platform, sdkVersion, manufacturer, model, osVersion, locale, apiKey, protocolVersion, sdkVersionName, appVersionName, customReportUrl, customAppVersion;
    private int screenWidth, screenHeight, screenDpi, appVersionCode;
    private float scaleFactor;

    public void setUuid( String uuid ) { this.uuid = uuid; }
    public void setDeviceId( String deviceId ) { this.deviceId = deviceId; }
    public void setPlatform( String platform ) { this.platform = platform; }
    public void setSdkVersion( String sdkVersion ) { this.sdkVersion = sdkVersion; }
    public void setManufacturer( String manufacturer ) { this.manufacturer = manufacturer; }
    public void setModel( String model ) { this.model = model; }
    public void setOsVersion( String osVersion ) { this.osVersion = osVersion; }
    public void setLocale( String locale ) { this.locale = locale; }
    public void setApiKey( String apiKey ) { this.apiKey = apiKey; }
    public void setScreenWidth( int screenWidth ) { this.screenWidth = screenWidth; }
    public void setScreenHeight( int screenHeight ) { this.screenHeight = screenHeight; }
    public void setScreenDpi( int screenDpi ) { this.screenDpi = screenDpi; }
    public void setScaleFactor( float scaleFactor ) { this.scaleFactor = scaleFactor; }

    /**
     * The SDK's own facts.
     */
    public void initSdkVersions() {
        protocolVersion = "2";
        sdkVersionName = "1.00";
    }

    /**
     * The app's version, as MetricaUtils.init read it.
     */
    public void initAppVersion() {
        appVersionName = MetricaUtils.getAppVersionName();
        appVersionCode = MetricaUtils.getAppVersionCode();
    }

    /**
     * Takes the API key, report URL and app version the counter's configuration sets.
     */
    void setConfiguration( Bundle configuration ) {
        // A missing or empty key in the Bundle keeps the API key set earlier.
        if ( !StringChecks.isEmpty( configuration.getString( CounterConfiguration.API_KEY ) ) ) {
            apiKey = configuration.getString( CounterConfiguration.API_KEY );
        }
        // Unlike the API key, these two are overwritten even with null, so a configuration without
        // them clears earlier custom values.
        customReportUrl = configuration.getString( CounterConfiguration.REPORT_URL );
        customAppVersion = configuration.getString( CounterConfiguration.APP_VERSION );
    }

    public String getUuid() { return uuid; }
    public String getProtocolVersion() { return protocolVersion; }
    public String getSdkVersionName() { return sdkVersionName; }
    public String getSdkVersion() { return sdkVersion; }
    public String getDeviceId() { return deviceId; }
    public String getPlatform() { return platform; }
    public String getApiKey() { return apiKey; }
    public String getManufacturer() { return manufacturer; }
    public String getModel() { return model; }
    public String getOsVersion() { return osVersion; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public int getScreenDpi() { return screenDpi; }
    public float getScaleFactor() { return scaleFactor; }
    public String getLocale() { return locale; }
    /**
     * A non-empty custom version wins. For example, with customAppVersion null and appVersionName
     * "2.3", the result is "2.3".
     */
    public String getAppVersion() { return StringChecks.isEmpty( customAppVersion ) ? appVersionName : customAppVersion; }
    public int getAppVersionCode() { return appVersionCode; }

    public String getBaseUrl() {
        // Falls back in three steps: a non-empty custom URL, then the system property, then the
        // built-in default. A custom URL of "" therefore goes on to the property.
        return StringChecks.isEmpty( customReportUrl ) ? System.getProperty( "metrica.baseUrl", "https://startup.mobile.yandex.net/" ) : customReportUrl;
    }

    /**
     * Startup is done once the server has given both a uuid and a device id.
     */
    public boolean hasStartupIds() {
        // If either id is null or empty, this is false.
        return !StringChecks.isEmpty( uuid ) && !StringChecks.isEmpty( deviceId );
    }
}
