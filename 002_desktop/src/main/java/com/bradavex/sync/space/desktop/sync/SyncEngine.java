/*
 * Keeps a local folder tree under a root directory in two-way step with a remote drive reached
 * through DriveApi, using a per-organization SyncStateStore as the record of paths, hashes,
 * revisions and file keys from earlier runs. A run of sync() first pushes local folder renames,
 * moves and deletes, and reloads the server tree if any were sent. It then applies server folder
 * moves and deletes locally and creates remote folders for new local directories. Next it walks
 * each remote folder's files, downloading, uploading, renaming or deleting on either side by
 * comparing recorded paths, SHA-256 hashes and revisions, and finally drops local files the server
 * no longer lists. Local folders are matched across renames by their file-system key and files by
 * content hash, and conflicts are kept as separate copies named by the server.
 */
package com.bradavex.sync.space.desktop.sync;

import com.bradavex.drive.database.dto.FileDto;
import com.bradavex.drive.database.dto.FolderDto;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.sync.space.client.SyncSpaceClientException;
import com.bradavex.sync.space.desktop.api.DriveApi;
import com.bradavex.sync.space.desktop.branding.SyncFolderBranding;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each helper works on the SyncStateStore that sync() loads for the run and passes down; root is
 * the base that every recorded relative path is resolved against.
 */
public final class SyncEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncEngine.class);
    /**
     * Folder systemType of the shared-folders container, compared ignoring case. Local renames and
     * deletes of its direct children are undone or healed from the server instead of being pushed.
     */
    private static final String SHARED_FOLDERS_SYSTEM_TYPE = "SHARED_FOLDERS";

    private final DriveApi api;
    private final Path root;
    /**
     * Set for the length of one sync() call, so a call arriving while another run is active
     * returns at once rather than working on the same folder and state.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Receives short progress and result texts; it is called many times during a run.
     */
    private final Consumer<String> status;
    /**
     * Receives messages meant to reach the user directly: preserved conflict copies and an
     * exceeded subscription upload limit.
     */
    private final Consumer<String> notification;
    private final LoginResponse loginResponse;
    /**
     * Copied out of the login response; selects which SyncStateStore is loaded on each run.
     */
    private final long organizationId;

    /**
     * Convenience form whose notification callback discards every message, so conflicts and limit
     * errors show up only through status.
     */
    public SyncEngine(DriveApi api, Path root, Consumer<String> status, LoginResponse loginResponse) {
        this(api, root, status, message -> {
        }, loginResponse);
    }

    /**
     * Throws IllegalArgumentException when loginResponse or its organization id is null; the other
     * arguments are stored as given without checks.
     */
    public SyncEngine(DriveApi api, Path root, Consumer<String> status, Consumer<String> notification, LoginResponse loginResponse) {
        this.api = api;
        this.root = root;
        this.status = status;
        this.notification = notification;
        this.loginResponse = loginResponse;
        if (loginResponse == null || loginResponse.organizationId == null) {
            throw new IllegalArgumentException("Login response does not contain an organization id.");
        }
        this.organizationId = loginResponse.organizationId;
    }

    /**
     * Runs one full pass and catches every Exception: it is logged, recorded as a sync-failed
     * error and reported through status. The order of steps matters, since local folder changes
     * must reach the server before the server tree is mirrored, or the mirror step would recreate
     * renamed folders under their old names.
     */
    public void sync() {
        // compareAndSet checks and claims the flag in one step; the finally block clears it on
        // every exit, failures included.
        if (!running.compareAndSet(false, true)) {
            LOGGER.debug("Synchronization skipped because another run is active");
            return;
        }
        LOGGER.info("Synchronization started for {}", root);
        status.accept("Synchronizing...");
        try {
            Files.createDirectories(root);
            SyncFolderBranding.apply(root);
            // Loaded per organization; the steps below compare the current local and server state
            // with what it recorded.
            SyncStateStore syncState = SyncStateStore.load(organizationId);
            syncState.recordInfo("sync-started", "Synchronization started for " + root);
            List<FolderDto> folders = loadFolders();
            // Maps each server folder id to the directory it should occupy, e.g. a folder Reports
            // under the top-level folder Work maps to root/Work/Reports.
            Map<Long, Path> remotePaths = materializePaths(folders);
            // Built before any local change is pushed, so a directory renamed by the user can be
            // found under its new path by its file key.
            Map<String, LocalFolder> localFoldersByKey = scanLocalFoldersByKey();

            // Local folder changes are pushed first; the server tree is reloaded if anything changed.
            boolean folderTopologyChanged = applyLocalFolderRenamesOrMoves(syncState, folders, remotePaths, localFoldersByKey);
            // The |= form still calls applyLocalFolderDeletes when the rename step has already
            // reported a change.
            folderTopologyChanged |= applyLocalFolderDeletes(syncState, localFoldersByKey);
            if (folderTopologyChanged) {
                folders = loadFolders();
                remotePaths = materializePaths(folders);
            }

            // Applies server folder renames and moves locally, gives every server folder a
            // directory, and refreshes the state entry of each.
            synchronizeRemoteFolders(syncState, folders, remotePaths);
            // Runs before createLocalFolders, so that walk sees the tree as it stands after server
            // deletes.
            removeRemoteDeletedFolders(syncState, folders);
            // Appends each created folder to folders and puts its path into remotePaths in place.
            createLocalFolders(syncState, folders, remotePaths);
            // Recomputed so new folders sit at the path built from the name the server returned,
            // which is where their files are looked for below.
            remotePaths = materializePaths(folders);

            // Hashes each regular file directly inside a known folder directory once, so a tracked
            // file that vanished can be matched to a renamed or moved copy by its content.
            Map<String, List<LocalFile>> localFilesByHash = scanLocalFiles(remotePaths);
            // Collects every server file id met in this run, including conflict copies and files
            // adopted as moves; a tracked id missing from it at the end counts as deleted on the
            // server.
            Set<Long> seenRemoteFiles = new HashSet<>();
            for (FolderDto f : folders) {
                Path dir = remotePaths.get(f.folderId);
                Files.createDirectories(dir);
                // Lower-cased names of this folder's server files; a local file whose name differs
                // only in case counts as taken and is left to the file loop, not uploaded.
                Set<String> mappedLocalNames = new HashSet<>();
                // The list is fetched live for each folder, so moves and renames sent earlier in
                // this loop already show in folders read later.
                for (FileDto rf : api.files(f.folderId)) {
                    seenRemoteFiles.add(rf.fileId);
                    Path expectedLocal = dir.resolve(safe(rf.name));
                    mappedLocalNames.add(expectedLocal.getFileName().toString().toLowerCase(Locale.ROOT));
                    synchronizeRemoteFile(syncState, f.folderId, rf, expectedLocal, localFilesByHash, seenRemoteFiles);
                }
                // Runs after the folder's server files, so files just downloaded or matched are
                // already recorded and skipped.
                uploadNewLocalFiles(syncState, f.folderId, dir, mappedLocalNames, seenRemoteFiles);
            }

            // Must come last: only now does seenRemoteFiles hold every id listed by any folder.
            removeRemoteDeletedFiles(syncState, seenRemoteFiles);
            // State is written once, after every step has succeeded; a failing run jumps to the
            // catch block before this line.
            syncState.save();
            syncState.recordInfo("sync-completed", "Synchronization completed for " + root);
            status.accept("Synchronized");
            LOGGER.info("Synchronization completed for {}", root);
        } catch (Exception e) {
            LOGGER.error("Synchronization failed for {}", root, e);
            String failureMessage = failureMessage(e);
            // Uses a newly loaded store rather than the in-memory one, and swallows any error so
            // reporting cannot hide the original failure.
            try {
                SyncStateStore.load(organizationId).recordError("sync-failed", failureMessage);
            } catch (Exception ignored) {
            }
            // Only the subscription upload limit goes to notification; every other failure
            // surfaces through status alone.
            SyncSpaceClientException apiException = findClientException(e);
            if (apiException != null && apiException.isSubscriptionUploadLimitExceeded()) {
                notification.accept(failureMessage);
            }
            status.accept("Sync failed: " + failureMessage);
        } finally {
            running.set(false);
        }
    }

    /**
     * Prefers a non-blank API message from any SyncSpaceClientException in the cause chain, then
     * the exception's own message, and falls back to a fixed text when both are null or blank.
     */
    private String failureMessage(Throwable exception) {
        SyncSpaceClientException apiException = findClientException(exception);
        if (apiException != null && apiException.getApiMessage() != null && !apiException.getApiMessage().isBlank()) {
            return apiException.getApiMessage();
        }
        String message = exception == null ? null : exception.getMessage();
        return message == null || message.isBlank() ? "Unknown synchronization error." : message;
    }

    /**
     * Walks getCause() outward from the given throwable and returns the first
     * SyncSpaceClientException, or null when the chain has none or the argument is null.
     */
    private SyncSpaceClientException findClientException(Throwable exception) {
        Throwable current = exception;
        while (current != null) {
            if (current instanceof SyncSpaceClientException apiException) {
                return apiException;
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * Flattens the server tree with each folder placed before its children; the ArrayList copy is
     * mutable because createLocalFolders appends to it.
     */
    private List<FolderDto> loadFolders() {
        return new ArrayList<>(api.folders().stream().flatMap(this::flattenFolder).toList());
    }

    /**
     * Every folder resolves through materialize, which uses the map as a memo, so each parent path
     * is built once.
     */
    private Map<Long, Path> materializePaths(List<FolderDto> folders) {
        Map<Long, Path> remotePaths = new HashMap<>();
        for (FolderDto f : folders) {
            materialize(f, folders, remotePaths);
        }
        return remotePaths;
    }

    /**
     * Pushes renames and moves the user made to tracked folders, found by file key. Folders go
     * shallowest first, so a renamed parent's new state entry is in place before its children look
     * up their parent id. A folder is pushed only when the server still has it at its recorded
     * path; a folder changed on both sides is left to the server-to-local steps. Returns true when
     * any server change was sent.
     */
    private boolean applyLocalFolderRenamesOrMoves(
            SyncStateStore syncState,
            List<FolderDto> folders,
            Map<Long, Path> remotePaths,
            Map<String, LocalFolder> localFoldersByKey
    ) {
        boolean changed = false;
        // remotePaths must hold every listed folder; depth is the number of path elements, so
        // root/Work sorts before root/Work/Reports.
        List<FolderDto> ordered = folders.stream()
                .sorted(Comparator.comparingInt(folderDto -> remotePaths.get(folderDto.folderId).getNameCount()))
                .toList();
        for (FolderDto folder : ordered) {
            // Top-level folders and system folders are never renamed or moved from the local side.
            if (isProtectedFolder(folder)) {
                continue;
            }
            SyncStateStore.FolderEntry tracked = syncState.byFolderId(folder.folderId);
            // Without a recorded file key there is nothing to match the folder by after a rename.
            if (tracked == null || tracked.fileKey() == null || tracked.fileKey().isBlank()) {
                continue;
            }
            Path serverExpected = remotePaths.get(folder.folderId).normalize();
            Path previousLocal = root.resolve(tracked.relativePath()).normalize();
            LocalFolder currentLocal = localFoldersByKey.get(tracked.fileKey());
            // Skips when the key is no longer found locally, the folder is still at its recorded
            // path, or the server path already differs from the recorded one.
            if (currentLocal == null
                    || currentLocal.path().equals(previousLocal)
                    || !serverExpected.equals(previousLocal)) {
                continue;
            }
            // Looked up in state by the new parent's relative path; null when the folder now sits
            // directly under root or its new parent is untracked.
            Long targetParentId = parentFolderId(syncState, currentLocal.path());
            String newName = currentLocal.path().getFileName().toString();
            // E.g. renaming Work/Old to Work/New sets only renamed, while dragging Work/Old to
            // Home/Old sets only moved.
            boolean moved = !Objects.equals(tracked.parentFolderId(), targetParentId);
            boolean renamed = !Objects.equals(tracked.name(), newName);
            // A path change caused only by an ancestor's rename leaves both flags false, and such
            // a folder is skipped here.
            if (!moved && !renamed) {
                continue;
            }
            // Direct children of SharedFolders keep their server name; the local rename is undone.
            if (renamed && isDirectChildOfSharedFolders(folder, folders)) {
                // The server name is restored within the folder's current parent, so a combined
                // move and rename still sends the move.
                Path restoredLocal = currentLocal.path().resolveSibling(safe(folder.name)).normalize();
                LOGGER.info(
                        "Ignoring local rename for SharedFolders child {} from {} to {}; restoring {}",
                        tracked.folderId(),
                        previousLocal,
                        currentLocal.path(),
                        restoredLocal
                );
                syncState.recordInfo(
                        "ignored-local-folder-rename",
                        "Ignored local rename for SharedFolders child " + tracked.folderId()
                                + " from " + tracked.relativePath() + " to " + currentLocal.relativePath()
                );
                if (!currentLocal.path().equals(restoredLocal)) {
                    // An existing directory is never overwritten; the folder is left where it is
                    // and its state entry unchanged for this run.
                    if (Files.exists(restoredLocal)) {
                        LOGGER.warn(
                                "Cannot restore SharedFolders child {} to {} because that path already exists",
                                tracked.folderId(),
                                restoredLocal
                        );
                        continue;
                    }
                    try {
                        Files.createDirectories(restoredLocal.getParent());
                        Files.move(currentLocal.path(), restoredLocal, StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        // A failed restore is only logged. The state below records the folder
                        // where it still is, so it stays tracked and is not uploaded again.
                        LOGGER.error(e.getMessage());
                        restoredLocal = currentLocal.path();
                    }
                }
                // Rebuilt so the state update and any move below use the restored path and the
                // server name.
                currentLocal = new LocalFolder(restoredLocal, relative(restoredLocal), fileKey(restoredLocal));
                newName = folder.name;
                renamed = false;
            }
            // Reached after a reverted rename with no move: only the state is refreshed, and
            // changed stays false.
            if (!moved && !renamed) {
                syncState.putFolder(
                        tracked.folderId(),
                        tracked.parentFolderId(),
                        root.relativize(currentLocal.path()),
                        folder.name,
                        folder.systemType,
                        currentLocal.fileKey()
                );
                continue;
            }
            status.accept("Syncing folder rename/move for " + newName);
            LOGGER.info(
                    "Applying local folder rename/move for folder {} from {} to {}",
                    tracked.folderId(),
                    previousLocal,
                    currentLocal.path()
            );
            syncState.recordInfo(
                    "local-folder-rename-move",
                    "Folder " + tracked.folderId() + " moved from " + tracked.relativePath()
                            + " to " + currentLocal.relativePath()
            );
            // A move and a rename are two separate server calls, each preceded by
            // prepareSyncMetadata with the current path, the new relative path and the recorded
            // one.
            if (moved) {
                api.prepareSyncMetadata(currentLocal.path(), currentLocal.relativePath(), tracked.relativePath());
                api.moveFolder(tracked.folderId(), targetParentId);
            }
            if (renamed) {
                api.prepareSyncMetadata(currentLocal.path(), currentLocal.relativePath(), tracked.relativePath());
                api.renameFolder(tracked.folderId(), newName);
            }
            // State now records the new parent, path and name; setting changed makes the caller
            // reload the server tree.
            syncState.putFolder(
                    tracked.folderId(),
                    targetParentId,
                    root.relativize(currentLocal.path()),
                    newName,
                    folder.systemType,
                    currentLocal.fileKey()
            );
            changed = true;
        }
        return changed;
    }

    /**
     * Pushes deletions of tracked folders whose directories are gone. Deleted direct children of
     * SharedFolders are not removed on the server; their file entries are dropped so the files
     * download again. Other missing folders are deleted deepest first, each after its tracked
     * files, unless their file key still appears locally, which marks a move rather than a delete.
     */
    private boolean applyLocalFolderDeletes(SyncStateStore syncState, Map<String, LocalFolder> localFoldersByKey) {
        boolean changed = false;
        // Relative paths of SharedFolders children whose directory is missing; every folder
        // beneath them is spared below.
        List<String> missingSharedFolderRoots = syncState.folderEntries().stream()
                .filter(folderEntry -> isDirectChildOfSharedFolders(folderEntry, syncState))
                .filter(folderEntry -> Files.notExists(root.resolve(folderEntry.relativePath())))
                .map(SyncStateStore.FolderEntry::relativePath)
                .toList();
        for (String protectedRoot : missingSharedFolderRoots) {
            String prefix = pathPrefix(protectedRoot);
            LOGGER.info("Ignoring local delete for SharedFolders child {}; restoring it from the server", protectedRoot);
            syncState.recordInfo("ignored-local-shared-folder-delete", "Ignored local delete for SharedFolders child " + protectedRoot);
            // Only file entries go; the folder entry stays, so synchronizeRemoteFolders recreates
            // the directory and the now untracked server files are downloaded again.
            for (SyncStateStore.Entry file : syncState.fileEntries().stream()
                    .filter(entry -> entry.relativePath().equals(protectedRoot) || entry.relativePath().startsWith(prefix))
                    .toList()) {
                syncState.remove(file.fileId());
            }
        }
        // Protected folders are excluded, and a folder whose file key is still found locally has
        // moved rather than vanished. Descending depth makes Work/A/B go before Work/A.
        List<SyncStateStore.FolderEntry> missing = syncState.folderEntries().stream()
                .filter(folderEntry -> !isProtectedFolder(folderEntry))
                .filter(folderEntry -> !isInsideMissingSharedFolderSubtree(folderEntry.relativePath(), missingSharedFolderRoots))
                .filter(folderEntry -> Files.notExists(root.resolve(folderEntry.relativePath())))
                .filter(folderEntry -> folderEntry.fileKey() == null
                        || folderEntry.fileKey().isBlank()
                        || !localFoldersByKey.containsKey(folderEntry.fileKey()))
                .sorted(Comparator.comparingInt((SyncStateStore.FolderEntry folderEntry) ->
                        Path.of(folderEntry.relativePath()).getNameCount()).reversed())
                .toList();
        for (SyncStateStore.FolderEntry folder : missing) {
            // pathPrefix adds a separator, so folder Docs matches Docs/x but not Docs2/x.
            String prefix = pathPrefix(folder.relativePath());
            // Reads the current entries each time, so files already deleted with a deeper folder
            // are not deleted again.
            for (SyncStateStore.Entry file : syncState.fileEntries().stream()
                    .filter(fileEntry -> fileEntry.relativePath().equals(folder.relativePath())
                            || fileEntry.relativePath().startsWith(prefix))
                    .toList()) {
                status.accept("Deleting remote file " + Path.of(file.relativePath()).getFileName());
                api.prepareSyncMetadata(null, file.relativePath(), file.relativePath());
                api.deleteFile(file.fileId());
                syncState.remove(file.fileId());
            }
            status.accept("Deleting remote folder " + folder.name());
            LOGGER.info("Applying local folder delete for folder {}", folder.folderId());
            syncState.recordInfo("local-folder-delete", "Deleting remote folder " + folder.folderId());
            // The local path passed is null because nothing exists locally any more.
            api.prepareSyncMetadata(null, folder.relativePath(), folder.relativePath());
            api.deleteFolder(folder.folderId());
            syncState.removeFolder(folder.folderId());
            changed = true;
        }
        return changed;
    }

    /**
     * Makes each server folder present at its materialized path. A tracked folder whose recorded
     * directory still exists while the new path is free is moved there with its content; parents
     * come before children in the list, so a child carried along by its parent finds its old path
     * gone and is not moved again. Every folder is then recorded with its current path, name, type
     * and file key.
     */
    private void synchronizeRemoteFolders(SyncStateStore syncState, List<FolderDto> folders, Map<Long, Path> remotePaths) throws Exception {
        for (FolderDto folder : folders) {
            Path expectedLocal = remotePaths.get(folder.folderId).normalize();
            SyncStateStore.FolderEntry tracked = syncState.byFolderId(folder.folderId);
            if (tracked != null) {
                Path previousLocal = root.resolve(tracked.relativePath()).normalize();
                if (!previousLocal.equals(expectedLocal) && Files.exists(previousLocal) && Files.notExists(expectedLocal)) {
                    status.accept("Moving folder " + expectedLocal.getFileName());
                    LOGGER.info("Applying server folder rename/move for folder {} from {} to {}", folder.folderId, previousLocal, expectedLocal);
                    syncState.recordInfo("server-folder-rename-move", "Folder " + folder.folderId + " moved from " + relative(previousLocal) + " to " + relative(expectedLocal));
                    Files.createDirectories(expectedLocal.getParent());
                    Files.move(previousLocal, expectedLocal, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Creates the directory when it is new on the server or was removed locally, and does
            // nothing when it already exists.
            Files.createDirectories(expectedLocal);
            syncState.putFolder(folder.folderId, folder.parentId, root.relativize(expectedLocal), folder.name, folder.systemType, fileKey(expectedLocal));
        }
    }

    /**
     * Creates a server folder for each local directory that state does not know. The walk is
     * sorted shallowest first, so a new parent is recorded before its children look up its id.
     */
    private void createLocalFolders(SyncStateStore syncState, List<FolderDto> folders, Map<Long, Path> remotePaths) throws Exception {
        List<Path> localFolders;
        try (var stream = Files.walk(root)) {
            localFolders = stream
                    .filter(Files::isDirectory)
                    .filter(path -> !path.equals(root))
                    .sorted(Comparator.comparingInt(Path::getNameCount))
                    .toList();
        }
        for (Path local : localFolders) {
            String relative = relative(local);
            if (syncState.byFolderRelativePath(relative) != null) {
                continue;
            }
            Long parentId = parentFolderId(syncState, local);
            // An untracked parent below root means the parent itself was skipped, so its children
            // are skipped too instead of being created at the wrong level.
            if (parentId == null && !local.getParent().equals(root)) {
                continue;
            }
            status.accept("Creating remote folder " + local.getFileName());
            LOGGER.info("Creating remote folder for local directory {}", local);
            api.prepareSyncMetadata(local, relative, null);
            FolderDto created = api.createFolder(parentId, local.getFileName().toString());
            folders.add(created);
            // Registers the new folder in the caller's list and map; the caller then rebuilds the
            // map from the name the server returned.
            remotePaths.put(created.folderId, local);
            syncState.putFolder(created.folderId, created.parentId, root.relativize(local), created.name, created.systemType, fileKey(local));
            syncState.recordInfo("local-folder-created", "Created remote folder " + created.folderId + " for " + relative);
        }
    }

    /**
     * Reconciles one server file with its expected local path. For a tracked file it first applies
     * a server rename or move, or, when the file is gone locally, a local rename or move found by
     * hash or else a local delete. It then downloads what is missing, uploads local edits against
     * the recorded revision and hash, pulls server edits when the local copy is unchanged, and
     * keeps both versions when an unlinked local file differs.
     */
    private void synchronizeRemoteFile(
            SyncStateStore syncState,
            long folderId,
            FileDto remoteFile,
            Path expectedLocal,
            Map<String, List<LocalFile>> localFilesByHash,
            Set<Long> seenRemoteFiles
    ) throws Exception {
        SyncStateStore.Entry tracked = syncState.byFileId(remoteFile.fileId);
        if (tracked != null) {
            Path previousLocal = root.resolve(tracked.relativePath()).normalize();
            // Moves only when the old file still exists and the target is free, so a server rename
            // never overwrites a local file.
            if (!previousLocal.equals(expectedLocal.normalize()) && Files.exists(previousLocal) && Files.notExists(expectedLocal)) {
                status.accept("Renaming " + previousLocal.getFileName() + " to " + expectedLocal.getFileName());
                LOGGER.info("Applying server rename/move for file {} from {} to {}", remoteFile.fileId, previousLocal, expectedLocal);
                syncState.recordInfo("server-rename-move", "File " + remoteFile.fileId + " moved from " + relative(previousLocal) + " to " + relative(expectedLocal));
                Files.createDirectories(expectedLocal.getParent());
                Files.move(previousLocal, expectedLocal, StandardCopyOption.REPLACE_EXISTING);
            }
            // The tracked file is gone locally: either it was renamed/moved (same hash elsewhere) or deleted.
            if (Files.notExists(previousLocal) && Files.notExists(expectedLocal)) {
                LocalFile renamedOrMoved = findLocalRenameOrMoveCandidate(syncState, tracked, localFilesByHash);
                if (renamedOrMoved != null) {
                    applyLocalRenameOrMove(syncState, tracked, renamedOrMoved.folderId(), renamedOrMoved.path(), renamedOrMoved.hash());
                    return;
                }
                status.accept("Deleting remote file " + Path.of(tracked.relativePath()).getFileName());
                LOGGER.info("Applying local delete for file {}", remoteFile.fileId);
                syncState.recordInfo("local-file-delete", "Deleting remote file " + remoteFile.fileId);
                api.prepareSyncMetadata(null, tracked.relativePath(), tracked.relativePath());
                api.deleteFile(remoteFile.fileId);
                syncState.remove(remoteFile.fileId);
                return;
            }
        }
        // Only untracked files reach this with no local copy; tracked ones were moved in above or
        // have already returned.
        if (Files.notExists(expectedLocal)) {
            download(remoteFile, expectedLocal);
        }
        if (Files.exists(expectedLocal)) {
            String localHash = Hashing.sha256(expectedLocal);
            String remoteHash = normalizeHash(remoteFile.sha256Hex);
            // A local file with this name that state never linked to this server file, with
            // different content: both were created independently. It is uploaded, the server's
            // answer becomes the conflict copy, and the server version is downloaded to this path.
            if (tracked == null && !localHash.equals(remoteHash)) {
                status.accept("Preserving simultaneous upload for " + expectedLocal.getFileName());
                api.prepareSyncMetadata(expectedLocal, relative(expectedLocal), null);
                FileDto conflictFile = api.upload(folderId, expectedLocal);
                seenRemoteFiles.add(conflictFile.fileId);
                resolveNewUploadConflict(syncState, folderId, expectedLocal, localHash, conflictFile, remoteFile);
                return;
            }
            if (tracked != null) {
                String previousHash = normalizeHash(tracked.contentHash());
                // A blank recorded hash turns off change detection. Local edits win this branch
                // even if the server changed too; a conflict answer or a different file id sends
                // the result to resolveContentConflict.
                if (!previousHash.isBlank() && !localHash.equals(previousHash)) {
                    status.accept("Uploading changes for " + expectedLocal.getFileName());
                    LOGGER.info("Replacing remote content for file {} from local {}", remoteFile.fileId, expectedLocal);
                    syncState.recordInfo("local-content-changed", "Replacing remote content for file " + remoteFile.fileId + " from " + relative(expectedLocal));
                    // E.g. a recorded revision of 0 with a server revision of null sends 1, while
                    // a recorded revision of 4 is sent as is.
                    long expectedRevision = tracked.serverRevision() > 0 ? tracked.serverRevision() : normalizedRevision(remoteFile.revision);
                    api.prepareSyncMetadata(expectedLocal, relative(expectedLocal), tracked.relativePath());
                    FileDto uploaded = api.replaceContent(remoteFile.fileId, expectedLocal, expectedRevision, previousHash);
                    if (!uploaded.conflict && Objects.equals(uploaded.fileId, remoteFile.fileId)) {
                        syncState.put(uploaded.fileId, folderId, root.relativize(expectedLocal), normalizeHash(uploaded.sha256Hex), normalizedRevision(uploaded.revision));
                    } else {
                        resolveContentConflict(syncState, folderId, remoteFile.fileId, expectedLocal, localHash, uploaded, seenRemoteFiles);
                    }
                    return;
                }
                // The server changed and the local copy did not, so the file is downloaded and
                // rehashed; when both changed, the branch above has already returned.
                if (!remoteHash.isBlank() && !remoteHash.equals(previousHash) && localHash.equals(previousHash)) {
                    syncState.recordInfo("server-content-changed", "Downloading changed server content for file " + remoteFile.fileId + " to " + relative(expectedLocal));
                    download(remoteFile, expectedLocal);
                    localHash = Hashing.sha256(expectedLocal);
                }
            }
            // Records the hash actually on disk together with the server revision, so the next run
            // compares against this state.
            syncState.put(remoteFile.fileId, folderId, root.relativize(expectedLocal), localHash, normalizedRevision(remoteFile.revision));
        }
    }

    /**
     * Uploads regular files in one folder directory that neither match a server file name there
     * nor are tracked by path. A file whose hash equals a tracked entry whose old path is gone is
     * taken as that file renamed or moved instead. When the upload comes back as a conflict, the
     * same-named server file is fetched and treated as canonical.
     */
    private void uploadNewLocalFiles(
            SyncStateStore syncState,
            long folderId,
            Path dir,
            Set<String> mappedLocalNames,
            Set<Long> seenRemoteFiles
    ) throws Exception {
        try (var stream = Files.list(dir)) {
            for (Path local : stream.filter(Files::isRegularFile).toList()) {
                if (mappedLocalNames.contains(local.getFileName().toString().toLowerCase(Locale.ROOT))
                        || syncState.byRelativePath(relative(local)) != null) {
                    continue;
                }
                String hash = Hashing.sha256(local);
                SyncStateStore.Entry sameContent = syncState.byHash(hash);
                // A match whose old path still exists is a copy, not a move, so it falls through
                // to an upload.
                if (sameContent != null) {
                    Path previousLocal = root.resolve(sameContent.relativePath()).normalize();
                    if (Files.notExists(previousLocal)) {
                        applyLocalRenameOrMove(syncState, sameContent, folderId, local, hash);
                        // Marked as seen so the end-of-run sweep does not take the adopted file
                        // for a server delete.
                        seenRemoteFiles.add(sameContent.fileId());
                        continue;
                    }
                }
                status.accept("Uploading " + local.getFileName());
                LOGGER.info("Uploading {} to remote folder {}", local, folderId);
                syncState.recordInfo("upload", "Uploading " + relative(local) + " to folder " + folderId);
                api.prepareSyncMetadata(local, relative(local), null);
                FileDto uploaded = api.upload(folderId, local);
                seenRemoteFiles.add(uploaded.fileId);
                if (uploaded.conflict) {
                    // The server returned a conflict copy, so the canonical file is found by
                    // case-insensitive name in a fresh listing; if it is absent the run fails.
                    FileDto canonical = api.files(folderId).stream()
                            .filter(file -> file.name != null && file.name.equalsIgnoreCase(local.getFileName().toString()))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException("Canonical file was not found after creating a conflict copy."));
                    seenRemoteFiles.add(canonical.fileId);
                    resolveNewUploadConflict(syncState, folderId, local, hash, uploaded, canonical);
                    continue;
                }
                syncState.put(uploaded.fileId, folderId, root.relativize(local), hash, normalizedRevision(uploaded.revision));
            }
        }
    }

    /**
     * Every tracked file not listed by any folder in this run was deleted on the server, so its
     * state entry goes and, in most cases, its local copy.
     */
    private void removeRemoteDeletedFiles(SyncStateStore syncState, Set<Long> seenRemoteFiles) throws Exception {
        for (SyncStateStore.Entry tracked : syncState.fileEntries()) {
            if (seenRemoteFiles.contains(tracked.fileId())) {
                continue;
            }
            Path local = root.resolve(tracked.relativePath()).normalize();
            // A path that a file seen on the server now holds stays; only the old entry goes.
            boolean heldByAnother = syncState.fileEntries().stream().anyMatch(other -> other.fileId() != tracked.fileId()
                    && seenRemoteFiles.contains(other.fileId()) && other.relativePath().equals(tracked.relativePath()));
            if (Files.exists(local) && !heldByAnother) {
                status.accept("Removing " + local.getFileName());
                LOGGER.info("Applying server delete for file {} at {}", tracked.fileId(), local);
                Files.deleteIfExists(local);
            }
            syncState.recordInfo("server-file-delete", "Removed local state for file " + tracked.fileId());
            syncState.remove(tracked.fileId());
        }
    }

    /**
     * Deletes the local directory and state entry of each tracked folder absent from the server
     * tree, deepest first so nested entries are handled before their ancestors.
     * synchronizeRemoteFolders has just recorded every server folder, so the entries left absent
     * are those the server no longer lists.
     */
    private void removeRemoteDeletedFolders(SyncStateStore syncState, List<FolderDto> remoteFolders) throws Exception {
        Set<Long> remoteIds = remoteFolders.stream()
                .map(folder -> folder.folderId)
                .collect(HashSet::new, HashSet::add, HashSet::addAll);
        for (SyncStateStore.FolderEntry tracked : syncState.folderEntries().stream()
                .filter(folder -> !remoteIds.contains(folder.folderId()))
                .sorted(Comparator.comparingInt((SyncStateStore.FolderEntry folder) ->
                        Path.of(folder.relativePath()).getNameCount()).reversed())
                .toList()) {
            Path local = root.resolve(tracked.relativePath()).normalize();
            if (Files.exists(local)) {
                status.accept("Removing folder " + local.getFileName());
                LOGGER.info("Applying server delete for folder {} at {}", tracked.folderId(), local);
                deleteRecursively(local);
            }
            syncState.recordInfo("server-folder-delete", "Removed local state for folder " + tracked.folderId());
            syncState.removeFolder(tracked.folderId());
        }
    }

    /**
     * Sends a local rename or move of a tracked file: a different target folder id means moved, a
     * different file name means renamed, and either can happen alone. The move is sent before the
     * rename. The state entry then points at the new path and hash and keeps the recorded server
     * revision.
     */
    private void applyLocalRenameOrMove(
            SyncStateStore syncState,
            SyncStateStore.Entry tracked,
            long targetFolderId,
            Path local,
            String hash
    ) {
        String newName = local.getFileName().toString();
        Path previousLocal = root.resolve(tracked.relativePath()).normalize();
        boolean moved = tracked.folderId() != targetFolderId;
        boolean renamed = !previousLocal.getFileName().toString().equals(newName);
        if (!moved && !renamed) {
            return;
        }
        status.accept("Syncing rename/move for " + newName);
        LOGGER.info("Applying local rename/move for file {} from {} to {}", tracked.fileId(), previousLocal, local);
        syncState.recordInfo("local-rename-move", "File " + tracked.fileId() + " moved from " + relative(previousLocal) + " to " + relative(local));
        if (moved) {
            api.prepareSyncMetadata(local, relative(local), tracked.relativePath());
            api.moveFile(tracked.fileId(), targetFolderId);
        }
        if (renamed) {
            api.prepareSyncMetadata(local, relative(local), tracked.relativePath());
            api.renameFile(tracked.fileId(), newName);
        }
        syncState.put(tracked.fileId(), targetFolderId, root.relativize(local), hash, tracked.serverRevision());
    }

    /**
     * Keeps both versions after a rejected content replace: the local edit is moved to the
     * conflict name the server gave and recorded under the conflict file id, then the canonical
     * file, looked up again by id, is downloaded to the original path. It throws before changing
     * anything when the conflict path is already taken.
     */
    private void resolveContentConflict(
            SyncStateStore syncState,
            long folderId,
            long canonicalFileId,
            Path canonicalLocal,
            String localHash,
            FileDto conflictFile,
            Set<Long> seenRemoteFiles
    ) throws Exception {
        Path conflictLocal = canonicalLocal.resolveSibling(safe(conflictFile.name));
        if (Files.exists(conflictLocal)) {
            throw new IllegalStateException("Cannot preserve conflict copy because the local path already exists: " + conflictLocal);
        }
        Files.move(canonicalLocal, conflictLocal);
        syncState.put(
                conflictFile.fileId,
                folderId,
                root.relativize(conflictLocal),
                localHash,
                normalizedRevision(conflictFile.revision)
        );
        seenRemoteFiles.add(conflictFile.fileId);

        // A fresh listing supplies the canonical file's current revision for the state entry.
        FileDto canonical = api.files(folderId).stream()
                .filter(file -> Objects.equals(file.fileId, canonicalFileId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Canonical file disappeared while resolving a conflict."));
        download(canonical, canonicalLocal);
        String canonicalHash = Hashing.sha256(canonicalLocal);
        syncState.put(
                canonical.fileId,
                folderId,
                root.relativize(canonicalLocal),
                canonicalHash,
                normalizedRevision(canonical.revision)
        );

        String message = "Conflict preserved as " + conflictFile.name;
        syncState.recordWarning("content-conflict-preserved", message);
        notification.accept(message);
        status.accept(message);
    }

    /**
     * Works like resolveContentConflict, but for a file created on both sides, with the canonical
     * server file already known.
     */
    private void resolveNewUploadConflict(
            SyncStateStore syncState,
            long folderId,
            Path canonicalLocal,
            String localHash,
            FileDto conflictFile,
            FileDto canonical
    ) throws Exception {
        Path conflictLocal = canonicalLocal.resolveSibling(safe(conflictFile.name));
        if (Files.exists(conflictLocal)) {
            throw new IllegalStateException("Cannot preserve conflict copy because the local path already exists: " + conflictLocal);
        }
        Files.move(canonicalLocal, conflictLocal);
        syncState.put(
                conflictFile.fileId,
                folderId,
                root.relativize(conflictLocal),
                localHash,
                normalizedRevision(conflictFile.revision)
        );
        download(canonical, canonicalLocal);
        syncState.put(
                canonical.fileId,
                folderId,
                root.relativize(canonicalLocal),
                Hashing.sha256(canonicalLocal),
                normalizedRevision(canonical.revision)
        );

        String message = "Simultaneous upload preserved as " + conflictFile.name;
        syncState.recordWarning("new-file-conflict-preserved", message);
        notification.accept(message);
        status.accept(message);
    }

    /**
     * Missing revisions and revisions below 1 count as 1, e.g. null or 0 become 1 while 7 stays 7.
     */
    private long normalizedRevision(Long revision) {
        return revision == null || revision < 1 ? 1 : revision;
    }

    /**
     * Returns the first local file, in scan order, that has the tracked file's content hash and a
     * path state does not know, or null; a tracked path belongs to another file.
     */
    private LocalFile findLocalRenameOrMoveCandidate(
            SyncStateStore syncState,
            SyncStateStore.Entry tracked,
            Map<String, List<LocalFile>> localFilesByHash
    ) {
        List<LocalFile> candidates = localFilesByHash.getOrDefault(normalizeHash(tracked.contentHash()), List.of());
        for (LocalFile candidate : candidates) {
            if (syncState.byRelativePath(candidate.relativePath()) == null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Only files directly inside a mapped folder directory are scanned, so files loose in root are
     * never candidates; identical content in several places gives several entries under one hash.
     */
    private Map<String, List<LocalFile>> scanLocalFiles(Map<Long, Path> remotePaths) throws Exception {
        Map<String, List<LocalFile>> result = new HashMap<>();
        for (Map.Entry<Long, Path> entry : remotePaths.entrySet()) {
            Path dir = entry.getValue();
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (var stream = Files.list(dir)) {
                for (Path local : stream.filter(Files::isRegularFile).toList()) {
                    String hash = Hashing.sha256(local);
                    result.computeIfAbsent(hash, ignored -> new ArrayList<>())
                            .add(new LocalFile(local, entry.getKey(), relative(local), hash));
                }
            }
        }
        return result;
    }

    /**
     * Maps file key to folder for every directory below root; directories without a key are left
     * out and so cannot be followed across renames.
     */
    private Map<String, LocalFolder> scanLocalFoldersByKey() throws Exception {
        Map<String, LocalFolder> result = new HashMap<>();
        if (!Files.isDirectory(root)) {
            return result;
        }
        try (var stream = Files.walk(root)) {
            for (Path dir : stream
                    .filter(Files::isDirectory)
                    .filter(path -> !path.equals(root))
                    .toList()) {
                String key = fileKey(dir);
                if (key == null || key.isBlank()) {
                    continue;
                }
                result.put(key, new LocalFolder(dir.normalize(), relative(dir), key));
            }
        }
        return result;
    }

    /**
     * The existing file at the target path is replaced only once the transfer into the .part
     * sibling has finished, e.g. report.pdf is written as report.pdf.part first.
     */
    private void download(FileDto remoteFile, Path local) throws Exception {
        status.accept("Downloading " + remoteFile.name);
        LOGGER.info("Downloading remote file {} to {}", remoteFile.fileId, local);
        Files.createDirectories(local.getParent());
        // Download into a sibling temp file, then swap it in atomically.
        Path temp = local.resolveSibling(local.getFileName() + ".part");
        api.prepareSyncMetadata(local, relative(local), null);
        api.download(remoteFile.fileId, temp);
        Files.move(temp, local, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Null for a folder directly under root and also for a parent that state does not track;
     * callers tell the two apart themselves.
     */
    private Long parentFolderId(SyncStateStore syncState, Path localFolder) {
        Path parent = localFolder.getParent();
        if (parent == null || parent.equals(root)) {
            return null;
        }
        SyncStateStore.FolderEntry parentEntry = syncState.byFolderRelativePath(relative(parent));
        return parentEntry == null ? null : parentEntry.folderId();
    }

    /**
     * Top-level folders and any with a system type are never pushed from the local side; this
     * overload and the one below apply the same rule to state entries and server DTOs.
     */
    private boolean isProtectedFolder(SyncStateStore.FolderEntry folder) {
        return folder.parentFolderId() == null
                || (folder.systemType() != null && !folder.systemType().isBlank());
    }

    private boolean isProtectedFolder(FolderDto folder) {
        return folder.parentId == null
                || (folder.systemType != null && !folder.systemType.isBlank());
    }

    /**
     * True only when the parent, looked up in the given list, has the SharedFolders system type.
     */
    private boolean isDirectChildOfSharedFolders(FolderDto folder, List<FolderDto> folders) {
        if (folder.parentId == null) {
            return false;
        }
        return folders.stream()
                .filter(parent -> Objects.equals(parent.folderId, folder.parentId))
                .anyMatch(parent -> SHARED_FOLDERS_SYSTEM_TYPE.equalsIgnoreCase(parent.systemType));
    }

    /**
     * State-based form, used for folders whose directory may no longer exist.
     */
    private boolean isDirectChildOfSharedFolders(SyncStateStore.FolderEntry folder, SyncStateStore syncState) {
        if (folder.parentFolderId() == null) {
            return false;
        }
        SyncStateStore.FolderEntry parent = syncState.byFolderId(folder.parentFolderId());
        return parent != null && SHARED_FOLDERS_SYSTEM_TYPE.equalsIgnoreCase(parent.systemType());
    }

    /**
     * Matches a root itself or anything under it; the separator prefix keeps Shared/Team from
     * matching Shared/Team2.
     */
    private boolean isInsideMissingSharedFolderSubtree(String relativePath, List<String> missingSharedFolderRoots) {
        for (String protectedRoot : missingSharedFolderRoots) {
            if (relativePath.equals(protectedRoot) || relativePath.startsWith(pathPrefix(protectedRoot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the file system's separator unless present, e.g. Docs becomes Docs/ where the
     * separator is a slash.
     */
    private String pathPrefix(String relativePath) {
        return relativePath.endsWith(root.getFileSystem().getSeparator())
                ? relativePath
                : relativePath + root.getFileSystem().getSeparator();
    }

    /**
     * Reverse path order lists deeper entries before their parents, so each directory is empty by
     * the time it is deleted.
     */
    private void deleteRecursively(Path path) throws Exception {
        try (var stream = Files.walk(path)) {
            for (Path entry : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    /**
     * File-system identity of a path, which can stay the same across renames on one file system;
     * null when unsupported or unreadable, which turns off rename detection for that folder.
     */
    private String fileKey(Path path) {
        try {
            Object key = Files.readAttributes(path, BasicFileAttributes.class).fileKey();
            return key == null ? null : key.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Relative path string in the platform's separator form, as passed to the state store's path
     * lookups.
     */
    private String relative(Path local) {
        return root.relativize(local).toString();
    }

    /**
     * Null becomes empty and case is folded, so hex digests compare equal in either case.
     */
    private String normalizeHash(String hash) {
        return hash == null ? "" : hash.toLowerCase(Locale.ROOT);
    }

    /**
     * Resolves recursively through the parent chain and caches every path it builds; a parent id
     * missing from the list makes orElseThrow throw NoSuchElementException.
     */
    private Path materialize(FolderDto f, List<FolderDto> all, Map<Long, Path> cache) {
        if (cache.containsKey(f.folderId)) {
            return cache.get(f.folderId);
        }
        Path p = f.parentId == null ? root.resolve(safe(f.name)) : materialize(all.stream().filter(x -> Objects.equals(x.folderId, f.parentId)).findFirst().orElseThrow(), all, cache).resolve(safe(f.name));
        cache.put(f.folderId, p);
        return p;
    }

    /**
     * Yields the folder, then each child's subtree in turn; null children count as none.
     */
    private Stream<FolderDto> flattenFolder(FolderDto folder) {
        List<FolderDto> children = folder.children == null ? List.of() : folder.children;
        return Stream.concat(Stream.of(folder), children.stream().flatMap(this::flattenFolder));
    }

    /**
     * Replaces characters that paths may not contain with underscores, e.g. a/b:c becomes a_b_c;
     * an empty result becomes _, and the names . and .. become _ and __. A null name throws.
     */
    private static String safe(String n) {
        String name = n.replaceAll("[<>:\\|?*\"/\\\\]", "_");
        if (name.isEmpty()) {
            return "_";
        }
        return name.equals(".") || name.equals("..") ? name.replace('.', '_') : name;
    }

    /**
     * A local file found by scanLocalFiles, with the server folder id its directory maps to and
     * its hash.
     */
    private record LocalFile(Path path, long folderId, String relativePath, String hash) {
    }

    /**
     * A directory found by scanLocalFoldersByKey, together with the file key it was matched by.
     */
    private record LocalFolder(Path path, String relativePath, String fileKey) {
    }
}
