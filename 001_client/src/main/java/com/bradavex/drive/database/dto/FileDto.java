package com.bradavex.drive.database.dto;

/**
 * A drive file. conflict is true when the server kept the upload as a conflict copy.
 */
public class FileDto {
    public Long fileId;
    public String name;
    public String sha256Hex;
    /**
     * Starts at 1 and rises by one on each accepted replace, which must name it.
     */
    public Long revision;
    public boolean conflict;
}
