/*
 * Kinds of duplicate group, each with a display label; DuplicateScanService sorts its groups by
 * these labels, so content matches come first.
 */
package com.bradavex.sync.space.desktop.duplicates;

public enum DuplicateType {
    FILE_CONTENT("Same file content"),
    FILE_NAME("Same file name"),
    FOLDER_NAME("Same folder name and size");

    private final String displayName;

    DuplicateType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
