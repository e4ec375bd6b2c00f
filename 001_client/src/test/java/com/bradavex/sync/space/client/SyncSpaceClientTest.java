package com.bradavex.sync.space.client;

import com.bradavex.drive.database.dto.DesktopSyncHistoryDto;
import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.GdprConsentResponse;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.database.dto.OcrDto;
import com.bradavex.drive.database.dto.WhatsappCampaignDto;
import com.bradavex.drive.database.dto.WhatsappRecipientJobDto;
import com.bradavex.sync.space.stubs.StubServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client library's jobs, through SyncSpaceClient against the stub server.
 */
class SyncSpaceClientTest {
    /**
     * An account the stub server knows; the agent tests sign in with another.
     */
    private static final String USER = "user@syncspace.test";
    private static final String PASSWORD = "user-secret";

    private static StubServer server;
    @TempDir
    Path temp;
    private SyncSpaceClient client;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the stub pick a free port; empty settings keep its defaults.
        server = StubServer.start(0, new Properties());
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @BeforeEach
    void signIn() {
        // A new client for every test, so a token, metadata or cached config never carries over.
        client = new SyncSpaceClient(url(server));
        client.login(USER, PASSWORD);
    }

    private static String url(StubServer stub) {
        return "http://localhost:" + stub.port();
    }

    /**
     * Starts a separate stub with one setting changed; the caller must close it.
     */
    private static StubServer server(String key, String value) throws IOException {
        Properties settings = new Properties();
        settings.setProperty(key, value);
        return StubServer.start(0, settings);
    }

    private FolderDto newFolder(String name) {
        // New folders go under the first top-level folder, so the tests never reuse the same
        // parent name.
        return client.createFolder(client.getFolders().get(0).folderId, name);
    }

    private Path file(String name, byte[] content) throws IOException {
        // A fresh directory per call lets the same file name, such as data.bin, be written again
        // without overwriting earlier content.
        return Files.write(Files.createDirectories(temp.resolve("upload-" + System.nanoTime())).resolve(name), content);
    }

    private Path file(String name, String content) throws IOException {
        return file(name, content.getBytes());
    }

    private static byte[] textPng(String text) throws IOException {
        // Large bold black text on white, so the recognised text reliably contains the drawn
        // words.
        BufferedImage image = new BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 900, 160);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        graphics.drawString(text, 30, 105);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Test
    void signInStoresTheSessionAndABadPasswordFailsWithTheServerMessage() {
        SyncSpaceClient fresh = new SyncSpaceClient(url(server));
        SyncSpaceClientException failure = assertThrows(SyncSpaceClientException.class, () -> fresh.login(USER, "wrong"));
        assertEquals(401, failure.getStatusCode());
        assertEquals("Invalid username or password.", failure.getApiMessage());
        // A failed login leaves the client without a token.
        assertNull(fresh.getBearerToken());

        LoginResponse login = fresh.login(USER, PASSWORD);
        assertEquals(login.token, fresh.getBearerToken());
        assertEquals("acme-office-key", fresh.getCryptPassword());
        assertEquals("7b30d5e1", fresh.getCryptSalt());
        assertEquals(200L, login.organizationId);
        // hasPermission trims its argument, and a blank code is not granted.
        assertTrue(fresh.hasPermission(" DRIVE_FILES "));
        assertFalse(fresh.hasPermission("AGENT_WATSAPP"));
        assertFalse(fresh.hasPermission(" "));
    }

    @Test
    void serverSettingsAreReadAndTheApplicationConfigIsCached() {
        SyncSpaceClient.ApplicationConfig config = client.getApplicationConfig();
        // The stub's chunk size, used by the upload test below.
        assertEquals(4096, config.chunkSize);
        // The second call returns the cached object rather than asking again.
        assertSame(config, client.getApplicationConfig());
        DesktopVersionResponse version = client.getDesktopVersion();
        assertEquals("0.1.0", version.version);
        assertTrue(version.downloadUrl.startsWith("https://"));
    }

    @Test
    void foldersAreCreatedRenamedMovedAndDeleted() {
        FolderDto parent = newFolder("Parent");
        FolderDto child = client.createFolder(parent.folderId, "Child");
        FolderDto top = client.getFolders().get(0);
        // Only the top folder is listed at the top; the new parent is found among its children.
        FolderDto listed = top.children.stream().filter(folder -> folder.folderId.equals(parent.folderId)).findFirst().orElseThrow();
        assertEquals("Child", listed.children.get(0).name);

        client.renameFolder(child.folderId, "Renamed child");
        // Moving after the rename keeps the new name.
        FolderDto moved = client.moveFolder(child.folderId, top.folderId);
        assertEquals(top.folderId, moved.parentId);
        assertEquals("Renamed child", moved.name);

        // The child was moved out first, so deleting the parent leaves it in place.
        client.deleteFolder(parent.folderId);
        List<FolderDto> children = client.getFolders().get(0).children;
        assertTrue(children.stream().noneMatch(folder -> folder.folderId.equals(parent.folderId)));
        assertTrue(children.stream().anyMatch(folder -> folder.folderId.equals(child.folderId)));
    }

    @Test
    void uploadsAreEncryptedChunksAndAReplaceChecksRevisionAndHash() throws Exception {
        FolderDto folder = newFolder("Uploads");
        // With 4096-byte chunks, 10,000 bytes make 3 chunks: 4096 + 4096 + 1808.
        byte[] content = new byte[10_000];
        for (int i = 0; i < content.length; i++) {
            // A repeating pattern, so chunks reassembled in the wrong order fail the comparison.
            content[i] = (byte) (i * 31);
        }
        FileDto uploaded = client.uploadFile(folder.folderId, file("data.bin", content));
        assertEquals(1L, uploaded.revision);
        assertFalse(uploaded.conflict);
        assertEquals(3, client.getChunkedFileManifest(uploaded.fileId).chunkCount);
        assertArrayEquals(content, client.downloadFile(uploaded.fileId).getBytes());

        // Names are compared without case, so DATA.bin clashes with data.bin and is stored as a
        // conflict copy.
        FileDto clash = client.uploadEncryptedFile(folder.folderId, file("DATA.bin", "other"));
        assertTrue(clash.conflict);
        assertEquals("DATA (conflict 1).bin", clash.name);

        // Revision 1 and the hash match the stored file, so it is replaced in place as revision 2.
        FileDto replaced = client.replaceFileContent(uploaded.fileId, file("data.bin", "second"), 1, uploaded.sha256Hex);
        assertEquals(uploaded.fileId, replaced.fileId);
        assertEquals(2L, replaced.revision);
        assertEquals("second", client.downloadFileAsString(uploaded.fileId));

        // Revision 1 is stale now; the server keeps the content as a new conflict copy and leaves
        // the original untouched.
        FileDto stale = client.replaceFileContent(uploaded.fileId, file("data.bin", "third"), 1, uploaded.sha256Hex);
        assertTrue(stale.conflict);
        assertNotEquals(uploaded.fileId, stale.fileId);
        assertEquals("third", client.downloadFileAsString(stale.fileId));
        assertEquals("second", client.downloadFileAsString(uploaded.fileId));

        // With a 16-byte IV on the server the client still round-trips the same bytes.
        try (StubServer longIv = server("encryption.iv.length", "16")) {
            SyncSpaceClient longIvClient = new SyncSpaceClient(url(longIv));
            longIvClient.login(USER, PASSWORD);
            FileDto sixteen = longIvClient.uploadFile(longIvClient.getFolders().get(0).folderId, file("data.bin", content));
            assertArrayEquals(content, longIvClient.downloadFile(sixteen.fileId).getBytes());
        }

        // Both calls are refused with IllegalArgumentException rather than an HTTP error.
        assertThrows(IllegalArgumentException.class, () -> client.uploadFile(folder.folderId, file("plain.txt", "x"), false));
        assertThrows(IllegalArgumentException.class, () -> client.replaceFileContent(uploaded.fileId, file("x.txt", "x")));
    }

    @Test
    void aLegacyEnvelopeUploadDownloadsThroughTheLegacyPath() throws Exception {
        FolderDto folder = newFolder("Legacy");
        // A name with non-ASCII letters must come back unchanged through the legacy path.
        FileDto legacy = client.uploadLegacyEncryptedFile(folder.folderId, file("raport ăî.txt", "legacy content"));

        SyncSpaceClient.DownloadedFile downloaded = client.downloadFile(legacy.fileId);
        assertEquals("raport ăî.txt", downloaded.getFileName());
        assertEquals("legacy content", new String(downloaded.getBytes()));
    }

    @Test
    void filesAreListedRenamedMovedAndDeleted() throws Exception {
        FolderDto source = newFolder("Source");
        FolderDto target = newFolder("Target");
        FileDto file = client.uploadFile(source.folderId, file("a.txt", "a"));

        client.renameFile(file.fileId, "b.txt");
        assertEquals("b.txt", client.getFiles(source.folderId).get(0).name);
        FileDto moved = client.moveFile(file.fileId, target.folderId);
        assertEquals(file.fileId, moved.fileId);
        assertTrue(client.getFiles(source.folderId).isEmpty());
        assertEquals("b.txt", client.getFiles(target.folderId).get(0).name);

        client.deleteFile(file.fileId);
        assertTrue(client.getFiles(target.folderId).isEmpty());
    }

    @Test
    void downloadsGoToADirectoryOrAFileAndStayInsideTheDirectory() throws Exception {
        FolderDto folder = newFolder("Downloads");
        FileDto file = client.uploadFile(folder.folderId, file("report.txt", "report body"));
        Path directory = Files.createDirectories(temp.resolve("into"));

        // When the target is a directory, the file is saved under its drive name inside it.
        assertEquals(directory.resolve("report.txt"), client.downloadFile(file.fileId, directory));
        assertEquals("report body", Files.readString(directory.resolve("report.txt")));
        // The nested directory does not exist yet; the download creates it.
        Path target = temp.resolve("nested/copy.txt");
        client.downloadFile(file.fileId, target);
        assertEquals("report body", Files.readString(target));
        assertEquals("report body", client.downloadFileForOCR(file.fileId));

        // The drive name now points outside the directory; the download must fail and write
        // nothing there.
        client.renameFile(file.fileId, "../escape.txt");
        assertThrows(RuntimeException.class, () -> client.downloadFile(file.fileId, directory));
        assertFalse(Files.exists(temp.resolve("escape.txt")));

        // An id the server does not know gives 404 with the server's own message.
        SyncSpaceClientException unknown = assertThrows(SyncSpaceClientException.class, () -> client.downloadFile(999_999L, directory));
        assertEquals(404, unknown.getStatusCode());
        assertTrue(unknown.getApiMessage().startsWith("No file"), unknown.getApiMessage());
    }

    @Test
    void aGdprConsentIsRecorded() {
        GdprConsentResponse response = client.recordGdprConsent(GdprConsentRequestBuilder.accepted()
                .consentVersion("2026-01").browserLanguages(List.of("en", "ro")).screenWidth(1920).build());
        assertEquals("accepted", response.consentValue);
        assertEquals("2026-01", response.consentVersion);
        assertTrue(response.id > 0);
    }

    @Test
    void theSyncHistoryListsWhatTheMetadataHeaderSaid() {
        // The header goes with every request until cleared, so only the History folder is
        // recorded.
        client.setDesktopSyncMetadataJson("{\"desktopVersion\":\"0.1.0\",\"relativePath\":\"Docs/History\",\"previousRelativePath\":null}");
        newFolder("History");
        client.clearDesktopSyncMetadataJson();
        // Created without the header, so the last history entry is still History.
        newFolder("Unrecorded");

        List<DesktopSyncHistoryDto> history = client.getDesktopSyncHistory();
        DesktopSyncHistoryDto last = history.get(history.size() - 1);
        assertEquals("Docs/History", last.relativePath);
        assertEquals("0.1.0", last.desktopVersion);
        assertTrue(last.action.startsWith("POST drive/folders"));
    }

    @Test
    void driveOcrRecognisesUpdatesAndGeneratesADocument() throws Exception {
        FolderDto folder = newFolder("Scans");
        FileDto scan = client.uploadFile(folder.folderId, file("scan.png", textPng("INVOICE 2026")));

        client.ocrFile(scan.fileId);
        OcrDto recognised = client.getAllOcr().stream().filter(ocr -> ocr.fileId.equals(scan.fileId)).findFirst().orElseThrow();
        assertTrue(recognised.text.contains("INVOICE"), recognised.text);

        // The corrected text, not the recognised one, must end up in the generated document.
        recognised.text = "Invoice 2026, corrected";
        client.updateOCR(scan.fileId, recognised);
        List<FileDto> documents = client.generateDocuments(scan.fileId);
        assertEquals(1, documents.size());
        assertEquals("Invoice 2026, corrected", client.downloadFileAsString(documents.get(0).fileId));
        // The generated document lands in the same folder, beside the scan.
        assertEquals(2, client.getFiles(folder.folderId).size());

        FileDto notAnImage = client.uploadFile(folder.folderId, file("notes.txt", "plain text"));
        // A file that is not an image cannot be recognised and gets 422.
        assertEquals(422, assertThrows(SyncSpaceClientException.class, () -> client.ocrFile(notAnImage.fileId)).getStatusCode());
    }

    @Test
    void whatsappRecipientsAreClaimedCompletedAndScreenshotsRead() throws Exception {
        SyncSpaceClient agent = new SyncSpaceClient(url(server));
        // Only this account may claim recipients; the regular user gets 403 below.
        agent.login("agent@syncspace.test", "agent-secret");

        // The stub campaign holds two recipients, handed out in order.
        WhatsappRecipientJobDto first = agent.claimWhatsappRecipient("desktop:tester");
        assertEquals("+40 700 000 001", first.phoneNumber);
        WhatsappCampaignDto afterFirst = agent.completeWhatsappRecipient(first.recipientId, "FAILED", "No browser");
        assertEquals(1, afterFirst.failedCount);
        assertEquals(1, afterFirst.pendingCount);
        WhatsappRecipientJobDto second = agent.claimWhatsappRecipient("desktop:tester");
        WhatsappCampaignDto afterSecond = agent.completeWhatsappRecipient(second.recipientId, "SENT", "Seen");
        assertEquals(1, afterSecond.sentCount);
        assertEquals(0, afterSecond.pendingCount);
        // Nothing is pending any more, so a claim returns null.
        assertNull(agent.claimWhatsappRecipient("desktop:tester"));

        assertEquals(403, assertThrows(SyncSpaceClientException.class, () -> client.claimWhatsappRecipient("desktop:user")).getStatusCode());
        assertTrue(agent.ocrDesktopScreenshot(textPng("HELLO AGENT")).text.contains("HELLO"));
        assertThrows(IllegalArgumentException.class, () -> agent.ocrDesktopScreenshot(new byte[0]));
    }

    @Test
    void errorsCarryTheServerMessageAndCodeAndTheUploadLimitIsRecognised() throws Exception {
        // A 100-byte limit, so the 1000-byte upload is refused with 413.
        try (StubServer limited = server("upload.limit.bytes", "100")) {
            SyncSpaceClient limitedClient = new SyncSpaceClient(url(limited));
            limitedClient.login(USER, PASSWORD);
            SyncSpaceClientException tooLarge = assertThrows(SyncSpaceClientException.class,
                    () -> limitedClient.uploadFile(limitedClient.getFolders().get(0).folderId, file("big.bin", new byte[1000])));
            assertEquals(413, tooLarge.getStatusCode());
            assertEquals(SyncSpaceClientException.SUBSCRIPTION_UPLOAD_LIMIT_REACHED, tooLarge.getErrorCode());
            assertTrue(tooLarge.isSubscriptionUploadLimitExceeded());
            assertTrue(tooLarge.getMessage().startsWith("SyncSpace API request failed HTTP 413: Upload limit reached"));
        }

        // A blank message falls back to the detail text.
        assertEquals("detail text", new SyncSpaceClientException("x", 400, "{\"message\":\" \",\"detail\":\"detail text\",\"code\":7}").getApiMessage());
        // A numeric code is not taken as the error code, which stays empty.
        assertEquals("", new SyncSpaceClientException("x", 400, "{\"error\":\"e\",\"code\":7}").getErrorCode());
        // A body that is a JSON string is unquoted.
        assertEquals("quoted", new SyncSpaceClientException("x", 502, "\"quoted\"").getApiMessage());
        // A plain-text body is trimmed.
        assertEquals("Bad gateway", new SyncSpaceClientException("x", 502, " Bad gateway ").getApiMessage());
        // Without a body the message is the prefix and the status only.
        assertEquals("x HTTP 500", new SyncSpaceClientException("x", 500, null).getMessage());
        // 413 alone counts as the upload limit, even with an empty body.
        assertTrue(new SyncSpaceClientException("x", 413, "").isSubscriptionUploadLimitExceeded());
        assertFalse(new SyncSpaceClientException("x", 400, "{\"code\":\"OTHER\"}").isSubscriptionUploadLimitExceeded());
    }

    @Test
    void aMissingOrUnknownTokenIsRefused() {
        SyncSpaceClient anonymous = new SyncSpaceClient(url(server));
        // Without a token the client refuses before sending anything.
        assertThrows(IllegalStateException.class, anonymous::getFolders);
        anonymous.setBearerToken("not-a-token");
        // A token the server does not know gives 401.
        assertEquals(401, assertThrows(SyncSpaceClientException.class, anonymous::getFolders).getStatusCode());
    }

    @Test
    void aDesktopVersionBelowTheServerMinimumIsRefusedWithTheDownloadLink() throws Exception {
        try (StubServer strict = server("desktop.minimum.version", "0.2.0")) {
            SyncSpaceClient old = new SyncSpaceClient(url(strict));
            // The version travels in the metadata header of the login request, and 0.1.0 is below
            // the 0.2.0 minimum.
            old.setDesktopSyncMetadataJson("{\"desktopVersion\":\"0.1.0\"}");
            SyncSpaceClientException refused = assertThrows(SyncSpaceClientException.class, () -> old.login(USER, PASSWORD));
            assertEquals(426, refused.getStatusCode());
            // The refusal names where to download a newer version.
            assertTrue(refused.getApiMessage().contains("https://syncspace-server.example/downloads/"), refused.getApiMessage());
        }
    }
}
