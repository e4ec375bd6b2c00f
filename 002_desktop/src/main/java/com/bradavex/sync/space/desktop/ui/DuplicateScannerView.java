/*
 * Builds a screen where the user picks a folder, chooses a scan mode and runs a duplicate scan on
 * a background thread, then lists the groups it finds in a table. startScan checks the path and
 * spends one unit of a daily and a lifetime quota kept in AppConfig. It then hands a Task to a
 * daemon thread that calls DuplicateScanService.scan with a message callback and a cancellation
 * check. The task's handlers, which JavaFX runs on the application thread, fill the table and
 * summary or report cancellation or failure, and each one ends by re-enabling the scan controls.
 * Selecting a table row writes that group's paths into the text area below it.
 */
package com.bradavex.sync.space.desktop.ui;

import com.bradavex.sync.space.desktop.config.AppConfig;
import com.bradavex.sync.space.desktop.duplicates.DuplicateGroup;
import com.bradavex.sync.space.desktop.duplicates.DuplicateScanMode;
import com.bradavex.sync.space.desktop.duplicates.DuplicateScanResult;
import com.bradavex.sync.space.desktop.duplicates.DuplicateScanService;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public final class DuplicateScannerView extends VBox {
    /**
     * At most this many scans may start on one calendar day; the count restarts when the stored
     * date differs from today.
     */
    private static final int DAILY_SCAN_LIMIT = 5;
    /**
     * Lifetime cap across all days; once the stored total reaches this value, every later scan is
     * refused whatever the daily count is.
     */
    private static final int TOTAL_SCAN_LIMIT = 11;

    private static final String PRIMARY = "#4285f4";
    private static final String PRIMARY_DARK = "#3367d6";
    private static final String TEXT = "#323232";
    private static final String BORDER = "#c8c8c8";

    /**
     * Owner of the folder chooser and the quota alert, so both open over this window.
     */
    private final Stage stage;
    /**
     * Runs after the Back button has asked any running scan to cancel.
     */
    private final Runnable backAction;
    private final TextField selectedPath = new TextField();
    private final ComboBox<DuplicateScanMode> scanMode = new ComboBox<>();
    /**
     * The field is read-only, so the depth stays at this initial text; normalizeDepthInput parses
     * it to 2 and writes it back zero-padded. Zero would mean full depth, as the label and the
     * summary show.
     */
    private final TextField maxDepth = new TextField("02");
    private final Button scanButton = primaryButton("Scan duplicates");
    private final Button cancelButton = secondaryButton("Cancel");
    private final Label status = new Label("Choose a folder or drive to scan.");
    private final Label summary = new Label("No scan has been run yet.");
    private final ProgressBar progress = new ProgressBar();
    private final TableView<DuplicateGroup> table = new TableView<>();
    private final TextArea paths = new TextArea();

    /**
     * The most recently started scan, or null before the first one; each startScan replaces it,
     * and cancelScan and the task's own handlers read it.
     */
    private Task<DuplicateScanResult> activeTask;

    public DuplicateScannerView(Stage stage, Runnable backAction) {
        this.stage = stage;
        this.backAction = backAction;
        build();
    }

    private void build() {
        setSpacing(16);
        setPadding(new Insets(28));
        setStyle("-fx-background-color: #f5f5f7;");

        selectedPath.setEditable(false);
        selectedPath.setPromptText("Select a folder or drive");
        selectedPath.setStyle(fieldStyle());
        HBox.setHgrow(selectedPath, Priority.ALWAYS);

        Button chooseFolder = secondaryButton("Choose folder");
        chooseFolder.setOnAction(event -> chooseFolder());

        scanMode.setItems(FXCollections.observableArrayList(
                DuplicateScanMode.FOLDERS,
                DuplicateScanMode.FILES,
                DuplicateScanMode.BOTH));
        // BOTH is preselected, and the summary also falls back to BOTH's name if no mode is
        // selected.
        scanMode.getSelectionModel().select(DuplicateScanMode.BOTH);
        scanMode.setStyle(fieldStyle());
        scanMode.setPrefWidth(120);

        Label scanModeLabel = new Label("Scan");
        scanModeLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");

        maxDepth.setEditable(false);
        maxDepth.setFocusTraversable(false);
        maxDepth.setPrefWidth(78);
        maxDepth.setStyle(readOnlyFieldStyle());

        Label depthLabel = new Label("Depth (00 full)");
        depthLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");

        // Cancel stays disabled until the task reports that it is running, and finishScanControls
        // disables it again.
        cancelButton.setDisable(true);
        cancelButton.setOnAction(event -> cancelScan());
        
        scanButton.setOnAction(event -> startScan());
        scanButton.setMinWidth(142);
        
        Button back = secondaryButton("Back");
        // Cancels first, so a running scan is asked to stop before the view is left.
        back.setOnAction(event -> {
            cancelScan();
            backAction.run();
        });

        HBox selector = new HBox(10, selectedPath, chooseFolder, scanModeLabel, scanMode, depthLabel, maxDepth, scanButton, cancelButton, back);
        selector.setAlignment(Pos.CENTER_LEFT);

        progress.setProgress(0);
        progress.setMaxWidth(Double.MAX_VALUE);

        configureTable();

        paths.setEditable(false);
        paths.setWrapText(false);
        paths.setPromptText("Select a duplicate group to see every matching path.");
        paths.setStyle(fieldStyle());
        paths.setPrefRowCount(7);

        VBox tableCard = new VBox(12, summary, table, paths);
        tableCard.setPadding(new Insets(18));
        tableCard.setStyle(cardStyle());
        VBox.setVgrow(table, Priority.ALWAYS);
        VBox.setVgrow(tableCard, Priority.ALWAYS);

        status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        summary.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");

        // From top to bottom: selector row, progress bar, status line, then the card with the
        // summary, table and path list.
        getChildren().setAll(selector, progress, status, tableCard);
    }

    private void configureTable() {
        TableColumn<DuplicateGroup, String> type = new TableColumn<>("Duplicate type");
        type.setCellValueFactory(value -> new SimpleStringProperty(value.getValue().type().displayName()));
        type.setPrefWidth(170);

        TableColumn<DuplicateGroup, String> name = new TableColumn<>("Name");
        name.setCellValueFactory(value -> new SimpleStringProperty(value.getValue().name()));
        name.setPrefWidth(220);

        TableColumn<DuplicateGroup, String> count = new TableColumn<>("Matches");
        count.setCellValueFactory(value -> new SimpleStringProperty(Integer.toString(value.getValue().paths().size())));
        count.setPrefWidth(90);

        TableColumn<DuplicateGroup, String> parentDepth = new TableColumn<>("Parent folders");
        parentDepth.setCellValueFactory(value -> new SimpleStringProperty(Integer.toString(value.getValue().parentFolderDepth())));
        parentDepth.setPrefWidth(120);
        // Cells hold the depth as text, so this comparator parses both values to sort them as
        // numbers; plain string order would put 10 before 9.
        parentDepth.setComparator((left, right) -> Integer.compare(Integer.parseInt(left), Integer.parseInt(right)));

        TableColumn<DuplicateGroup, String> details = new TableColumn<>("Details");
        details.setCellValueFactory(value -> new SimpleStringProperty(value.getValue().details()));
        details.setPrefWidth(390);

        table.getColumns().setAll(type, name, count, parentDepth, details);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setMinHeight(320);
        table.setPrefHeight(420);
        table.setPlaceholder(new Label("No duplicates found yet."));
        // A selected group's paths are joined one per line with the platform line separator; a
        // null selection empties the text area.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> {
            if (selected == null) {
                paths.clear();
                return;
            }
            paths.setText(selected.paths().stream()
                    .map(Path::toString)
                    .collect(Collectors.joining(System.lineSeparator())));
        });
    }

    private void chooseFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select folder to scan");
        // A blank field gives no start folder, and a stored path that is no longer a directory is
        // ignored too, so the chooser opens at its default location.
        File current = selectedPath.getText().isBlank() ? null : new File(selectedPath.getText());
        if (current != null && current.isDirectory()) {
            chooser.setInitialDirectory(current);
        }
        // showDialog blocks until the chooser closes and returns null on cancel, which leaves the
        // field unchanged.
        File selected = chooser.showDialog(stage);
        if (selected != null) {
            selectedPath.setText(selected.getAbsolutePath());
        }
    }

    private void startScan() {
        // A blank path stops here, before any quota is spent.
        if (selectedPath.getText().isBlank()) {
            status.setText("Select a folder or drive first.");
            return;
        }

        // The quota is counted once the scan is allowed and before the task runs, so a scan that
        // later fails or is cancelled still uses one slot.
        if (!consumeDailyScanQuota()) {
            return;
        }

        Path root = Path.of(selectedPath.getText());
        DuplicateScanMode selectedMode = scanMode.getSelectionModel().getSelectedItem();
        // Also rewrites the depth field, so "2" becomes "02".
        int selectedMaxDepth = normalizeDepthInput();
        DuplicateScanService service = new DuplicateScanService();

        // Root, mode and depth are captured before the task is built, so changing the controls
        // during a scan does not affect it.
        activeTask = new Task<>() {
            @Override
            protected DuplicateScanResult call() throws Exception {
                // Service messages go through updateMessage, which the listener below copies into
                // the status label; the supplier lets the service poll for cancellation.
                return service.scan(root, selectedMode, selectedMaxDepth, message -> updateMessage(message), () -> isCancelled());
            }
        };

        // Clears the previous results when the task starts running and sets the bar to
        // indeterminate, because the scan reports only text and no fraction of progress.
        activeTask.setOnRunning(event -> {
            table.getItems().clear();
            paths.clear();
            summary.setText("Scanning...");
            scanButton.setDisable(true);
            cancelButton.setDisable(false);
            progress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        });
        activeTask.messageProperty().addListener((observable, oldValue, newValue) -> status.setText(newValue));
        activeTask.setOnSucceeded(event -> {
            DuplicateScanResult result = activeTask.getValue();
            table.setItems(FXCollections.observableArrayList(result.groups()));
            // For 3 groups from 120 files and 15 folders at depth 2 with no failed paths, this
            // reads "3 duplicate groups from 120 files and 15 folders using <mode> mode. Max depth
            // 2."; the skipped-paths sentence appears only when failedPathCount is above zero.
            summary.setText(result.groups().size() + " duplicate groups from "
                    + result.scannedFileCount() + " files and "
                    + result.scannedFolderCount() + " folders using "
                    + (selectedMode == null ? DuplicateScanMode.BOTH : selectedMode).displayName().toLowerCase()
                    + " mode."
                    + (selectedMaxDepth > 0 ? " Max depth " + selectedMaxDepth + "." : " Full depth.")
                    + (result.failedPathCount() > 0 ? " Skipped " + result.failedPathCount() + " protected paths." : ""));
            finishScanControls();
        });
        // The table was already emptied when the task began running and nothing is added on
        // cancel, so no partial groups are shown.
        activeTask.setOnCancelled(event -> {
            status.setText("Scan cancelled.");
            summary.setText("Cancelled. Partial results were discarded.");
            finishScanControls();
        });
        activeTask.setOnFailed(event -> {
            Throwable exception = activeTask.getException();
            // Falls back to "unknown error" only when the task holds no exception.
            status.setText("Scan failed: " + (exception == null ? "unknown error" : exception.getMessage()));
            summary.setText("No results available.");
            finishScanControls();
        });

        // Disabled at once, so a second click before the task runs starts no second scan.
        scanButton.setDisable(true);
        // A daemon thread, so an unfinished scan does not keep the JVM alive on exit.
        Thread worker = new Thread(activeTask, "duplicate-scan");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Trimmed text is parsed as a decimal int and blank text counts as 0; the value is written
     * back with two-digit padding, so 7 shows as 07 while 123 stays 123.
     */
    private int normalizeDepthInput() {
        String value = maxDepth.getText() == null ? "" : maxDepth.getText().trim();
        int depth = value.isBlank() ? 0 : Integer.parseInt(value);
        maxDepth.setText(String.format("%02d", depth));
        return depth;
    }

    /**
     * Reads the counters fresh from AppConfig on each call and saves the incremented values before
     * returning true.
     */
    private boolean consumeDailyScanQuota() {
        AppConfig config = AppConfig.load();
        String today = LocalDate.now().toString();
        // The stored daily count applies only when its date equals today's ISO date; on a new day
        // it starts again at zero while the total keeps growing.
        int currentCount = today.equals(config.duplicateScanDate()) ? config.duplicateScanCount() : 0;
        int totalCount = config.duplicateScanTotalCount();
        // With today's count at 5, or a total of 11 reached on earlier days, the scan is refused
        // and nothing is saved.
        if (currentCount >= DAILY_SCAN_LIMIT || totalCount >= TOTAL_SCAN_LIMIT) {
            showQuotaReachedPopup();
            status.setText("Scan quota reached.");
            return false;
        }

        // Both counters rise by one together and are saved with today's date, which also replaces
        // an older stored date on the first scan of a day.
        config.withDuplicateScanUsage(today, currentCount + 1, totalCount + 1).save();
        return true;
    }

    private void showQuotaReachedPopup() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(stage);
        alert.setTitle("Quota reached");
        alert.setHeaderText(null);
        alert.setContentText("You have reached your quota.");
        // showAndWait blocks until the alert is closed, so the caller sets the status text only
        // after it is dismissed.
        alert.showAndWait();
    }

    private void cancelScan() {
        // Does nothing before the first scan or once a task has finished; cancel makes the
        // isCancelled supplier passed to the service return true.
        if (activeTask != null && activeTask.isRunning()) {
            activeTask.cancel();
        }
    }

    /**
     * Shared by the success, cancel and failure handlers to restore the idle state: scan enabled,
     * cancel disabled and the bar empty.
     */
    private void finishScanControls() {
        Platform.runLater(() -> {
            scanButton.setDisable(false);
            cancelButton.setDisable(true);
            progress.setProgress(0);
        });
    }

    /**
     * The hover handlers swap the whole inline style string, because each setStyle call replaces
     * the previous style.
     */
    private static Button primaryButton(String text) {
        Button button = new Button(text);
        button.setCursor(javafx.scene.Cursor.HAND);
        button.setMinHeight(42);
        button.setMinWidth(96);
        button.setStyle(buttonStyle(PRIMARY, "white", PRIMARY_DARK));
        button.setOnMouseEntered(event -> button.setStyle(buttonStyle(PRIMARY_DARK, "white", PRIMARY_DARK)));
        button.setOnMouseExited(event -> button.setStyle(buttonStyle(PRIMARY, "white", PRIMARY_DARK)));
        return button;
    }

    /**
     * Same size as the primary button, with its own background and hover colours.
     */
    private static Button secondaryButton(String text) {
        Button button = new Button(text);
        button.setCursor(javafx.scene.Cursor.HAND);
        button.setMinHeight(42);
        button.setMinWidth(96);
        button.setStyle(buttonStyle("#dcdcdc", TEXT, BORDER));
        button.setOnMouseEntered(event -> button.setStyle(buttonStyle("#cfd8e6", TEXT, BORDER)));
        button.setOnMouseExited(event -> button.setStyle(buttonStyle("#dcdcdc", TEXT, BORDER)));
        return button;
    }

    /**
     * Builds the inline CSS shared by both button kinds; only the three colours vary.
     */
    private static String buttonStyle(String background, String textColor, String border) {
        return "-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 14px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-color: " + background + ";"
                + "-fx-text-fill: " + textColor + ";"
                + "-fx-background-radius: 8px;"
                + "-fx-border-color: " + border + ";"
                + "-fx-border-radius: 8px;";
    }

    private static String fieldStyle() {
        return "-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 14px;"
                + "-fx-background-color: white;"
                + "-fx-text-fill: " + TEXT + ";"
                + "-fx-border-color: " + BORDER + ";"
                + "-fx-border-radius: 7px;"
                + "-fx-background-radius: 7px;"
                + "-fx-padding: 8px 12px;";
    }

    /**
     * Greyed variant of fieldStyle, used for the depth field that the user cannot edit.
     */
    private static String readOnlyFieldStyle() {
        return "-fx-font-family: 'Segoe UI';"
                + "-fx-font-size: 14px;"
                + "-fx-background-color: #eeeeee;"
                + "-fx-text-fill: #666666;"
                + "-fx-border-color: #d4d4d4;"
                + "-fx-border-radius: 7px;"
                + "-fx-background-radius: 7px;"
                + "-fx-padding: 8px 12px;";
    }

    /**
     * Rounded white panel with a drop shadow that holds the summary, table and path list.
     */
    private static String cardStyle() {
        return "-fx-background-color: white;"
                + "-fx-background-radius: 12px;"
                + "-fx-border-color: #e1e1e1;"
                + "-fx-border-radius: 12px;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 18, 0, 0, 6);";
    }
}
