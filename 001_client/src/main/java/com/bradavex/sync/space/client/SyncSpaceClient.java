/*
 * Wraps a remote drive HTTP API on top of java.net.http and Jackson, and keeps session state in
 * volatile fields: login stores a bearer token, an encryption password and salt, and permission
 * codes, and later calls read them. Every request is built by baseRequest, which resolves appName
 * plus an API path against the base URI, adds the token for authenticated calls and adds the sync
 * metadata header. One of the send helpers then rejects any status outside 2xx and maps the body
 * with Jackson. Uploads read the cached server config, open an upload session, send each AES-GCM
 * encrypted chunk in index order, then finish with a SHA-256 of the plain content. Downloads read
 * a manifest and decrypt chunk by chunk, or fall back to one plain download that may hold a
 * whole-file envelope. Any call that encrypts or decrypts needs login or the crypt setters first,
 * or it fails for lack of key material.
 */
package com.bradavex.sync.space.client;

import com.bradavex.drive.database.dto.DesktopSyncHistoryDto;
import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.DesktopVisionOcrResponse;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.GdprConsentRequest;
import com.bradavex.drive.database.dto.GdprConsentResponse;
import com.bradavex.drive.database.dto.LoginRequest;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.database.dto.OcrDto;
import com.bradavex.drive.database.dto.RenameRequest;
import com.bradavex.drive.database.dto.WhatsappCampaignDto;
import com.bradavex.drive.database.dto.WhatsappRecipientJobDto;
import com.bradavex.drive.database.dto.WhatsappRecipientResultRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;

public class SyncSpaceClient {

    /**
     * Always ends with a slash, because normalizeBaseUri adds one, so that resolving a relative
     * path appends to the base path instead of replacing its last segment.
     */
    private final URI baseUri;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Shared source of the random IVs. encryptAesGcm draws a fresh IV from it for every chunk and
     * every envelope.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Set by login or setBearerToken and read again on each authenticated request, so a new token
     * applies from the next call on. Being volatile, a token set on one thread is seen by request
     * threads.
     */
    private volatile String bearerToken;
    /**
     * Together with cryptSalt this is the only input to the AES key in createAesGcmCipher. Both
     * must be non-blank before any encrypt or decrypt step, and getRequiredCryptPassword and
     * getRequiredCryptSalt enforce that.
     */
    private volatile String cryptPassword;
    private volatile String cryptSalt;
    /**
     * Lazily fetched server config, cached after the first successful getApplicationConfig call.
     * Uploads and chunk downloads take chunk size, magic, version and lengths from it.
     */
    private volatile ApplicationConfig applicationConfig;
    /**
     * Holds the ASCII-only form produced by setDesktopSyncMetadataJson. When it is non-blank,
     * baseRequest sends it as a header on every request, authenticated or not.
     */
    private volatile String desktopSyncMetadataJson;
    /**
     * Replaced as a whole unmodifiable set and never changed in place, so hasPermission can read
     * it without locking.
     */
    private volatile Set<String> grantedPermissions = Collections.emptySet();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Autowired
    private LoginRequest loginRequest;

    /**
     * Prefix put in front of every API path. The base URI ends with a slash and this prefix has no
     * leading slash, so with a base path of /x/ the config call goes to /x/<appName>/api/config.
     * Changing it through setAppName redirects all later calls.
     */
    String appName = "application-0.1.0-SNAPSHOT";

    /**
     * Uses a client with a 20-second connect timeout and no token, so only unauthenticated calls
     * and login work until a token is set.
     */
    public SyncSpaceClient(String baseUrl) {
        this(baseUrl, HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(), null);
    }

    public SyncSpaceClient(String baseUrl, String bearerToken) {
        this(baseUrl, HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build(), bearerToken);
    }


    /**
     * Fails fast with NullPointerException on a null base URL or HTTP client. JavaTimeModule lets
     * Jackson map java.time values in the response types.
     */
    public SyncSpaceClient(String baseUrl, HttpClient httpClient, String bearerToken) {
        this.baseUri = normalizeBaseUri(baseUrl);
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
        this.bearerToken = bearerToken;
    }

    public String getBearerToken() {
        return bearerToken;
    }

    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    public String getCryptPassword() {
        return cryptPassword;
    }

    public void setCryptPassword(String cryptPassword) {
        this.cryptPassword = cryptPassword;
    }

    public String getCryptSalt() {
        return cryptSalt;
    }

    public void setCryptSalt(String cryptSalt) {
        this.cryptSalt = cryptSalt;
    }

    /**
     * The JSON is sent in a header, which carries ASCII only, so it is written again with every
     * other character as a JSON unicode escape. It stays the same JSON to the server.
     */
    public void setDesktopSyncMetadataJson(String desktopSyncMetadataJson) {
        try {
            this.desktopSyncMetadataJson = desktopSyncMetadataJson == null || desktopSyncMetadataJson.isBlank() ? desktopSyncMetadataJson
                    : objectMapper.writer().with(JsonWriteFeature.ESCAPE_NON_ASCII).writeValueAsString(objectMapper.readTree(desktopSyncMetadataJson));
        } catch (JsonProcessingException e) {
            // Thrown before the assignment, so on invalid JSON the earlier metadata stays in
            // place.
            throw new IllegalArgumentException("Sync metadata is not JSON", e);
        }
    }

    /**
     * After this call, baseRequest adds no sync metadata header.
     */
    public void clearDesktopSyncMetadataJson() {
        this.desktopSyncMetadataJson = null;
    }

    // ------------------------------------------------------------------
    // Authentication
    // ------------------------------------------------------------------

    public LoginResponse login(String username, String password) {
        // Sends null for the IP address and user agent.
        return login(username, password, null, null);
    }

    /**
     * Posts the credentials without a token. If the request or parsing fails, the exception leaves
     * the stored token, key material and permissions as they were. The four fields are updated
     * only after a successful response.
     */
    public LoginResponse login(String username, String password, String ipAddress, String userAgent) {
        LoginResponse response = postJson(
                appName + "/api/drive/auth/login",
                new LoginRequest(username, password, ipAddress, userAgent),
                LoginResponse.class,
                false
        );
        // Each later authenticated call and each encryption step reads these values, so login has
        // to come before uploads or downloads that decrypt.
        this.bearerToken = response.token;
        this.cryptPassword = response.cryptPassword;
        this.cryptSalt = response.cryptSalt;
        setGrantedPermissions(response.permissions);
        return response;
    }

    /**
     * Null or empty input clears all permissions. Otherwise null and blank codes are dropped, each
     * code is trimmed, and duplicates merge in first-seen order, so [" A", "A", null, "B"] gives
     * {A, B}.
     */
    public void setGrantedPermissions(Collection<String> permissions) {
        if (permissions == null || permissions.isEmpty()) {
            this.grantedPermissions = Collections.emptySet();
            return;
        }
        LinkedHashSet<String> normalised = new LinkedHashSet<>();
        for (String permission : permissions) {
            if (permission != null && !permission.isBlank()) {
                normalised.add(permission.trim());
            }
        }
        this.grantedPermissions = Collections.unmodifiableSet(normalised);
    }

    /**
     * The code is trimmed the same way as the stored codes, so " A " matches a stored "A". Null or
     * blank always gives false.
     */
    public boolean hasPermission(String permissionCode) {
        return permissionCode != null && !permissionCode.isBlank() && grantedPermissions.contains(permissionCode.trim());
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    public ApplicationConfig getApplicationConfig() {
        // Reads the volatile field once into a local. Two threads that race on first use may both
        // fetch, and the last write wins. Once set, the value is reused for the life of this
        // client.
        ApplicationConfig config = applicationConfig;
        if (config == null) {
            // Fetched without a token so that uploads can learn chunk settings through the same
            // path used by unauthenticated callers.
            config = getJson(appName + "/api/config", new TypeReference<ApplicationConfig>() {}, false);
            applicationConfig = config;
        }
        return config;
    }

    public DesktopVersionResponse getDesktopVersion() {
        return getJson(appName + "/api/drive/desktop/version", new TypeReference<DesktopVersionResponse>() {}, false);
    }

    public List<DesktopSyncHistoryDto> getDesktopSyncHistory() {
        return getJson(appName + "/api/drive/desktop-sync-history", new TypeReference<List<DesktopSyncHistoryDto>>() {}, true);
    }

    public GdprConsentResponse recordGdprConsent(GdprConsentRequest request) {
        // The only non-login POST sent without a token.
        return postJson(appName + "/api/drive/public/gdpr-consents", request, GdprConsentResponse.class, false);
    }

    public List<FolderDto> getFolders() {
        return getJson(appName + "/api/drive/folders", new TypeReference<List<FolderDto>>() {}, true);
    }
    public List<OcrDto> getAllOcr() {
        return getJson(appName + "/api/drive/ocr/getAll", new TypeReference<List<OcrDto>>() {}, true);
    }

    public void updateOCR(Long fileId, OcrDto ocrDto) {
        // The OCR data is sent as JSON to the file's id in the path, and the response body is
        // discarded after the status check.
        putJson(appName + "/api/drive/ocr/updateOCR/" + fileId, ocrDto, true);
    }

    public FolderDto createFolder(Long parentId, String name) {
        // URLEncoder uses form encoding, so a space in the name is sent as '+'. The parent id is
        // appended only when it is non-null.
        StringBuilder path = new StringBuilder(appName + "/api/drive/folders?name=")
                .append(url(name));
        if (parentId != null) {
            path.append("&parentId=").append(parentId);
        }
        return postNoBody(path.toString(), FolderDto.class, true);
    }

    public void renameFolder(Long folderId, String newName) {
        putJson(appName + "/api/drive/folders/" + folderId + "/rename", new RenameRequest(newName), true);
    }

    public WhatsappRecipientJobDto claimWhatsappRecipient(String agentId) {
        // Builds the request by hand rather than through postNoBody because an empty body has to
        // be allowed here.
        HttpRequest request = baseRequest(
                appName + "/api/drive/whatsapp-campaigns/recipients/claim?agentId=" + url(agentId),
                true
        )
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        String body = sendForBody(request);
        // An empty 2xx body means no recipient was handed out, and the method returns null.
        // Passing "" to Jackson would throw instead.
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readValue(body, WhatsappRecipientJobDto.class);
        } catch (IOException e) {
            throw new RuntimeException("Could not deserialize WhatsApp recipient job: " + body, e);
        }
    }

    /**
     * Reports one recipient's outcome and returns the campaign state that the server sends back.
     */
    public WhatsappCampaignDto completeWhatsappRecipient(Long recipientId, String status, String resultMessage) {
        WhatsappRecipientResultRequest request = new WhatsappRecipientResultRequest();
        request.status = status;
        request.resultMessage = resultMessage;
        return putJsonForJson(
                appName + "/api/drive/whatsapp-campaigns/recipients/" + recipientId + "/result",
                request,
                WhatsappCampaignDto.class,
                true
        );
    }

    public DesktopVisionOcrResponse ocrDesktopScreenshot(byte[] pngBytes) {
        // Rejects null or empty input before any request is built, so no empty upload reaches the
        // server.
        if (pngBytes == null || pngBytes.length == 0) {
            throw new IllegalArgumentException("Screenshot bytes are required.");
        }

        // The UUID with its dashes removed makes a boundary that is very unlikely to occur inside
        // the PNG bytes. The image is sent unencrypted in a single multipart part named "file".
        String boundary = "----SyncSpaceVision" + UUID.randomUUID().toString().replace("-", "");
        HttpRequest request = baseRequest(
                appName + "/api/drive/desktop/vision/ocr",
                true
        )
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(plainMultipartFile(
                        boundary,
                        "file",
                        "whatsapp-screen.png",
                        "image/png",
                        pngBytes
                )))
                .build();
        return sendForJson(request, DesktopVisionOcrResponse.class);
    }

    public FolderDto moveFolder(Long folderId, Long destinationParentId) {
        // MoveFilePayload is shared with moveFile. Here its folderId field carries the destination
        // parent of the folder being moved.
        return putJsonForJson(
                appName + "/api/drive/folders/" + folderId + "/move",
                new MoveFilePayload(destinationParentId),
                FolderDto.class,
                true
        );
    }

    public void deleteFolder(Long folderId) {
        HttpRequest request = baseRequest(appName + "/api/drive/folders/" + folderId, true)
                .DELETE()
                .build();
        sendForVoid(request);
    }

    public List<FileDto> getFiles(Long folderId) {
        return getJson(appName + "/api/drive/folders/" + folderId + "/files", new TypeReference<List<FileDto>>() {}, true);
    }

    /**
     * Uploads a file using the current backend protocol. The file is split into encrypted chunks,
     * uploaded individually, and finally completed server-side.
     */
    public FileDto uploadFile(Long folderId, Path filePath) {
        return uploadFile(folderId, filePath, true);
    }

    /**
     * Only encrypted uploads are accepted. Passing false throws before the file is touched.
     */
    public FileDto uploadFile(Long folderId, Path filePath, boolean crypted) {
        if (!crypted) {
            throw new IllegalArgumentException("The current backend requires encrypted uploads. Pass true or use uploadFile(folderId, filePath).");
        }
        return uploadChunkedFile(folderId, filePath);
    }

    public FileDto uploadChunkedFile(Long folderId, Path filePath) {
        return uploadChunkedFile(folderId, null, filePath, null, null);
    }

    /**
     * Replaces an existing file using the app's chunked encrypted upload protocol.
     */
    public FileDto replaceFileContent(Long fileId, Path filePath, long expectedRevision, String expectedSha256Hex) {
        // The two expectations go to the server in the init request so that it can refuse the
        // replacement when the stored file has changed. A new upload sends null for both.
        return uploadChunkedFile(null, fileId, filePath, expectedRevision, expectedSha256Hex);
    }

    @Deprecated
    public FileDto replaceFileContent(Long fileId, Path filePath) {
        // Always throws, so replacement is only possible through the four-argument overload.
        throw new IllegalArgumentException("Expected revision and SHA-256 hash are required for file replacement.");
    }

    /**
     * Exactly one of folderId and fileId is expected to be set. fileId picks the replacement
     * endpoint, and otherwise the folder upload endpoint is used.
     */
    private FileDto uploadChunkedFile(
            Long folderId,
            Long fileId,
            Path filePath,
            Long expectedRevision,
            String expectedSha256Hex
    ) {
        try {
            ApplicationConfig config = getApplicationConfig();
            long plainSize = Files.size(filePath);
            // A chunkSize of zero or less in the config falls back to 64 MiB (67108864 bytes).
            int chunkSize = config.chunkSize > 0 ? config.chunkSize : 64 * 1024 * 1024;
            // Ceiling division with a floor of one. For example, a 150 MiB file with 64 MiB chunks
            // gives (150 + 63) / 64 = 3 chunks. An empty file still gets one chunk of length zero,
            // so the server always receives at least one chunk.
            int chunkCount = (int) Math.max(1, (plainSize + chunkSize - 1L) / chunkSize);
            String fileName = filePath.getFileName().toString();
            String contentType = Optional.ofNullable(Files.probeContentType(filePath))
                    .orElse("application/octet-stream");
            // ISO-8601 text of the file's last-modified instant. The server receives it in the
            // init request.
            String sourceModifiedAt = Files.getLastModifiedTime(filePath).toInstant().toString();

            ChunkedUploadInitRequest initRequest = new ChunkedUploadInitRequest(
                    fileName,
                    contentType,
                    plainSize,
                    chunkSize,
                    chunkCount,
                    expectedRevision,
                    expectedSha256Hex,
                    sourceModifiedAt
            );
            String initializePath = fileId == null
                    ? appName + "/api/drive/folders/" + folderId + "/uploads"
                    : appName + "/api/drive/files/" + fileId + "/uploads";
            // The uploadId returned here keys every chunk PUT and the final complete call.
            ChunkedUploadInitResponse initResponse = postJson(initializePath, initRequest, ChunkedUploadInitResponse.class, true);

            // The hash covers the plain bytes in file order, not the ciphertext, so it does not
            // depend on the random IVs.
            MessageDigest plaintextDigest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(filePath)) {
                for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
                    // Each chunk is full size except the last. In the 150 MiB example, chunk 2
                    // reads 150 - 2 × 64 = 22 MiB. Only one plain chunk and its ciphertext are
                    // held in memory at a time.
                    int expectedLength = (int) Math.min(chunkSize, plainSize - ((long) chunkIndex * chunkSize));
                    byte[] plainChunk = input.readNBytes(expectedLength);
                    // Guards against the file shrinking between the Files.size call and the read,
                    // which would otherwise send short chunks that disagree with the declared
                    // size.
                    if (plainChunk.length != expectedLength) {
                        throw new IOException("Unexpected end of file while reading " + filePath);
                    }
                    plaintextDigest.update(plainChunk);
                    byte[] encryptedChunk = encryptChunk(plainChunk, chunkIndex, chunkCount, config);
                    // Chunks go up one after another in index order. If any PUT fails, the
                    // exception ends the loop and the complete call is never made.
                    putBytes(
                            appName + "/api/drive/uploads/" + initResponse.uploadId + "/chunks/" + chunkIndex,
                            encryptedChunk,
                            "application/octet-stream",
                            true
                    );
                }
            }

            // Lowercase hex of the 32-byte digest, which gives 64 characters.
            String sha256Hex = HexFormat.of().formatHex(plaintextDigest.digest());
            return postJson(
                    appName + "/api/drive/uploads/" + initResponse.uploadId + "/complete",
                    new ChunkedUploadCompleteRequest(sha256Hex),
                    FileDto.class,
                    true
            );
        } catch (SyncSpaceClientException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException("Could not upload file: " + filePath, e);
        } catch (Exception e) {
            throw new RuntimeException("SyncSpace chunked upload failed", e);
        }
    }

    /**
     * Sends the whole file, read into memory and wrapped in the single-envelope format, as one
     * multipart POST with a crypted flag set to true.
     */
    public FileDto uploadLegacyEncryptedFile(Long folderId, Path filePath) {
        String path = appName + "/api/drive/folders/" + folderId + "/files";
        String boundary = "----SyncSpaceClient" + UUID.randomUUID();
        byte[] body = multipartBody(boundary, filePath, true);
        HttpRequest.Builder builder = baseRequest(path, true)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        return sendForJson(builder.build(), FileDto.class);
    }

    /**
     * Same as uploadFile(folderId, filePath): it uses the chunked protocol, not the multipart
     * envelope upload.
     */
    public FileDto uploadEncryptedFile(Long folderId, Path filePath) {
        return uploadFile(folderId, filePath, true);
    }

    public void renameFile(Long fileId, String newName) {
        putJson(appName + "/api/drive/files/" + fileId + "/rename", new RenameRequest(newName), true);
    }

    public FileDto moveFile(Long fileId, Long destinationFolderId) {
        return putJsonForJson(
                appName + "/api/drive/files/" + fileId + "/move",
                new MoveFilePayload(destinationFolderId),
                FileDto.class,
                true
        );
    }

    /**
     * The POST has no body, and the reply is read as a list of files.
     */
    public List<FileDto> generateDocuments(Long fileId) {
        return postNoBody(appName + "/api/drive/files/generateDocuments/" + fileId,
                new TypeReference<List<FileDto>>() {}, true);
    }

    /**
     * Only the status is checked. Any response body is read and dropped.
     */
    public void ocrFile(Long fileId) {
        HttpRequest request = baseRequest(appName + "/api/drive/files/ocrFile/" + fileId, true)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        sendForVoid(request);
    }

    /**
     * Downloads a file using the app's regular download contract. Modern encrypted chunked files are
     * reassembled client-side first; legacy CTDE files are unwrapped automatically for backwards compatibility.
     */
    public DownloadedFile downloadFile(Long fileId) {
        // A file without a manifest, or any failure while fetching or parsing one, leads to the
        // plain download path. Only an interrupt stops the fallback.
        Optional<ChunkedFileManifest> manifest = getChunkedFileManifestIfAvailable(fileId);
        if (manifest.isPresent()) {
            return downloadChunkedFile(manifest.get());
        }
        return downloadLegacyFile(fileId);
    }

    public ChunkedFileManifest getChunkedFileManifest(Long fileId) {
        return getJson(appName + "/api/drive/files/" + fileId + "/manifest", new TypeReference<ChunkedFileManifest>() {}, true);
    }

    public DownloadedFile downloadChunkedFile(Long fileId) {
        return downloadChunkedFile(getChunkedFileManifest(fileId));
    }

    private DownloadedFile downloadChunkedFile(ChunkedFileManifest manifest) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ApplicationConfig config = getApplicationConfig();
            // Chunks are fetched one at a time and all plaintext collects in memory. A manifest
            // with chunkCount 0 yields an empty file.
            for (int chunkIndex = 0; chunkIndex < manifest.chunkCount; chunkIndex++) {
                HttpRequest request = baseRequest(appName + "/api/drive/files/" + manifest.fileId + "/chunks/" + chunkIndex, true)
                        .header("Accept", "application/octet-stream")
                        .GET()
                        .build();
                byte[] encryptedChunk = sendForBytes(request);
                // decryptChunk rejects a chunk whose header index or count does not match this
                // position and the manifest count, so chunks that are reordered or come from
                // another upload fail.
                out.write(decryptChunk(encryptedChunk, chunkIndex, manifest.chunkCount, config));
            }
            // Name and type come from the manifest. The plainSize and chunkSize fields of the
            // manifest are not consulted here.
            return new DownloadedFile(manifest.fileName, manifest.contentType, out.toByteArray());
        } catch (SyncSpaceClientException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException("SyncSpace chunked file download failed", e);
        } catch (Exception e) {
            throw new RuntimeException("Could not decrypt downloaded chunks", e);
        }
    }

    private DownloadedFile downloadLegacyFile(Long fileId) {
        HttpRequest request = baseRequest(appName + "/api/drive/files/download/" + fileId, true)
                .header("Accept", "*/*")
                .GET()
                .build();
        try {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // The error body is decoded as UTF-8 so that the exception carries readable server
            // text together with the status.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String errorBody = new String(response.body() == null ? new byte[0] : response.body(), StandardCharsets.UTF_8);
                throw new SyncSpaceClientException(
                        "SyncSpace API request failed",
                        response.statusCode(),
                        errorBody
                );
            }
            // Kept as sent, including any parameters such as a charset, and defaults to
            // application/octet-stream.
            String contentType = response.headers().firstValue("Content-Type").orElse("application/octet-stream");
            // Falls back to "download-" plus the id when the header is missing or yields no usable
            // name.
            String fileName = response.headers()
                    .firstValue("Content-Disposition")
                    .map(SyncSpaceClient::filenameFromContentDisposition)
                    .filter(value -> value != null && !value.isBlank())
                    .orElse("download-" + fileId);
            // A body that starts with the envelope magic and version byte is decrypted, and any
            // other body is returned unchanged.
            byte[] bytes = decryptFileEnvelopeIfNeeded(response.body());
            return new DownloadedFile(fileName, contentType, bytes);
        } catch (SyncSpaceClientException e) {
            throw e;
        } catch (IOException e) {
            throw new RuntimeException("SyncSpace file download failed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException("SyncSpace file download was interrupted", e);
        } catch (Exception e) {
            throw new RuntimeException("Could not decrypt downloaded file", e);
        }
    }

    public Path downloadFile(Long fileId, Path targetDirectoryOrFile) {
        DownloadedFile downloadedFile = downloadFile(fileId);
        try {
            // Files.isDirectory is false for a path that does not exist, so such a path is treated
            // as the target file itself.
            Path target = Files.isDirectory(targetDirectoryOrFile)
                    ? resolveInsideDirectory(targetDirectoryOrFile, downloadedFile.getFileName())
                    : targetDirectoryOrFile;
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // With the default open options, an existing file at the target is overwritten.
            Files.write(target, downloadedFile.getBytes());
            return target;
        } catch (IOException e) {
            throw new RuntimeException("Could not write downloaded file to " + targetDirectoryOrFile, e);
        }
    }

    /**
     * Keeps a server-supplied name inside the directory. With base /d, "a.txt" resolves to
     * /d/a.txt, while "../x" normalises to /x and fails startsWith. An absolute name fails the
     * same way, and "" or "." equals the base and is refused.
     */
    private static Path resolveInsideDirectory(Path directory, String fileName) throws IOException {
        Path base = directory.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Downloaded file name does not resolve inside " + directory + ": " + fileName);
        }
        // Rebuilds the result from the caller's directory form, so a relative directory gives a
        // relative result.
        return directory.resolve(base.relativize(resolved));
    }

    public String downloadFileAsString(Long fileId) {
        // Invalid UTF-8 sequences become replacement characters and do not cause an error.
        return new String(downloadFile(fileId).getBytes(), StandardCharsets.UTF_8);
    }

    public String downloadFileForOCR(Long fileId) {
        return downloadFileAsString(fileId);
    }

    public void deleteFile(Long fileId) {
        HttpRequest request = baseRequest(appName + "/api/drive/files/" + fileId, true)
                .DELETE()
                .build();
        sendForVoid(request);
    }

    // ------------------------------------------------------------------
    // HTTP helpers
    // ------------------------------------------------------------------

    private <T> T getJson(String path, TypeReference<T> type, boolean authenticated) {
        HttpRequest request = baseRequest(path, authenticated)
                .GET()
                .build();
        return sendForJson(request, type);
    }

    /**
     * The catch only meets payload serialization errors, because sendForJson wraps its own
     * failures in unchecked exceptions.
     */
    private <T> T postJson(String path, Object payload, Class<T> responseType, boolean authenticated) {
        try {
            HttpRequest request = baseRequest(path, authenticated)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload), StandardCharsets.UTF_8))
                    .build();
            return sendForJson(request, responseType);
        } catch (IOException e) {
            throw new RuntimeException("Could not serialize request payload", e);
        }
    }

    private <T> T postNoBody(String path, Class<T> responseType, boolean authenticated) {
        HttpRequest request = baseRequest(path, authenticated)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return sendForJson(request, responseType);
    }

    private <T> T postNoBody(String path, TypeReference<T> responseType, boolean authenticated) {
        HttpRequest request = baseRequest(path, authenticated)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        return sendForJson(request, responseType);
    }

    private void putJson(String path, Object payload, boolean authenticated) {
        try {
            HttpRequest request = baseRequest(path, authenticated)
                    .header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload), StandardCharsets.UTF_8))
                    .build();
            sendForVoid(request);
        } catch (IOException e) {
            throw new RuntimeException("Could not serialize request payload", e);
        }
    }

    private <T> T putJsonForJson(String path, Object payload, Class<T> responseType, boolean authenticated) {
        try {
            HttpRequest request = baseRequest(path, authenticated)
                    .header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload), StandardCharsets.UTF_8))
                    .build();
            return sendForJson(request, responseType);
        } catch (IOException e) {
            throw new RuntimeException("Could not serialize request payload", e);
        }
    }


    private void putBytes(String path, byte[] payload, String contentType, boolean authenticated) {
        HttpRequest request = baseRequest(path, authenticated)
                .header("Content-Type", contentType)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(payload))
                .build();
        sendForVoid(request);
    }

    /**
     * Sets a 60-second timeout for the whole request, on top of the client's connect timeout.
     * Paths are relative, so with base path /x/ the path "app/api/config" resolves to
     * /x/app/api/config.
     */
    private HttpRequest.Builder baseRequest(String path, boolean authenticated) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(baseUri.resolve(path))
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json");
        if (authenticated) {
            // A missing or blank token fails with IllegalStateException before any network call is
            // made.
            String token = Optional.ofNullable(bearerToken)
                    .filter(value -> !value.isBlank())
                    .orElseThrow(() -> new IllegalStateException("Bearer token is missing. Call login(...) or setBearerToken(...) first."));
            builder.header("Authorization", "Bearer " + token);
        }
        // The volatile field is read once, so the blank check and the header use the same value
        // even if another thread changes it in between.
        String syncMetadata = desktopSyncMetadataJson;
        if (syncMetadata != null && !syncMetadata.isBlank()) {
            builder.header("X-SyncSpace-Sync-Metadata", syncMetadata);
        }
        return builder;
    }

    private <T> T sendForJson(HttpRequest request, Class<T> responseType) {
        String body = sendForBody(request);
        try {
            return objectMapper.readValue(body, responseType);
        } catch (IOException e) {
            throw new RuntimeException("Could not deserialize response as " + responseType.getSimpleName() + ": " + body, e);
        }
    }



    private <T> T sendForJson(HttpRequest request, TypeReference<T> responseType) {
        String body = sendForBody(request);
        try {
            return objectMapper.readValue(body, responseType);
        } catch (IOException e) {
            throw new RuntimeException("Could not deserialize response: " + body, e);
        }
    }

    /**
     * The body is still read so that errors come out as exceptions. A successful body is dropped.
     */
    private void sendForVoid(HttpRequest request) {
        sendForBody(request);
    }

    /**
     * Used for encrypted chunk bodies, which must stay raw bytes. A null body comes back as an
     * empty array, which decryptChunk then rejects as too short.
     */
    private byte[] sendForBytes(HttpRequest request) {
        try {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String errorBody = new String(response.body() == null ? new byte[0] : response.body(), StandardCharsets.UTF_8);
                throw new SyncSpaceClientException(
                        "SyncSpace API request failed",
                        response.statusCode(),
                        errorBody
                );
            }
            return response.body() == null ? new byte[0] : response.body();
        } catch (IOException e) {
            throw new RuntimeException("SyncSpace API request failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("SyncSpace API request was interrupted", e);
        }
    }

    /**
     * A status outside 200 to 299 becomes the API exception with status and text body. I/O errors
     * become RuntimeException. A null body comes back as "".
     */
    private String sendForBody(HttpRequest request) {
        try {
            HttpResponse<String> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            );
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new SyncSpaceClientException(
                        "SyncSpace API request failed",
                        response.statusCode(),
                        response.body()
                );
            }
            return response.body() == null ? "" : response.body();
        } catch (IOException e) {
            throw new RuntimeException("SyncSpace API request failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("SyncSpace API request was interrupted", e);
        }
    }

    /**
     * Builds a multipart body with a text field, the envelope-encrypted file and the closing
     * boundary. Any failure, including missing key material, is reported as a read failure for the
     * path.
     */
    private byte[] multipartBody(String boundary, Path filePath, boolean crypted) {
        try {
            String fileName = filePath.getFileName().toString();
            String contentType = Files.probeContentType(filePath);
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            // The whole file is read and encrypted in memory, so memory use grows with file size.
            byte[] fileBytes = encryptFileEnvelope(Files.readAllBytes(filePath), getRequiredCryptPassword(), getRequiredCryptSalt());

            List<byte[]> parts = new ArrayList<>();
            // The boolean is written as the text true or false in its own form field.
            parts.add(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"crypted\"\r\n\r\n"
                    + crypted + "\r\n").getBytes(StandardCharsets.UTF_8));
            parts.add(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + escapeFilename(fileName) + "\"\r\n"
                    + "Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            parts.add(fileBytes);
            // The CRLF ends the file bytes. Without it the closing boundary would not start on its
            // own line.
            parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
            parts.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

            // The total length is summed first so that the parts can be copied once into a single
            // array.
            int size = parts.stream().mapToInt(part -> part.length).sum();
            byte[] all = new byte[size];
            int offset = 0;
            for (byte[] part : parts) {
                System.arraycopy(part, 0, all, offset, part.length);
                offset += part.length;
            }
            return all;
        } catch (Exception e) {
            throw new RuntimeException("Could not read file for upload: " + filePath, e);
        }
    }


    /**
     * Same framing as multipartBody but with one file part, given bytes and no encryption.
     */
    private byte[] plainMultipartFile(
            String boundary,
            String fieldName,
            String fileName,
            String contentType,
            byte[] bytes
    ) {
        byte[] header = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + escapeFilename(fileName) + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // The footer begins with CRLF to end the file bytes before the closing boundary.
        byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[header.length + bytes.length + footer.length];
        System.arraycopy(header, 0, body, 0, header.length);
        System.arraycopy(bytes, 0, body, header.length, bytes.length);
        System.arraycopy(footer, 0, body, header.length + bytes.length, footer.length);
        return body;
    }

    /**
     * Non-2xx replies, network errors and unparseable JSON all give empty, which makes
     * downloadFile fall back to the plain download. Only an interrupt is thrown.
     */
    private Optional<ChunkedFileManifest> getChunkedFileManifestIfAvailable(Long fileId) {
        HttpRequest request = baseRequest(appName + "/api/drive/files/" + fileId + "/manifest", true)
                .GET()
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return Optional.empty();
            }
            return Optional.of(objectMapper.readValue(response.body(), ChunkedFileManifest.class));
        } catch (IOException e) {
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("SyncSpace API request was interrupted", e);
        }
    }

    /**
     * Envelope layout: the 4 magic bytes, a version byte of 1, the 12-byte IV, then ciphertext and
     * a 16-byte tag, with no AAD. A 100-byte file becomes 4 + 1 + 12 + 100 + 16 = 133 bytes.
     */
    private byte[] encryptFileEnvelope(byte[] plainBytes, String password, String salt) throws Exception {
        byte[] encryptedPayload = encryptAesGcm(plainBytes, password, salt, null, 0);
        byte[] magic = "CTDE".getBytes(StandardCharsets.US_ASCII);
        byte[] envelope = new byte[magic.length + 1 + encryptedPayload.length];
        System.arraycopy(magic, 0, envelope, 0, magic.length);
        envelope[magic.length] = 1;
        System.arraycopy(encryptedPayload, 0, envelope, magic.length + 1, encryptedPayload.length);
        return envelope;
    }

    private byte[] decryptFileEnvelopeIfNeeded(byte[] content) throws Exception {
        byte[] magic = "CTDE".getBytes(StandardCharsets.US_ASCII);
        // Content shorter than 5 bytes, with another prefix or with another version byte is
        // treated as plain and returned as is. Null becomes an empty array.
        if (content == null || content.length < magic.length + 1 || !startsWith(content, magic) || content[magic.length] != 1) {
            return content == null ? new byte[0] : content;
        }
        byte[] encryptedPayload = Arrays.copyOfRange(content, magic.length + 1, content.length);
        return decryptAesGcmPayload(encryptedPayload, getRequiredCryptPassword(), getRequiredCryptSalt(), null, 0);
    }

    /**
     * Chunk layout: the metadata, then the IV, ciphertext and 16-byte tag. With the defaults that
     * is 17 + 12 + n + 16 bytes, so a 22 MiB chunk grows by 45 bytes.
     */
    private byte[] encryptChunk(byte[] plainChunk, int chunkIndex, int chunkCount, ApplicationConfig config) throws Exception {
        byte[] magic = config.chunkMagic.getBytes(StandardCharsets.US_ASCII);
        // The default is magic + version byte + index, count and plain length as 4-byte ints,
        // which is 4 + 1 + 12 = 17 bytes for a 4-byte magic.
        int metadataLength = config.chunkMetadataLength > 0
                ? config.chunkMetadataLength
                : magic.length + 1 + Integer.BYTES + Integer.BYTES + Integer.BYTES;
        int ivLength = config.encryptionIvLength > 0 ? config.encryptionIvLength : 12;
        // ByteBuffer writes the ints big-endian. A configured length larger than the fields leaves
        // the trailing bytes zero, and those bytes still count as part of the metadata.
        ByteBuffer metadata = ByteBuffer.allocate(metadataLength);
        metadata.put(magic);
        metadata.put((byte) config.chunkVersion);
        metadata.putInt(chunkIndex);
        metadata.putInt(chunkCount);
        metadata.putInt(plainChunk.length);
        byte[] metadataBytes = metadata.array();
        // The metadata is passed as AAD, so it travels in clear but is covered by the GCM tag.
        // Changing the index or length bytes makes decryption fail.
        byte[] encryptedPayload = encryptAesGcm(plainChunk, getRequiredCryptPassword(), getRequiredCryptSalt(), metadataBytes, ivLength);
        byte[] result = new byte[metadataBytes.length + encryptedPayload.length];
        System.arraycopy(metadataBytes, 0, result, 0, metadataBytes.length);
        System.arraycopy(encryptedPayload, 0, result, metadataBytes.length, encryptedPayload.length);
        return result;
    }

    /**
     * Reverses encryptChunk. It checks the clear header first, then decrypts with the same
     * metadata as AAD, then checks the length.
     */
    private byte[] decryptChunk(byte[] encryptedChunk, int expectedIndex, int expectedCount, ApplicationConfig config) throws Exception {
        byte[] magic = config.chunkMagic.getBytes(StandardCharsets.US_ASCII);
        int metadataLength = config.chunkMetadataLength > 0
                ? config.chunkMetadataLength
                : magic.length + 1 + Integer.BYTES + Integer.BYTES + Integer.BYTES;
        int ivLength = config.encryptionIvLength > 0 ? config.encryptionIvLength : 12;
        // The default header is metadata plus the IV, so 17 + 12 = 29 bytes for a 4-byte magic
        // and a 12-byte IV.
        int headerLength = config.chunkHeaderLength > 0
                ? config.chunkHeaderLength
                : metadataLength + ivLength;
        // Header plus the 16-byte GCM tag is the smallest valid chunk
        if (encryptedChunk == null || encryptedChunk.length < headerLength + 16) {
            throw new IllegalArgumentException("Encrypted chunk is too short.");
        }
        // The fields are read in the fixed order written by encryptChunk, starting at byte 0.
        ByteBuffer header = ByteBuffer.wrap(encryptedChunk, 0, headerLength);
        byte[] actualMagic = new byte[magic.length];
        header.get(actualMagic);
        byte version = header.get();
        int chunkIndex = header.getInt();
        int chunkCount = header.getInt();
        int plainLength = header.getInt();
        // A plainLength below zero can only come from a damaged or foreign header, so it is
        // rejected along with any mismatch in magic, version, index or count.
        if (!Arrays.equals(magic, actualMagic)
                || version != (byte) config.chunkVersion
                || chunkIndex != expectedIndex
                || chunkCount != expectedCount
                || plainLength < 0) {
            throw new IllegalArgumentException("Encrypted chunk metadata does not match.");
        }
        byte[] metadataBytes = Arrays.copyOfRange(encryptedChunk, 0, metadataLength);
        // The payload starts at metadataLength and so still begins with the IV, which
        // decryptAesGcmPayload splits off.
        byte[] encryptedPayload = Arrays.copyOfRange(encryptedChunk, metadataLength, encryptedChunk.length);
        byte[] plain = decryptAesGcmPayload(encryptedPayload, getRequiredCryptPassword(), getRequiredCryptSalt(), metadataBytes, ivLength);
        // The length inside the authenticated header has to equal the decrypted size, so a header
        // that claims a different size is refused.
        if (plain.length != plainLength) {
            throw new IllegalArgumentException("Chunk plaintext length mismatch.");
        }
        return plain;
    }

    /**
     * Returns the IV followed by the ciphertext and tag. A zero ivLength means 12 bytes, so the
     * caller does not need to store the IV separately.
     */
    private byte[] encryptAesGcm(byte[] plainBytes, String password, String salt, byte[] aad, int ivLength) throws Exception {
        int actualIvLength = ivLength > 0 ? ivLength : 12;
        byte[] iv = new byte[actualIvLength];
        // A fresh random IV for every call, since the same derived key is used for every chunk and
        // envelope under one password and salt.
        secureRandom.nextBytes(iv);
        Cipher cipher = createAesGcmCipher(Cipher.ENCRYPT_MODE, password, salt, iv);
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        // In GCM the ciphertext is the same length as the input, and doFinal appends the 16-byte
        // tag.
        byte[] cipherText = cipher.doFinal(plainBytes);
        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
        return result;
    }

    /**
     * The first ivLength bytes (12 by default, as in encryptAesGcm) are read as the IV. Payloads
     * must be longer than that, and the GCM tag check in doFinal rejects wrong keys or changed data.
     */
    private byte[] decryptAesGcmPayload(byte[] encryptedPayload, String password, String salt, byte[] aad, int ivLength) throws Exception {
        ivLength = ivLength > 0 ? ivLength : 12;
        if (encryptedPayload == null || encryptedPayload.length <= ivLength) {
            throw new IllegalArgumentException("Encrypted payload is missing IV or ciphertext.");
        }
        byte[] iv = Arrays.copyOfRange(encryptedPayload, 0, ivLength);
        byte[] cipherText = Arrays.copyOfRange(encryptedPayload, ivLength, encryptedPayload.length);
        Cipher cipher = createAesGcmCipher(Cipher.DECRYPT_MODE, password, salt, iv);
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(cipherText);
    }

    /**
     * The key is SHA-256 over the UTF-8 bytes of password followed by salt. Its 32 bytes give
     * AES-256, and the 128-bit tag matches the 16 bytes that decryptChunk allows for.
     */
    private Cipher createAesGcmCipher(int mode, String password, String salt, byte[] iv) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256")
                .digest((password + salt).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * Blank counts as missing, so an empty password fails here rather than producing a key.
     */
    private String getRequiredCryptPassword() {
        return Optional.ofNullable(cryptPassword)
                .filter(value -> !value.isBlank())
                .orElseThrow(() -> new IllegalStateException("Encryption password is missing. Call login(...) or setCryptPassword(...) first."));
    }

    private String getRequiredCryptSalt() {
        return Optional.ofNullable(cryptSalt)
                .filter(value -> !value.isBlank())
                .orElseThrow(() -> new IllegalStateException("Encryption salt is missing. Call login(...) or setCryptSalt(...) first."));
    }

    /**
     * Compares only the first prefix.length bytes. A shorter or null array never matches.
     */
    private boolean startsWith(byte[] content, byte[] prefix) {
        if (content == null || content.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (content[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the trailing slash so that resolve keeps the last segment. Without it, a base of
     * /x/drive would resolve "app/api" to /x/app/api and drop "drive".
     */
    private URI normalizeBaseUri(String baseUrl) {
        Objects.requireNonNull(baseUrl, "baseUrl");
        String value = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return URI.create(value);
    }

    /**
     * Form encoding over UTF-8. A space becomes '+', and a null value throws NullPointerException.
     */
    private String url(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Backslashes are escaped before quotes. In the reverse order, the backslash added for a quote
     * would be doubled, so a"b must become a\"b and not a\\"b.
     */
    private String escapeFilename(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Result holder for downloads. A null byte array is stored as an empty one, so getBytes and
     * getSizeBytes never see null.
     */
    public static class DownloadedFile {
        private final String fileName;
        private final String contentType;
        private final byte[] bytes;

        public DownloadedFile(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes == null ? new byte[0] : bytes;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Returns the stored array itself, so a caller that changes it changes this object's
         * contents.
         */
        public byte[] getBytes() {
            return bytes;
        }

        public long getSizeBytes() {
            return bytes.length;
        }
    }

    /**
     * Filled by Jackson from the config endpoint's JSON through its public fields. For the fields
     * this class reads, a zero numeric value makes the code use its built-in default. The magic
     * and version defaults apply when the response leaves them out.
     */
    public static class ApplicationConfig {
        public int chunkSize;
        public int maxChunks;
        public int maxEncryptedChunkOverhead;
        public int maxParallelUploads;
        public String encryptionAlgorithm;
        public String keyDerivationHashAlgorithm;
        public int encryptionIvLength;
        public int encryptionTagLengthBytes;
        public int encryptionTagLengthBits;
        public String chunkMagic = "CTDC";
        public int chunkVersion = 1;
        public int chunkVersionOffset;
        public int chunkIndexOffset;
        public int chunkCountOffset;
        public int chunkPlainLengthOffset;
        public int chunkMetadataLength;
        public int chunkHeaderLength;
        public int chunkMinimumEncryptedLength;
        public String encryptedFileMagic = "CTDE";
        public int encryptedFileVersion = 1;
        public int encryptedFileHeaderLength;
        public int encryptedFileMinimumLength;
    }

    /**
     * Read from the manifest endpoint. fileId and chunkCount drive the chunk requests, and
     * fileName and contentType become the DownloadedFile metadata.
     */
    public static class ChunkedFileManifest {
        public Long fileId;
        public String fileName;
        public String contentType;
        public long plainSize;
        public int chunkSize;
        public int chunkCount;
    }

    /**
     * Sent as JSON to open an upload session. expectedRevision and expectedSha256Hex are boxed so
     * that a new upload can send null for them.
     */
    public static class ChunkedUploadInitRequest {
        public String fileName;
        public String contentType;
        public long plainSize;
        public int chunkSize;
        public int chunkCount;
        public Long expectedRevision;
        public String expectedSha256Hex;
        public String sourceModifiedAt;

        /**
         * The no-argument constructor lets Jackson create the object from JSON.
         */
        public ChunkedUploadInitRequest() {
        }

        public ChunkedUploadInitRequest(
                String fileName,
                String contentType,
                long plainSize,
                int chunkSize,
                int chunkCount,
                Long expectedRevision,
                String expectedSha256Hex,
                String sourceModifiedAt
        ) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.plainSize = plainSize;
            this.chunkSize = chunkSize;
            this.chunkCount = chunkCount;
            this.expectedRevision = expectedRevision;
            this.expectedSha256Hex = expectedSha256Hex;
            this.sourceModifiedAt = sourceModifiedAt;
        }
    }

    /**
     * Only uploadId is read by the upload loop. The chunk values used come from the client's own
     * calculation.
     */
    public static class ChunkedUploadInitResponse {
        public String uploadId;
        public int chunkSize;
        public int chunkCount;
    }

    public static class ChunkedUploadCompleteRequest {
        public String sha256Hex;

        public ChunkedUploadCompleteRequest() {
        }

        public ChunkedUploadCompleteRequest(String sha256Hex) {
            this.sha256Hex = sha256Hex;
        }
    }

    /**
     * Used for both file and folder moves. folderId names the destination folder or destination
     * parent.
     */
    public static class MoveFilePayload {
        public Long folderId;

        public MoveFilePayload() {
        }

        public MoveFilePayload(Long folderId) {
            this.folderId = folderId;
        }
    }

    /**
     * For example, attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf gives résumé.pdf, and
     * filename="a b.txt" gives a b.txt. Null comes back when no usable name is found, and the
     * caller then uses its fallback.
     */
    private static String filenameFromContentDisposition(String contentDisposition) {
        if (contentDisposition == null || contentDisposition.isBlank()) {
            return null;
        }
        String lower = contentDisposition.toLowerCase(Locale.ROOT);
        // filename* is checked first so that it wins when a header carries both forms. Indexes are
        // found on a lowercased copy for case-insensitive matching, and the value is cut from the
        // original to keep the name's case.
        int encodedIndex = lower.indexOf("filename*=");
        if (encodedIndex >= 0) {
            String value = contentDisposition.substring(encodedIndex + "filename*=".length()).trim();
            int semicolon = value.indexOf(';');
            if (semicolon >= 0) {
                value = value.substring(0, semicolon).trim();
            }
            value = stripQuotes(value);
            // The two quotes separate the charset and language prefix from the percent-encoded
            // name. Without them, the whole value is decoded.
            int separator = value.indexOf("''");
            if (separator >= 0) {
                value = value.substring(separator + 2);
            }
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }
        int index = lower.indexOf("filename=");
        if (index >= 0) {
            String value = contentDisposition.substring(index + "filename=".length()).trim();
            int semicolon = value.indexOf(';');
            if (semicolon >= 0) {
                value = value.substring(0, semicolon).trim();
            }
            return stripQuotes(value);
        }
        return null;
    }

    /**
     * Removes one pair of surrounding double quotes after trimming, so "x" becomes x. A lone quote
     * or an unbalanced quote is left as it is.
     */
    private static String stripQuotes(String value) {
        if (value == null) {
            return null;
        }
        String result = value.trim();
        if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
            return result.substring(1, result.length() - 1);
        }
        return result;
    }
}
