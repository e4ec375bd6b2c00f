package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.desktop.tray.TrayActions;

import java.net.URI;

/**
 * Connects the tray to the app. Tray callbacks arrive on the AWT thread, so everything that
 * touches the window is handed to the JavaFX thread.
 */
final class SyncSpaceDesktopTrayActions implements TrayActions {
    private final SyncSpaceDesktopApp app;

    SyncSpaceDesktopTrayActions(SyncSpaceDesktopApp app) {
        this.app = app;
    }

    @Override
    public void openWindow() {
        app.runOnJavaFx(app::openFromTray);
    }

    @Override
    public void signIn() {
        app.runOnJavaFx(app::showSignInView);
    }

    @Override
    public void syncNow() {
        app.runOnJavaFx(app::syncNow);
    }

    @Override
    public void toggleSync() {
        app.runOnJavaFx(app::toggleSync);
    }

    @Override
    public void selectFolder() {
        app.runOnJavaFx(app::showFolderSelector);
    }

    @Override
    public void openSettings() {
        app.runOnJavaFx(app::showSettingsView);
    }

    @Override
    public void openDuplicateScanner() {
        app.runOnJavaFx(app::showDuplicateScannerView);
    }

    @Override
    public void checkVersion() {
        app.runOnJavaFx(app::checkVersion);
    }

    @Override
    public void exit() {
        app.runOnJavaFx(app::shutdown);
    }

    @Override
    public URI createAccountUri() {
        // Only a URI is computed here, with no window work, so it is returned on the calling
        // thread.
        return app.webApplicationUri();
    }

    @Override
    public URI createFrontEndUri() {
        return app.webFrontEndUri();
    }
}
