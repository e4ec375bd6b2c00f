/*
 * Resolves the client's per-user data directory and the fixed paths inside it once, when the class
 * loads, and creates the directories on request.
 */
package com.bradavex.sync.space.desktop.config;

import java.nio.file.Files;
import java.nio.file.Path;

public final class AppPaths {
    public static final Path ROOT = resolve();
    public static final Path CONFIG = ROOT.resolve("config.properties");
    public static final Path DATA = ROOT.resolve("sync-state.db");
    public static final Path LOGS = ROOT.resolve("logs");
    public static final Path TEMP = ROOT.resolve("temp");

    private AppPaths() {}

    private static Path resolve() {
        String local = System.getenv("LOCALAPPDATA");
        // Uses LOCALAPPDATA when it is set and not blank, and otherwise rebuilds the usual
        // AppData\Local location under the home directory.
        Path base = local != null && !local.isBlank() ? Path.of(local) : Path.of(System.getProperty("user.home"), "AppData", "Local");
        return base.resolve("SyncSpaceDesktop");
    }

    /**
     * Creates only the root, logs and temp directories; DATA and CONFIG are file names and are not
     * created here.
     */
    public static void ensure() {
        try {
            Files.createDirectories(ROOT);
            Files.createDirectories(LOGS);
            Files.createDirectories(TEMP);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot initialize app data", e);
        }
    }
}
