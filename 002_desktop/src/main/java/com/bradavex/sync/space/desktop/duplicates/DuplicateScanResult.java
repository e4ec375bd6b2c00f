/*
 * Holds a scan's totals, the warning texts for paths that could not be read, and the duplicate
 * groups, which scan sorts by type label and then name.
 */
package com.bradavex.sync.space.desktop.duplicates;

import java.util.List;

public record DuplicateScanResult(int scannedFileCount,
                                  int scannedFolderCount,
                                  long scannedBytes,
                                  int failedPathCount,
                                  List<String> warnings,
                                  List<DuplicateGroup> groups) {
}
