package com.bradavex.drive.database.dto;

/**
 * The consent as the server recorded it.
 */
public class GdprConsentResponse {
    /**
     * Assigned by the server and positive once the consent is recorded.
     */
    public Long id;
    public String consentValue;
    public String consentVersion;
    public String consentedAt;
}
