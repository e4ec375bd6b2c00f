package com.bradavex.sync.space.desktop.branding;

import com.bradavex.sync.space.desktop.logging.LoggingBootstrap;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncFolderBrandingTest {

    @BeforeAll
    static void logging() {
        LoggingBootstrap.initialize();
    }

    @Test
    void brandingIsANoOpOffWindowsAndWritesTheIconAndDesktopIniOnWindows(@TempDir Path folder) throws Exception {
        // os.name is changed for this test and restored in finally, since other tests in the same
        // JVM read it.
        String osName = System.getProperty("os.name");
        try {
            System.setProperty("os.name", "Linux");
            SyncFolderBranding.apply(folder.resolve("linux"));
            // Off Windows nothing is created, not even the folder.
            assertTrue(Files.notExists(folder.resolve("linux")));

            System.setProperty("os.name", "Windows 11");
            Path windows = folder.resolve("windows");
            SyncFolderBranding.apply(windows);
            // desktop.ini uses CRLF line ends and points at the icon file, index 0.
            assertTrue(Files.readString(windows.resolve("desktop.ini")).startsWith("[.ShellClassInfo]\r\nIconResource=.syncspace-folder.ico,0\r\n"));
            try (var icon = SyncFolderBranding.class.getResourceAsStream("/bradavex_logo_rounded.ico")) {
                assertArrayEquals(icon.readAllBytes(), Files.readAllBytes(windows.resolve(".syncspace-folder.ico")));
            }
            // Exactly two files: desktop.ini and the icon.
            assertEquals(2, windows.toFile().list().length);
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
