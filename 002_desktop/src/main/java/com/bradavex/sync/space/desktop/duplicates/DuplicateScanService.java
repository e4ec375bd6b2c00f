/*
 * Finds duplicate files and folders under a chosen root in two phases. First, Files.walkFileTree
 * drives ScanCollector, which records each regular file and, through a stack of FolderBuilder
 * objects that mirrors the open directories, each folder's file count, subfolder count and byte
 * total, within an optional depth limit and with a cancellation check. Then scan groups the
 * collected records by case-insensitive file name, by content hash among same-size files, and by
 * folder name together with total size, as the DuplicateScanMode allows. Progress text goes out
 * through the status consumer, and the counts, warnings and sorted groups come back as a
 * DuplicateScanResult.
 */
package com.bradavex.sync.space.desktop.duplicates;

import com.bradavex.sync.space.desktop.sync.Hashing;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class DuplicateScanService {

    /**
     * Both status and cancelled must be non-null, because they are called unconditionally. A null
     * mode means BOTH, and a negative maxDepth is clamped to 0, which the collector treats as no
     * depth limit.
     */
    public DuplicateScanResult scan(Path root,
                                    DuplicateScanMode mode,
                                    int maxDepth,
                                    Consumer<String> status,
                                    BooleanSupplier cancelled) throws IOException {
        if (root == null || !Files.isDirectory(root)) {
            throw new IllegalArgumentException("Select an existing folder or drive.");
        }
        DuplicateScanMode selectedMode = mode == null ? DuplicateScanMode.BOTH : mode;
        ScanCollector collector = new ScanCollector(root, Math.max(0, maxDepth), status, cancelled, selectedMode);
        // Errors on single paths go to the collector's visitFileFailed and postVisitDirectory, so
        // they become warnings rather than aborting the walk.
        Files.walkFileTree(root, collector);
        // A cancelled walk still returns the file, folder and byte counts gathered so far, but no
        // groups.
        if (cancelled.getAsBoolean()) {
            status.accept("Scan cancelled.");
            return collector.toResult(List.of());
        }

        status.accept("Finding duplicate names...");
        List<DuplicateGroup> groups = new ArrayList<>();
        if (selectedMode.includeFiles()) {
            groups.addAll(fileNameDuplicates(collector.files));
            // Content hashing runs only in modes that collect files, because the folder list holds
            // no per-file records.
            groups.addAll(contentDuplicates(collector.files, status, cancelled));
        }
        if (selectedMode.includeFolders()) {
            // includeFiles only changes the wording of the detail text; folder file counts are
            // gathered in every folder mode.
            groups.addAll(folderNameDuplicates(collector.folders, selectedMode.includeFiles()));
        }
        // Sorting by the type's label puts "Same file content" before "Same file name" before
        // "Same folder name and size", then orders names case-insensitively within each type.
        groups.sort(Comparator.comparing((DuplicateGroup group) -> group.type().displayName())
                .thenComparing(DuplicateGroup::name, String.CASE_INSENSITIVE_ORDER));

        return collector.toResult(groups);
    }

    /**
     * Groups names case-insensitively in the order they were first seen, so "Report.pdf" and
     * "report.PDF" form one group shown under the first name found. Single-member groups are
     * dropped, and the depth is the shallowest among the members.
     */
    private List<DuplicateGroup> fileNameDuplicates(List<ScannedFile> files) {
        return files.stream()
                .collect(Collectors.groupingBy(file -> normalize(file.name()), LinkedHashMap::new, Collectors.toList()))
                .values()
                .stream()
                .filter(group -> group.size() > 1)
                .map(group -> new DuplicateGroup(
                        DuplicateType.FILE_NAME,
                        group.get(0).name(),
                        group.size() + " files share this name",
                        group.stream().mapToInt(ScannedFile::parentFolderDepth).min().orElse(0),
                        group.stream().map(ScannedFile::path).toList()))
                .toList();
    }

    private List<DuplicateGroup> folderNameDuplicates(List<ScannedFolder> folders, boolean includeFileDetails) {
        // The key joins the lowercased name and the byte total with a NUL, so "docs" holding 2048
        // bytes becomes "docs\02048". Two folders of the same name but different sizes therefore
        // never group.
        return folders.stream()
                .collect(Collectors.groupingBy(folder -> normalize(folder.name()) + "\0" + folder.totalBytes(), LinkedHashMap::new, Collectors.toList()))
                .values()
                .stream()
                .filter(group -> group.size() > 1)
                .map(group -> new DuplicateGroup(
                        DuplicateType.FOLDER_NAME,
                        group.get(0).name(),
                        folderDetails(group, includeFileDetails),
                        group.stream().mapToInt(ScannedFolder::parentFolderDepth).min().orElse(0),
                        group.stream().map(ScannedFolder::path).toList()))
                .toList();
    }

    /**
     * For three folders of 2048 bytes each, holding 4, 4 and 5 files, the text reads "3 folders,
     * total content size 6.0 KB, files 4-5". The size shown is the sum over the whole group, not a
     * single folder's size.
     */
    private String folderDetails(List<ScannedFolder> folders, boolean includeFileDetails) {
        int minFiles = folders.stream().mapToInt(ScannedFolder::fileCount).min().orElse(0);
        int maxFiles = folders.stream().mapToInt(ScannedFolder::fileCount).max().orElse(0);
        long totalBytes = folders.stream().mapToLong(ScannedFolder::totalBytes).sum();
        if (!includeFileDetails) {
            return folders.size() + " folders share this name and total content size " + formatBytes(totalBytes);
        }
        return folders.size() + " folders, total content size " + formatBytes(totalBytes)
                + ", files " + minFiles + "-" + maxFiles;
    }

    private List<DuplicateGroup> contentDuplicates(List<ScannedFile> files,
                                                   Consumer<String> status,
                                                   BooleanSupplier cancelled) {
        // Empty files are left out, and files are first bucketed by size, so only files that share
        // a size with another file are hashed.
        Map<Long, List<ScannedFile>> bySize = files.stream()
                .filter(file -> file.size() > 0)
                .collect(Collectors.groupingBy(ScannedFile::size));
        Map<String, List<ScannedFile>> byHash = new HashMap<>();
        // Sizes 10, 10 and 20 give buckets {10:[a,b], 20:[c]}, so there are 2 candidates and c is
        // never hashed.
        int candidates = bySize.values().stream()
                .filter(group -> group.size() > 1)
                .mapToInt(List::size)
                .sum();
        int hashed = 0;

        for (List<ScannedFile> sameSize : bySize.values()) {
            if (sameSize.size() < 2) {
                continue;
            }
            for (ScannedFile file : sameSize) {
                // On cancellation, returns an empty list and drops every hash computed so far.
                if (cancelled.getAsBoolean()) {
                    return List.of();
                }
                hashed++;
                status.accept("Hashing duplicate candidates " + hashed + "/" + candidates + ": " + file.name());
                try {
                    String hash = Hashing.sha256(file.path());
                    byHash.computeIfAbsent(hash, ignored -> new ArrayList<>()).add(file);
                } catch (Exception exception) {
                    status.accept("Could not hash " + file.path() + ": " + exception.getMessage());
                }
            }
        }

        // The HashMap gives no fixed group order; scan's final sort sets the order the caller
        // sees.
        return byHash.values().stream()
                .filter(group -> group.size() > 1)
                .map(group -> new DuplicateGroup(
                        DuplicateType.FILE_CONTENT,
                        group.get(0).name(),
                        group.size() + " files have the same SHA-256 and size " + formatBytes(group.get(0).size()),
                        group.stream().mapToInt(ScannedFile::parentFolderDepth).min().orElse(0),
                        group.stream().map(ScannedFile::path).toList()))
                .toList();
    }

    /**
     * A null name maps to "" and so groups with other null names; Locale.ROOT keeps case folding
     * the same under every default locale.
     */
    private String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * 1536 gives "1.5 KB", and 1048576 divides twice to give "1.0 MB". Values below 1024 print as
     * whole bytes, and Locale.ROOT always uses a dot as the decimal mark.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * Carries the walk's state for scan to read afterwards: the top of the stack is the innermost
     * directory still open, and the files, folders, warnings and counters fill up as the walk
     * goes.
     */
    private static final class ScanCollector extends SimpleFileVisitor<Path> {
        private final Path root;
        private final int maxDepth;
        private final Consumer<String> status;
        private final BooleanSupplier cancelled;
        private final DuplicateScanMode mode;
        private final ArrayDeque<FolderBuilder> stack = new ArrayDeque<>();
        private final List<ScannedFile> files = new ArrayList<>();
        private final List<ScannedFolder> folders = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        /**
         * Counts every regular file the main walk reaches, even in FOLDERS mode, where the files
         * list stays empty; files found only by recursiveFolderStats are not included.
         */
        private int visitedFileCount;
        private int failedPathCount;
        private long scannedBytes;

        private ScanCollector(Path root,
                              int maxDepth,
                              Consumer<String> status,
                              BooleanSupplier cancelled,
                              DuplicateScanMode mode) {
            this.root = root;
            this.maxDepth = maxDepth;
            this.status = status;
            this.cancelled = cancelled;
            this.mode = mode;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            if (cancelled.getAsBoolean()) {
                return FileVisitResult.TERMINATE;
            }
            // Depth is measured from root, so root is 0 and root/a/b is 2. A maxDepth of 0 means
            // no limit. A skipped directory gets no postVisitDirectory call, which keeps pushes
            // and pops paired.
            int depth = directoryDepth(dir);
            if (maxDepth > 0 && depth > maxDepth) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            status.accept("Reading " + dir);
            if (mode.includeFolders()) {
                // This push is matched by the pop in postVisitDirectory, which runs under the same
                // includeFolders condition.
                stack.push(new FolderBuilder(dir, parentFolderDepth(dir)));
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            if (cancelled.getAsBoolean()) {
                return FileVisitResult.TERMINATE;
            }
            // Links are not followed, so symbolic links and other non-regular entries are not
            // counted.
            if (attrs.isRegularFile()) {
                visitedFileCount++;
                long size = attrs.size();
                scannedBytes += size;
                if (mode.includeFiles()) {
                    files.add(new ScannedFile(file, file.getFileName().toString(), size, parentFolderDepth(file)));
                }
                // Adds the file to the innermost open directory only; postVisitDirectory later
                // rolls that total up to the ancestors.
                if (mode.includeFolders() && !stack.isEmpty()) {
                    FolderBuilder current = stack.peek();
                    current.fileCount++;
                    current.totalBytes += size;
                }
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exception) {
            // Failed entries still count toward failedPathCount even after cancellation, and the
            // walk goes on unless cancellation was requested.
            failedPathCount++;
            warnings.add(file + ": " + exception.getMessage());
            return cancelled.getAsBoolean() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exception) {
            if (exception != null) {
                failedPathCount++;
                warnings.add(dir + ": " + exception.getMessage());
            }
            if (mode.includeFolders()) {
                FolderBuilder completed = stack.pop();
                // Subfolders beyond the depth limit were skipped, so count the full subtree here.
                if (maxDepth > 0 && directoryDepth(dir) >= maxDepth) {
                    FolderStats stats = recursiveFolderStats(dir);
                    // The recount replaces, rather than adds to, what the main walk counted in
                    // this folder, so direct files are not counted twice.
                    completed.fileCount = stats.fileCount;
                    completed.directoryCount = stats.directoryCount;
                    completed.totalBytes = stats.totalBytes;
                }
                // The finished folder's totals roll up into its parent. If b holds subfolder c and
                // 2 files of 10 bytes, then b has directoryCount 1, and its parent gains 2
                // directories, 2 files and 10 bytes.
                folders.add(completed.toFolder());
                if (!stack.isEmpty()) {
                    FolderBuilder parent = stack.peek();
                    // The +1 counts the completed folder itself as well as everything below it.
                    parent.directoryCount += completed.directoryCount + 1;
                    parent.fileCount += completed.fileCount;
                    parent.totalBytes += completed.totalBytes;
                }
            }
            return cancelled.getAsBoolean() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
        }

        /**
         * Walks the whole subtree of a folder at the depth limit. It counts subdirectories other
         * than the folder itself and regular files with their sizes, and honours the same
         * cancellation check.
         */
        private FolderStats recursiveFolderStats(Path folder) {
            FolderStats stats = new FolderStats();
            try {
                Files.walkFileTree(folder, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        if (cancelled.getAsBoolean()) {
                            return FileVisitResult.TERMINATE;
                        }
                        if (!dir.equals(folder)) {
                            stats.directoryCount++;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (cancelled.getAsBoolean()) {
                            return FileVisitResult.TERMINATE;
                        }
                        if (attrs.isRegularFile()) {
                            stats.fileCount++;
                            stats.totalBytes += attrs.size();
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exception) {
                        // Recount failures go into the same counters and warnings as the main
                        // walk, which already recorded those directly in this folder.
                        if (!folder.equals(file.getParent())) {
                            failedPathCount++;
                            warnings.add(file + ": " + exception.getMessage());
                        }
                        return cancelled.getAsBoolean() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException exception) {
                // A walk that fails outright counts as one failed path for the folder, and the
                // counts gathered before the failure are kept.
                failedPathCount++;
                warnings.add(folder + ": " + exception.getMessage());
            }
            return stats;
        }

        /**
         * The folder count is folders.size(), so it stays 0 in FILES mode, where no builders are
         * pushed. The warnings and groups are copied into unmodifiable lists.
         */
        private DuplicateScanResult toResult(List<DuplicateGroup> groups) {
            return new DuplicateScanResult(
                    visitedFileCount,
                    folders.size(),
                    scannedBytes,
                    failedPathCount,
                    List.copyOf(warnings),
                    List.copyOf(groups));
        }

        private int directoryDepth(Path directory) {
            try {
                Path relative = root.relativize(directory);
                // Relativizing root against itself gives an empty path, which maps to depth 0; a
                // path that cannot be relativized to root also falls back to 0.
                return relative.toString().isBlank() ? 0 : relative.getNameCount();
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Gives the depth of an entry's parent below root: root/a/b.txt has parent root/a, giving
         * 1, and a file directly in root gives 0.
         */
        private int parentFolderDepth(Path path) {
            try {
                Path parent = path.getParent();
                if (parent == null) {
                    return 0;
                }
                Path relativeParent = root.relativize(parent);
                return relativeParent.toString().isBlank() ? 0 : relativeParent.getNameCount();
            } catch (Exception ignored) {
                return 0;
            }
        }
    }

    /**
     * Mutable totals for one open directory, updated while it is on the stack and then frozen into
     * a ScannedFolder.
     */
    private static final class FolderBuilder {
        private final Path path;
        private final int parentFolderDepth;
        private int fileCount;
        private int directoryCount;
        private long totalBytes;

        private FolderBuilder(Path path, int parentFolderDepth) {
            this.path = path;
            this.parentFolderDepth = parentFolderDepth;
        }

        /**
         * A file-system root such as a drive has no file name, so its whole path string becomes
         * the name.
         */
        private ScannedFolder toFolder() {
            return new ScannedFolder(
                    path,
                    path.getFileName() == null ? path.toString() : path.getFileName().toString(),
                    fileCount,
                    directoryCount,
                    totalBytes,
                    parentFolderDepth);
        }
    }

    /**
     * Totals from recursiveFolderStats, copied into the FolderBuilder that triggered the recount.
     */
    private static final class FolderStats {
        private int fileCount;
        private int directoryCount;
        private long totalBytes;
    }

    private record ScannedFile(Path path, String name, long size, int parentFolderDepth) {
    }

    private record ScannedFolder(Path path, String name, int fileCount, int directoryCount, long totalBytes, int parentFolderDepth) {
    }
}
