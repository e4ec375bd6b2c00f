package com.bradavex.sync.space.desktop.api;

import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.DesktopVisionOcrResponse;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.database.dto.WhatsappCampaignDto;
import com.bradavex.drive.database.dto.WhatsappRecipientJobDto;
import com.bradavex.sync.space.client.SyncSpaceClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DriveApi over one SyncSpaceClient whose app name is the configured context. The desktop version
 * goes out in the sync metadata header of every request, from construction on.
 */
public final class ClientDriveApi implements DriveApi {
    /**
     * Used only to write the sync metadata map as JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SyncSpaceClient client;
    private final String desktopVersion;

    public ClientDriveApi(String serverUrl, String appContext, String desktopVersion) {
        this.client = new SyncSpaceClient(serverUrl);
        this.client.setAppName(appContext);
        this.desktopVersion = desktopVersion;
        // Sets the version-only header now, so even the login request carries desktopVersion and a
        // server minimum can refuse it.
        prepareSyncMetadata(null, null, null);
    }

    @Override
    public LoginResponse login(String username, String password) {
        return client.login(username, password);
    }

    @Override
    public void restoreSession(LoginResponse session) {
        // Sets values only; a stale token shows up as 401 on the next call.
        client.setBearerToken(session.token);
        client.setCryptPassword(session.cryptPassword);
        client.setCryptSalt(session.cryptSalt);
        client.setGrantedPermissions(session.permissions);
    }

    @Override
    public boolean hasPermission(String permissionCode) {
        return client.hasPermission(permissionCode);
    }

    @Override
    public DesktopVersionResponse desktopVersion() {
        return client.getDesktopVersion();
    }

    @Override
    public List<FolderDto> folders() {
        return client.getFolders();
    }

    @Override
    public List<FileDto> files(Long folderId) {
        return client.getFiles(folderId);
    }

    @Override
    public FolderDto createFolder(Long parentId, String name) {
        return client.createFolder(parentId, name);
    }

    @Override
    public void renameFolder(Long folderId, String newName) {
        client.renameFolder(folderId, newName);
    }

    @Override
    public FolderDto moveFolder(Long folderId, Long destinationParentId) {
        return client.moveFolder(folderId, destinationParentId);
    }

    @Override
    public void deleteFolder(Long folderId) {
        client.deleteFolder(folderId);
    }

    @Override
    public FileDto upload(Long folderId, Path localFile) {
        // Uploads with the client's default handling; the file is encrypted and sent in chunks.
        return client.uploadFile(folderId, localFile);
    }

    @Override
    public FileDto replaceContent(Long fileId, Path localFile, long expectedRevision, String expectedSha256Hex) {
        // A stale revision or hash does not throw; the server returns a conflict copy with a new
        // id.
        return client.replaceFileContent(fileId, localFile, expectedRevision, expectedSha256Hex);
    }

    @Override
    public Path download(Long fileId, Path target) {
        return client.downloadFile(fileId, target);
    }

    @Override
    public void renameFile(Long fileId, String newName) {
        client.renameFile(fileId, newName);
    }

    @Override
    public FileDto moveFile(Long fileId, Long destinationFolderId) {
        return client.moveFile(fileId, destinationFolderId);
    }

    @Override
    public void deleteFile(Long fileId) {
        client.deleteFile(fileId);
    }

    @Override
    public void prepareSyncMetadata(Path localPath, String relativePath, String previousRelativePath) {
        // A LinkedHashMap keeps the keys in this order in the JSON; null values are written as
        // JSON null.
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("desktopVersion", desktopVersion);
        metadata.put("localPath", localPath == null ? null : localPath.toString());
        metadata.put("relativePath", relativePath);
        metadata.put("previousRelativePath", previousRelativePath);
        try {
            // Replaces the previous metadata whole, so a value not passed again is cleared.
            client.setDesktopSyncMetadataJson(JSON.writeValueAsString(metadata));
        } catch (JsonProcessingException e) {
            // Unchecked, so callers of DriveApi need not handle a checked exception.
            throw new IllegalStateException("Could not write sync metadata", e);
        }
    }

    @Override
    public WhatsappRecipientJobDto claimWhatsappRecipient(String agentId) {
        return client.claimWhatsappRecipient(agentId);
    }

    @Override
    public WhatsappCampaignDto completeWhatsappRecipient(Long recipientId, String status, String resultMessage) {
        return client.completeWhatsappRecipient(recipientId, status, resultMessage);
    }

    @Override
    public DesktopVisionOcrResponse ocrDesktopScreenshot(byte[] pngBytes) {
        return client.ocrDesktopScreenshot(pngBytes);
    }
}
