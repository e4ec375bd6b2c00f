package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.stubs.StubServer;

import java.awt.SystemTray;
import java.nio.file.Files;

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
import static com.bradavex.sync.space.desktop.AppDriver.instanceLockIsFree;
import static com.bradavex.sync.space.desktop.AppDriver.openTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.pause;
import static com.bradavex.sync.space.desktop.AppDriver.uploadToDrive;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Pausing and resuming sync from the tray, hiding the window to the tray, and the tray's Exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PauseAndExitTest {
    private static final String USER = "user@syncspace.test";
    private static final String PASSWORD = "user-secret";
    private static final AppDriver driver = new AppDriver();
    private static StubServer server;

    @BeforeAll
    static void signIn() throws Exception {
        server = AppDriver.server();
        AppDriver.configure(server, "sync.interval.seconds=2");
        driver.start();
        driver.signIn(USER, PASSWORD);
        waitUntil("the first sync runs", () -> Files.isDirectory(SYNC_FOLDER.resolve("Acme Office")));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    @Order(1)
    void pauseStopsTheScheduleAndResumeSyncsAgain() throws Exception {
        openTrayMenu("Pause");
        clickTrayMenu("Pause");
        openTrayMenu("Resume");
        uploadToDrive(server, USER, PASSWORD, "while-paused.txt", "waiting");
        pause(5_000);
        assertFalse(Files.exists(SYNC_FOLDER.resolve("Acme Office/while-paused.txt")));

        clickTrayMenu("Resume");
        waitUntil("the resumed sync downloads", () -> Files.exists(SYNC_FOLDER.resolve("Acme Office/while-paused.txt")));
        openTrayMenu("Pause");
    }

    @Test
    @Order(2)
    void closingTheWindowHidesItToTheTray() throws Exception {
        clickTrayMenu("Settings");
        waitUntil("the settings window shows", () -> fx(driver.stage::isShowing));
        click("Close");
        waitUntil("the window hides", () -> !fx(driver.stage::isShowing));

        openTrayMenu();
        clickTrayMenu("Settings");
        waitUntil("the settings window shows", () -> fx(driver.stage::isShowing));
        click("X");
        waitUntil("the window hides", () -> !fx(driver.stage::isShowing));
    }

    @Test
    @Order(3)
    void trayExitQuitsStopsTheScheduleAndReleasesTheInstanceLock() throws Exception {
        assertFalse(instanceLockIsFree());
        openTrayMenu();
        clickTrayMenu("Exit");
        waitUntil("the instance lock is released", AppDriver::instanceLockIsFree);
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
        waitUntil("the sync thread ends", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("drive-sync")));
    }
}
