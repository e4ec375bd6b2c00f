/*
 * On Windows, gives the sync folder a custom icon by copying a packaged icon file into it, writing
 * a desktop.ini that points at that file, and marking both files hidden and system. The folder
 * itself is then set read-only, the flag the Windows shell checks before it reads a folder's
 * desktop.ini. Each file is rewritten only when its bytes differ from the expected ones, so
 * repeated calls leave matching files untouched. Any failure, including a missing packaged icon,
 * is logged as a warning and never reaches the caller.
 */
package com.bradavex.sync.space.desktop.branding;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a hidden, system-protected desktop.ini and the matching icon file inside the sync folder
 * on Windows.
 */
public final class SyncFolderBranding {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncFolderBranding.class);
    private static final String ICON_RESOURCE = "/bradavex_logo_rounded.ico";
    private static final String ICON_FILE_NAME = ".syncspace-folder.ico";
    private static final String DESKTOP_INI_FILE_NAME = "desktop.ini";
    /**
     * The lines end in CRLF, and both icon keys name the copied file by its bare name with index
     * 0, so the shell finds it inside the folder that holds desktop.ini.
     */
    private static final String DESKTOP_INI = "[.ShellClassInfo]\r\n"
            + "IconResource=" + ICON_FILE_NAME + ",0\r\n"
            + "IconFile=" + ICON_FILE_NAME + "\r\n"
            + "IconIndex=0\r\n"
            + "InfoTip=SyncSpace synchronized folder\r\n";

    private SyncFolderBranding() {
    }

    @SuppressWarnings("java:S3725")
    public static void apply(Path syncFolder) {
        // A null folder or a non-Windows system makes the call a no-op.
        if (syncFolder == null || !isWindows()) {
            return;
        }
        try {
            // Creates the sync folder if it is missing, so the two files always have a place to
            // go.
            Files.createDirectories(syncFolder);
            Path icon = syncFolder.resolve(ICON_FILE_NAME);
            Path desktopIni = syncFolder.resolve(DESKTOP_INI_FILE_NAME);
            // Content is written before the attributes are set, because both write helpers first
            // clear hidden, system and read-only on an existing file to make it writable.
            copyIcon(icon);
            writeDesktopIni(desktopIni);
            setHiddenAndSystem(icon);
            setHiddenAndSystem(desktopIni);

            DosFileAttributeView folderAttributes = Files.getFileAttributeView(syncFolder, DosFileAttributeView.class);
            if (folderAttributes != null) {
                folderAttributes.setReadOnly(true);
            }
            LOGGER.debug("SyncSpace sync folder branding applied to {}", syncFolder);
        } catch (Exception exception) {
            LOGGER.warn("Could not apply SyncSpace icon to sync folder {}", syncFolder, exception);
        }
    }

    private static void copyIcon(Path target) throws Exception {
        // The leading slash makes this an absolute classpath lookup, and a null stream means the
        // resource was not packaged.
        try (InputStream input = SyncFolderBranding.class.getResourceAsStream(ICON_RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException("Packaged sync folder icon is missing: " + ICON_RESOURCE);
            }
            byte[] packagedIcon = input.readAllBytes();
            // Leave the file untouched when it already matches the packaged icon.
            if (Files.exists(target) && Arrays.equals(Files.readAllBytes(target), packagedIcon)) {
                return;
            }
            // Clears the protective flags on an existing file so the write below can replace it;
            // setHiddenAndSystem restores hidden and system afterwards, but not read-only.
            clearFileAttributes(target);
            Files.write(target, packagedIcon);
        }
    }

    private static void writeDesktopIni(Path target) throws Exception {
        // The expected content is always US-ASCII, so a byte-for-byte compare tells whether the
        // file already matches.
        byte[] expected = DESKTOP_INI.getBytes(StandardCharsets.US_ASCII);
        if (Files.exists(target) && Arrays.equals(Files.readAllBytes(target), expected)) {
            return;
        }
        clearFileAttributes(target);
        Files.write(target, expected);
    }

    private static void setHiddenAndSystem(Path path) throws Exception {
        DosFileAttributeView attributes = Files.getFileAttributeView(path, DosFileAttributeView.class);
        if (attributes != null) {
            attributes.setHidden(true);
            attributes.setSystem(true);
        }
    }

    private static void clearFileAttributes(Path path) throws Exception {
        if (Files.notExists(path)) {
            return;
        }
        DosFileAttributeView attributes = Files.getFileAttributeView(path, DosFileAttributeView.class);
        if (attributes != null) {
            attributes.setReadOnly(false);
            attributes.setSystem(false);
            attributes.setHidden(false);
        }
    }

    private static boolean isWindows() {
        // If os.name is missing, the empty default makes this false, and lowercasing with
        // Locale.ROOT keeps the check the same under any default locale.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
