package com.bradavex.sync.space.client;

import com.bradavex.drive.database.dto.GdprConsentRequest;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Fluent builder for a consent request; start from accepted() or rejected() so the consent value
 * is always set before any other field.
 */
public final class GdprConsentRequestBuilder {

    /**
     * One instance is filled by every setter and returned by build(), so later setter calls after
     * build() still change the returned request.
     */
    private final GdprConsentRequest request = new GdprConsentRequest();

    private GdprConsentRequestBuilder() {
        // Defaults the timestamp to construction time as an ISO-8601 UTC string, for example
        // "2024-01-01T12:00:00Z"; consentedAt(...) overrides it.
        request.consentedAt = Instant.now().toString();
    }

    /**
     * Consent value is the literal "accepted"; the rejected() factory uses "rejected".
     */
    public static GdprConsentRequestBuilder accepted() {
        return new GdprConsentRequestBuilder().consentValue("accepted");
    }

    public static GdprConsentRequestBuilder rejected() {
        return new GdprConsentRequestBuilder().consentValue("rejected");
    }

    public GdprConsentRequestBuilder consentValue(String value) {
        request.consentValue = value;
        return this;
    }

    public GdprConsentRequestBuilder consentVersion(String value) {
        request.consentVersion = value;
        return this;
    }

    public GdprConsentRequestBuilder consentedAt(String value) {
        request.consentedAt = value;
        return this;
    }

    public GdprConsentRequestBuilder pageUrl(String value) {
        request.pageUrl = value;
        return this;
    }

    public GdprConsentRequestBuilder referrer(String value) {
        request.referrer = value;
        return this;
    }

    public GdprConsentRequestBuilder browserLanguage(String value) {
        request.browserLanguage = value;
        return this;
    }

    /**
     * The list is stored as given, not copied.
     */
    public GdprConsentRequestBuilder browserLanguages(List<String> value) {
        request.browserLanguages = value;
        return this;
    }

    public GdprConsentRequestBuilder timezone(String value) {
        request.timezone = value;
        return this;
    }

    public GdprConsentRequestBuilder platform(String value) {
        request.platform = value;
        return this;
    }

    public GdprConsentRequestBuilder vendor(String value) {
        request.vendor = value;
        return this;
    }

    public GdprConsentRequestBuilder screenWidth(Integer value) {
        request.screenWidth = value;
        return this;
    }

    public GdprConsentRequestBuilder screenHeight(Integer value) {
        request.screenHeight = value;
        return this;
    }

    public GdprConsentRequestBuilder colorDepth(Integer value) {
        request.colorDepth = value;
        return this;
    }

    public GdprConsentRequestBuilder devicePixelRatio(Double value) {
        request.devicePixelRatio = value;
        return this;
    }

    public GdprConsentRequestBuilder cookieEnabled(Boolean value) {
        request.cookieEnabled = value;
        return this;
    }

    public GdprConsentRequestBuilder doNotTrack(String value) {
        request.doNotTrack = value;
        return this;
    }

    public GdprConsentRequestBuilder geoPermission(String value) {
        request.geoPermission = value;
        return this;
    }

    public GdprConsentRequestBuilder geoLatitude(Double value) {
        request.geoLatitude = value;
        return this;
    }

    public GdprConsentRequestBuilder geoLongitude(Double value) {
        request.geoLongitude = value;
        return this;
    }

    public GdprConsentRequestBuilder geoAccuracy(Double value) {
        request.geoAccuracy = value;
        return this;
    }

    /**
     * The map is stored as given, not copied.
     */
    public GdprConsentRequestBuilder raw(Map<String, Object> value) {
        request.raw = value;
        return this;
    }

    /**
     * Returns the same request each time, so repeated calls do not give independent copies.
     */
    public GdprConsentRequest build() {
        return request;
    }
}
