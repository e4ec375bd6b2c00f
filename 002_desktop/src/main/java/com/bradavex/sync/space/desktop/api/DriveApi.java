package com.bradavex.sync.space.desktop.api;

import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.DesktopVisionOcrResponse;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.database.dto.WhatsappCampaignDto;
import com.bradavex.drive.database.dto.WhatsappRecipientJobDto;

import java.nio.file.Path;
import java.util.List;

/**
 * The drive calls the desktop program makes: the session, the folder and file tree the sync
 * engine reconciles, and the WhatsApp campaign agent's calls.
 */
public interface DriveApi {
    /**
     * On success the client keeps the token, key material and permissions; a failed login throws
     * and leaves no token.
     */
    LoginResponse login(String username, String password);

    /**
     * Puts a stored session's token, key material and permissions back, without a request.
     */
    void restoreSession(LoginResponse session);

    boolean hasPermission(String permissionCode);

    DesktopVersionResponse desktopVersion();

    List<FolderDto> folders();

    List<FileDto> files(Long folderId);

    FolderDto createFolder(Long parentId, String name);

    void renameFolder(Long folderId, String newName);

    FolderDto moveFolder(Long folderId, Long destinationParentId);

    void deleteFolder(Long folderId);

    FileDto upload(Long folderId, Path localFile);

    /**
     * A mismatch with the expected revision or hash yields a conflict copy, with conflict set,
     * instead of an error.
     */
    FileDto replaceContent(Long fileId, Path localFile, long expectedRevision, String expectedSha256Hex);

    /**
     * The target may be a directory, where the drive name is used, or a file path.
     */
    Path download(Long fileId, Path target);

    void renameFile(Long fileId, String newName);

    FileDto moveFile(Long fileId, Long destinationFolderId);

    void deleteFile(Long fileId);

    /**
     * Describes the next requests to the server: the local file, its path below the sync folder
     * and its path before a rename or move. Any value may be null.
     */
    void prepareSyncMetadata(Path localPath, String relativePath, String previousRelativePath);

    /**
     * Returns null when no recipient is waiting.
     */
    WhatsappRecipientJobDto claimWhatsappRecipient(String agentId);

    WhatsappCampaignDto completeWhatsappRecipient(Long recipientId, String status, String resultMessage);

    DesktopVisionOcrResponse ocrDesktopScreenshot(byte[] pngBytes);
}
