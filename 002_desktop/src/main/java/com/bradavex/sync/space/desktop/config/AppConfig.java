/*
 * Holds the desktop client's settings as an immutable record, backed by the properties file at
 * AppPaths.CONFIG. load() builds the record from that file and fills in defaults for missing or
 * unparsable keys, and save() writes every field back. Callers change a setting by taking a copy
 * from a with-method and saving that copy.
 */
package com.bradavex.sync.space.desktop.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public record AppConfig(String serverUrl, String appContext, Path syncFolder, int syncIntervalSeconds, String username,
                        boolean gdprAccepted, boolean startAtLogin, String duplicateScanDate,
                        int duplicateScanCount, int duplicateScanTotalCount) {
    public static final String DEFAULT_SERVER_URL = "https://syncspace-server.example";
    public static final String DEFAULT_APP_CONTEXT = "application-0.1.0-SNAPSHOT";

    /**
     * Creates the app directories first, so a later save() has a folder to write into. A missing
     * or unreadable file falls back to defaults for every key.
     */
    public static AppConfig load() {
        AppPaths.ensure();
        Properties p = new Properties();
        if (Files.exists(AppPaths.CONFIG)) {
            try (InputStream in = Files.newInputStream(AppPaths.CONFIG)) {
                p.load(in);
            } catch (IOException ignored) {
            }
        }
        // Defaults: the sync folder is SyncSpaceDesktop under the user's home, the interval is 30
        // seconds, start-at-login is true, gdpr.accepted is false, and the scan counters are 0.
        // Boolean.parseBoolean turns any value other than a case-insensitive true into false.
        return new AppConfig(
                p.getProperty("server.url", DEFAULT_SERVER_URL),
                p.getProperty("server.context", DEFAULT_APP_CONTEXT),
                Path.of(p.getProperty("sync.folder", Path.of(System.getProperty("user.home"), "SyncSpaceDesktop").toString())),
                parseInt(p.getProperty("sync.interval.seconds", "30"), 30),
                p.getProperty("username", ""),
                Boolean.parseBoolean(p.getProperty("gdpr.accepted", "false")),
                Boolean.parseBoolean(p.getProperty("start.at.login", "true")),
                p.getProperty("duplicate.scan.date", ""),
                parseInt(p.getProperty("duplicate.scan.count", "0"), 0),
                parseInt(p.getProperty("duplicate.scan.total.count", "0"), 0)
        );
    }

    /**
     * Writes username and duplicateScanDate as an empty string when null, and clamps the counters
     * at 0, so a count of -3 is stored as 0. serverUrl, appContext and syncFolder must be
     * non-null, because Properties rejects null values and syncFolder is dereferenced.
     */
    public void save() {
        Properties p = new Properties();
        p.setProperty("server.url", serverUrl);
        p.setProperty("server.context", appContext);
        p.setProperty("sync.folder", syncFolder.toString());
        p.setProperty("sync.interval.seconds", Integer.toString(syncIntervalSeconds));
        p.setProperty("username", username == null ? "" : username);
        p.setProperty("gdpr.accepted", Boolean.toString(gdprAccepted));
        p.setProperty("start.at.login", Boolean.toString(startAtLogin));
        p.setProperty("duplicate.scan.date", duplicateScanDate == null ? "" : duplicateScanDate);
        p.setProperty("duplicate.scan.count", Integer.toString(Math.max(0, duplicateScanCount)));
        p.setProperty("duplicate.scan.total.count", Integer.toString(Math.max(0, duplicateScanTotalCount)));
        // Replaces the whole file. Write errors are rethrown unchecked, unlike load(), which
        // ignores read errors.
        try (OutputStream out = Files.newOutputStream(AppPaths.CONFIG)) {
            p.store(out, "SyncSpaceDesktop");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public AppConfig withGdprAccepted(boolean accepted) {
        return new AppConfig(serverUrl, appContext, syncFolder, syncIntervalSeconds, username, accepted, startAtLogin,
                duplicateScanDate, duplicateScanCount, duplicateScanTotalCount);
    }

    /**
     * Replaces only the three duplicate-scan fields and copies every other setting unchanged.
     */
    public AppConfig withDuplicateScanUsage(String date, int count, int totalCount) {
        return new AppConfig(serverUrl, appContext, syncFolder, syncIntervalSeconds, username, gdprAccepted, startAtLogin,
                date, count, totalCount);
    }

    /**
     * A malformed value such as "abc", "30s" or an out-of-int-range number gives back the fallback
     * and never throws.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException exception) {
            return fallback;
        }
    }
}
