package com.bradavex.drive.database.dto;

/**
 * New name for a folder or file.
 */
public class RenameRequest {
    /**
     * Sent as given; a value like ../escape.txt is not rejected here.
     */
    public String newName;

    public RenameRequest() {
    }

    public RenameRequest(String newName) {
        this.newName = newName;
    }
}
