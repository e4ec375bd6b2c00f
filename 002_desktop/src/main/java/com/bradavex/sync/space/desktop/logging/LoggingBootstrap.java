/*
 * Prepares logging once per process: the first call creates the application directories and
 * publishes the absolute logs directory as the system property bradavex.drive.logDir, and later
 * calls return at once.
 */
package com.bradavex.sync.space.desktop.logging;

import com.bradavex.sync.space.desktop.config.AppPaths;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LoggingBootstrap {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    private LoggingBootstrap() {
    }

    public static void initialize() {
        // compareAndSet lets exactly one caller, even among racing threads, run the setup below.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        AppPaths.ensure();
        System.setProperty("bradavex.drive.logDir", AppPaths.LOGS.toAbsolutePath().toString());
    }
}
