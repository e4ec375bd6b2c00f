/*
 * Holds one set of matching paths with its DuplicateType, display name, detail text and shallowest
 * parent depth.
 */
package com.bradavex.sync.space.desktop.duplicates;

import java.nio.file.Path;
import java.util.List;

public record DuplicateGroup(DuplicateType type,
                             String name,
                             String details,
                             int parentFolderDepth,
                             List<Path> paths) {
}
