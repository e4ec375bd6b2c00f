package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.client.SyncSpaceClient;
import com.bradavex.sync.space.desktop.config.AppPaths;
import com.bradavex.sync.space.stubs.StubServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the desktop app in this JVM against the stub server, on the display and tray of the caller
 * (Xvfb and trayer in CI), and drives its screens and its tray menu the way a user does.
 */
final class AppDriver {
    static final Path SYNC_FOLDER = AppPaths.ROOT.resolveSibling("SyncFolder");
    /** Where the browser and file manager stand-in, stubs/opener, adds what it was asked to open. */
    static final Path OPENED = AppPaths.ROOT.resolveSibling("windows-stubs/opened.txt");
    private static boolean toolkitStarted;

    SyncSpaceDesktopApp app;
    Stage stage;

    /**
     * Clears the app data and writes config.properties pointed at the server; the entries are
     * extra "key=value" settings.
     */
    static void configure(StubServer server, String... entries) throws IOException {
        // Surefire points LOCALAPPDATA under target/; anywhere else it holds the user's own app data.
        assertTrue(AppPaths.ROOT.startsWith(Path.of("target").toAbsolutePath()), "LOCALAPPDATA is not under target/");
        deleteTree(AppPaths.ROOT.getParent());
        Files.createDirectories(AppPaths.ROOT);
        Properties config = new Properties();
        config.setProperty("server.url", "http://localhost:" + server.port());
        config.setProperty("sync.folder", SYNC_FOLDER.toString());
        config.setProperty("gdpr.accepted", "true");
        for (String entry : entries) {
            config.setProperty(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
        try (OutputStream output = Files.newOutputStream(AppPaths.CONFIG)) {
            config.store(output, null);
        }
    }

    static StubServer server(String... settings) throws IOException {
        return server(0, settings);
    }

    static StubServer server(int port, String... settings) throws IOException {
        Properties properties = new Properties();
        for (String setting : settings) {
            properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        return StubServer.start(port, properties);
    }

    void start() {
        if (!toolkitStarted) {
            Platform.startup(() -> { });
            toolkitStarted = true;
        }
        fx(() -> {
            app = new SyncSpaceDesktopApp();
            stage = new Stage();
            app.start(stage);
            return null;
        });
    }

    /**
     * Ends the app as the JavaFX runtime would, without ending the runtime, so it can start again.
     */
    void stop() {
        fx(() -> {
            app.stop();
            for (Window window : new ArrayList<>(Window.getWindows())) {
                window.hide();
            }
            return null;
        });
    }

    void signIn(String username, String password) {
        fx(() -> {
            nodes(stage).filter(node -> node instanceof TextField && !(node instanceof PasswordField))
                    .map(TextField.class::cast).findFirst().orElseThrow().setText(username);
            nodes(stage).filter(PasswordField.class::isInstance)
                    .map(PasswordField.class::cast).findFirst().orElseThrow().setText(password);
            return null;
        });
        click("Login");
    }

    static <T> T fx(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 30, condition);
    }

    static void waitUntil(String what, long seconds, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting until " + what + "; showing: " + fx(AppDriver::showingTexts));
            }
            pause(100);
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException | AssertionError notYet) {
            return false;
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Fires the button with this text (or glyph) in any showing window, as a click does.
     */
    static void click(String text) {
        click(text, 1);
    }

    /**
     * Fires it this many times in one turn of the JavaFX thread, as a quick double click does.
     */
    static void click(String text, int times) {
        waitUntil("a button \"" + text + "\" shows", () -> fx(() -> button(text) != null));
        // Fired without waiting, since a button may open a dialog that waits for its own close.
        Button button = fx(() -> button(text));
        Platform.runLater(() -> {
            for (int click = 0; click < times; click++) {
                button.fire();
            }
        });
    }

    private static Button button(String text) {
        return showingWindows().flatMap(AppDriver::nodes).filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> (text.equals(button.getText())
                        || button.getGraphic() instanceof Labeled glyph && text.equals(glyph.getText())) && !button.isDisabled())
                .findFirst().orElse(null);
    }

    static boolean showsText(String text) {
        return fx(() -> showingTexts().stream().anyMatch(shown -> shown.contains(text)));
    }

    static void waitUntilOpened(String target) {
        waitUntil("the stand-in opened " + target, () -> read(OPENED).lines().anyMatch(target::equals));
    }

    static void waitForText(String text) {
        waitUntil("\"" + text + "\" shows", () -> showsText(text));
    }

    /**
     * Whether the app's main window holds this text, shown or hidden to the tray.
     */
    boolean holdsText(String text) {
        return fx(() -> nodes(stage).anyMatch(node -> node instanceof Labeled labeled
                && labeled.getText() != null && labeled.getText().contains(text)));
    }

    static Stage window(String title) {
        return fx(() -> showingWindows().filter(Stage.class::isInstance).map(Stage.class::cast)
                .filter(window -> title.equals(window.getTitle())).findFirst().orElse(null));
    }

    static List<String> showingTexts() {
        return showingWindows().flatMap(AppDriver::nodes).filter(Labeled.class::isInstance)
                .map(node -> ((Labeled) node).getText()).filter(text -> text != null).toList();
    }

    static Stream<Window> showingWindows() {
        return new ArrayList<>(Window.getWindows()).stream().filter(Window::isShowing);
    }

    static Stream<Node> nodes(Window window) {
        return window.getScene() == null ? Stream.empty() : nodes(window.getScene().getRoot());
    }

    private static Stream<Node> nodes(Node node) {
        Stream<Node> children = node instanceof Parent parent
                ? new ArrayList<>(parent.getChildrenUnmodifiable()).stream().flatMap(AppDriver::nodes)
                : Stream.empty();
        return Stream.concat(Stream.of(node), children);
    }

    /**
     * Opens the tray menu, unless it is open, by right-clicking the tray icon that trayer keeps in
     * the bottom right corner (again, while the icon is still docking after a start), then waits
     * until the menu shows the expected texts and returns all its texts.
     */
    static List<String> openTrayMenu(String... expected) throws Exception {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        for (int attempt = 0; attempt < 20 && trayMenuLabel("Exit") == null; attempt++) {
            robotClick(new Point(screen.width - 14, screen.height - 16), InputEvent.BUTTON3_DOWN_MASK);
            for (int wait = 0; wait < 30 && trayMenuLabel("Exit") == null; wait++) {
                pause(50);
            }
        }
        waitUntil("the tray menu shows " + List.of(expected), () -> trayMenuTexts().containsAll(List.of(expected)));
        return trayMenuTexts();
    }

    /**
     * Clicks a row of the open tray menu. Each sync rebuilds the rows, and a click whose press and
     * release fall on either side of a rebuild is lost, so it is repeated until the menu closes, as
     * a row's click closes it.
     */
    static void clickTrayMenu(String text) throws Exception {
        for (int attempt = 0; attempt < 5 && trayMenuLabel("Exit") != null; attempt++) {
            JLabel label = trayMenuLabel(text);
            Point at = label.getLocationOnScreen();
            robotClick(new Point(at.x + label.getWidth() / 2, at.y + label.getHeight() / 2), InputEvent.BUTTON1_DOWN_MASK);
            for (int wait = 0; wait < 40 && trayMenuLabel("Exit") != null; wait++) {
                pause(50);
            }
        }
    }

    static List<String> trayMenuTexts() {
        return swingComponents().map(component -> component instanceof JLabel label ? label.getText()
                : component instanceof JTextArea area ? area.getText() : null).filter(text -> text != null).map(String::trim).toList();
    }

    private static JLabel trayMenuLabel(String text) {
        return swingLabels().filter(label -> text.equals(label.getText())).findFirst().orElse(null);
    }

    private static Stream<JLabel> swingLabels() {
        return swingComponents().filter(JLabel.class::isInstance).map(JLabel.class::cast);
    }

    /**
     * Read on the Swing thread, where the tray menu is rebuilt, so a rebuild is seen whole.
     */
    private static Stream<Component> swingComponents() {
        List<Component> components = new ArrayList<>();
        try {
            SwingUtilities.invokeAndWait(() -> Stream.of(java.awt.Window.getWindows()).filter(java.awt.Window::isShowing)
                    .flatMap(AppDriver::components).forEach(components::add));
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
        return components.stream();
    }

    private static Stream<Component> components(Component component) {
        Stream<Component> children = component instanceof Container container
                ? Stream.of(container.getComponents()).flatMap(AppDriver::components)
                : Stream.empty();
        return Stream.concat(Stream.of(component), children);
    }

    private static void robotClick(Point point, int button) throws Exception {
        Robot robot = new Robot();
        robot.mouseMove(point.x, point.y);
        robot.delay(150);
        robot.mousePress(button);
        robot.delay(50);
        robot.mouseRelease(button);
        robot.waitForIdle();
    }

    static boolean instanceLockIsFree() {
        try (FileChannel channel = FileChannel.open(AppPaths.ROOT.resolve("sync-space-desktop.lock"), StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            return lock != null;
        } catch (OverlappingFileLockException | IOException held) {
            return false;
        }
    }

    /**
     * Uploads a file to the drive's top folder as another device of the same account would.
     */
    static void uploadToDrive(StubServer server, String username, String password, String name, String content) throws IOException {
        SyncSpaceClient client = new SyncSpaceClient("http://localhost:" + server.port());
        client.login(username, password);
        Path file = Files.createTempDirectory("device").resolve(name);
        client.uploadFile(client.getFolders().get(0).folderId, Files.writeString(file, content));
    }

    static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }
}
