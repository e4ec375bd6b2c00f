package com.bradavex.sync.space.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (stubs/): a small working replacement of the SyncSpace drive server, written from what
 * SyncSpaceClient sends and reads. It keeps everything in memory: accounts and the WhatsApp queue
 * come from accounts.txt and whatsapp-recipients.txt, settings from stub-server.properties. Paths
 * are /&lt;appName&gt;/api/..., any app name; every error is JSON {"message", "code"}.
 */
public final class StubServer implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String METADATA_HEADER = "X-SyncSpace-Sync-Metadata";
    private static final String SHARED_FOLDERS = "SHARED_FOLDERS";

    private final HttpServer server;
    private final Properties settings;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Long, Folder> folders = new LinkedHashMap<>();
    private final Map<Long, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<Long, Long> uploadedBytes = new HashMap<>();
    private final Map<Long, String> ocrTexts = new LinkedHashMap<>();
    private final Map<Long, List<Map<String, Object>>> history = new HashMap<>();
    private final List<Map<String, Object>> consents = new ArrayList<>();
    private final List<Recipient> recipients = new ArrayList<>();
    private long nextId = 1;

    private StubServer(int port, Properties settings) throws IOException {
        this.settings = settings;
        for (String[] line : table("/accounts.txt")) {
            Account account = new Account(Long.parseLong(line[0]), line[1], line[2], line[3], Long.parseLong(line[4]),
                    line[5], line[6], line[7], List.of(line[8].split(",")));
            accounts.put(account.username(), account);
        }
        Map<Long, String> organizations = new LinkedHashMap<>();
        accounts.values().forEach(account -> organizations.put(account.organizationId(), account.organization()));
        organizations.forEach((organizationId, name) -> {
            addFolder(organizationId, null, name, null);
            addFolder(organizationId, null, "SharedFolders", SHARED_FOLDERS);
        });
        for (String[] line : table("/whatsapp-recipients.txt")) {
            recipients.add(new Recipient(nextId++, Long.parseLong(line[0]), line[1], line[2], line[3]));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts on the given port (0 picks a free one). Settings come from stub-server.properties,
     * then from -Dstub.&lt;key&gt; system properties, then from overrides.
     */
    public static StubServer start(int port, Properties overrides) throws IOException {
        Properties settings = new Properties();
        try (InputStream input = StubServer.class.getResourceAsStream("/stub-server.properties")) {
            settings.load(input);
        }
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("stub."))
                .forEach(name -> settings.setProperty(name.substring("stub.".length()), System.getProperty(name)));
        settings.putAll(overrides);
        return new StubServer(port, settings);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new Properties());
        System.out.println("SyncSpace server replacement listening on http://localhost:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            synchronized (this) {
                response = route(exchange);
            }
        } catch (ApiException exception) {
            response = json(exception.status, Map.of("message", exception.getMessage(), "code", exception.code));
        } catch (Exception exception) {
            exception.printStackTrace();
            response = json(500, Map.of("message", String.valueOf(exception.getMessage()), "code", "INTERNAL_ERROR"));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + response.status);
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(response.body);
        }
    }

    private Response route(HttpExchange exchange) throws Exception {
        String[] segments = exchange.getRequestURI().getRawPath().split("/", 4);
        if (segments.length < 4 || !segments[2].equals("api")) {
            throw new ApiException(404, "NOT_FOUND", "No such endpoint.");
        }
        String route = exchange.getRequestMethod() + " " + segments[3];
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonNode metadata = metadata(exchange);
        checkDesktopVersion(metadata);
        Matcher m;

        if (route.equals("POST drive/auth/login")) {
            return json(200, login(JSON.readTree(body)));
        }
        if (route.equals("GET config")) {
            return json(200, Map.of("chunkSize", Integer.parseInt(setting("chunk.size")), "chunkMagic", StubCrypto.CHUNK_MAGIC, "chunkVersion", 1,
                    "encryptionIvLength", ivLength(), "chunkMetadataLength", StubCrypto.METADATA_LENGTH,
                    "chunkHeaderLength", StubCrypto.METADATA_LENGTH + ivLength(),
                    "encryptionAlgorithm", "AES/GCM/NoPadding", "keyDerivationHashAlgorithm", "SHA-256"));
        }
        if (route.equals("GET drive/desktop/version")) {
            return json(200, Map.of("version", settings.getProperty("desktop.latest.version"),
                    "downloadUrl", settings.getProperty("desktop.download.url")));
        }
        if (route.equals("POST drive/public/gdpr-consents")) {
            return json(200, consent(JSON.readTree(body)));
        }

        Account account = authenticate(exchange);
        if (!exchange.getRequestMethod().equals("GET") && metadata != null) {
            recordHistory(account, route, metadata);
        }
        if (route.equals("GET drive/desktop-sync-history")) {
            return json(200, history.getOrDefault(account.userId(), List.of()));
        }
        if (route.equals("GET drive/folders")) {
            return json(200, folders.values().stream()
                    .filter(folder -> folder.organizationId == account.organizationId() && folder.parentId == null)
                    .map(this::folderTree).toList());
        }
        if (route.equals("POST drive/folders")) {
            Long parentId = query.containsKey("parentId") ? folder(account, Long.parseLong(query.get("parentId"))).id : null;
            String name = required(query.get("name"), "name");
            return json(200, folderJson(addFolder(account.organizationId(), parentId, name, null)));
        }
        if ((m = match(route, "PUT drive/folders/(\\d+)/rename")) != null) {
            folder(account, id(m)).name = required(JSON.readTree(body).path("newName").asText(null), "newName");
            return empty();
        }
        if ((m = match(route, "PUT drive/folders/(\\d+)/move")) != null) {
            Folder folder = folder(account, id(m));
            JsonNode destination = JSON.readTree(body).path("folderId");
            folder.parentId = destination.isNumber() ? folder(account, destination.asLong()).id : null;
            return json(200, folderJson(folder));
        }
        if ((m = match(route, "DELETE drive/folders/(\\d+)")) != null) {
            deleteFolder(folder(account, id(m)));
            return empty();
        }
        if ((m = match(route, "GET drive/folders/(\\d+)/files")) != null) {
            long folderId = folder(account, id(m)).id;
            return json(200, files.values().stream().filter(file -> file.folderId == folderId)
                    .map(file -> fileJson(file, false)).toList());
        }
        if ((m = match(route, "POST drive/folders/(\\d+)/uploads")) != null) {
            return json(200, initUpload(account, folder(account, id(m)).id, null, JSON.readTree(body)));
        }
        if ((m = match(route, "POST drive/files/(\\d+)/uploads")) != null) {
            StoredFile file = file(account, id(m));
            return json(200, initUpload(account, file.folderId, file.id, JSON.readTree(body)));
        }
        if ((m = match(route, "PUT drive/uploads/([^/]+)/chunks/(\\d+)")) != null) {
            Upload upload = upload(account, m.group(1));
            int index = Integer.parseInt(m.group(2));
            if (index >= upload.chunks.length) {
                throw new ApiException(400, "CHUNK_OUT_OF_RANGE", "Chunk " + index + " is out of range.");
            }
            upload.chunks[index] = body;
            return empty();
        }
        if ((m = match(route, "POST drive/uploads/([^/]+)/complete")) != null) {
            return json(200, completeUpload(account, upload(account, m.group(1)), JSON.readTree(body).path("sha256Hex").asText("")));
        }
        if ((m = match(route, "GET drive/files/(\\d+)/manifest")) != null) {
            StoredFile file = file(account, id(m));
            if (file.chunks == null) {
                throw new ApiException(404, "NOT_CHUNKED", "File " + file.id + " has no chunk manifest.");
            }
            return json(200, Map.of("fileId", file.id, "fileName", file.name, "contentType", file.contentType,
                    "plainSize", file.plainSize, "chunkSize", file.chunkSize, "chunkCount", file.chunks.size()));
        }
        if ((m = match(route, "GET drive/files/(\\d+)/chunks/(\\d+)")) != null) {
            StoredFile file = file(account, id(m));
            int index = Integer.parseInt(m.group(2));
            if (file.chunks == null || index >= file.chunks.size()) {
                throw new ApiException(404, "NOT_FOUND", "File " + file.id + " has no chunk " + index + ".");
            }
            return new Response(200, "application/octet-stream", file.chunks.get(index), Map.of());
        }
        if ((m = match(route, "POST drive/folders/(\\d+)/files")) != null) {
            return json(200, legacyUpload(account, folder(account, id(m)).id, exchange, body));
        }
        if ((m = match(route, "GET drive/files/download/(\\d+)")) != null) {
            StoredFile file = file(account, id(m));
            if (file.envelope == null) {
                throw new ApiException(404, "NOT_LEGACY", "File " + file.id + " is stored in chunks; read its manifest.");
            }
            String encoded = URLEncoder.encode(file.name, StandardCharsets.UTF_8).replace("+", "%20");
            return new Response(200, file.contentType, file.envelope, Map.of("Content-Disposition",
                    "attachment; filename=\"" + file.name.replaceAll("[^\\x20-\\x7e]|\"", "_") + "\"; filename*=UTF-8''" + encoded));
        }
        if ((m = match(route, "PUT drive/files/(\\d+)/rename")) != null) {
            file(account, id(m)).name = required(JSON.readTree(body).path("newName").asText(null), "newName");
            return empty();
        }
        if ((m = match(route, "PUT drive/files/(\\d+)/move")) != null) {
            StoredFile file = file(account, id(m));
            file.folderId = folder(account, JSON.readTree(body).path("folderId").asLong()).id;
            return json(200, fileJson(file, false));
        }
        if ((m = match(route, "DELETE drive/files/(\\d+)")) != null) {
            files.remove(file(account, id(m)).id);
            return empty();
        }
        if ((m = match(route, "POST drive/files/ocrFile/(\\d+)")) != null) {
            StoredFile file = file(account, id(m));
            ocrTexts.put(file.id, recognise(plainContent(account, file)));
            return json(200, ocrJson(file.id));
        }
        if (route.equals("GET drive/ocr/getAll")) {
            return json(200, ocrTexts.keySet().stream().filter(files::containsKey)
                    .filter(fileId -> files.get(fileId).organizationId == account.organizationId())
                    .map(this::ocrJson).toList());
        }
        if ((m = match(route, "PUT drive/ocr/updateOCR/(\\d+)")) != null) {
            ocrTexts.put(file(account, id(m)).id, JSON.readTree(body).path("text").asText(""));
            return empty();
        }
        if ((m = match(route, "POST drive/files/generateDocuments/(\\d+)")) != null) {
            StoredFile source = file(account, id(m));
            if (!ocrTexts.containsKey(source.id)) {
                ocrTexts.put(source.id, recognise(plainContent(account, source)));
            }
            String baseName = source.name.contains(".") ? source.name.substring(0, source.name.lastIndexOf('.')) : source.name;
            StoredFile document = storeChunked(account, source.folderId, uniqueName(source.folderId, baseName + " OCR.txt"),
                    "text/plain", ocrTexts.get(source.id).getBytes(StandardCharsets.UTF_8));
            return json(200, List.of(fileJson(document, false)));
        }
        if (route.equals("POST drive/whatsapp-campaigns/recipients/claim")) {
            if (!account.permissions().contains("AGENT_WATSAPP")) {
                throw new ApiException(403, "FORBIDDEN", "This account may not run the WhatsApp agent.");
            }
            String agentId = required(query.get("agentId"), "agentId");
            for (Recipient recipient : recipients) {
                if (recipient.status.equals("PENDING")) {
                    recipient.status = "CLAIMED";
                    recipient.agentId = agentId;
                    return json(200, Map.of("recipientId", recipient.id, "campaignId", recipient.campaignId,
                            "phoneNumber", recipient.phoneNumber, "message", recipient.message));
                }
            }
            return empty();
        }
        if ((m = match(route, "PUT drive/whatsapp-campaigns/recipients/(\\d+)/result")) != null) {
            long recipientId = id(m);
            Recipient recipient = recipients.stream().filter(candidate -> candidate.id == recipientId).findFirst()
                    .orElseThrow(() -> new ApiException(404, "NOT_FOUND", "No recipient " + recipientId + "."));
            JsonNode result = JSON.readTree(body);
            recipient.status = required(result.path("status").asText(null), "status");
            recipient.resultMessage = result.path("resultMessage").asText("");
            System.out.println("WhatsApp recipient " + recipient.id + " " + recipient.phoneNumber + " by "
                    + recipient.agentId + ": " + recipient.status + " " + recipient.resultMessage);
            List<Recipient> campaign = recipients.stream().filter(other -> other.campaignId == recipient.campaignId).toList();
            return json(200, Map.of("campaignId", recipient.campaignId, "name", recipient.campaign,
                    "sentCount", campaign.stream().filter(other -> other.status.equals("SENT")).count(),
                    "failedCount", campaign.stream().filter(other -> other.status.equals("FAILED")).count(),
                    "pendingCount", campaign.stream().filter(other -> other.status.equals("PENDING") || other.status.equals("CLAIMED")).count()));
        }
        if (route.equals("POST drive/desktop/vision/ocr")) {
            return json(200, Map.of("text", recognise(multipartFile(exchange, body).content)));
        }
        throw new ApiException(404, "NOT_FOUND", "No such endpoint: " + route);
    }

    private Map<String, Object> login(JsonNode request) {
        Account account = accounts.get(request.path("username").asText(""));
        if (account == null || !account.password().equals(request.path("password").asText())) {
            throw new ApiException(401, "INVALID_CREDENTIALS", "Invalid username or password.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("token", token);
        response.put("username", account.username());
        response.put("userId", account.userId());
        response.put("email", account.username());
        response.put("displayName", account.displayName());
        response.put("organizationId", account.organizationId());
        response.put("cryptPassword", account.cryptPassword());
        response.put("cryptSalt", account.cryptSalt());
        response.put("tokenExpiresAt", Instant.now().plus(12, ChronoUnit.HOURS).toString());
        response.put("permissions", account.permissions());
        return response;
    }

    private Account authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (account == null) {
            throw new ApiException(401, "UNAUTHORIZED", "Sign in first: the bearer token is missing or not valid.");
        }
        return account;
    }

    private JsonNode metadata(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst(METADATA_HEADER);
        try {
            return header == null ? null : JSON.readTree(header);
        } catch (IOException exception) {
            return null;
        }
    }

    private void checkDesktopVersion(JsonNode metadata) {
        String version = metadata == null ? null : metadata.path("desktopVersion").asText(null);
        if (version != null && compareVersions(version, settings.getProperty("desktop.minimum.version")) < 0) {
            throw new ApiException(426, "DESKTOP_VERSION_UNSUPPORTED", "Desktop version " + version
                    + " is not supported anymore. Download the latest version from " + settings.getProperty("desktop.download.url"));
        }
    }

    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int difference = Integer.compare(versionPart(leftParts, i), versionPart(rightParts, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private void recordHistory(Account account, String route, JsonNode metadata) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", nextId++);
        entry.put("action", route);
        for (String field : List.of("desktopVersion", "localPath", "relativePath", "previousRelativePath")) {
            entry.put(field, metadata.path(field).isTextual() ? metadata.path(field).asText() : null);
        }
        entry.put("recordedAt", Instant.now().toString());
        history.computeIfAbsent(account.userId(), ignored -> new ArrayList<>()).add(entry);
    }

    private Map<String, Object> consent(JsonNode request) {
        Map<String, Object> consent = new LinkedHashMap<>();
        consent.put("id", nextId++);
        consent.put("consentValue", required(request.path("consentValue").asText(null), "consentValue"));
        consent.put("consentVersion", request.path("consentVersion").asText(null));
        consent.put("consentedAt", request.path("consentedAt").asText(null));
        consents.add(consent);
        System.out.println("GDPR consent recorded: " + request);
        return consent;
    }

    private Map<String, Object> initUpload(Account account, long folderId, Long fileId, JsonNode request) {
        long plainSize = request.path("plainSize").asLong();
        long limit = Long.parseLong(setting("upload.limit.bytes"));
        if (uploadedBytes.getOrDefault(account.userId(), 0L) + plainSize > limit) {
            throw new ApiException(413, "SUBSCRIPTION_UPLOAD_LIMIT_REACHED",
                    "Upload limit reached: your subscription allows " + limit + " bytes of uploads.");
        }
        int chunkCount = request.path("chunkCount").asInt();
        if (chunkCount < 1) {
            throw new ApiException(400, "BAD_REQUEST", "chunkCount must be at least 1.");
        }
        Upload upload = new Upload(UUID.randomUUID().toString(), account, folderId, fileId,
                required(request.path("fileName").asText(null), "fileName"),
                request.path("contentType").asText("application/octet-stream"), plainSize,
                request.path("chunkSize").asInt(), new byte[chunkCount][],
                request.path("expectedRevision").isNumber() ? request.path("expectedRevision").asLong() : null,
                request.path("expectedSha256Hex").asText(null));
        uploads.put(upload.id, upload);
        return Map.of("uploadId", upload.id, "chunkSize", upload.chunkSize, "chunkCount", chunkCount);
    }

    private Map<String, Object> completeUpload(Account account, Upload upload, String sha256Hex) {
        if (Arrays.stream(upload.chunks).anyMatch(chunk -> chunk == null)) {
            throw new ApiException(400, "CHUNKS_MISSING", "Not every chunk of upload " + upload.id + " arrived.");
        }
        uploads.remove(upload.id);
        uploadedBytes.merge(account.userId(), upload.plainSize, Long::sum);
        StoredFile target = upload.fileId == null ? null : files.get(upload.fileId);
        boolean stale = target != null
                && (upload.expectedRevision != null && upload.expectedRevision != target.revision
                || upload.expectedSha256Hex != null && !upload.expectedSha256Hex.equalsIgnoreCase(target.sha256Hex));
        if (target != null && !stale) {
            target.chunks = List.of(upload.chunks);
            target.envelope = null;
            target.chunkSize = upload.chunkSize;
            target.plainSize = upload.plainSize;
            target.contentType = upload.contentType;
            target.sha256Hex = sha256Hex.toLowerCase();
            target.revision++;
            return fileJson(target, false);
        }
        String wanted = target != null ? target.name : upload.fileName;
        String name = uniqueName(upload.folderId, wanted);
        StoredFile file = addFile(account, upload.folderId, name, upload.contentType, upload.plainSize, sha256Hex.toLowerCase());
        file.chunks = List.of(upload.chunks);
        file.chunkSize = upload.chunkSize;
        return fileJson(file, !name.equals(wanted));
    }

    private Map<String, Object> legacyUpload(Account account, long folderId, HttpExchange exchange, byte[] body) throws Exception {
        Part part = multipartFile(exchange, body);
        byte[] plain;
        try {
            plain = StubCrypto.decryptEnvelope(part.content, account.cryptPassword(), account.cryptSalt());
        } catch (Exception exception) {
            throw new ApiException(400, "BAD_ENVELOPE", "The uploaded file is not readable with this account's key.");
        }
        String name = uniqueName(folderId, part.fileName);
        StoredFile file = addFile(account, folderId, name, part.contentType, plain.length, sha256(plain));
        file.envelope = part.content;
        uploadedBytes.merge(account.userId(), (long) plain.length, Long::sum);
        return fileJson(file, !name.equals(part.fileName));
    }

    private StoredFile storeChunked(Account account, long folderId, String name, String contentType, byte[] plain) throws Exception {
        int chunkSize = Integer.parseInt(setting("chunk.size"));
        int count = Math.max(1, (plain.length + chunkSize - 1) / chunkSize);
        List<byte[]> chunks = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            byte[] piece = Arrays.copyOfRange(plain, index * chunkSize, Math.min(plain.length, (index + 1) * chunkSize));
            chunks.add(StubCrypto.encryptChunk(piece, index, count, ivLength(), account.cryptPassword(), account.cryptSalt()));
        }
        StoredFile file = addFile(account, folderId, name, contentType, plain.length, sha256(plain));
        file.chunks = chunks;
        file.chunkSize = chunkSize;
        return file;
    }

    private byte[] plainContent(Account account, StoredFile file) throws Exception {
        if (file.envelope != null) {
            return StubCrypto.decryptEnvelope(file.envelope, account.cryptPassword(), account.cryptSalt());
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (byte[] chunk : file.chunks) {
            plain.write(StubCrypto.decryptChunk(chunk, ivLength(), account.cryptPassword(), account.cryptSalt()));
        }
        return plain.toByteArray();
    }

    /**
     * Runs Debian's tesseract on the bytes, which must be an image.
     */
    private static String recognise(byte[] image) throws Exception {
        Path input = Files.createTempFile("stub-ocr", ".img");
        try {
            Files.write(input, image);
            Process process = new ProcessBuilder("tesseract", input.toString(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0) {
                throw new ApiException(422, "OCR_FAILED", "No text could be recognised in this file.");
            }
            return text;
        } finally {
            Files.deleteIfExists(input);
        }
    }

    private Folder addFolder(long organizationId, Long parentId, String name, String systemType) {
        Folder folder = new Folder(nextId++, organizationId, parentId, name, systemType);
        folders.put(folder.id, folder);
        return folder;
    }

    private StoredFile addFile(Account account, long folderId, String name, String contentType, long plainSize, String sha256Hex) {
        StoredFile file = new StoredFile(nextId++, account.organizationId(), folderId, name, contentType, plainSize, sha256Hex);
        files.put(file.id, file);
        return file;
    }

    private void deleteFolder(Folder folder) {
        folders.values().stream().filter(child -> folder.id == (child.parentId == null ? -1 : child.parentId))
                .toList().forEach(this::deleteFolder);
        files.values().removeIf(file -> file.folderId == folder.id);
        folders.remove(folder.id);
    }

    /**
     * A name taken in the folder (ignoring case) becomes "name (conflict N).ext".
     */
    private String uniqueName(long folderId, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; nameTaken(folderId, candidate); n++) {
            candidate = base + " (conflict " + n + ")" + extension;
        }
        return candidate;
    }

    private boolean nameTaken(long folderId, String name) {
        return files.values().stream().anyMatch(file -> file.folderId == folderId && file.name.equalsIgnoreCase(name));
    }

    private Folder folder(Account account, long folderId) {
        Folder folder = folders.get(folderId);
        if (folder == null || folder.organizationId != account.organizationId()) {
            throw new ApiException(404, "NOT_FOUND", "No folder " + folderId + ".");
        }
        return folder;
    }

    private StoredFile file(Account account, long fileId) {
        StoredFile file = files.get(fileId);
        if (file == null || file.organizationId != account.organizationId()) {
            throw new ApiException(404, "NOT_FOUND", "No file " + fileId + ".");
        }
        return file;
    }

    private Upload upload(Account account, String uploadId) {
        Upload upload = uploads.get(uploadId);
        if (upload == null || upload.account != account) {
            throw new ApiException(404, "NOT_FOUND", "No upload " + uploadId + ".");
        }
        return upload;
    }

    private Map<String, Object> folderTree(Folder folder) {
        Map<String, Object> json = folderJson(folder);
        json.put("children", folders.values().stream()
                .filter(child -> child.parentId != null && child.parentId == folder.id)
                .map(this::folderTree).toList());
        return json;
    }

    private Map<String, Object> folderJson(Folder folder) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("folderId", folder.id);
        json.put("parentId", folder.parentId);
        json.put("name", folder.name);
        json.put("systemType", folder.systemType);
        return json;
    }

    private Map<String, Object> fileJson(StoredFile file, boolean conflict) {
        return Map.of("fileId", file.id, "name", file.name, "sha256Hex", file.sha256Hex, "revision", file.revision, "conflict", conflict);
    }

    private Map<String, Object> ocrJson(long fileId) {
        return Map.of("fileId", fileId, "text", ocrTexts.get(fileId));
    }

    /**
     * The part named "file" of a multipart/form-data body.
     */
    private static Part multipartFile(HttpExchange exchange, byte[] body) {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            throw new ApiException(400, "BAD_REQUEST", "Expected a multipart/form-data body.");
        }
        byte[] delimiter = ("--" + contentType.substring(boundaryAt + "boundary=".length())).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
            int next = indexOf(body, delimiter, headersEnd < 0 ? body.length : headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                Matcher fileName = Pattern.compile("filename=\"((?:\\\\.|[^\"\\\\])*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
                return new Part(fileName.find() ? fileName.group(1).replaceAll("\\\\(.)", "$1") : "upload",
                        type.find() ? type.group(1) : "application/octet-stream",
                        Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        throw new ApiException(400, "BAD_REQUEST", "The multipart body has no part named file.");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static List<String[]> table(String resource) throws IOException {
        try (InputStream input = StubServer.class.getResourceAsStream(resource)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .filter(line -> !line.isBlank() && !line.startsWith("#"))
                    .map(line -> line.split("\\|", -1)).toList();
        }
    }

    private String setting(String key) {
        return settings.getProperty(key);
    }

    private int ivLength() {
        return Integer.parseInt(setting("encryption.iv.length"));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String required(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new ApiException(400, "BAD_REQUEST", name + " is required.");
        }
        return value;
    }

    private static Matcher match(String route, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(route);
        return matcher.matches() ? matcher : null;
    }

    private static long id(Matcher matcher) {
        return Long.parseLong(matcher.group(1));
    }

    private static Response json(int status, Object value) throws IOException {
        return new Response(status, "application/json", JSON.writeValueAsBytes(value), Map.of());
    }

    private static Response empty() {
        return new Response(200, "application/json", new byte[0], Map.of());
    }

    private record Response(int status, String contentType, byte[] body, Map<String, String> headers) {
    }

    private record Part(String fileName, String contentType, byte[] content) {
    }

    private record Account(long userId, String username, String password, String displayName, long organizationId,
                           String organization, String cryptPassword, String cryptSalt, List<String> permissions) {
    }

    private static final class Folder {
        final long id;
        final long organizationId;
        Long parentId;
        String name;
        final String systemType;

        Folder(long id, long organizationId, Long parentId, String name, String systemType) {
            this.id = id;
            this.organizationId = organizationId;
            this.parentId = parentId;
            this.name = name;
            this.systemType = systemType;
        }
    }

    private static final class StoredFile {
        final long id;
        final long organizationId;
        long folderId;
        String name;
        String contentType;
        long plainSize;
        String sha256Hex;
        long revision = 1;
        int chunkSize;
        List<byte[]> chunks;
        byte[] envelope;

        StoredFile(long id, long organizationId, long folderId, String name, String contentType, long plainSize, String sha256Hex) {
            this.id = id;
            this.organizationId = organizationId;
            this.folderId = folderId;
            this.name = name;
            this.contentType = contentType;
            this.plainSize = plainSize;
            this.sha256Hex = sha256Hex;
        }
    }

    private record Upload(String id, Account account, long folderId, Long fileId, String fileName, String contentType,
                          long plainSize, int chunkSize, byte[][] chunks, Long expectedRevision, String expectedSha256Hex) {
    }

    private static final class Recipient {
        final long id;
        final long campaignId;
        final String campaign;
        final String phoneNumber;
        final String message;
        String status = "PENDING";
        String agentId;
        String resultMessage;

        Recipient(long id, long campaignId, String campaign, String phoneNumber, String message) {
            this.id = id;
            this.campaignId = campaignId;
            this.campaign = campaign;
            this.phoneNumber = phoneNumber;
            this.message = message;
        }
    }

    private static final class ApiException extends RuntimeException {
        final int status;
        final String code;

        ApiException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
