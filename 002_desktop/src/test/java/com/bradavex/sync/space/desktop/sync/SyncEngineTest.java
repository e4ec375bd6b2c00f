package com.bradavex.sync.space.desktop.sync;

import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.sync.space.client.SyncSpaceClient;
import com.bradavex.sync.space.desktop.api.ClientDriveApi;
import com.bradavex.sync.space.desktop.config.AppPaths;
import com.bradavex.sync.space.desktop.logging.LoggingBootstrap;
import com.bradavex.sync.space.stubs.StubServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sync rules, through SyncEngine and ClientDriveApi as the app joins them, against the stub
 * server; a second ClientDriveApi plays another device changing the drive.
 */
class SyncEngineTest {
    private static final String USER = "user@syncspace.test";
    private static final String PASSWORD = "user-secret";

    @TempDir
    Path root;
    private StubServer server;
    private ClientDriveApi remote;
    private final List<String> statuses = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();

    @BeforeAll
    static void logging() {
        LoggingBootstrap.initialize();
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    /**
     * The first call in a test starts the server with these settings and logs in the remote
     * device. Later calls make a fresh engine on the same server, as after a restart, and ignore
     * the settings.
     */
    private SyncEngine engine(String... settings) throws IOException {
        if (server == null) {
            Properties properties = new Properties();
            for (String setting : settings) {
                // Splits at the first '=', so "a=b=c" sets a to "b=c". A setting without '='
                // throws.
                properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
            // Port 0 takes any free port.
            server = StubServer.start(0, properties);
            // Surefire points LOCALAPPDATA under target/; anywhere else this would be the user's own state.
            assertTrue(AppPaths.DATA.startsWith(Path.of("target").toAbsolutePath()), "LOCALAPPDATA is not under target/");
            Files.deleteIfExists(AppPaths.DATA);
            // remote is a separate client playing another device, and is kept for the whole test.
            remote = api();
            remote.login(USER, PASSWORD);
        }
        ClientDriveApi api = api();
        LoginResponse login = api.login(USER, PASSWORD);
        // Each engine gets its own client and login.
        return new SyncEngine(api, root, statuses::add, notifications::add, login);
    }

    private ClientDriveApi api() {
        return new ClientDriveApi("http://localhost:" + server.port(), "application-0.1.0-SNAPSHOT", "0.1.0");
    }

    private FolderDto top(String name) {
        return remote.folders().stream().filter(folder -> folder.name.equals(name)).findFirst().orElseThrow();
    }

    private FolderDto child(FolderDto parent, String name) {
        // null when absent, so tests can assert a folder is gone.
        return parent.children.stream().filter(folder -> folder.name.equals(name)).findFirst().orElse(null);
    }

    private FileDto remoteFile(long folderId, String name) {
        return remote.files(folderId).stream().filter(file -> file.name.equals(name)).findFirst().orElse(null);
    }

    private FileDto upload(long folderId, String name, String content) throws IOException {
        // A new temp directory per upload lets the file carry exactly the wanted name.
        Path file = Files.createTempDirectory("remote").resolve(name);
        Files.writeString(file, content);
        return remote.upload(folderId, file);
    }

    private String remoteContent(long fileId) throws IOException {
        return Files.readString(remote.download(fileId, Files.createTempFile("download", ".txt")));
    }

    private Path write(String relativePath, String content) throws IOException {
        Path file = root.resolve(relativePath);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private void deleteTree(Path directory) throws IOException {
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse order deletes children before their parents.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    private String local(String relativePath) throws IOException {
        return Files.readString(root.resolve(relativePath));
    }

    @Test
    void firstRunFillsTheLocalFolderAndNewLocalFilesAndFoldersReachTheServer() throws Exception {
        SyncEngine engine = engine();
        long driveId = top("Acme Office").folderId;
        upload(driveId, "server.txt", "from the server");
        FolderDto remoteDocs = remote.createFolder(driveId, "Remote Docs");
        upload(remoteDocs.folderId, "inner.txt", "x".repeat(10_000));

        engine.sync();

        assertEquals("from the server", local("Acme Office/server.txt"));
        assertEquals("x".repeat(10_000), local("Acme Office/Remote Docs/inner.txt"));
        // SharedFolders is created locally even when empty.
        assertTrue(Files.isDirectory(root.resolve("SharedFolders")));

        write("Acme Office/local.txt", "made here");
        write("Acme Office/New Folder/deep.txt", "deep content");
        engine.sync();

        assertEquals("made here", remoteContent(remoteFile(driveId, "local.txt").fileId));
        FolderDto newFolder = child(top("Acme Office"), "New Folder");
        assertEquals("deep content", remoteContent(remoteFile(newFolder.folderId, "deep.txt").fileId));
        assertEquals("Synchronized", statuses.get(statuses.size() - 1));
    }

    @Test
    void localRenameMoveAndDeleteReachTheServer() throws Exception {
        SyncEngine engine = engine();
        write("Acme Office/a.txt", "content a");
        write("Acme Office/b.txt", "content b");
        write("Acme Office/c.txt", "content c");
        write("Acme Office/Archive/keep.txt", "kept");
        write("Acme Office/Old/old.txt", "old");
        engine.sync();
        long driveId = top("Acme Office").folderId;
        long renamedId = remoteFile(driveId, "a.txt").fileId;
        long movedId = remoteFile(driveId, "b.txt").fileId;
        long movedUpId = remoteFile(child(top("Acme Office"), "Archive").folderId, "keep.txt").fileId;

        // Rename, move down, move up, file delete, folder rename and subtree delete all go into
        // one sync.
        Files.move(root.resolve("Acme Office/a.txt"), root.resolve("Acme Office/a2.txt"));
        Files.move(root.resolve("Acme Office/b.txt"), root.resolve("Acme Office/Archive/b.txt"));
        Files.move(root.resolve("Acme Office/Archive/keep.txt"), root.resolve("Acme Office/keep.txt"));
        Files.delete(root.resolve("Acme Office/c.txt"));
        Files.move(root.resolve("Acme Office/Archive"), root.resolve("Acme Office/Archive 2026"));
        deleteTree(root.resolve("Acme Office/Old"));
        engine.sync();

        // Unchanged ids show a rename or move on the server, not a delete and new upload.
        assertEquals(renamedId, remoteFile(driveId, "a2.txt").fileId);
        assertEquals(null, remoteFile(driveId, "c.txt"));
        FolderDto archive = child(top("Acme Office"), "Archive 2026");
        assertEquals(movedId, remoteFile(archive.folderId, "b.txt").fileId);
        assertEquals(null, child(top("Acme Office"), "Old"));
        assertEquals("content b", local("Acme Office/Archive 2026/b.txt"));
        assertEquals(movedUpId, remoteFile(driveId, "keep.txt").fileId);
        assertEquals("kept", local("Acme Office/keep.txt"));
    }

    @Test
    void serverRenameMoveAndDeleteReachTheLocalFolder() throws Exception {
        SyncEngine engine = engine();
        long driveId = top("Acme Office").folderId;
        FileDto x = upload(driveId, "x.txt", "content x");
        FileDto y = upload(driveId, "y.txt", "content y");
        FileDto z = upload(driveId, "z.txt", "content z");
        FolderDto projects = remote.createFolder(driveId, "Projects");
        upload(projects.folderId, "p.txt", "content p");
        FolderDto gone = remote.createFolder(driveId, "Gone");
        upload(gone.folderId, "g.txt", "content g");
        engine.sync();

        remote.renameFile(x.fileId, "x-renamed.txt");
        remote.moveFile(y.fileId, projects.folderId);
        remote.deleteFile(z.fileId);
        remote.renameFolder(projects.folderId, "Projects 2026");
        remote.deleteFolder(gone.folderId);
        engine.sync();

        assertEquals("content x", local("Acme Office/x-renamed.txt"));
        assertFalse(Files.exists(root.resolve("Acme Office/x.txt")));
        assertEquals("content y", local("Acme Office/Projects 2026/y.txt"));
        assertEquals("content p", local("Acme Office/Projects 2026/p.txt"));
        assertFalse(Files.exists(root.resolve("Acme Office/z.txt")));
        assertFalse(Files.exists(root.resolve("Acme Office/Gone")));
        // The old folder name is gone locally after the server rename.
        assertFalse(Files.exists(root.resolve("Acme Office/Projects")));
    }

    @Test
    void aLocalEditReplacesServerContentAndAStaleEditKeepsAConflictCopy() throws Exception {
        SyncEngine engine = engine();
        long driveId = top("Acme Office").folderId;
        FileDto doc = upload(driveId, "doc.txt", "v1");
        engine.sync();

        write("Acme Office/doc.txt", "v2 local");
        engine.sync();
        // One local edit of v1 gives revision 2.
        assertEquals(2L, remoteFile(driveId, "doc.txt").revision);
        assertEquals("v2 local", remoteContent(doc.fileId));

        Path serverEdit = Files.createTempFile("server", ".txt");
        Files.writeString(serverEdit, "v3 server");
        // The other device edits against revision 2 and the current hash, which takes the server
        // to revision 3.
        remote.replaceContent(doc.fileId, serverEdit, 2, remoteFile(driveId, "doc.txt").sha256Hex);
        write("Acme Office/doc.txt", "v3 local");
        engine.sync();

        // The server edit keeps the name, and the stale local edit becomes "doc (conflict 1).txt",
        // which is uploaded too.
        assertEquals("v3 server", local("Acme Office/doc.txt"));
        assertEquals("v3 local", local("Acme Office/doc (conflict 1).txt"));
        assertEquals("v3 local", remoteContent(remoteFile(driveId, "doc (conflict 1).txt").fileId));
        assertEquals(3L, remoteFile(driveId, "doc.txt").revision);
        assertTrue(notifications.contains("Conflict preserved as doc (conflict 1).txt"));
    }

    @Test
    void aSharedFoldersChildRenamedOrDeletedLocallyIsRestored() throws Exception {
        SyncEngine engine = engine();
        FolderDto team = remote.createFolder(top("SharedFolders").folderId, "Team");
        upload(team.folderId, "team.txt", "shared content");
        // '/' cannot be in a local name, so this folder shows locally as Sales_Marketing.
        remote.createFolder(top("SharedFolders").folderId, "Sales/Marketing");
        engine.sync();

        // Children of SharedFolders cannot be renamed locally; the next sync puts the server names
        // back and renames nothing on the server.
        Files.move(root.resolve("SharedFolders/Team"), root.resolve("SharedFolders/Renamed"));
        Files.move(root.resolve("SharedFolders/Sales_Marketing"), root.resolve("SharedFolders/Marketing"));
        engine.sync();
        assertEquals("shared content", local("SharedFolders/Team/team.txt"));
        assertFalse(Files.exists(root.resolve("SharedFolders/Renamed")));
        assertEquals("Team", child(top("SharedFolders"), "Team").name);
        // A server name that no local name can hold is restored under its local form.
        assertTrue(Files.isDirectory(root.resolve("SharedFolders/Sales_Marketing")));
        assertEquals(List.of("Team", "Sales/Marketing"), top("SharedFolders").children.stream().map(folder -> folder.name).toList());

        deleteTree(root.resolve("SharedFolders/Team"));
        engine.sync();
        assertEquals("shared content", local("SharedFolders/Team/team.txt"));
        // After a local delete the folder is downloaded again, and the server still holds just one
        // file.
        assertEquals(1, remote.files(team.folderId).size());
    }

    @Test
    void anUploadPastTheLimitPutsTheServerMessageInTheNotifications() throws Exception {
        // 1000 bytes against a 100-byte limit.
        SyncEngine engine = engine("upload.limit.bytes=100");
        engine.sync();
        write("Acme Office/big.bin", "b".repeat(1000));
        engine.sync();

        // Exactly one notification, the server's own message, which the last status repeats after
        // "Sync failed: ".
        assertEquals(1, notifications.size());
        assertTrue(notifications.get(0).startsWith("Upload limit reached"), notifications.get(0));
        assertEquals("Sync failed: " + notifications.get(0), statuses.get(statuses.size() - 1));
    }

    @Test
    void theSyncStateSurvivesARestart() throws Exception {
        // Every engine() is a new engine, so what it knows of past syncs must come from saved
        // state.
        engine().sync();
        write("Acme Office/kept.txt", "kept content");
        engine().sync();
        long driveId = top("Acme Office").folderId;
        assertTrue(remoteFile(driveId, "kept.txt") != null);

        Files.delete(root.resolve("Acme Office/kept.txt"));
        engine().sync();

        assertEquals(null, remoteFile(driveId, "kept.txt"));
        // The delete reaches the server and the file is not fetched back, which needs the state
        // saved by the earlier engine.
        assertFalse(Files.exists(root.resolve("Acme Office/kept.txt")));
    }

    @Test
    void namesBeyondAsciiReachTheServerAndItsSyncHistoryIntact() throws Exception {
        SyncEngine engine = engine();
        write("Acme Office/Școală.txt", "școală");
        write("Acme Office/Café.txt", "café");
        engine.sync();
        // The second sync must see no change in the non-ASCII names and end with "Synchronized".
        engine.sync();

        assertEquals("Synchronized", statuses.get(statuses.size() - 1));
        long driveId = top("Acme Office").folderId;
        assertEquals("școală", remoteContent(remoteFile(driveId, "Școală.txt").fileId));
        assertEquals("café", remoteContent(remoteFile(driveId, "Café.txt").fileId));
        // A separate client reads the desktop sync history the engine recorded on the server.
        SyncSpaceClient client = new SyncSpaceClient("http://localhost:" + server.port());
        client.login(USER, PASSWORD);
        List<String> recorded = client.getDesktopSyncHistory().stream().map(entry -> entry.relativePath).toList();
        assertTrue(recorded.containsAll(List.of("Acme Office/Școală.txt", "Acme Office/Café.txt")), recorded.toString());
    }

    @Test
    void aFileDeletedOnTheServerAndUploadedAgainUnderItsNameKeepsTheNewContent() throws Exception {
        SyncEngine engine = engine();
        long driveId = top("Acme Office").folderId;
        FileDto old = upload(driveId, "again.txt", "old content");
        engine.sync();

        remote.deleteFile(old.fileId);
        // Same name, new file id on the server.
        upload(driveId, "again.txt", "new content");
        engine.sync();
        // A second sync checks that the old content does not return.
        engine.sync();

        assertEquals("new content", local("Acme Office/again.txt"));
        assertEquals("new content", remoteContent(remoteFile(driveId, "again.txt").fileId));
    }
}
