package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.stubs.StubServer;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.bradavex.sync.space.desktop.AppDriver.click;
import static com.bradavex.sync.space.desktop.AppDriver.clickTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.fx;
import static com.bradavex.sync.space.desktop.AppDriver.openTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.showsText;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static com.bradavex.sync.space.desktop.AppDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tray menu before sign-in: Login, Create and the version check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignedOutTrayTest {
    private static final AppDriver driver = new AppDriver();
    private static StubServer server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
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
        click("X");
        waitUntil("the window hides", () -> !fx(driver.stage::isShowing));
    }

    @Test
    @Order(1)
    void theMenuOffersLoginCreateVersionAndExitAndLoginOpensTheWindow() throws Exception {
        hideWindow();
        List<String> texts = openTrayMenu("Offline", "Not connected", "Login", "Create", "Version", "Exit");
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
        assertTrue(showsText("Get new version"));
        click("OK");

        server.close();
        server = AppDriver.server(port);
        openTrayMenu();
        clickTrayMenu("Version");
        waitUntil("the up to date dialog shows", () -> window("Version up to date") != null);
        click("OK");

        server.close();
        openTrayMenu();
        clickTrayMenu("Version");
        waitUntil("the failure dialog shows", () -> window("Version check failed") != null);
        click("OK");
        server = AppDriver.server(port);
    }

    @Test
    @Order(3)
    void createAccountOpensTheWebFrontEndOrFallsBackToAMessageOrTheWindow() throws Exception {
        assertEquals(URI.create("http://localhost:" + port + "/sync-space/"), new SyncSpaceDesktopTrayActions(driver.app).createFrontEndUri());
        // No browser is installed here, so the program's own fallbacks show.
        click("Create account");
        waitUntil("the page was opened", () -> showsText("Create account page opened.")
                || showsText("Could not open create account page: ") || showsText("Open this address to create an account: "));

        hideWindow();
        openTrayMenu();
        clickTrayMenu("Create");
        waitUntil("the window shows", () -> fx(driver.stage::isShowing));
    }
}
