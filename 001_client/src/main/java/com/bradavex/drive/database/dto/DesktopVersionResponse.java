package com.bradavex.drive.database.dto;

/**
 * Latest desktop version and where to download it.
 */
public class DesktopVersionResponse {
    /**
     * A dotted version string, for example 0.1.0.
     */
    public String version;
    public String downloadUrl;
}
