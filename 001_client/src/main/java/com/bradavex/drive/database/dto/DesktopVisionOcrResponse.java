package com.bradavex.drive.database.dto;

/**
 * The text recognised in a desktop screenshot.
 */
public class DesktopVisionOcrResponse {
    /**
     * What the server read from the screenshot; an empty screenshot is refused before this.
     */
    public String text;
}
