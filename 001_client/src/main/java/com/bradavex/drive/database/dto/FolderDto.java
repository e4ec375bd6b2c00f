package com.bradavex.drive.database.dto;

import java.util.List;

/**
 * A drive folder; folders without a parent are top-level, and children holds the subtree.
 */
public class FolderDto {
    public Long folderId;
    public Long parentId;
    public String name;
    public String systemType;
    /**
     * The listing returns the whole subtree, so each child carries its own children.
     */
    public List<FolderDto> children;
}
