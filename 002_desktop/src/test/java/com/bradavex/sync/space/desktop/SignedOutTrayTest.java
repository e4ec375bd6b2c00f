package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.stubs.StubServer;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.bradavex.sync.space.desktop.AppDriver.OPENED;
import static com.bradavex.sync.space.desktop.AppDriver.click;
import static com.bradavex.sync.space.desktop.AppDriver.clickTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.fx;
import static com.bradavex.sync.space.desktop.AppDriver.openTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.showsText;
import static com.bradavex.sync.space.desktop.AppDriver.waitForText;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntilOpened;
import static com.bradavex.sync.space.desktop.AppDriver.window;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tray menu before sign-in: Login, Create and the version check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignedOutTrayTest {
    private static final AppDriver driver = new AppDriver();
    private static StubServer server;
    /**
     * The port is kept so the server can be restarted where the app's configured address still
     * points.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Test 2 needs this setting to get the new version dialog first.
        server = AppDriver.server("desktop.latest.version=0.1.10");
        port = server.port();
        AppDriver.configure(server);
        driver.start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static void hideWindow() {
        // "X" hides the window to the tray, the app keeps running.
        click("X");
        waitUntil("the window hides", () -> !fx(driver.stage::isShowing));
    }

    @Test
    @Order(1)
    void theMenuOffersLoginCreateVersionAndExitAndLoginOpensTheWindow() throws Exception {
        hideWindow();
        List<String> texts = openTrayMenu("Offline", "Not connected", "Login", "Create", "Version", "Exit");
        // Pause and Settings appear only once signed in.
        assertFalse(texts.contains("Pause"));
        assertFalse(texts.contains("Settings"));
        clickTrayMenu("Login");
        waitUntil("the login window shows", () -> fx(driver.stage::isShowing));
        assertTrue(showsText("Username"));
    }

    @Test
    @Order(2)
    void theVersionCheckTellsANewVersionAnUpToDateOneOrAFailure() throws Exception {
        openTrayMenu();
        clickTrayMenu("Version");
        waitUntil("the new version dialog shows", () -> window("New version available") != null);
        assertTrue(showsText("Available version: 0.1.10"));
        click("Get new version");
        waitUntilOpened("https://syncspace-server.example/downloads/SyncSpaceDesktop-0.1.0.msi");

        server.close();
        // A server restarted without the setting reports no newer version, so the check says up to
        // date.
        server = AppDriver.server(port);
        openTrayMenu();
        clickTrayMenu("Version");
        waitUntil("the up to date dialog shows", () -> window("Version up to date") != null);
        click("OK");

        // With no server on the port the check must fail.
        server.close();
        openTrayMenu();
        clickTrayMenu("Version");
        waitUntil("the failure dialog shows", () -> window("Version check failed") != null);
        click("OK");
        // Restarted so test 3 and the closing in stop() find a running server.
        server = AppDriver.server(port);
    }

    @Test
    @Order(3)
    void createAccountOpensTheWebFrontEndFromTheWindowAndFromTheTray() throws Exception {
        String frontEnd = "http://localhost:" + port + "/sync-space/";
        // Test 1 left the login window showing, so its Create account button is reachable.
        click("Create account");
        waitForText("Create account page opened.");
        waitUntilOpened(frontEnd);

        // Deleting the record of opened targets makes the next wait match only the tray's open,
        // not the window's.
        Files.delete(OPENED);
        hideWindow();
        openTrayMenu();
        clickTrayMenu("Create");
        waitUntilOpened(frontEnd);
    }
}
