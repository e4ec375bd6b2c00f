package com.bradavex.drive.database.dto;

/**
 * The text recognised in a drive file.
 */
public class OcrDto {
    public Long fileId;
    /**
     * Can be edited and sent back with updateOCR before generating documents.
     */
    public String text;
}
