package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.desktop.config.AppConfig;
import com.bradavex.sync.space.desktop.config.AppPaths;
import com.bradavex.sync.space.stubs.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.bradavex.sync.space.desktop.AppDriver.SYNC_FOLDER;
import static com.bradavex.sync.space.desktop.AppDriver.click;
import static com.bradavex.sync.space.desktop.AppDriver.clickTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.fx;
import static com.bradavex.sync.space.desktop.AppDriver.nodes;
import static com.bradavex.sync.space.desktop.AppDriver.openTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.read;
import static com.bradavex.sync.space.desktop.AppDriver.trayMenuTexts;
import static com.bradavex.sync.space.desktop.AppDriver.waitForText;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntilOpened;
import static com.bradavex.sync.space.desktop.AppDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tray menu once signed in, its messages, the settings screen and the folder dialog.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignedInTrayTest {
    private static final String USER = "user@syncspace.test";
    /**
     * Registry writes land in this text file beside the app root, so the Run entry can be checked
     * as plain text.
     */
    private static final Path REGISTRY = AppPaths.ROOT.resolveSibling("windows-stubs/registry.txt");
    /**
     * One driver and one app serve all ordered tests, so each test starts where the previous one
     * left the app.
     */
    private static final AppDriver driver = new AppDriver();
    private static StubServer server;

    @BeforeAll
    static void signIn() throws Exception {
        // The limit is 100 bytes and big.txt below is 1000, so the first sync after sign-in must
        // hit the limit that test 1 waits for.
        server = AppDriver.server("upload.limit.bytes=100");
        AppDriver.configure(server);
        Files.createDirectories(SYNC_FOLDER.resolve("Acme Office"));
        Files.writeString(SYNC_FOLDER.resolve("Acme Office/big.txt"), "b".repeat(1000));
        driver.start();
        driver.signIn(USER, "user-secret");
        // Signing in hides the window, so every test starts from the tray.
        waitUntil("the window hides to the tray", () -> !fx(driver.stage::isShowing));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    @Order(1)
    void theMenuOffersTheSyncActionsAndShowsTheUploadLimitMessage() throws Exception {
        List<String> texts = openTrayMenu("Online", "Pause", "Folder", "Settings", "Scan", "duplicates", "Exit");
        // Login is offered only while signed out.
        assertFalse(texts.contains("Login"));
        // The message comes from the first sync, which can finish after the menu opens, so this
        // waits instead of asserting once.
        waitUntil("the upload limit message shows", () -> trayMenuTexts().stream()
                .anyMatch(text -> text.startsWith("Upload limit reached")));
        assertTrue(trayMenuTexts().stream().anyMatch(text -> text.contains("Synchronization needs attention")));
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void settingsSaveTheIntervalAndRegisterOrRemoveStartAtLogin() throws Exception {
        openTrayMenu();
        clickTrayMenu("Settings");
        waitForText("Sync interval minutes");
        // The first text field holds the signed-in user.
        assertEquals(USER, fx(() -> ((TextField) nodes(driver.stage).filter(TextField.class::isInstance).findFirst().orElseThrow()).getText()));
        CheckBox startAtLogin = fx(() -> (CheckBox) nodes(driver.stage).filter(CheckBox.class::isInstance).findFirst().orElseThrow());
        fx(() -> {
            ((ComboBox<String>) nodes(driver.stage).filter(ComboBox.class::isInstance).findFirst().orElseThrow()).getSelectionModel().select("5");
            // Start at login is on before this toggle, so firing it turns it off, as the saved
            // message confirms.
            startAtLogin.fire();
            return null;
        });
        click("Save settings");
        waitForText("Settings saved. Sync interval: 5 minutes. Start at login disabled.");
        // 5 minutes are stored as seconds: 5 × 60 = 300.
        assertEquals(300, AppConfig.load().syncIntervalSeconds());
        assertFalse(AppConfig.load().startAtLogin());
        assertFalse(read(REGISTRY).contains("SyncSpaceDesktop"));

        // Nothing is registered now, and a missing value counts as removed.
        fx(() -> {
            ((Label) nodes(driver.stage).filter(node -> node instanceof Label label && label.getText().startsWith("Settings saved."))
                    .findFirst().orElseThrow()).setText("");
            return null;
        });
        // The label was blanked, so this text can only come from the second save.
        click("Save settings");
        waitForText("Settings saved. Sync interval: 5 minutes. Start at login disabled.");

        fx(() -> { startAtLogin.fire(); return null; });
        click("Save settings");
        waitForText("Start at login enabled.");
        // The Run value is tab separated: key, name, type, then the running JVM's own command
        // line.
        assertTrue(read(REGISTRY).contains("\\Run\tSyncSpaceDesktop\tREG_SZ\t" + ProcessHandle.current().info().commandLine().orElseThrow()));
    }

    @Test
    @Order(3)
    void folderOpensTheLocalSyncFolderAndChangePasswordTheWebApp() throws Exception {
        openTrayMenu();
        clickTrayMenu("Folder");
        waitUntil("the folder dialog shows", () -> window("Folder") != null);
        click("Go to folder");
        waitUntilOpened(SYNC_FOLDER.toString());
        waitUntil("the status tells", () -> driver.holdsText("Opened sync folder."));

        click("Change password");
        // Change password opens the web app's base address on the stub server's port.
        waitUntilOpened("http://localhost:" + server.port() + "/sync-space/");
        waitUntil("the status tells", () -> driver.holdsText("Create account page opened."));
    }
}
