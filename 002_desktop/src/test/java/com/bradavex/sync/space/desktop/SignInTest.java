package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.desktop.config.AppPaths;
import com.bradavex.sync.space.desktop.security.CredentialVault;
import com.bradavex.sync.space.stubs.StubServer;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.bradavex.sync.space.desktop.AppDriver.SYNC_FOLDER;
import static com.bradavex.sync.space.desktop.AppDriver.click;
import static com.bradavex.sync.space.desktop.AppDriver.fx;
import static com.bradavex.sync.space.desktop.AppDriver.openTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.read;
import static com.bradavex.sync.space.desktop.AppDriver.showsText;
import static com.bradavex.sync.space.desktop.AppDriver.uploadToDrive;
import static com.bradavex.sync.space.desktop.AppDriver.waitForText;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static com.bradavex.sync.space.desktop.AppDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sign-in from the login screen and silent sign-in at start, against the stub server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest {
    private static final String USER = "user@syncspace.test";
    private static final String PASSWORD = "user-secret";
    private static final AppDriver driver = new AppDriver();
    private static StubServer server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        server = AppDriver.server();
        port = server.port();
        AppDriver.configure(server, "sync.interval.seconds=2");
        driver.start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static void restartServer(String... settings) throws Exception {
        server.close();
        server = AppDriver.server(port, settings);
    }

    @Test
    @Order(1)
    void blankFieldsAreRefused() {
        driver.signIn(" ", "");
        assertTrue(showsText("Invalid email or password."));
    }

    @Test
    @Order(2)
    void aServerThatRefusesThisVersionShowsTheUpgradeDialog() throws Exception {
        restartServer("desktop.minimum.version=0.2.0");
        driver.signIn(USER, PASSWORD);
        waitUntil("the upgrade dialog shows", () -> window("Upgrade required") != null);
        assertTrue(showsText("Desktop version is not supported anymore."));
        click("OK");
        restartServer();
    }

    @Test
    @Order(3)
    void aWrongPasswordIsRefused() {
        driver.signIn(USER, "wrong");
        waitForText("Invalid email or password.");
    }

    @Test
    @Order(4)
    void signingInSavesTheSessionSyncsAtOnceAndOnTheIntervalAndHidesToTheTray() throws Exception {
        uploadToDrive(server, USER, PASSWORD, "welcome.txt", "first");
        driver.signIn(USER, PASSWORD);
        waitUntil("the window hides to the tray", () -> !fx(driver.stage::isShowing));
        assertTrue(new CredentialVault().load().isPresent());
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(AppPaths.ROOT.resolve("session.properties")));
        assertTrue(read(AppPaths.ROOT.resolveSibling("windows-stubs/cmdkey.txt")).startsWith("SyncSpaceDesktop\t" + USER));
        waitUntil("the first sync downloads", () -> Files.exists(SYNC_FOLDER.resolve("Acme Office/welcome.txt")));

        uploadToDrive(server, USER, PASSWORD, "later.txt", "second");
        waitUntil("the next sync downloads", () -> Files.exists(SYNC_FOLDER.resolve("Acme Office/later.txt")));
        openTrayMenu("Online");
    }

    @Test
    @Order(5)
    void theSavedSessionSignsInSilentlyAtTheNextStart() throws Exception {
        driver.stop();
        driver.start();
        waitUntil("the window hides to the tray", () -> !fx(driver.stage::isShowing));
        uploadToDrive(server, USER, PASSWORD, "after-restart.txt", "third");
        waitUntil("the restored session syncs", () -> Files.exists(SYNC_FOLDER.resolve("Acme Office/after-restart.txt")));
    }

    @Test
    @Order(6)
    void aSessionTheServerRejectsAsksToSignInAgain() throws Exception {
        driver.stop();
        restartServer();
        driver.start();
        waitForText("Saved session expired. Please sign in.");
        assertTrue(fx(driver.stage::isShowing));
    }
}
