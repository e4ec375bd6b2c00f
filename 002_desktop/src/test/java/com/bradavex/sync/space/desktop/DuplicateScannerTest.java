package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.desktop.config.AppConfig;
import com.bradavex.sync.space.desktop.config.AppPaths;
import com.bradavex.sync.space.desktop.duplicates.DuplicateGroup;
import com.bradavex.sync.space.desktop.duplicates.DuplicateScanMode;
import com.bradavex.sync.space.stubs.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.bradavex.sync.space.desktop.AppDriver.click;
import static com.bradavex.sync.space.desktop.AppDriver.clickTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.fx;
import static com.bradavex.sync.space.desktop.AppDriver.nodes;
import static com.bradavex.sync.space.desktop.AppDriver.openTrayMenu;
import static com.bradavex.sync.space.desktop.AppDriver.showsText;
import static com.bradavex.sync.space.desktop.AppDriver.waitForText;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The duplicate scanner screen, opened from the tray: its groups to depth 2 and its quota.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DuplicateScannerTest {
    private static final Path SCANNED = AppPaths.ROOT.resolveSibling("scanned");
    private static final AppDriver driver = new AppDriver();
    private static StubServer server;

    @BeforeAll
    static void openScanner() throws Exception {
        server = AppDriver.server();
        AppDriver.configure(server);
        for (String folder : List.of("one", "two")) {
            Files.createDirectories(SCANNED.resolve(folder + "/pack"));
            Files.writeString(SCANNED.resolve(folder + "/report.txt"), "same content");
            Files.writeString(SCANNED.resolve(folder + "/pack/" + folder + ".bin"), folder + " differs");
        }
        Files.createDirectories(SCANNED.resolve("one/l2/l3"));
        Files.writeString(SCANNED.resolve("one/l2/l3/report.txt"), "same content");
        driver.start();
        driver.signIn("user@syncspace.test", "user-secret");
        waitUntil("the window hides to the tray", () -> !fx(driver.stage::isShowing));
        openTrayMenu();
        clickTrayMenu("Scan");
        waitForText("Duplicate scanner");
        fx(() -> {
            TextField path = (TextField) nodes(driver.stage).filter(TextField.class::isInstance).findFirst().orElseThrow();
            path.setText(SCANNED.toString());
            return null;
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static List<DuplicateGroup> scan(DuplicateScanMode mode) {
        return scan(mode, 1);
    }

    @SuppressWarnings("unchecked")
    private static List<DuplicateGroup> scan(DuplicateScanMode mode, int clicks) {
        TableView<DuplicateGroup> table = fx(() -> (TableView<DuplicateGroup>) nodes(driver.stage)
                .filter(TableView.class::isInstance).findFirst().orElseThrow());
        fx(() -> {
            ((ComboBox<DuplicateScanMode>) nodes(driver.stage).filter(ComboBox.class::isInstance).findFirst().orElseThrow())
                    .getSelectionModel().select(mode);
            return null;
        });
        click("Scan duplicates", clicks);
        waitUntil("the scan ends", () -> showsText("mode. Max depth 2."));
        List<DuplicateGroup> groups = fx(() -> List.copyOf(table.getItems()));
        fx(() -> {
            ((Label) nodes(driver.stage).filter(node -> node instanceof Label label && label.getText().contains("mode. Max depth"))
                    .findFirst().orElseThrow()).setText("");
            return null;
        });
        return groups;
    }

    @Test
    @Order(1)
    void scansFindContentNameAndFolderGroupsToDepthTwoAndListTheirPaths() {
        List<DuplicateGroup> both = scan(DuplicateScanMode.BOTH);
        assertEquals(List.of("Same file content", "Same file name", "Same folder name and size"),
                both.stream().map(group -> group.type().displayName()).toList());
        // The folder walk's order is the file system's, and the program keeps it.
        assertEquals(Set.of(SCANNED.resolve("one/report.txt"), SCANNED.resolve("two/report.txt")), Set.copyOf(both.get(0).paths()));
        assertEquals("pack", both.get(2).name());

        TableView<?> table = fx(() -> (TableView<?>) nodes(driver.stage).filter(TableView.class::isInstance).findFirst().orElseThrow());
        fx(() -> { table.getSelectionModel().select(2); return null; });
        String paths = fx(() -> ((TextArea) nodes(driver.stage).filter(TextArea.class::isInstance).findFirst().orElseThrow()).getText());
        assertEquals(Set.of(SCANNED.resolve("one/pack").toString(), SCANNED.resolve("two/pack").toString()),
                Set.of(paths.split(System.lineSeparator())));

        assertEquals(2, scan(DuplicateScanMode.FILES).size());
        // A quick double click starts one scan, and spends the quota once.
        assertEquals(1, scan(DuplicateScanMode.FOLDERS, 2).size());
        assertEquals(3, AppConfig.load().duplicateScanCount());
    }

    @Test
    @Order(2)
    void theQuotaAllowsFiveScansADayAndElevenInAll() {
        scan(DuplicateScanMode.BOTH);
        scan(DuplicateScanMode.BOTH);
        click("Scan duplicates");
        waitForText("You have reached your quota.");
        click("OK");
        assertEquals(5, AppConfig.load().duplicateScanCount());
        assertTrue(showsText("Scan quota reached."));

        AppConfig.load().withDuplicateScanUsage(LocalDate.now().minusDays(1).toString(), 5, 10).save();
        assertEquals(3, scan(DuplicateScanMode.BOTH).size());
        click("Scan duplicates");
        waitForText("You have reached your quota.");
        click("OK");
        assertEquals(11, AppConfig.load().duplicateScanTotalCount());
    }
}
