package com.bradavex.sync.space.desktop.duplicates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DuplicateScanServiceTest {
    @TempDir
    Path root;

    private void write(String relativePath, String content) throws Exception {
        Files.createDirectories(root.resolve(relativePath).getParent());
        Files.writeString(root.resolve(relativePath), content);
    }

    @Test
    void fullDepthReachesDeepFilesEmptyFilesShareNoContentAndFoldersCountTheirWholeSubtree() throws Exception {
        write("a/empty.txt", "");
        write("b/empty.txt", "");
        write("a/x/y/z/deep.txt", "deep");
        write("b/deep.txt", "deep");
        write("c/box/note.txt", "1234");
        write("d/box/inner/far/note2.txt", "5678");

        // A null mode and depth 0 scan everything: all group types, with no depth limit.
        List<DuplicateGroup> full = new DuplicateScanService().scan(root, null, 0, message -> { }, () -> false).groups();
        // Empty files share a name but not content. Both box folders hold 4 bytes in their
        // subtrees, one of them three levels down, so they match.
        assertEquals(List.of("Same file content:deep.txt", "Same file name:deep.txt", "Same file name:empty.txt",
                        "Same folder name and size:box"),
                full.stream().map(group -> group.type().displayName() + ":" + group.name()).toList());

        // At depth 2, a/x/y/z/deep.txt is out of reach, so both deep.txt groups go. box is still
        // found, and its size still counts d/box/inner/far.
        DuplicateScanResult shallow = new DuplicateScanService().scan(root, DuplicateScanMode.BOTH, 2, message -> { }, () -> false);
        assertEquals(List.of("Same file name:empty.txt", "Same folder name and size:box"),
                shallow.groups().stream().map(group -> group.type().displayName() + ":" + group.name()).toList());
    }

    @Test
    void aCancelledScanReportsNoGroupsAndAMissingFolderIsRefused() throws Exception {
        write("a/same.txt", "same");
        write("b/same.txt", "same");
        List<String> statuses = new ArrayList<>();
        // The cancel check answers true at once, so nothing is grouped and the last status tells
        // the cancel.
        DuplicateScanResult cancelled = new DuplicateScanService().scan(root, DuplicateScanMode.FILES, 0, statuses::add, () -> true);
        assertTrue(cancelled.groups().isEmpty());
        assertEquals("Scan cancelled.", statuses.get(statuses.size() - 1));
        // A missing root throws instead of giving an empty result.
        assertThrows(IllegalArgumentException.class,
                () -> new DuplicateScanService().scan(root.resolve("missing"), DuplicateScanMode.FILES, 0, statuses::add, () -> false));
    }
}
