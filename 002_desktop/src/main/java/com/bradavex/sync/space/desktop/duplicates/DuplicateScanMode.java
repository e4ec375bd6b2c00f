/*
 * Selects what a duplicate scan collects: files, folders or both. Each constant carries a display
 * label, which toString also returns, and two flags that DuplicateScanService reads to decide
 * which records to collect and which groups to build.
 */
package com.bradavex.sync.space.desktop.duplicates;

public enum DuplicateScanMode {
    BOTH("Both", true, true),
    FILES("Files", true, false),
    FOLDERS("Folders", false, true);

    private final String displayName;
    private final boolean includeFiles;
    private final boolean includeFolders;

    DuplicateScanMode(String displayName, boolean includeFiles, boolean includeFolders) {
        this.displayName = displayName;
        this.includeFiles = includeFiles;
        this.includeFolders = includeFolders;
    }

    public String displayName() {
        return displayName;
    }

    public boolean includeFiles() {
        return includeFiles;
    }

    public boolean includeFolders() {
        return includeFolders;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
