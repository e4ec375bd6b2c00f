/*
 * Declares the commands an implementer must handle, each taking no arguments and returning
 * nothing, plus two methods that each return a URI.
 */
package com.bradavex.sync.space.desktop.tray;

import java.net.URI;

public interface TrayActions
{
    void openWindow();

    void signIn();

    void syncNow();

    void toggleSync();

    void selectFolder();

    void openSettings();

    void openDuplicateScanner();

    void checkVersion();

    void exit();

    URI createAccountUri();

    URI createFrontEndUri();
}
