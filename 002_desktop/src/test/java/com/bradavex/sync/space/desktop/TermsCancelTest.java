package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.desktop.config.AppConfig;
import com.bradavex.sync.space.stubs.StubServer;

import java.awt.SystemTray;

import org.junit.jupiter.api.Test;

import static com.bradavex.sync.space.desktop.AppDriver.click;
import static com.bradavex.sync.space.desktop.AppDriver.instanceLockIsFree;
import static com.bradavex.sync.space.desktop.AppDriver.waitForText;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class TermsCancelTest {

    @Test
    void cancelOnTheTermsScreenExits() throws Exception {
        try (StubServer server = AppDriver.server()) {
            // An unaccepted config forces the terms screen.
            AppDriver.configure(server, "gdpr.accepted=false");
            new AppDriver().start();
            waitForText("GDPR / Terms");
            click("Cancel");
            // A free lock shows the app really exited.
            waitUntil("the app exits and releases its lock", AppDriver::instanceLockIsFree);
            // No tray icon may be left behind.
            assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
            // Cancel leaves the terms unaccepted.
            assertFalse(AppConfig.load().gdprAccepted());
        }
    }
}
