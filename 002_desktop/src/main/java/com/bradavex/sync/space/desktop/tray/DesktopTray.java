/*
 * Shows a system tray icon with a custom popup panel that reflects the connection and sync state,
 * and forwards every user choice to a TrayActions callback. install must run first: on the Swing
 * thread it builds the menu items, the tray icon and a tiny undecorated dialog that serves as the
 * anchor the popup opens against. The public setters update plain fields, and addMessage updates a
 * message list under its own lock; each then queues rebuildMenu on the event dispatch thread.
 * rebuildMenu throws away the popup content and builds it again from connected, syncPaused,
 * syncStatus and a copy of the messages. Clicks hide the popup and its anchor before running the
 * action, and close removes the icon and disposes the anchor.
 */
package com.bradavex.sync.space.desktop.tray;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DesktopTray implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopTray.class);

    /**
     * Receives every user choice made in the tray; the constructor rejects null, so it is never
     * null afterwards.
     */
    private final TrayActions actions;
    /**
     * Stays null until installOnSwingThread succeeds; showInfo and close check for that.
     */
    private TrayIcon trayIcon;
    private JPopupMenu popup;
    /**
     * A 1x1, always-on-top, undecorated dialog that is moved to the click point so the popup has a
     * visible owner window.
     */
    private JDialog popupOwner;
    /**
     * rebuildMenu uses this as its "installed" marker and does nothing while it is null.
     */
    private JMenuItem signInItem;
    private JMenuItem createItem;
    private JMenuItem checkVersionItem;
    private JMenuItem syncItem;
    private JMenuItem selectFolderItem;
    private JMenuItem settingsItem;
    private JMenuItem exitItem;
    /**
     * Chooses the rail buttons, the panel height, the Online/Offline badge and the footer text.
     */
    private boolean connected;

    private boolean syncPaused;
    /**
     * Compared exactly with "Synchronized" and checked for the prefix "Sync failed:" when the
     * title, message and footer are built.
     */
    private String syncStatus = "Not connected";
    /**
     * Newest first, at most four entries, no duplicates; every access locks the list itself.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Epoch millis before which tray-icon action events are ignored. It is written by showInfo on
     * the caller's thread and read by the listener on the event thread, which is why it is
     * volatile.
     */
    private volatile long suppressOpenWindowUntilMillis;

    public DesktopTray(TrayActions actions) {
        this.actions = Objects.requireNonNull(actions, "actions");
    }

    /**
     * Returns false if the platform has no system tray or if building fails. invokeAndWait blocks
     * until the icon is in the tray. Call this off the event dispatch thread, because
     * invokeAndWait throws an Error there and the catch below does not catch it.
     */
    public boolean install() {
        if (!SystemTray.isSupported()) {
            LOGGER.warn("AWT system tray is not supported");
            return false;
        }

        try {
            SwingUtilities.invokeAndWait(this::installOnSwingThread);
            return true;
        } catch (Exception e) {
            LOGGER.error("Could not install the system tray", e);
            return false;
        }
    }

    public void setConnected(boolean connected) {
        // Messages are cleared only when the connection state actually changes, so repeating the
        // same value keeps them. The status text below is reset in either case.
        if (this.connected != connected) {
            synchronized (messages) {
                messages.clear();
            }
        }
        this.connected = connected;
        this.syncStatus = connected ? "Waiting for synchronization" : "Not connected";
        // Components are changed only on the event dispatch thread, so the rebuild is queued
        // rather than run inline.
        SwingUtilities.invokeLater(this::rebuildMenu);
    }

    public void setSyncPaused(boolean syncPaused) {
        this.syncPaused = syncPaused;
        SwingUtilities.invokeLater(this::rebuildMenu);
    }

    public void setSyncStatus(String syncStatus) {
        // A null or blank status becomes "Waiting for synchronization", so syncStatus is never
        // null after this setter.
        this.syncStatus = syncStatus == null || syncStatus.isBlank()
                ? "Waiting for synchronization"
                : syncStatus;
        // Reaching exactly "Synchronized" clears the error messages, for example those collected
        // while the status read "Sync failed: …".
        if ("Synchronized".equals(this.syncStatus)) {
            synchronized (messages) {
                messages.clear();
            }
        }
        SwingUtilities.invokeLater(this::rebuildMenu);
    }

    public void addMessage(String message) {
        // Null or blank messages are dropped without a rebuild.
        if (message == null || message.isBlank()) {
            return;
        }
        String normalized = message.trim();
        synchronized (messages) {
            // A message already in the list moves to the front instead of appearing twice.
            // Example: [a,b,c,d] plus "e" gives [e,a,b,c]; [a,b,c,d] plus " b " gives [b,a,c,d].
            messages.remove(normalized);
            messages.add(0, normalized);
            while (messages.size() > 4) {
                messages.remove(messages.size() - 1);
            }
        }
        SwingUtilities.invokeLater(this::rebuildMenu);
    }

    public void showInfo(String message) {
        // Does nothing before install.
        if (trayIcon != null) {
            // The platform may report a click on the notification balloon as a tray-icon action.
            // For seven seconds such actions therefore do not open the main window; a message
            // shown at t=1000 ms suppresses actions until t=8000 ms.
            suppressOpenWindowUntilMillis = System.currentTimeMillis() + 7_000;
            trayIcon.displayMessage("SyncSpaceDesktop", message, TrayIcon.MessageType.INFO);
        }
    }

    /**
     * Runs on the event dispatch thread. The items are created before rebuildMenu is called, so
     * its signInItem guard passes. The visible popup content comes from rebuildMenu, not from
     * these items.
     */
    private void installOnSwingThread() {
        try {
            popup = new JPopupMenu();
            popupOwner = new JDialog();
            popupOwner.setUndecorated(true);
            popupOwner.setAlwaysOnTop(true);
            // One pixel square, so the anchor dialog is practically invisible while the popup is
            // open.
            popupOwner.setSize(1, 1);
            signInItem = item("Login", "→", new Color(33, 150, 243));
            signInItem.addActionListener(event -> actions.signIn());
            createItem = item("Create account", "+", new Color(25, 212, 146));
            createItem.addActionListener(event -> openCreateAccount());
            checkVersionItem = item("Check version", "✓", new Color(255, 152, 0));
            checkVersionItem.addActionListener(event -> actions.checkVersion());
            syncItem = item("Pauza Sincronizare", "Ⅱ", new Color(255, 193, 7));
            syncItem.addActionListener(event -> actions.toggleSync());
            selectFolderItem = item("Folder", "▣", new Color(76, 175, 80));
            selectFolderItem.addActionListener(event -> actions.selectFolder());
            settingsItem = item("Settings", "⚙", new Color(117, 117, 117));
            settingsItem.addActionListener(event -> actions.openSettings());
            exitItem = item("Exit", "×", new Color(244, 67, 54));
            exitItem.addActionListener(event -> actions.exit());

            Image image = loadTrayImage();
            trayIcon = new TrayIcon(image, "SyncSpaceDesktop");
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(event -> {
                // Drops the event while the window set by showInfo is still open.
                if (System.currentTimeMillis() < suppressOpenWindowUntilMillis) {
                    LOGGER.debug("Ignoring tray action while notification is visible");
                    return;
                }
                actions.openWindow();
            });

            // Mouse events go to TrayPopupMouseListener, which is given showPopup as its callback
            // with a screen point.
            trayIcon.addMouseListener(new TrayPopupMouseListener(this::showPopup));
            SystemTray.getSystemTray().add(trayIcon);
            // First build of the panel; later builds are queued by the setters.
            rebuildMenu();
            LOGGER.info("Tray icon added");

        } catch (AWTException e) {
            // Rethrown unchecked so the failure reaches install through invokeAndWait, where it is
            // logged and turned into false.
            throw new IllegalStateException("Could not install tray icon", e);
        }
    }

    private void showPopup(Point point) {
        // Ignores clicks that arrive before install has created these.
        if (popup == null || popupOwner == null) {
            return;
        }

        // Both are hidden first, so a second click shows a fresh popup at the new point instead of
        // leaving the old one open.
        popup.setVisible(false);
        popupOwner.setVisible(false);
        popupOwner.setLocation(point);
        // The anchor is shown at the click point and brought to the front before the popup opens
        // on its content pane.
        popupOwner.setVisible(true);
        popupOwner.toFront();
        popup.show(popupOwner.getContentPane(), 0, 0);
        // The position from show is replaced by the clamped position computed from the popup's
        // preferred size.
        popup.setLocation(popupLocation(point));
        popup.requestFocusInWindow();
    }

    /**
     * Places the popup above the click, with its right edge 12 px to the right of the click, then
     * keeps it inside the usable screen area. Example: a 1920x1040 area at 0,0, a popup of 422x502
     * and a click at (1900,1060) give x=1490 and y=550. A click at (100,20) gives x=6, and y flips
     * below the click to 28.
     */
    private Point popupLocation(Point clickPoint) {
        Dimension size = popup.getPreferredSize();
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

        int x = clickPoint.x - size.width + 12;
        int y = clickPoint.y - size.height - 8;

        if (x < screen.x) {
            x = screen.x + 6;
        }
        if (x + size.width > screen.x + screen.width) {
            x = screen.x + screen.width - size.width - 6;
        }
        // If there is no room above the click, the popup opens 8 px below it. The bottom clamp
        // that follows is checked last, so it wins when the popup fits nowhere.
        if (y < screen.y) {
            y = clickPoint.y + 8;
        }
        if (y + size.height > screen.y + screen.height) {
            y = screen.y + screen.height - size.height - 6;
        }

        return new Point(x, y);
    }

    private void rebuildMenu() {
        // Does nothing before install, because the popup and items are not built yet.
        if (signInItem == null) {
            return;
        }

        // The whole content is replaced on every call, so each build reads the current state.
        // revalidate and repaint make an open popup show the new panel.
        popup.removeAll();
        popup.setOpaque(true);
        popup.setBackground(Color.WHITE);
        popup.setBorder(BorderFactory.createLineBorder(new Color(218, 222, 228), 1));
        popup.add(dropboxStylePanel());
        popup.revalidate();
        popup.repaint();
    }

    /**
     * Builds the full popup: the content column sits in the center with the header, state card and
     * rows, plus a footer, and the button rail sits on the east side. The height is 500 when
     * connected and 400 otherwise.
     */
    private JPanel dropboxStylePanel() {
        JPanel shell = new JPanel(new BorderLayout());
        shell.setPreferredSize(new Dimension(420, connected ? 500 : 400));
        shell.setBackground(Color.WHITE);

        JPanel rail = new JPanel();
        rail.setPreferredSize(new Dimension(84, 1));
        rail.setLayout(new BoxLayout(rail, BoxLayout.Y_AXIS));
        rail.setBackground(new Color(245, 246, 248));
        rail.setBorder(new EmptyBorder(14, 8, 14, 8));

        if (connected) {
            // The same button shows pause or play depending on syncPaused; either way it calls
            // toggleSync.
            rail.add(railButton(syncPaused ? "play" : "pause", syncPaused ? "Resume" : "Pause", new Color(33, 150, 243), () -> actions.toggleSync()));
            rail.add(Box.createVerticalStrut(8));
            rail.add(railButton("folder", "Folder", new Color(76, 175, 80), () -> actions.selectFolder()));
            rail.add(Box.createVerticalStrut(8));
            rail.add(railButton("gear", "Settings", new Color(97, 97, 97), () -> actions.openSettings()));
            rail.add(Box.createVerticalStrut(8));
            // Given 84 px instead of the default 70, because railButtonText splits "Scan
            // duplicates" into two lines.
            rail.add(railButton("tool", "Scan duplicates", new Color(96, 125, 139), () -> actions.openDuplicateScanner(), 84));
        } else {
            rail.add(railButton("login", "Login", new Color(33, 150, 243), () -> actions.signIn()));
            rail.add(Box.createVerticalStrut(8));
            rail.add(railButton("plus", "Create", new Color(25, 212, 146), this::openCreateAccount));
            rail.add(Box.createVerticalStrut(8));
            rail.add(railButton("check", "Version", new Color(255, 152, 0), () -> actions.checkVersion()));
        }

        // The glue pushes Exit to the bottom of the rail in both states.
        rail.add(Box.createVerticalGlue());
        rail.add(railButton("exit", "Exit", new Color(244, 67, 54), () -> actions.exit()));

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBackground(Color.WHITE);
        content.setBorder(new EmptyBorder(16, 14, 12, 8));
        content.add(statusHeader(), BorderLayout.NORTH);

        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.setBackground(Color.WHITE);
        if (connected) {
            rows.add(infoCard(syncTitle(), syncMessage()));
            rows.add(sectionLabel("Messages"));
            // Works on a copy, so the list lock is not held while components are built.
            List<String> currentMessages = messageSnapshot();
            // With no messages, fixed help lines are shown instead.
            if (currentMessages.isEmpty()) {
                rows.add(messageRow("Ready to sync local changes."));
                rows.add(messageRow("Use Folder to open the synchronized directory."));
                rows.add(messageRow("Settings opens the server and login details."));
                rows.add(messageRow("Scan duplicates opens tools for finding duplicate file names, folder names, and matching file content."));
            } else {
                currentMessages.forEach(message -> rows.add(notificationMessageRow(message)));
            }
        } else {
            rows.add(infoCard(
                    "Welcome to SyncSpace",
                    "Sign in before starting file synchronization."
            ));
            rows.add(sectionLabel("Getting started"));
            rows.add(messageRow("Login connects this computer to the server."));
            rows.add(messageRow("Create opens the registration page."));
            rows.add(messageRow("Version check is available from the left rail."));
        }
        content.add(rows, BorderLayout.CENTER);
        content.add(statusFooter(), BorderLayout.SOUTH);

        shell.add(content, BorderLayout.CENTER);
        shell.add(rail, BorderLayout.EAST);
        return shell;
    }

    /**
     * Title on the left and a rounded Online/Offline badge on the right; the badge color follows
     * connected.
     */
    private JPanel statusHeader() {
        JPanel header = new JPanel(new BorderLayout(10, 0));
        header.setOpaque(false);

        JLabel title = new JLabel("SyncSpace");
        title.setFont(new Font("Segoe UI", Font.BOLD, 18));
        title.setForeground(new Color(32, 32, 32));

        JLabel badge = roundedBadge(
                connected ? "Online" : "Offline",
                connected ? new Color(183, 229, 0) : new Color(229, 232, 235));

        header.add(title, BorderLayout.WEST);
        header.add(badge, BorderLayout.EAST);
        return header;
    }

    /**
     * Title and message are HTML-escaped before they go into the label's HTML. The 74 px maximum
     * height stops BoxLayout from stretching the card vertically.
     */
    private JPanel infoCard(String title, String message) {
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setBackground(new Color(221, 235, 255));
        panel.setBorder(new EmptyBorder(12, 12, 12, 12));

        JLabel icon = new JLabel(new ImageIcon(lineIcon("info", new Color(33, 150, 243))));
        JLabel text = new JLabel("<html><b>" + escapeHtml(title) + "</b><br>" + escapeHtml(message) + "</html>");
        text.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        panel.add(icon, BorderLayout.WEST);
        panel.add(text, BorderLayout.CENTER);
        panel.setAlignmentX(0);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));
        return panel;
    }

    /**
     * The label is non-opaque, so Swing skips its own rectangular fill. The override paints a
     * rounded fill in the background color on a copy of the Graphics, disposes the copy, and then
     * lets super draw the text on top.
     */
    private JLabel roundedBadge(String text, Color background) {
        JLabel badge = new JLabel(text) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(getBackground());
                    g.fillRoundRect(0, 0, getWidth(), getHeight(), 18, 18);
                } finally {
                    g.dispose();
                }
                super.paintComponent(graphics);
            }
        };
        badge.setHorizontalAlignment(SwingConstants.CENTER);
        badge.setFont(new Font("Segoe UI", Font.BOLD, 13));
        badge.setOpaque(false);
        badge.setBackground(background);
        badge.setForeground(new Color(25, 25, 25));
        badge.setBorder(new EmptyBorder(8, 16, 8, 16));
        return badge;
    }

    private JLabel sectionLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", Font.BOLD, 13));
        label.setForeground(new Color(33, 33, 33));
        // Every row uses alignment 0 so the BoxLayout column lines up along the left edge.
        label.setAlignmentX(0);
        label.setBorder(new EmptyBorder(12, 0, 8, 4));
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        return label;
    }

    /**
     * A JTextArea is used instead of a JLabel so long text wraps at word boundaries. It is
     * read-only, takes no focus and is transparent, so it looks like a label. Height is capped at
     * 62 px.
     */
    private Component messageRow(String text) {
        JTextArea row = new JTextArea(text);
        row.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        row.setForeground(new Color(70, 70, 70));
        row.setOpaque(false);
        row.setEditable(false);
        row.setFocusable(false);
        row.setLineWrap(true);
        row.setWrapStyleWord(true);
        row.setAlignmentX(0);
        row.setBorder(new EmptyBorder(7, 0, 7, 4));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
        return row;
    }

    /**
     * A message row with a 3 px red left bar on a pale red background. The text is plain text, not
     * HTML, so no escaping is needed.
     */
    private Component notificationMessageRow(String text) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(new Color(255, 243, 241));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 3, 0, 0, new Color(211, 74, 67)),
                new EmptyBorder(9, 10, 9, 8)));
        panel.setAlignmentX(0);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));

        JTextArea copy = new JTextArea(text);
        copy.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        copy.setForeground(new Color(112, 43, 39));
        copy.setOpaque(false);
        copy.setEditable(false);
        copy.setFocusable(false);
        copy.setLineWrap(true);
        copy.setWrapStyleWord(true);
        panel.add(copy, BorderLayout.CENTER);
        return panel;
    }

    private List<String> messageSnapshot() {
        synchronized (messages) {
            // The copy is taken under the same lock as the writers and cannot be changed.
            return List.copyOf(messages);
        }
    }

    /**
     * Uses the default maximum height of 70 px.
     */
    private JPanel railButton(String iconKind, String text, Color color, Runnable action) {
        return railButton(iconKind, text, color, action, 70);
    }

    /**
     * The whole panel is the click target; hovering changes its background, and a click goes
     * through hideAndRun.
     */
    private JPanel railButton(String iconKind, String text, Color color, Runnable action, int maxHeight) {
        JPanel button = new JPanel();
        button.setLayout(new BoxLayout(button, BoxLayout.Y_AXIS));
        button.setOpaque(true);
        button.setBackground(new Color(245, 246, 248));
        button.setBorder(new EmptyBorder(8, 4, 8, 4));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxHeight));

        JLabel icon = new JLabel(new ImageIcon(lineIcon(iconKind, color)));
        icon.setAlignmentX(0.5f);
        button.add(icon);
        button.add(Box.createVerticalStrut(4));
        button.add(railButtonText(text));

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                button.setBackground(new Color(232, 236, 242));
            }

            @Override
            public void mouseExited(MouseEvent event) {
                button.setBackground(new Color(245, 246, 248));
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                hideAndRun(action);
            }
        });
        return button;
    }

    /**
     * Splits on single spaces and gives each word its own centered label; "Scan duplicates"
     * becomes two lines. The 34 px cap allows for two 11-point lines.
     */
    private JPanel railButtonText(String text) {
        JPanel textPanel = new JPanel();
        textPanel.setOpaque(false);
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        textPanel.setAlignmentX(0.5f);
        textPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));

        String[] lines = text.split(" ");
        for (String line : lines) {
            JLabel label = new JLabel(line);
            label.setAlignmentX(0.5f);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setFont(new Font("Segoe UI", Font.PLAIN, 11));
            label.setForeground(new Color(50, 50, 50));
            textPanel.add(label);
        }
        return textPanel;
    }

    /**
     * A clickable row with an 18 px badge icon and a two-line HTML caption. Its click handler
     * hides the popup and anchor and then runs the action, as hideAndRun does.
     */
    private JPanel actionRow(String symbol, String title, String subtitle, Color color, Runnable action) {
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setBackground(Color.WHITE);
        row.setBorder(new EmptyBorder(9, 6, 9, 6));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));

        JLabel icon = new JLabel(new ImageIcon(menuIcon(symbol, color)));
        JLabel copy = new JLabel("<html><b>" + title + "</b><br><font color='#666666'>" + subtitle + "</font></html>");
        copy.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        row.add(icon, BorderLayout.WEST);
        row.add(copy, BorderLayout.CENTER);

        row.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                row.setBackground(new Color(245, 248, 252));
            }

            @Override
            public void mouseExited(MouseEvent event) {
                row.setBackground(Color.WHITE);
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                popup.setVisible(false);
                popupOwner.setVisible(false);
                action.run();
            }
        });
        return row;
    }

    /**
     * A 1 px top rule separates the footer. The two leading spaces add room between the line icon
     * and the text.
     */
    private JPanel statusFooter() {
        JPanel footer = new JPanel(new BorderLayout(10, 0));
        footer.setBackground(Color.WHITE);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(235, 235, 235)),
                new EmptyBorder(11, 6, 0, 6)));

        String iconKind = footerIconKind();
        Color iconColor = connected ? new Color(33, 150, 243) : new Color(117, 117, 117);
        JLabel status = new JLabel("  " + footerText());
        status.setIcon(new ImageIcon(lineIcon(iconKind, iconColor)));
        status.setFont(new Font("Segoe UI", Font.BOLD, 13));
        footer.add(status, BorderLayout.WEST);
        return footer;
    }

    /**
     * Priority is paused, then synchronized, then failed, then running. Example: paused with
     * status "Sync failed: x" reads "Synchronization is paused".
     */
    private String syncTitle() {
        if (syncPaused) {
            return "Synchronization is paused";
        }
        if (isSynchronized()) {
            return "Your files are up to date";
        }
        if (syncStatus != null && syncStatus.startsWith("Sync failed:")) {
            return "Synchronization needs attention";
        }
        return "Synchronization is running";
    }

    /**
     * Follows the same priority as syncTitle. For a failure or any other status, the raw status
     * text is shown as the message.
     */
    private String syncMessage() {
        if (syncPaused) {
            return "Resume sync when you are ready.";
        }
        if (isSynchronized()) {
            return "SyncSpace is watching for changes.";
        }
        if (syncStatus != null && syncStatus.startsWith("Sync failed:")) {
            return syncStatus;
        }
        return syncStatus == null ? "Checking files before reporting up to date." : syncStatus;
    }

    /**
     * Same precedence as footerText, so the icon and text always describe the same state.
     */
    private String footerIconKind() {
        if (!connected) {
            return "info";
        }
        if (syncPaused) {
            return "pause";
        }
        return isSynchronized() ? "check" : "info";
    }

    private String footerText() {
        if (!connected) {
            return "Not connected";
        }
        if (syncPaused) {
            return "Sync is paused";
        }
        return isSynchronized() ? "Your files are up to date" : "Syncing files";
    }

    /**
     * Exact, case-sensitive match on the status text.
     */
    private boolean isSynchronized() {
        return "Synchronized".equals(syncStatus);
    }

    private String escapeHtml(String text) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. Example: "a<b & c" becomes "a&lt;b &amp; c", and null becomes "".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JLabel centeredIcon(String symbol, Color color) {
        JLabel label = new JLabel(new ImageIcon(menuIcon(symbol, color)));
        label.setAlignmentX(0.5f);
        return label;
    }

    /**
     * Hides the popup and anchor before the action runs on the event thread, so anything the
     * action opens does not appear under the popup.
     */
    private void hideAndRun(Runnable action) {
        popup.setVisible(false);
        popupOwner.setVisible(false);
        action.run();
    }

    /**
     * Opens the registration page in the system browser. It falls back to the main window when
     * Desktop is unsupported, the URI is null, or getting or browsing the URI throws.
     */
    private void openCreateAccount() {
        try {
            URI uri = actions.createFrontEndUri();
            if (Desktop.isDesktopSupported() && uri != null) {
                Desktop.getDesktop().browse(uri);
            } else {
                actions.openWindow();
            }
        } catch (Exception e) {
            actions.openWindow();
        }
    }

    /**
     * A menu item with an 18 px colored badge icon and a 10 px gap before its text.
     */
    private static JMenuItem item(String text, String symbol, Color color) {
        JMenuItem item = new JMenuItem(text);
        item.setIcon(new ImageIcon(menuIcon(symbol, color)));
        item.setIconTextGap(10);
        return item;
    }

    /**
     * Draws a 30x30 transparent outline icon with a 2.4 px round-capped stroke in the given color.
     * Any kind not matched below gets a rounded square.
     */
    private static BufferedImage lineIcon(String kind, Color color) {
        BufferedImage image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(color);
            g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            if ("pause".equals(kind)) {
                g.drawLine(11, 8, 11, 22);
                g.drawLine(19, 8, 19, 22);
            } else if ("play".equals(kind)) {
                Polygon triangle = new Polygon(new int[]{11, 11, 22}, new int[]{8, 22, 15}, 3);
                g.drawPolygon(triangle);
            } else if ("folder".equals(kind)) {
                g.drawRoundRect(5, 11, 20, 12, 3, 3);
                g.drawLine(5, 11, 12, 11);
                g.drawLine(12, 11, 15, 8);
                g.drawLine(15, 8, 23, 8);
            } else if ("gear".equals(kind)) {
                g.drawOval(9, 9, 12, 12);
                g.drawOval(13, 13, 4, 4);
                g.drawLine(15, 4, 15, 8);
                g.drawLine(15, 22, 15, 26);
                g.drawLine(4, 15, 8, 15);
                g.drawLine(22, 15, 26, 15);
            } else if ("tool".equals(kind)) {
                g.drawLine(9, 21, 21, 9);
                g.drawOval(6, 18, 5, 5);
                g.drawLine(18, 7, 23, 7);
                g.drawLine(23, 7, 23, 12);
                g.drawLine(18, 7, 23, 12);
            } else if ("login".equals(kind)) {
                g.drawRoundRect(8, 6, 14, 18, 3, 3);
                g.drawLine(4, 15, 15, 15);
                g.drawLine(12, 11, 16, 15);
                g.drawLine(12, 19, 16, 15);
            } else if ("plus".equals(kind)) {
                g.drawLine(15, 7, 15, 23);
                g.drawLine(7, 15, 23, 15);
            } else if ("check".equals(kind)) {
                g.drawLine(7, 15, 13, 21);
                g.drawLine(13, 21, 24, 9);
            } else if ("exit".equals(kind)) {
                g.drawLine(9, 9, 21, 21);
                g.drawLine(21, 9, 9, 21);
            } else if ("search".equals(kind)) {
                g.drawOval(7, 7, 12, 12);
                g.drawLine(18, 18, 24, 24);
            } else if ("info".equals(kind)) {
                g.drawOval(7, 7, 16, 16);
                g.drawLine(15, 14, 15, 21);
                // The filled dot above the line forms the "i" of the info icon.
                g.fillOval(14, 9, 2, 2);
            } else {
                g.drawRoundRect(7, 7, 16, 16, 4, 4);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static BufferedImage menuIcon(String symbol, Color color) {
        return menuIcon(symbol, color, Color.WHITE);
    }

    /**
     * Fills an 18 px rounded badge and centers the symbol on a fixed baseline of 13. Example: a
     * width of 8 gives x=5; a width of 20 gives -1, which is raised to 2.
     */
    private static BufferedImage menuIcon(String symbol, Color color, Color textColor) {
        BufferedImage image = new BufferedImage(18, 18, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(color);
            g.fillRoundRect(1, 1, 16, 16, 8, 8);
            g.setColor(textColor);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
            int x = Math.max(2, (18 - g.getFontMetrics().stringWidth(symbol)) / 2);
            int y = 13;
            g.drawString(symbol, x, y);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Loads the bundled logo and rounds it. An IOException gives a plain blue rounded square
     * instead. A missing resource throws NullPointerException from requireNonNull, which this
     * catch does not take; it reaches install and makes it return false.
     */
    private static Image loadTrayImage() {
        try {
            BufferedImage source = ImageIO.read(
                    Objects.requireNonNull(
                            DesktopTray.class.getResource("/bradavex_logo_rounded.png"),
                            "Missing /bradavex_logo_rounded.png"));
            return roundedTrayImage(source);
        } catch (IOException e) {
            BufferedImage fallback = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = fallback.createGraphics();
            g.setColor(new Color(33, 150, 243));
            g.fillRoundRect(0, 0, 31, 31, 10, 10);
            g.dispose();
            return fallback;
        }
    }

    /**
     * Scales the source to 32x32 and clips it to a rounded rectangle with 10 px corners, so the
     * pixels outside the corners stay transparent.
     */
    private static Image roundedTrayImage(BufferedImage source) {
        BufferedImage rounded = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = rounded.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setClip(new RoundRectangle2D.Float(0, 0, 32, 32, 10, 10));
            g.drawImage(source.getScaledInstance(32, 32, BufferedImage.SCALE_SMOOTH), 0, 0, null);
        } finally {
            g.dispose();
        }
        return rounded;
    }

    @Override
    public void close() {
        // isSupported is checked first because getSystemTray throws UnsupportedOperationException
        // on platforms without a tray.
        if (trayIcon != null && SystemTray.isSupported()) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        // Disposing the anchor releases its native window resources.
        if (popupOwner != null) {
            popupOwner.dispose();
        }
    }
}
