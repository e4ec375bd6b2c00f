package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.desktop.config.AppConfig;
import com.bradavex.sync.space.desktop.config.AppPaths;
import com.bradavex.sync.space.stubs.StubServer;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.bradavex.sync.space.desktop.AppDriver.click;
import static com.bradavex.sync.space.desktop.AppDriver.fx;
import static com.bradavex.sync.space.desktop.AppDriver.nodes;
import static com.bradavex.sync.space.desktop.AppDriver.read;
import static com.bradavex.sync.space.desktop.AppDriver.waitForText;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static com.bradavex.sync.space.desktop.AppDriver.window;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A first start through the program's own main: the GDPR/Terms screen, its switches and OK, the
 * log file, and the instance lock.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupTest {
    private static StubServer server;
    private static Stage main;

    @BeforeAll
    static void launch() throws Exception {
        server = AppDriver.server();
        // A blank sync interval, as a hand edit may leave it, starts with the default.
        AppDriver.configure(server, "gdpr.accepted=false", "sync.interval.seconds=");
        // main runs on its own daemon thread, so the test thread stays free and the JVM can still
        // exit while the app is up.
        Thread launcher = new Thread(() -> SyncSpaceDesktopApp.main(new String[0]), "launcher");
        launcher.setDaemon(true);
        launcher.start();
        // The main window is found by its title, not through a driver.
        waitUntil("the main window shows", () -> window("SyncSpaceDesktop") != null);
        main = window("SyncSpaceDesktop");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    @Order(1)
    void firstStartShowsTermsAndLogsToTheLogsFolder() {
        waitForText("GDPR / Terms");
        // The start is logged to syncspace-desktop.log under AppPaths.LOGS.
        assertTrue(read(AppPaths.LOGS.resolve("syncspace-desktop.log")).contains("SyncSpaceDesktop desktop started"));
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void languageAndDocumentSwitchTheText() {
        // Scene order decides which box is which: the first combo box is the language, the second
        // the document.
        ComboBox<String> language = fx(() -> (ComboBox<String>) nodes(main).filter(ComboBox.class::isInstance).toList().get(0));
        ComboBox<String> document = fx(() -> (ComboBox<String>) nodes(main).filter(ComboBox.class::isInstance).toList().get(1));
        TextArea text = fx(() -> (TextArea) nodes(main).filter(TextArea.class::isInstance).findFirst().orElseThrow());
        assertTrue(fx(text::getText).startsWith("GENERAL INFORMATION NOTICE"));
        fx(() -> { language.getSelectionModel().select("Romanian"); return null; });
        // Switching the language keeps the document, and switching the document keeps the
        // language.
        assertTrue(fx(text::getText).startsWith("NOTA DE INFORMARE"));
        fx(() -> { document.getSelectionModel().select("Terms of Use"); return null; });
        assertTrue(fx(text::getText).startsWith("TERMENI DE UTILIZARE"));
        fx(() -> { language.getSelectionModel().select("English"); return null; });
        // Back to English with Terms of Use still selected.
        assertTrue(fx(text::getText).startsWith("SYNCSPACE TERMS OF USE"));
    }

    @Test
    @Order(3)
    void okIsEnabledOnlyOnceTickedAndOpensTheLoginScreen() {
        Button ok = fx(() -> (Button) nodes(main).filter(node -> node instanceof Button button && "OK".equals(button.getText()))
                .findFirst().orElseThrow());
        // OK stays disabled until the box is ticked.
        assertTrue(fx(ok::isDisabled));
        fx(() -> { ((CheckBox) nodes(main).filter(CheckBox.class::isInstance).findFirst().orElseThrow()).fire(); return null; });
        assertFalse(fx(ok::isDisabled));
        click("OK");
        waitForText("Login");
        // Acceptance is written to the config, so the next start skips this screen.
        assertTrue(AppConfig.load().gdprAccepted());
    }

    @Test
    @Order(4)
    void aSecondInstanceIsRefusedByTheInstanceLock() {
        // A Stage must be made on the FX thread; this second start finds the lock held, shows a
        // notice and leaves the first window up.
        fx(() -> { new SyncSpaceDesktopApp().start(new Stage()); return null; });
        waitUntil("the already-running notice shows", () -> window("SyncSpace is already running") != null);
        assertTrue(fx(main::isShowing));
    }
}
