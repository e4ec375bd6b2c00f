package com.bradavex.drive.database.dto;

import java.util.List;
import java.util.Map;

/**
 * A GDPR consent with the browser and device details recorded with it.
 */
public class GdprConsentRequest {
    public String consentValue;
    public String consentVersion;
    public String consentedAt;
    public String pageUrl;
    public String referrer;
    public String browserLanguage;
    public List<String> browserLanguages;
    public String timezone;
    public String platform;
    public String vendor;
    /**
     * Boxed so that a value the page could not read stays null instead of zero.
     */
    public Integer screenWidth;
    public Integer screenHeight;
    public Integer colorDepth;
    public Double devicePixelRatio;
    public Boolean cookieEnabled;
    public String doNotTrack;
    public String geoPermission;
    public Double geoLatitude;
    public Double geoLongitude;
    public Double geoAccuracy;
    /**
     * Any further collected values as plain key/value pairs.
     */
    public Map<String, Object> raw;
}
