package com.bradavex.drive.database.dto;

/**
 * One request the server recorded from the desktop sync metadata header.
 */
public class DesktopSyncHistoryDto {
    public Long id;
    /**
     * Method and path of the recorded request, for example POST drive/folders.
     */
    public String action;
    public String desktopVersion;
    public String localPath;
    public String relativePath;
    public String previousRelativePath;
    public String recordedAt;
}
