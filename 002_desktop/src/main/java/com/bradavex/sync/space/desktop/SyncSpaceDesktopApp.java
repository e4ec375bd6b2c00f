/*
 * Runs the desktop sync client as a JavaFX application that draws its own window frame, keeps a
 * single running instance through a file lock, and asks for acceptance of the privacy notice and
 * terms before sign-in. Signing in, or restoring a stored session, builds a DriveApi and a
 * SyncEngine on a pool thread, then hands them back to the JavaFX thread, which installs them and
 * starts a timed sync on one daemon thread. The fields config, api, engine, scheduler and the
 * shared status label link the scenes, the tray and the background work, and a null engine means
 * "not signed in" throughout. start must take the lock before it touches config or the UI, and
 * shutdown and stop tear down in the same order: scheduler, campaign worker, tray, lock. Scenes
 * are rebuilt from scratch on each switch, while the input fields and the status label live in
 * fields, so what they hold carries over between scenes.
 */
package com.bradavex.sync.space.desktop;

import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.sync.space.client.SyncSpaceClientException;
import com.bradavex.sync.space.desktop.api.ClientDriveApi;
import com.bradavex.sync.space.desktop.api.DriveApi;
import com.bradavex.sync.space.desktop.branding.SyncFolderBranding;
import com.bradavex.sync.space.desktop.config.AppConfig;
import com.bradavex.sync.space.desktop.config.AppPaths;
import com.bradavex.sync.space.desktop.logging.LoggingBootstrap;
import com.bradavex.sync.space.desktop.security.CredentialVault;
import com.bradavex.sync.space.desktop.startup.StartupManager;
import com.bradavex.sync.space.desktop.sync.SyncEngine;
import com.bradavex.sync.space.desktop.tray.DesktopTray;
import com.bradavex.sync.space.desktop.ui.DuplicateScannerView;
import com.bradavex.sync.space.desktop.whatsapp.WhatsappCampaignWorker;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaFX entry class and the controller for every screen. The package-private methods near the
 * end are the hooks other classes in the package use to drive the window and the sync, and many of
 * them begin by checking the engine for null.
 */
public final class SyncSpaceDesktopApp extends Application {
    /**
     * Assigned in the static block only after logging has been bootstrapped, so the logger binds
     * to the configured backend.
     */
    private static final Logger LOGGER;
    /**
     * These palette strings are pasted straight into inline CSS. A change here recolours buttons,
     * headers and the title bar together.
     */
    private static final String PRIMARY = "#4285f4";
    private static final String PRIMARY_DARK = "#3367d6";
    private static final String BACKGROUND = "#f5f5f7";
    private static final String TEXT = "#323232";
    private static final String BORDER = "#c8c8c8";
    /**
     * The inset, in pixels, between each scene's header and its card area. The GDPR scene, the
     * login scene and the settings scene all use it.
     */
    private static final int BODY_PADDING = 18;
    /**
     * Sent to the server by every ClientDriveApi built here, and compared against the server's
     * version in the version check. A 426 reply at login is treated as "this version is too old".
     */
    private static final String DESKTOP_VERSION = "0.1.0";
    /**
     * The permission name checked with api.hasPermission after login. Only when it is granted is
     * the campaign worker started.
     */
    private static final String WHATSAPP_AGENT_PERMISSION = "AGENT_WATSAPP";
    /**
     * The current settings. This is null until start loads them. It is replaced whenever the form
     * is saved or a login completes, and a later save writes this object to disk.
     */
    private AppConfig config;
    /**
     * Set only in handleLoginSuccess. While it is null, every view that needs a connection falls
     * back to the sign-in view.
     */
    private DriveApi api;
    /**
     * The null check on this field is the app's "signed in" test. syncNow, toggleSync and the
     * show*View hooks all branch on it.
     */
    private SyncEngine engine;
    /**
     * Holds one single-thread scheduler at most. startSchedule replaces it, and pausing shuts it
     * down and sets it to null, so a non-null value means timed sync is active.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Stays null when the system tray cannot be installed. closeWindowRequest then quits instead
     * of hiding, because a hidden window could not be reopened.
     */
    private DesktopTray tray;
    /**
     * Exists only while the signed-in account has the agent permission. The code closes any
     * previous worker before it replaces or drops this one.
     */
    private WhatsappCampaignWorker whatsappWorker;
    private Stage stage;
    /**
     * The channel stays open for the life of the process, because closing it would also drop the
     * lock that marks this instance as running.
     */
    private FileChannel instanceLockChannel;
    private FileLock instanceLock;
    /**
     * True only after the user pauses. A successful login resets it to false, and saveSettings
     * checks it so it does not restart a paused schedule.
     */
    private boolean syncPaused;
    private boolean whatsappAgentAllowed;
    /**
     * Scene coordinates of the press on the title bar. Subtracting them from the screen position
     * during a drag keeps the grabbed point under the cursor.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * The screen position and window size captured when the resize grip is pressed. Each drag
     * event measures from these values, not from the previous event.
     */
    private double resizeStartScreenX;
    private double resizeStartScreenY;
    private double resizeStartWidth;
    private double resizeStartHeight;
    /**
     * A single label shared by every scene. Adding it to a new scene's layout detaches it from the
     * old one, and background callbacks can update it whichever scene is showing.
     */
    private final Label status = new Label("Not connected");
    /**
     * The username and folder fields are fields rather than locals because currentConfig reads
     * them to build the config that gets saved.
     */
    private final TextField user = new TextField();
    private final TextField folder = new TextField();
    /**
     * The read-only copies shown on the settings screen. Their content is refilled from config
     * every time that screen is built.
     */
    private final TextField settingsUser = new TextField();
    private final PasswordField settingsPassword = new PasswordField();
    /**
     * Filled with minute values as strings. saveSettings parses the selected item with
     * Integer.parseInt.
     */
    private final ComboBox<String> syncInterval = new ComboBox<>();
    private final CheckBox startAtLogin = new CheckBox("Start automatically when I sign in");
    /**
     * The password is read once per sign-in attempt and cleared on success, so it is never written
     * into config.
     */
    private final PasswordField password = new PasswordField();
    private final Button syncButton = new Button("Sync now");

    static {
        // Logging must be configured before the first logger is created.
        LoggingBootstrap.initialize();
        // This must stay after LoggingBootstrap.initialize(). Creating the logger first would bind
        // it before logging is configured.
        LOGGER = LoggerFactory.getLogger(SyncSpaceDesktopApp.class);
    }

    @Override
    public void start(Stage primaryStage) {
        // The lock is checked before anything else, so a second launch shows only the "already
        // running" alert and then exits, without loading or saving config.
        if (!acquireInstanceLock()) {
            showAlreadyRunningMessage();
            return;
        }
        // The runtime must stay alive while the window is hidden in the tray. From here on, exit
        // happens only through Platform.exit in shutdown.
        Platform.setImplicitExit(false);
        stage = primaryStage;
        // The undecorated, transparent style removes the system frame. The title bar and resize
        // grip built in themedScene provide moving, minimising and resizing.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(true);
        // The resize grip's drag handler reads these minimums back and clamps to them, so a drag
        // cannot shrink the window below 520 by 420.
        stage.setMinWidth(520);
        stage.setMinHeight(420);
        config = AppConfig.load();
        SyncFolderBranding.apply(config.syncFolder());
        populateFields(config);
        // Applies the saved start-at-login choice to the system on every launch. No status message
        // is shown, because the screen is not yet visible.
        applyStartAtLoginPreference(false);
        stage.setTitle("SyncSpaceDesktop");
        stage.getIcons().add(appIconImage());

        // Accepting the terms is saved in config, so only the first run, or a config without that
        // flag, opens on the terms screen.
        if (config.gdprAccepted()) {
            showLoginScene();
        } else {
            showGdprScene();
        }
        // Consuming the event stops JavaFX from closing the window itself. closeWindowRequest then
        // decides between hiding to the tray and shutting down.
        stage.setOnCloseRequest(event -> {
            event.consume();
            closeWindowRequest();
        });
        stage.show();
        LOGGER.info("SyncSpaceDesktop desktop started");
        // The tray is installed after the window is shown. A failure here writes its notice into
        // the status label of the scene already on screen.
        installTray();
        // A stored session is tried only once the terms are accepted. Otherwise the user must
        // first pass the terms screen and then sign in by hand.
        if (config.gdprAccepted()) {
            attemptSilentLogin();
        }
    }

    // A file lock ensures only one instance of the app runs at a time.
    private boolean acquireInstanceLock() {
        try {
            // The lock file's parent directory must exist before FileChannel.open, or CREATE
            // cannot make the file.
            AppPaths.ensure();
            // WRITE is required, because tryLock takes an exclusive lock and that needs a channel
            // opened for writing.
            instanceLockChannel = FileChannel.open(
                    AppPaths.ROOT.resolve("sync-space-desktop.lock"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
            );
            // tryLock does not block. It returns null when another process holds the lock, and
            // that maps to "another instance is running".
            instanceLock = instanceLockChannel.tryLock();
            return instanceLock != null;
        } catch (OverlappingFileLockException exception) {
            return false;
        } catch (Exception exception) {
            LOGGER.warn("Could not acquire application instance lock", exception);
            return false;
        }
    }

    /**
     * Shown through a non-blocking alert. Closing it calls Platform.exit, so this instance ends
     * without building any scene.
     */
    private void showAlreadyRunningMessage() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("SyncSpace is already running");
        alert.setHeaderText("SyncSpace is already running");
        alert.setContentText("The app is already open. Use the tray icon to bring the running app back.");
        alert.setOnHidden(event -> Platform.exit());
        alert.show();
    }

    /**
     * Releases the lock first and closes the channel second, each in its own try, so a failed
     * release still closes the channel. Nulling the fields turns a second call from stop after
     * shutdown into a no-op. On the "already running" path only the channel is set, and this
     * method closes it.
     */
    private void releaseInstanceLock() {
        try {
            if (instanceLock != null) {
                instanceLock.release();
                instanceLock = null;
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not release application instance lock", exception);
        }
        try {
            if (instanceLockChannel != null) {
                instanceLockChannel.close();
                instanceLockChannel = null;
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not close application instance lock channel", exception);
        }
    }
    /**
     * Builds the terms screen. It can be reached at startup and also from the buttons on the login
     * and settings screens, and accepting it always leads on to the login screen.
     */
    private void showGdprScene() {
        Label title = new Label("GDPR / Terms");
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 27px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label subtitle = new Label("Privacy and service terms");
        subtitle.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-text-fill: #e8f0ff;");
        VBox header = new VBox(8, title, subtitle);
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(28, 24, 28, 24));
        header.setStyle("-fx-background-color: linear-gradient(to bottom, " + PRIMARY + ", " + PRIMARY_DARK + ");");

        // Language and document choices are read by their selection index, so the order of these
        // items must match the branches in getGdprText.
        ComboBox<String> language = new ComboBox<>();
        language.getItems().addAll("English", "Romanian");
        language.getSelectionModel().selectFirst();
        ComboBox<String> version = new ComboBox<>();
        version.getItems().addAll("GDPR", "Terms of Use");
        version.getSelectionModel().selectFirst();
        styleCombo(language);
        styleCombo(version);
        HBox controls = new HBox(10, styledLabel("Language:"), language, styledLabel("Document:"), version);
        controls.setAlignment(Pos.CENTER_LEFT);

        // The text starts on index pair (0, 0), English and GDPR, which matches the first items
        // selected in the two combo boxes.
        TextArea textArea = new TextArea(getGdprText(0, 0));
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setPrefRowCount(20);
        textArea.setStyle(fieldStyle() + "-fx-font-size: 15px;");
        // Both handlers recompute the text from both current indices. For example, choosing
        // "Romanian" while "Terms of Use" is selected passes (1, 1) and shows the Romanian terms.
        language.setOnAction(event -> textArea.setText(getGdprText(language.getSelectionModel().getSelectedIndex(), version.getSelectionModel().getSelectedIndex())));
        version.setOnAction(event -> textArea.setText(getGdprText(language.getSelectionModel().getSelectedIndex(), version.getSelectionModel().getSelectedIndex())));

        CheckBox accept = new CheckBox("I have read and agree to the GDPR notice and Terms of Use");
        accept.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        accept.setCursor(Cursor.HAND);
        Button continueButton = primaryButton("OK");
        // The binding keeps OK disabled until the box is ticked, and turns it off again if the box
        // is cleared.
        continueButton.disableProperty().bind(accept.selectedProperty().not());
        continueButton.setOnAction(event -> {
            // currentConfig picks up whatever is in the username and folder fields. Saving with
            // the accepted flag means the next launch skips this screen.
            config = currentConfig().withGdprAccepted(true);
            config.save();
            showLoginScene();
        });
        Button exitButton = secondaryButton("Cancel");
        // Cancel quits the whole application and releases the instance lock, rather than hiding to
        // the tray.
        exitButton.setOnAction(event -> shutdown());
        HBox buttons = new HBox(10, continueButton, exitButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox card = new VBox(16, controls, textArea, accept, buttons);
        card.setPadding(new Insets(28));
        card.setStyle(cardStyle());
        VBox root = new VBox(header, new StackPane(card));
        // The second child is the StackPane created in the line above. It is made to grow, and the
        // padding is set on it through a cast to reach that instance.
        VBox.setVgrow(root.getChildren().get(1), Priority.ALWAYS);
        ((StackPane) root.getChildren().get(1)).setPadding(new Insets(BODY_PADDING));
        root.setStyle("-fx-background-color: " + BACKGROUND + ";");
        stage.setScene(themedScene(root, 820, 730));
    }


    private void showHomeScene() {
        status.setText(engine == null ? "Not connected" : "Connected");
        VBox hero = brandHeader("SyncSpace", "File synchronization client");
        Button authenticate = actionButton("\uD83D\uDD10", "Login", "Connect and start synchronization");
        authenticate.setOnAction(event -> showLoginScene());
        Button createAccount = actionButton("+", "Create account", "Open the registration page");
        createAccount.setOnAction(event -> openCreateAccount());
        Button gdprButton = actionButton("i", "GDPR/Terms", "View privacy and service terms");
        gdprButton.setOnAction(event -> showGdprScene());
        Button exitButton = actionButton("\u00D7", "Exit", "Close the application");
        exitButton.setOnAction(event -> shutdown());
        VBox actions = new VBox(12, authenticate, createAccount, gdprButton, exitButton);
        actions.setPadding(new Insets(28));
        actions.setMaxWidth(520);
        actions.setStyle(cardStyle());
        status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        VBox bodyContent = new VBox(16, actions, status);
        bodyContent.setAlignment(Pos.CENTER);
        StackPane body = new StackPane(bodyContent);
        body.setPadding(new Insets(BODY_PADDING));
        body.setStyle("-fx-background-color: " + BACKGROUND + ";");
        stage.setScene(themedScene(new VBox(hero, body), 720, 620));
    }

    /**
     * The login scene reuses the username and password fields, so text typed earlier, or a
     * username restored from a stored session, is still there.
     */
    private void showLoginScene() {
        Button loginButton = primaryButton("Login");
        // signIn validates the fields and runs the network login on a pool thread. The button
        // itself does no work.
        loginButton.setOnAction(event -> signIn());
        styleField(user);
        styleField(password);
        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(12);
        form.addRow(0, styledLabel("Username"), user);
        form.addRow(1, styledLabel("Password"), password);
        // The label column gets a fixed minimum width of 145 so the labels line up. The input
        // column absorbs all extra width when the window is resized.
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(145);
        ColumnConstraints inputColumn = new ColumnConstraints();
        inputColumn.setHgrow(Priority.ALWAYS);
        form.getColumnConstraints().setAll(labelColumn, inputColumn);
        Button gdprButton = secondaryButton("GDPR/Terms");
        gdprButton.setOnAction(event -> showGdprScene());
        // Registration and password changes both go to the web front end, through
        // openCreateAccount.
        Button createAccount = secondaryButton("Create account");
        createAccount.setMinWidth(150);
        createAccount.setOnAction(event -> openCreateAccount());
        HBox buttons = new HBox(10, loginButton, createAccount, gdprButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        // The status label is placed last in the card here. The same label instance also appears
        // in the other scenes.
        VBox card = new VBox(18, form, buttons, new Separator(), status);
        card.setPadding(new Insets(36, 40, 36, 40));
        card.setMaxWidth(650);
        card.setStyle(cardStyle());
        StackPane body = new StackPane(card);
        body.setPadding(new Insets(BODY_PADDING));
        body.setStyle("-fx-background-color: " + BACKGROUND + ";");
        stage.setScene(themedScene(new VBox(textHeader("SyncSpace", "Login"), body), 760, 620));
    }


    private void showConnectedScene() {
        styleField(folder);
        Button pauseButton = actionButton(
                syncPaused ? "\u25B6" : "\u2161",
                syncPaused ? "Resume synchronization" : "Pause synchronization",
                syncPaused ? "Start automatic synchronization again" : "Temporarily stop automatic synchronization"
        );
        pauseButton.setOnAction(event -> toggleSync());
        Button selectFolder = actionButton("\uD83D\uDCC1", "Sync folder", "Changing the sync folder is disabled");
        markUnavailable(selectFolder);
        Button syncNowButton = actionButton("\u21BB", "Sync now", "Run synchronization manually");
        syncNowButton.setDisable(engine == null);
        syncNowButton.setOnAction(event -> syncNow());
        Button settingsButton = actionButton("\u2699", "Settings", "Edit the user and synchronization interval");
        settingsButton.setOnAction(event -> showSettingsScene());
        Button duplicatesButton = actionButton("\uD83D\uDD27", "Duplicate scanner", "Find duplicate local files and folders");
        duplicatesButton.setOnAction(event -> showDuplicateScannerScene());
        Button whatsappButton = actionButton("W", "WhatsApp agent", "Open WhatsApp Web; queued Prospect campaigns run automatically");
        whatsappButton.setOnAction(event -> openWhatsappWeb());
        whatsappButton.setManaged(whatsappAgentAllowed);
        whatsappButton.setVisible(whatsappAgentAllowed);
        Button exitButton = actionButton("\u00D7", "Exit", "Log out and close the application");
        exitButton.setOnAction(event -> logoutAndShutdown());
        VBox actions = new VBox(12, pauseButton, selectFolder, syncNowButton, settingsButton, duplicatesButton, whatsappButton, exitButton);
        actions.setPadding(new Insets(28));
        actions.setMaxWidth(540);
        actions.setStyle(cardStyle());
        VBox folderInfo = new VBox(8, styledLabel("Local sync folder"), folder);
        folderInfo.setMaxWidth(540);
        folderInfo.setPadding(new Insets(22));
        folderInfo.setStyle(cardStyle());
        status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        VBox bodyContent = new VBox(16, actions, folderInfo, status);
        bodyContent.setAlignment(Pos.CENTER);
        ScrollPane scroll = new ScrollPane(bodyContent);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        StackPane body = new StackPane(scroll);
        body.setPadding(new Insets(BODY_PADDING));
        body.setStyle("-fx-background-color: " + BACKGROUND + ";");
        stage.setScene(themedScene(new VBox(brandHeader("SyncSpace", "Connected"), body), 760, 720));
    }

    /**
     * Hands the scanner view the stage and a reference to showSettingsScene, which lets the view
     * bring back the settings screen. The view is set to grow so it fills the tall window.
     */
    private void showDuplicateScannerScene() {
        DuplicateScannerView scanner = new DuplicateScannerView(stage, this::showSettingsScene);
        VBox.setVgrow(scanner, Priority.ALWAYS);
        stage.setScene(themedScene(new VBox(textHeader("SyncSpace", "Duplicate scanner"), scanner), 1220, 860));
    }

    /**
     * Rebuilds the settings screen from the current config every time it is shown. It is also
     * called after toggling sync, so its controls reflect any change.
     */
    private void showSettingsScene() {
        // Without a loaded config, the username typed on the login screen is shown instead.
        settingsUser.setText(config == null ? user.getText().trim() : config.username());
        settingsUser.setEditable(false);
        // A fixed mask rather than the real password, which this class never stores. The field is
        // read-only, and changing the password goes through the web page.
        settingsPassword.setText("********");
        settingsPassword.setEditable(false);
        // Only 1, 5 and 15 minutes are offered, whatever interval the config holds.
        syncInterval.getItems().setAll("1", "5", "15");
        // The stored seconds are converted to whole minutes with a floor of 1. For example, 300
        // gives 5 and selects "5", 600 gives 10 and falls back to "1", 30 gives 0 and is raised to
        // 1, and a null config assumes 60 seconds, which gives 1.
        int currentMinutes = Math.max(1, (config == null ? 60 : config.syncIntervalSeconds()) / 60);
        syncInterval.getSelectionModel().select(currentMinutes == 5 || currentMinutes == 15 ? Integer.toString(currentMinutes) : "1");
        // Start at login is shown as on when there is no config yet.
        startAtLogin.setSelected(config == null || config.startAtLogin());
        styleReadOnlyField(settingsUser);
        styleReadOnlyField(settingsPassword);
        styleCombo(syncInterval);
        styleCheckBox(startAtLogin);
        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(12);
        form.addRow(0, styledLabel("Username"), settingsUser);
        form.addRow(1, styledLabel("Password"), settingsPassword);
        Button changePassword = secondaryButton("Change password");
        changePassword.setMinWidth(150);
        // The password change reuses the account page opener. The status text set here may be
        // overwritten by the message that openCreateAccount posts.
        changePassword.setOnAction(event -> {
            status.setText("Opening the web app for password change.");
            openCreateAccount();
        });
        // An empty label fills the label column so the button lines up under the inputs.
        form.addRow(2, new Label(""), changePassword);
        form.addRow(3, styledLabel("Sync interval minutes"), syncInterval);
        form.addRow(4, new Label(""), startAtLogin);
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(170);
        ColumnConstraints inputColumn = new ColumnConstraints();
        inputColumn.setHgrow(Priority.ALWAYS);
        form.getColumnConstraints().setAll(labelColumn, inputColumn);
        Button saveSettings = primaryButton("Save settings");
        saveSettings.setOnAction(event -> saveSettings());
        Button gdprButton = secondaryButton("GDPR/Terms");
        gdprButton.setOnAction(event -> showGdprScene());
        Button closeButton = secondaryButton("Close");
        // Close follows the same path as the title-bar X: it hides to the tray when one exists,
        // and shuts down otherwise.
        closeButton.setOnAction(event -> closeWindowRequest());
        HBox buttons = new HBox(10, saveSettings, gdprButton, closeButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        VBox card = new VBox(18, form, buttons, new Separator(), status);
        card.setPadding(new Insets(36, 40, 36, 40));
        card.setMaxWidth(650);
        card.setStyle(cardStyle());
        ScrollPane scroll = new ScrollPane(card);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        StackPane body = new StackPane(scroll);
        body.setPadding(new Insets(BODY_PADDING));
        body.setStyle("-fx-background-color: " + BACKGROUND + ";");
        stage.setScene(themedScene(new VBox(textHeader("SyncSpace", "Settings"), body), 700, 650));
    }

    /**
     * Every screen goes through this method, so each one gets the custom title bar, the drop
     * shadow and the resize grip. The 3-pixel frame padding leaves room for the shadow, and the
     * transparent fill lets the desktop show around it.
     */
    private Scene themedScene(VBox content, double width, double height) {
        VBox shell = new VBox(titleBar(), content);
        VBox.setVgrow(content, Priority.ALWAYS);
        shell.setStyle("-fx-background-color: " + BACKGROUND + ";"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 8, 0.08, 0, 2);");
        StackPane frame = new StackPane(shell, resizeGrip());
        frame.setPadding(new Insets(3));
        // Index 1 is the grip added after the shell. Pinning it to the bottom-right corner puts it
        // over the content's edge.
        StackPane.setAlignment(frame.getChildren().get(1), Pos.BOTTOM_RIGHT);
        Scene scene = new Scene(frame, width, height);
        scene.setFill(Color.TRANSPARENT);
        return scene;
    }

    /**
     * Resizes the undecorated window. The press records the start point and size, and each drag
     * sets the size to the start size plus the cursor's movement. For example, with a start width
     * of 760 and a press at x 1000, dragging to x 940 gives a width of 700, while dragging to x
     * 700 gives 460, which is clamped to 520.
     */
    private Label resizeGrip() {
        Label grip = new Label("\u25E2");
        grip.setCursor(Cursor.SE_RESIZE);
        grip.setMinSize(18, 18);
        grip.setPrefSize(18, 18);
        grip.setAlignment(Pos.CENTER);
        grip.setStyle("-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 13px;"
                + "-fx-text-fill: #9aa0a6;"
                + "-fx-background-color: transparent;");
        grip.setOnMousePressed(event -> {
            resizeStartScreenX = event.getScreenX();
            resizeStartScreenY = event.getScreenY();
            resizeStartWidth = stage.getWidth();
            resizeStartHeight = stage.getHeight();
            // Consuming the press and drag keeps these events from reaching parent handlers while
            // the grip is used.
            event.consume();
        });
        grip.setOnMouseDragged(event -> {
            double width = resizeStartWidth + event.getScreenX() - resizeStartScreenX;
            double height = resizeStartHeight + event.getScreenY() - resizeStartScreenY;
            stage.setWidth(Math.max(stage.getMinWidth(), width));
            stage.setHeight(Math.max(stage.getMinHeight(), height));
            event.consume();
        });
        return grip;
    }

    /**
     * Builds the title bar that replaces the system frame. Dragging it moves the stage so the
     * grabbed point stays under the cursor. For example, a press at scene (100, 10), dragged to
     * screen (600, 300), places the stage at (500, 290).
     */
    private HBox titleBar() {
        ImageView icon = logoView(28);
        Label title = new Label("SyncSpaceDesktop");
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: white;");
        HBox titleArea = new HBox(8, icon, title);
        titleArea.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(titleArea, Priority.ALWAYS);
        Button minimize = windowButton("-");
        // Minimising iconifies the window. It does not hide to the tray.
        minimize.setOnAction(event -> stage.setIconified(true));
        Button close = windowButton("X");
        // The X calls closeWindowRequest, which hides to the tray when one exists, so it does not
        // necessarily end the app.
        close.setOnAction(event -> closeWindowRequest());
        HBox bar = new HBox(titleArea, minimize, close);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6, 8, 6, 12));
        bar.setStyle("-fx-background-color: " + PRIMARY_DARK + ";");
        bar.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            dragOffsetX = event.getSceneX();
            dragOffsetY = event.getSceneY();
        });
        bar.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            stage.setX(event.getScreenX() - dragOffsetX);
            stage.setY(event.getScreenY() - dragOffsetY);
        });
        return bar;
    }

    /**
     * The glyph is a separate Label set as the graphic, so its font and colour are fixed
     * independently of the button's own skin. Hovering only swaps the background between
     * transparent and a light overlay.
     */
    private Button windowButton(String text) {
        Label glyph = new Label(text);
        glyph.setTextFill(Color.WHITE);
        glyph.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 22px; -fx-font-weight: normal; -fx-text-fill: #ffffff;");
        Button button = new Button();
        button.setGraphic(glyph);
        button.setCursor(Cursor.HAND);
        button.setMinSize(44, 36);
        button.setPrefSize(44, 36);
        button.setTextFill(Color.WHITE);
        button.setStyle(windowButtonStyle("transparent"));
        button.setOnMouseEntered(event -> {
            glyph.setTextFill(Color.WHITE);
            button.setTextFill(Color.WHITE);
            button.setStyle(windowButtonStyle("rgba(255,255,255,0.16)"));
        });
        button.setOnMouseExited(event -> {
            glyph.setTextFill(Color.WHITE);
            button.setTextFill(Color.WHITE);
            button.setStyle(windowButtonStyle("transparent"));
        });
        return button;
    }

    private String windowButtonStyle(String background) {
        return "-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 22px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: " + background + ";"
                + "-fx-text-fill: #ffffff;"
                + "-fx-opacity: 1;"
                + "-fx-background-radius: 10px;";
    }


    /**
     * The same gradient header as textHeader, with the 112-pixel logo added above the title.
     */
    private VBox brandHeader(String titleText, String subtitleText) {
        ImageView logo = logoView();
        Label title = new Label(titleText);
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 30px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label subtitle = new Label(subtitleText);
        subtitle.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-text-fill: #e8f0ff;");
        VBox header = new VBox(8, logo, title, subtitle);
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(28, 24, 30, 24));
        header.setStyle("-fx-background-color: linear-gradient(to bottom, " + PRIMARY + ", " + PRIMARY_DARK + ");");
        return header;
    }

    private VBox textHeader(String titleText, String subtitleText) {
        Label title = new Label(titleText);
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 30px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label subtitle = new Label(subtitleText);
        subtitle.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-text-fill: #e8f0ff;");
        VBox header = new VBox(8, title, subtitle);
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(28, 24, 30, 24));
        header.setStyle("-fx-background-color: linear-gradient(to bottom, " + PRIMARY + ", " + PRIMARY_DARK + ");");
        return header;
    }

    /**
     * Builds the large list-style buttons: a 42-pixel circle (radius 21) holding the icon, beside
     * a bold title and a wrapped subtitle. Setting the maximum width to Double.MAX_VALUE lets each
     * button stretch to the width of its VBox, so every button in a card has the same width.
     */
    private Button actionButton(String icon, String title, String subtitle) {
        Label iconLabel = new Label(icon);
        iconLabel.setMinSize(42, 42);
        iconLabel.setAlignment(Pos.CENTER);
        iconLabel.setStyle("-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 20px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: " + PRIMARY + ";"
                + "-fx-text-fill: white;"
                + "-fx-background-radius: 21px;");
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.setWrapText(true);
        subtitleLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 12px; -fx-text-fill: #6b6b6b;");
        VBox copy = new VBox(3, titleLabel, subtitleLabel);
        HBox content = new HBox(14, iconLabel, copy);
        content.setAlignment(Pos.CENTER_LEFT);
        Button button = new Button();
        button.setCursor(Cursor.HAND);
        button.setGraphic(content);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setMinHeight(64);
        button.setStyle("-fx-background-color: white;"
                + "-fx-background-radius: 10px;"
                + "-fx-border-color: #dfe7f3;"
                + "-fx-border-radius: 10px;"
                + "-fx-padding: 10px 14px;"
                + "-fx-cursor: hand;");
        return button;
    }

    /**
     * Disabling alone already stops clicks. The lower opacity and the default cursor make the
     * button look inactive as well.
     */
    private void markUnavailable(Button button) {
        button.setDisable(true);
        button.setOpacity(0.68);
        button.setCursor(Cursor.DEFAULT);
    }

    private Label styledLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        return label;
    }

    private void styleField(TextField field) {
        field.setStyle(fieldStyle());
        field.setMinHeight(44);
    }

    /**
     * Gives a grey look to fields the user should not edit. Taking them out of focus traversal
     * makes Tab skip them.
     */
    private void styleReadOnlyField(TextField field) {
        field.setStyle("-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 15px;"
                + "-fx-background-color: #f1f3f5;"
                + "-fx-text-fill: #666666;"
                + "-fx-border-color: " + BORDER + ";"
                + "-fx-border-radius: 7px;"
                + "-fx-background-radius: 7px;"
                + "-fx-padding: 8px 12px;");
        field.setMinHeight(44);
        field.setFocusTraversable(false);
        field.setCursor(Cursor.DEFAULT);
    }

    private void styleCombo(ComboBox<String> combo) {
        combo.setCursor(Cursor.HAND);
        combo.setStyle("-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 14px;"
                + "-fx-background-color: white;"
                + "-fx-text-fill: " + TEXT + ";"
                + "-fx-border-color: " + BORDER + ";"
                + "-fx-border-radius: 7px;"
                + "-fx-background-radius: 7px;");
        combo.setMinHeight(46);
        combo.setPrefHeight(46);
        combo.setPrefWidth(190);
    }

    private void styleCheckBox(CheckBox checkBox) {
        checkBox.setCursor(Cursor.HAND);
        checkBox.setStyle("-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 14px;"
                + "-fx-text-fill: " + TEXT + ";"
                + "-fx-cursor: hand;");
    }

    /**
     * Shared by the editable fields and by the terms text area, which appends its own font size.
     */
    private String fieldStyle() {
        return "-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 15px;"
                + "-fx-background-color: white;"
                + "-fx-text-fill: " + TEXT + ";"
                + "-fx-border-color: " + BORDER + ";"
                + "-fx-border-radius: 7px;"
                + "-fx-background-radius: 7px;"
                + "-fx-padding: 8px 12px;";
    }

    /**
     * Hovering swaps the background between the two primary shades. The border stays the darker
     * shade in both states.
     */
    private Button primaryButton(String text) {
        Button button = new Button(text);
        button.setCursor(Cursor.HAND);
        button.setMinHeight(46);
        button.setMinWidth(132);
        button.setStyle(primaryButtonStyle(PRIMARY));
        button.setOnMouseEntered(event -> button.setStyle(primaryButtonStyle(PRIMARY_DARK)));
        button.setOnMouseExited(event -> button.setStyle(primaryButtonStyle(PRIMARY)));
        return button;
    }

    private String primaryButtonStyle(String background) {
        return "-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 17px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: " + background + ";"
                + "-fx-text-fill: white;"
                + "-fx-background-radius: 8px;"
                + "-fx-border-color: " + PRIMARY_DARK + ";"
                + "-fx-border-radius: 8px;";
    }

    private Button secondaryButton(String text) {
        Button button = new Button(text);
        styleSecondaryButton(button);
        return button;
    }

    private void styleSecondaryButton(Button button) {
        button.setCursor(Cursor.HAND);
        button.setMinHeight(46);
        button.setMinWidth(118);
        button.setStyle(secondaryButtonStyle("#dcdcdc"));
        button.setOnMouseEntered(event -> button.setStyle(secondaryButtonStyle("#cfd8e6")));
        button.setOnMouseExited(event -> button.setStyle(secondaryButtonStyle("#dcdcdc")));
    }

    private String secondaryButtonStyle(String background) {
        return "-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 16px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: " + background + ";"
                + "-fx-text-fill: " + TEXT + ";"
                + "-fx-background-radius: 8px;"
                + "-fx-border-color: " + BORDER + ";"
                + "-fx-border-radius: 8px;";
    }

    private String cardStyle() {
        return "-fx-background-color: white;"
                + "-fx-background-radius: 12px;"
                + "-fx-border-color: #e1e1e1;"
                + "-fx-border-radius: 12px;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 18, 0, 0, 6);";
    }

    private ImageView logoView() {
        return logoView(112);
    }

    /**
     * The square clip, fitWidth on each side with 10-pixel arcs, rounds the logo's corners. A
     * failure loading the image is logged, and an empty view is returned, so building the scene
     * still succeeds.
     */
    private ImageView logoView(double fitWidth) {
        ImageView view = new ImageView();
        try {
            Image image = appIconImage();
            view.setImage(image);
            view.setFitWidth(fitWidth);
            view.setPreserveRatio(true);
            view.setSmooth(true);
            Rectangle clip = new Rectangle(fitWidth, fitWidth);
            clip.setArcWidth(10);
            clip.setArcHeight(10);
            view.setClip(clip);
        } catch (Exception exception) {
            LOGGER.warn("Could not load SyncSpace logo", exception);
        }
        return view;
    }

    /**
     * Loads the icon from the classpath root on every call. A missing resource makes getResource
     * return null, and the chained call then throws; logoView catches that, but start does not.
     */
    private Image appIconImage() {
        return new Image(SyncSpaceDesktopApp.class.getResource("/bradavex_logo_rounded.png").toExternalForm());
    }

    /**
     * Opens the web front end for registration. The browser is launched from a pool thread, and
     * its outcome reaches the status label through runOnJavaFx. Without desktop support, the
     * address is written into the status label instead.
     */
    private void openCreateAccount() {
        try {
            URI uri = webFrontEndUri();
            if (Desktop.isDesktopSupported()) {
                // As with the sync folder, browse hangs on this thread on Linux, so it runs on a
                // pool thread.
                CompletableFuture.runAsync(() -> {
                    try {
                        Desktop.getDesktop().browse(uri);
                        runOnJavaFx(() -> status.setText("Create account page opened."));
                    } catch (Exception exception) {
                        LOGGER.warn("Could not open create account page", exception);
                        runOnJavaFx(() -> status.setText("Could not open create account page: " + exception.getMessage()));
                    }
                });
            } else {
                status.setText("Open this address to create an account: " + uri);
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not open create account page", exception);
            status.setText("Could not open create account page: " + exception.getMessage());
        }
    }

    /**
     * Pauses or resumes timed sync. Pausing shuts down the scheduler, which cancels pending runs
     * and interrupts a run in progress, and resuming starts a new one that syncs at once. The tray
     * is kept in step, and the settings screen is rebuilt only if the window was already visible,
     * so the hidden tray state is left alone.
     */
    void toggleSync() {
        // Read before the not-signed-in branch, because that branch shows the window and would
        // change this value.
        boolean windowVisible = stage.isShowing();
        if (engine == null) {
            status.setText("Sign in before starting synchronization.");
            showLoginScene();
            showWindow();
            return;
        }
        if (syncPaused) {
            syncPaused = false;
            // startSchedule() with no argument runs a sync immediately and then repeats at the
            // configured interval.
            startSchedule();
            status.setText("Synchronization resumed.");
        } else {
            syncPaused = true;
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
            status.setText("Synchronization paused.");
        }
        if (tray != null) {
            tray.setSyncPaused(syncPaused);
        }
        if (windowVisible) {
            showSettingsScene();
        }
    }

    /**
     * A window close normally only hides the stage, and the app keeps running because implicit
     * exit is off. Without a tray there would be no way to reopen it, so the app shuts down
     * instead.
     */
    private void closeWindowRequest() {
        if (tray != null) {
            stage.hide();
        } else {
            shutdown();
        }
    }

    private void logoutAndShutdown() {
        LOGGER.info("Explicit logout requested");
        try {
            new CredentialVault().delete();
            shutdown();
        } catch (Exception exception) {
            LOGGER.error("Could not remove the saved desktop session during logout", exception);
            status.setText("Could not log out: " + exception.getMessage());
            showWindow();
        }
    }

    /**
     * Index 0 selects English, and any other index selects Romanian. For the document, 0 selects
     * the privacy notice and any other index the terms. The language branch returns before the
     * Romanian line, so each call yields exactly one of the four texts.
     */
    private String getGdprText(int languageIndex, int versionIndex) {
        if (languageIndex == 0) return versionIndex == 0 ? getGdprLegalEnglishText() : getTermsEnglishText();
        return versionIndex == 0 ? getGdprLegalRomanianText() : getTermsRomanianText();
    }

    /**
     * Fixed legal text shown read-only in the terms scene. Its closing sentence refers to the
     * scene's OK button, so the button label and this text should stay in agreement.
     */
    private String getTermsRomanianText() {
        return "TERMENI DE UTILIZARE SYNCSPACE\nACME SOFTWARE S.R.L.\n\n"
                + "1. Acceptare: prin folosirea aplicatiei SyncSpace confirmi ca ai citit si accepti acesti Termeni de Utilizare si informarea GDPR.\n\n"
                + "2. Scopul aplicatiei: SyncSpace este un instrument de sincronizare, administrare si diagnosticare fisiere. Utilizatorul este responsabil pentru alegerea folderelor sincronizate si pentru verificarea rezultatelor.\n\n"
                + "3. Backup: utilizatorul trebuie sa pastreze copii de siguranta ale fisierelor importante. Aplicatia poate crea, modifica, sincroniza, descarca, incarca sau sterge fisiere conform actiunilor utilizatorului si regulilor de sincronizare.\n\n"
                + "4. Fara garantie: aplicatia este furnizata ca atare, fara garantii ca va functiona fara erori, intreruperi, conflicte, pierderi de conectivitate sau incompatibilitati cu sistemul utilizatorului.\n\n"
                + "5. Limitarea raspunderii: in masura permisa de lege, ACME SOFTWARE S.R.L. nu raspunde pentru pierderi de date, fisiere corupte, fisiere sterse, intreruperi de activitate, pierderi de profit, defectiuni ale dispozitivului sau alte prejudicii indirecte rezultate din folosirea aplicatiei.\n\n"
                + "6. Securitate: utilizatorul trebuie sa protejeze dispozitivul, contul, parola si accesul la fisiere. Compania nu raspunde pentru folosirea neautorizata cauzata de lipsa protectiei dispozitivului sau a credentialelor.\n\n"
                + "7. Servicii externe: functionarea poate depinde de internet, servere, sistemul de operare, permisiuni locale si furnizori tehnici. Unele functionalitati pot fi indisponibile temporar.\n\n"
                + "8. Suport si modificari: compania poate actualiza aplicatia, termenii si serviciile. Versiunea aplicabila este cea disponibila in aplicatie sau comunicata de companie.\n\n"
                + "9. Contact: contact@acme-software.example sau adresa oficiala de contact ACME SOFTWARE S.R.L.\n\n"
                + "Prin apasarea butonului OK confirmi ca ai citit si esti de acord cu Termenii de Utilizare si informarea GDPR.";
    }

    private String getGdprLegalRomanianText() {
        return "NOTA DE INFORMARE PRIVIND PRELUCRAREA DATELOR CU CARACTER PERSONAL\nACME SOFTWARE S.R.L.\n\n"
                + "1. Operatorul: ACME SOFTWARE S.R.L. este operatorul datelor prelucrate prin aplicatia SyncSpace si serviciile asociate.\n\n"
                + "2. Scopul informarii: explicam ce date prelucram, in ce scop, pe ce temeiuri, cui le putem divulga, cat timp le pastram si ce drepturi ai conform GDPR.\n\n"
                + "3. Persoane vizate: utilizatori ai aplicatiei, clienti, reprezentanti ai clientilor sau partenerilor, solicitanti de oferte, persoane care contacteaza compania, candidati, angajati, colaboratori, vizitatori ai site-ului si ai sediului.\n\n"
                + "4. Categorii de date: nume, prenume, functie, companie, e-mail, telefon, username, parole sau hash-uri tehnice, token-uri de autentificare, identificatori tehnici, IP, jurnale, informatii despre dispozitiv, fisiere sau foldere sincronizate, setari locale, solicitari de suport, CV-uri si alte date furnizate voluntar.\n\n"
                + "5. Scopuri si temeiuri: autentificare, creare si administrare cont, furnizarea serviciilor, sincronizarea fisierelor, comunicare operationala, suport tehnic, securitate, prevenirea fraudelor, obligatii legale, apararea drepturilor, recrutare si marketing permis. Temeiurile includ contractul, obligatia legala, interesul legitim si consimtamantul.\n\n"
                + "6. Stocare locala si securitate: aplicatia poate salva local configuratii, token-uri, jurnale si informatii tehnice pentru functionare, reluarea sincronizarii si diagnosticare. Utilizatorul trebuie sa protejeze dispozitivul.\n\n"
                + "7. Destinatari: furnizori IT, hosting, suport, contabilitate, juridic, audit, parteneri contractuali, autoritati publice, instante sau alti destinatari cand este necesar sau impus de lege.\n\n"
                + "8. Transferuri internationale: daca datele sunt transferate in afara SEE, folosim garantii adecvate si temei legal conform GDPR.\n\n"
                + "9. Perioada de stocare: pastram datele pe perioada necesara scopului, pe durata relatiei contractuale si ulterior conform obligatiilor legale, termenelor de prescriptie si politicilor interne.\n\n"
                + "10. Refuzul furnizarii datelor: poate face imposibila crearea contului, autentificarea, furnizarea serviciului, sincronizarea, raspunsul la solicitari sau indeplinirea obligatiilor legale.\n\n"
                + "11. Decizii automatizate: nu luam decizii bazate exclusiv pe prelucrare automata cu efecte juridice sau similare semnificative asupra ta.\n\n"
                + "12. Drepturi: acces, rectificare, stergere, restrictionare, opozitie, portabilitate, retragere a consimtamantului si plangere la ANSPDCP. Drepturile nu sunt absolute si fiecare cerere este analizata conform legii.\n\n"
                + "13. Contact: contact@acme-software.example sau adresa oficiala de contact ACME SOFTWARE S.R.L.\n\n"
                + "14. Modificari: informarea poate fi actualizata periodic. Versiunea aplicabila este cea disponibila in aplicatie sau comunicata de companie.\n\n"
                + "Prin apasarea butonului OK confirmi ca ai citit si inteles aceasta informare.";
    }

    /**
     * The English counterpart of the Romanian terms, selected by language index 0 and document
     * index 1.
     */
    private String getTermsEnglishText() {
        return "SYNCSPACE TERMS OF USE\nACME SOFTWARE S.R.L.\n\n"
                + "1. Acceptance: by using SyncSpace, you confirm that you have read and agree to these Terms of Use and the GDPR notice.\n\n"
                + "2. Purpose of the application: SyncSpace is a file synchronization, management and diagnostic tool. You are responsible for choosing synchronized folders and checking synchronization results.\n\n"
                + "3. Backups: you must keep backup copies of important files. The application may create, modify, synchronize, download, upload or delete files according to your actions and synchronization rules.\n\n"
                + "4. No warranty: the application is provided as is, without warranties that it will run without errors, interruptions, conflicts, connectivity loss or incompatibilities with your system.\n\n"
                + "5. Limitation of liability: to the extent permitted by law, ACME SOFTWARE S.R.L. is not liable for data loss, corrupted files, deleted files, business interruption, loss of profit, device issues or other indirect damages resulting from use of the application.\n\n"
                + "6. Security: you must protect your device, account, password and file access. The company is not liable for unauthorized use caused by insufficient protection of the device or credentials.\n\n"
                + "7. External services: operation may depend on internet access, servers, the operating system, local permissions and technical providers. Some features may be temporarily unavailable.\n\n"
                + "8. Support and changes: the company may update the application, terms and services. The applicable version is the version available in the application or communicated by the company.\n\n"
                + "9. Contact: contact@acme-software.example or the official contact address of ACME SOFTWARE S.R.L.\n\n"
                + "By pressing OK, you confirm that you have read and agree to the Terms of Use and GDPR notice.";
    }

    private String getGdprLegalEnglishText() {
        return "GENERAL INFORMATION NOTICE ON PERSONAL DATA PROCESSING\nACME SOFTWARE S.R.L.\n\n"
                + "1. Controller: ACME SOFTWARE S.R.L. is the controller of personal data processed through the SyncSpace application and related services.\n\n"
                + "2. Purpose: this notice explains what data we process, for what purposes, on what legal grounds, to whom we may disclose it, how long we keep it and what rights you have under GDPR.\n\n"
                + "3. Data subjects: application users, clients, client or partner representatives, offer applicants, persons contacting the company, candidates, employees, collaborators, website visitors and office visitors.\n\n"
                + "4. Data categories: name, surname, position, company, email, phone, username, passwords or technical hashes, authentication tokens, technical identifiers, IP, logs, device information, synchronized files or folders, local settings, support requests, CVs and other voluntarily provided data.\n\n"
                + "5. Purposes and legal bases: authentication, account creation and management, service provision, file synchronization, operational communication, technical support, security, fraud prevention, legal obligations, protection of rights, recruitment and permitted marketing. Legal bases include contract, legal obligation, legitimate interest and consent.\n\n"
                + "6. Local storage and security: the application may locally store configurations, tokens, logs and technical information for operation, synchronization recovery and diagnostics. The user should protect the device.\n\n"
                + "7. Recipients: IT providers, hosting, support, accounting, legal, audit, contractual partners, public authorities, courts or other recipients when necessary or required by law.\n\n"
                + "8. International transfers: where data is transferred outside the EEA, we use appropriate safeguards and a valid legal basis under GDPR.\n\n"
                + "9. Retention: we keep data for the period necessary for the purpose, during the contractual relationship and afterwards according to legal obligations, limitation periods and internal policies.\n\n"
                + "10. Refusal: refusal may make account creation, authentication, service provision, synchronization, responses to requests or legal compliance impossible.\n\n"
                + "11. Automated decisions: we do not make decisions based solely on automated processing that produce legal or similarly significant effects.\n\n"
                + "12. Rights: access, rectification, erasure, restriction, objection, portability, withdrawal of consent and complaint to the Romanian data protection authority. Rights are assessed according to law.\n\n"
                + "13. Contact: contact@acme-software.example or the official contact address of ACME SOFTWARE S.R.L.\n\n"
                + "14. Changes: this notice may be updated periodically. The applicable version is available in the application or communicated by the company.\n\n"
                + "By pressing OK, you confirm that you have read and understood this notice.";
    }

    /**
     * When install() reports failure, the tray is set back to null. Every later tray call is
     * guarded by a null check, and closing the window then exits instead of hiding.
     */
    private void installTray() {
        tray = new DesktopTray(new SyncSpaceDesktopTrayActions(this));
        if (!tray.install()) {
            tray = null;
            status.setText("System tray is not supported on this computer.");
            LOGGER.warn("System tray is not supported on this computer");
        } else {
            LOGGER.info("System tray installed");
        }
    }

    /**
     * Runs a password sign-in in steps. It validates the fields and saves the current form as
     * config on the JavaFX thread, then performs the network login on a pool thread. Finally it
     * returns to the JavaFX thread to close the progress popup and dispatch to the success or
     * failure handler.
     */
    private void signIn() {
        String username = user.getText().trim();
        LOGGER.info("Sign-in requested for user {}", username);
        // A blank username or password gets the same message as rejected credentials, and no
        // request is sent.
        if (username.isBlank() || password.getText().isBlank()) {
            status.setText("Invalid email or password.");
            return;
        }
        // The password is read here on the JavaFX thread, because the background task must not
        // touch UI controls.
        String passwordValue = password.getText();
        final AppConfig loginConfig;
        try {
            // The config is saved before any network call, so the server, folder and username in
            // the form are kept even if the login then fails.
            config = currentConfig();
            config.save();
            applyStartAtLoginPreference(false);
            // A final copy for the lambda, because the config field can change before the
            // background task reads it.
            loginConfig = config;
        } catch (Exception exception) {
            LOGGER.error("Sign-in failed for user {}", username, exception);
            status.setText(loginErrorMessage(exception));
            if (tray != null) {
                tray.setConnected(false);
            }
            return;
        }
        Stage progressPopup = showLoginProgressDialog();
        // supplyAsync runs on the common pool. A failure reaches whenComplete wrapped in a
        // CompletionException, which findClientException later unwraps.
        CompletableFuture.supplyAsync(() -> performLogin(loginConfig, username, passwordValue))
                .whenComplete((result, failure) -> Platform.runLater(() -> {
                    progressPopup.close();
                    if (failure != null) {
                        handleLoginFailure(username, failure);
                    } else {
                        handleLoginSuccess(username, result);
                    }
                }));
    }

    /**
     * Runs off the JavaFX thread. The vault is written only after login returns, so a failed login
     * stores nothing. The engine's two callbacks wrap their updates in Platform.runLater because
     * the engine reports from its own threads.
     */
    private LoginResult performLogin(AppConfig loginConfig, String username, String passwordValue) {
        SyncFolderBranding.apply(loginConfig.syncFolder());
        DriveApi loginApi = new ClientDriveApi(loginConfig.serverUrl(), loginConfig.appContext(), DESKTOP_VERSION);
        LoginResponse loginResponse = loginApi.login(username, passwordValue);
        new CredentialVault().save(username, loginResponse);
        SyncEngine loginEngine = new SyncEngine(loginApi, loginConfig.syncFolder(), message -> Platform.runLater(() -> updateSyncStatus(message)), message -> Platform.runLater(() -> addSyncMessage(message)), loginResponse);
        return new LoginResult(loginConfig, loginApi, loginEngine);
    }

    /**
     * Tries to resume a stored session without a password. It does nothing when the vault is
     * empty, or when the config names a different user. The comparison ignores case, so a config
     * user "Admin" matches a stored "admin", and a blank config username accepts any stored
     * session.
     */
    private void attemptSilentLogin() {
        CredentialVault.StoredSession session = new CredentialVault().load().orElse(null);
        if (session == null) return;
        if (config.username() != null && !config.username().isBlank() && !config.username().equalsIgnoreCase(session.username())) return;
        // The stored username is written into the login field, so a failed restore leaves it
        // filled for a manual sign-in.
        user.setText(session.username());
        status.setText("Restoring session...");
        Stage progressPopup = showLoginProgressDialog();
        AppConfig loginConfig = config;
        CompletableFuture.supplyAsync(() -> restoreStoredSession(loginConfig, session))
                .whenComplete((result, exception) -> Platform.runLater(() -> {
                    progressPopup.close();
                    // On failure the stored session stays in the vault. Only the status text and
                    // the tray report that a manual sign-in is needed.
                    if (exception != null) {
                        LOGGER.warn("Silent login failed for user {}", session.username(), exception);
                        status.setText("Saved session expired. Please sign in.");
                        if (tray != null) {
                            tray.setConnected(false);
                        }
                    } else {
                        handleLoginSuccess(session.username(), result);
                    }
                }));
    }

    /**
     * Rebuilds the client from the stored login response instead of a password. It then makes a
     * folder request, and if that call throws, the future completes exceptionally and the caller
     * reports an expired session.
     */
    private LoginResult restoreStoredSession(AppConfig loginConfig, CredentialVault.StoredSession session) {
        DriveApi restoredApi = new ClientDriveApi(loginConfig.serverUrl(), loginConfig.appContext(), DESKTOP_VERSION);
        LoginResponse loginResponse = session.toLoginResponse();
        restoredApi.restoreSession(loginResponse);
        restoredApi.folders();
        SyncEngine restoredEngine = new SyncEngine(restoredApi, loginConfig.syncFolder(), message -> Platform.runLater(() -> updateSyncStatus(message)), message -> Platform.runLater(() -> addSyncMessage(message)), loginResponse);
        return new LoginResult(loginConfig, restoredApi, restoredEngine);
    }

    /**
     * Runs on the JavaFX thread and installs the results built in the background. The engine and
     * config must be assigned before startSchedule, because the schedule captures engine::sync and
     * reads the interval from config. With a tray, the window then hides to the tray; without one,
     * the settings screen is shown.
     */
    private void handleLoginSuccess(String username, LoginResult result) {
        config = result.config();
        api = result.api();
        engine = result.engine();
        syncButton.setDisable(false);
        // The first sync starts immediately, and later runs follow at the configured interval.
        startSchedule();
        // Checked on every login, so a later login without the permission stops a worker left over
        // from an earlier one.
        whatsappAgentAllowed = api.hasPermission(WHATSAPP_AGENT_PERMISSION);
        if (whatsappAgentAllowed) {
            startWhatsappWorker();
        } else {
            stopWhatsappWorker();
            LOGGER.info("WhatsApp campaign agent not started: permission {} is not granted", WHATSAPP_AGENT_PERMISSION);
        }
        // A fresh login always begins unpaused, matching the schedule just started.
        syncPaused = false;
        status.setText("Connected");
        // The password is cleared once login succeeds, so it does not stay in the field.
        password.clear();
        LOGGER.info("Sign-in succeeded for user {}", username);
        if (tray != null) {
            tray.setConnected(true);
            tray.setSyncPaused(false);
            tray.setSyncStatus("Waiting for synchronization");
            stage.hide();
        } else {
            showSettingsScene();
        }
    }

    /**
     * Any previous worker is closed first, so a second login never leaves two running at once. Its
     * status messages are moved onto the JavaFX thread before they reach the label.
     */
    private void startWhatsappWorker() {
        if (whatsappWorker != null) {
            whatsappWorker.close();
        }
        whatsappWorker = new WhatsappCampaignWorker(api, whatsappAgentId(), message -> Platform.runLater(() -> status.setText(message)));
        whatsappWorker.start();
        LOGGER.info("WhatsApp campaign agent started: agentId={}", whatsappAgentId());
    }

    private void stopWhatsappWorker() {
        if (whatsappWorker != null) {
            whatsappWorker.close();
            whatsappWorker = null;
        }
    }

    /**
     * Builds the agent id from the COMPUTERNAME environment variable and the OS user name. For
     * example, machine "OFFICE-PC" and user "user" give "OFFICE-PC:user". Without that variable
     * the id becomes "desktop:user", and a missing user.name gives "user".
     */
    private String whatsappAgentId() {
        String computerName = System.getenv("COMPUTERNAME");
        String device = computerName == null || computerName.isBlank() ? "desktop" : computerName.trim();
        String username = System.getProperty("user.name", "user");
        return device + ":" + username;
    }

    private void openWhatsappWeb() {
        try {
            Desktop.getDesktop().browse(URI.create("https://web.whatsapp.com"));
            status.setText("WhatsApp Web opened. Keep Chrome maximized and logged in.");
        } catch (Exception exception) {
            LOGGER.warn("Could not open WhatsApp Web", exception);
            status.setText("Could not open WhatsApp Web: " + exception.getMessage());
        }
    }

    /**
     * An HTTP 426 anywhere in the cause chain means the server refuses this client version. In
     * that case an upgrade dialog opens with whatever download link appears in the error message.
     * Any other failure is turned into a short status message.
     */
    private void handleLoginFailure(String username, Throwable exception) {
        LOGGER.error("Sign-in failed for user {}", username, exception);
        SyncSpaceClientException apiException = findClientException(exception);
        if (apiException != null && apiException.getStatusCode() == 426) {
            status.setText("Desktop version is not supported anymore.");
            showVersionDialog(
                    "Upgrade required",
                    "Current version " + DESKTOP_VERSION + " is not supported anymore. Please upgrade to latest version.",
                    true,
                    extractDownloadUrl(apiException));
        } else {
            status.setText(loginErrorMessage(exception));
        }
        if (tray != null) {
            tray.setConnected(false);
        }
    }

    /**
     * The engine is copied into a local variable so the check and the call use the same instance.
     * The window is shown through runOnJavaFx because this method may be called from a thread
     * other than the JavaFX thread. The sync itself runs on the common pool, not on the
     * scheduler's thread.
     */
    void syncNow() {
        SyncEngine currentEngine = engine;
        if (currentEngine == null) {
            runOnJavaFx(() -> {
                showWindow();
                status.setText("Sign in before starting synchronization.");
            });
            return;
        }
        LOGGER.info("Manual synchronization requested");
        CompletableFuture.runAsync(currentEngine::sync);
    }

    /**
     * Asks the server for its current desktop version with a new client that needs no login. The
     * answer is handled back on the JavaFX thread.
     */
    void checkVersion() {
        status.setText("Checking desktop version...");
        AppConfig current = currentConfig();
        CompletableFuture.supplyAsync(() -> new ClientDriveApi(current.serverUrl(), current.appContext(), DESKTOP_VERSION).desktopVersion())
                .whenComplete((response, exception) -> Platform.runLater(() -> handleVersionCheckResult(response, exception)));
    }

    /**
     * Handles four outcomes. A failed call and a null or blank version both open the error dialog.
     * A newer remote version offers a download, and an equal or older one reports up to date. For
     * example, "0.2.0" against "0.1.0" has equal first parts, then 2 > 1, so an update is offered.
     */
    private void handleVersionCheckResult(DesktopVersionResponse response, Throwable exception) {
        if (exception != null) {
            LOGGER.warn("Desktop version check failed", exception);
            showVersionDialog("Version check failed", "Error occurred while checking the desktop version. Please contact admin.", false, null);
            return;
        }
        String remoteVersion = response == null ? null : response.version;
        if (remoteVersion == null || remoteVersion.isBlank()) {
            showVersionDialog("Version check failed", "Error occurred while checking the desktop version. Please contact admin.", false, null);
        } else if (compareVersions(remoteVersion, DESKTOP_VERSION) > 0) {
            showVersionDialog("New version available", "Installed version: " + DESKTOP_VERSION + "\nAvailable version: " + remoteVersion, true, response.downloadUrl);
        } else {
            showVersionDialog("Version up to date", "Version " + DESKTOP_VERSION + " is up to date.", false, null);
        }
    }

    /**
     * Engine status goes both to the label and to the tray tooltip or status, so the two stay in
     * step.
     */
    private void updateSyncStatus(String message) {
        status.setText(message);
        if (tray != null) {
            tray.setSyncStatus(message);
        }
    }

    /**
     * Individual sync messages go only to the tray. Without a tray they are dropped.
     */
    private void addSyncMessage(String message) {
        if (tray != null) {
            tray.addMessage(message);
        }
    }

    /**
     * Status codes 400, 401 and 403 are all shown as bad credentials. Every other failure,
     * including network errors with no client exception, gets the generic message.
     */
    private String loginErrorMessage(Throwable exception) {
        SyncSpaceClientException apiException = findClientException(exception);
        if (apiException != null && (apiException.getStatusCode() == 400 || apiException.getStatusCode() == 401 || apiException.getStatusCode() == 403)) {
            return "Invalid email or password.";
        }
        return "Error occurred. Please contact admin.";
    }

    private String extractDownloadUrl(Throwable exception) {
        String message = exception == null ? "" : String.valueOf(exception.getMessage());
        Matcher matcher = Pattern.compile("https?://[^\\s\\\"'}]+").matcher(message);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Walks the cause chain from the given throwable, so a CompletionException wrapping the client
     * exception is still recognised.
     */
    private SyncSpaceClientException findClientException(Throwable exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SyncSpaceClientException clientException) {
                return clientException;
            }
        }
        return null;
    }

    /**
     * Compares dotted versions numerically, part by part, and treats missing parts as 0. So "1.2"
     * equals "1.2.0", and "1.10" is greater than "1.9" because 10 > 9.
     */
    private int compareVersions(String left, String right) {
        int[] leftParts = versionParts(left);
        int[] rightParts = versionParts(right);
        int max = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < max; i++) {
            int leftPart = i < leftParts.length ? leftParts[i] : 0;
            int rightPart = i < rightParts.length ? rightParts[i] : 0;
            if (leftPart != rightPart) return Integer.compare(leftPart, rightPart);
        }
        return 0;
    }

    private int[] versionParts(String version) {
        // Drops everything from the first character that is not a digit or a dot. "1.2.3-beta"
        // becomes "1.2.3", while "v1.2" becomes empty and is then read as [0].
        String cleaned = version == null ? "" : version.trim().replaceFirst("[^0-9.].*$", "");
        if (cleaned.isBlank()) return new int[] {0};
        // Empty pieces, as in "1..2", fail to parse and become 0. Trailing empty pieces are
        // removed by split, so "1.2." gives [1, 2]. A piece too large for an int also becomes 0.
        String[] parts = cleaned.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                result[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ignored) {
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * Shows a non-blocking spinner and returns it so the caller can close it when the background
     * work ends. The popup is modal only to the main window while that window is visible. During a
     * silent login with the window hidden in the tray, it blocks the whole application instead.
     */
    private Stage showLoginProgressDialog() {
        Stage popup = new Stage(StageStyle.TRANSPARENT);
        if (stage.isShowing()) {
            popup.initOwner(stage);
            popup.initModality(Modality.WINDOW_MODAL);
        } else {
            popup.initModality(Modality.APPLICATION_MODAL);
        }
        popup.setResizable(false);
        popup.setTitle("Signing in");
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(48, 48);
        Label title = new Label("Signing in...");
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        Label copy = new Label("Please wait while SyncSpace connects to the server.");
        copy.setWrapText(true);
        copy.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: #5f6368;");
        VBox text = new VBox(6, title, copy);
        HBox content = new HBox(16, spinner, text);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(24));
        content.setStyle("-fx-background-color: white;"
                + "-fx-background-radius: 12px;"
                + "-fx-border-color: #dfe7f3;"
                + "-fx-border-radius: 12px;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 18, 0.08, 0, 6);");
        StackPane root = new StackPane(content);
        root.setPadding(new Insets(8));
        Scene scene = new Scene(root, 430, 150);
        scene.setFill(Color.TRANSPARENT);
        popup.setScene(scene);
        popup.show();
        return popup;
    }

    private void chooseSyncFolder() {
        chooseSyncFolder(true);
    }

    private void chooseSyncFolder(boolean refreshConnectedScene) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select SyncSpaceDesktop sync folder");
        try {
            Path configured = Path.of(folder.getText().trim());
            if (configured.toFile().isDirectory()) chooser.setInitialDirectory(configured.toFile());
        } catch (Exception ignored) {
        }
        File selected = chooser.showDialog(stage.isShowing() ? stage : null);
        if (selected != null) {
            folder.setText(selected.getAbsolutePath());
            config = currentConfig();
            config.save();
            status.setText("Sync folder updated. Sign in again to restart synchronization for this folder.");
            LOGGER.info("Sync folder changed to {}", selected.getAbsolutePath());
            if (engine != null) {
                status.setText("Sync folder updated.");
                syncNow();
                if (refreshConnectedScene) showSettingsScene();
            }
        }
    }

    /**
     * Uses the same modality rule as the progress popup, but blocks in showAndWait until the user
     * closes it. The two-element array holds the drag offsets, because the lambdas cannot assign
     * to local variables. "Get new version" closes the popup before opening the link.
     */
    private void showVersionDialog(String titleText, String message, boolean updateAvailable, String downloadUrl) {
        Stage popup = new Stage(StageStyle.TRANSPARENT);
        if (stage.isShowing()) {
            popup.initOwner(stage);
            popup.initModality(Modality.WINDOW_MODAL);
        } else {
            popup.initModality(Modality.APPLICATION_MODAL);
        }
        popup.setResizable(false);
        popup.setTitle(titleText);
        Label title = new Label(titleText);
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: white;");
        Button close = windowButton("X");
        close.setOnAction(event -> popup.close());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(12, title, spacer, close);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(8, 10, 8, 16));
        header.setStyle("-fx-background-color: " + PRIMARY_DARK + ";-fx-background-radius: 12px 12px 0 0;");
        double[] popupDragOffset = new double[2];
        header.setOnMousePressed(event -> {
            popupDragOffset[0] = event.getSceneX();
            popupDragOffset[1] = event.getSceneY();
        });
        header.setOnMouseDragged(event -> {
            popup.setX(event.getScreenX() - popupDragOffset[0]);
            popup.setY(event.getScreenY() - popupDragOffset[1]);
        });
        Label copy = new Label(message);
        copy.setWrapText(true);
        copy.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 14px; -fx-text-fill: #5f6368;");
        Button ok = secondaryButton("OK");
        ok.setOnAction(event -> popup.close());
        HBox actions;
        if (updateAvailable) {
            Button getNewVersion = primaryButton("Get new version");
            getNewVersion.setMinWidth(170);
            getNewVersion.setOnAction(event -> {
                popup.close();
                openVersionDownload(downloadUrl);
            });
            actions = new HBox(10, ok, getNewVersion);
        } else {
            actions = new HBox(10, ok);
        }
        actions.setAlignment(Pos.CENTER_RIGHT);
        VBox content = new VBox(16, copy, actions);
        content.setPadding(new Insets(22, 24, 24, 24));
        content.setStyle("-fx-background-color: white;-fx-background-radius: 0 0 12px 12px;");
        VBox card = new VBox(header, content);
        card.setPrefWidth(460);
        card.setStyle("-fx-background-color: white;"
                + "-fx-background-radius: 12px;"
                + "-fx-border-color: #dfe7f3;"
                + "-fx-border-radius: 12px;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 18, 0.08, 0, 6);");
        StackPane root = new StackPane(card);
        root.setPadding(new Insets(8));
        Scene scene = new Scene(root, 480, 230);
        scene.setFill(Color.TRANSPARENT);
        popup.setScene(scene);
        popup.showAndWait();
    }

    /**
     * A null or blank link falls back to the web front end's address. A malformed link makes
     * URI.create throw, and the outer catch reports that. The browser is opened from a pool
     * thread.
     */
    private void openVersionDownload(String downloadUrl) {
        try {
            URI uri = downloadUrl == null || downloadUrl.isBlank() ? webFrontEndUri() : URI.create(downloadUrl.trim());
            // Off the JavaFX thread, where browse hangs on Linux.
            if (Desktop.isDesktopSupported()) CompletableFuture.runAsync(() -> {
                try {
                    Desktop.getDesktop().browse(uri);
                } catch (Exception exception) {
                    LOGGER.warn("Could not open desktop download link", exception);
                    runOnJavaFx(() -> status.setText("Could not open download link."));
                }
            });
        } catch (Exception exception) {
            LOGGER.warn("Could not open desktop download link", exception);
            status.setText("Could not open download link.");
        }
    }

    /**
     * Builds the folder popup with the same chrome and modality rules as the version dialog. Only
     * "Go to folder" is active; the change button is shown disabled next to it.
     */
    private void showFolderActionDialog() {
        Stage popup = new Stage(StageStyle.TRANSPARENT);
        if (stage.isShowing()) {
            popup.initOwner(stage);
            popup.initModality(Modality.WINDOW_MODAL);
        } else {
            popup.initModality(Modality.APPLICATION_MODAL);
        }
        popup.setResizable(false);
        popup.setTitle("Folder");
        Label title = new Label("Folder");
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: white;");
        Button close = windowButton("X");
        close.setOnAction(event -> popup.close());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(12, title, spacer, close);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(8, 10, 8, 16));
        header.setStyle("-fx-background-color: " + PRIMARY_DARK + ";-fx-background-radius: 12px 12px 0 0;");
        double[] popupDragOffset = new double[2];
        header.setOnMousePressed(event -> {
            popupDragOffset[0] = event.getSceneX();
            popupDragOffset[1] = event.getSceneY();
        });
        header.setOnMouseDragged(event -> {
            popup.setX(event.getScreenX() - popupDragOffset[0]);
            popup.setY(event.getScreenY() - popupDragOffset[1]);
        });
        Label question = new Label("What do you want to do?");
        question.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        Label copy = new Label("Open the current synchronized folder. Changing the sync folder is disabled.");
        copy.setWrapText(true);
        copy.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: #5f6368;");
        Button goToFolder = primaryButton("Go to folder");
        goToFolder.setMinWidth(150);
        goToFolder.setOnAction(event -> {
            popup.close();
            openLocalSyncFolder();
        });
        Button changeFolder = secondaryButton("Change sync folder");
        changeFolder.setMinWidth(190);
        markUnavailable(changeFolder);
        HBox actions = new HBox(10, changeFolder, goToFolder);
        actions.setAlignment(Pos.CENTER_RIGHT);
        VBox content = new VBox(14, question, copy, actions);
        content.setPadding(new Insets(22, 24, 24, 24));
        content.setStyle("-fx-background-color: white;-fx-background-radius: 0 0 12px 12px;");
        VBox card = new VBox(header, content);
        card.setMaxWidth(460);
        card.setPrefWidth(460);
        card.setStyle("-fx-background-color: white;"
                + "-fx-background-radius: 12px;"
                + "-fx-border-color: #dfe7f3;"
                + "-fx-border-radius: 12px;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 18, 0.08, 0, 6);");
        StackPane root = new StackPane(card);
        root.setPadding(new Insets(8));
        Scene scene = new Scene(root, 480, 230);
        scene.setFill(Color.TRANSPARENT);
        popup.setScene(scene);
        popup.showAndWait();
    }

    /**
     * Uses the sync folder from the loaded config, or from the form when no config exists yet.
     * Desktop support is checked before anything is launched.
     */
    private void openLocalSyncFolder() {
        try {
            Path syncFolder = config == null ? currentConfig().syncFolder() : config.syncFolder();
            if (Desktop.isDesktopSupported()) {
                // On Linux, Desktop calls into the GTK that JavaFX runs on this thread and hangs
                // here, so the folder is opened from a pool thread. Without desktop support, the
                // path is not opened, and only the status text reports it.
                CompletableFuture.runAsync(() -> {
                    try {
                        Desktop.getDesktop().open(syncFolder.toFile());
                        runOnJavaFx(() -> status.setText("Opened sync folder."));
                    } catch (Exception exception) {
                        LOGGER.warn("Could not open sync folder", exception);
                        runOnJavaFx(() -> status.setText("Could not open sync folder: " + exception.getMessage()));
                    }
                });
            } else {
                status.setText("Desktop folder opening is not supported on this computer.");
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not open sync folder", exception);
            status.setText("Could not open sync folder: " + exception.getMessage());
        }
    }

    /**
     * Parses the chosen minutes and converts them to seconds, for example "15" to 900. It then
     * saves a new config that keeps every other field and takes the start-at-login box from the
     * form. A signed-in, unpaused session is rescheduled; while paused, the new interval takes
     * effect on resume. Any failure, including no selection, is reported in the status label.
     */
    private void saveSettings() {
        try {
            String selected = syncInterval.getSelectionModel().getSelectedItem();
            if (selected == null || selected.isBlank()) {
                throw new IllegalArgumentException("Select a sync interval.");
            }
            int minutes = Integer.parseInt(selected);
            int seconds = minutes * 60;
            AppConfig base = currentConfig();
            // The ten constructor arguments must keep AppConfig's order. The duplicate-scan
            // statistics come from base, so they are taken from the saved file, not from memory.
            config = new AppConfig(base.serverUrl(), base.appContext(), base.syncFolder(), seconds, base.username(), base.gdprAccepted(), startAtLogin.isSelected(), base.duplicateScanDate(), base.duplicateScanCount(), base.duplicateScanTotalCount());
            config.save();
            // Passing false delays the first run by one full interval, for example 900 seconds,
            // instead of syncing right after a save.
            if (engine != null && !syncPaused) startSchedule(false);
            // Applied after the config field holds the new choice, because
            // applyStartAtLoginPreference reads it from there. Its message is appended to the
            // saved confirmation.
            StartupManager.StartupResult startupResult = applyStartAtLoginPreference(false);
            String message = "Settings saved. Sync interval: " + minutes + " minutes.";
            if (startupResult != null && !startupResult.message().isBlank()) {
                message = message + " " + startupResult.message();
            }
            status.setText(message);
        } catch (Exception exception) {
            status.setText("Could not save settings: " + exception.getMessage());
        }
    }

    // Duplicate-scan statistics are always taken from the saved file, the rest from the in-memory config and the form.
    private AppConfig currentConfig() {
        // When no config is loaded yet, the file is read twice: once as the base and once for the
        // scan statistics.
        AppConfig base = config == null ? AppConfig.load() : config;
        AppConfig saved = AppConfig.load();
        // The folder and username come from the form fields. A blank folder field gives an empty
        // Path, and the other settings come from base.
        return new AppConfig(base.serverUrl(), base.appContext(), Path.of(folder.getText().trim()), base.syncIntervalSeconds(), user.getText().trim(), base.gdprAccepted(), base.startAtLogin(), saved.duplicateScanDate(), saved.duplicateScanCount(), saved.duplicateScanTotalCount());
    }

    /**
     * Returns null when no config is loaded, which saveSettings checks for. Each call pushes the
     * current choice to StartupManager and logs its message.
     */
    private StartupManager.StartupResult applyStartAtLoginPreference(boolean showStatus) {
        if (config == null) return null;
        StartupManager.StartupResult result = StartupManager.apply(config.startAtLogin());
        LOGGER.info("Start at login setting: {}", result.message());
        if (showStatus && result.message() != null && !result.message().isBlank()) status.setText(result.message());
        return result;
    }

    private void populateFields(AppConfig value) {
        user.setText(value.username());
        folder.setText(value.syncFolder().toString());
    }

    URI webApplicationUri() {
        AppConfig baseConfig = config == null ? AppConfig.load() : config;
        String base = baseConfig.serverUrl().trim().replaceAll("/+$", "");
        String appContext = baseConfig.appContext().trim().replaceAll("^/+|/+$", "");
        return URI.create(appContext.isBlank() ? base + "/" : base + "/" + appContext + "/");
    }

    URI webFrontEndUri() {
        AppConfig baseConfig = config == null ? AppConfig.load() : config;
        String base = baseConfig.serverUrl().trim().replaceAll("/+$", "");
        String appContext = "sync-space";
        return URI.create(appContext.isBlank() ? base + "/" : base + "/" + appContext + "/");
    }

    private void startSchedule() {
        startSchedule(true);
    }

    /**
     * Replaces any existing scheduler with a new one whose single thread is a daemon named
     * drive-sync, so it never keeps the JVM alive. A fixed delay counts from the end of each run.
     * For example, with a 300-second interval and a 40-second sync, runs start at 0, 340 and 680.
     * The engine and config must be set before this call.
     */
    private void startSchedule(boolean runImmediately) {
        if (scheduler != null) scheduler.shutdownNow();
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "drive-sync");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(engine::sync, runImmediately ? 0 : config.syncIntervalSeconds(), config.syncIntervalSeconds(), TimeUnit.SECONDS);
    }

    /**
     * The password field gets focus because the username is usually already filled from config or
     * a stored session.
     */
    void showSignInView() {
        showLoginScene();
        showWindow();
        password.requestFocus();
    }

    /**
     * Entry points like this one fall back to the sign-in view while no engine exists, so a closed
     * session always leads back to login.
     */
    void showSettingsView() {
        if (engine == null) {
            showSignInView();
            return;
        }
        showSettingsScene();
        showWindow();
    }

    void showDuplicateScannerView() {
        if (engine == null) {
            showSignInView();
            return;
        }
        showDuplicateScannerScene();
        showWindow();
    }

    /**
     * Reopens the window on the screen that fits the state: sign-in before login, settings after
     * it.
     */
    void openFromTray() {
        if (engine == null) {
            showSignInView();
        } else {
            showSettingsView();
        }
    }

    /**
     * The folder popup is offered only when signed in; otherwise the sign-in view opens.
     */
    void showFolderSelector() {
        if (engine == null) {
            showSignInView();
            return;
        }
        showFolderActionDialog();
    }

    /**
     * A hidden window needs show, and a window behind others needs toFront and requestFocus, so
     * all three are called.
     */
    void showWindow() {
        stage.show();
        stage.toFront();
        stage.requestFocus();
    }

    /**
     * Stops the background work before exiting: the scheduler, the campaign worker and the tray,
     * then the lock. Platform.exit then makes JavaFX call stop, which repeats the same steps. The
     * null checks, and the worker being set to null here, keep that second pass harmless.
     */
    void shutdown() {
        LOGGER.info("Application shutdown requested");
        if (scheduler != null) scheduler.shutdownNow();
        if (whatsappWorker != null) {
            whatsappWorker.close();
            whatsappWorker = null;
        }
        if (tray != null) tray.close();
        releaseInstanceLock();
        Platform.exit();
    }

    /**
     * Runs the action at once on the JavaFX thread and queues it otherwise. This lets callbacks
     * from pool threads update UI controls.
     */
    void runOnJavaFx(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * Called by JavaFX whenever the application exits, including the "already running" path, where
     * only the lock channel is open and the release method closes it.
     */
    @Override
    public void stop() {
        if (scheduler != null) scheduler.shutdownNow();
        if (whatsappWorker != null) {
            whatsappWorker.close();
            whatsappWorker = null;
        }
        if (tray != null) tray.close();
        releaseInstanceLock();
    }

    /**
     * launch creates the application instance and calls start on the JavaFX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Carries the client, engine and config built on a pool thread back to the JavaFX thread,
     * where handleLoginSuccess assigns them to the fields.
     */
    private record LoginResult(AppConfig config, DriveApi api, SyncEngine engine) {
    }
}
