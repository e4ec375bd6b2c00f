/*
 * Holds the local sync index for one organization: maps of known files and folders keyed by server
 * id, backed by a SQLite database at AppPaths.DATA. load creates the tables or upgrades their
 * layout, then reads that organization's rows into memory. Callers look entries up and change them
 * through put and remove, and the database changes only when save rewrites every row of the
 * organization in one transaction. Events are written to sync_events right away, independently of
 * save. For organization 0 with no stored files, entries are imported once from the legacy
 * properties index.
 */
package com.bradavex.sync.space.desktop.sync;

import com.bradavex.sync.space.desktop.config.AppPaths;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class SyncStateStore {
    /**
     * Older properties-based index, read only by migrateLegacyProperties.
     */
    private static final Path LEGACY_STORE = AppPaths.ROOT.resolve("sync-index.properties");

    /**
     * Scopes every select, delete and insert; 0 is also the value the schema gives rows created
     * before the column existed.
     */
    private final long organizationId;
    /**
     * Keyed by folderId, so putting an existing id replaces its entry.
     */
    private final Map<Long, FolderEntry> folders = new HashMap<>();
    private final Map<Long, Entry> entries = new HashMap<>();

    private SyncStateStore(long organizationId) { this.organizationId = organizationId; }

    /**
     * Schema setup must run before loading, because loadDatabase selects columns that
     * initializeDatabase may still have to add.
     */
    static SyncStateStore load(long organizationId) {
        AppPaths.ensure();
        SyncStateStore store = new SyncStateStore(organizationId);
        try {
            store.initializeDatabase();
            store.loadDatabase();
            // Migration runs only for organization 0 and only while it has no file rows. Once save
            // has stored the migrated entries, later loads skip it.
            if (store.organizationId == 0 && store.entries.isEmpty()) {
                store.migrateLegacyProperties();
            }
            return store;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load local sync database", exception);
        }
    }

    /**
     * Deletes all of the organization's rows and reinserts the in-memory maps, so entries removed
     * in memory disappear from the database. Auto-commit is off, and commit runs only after every
     * insert, so an exception skips the commit.
     */
    void save() {
        AppPaths.ensure();
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteFiles =
                        connection.prepareStatement("delete from sync_files where organization_id = ?");
                 PreparedStatement deleteFolders =
                    connection.prepareStatement("delete from sync_folders where organization_id = ?")) {
                deleteFiles.setLong(1, organizationId);
                deleteFiles.executeUpdate();
                deleteFolders.setLong(1, organizationId);
                deleteFolders.executeUpdate();
            }
            // All rows written by one save share this timestamp.
            String now = Instant.now().toString();
            try (PreparedStatement insert = connection.prepareStatement("""
                    insert into sync_folders(organization_id, folder_id, parent_folder_id, relative_path, name, system_type, file_key, updated_at)
                    values (?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                for (FolderEntry folder : folders.values()) {
                    insert.setLong(1, organizationId);
                    insert.setLong(2, folder.folderId());
                    // parentFolderId is a Long; passing a null one to setLong would throw on
                    // unboxing, so SQL NULL is bound instead.
                    if (folder.parentFolderId() == null) insert.setObject(3, null);
                    else insert.setLong(3, folder.parentFolderId());
                    insert.setString(4, folder.relativePath());
                    insert.setString(5, folder.name());
                    insert.setString(6, folder.systemType());
                    insert.setString(7, folder.fileKey());
                    insert.setString(8, now);
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            try (PreparedStatement insert = connection.prepareStatement("""
                    insert into sync_files(organization_id, file_id, folder_id, relative_path, content_hash, server_revision, updated_at)
                    values (?, ?, ?, ?, ?, ?, ?)
                    """)) {
                for (Entry entry : entries.values()) {
                    insert.setLong(1, organizationId);
                    insert.setLong(2, entry.fileId());
                    insert.setLong(3, entry.folderId());
                    insert.setString(4, entry.relativePath());
                    // A null hash is stored as "", and byHash ignores blank hashes, so it still
                    // never matches.
                    insert.setString(5, entry.contentHash() == null ? "" : entry.contentHash());
                    insert.setLong(6, entry.serverRevision());
                    insert.setString(7, now);
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            connection.commit();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot save local sync database", exception);
        }
    }

    /**
     * Each event goes straight to sync_events through recordEvent, whose failures are swallowed.
     */
    void recordInfo(String action, String detail) { recordEvent("INFO", action, detail); }
    void recordWarning(String action, String detail) { recordEvent("WARN", action, detail); }
    void recordError(String action, String detail) { recordEvent("ERROR", action, detail); }

    FolderEntry byFolderId(long folderId) { return folders.get(folderId); }
    Entry byFileId(long fileId) { return entries.get(fileId); }
    /**
     * Linear scan; if two entries share a path, which one is returned depends on HashMap order.
     */
    Entry byRelativePath(String relativePath) { return entries.values().stream().filter(entry -> entry.relativePath().equals(relativePath)).findFirst().orElse(null); }
    /**
     * Blank hashes return null, so entries without a hash are never matched by content.
     */
    Entry byHash(String hash) { if (hash == null || hash.isBlank()) return null; return entries.values().stream().filter(entry -> hash.equals(entry.contentHash())).findFirst().orElse(null); }
    /**
     * Copies are returned, so callers may put or remove while iterating over them.
     */
    Collection<Entry> fileEntries() { return List.copyOf(entries.values()); }
    Collection<FolderEntry> folderEntries() { return List.copyOf(folders.values()); }
    FolderEntry byFolderRelativePath(String relativePath) { return folders.values().stream().filter(entry -> entry.relativePath().equals(relativePath)).findFirst().orElse(null); }
    FolderEntry byFolderFileKey(String fileKey) { if (fileKey == null || fileKey.isBlank()) return null; return folders.values().stream().filter(entry -> fileKey.equals(entry.fileKey())).findFirst().orElse(null); }

    /**
     * A revision of 0 is also what the schema and legacy migration use when none is known.
     */
    void put(long fileId, long folderId, Path relativePath, String contentHash) { put(fileId, folderId, relativePath, contentHash, 0L); }
    /**
     * The path is stored with Path.toString, so it uses the platform's separator and
     * byRelativePath must be given the same form.
     */
    void put(long fileId, long folderId, Path relativePath, String contentHash, long serverRevision) { entries.put(fileId, new Entry(fileId, folderId, relativePath.toString(), contentHash, serverRevision)); }
    /**
     * Stores no system type and no file key.
     */
    void putFolder(long folderId, Long parentFolderId, Path relativePath, String name) { putFolder(folderId, parentFolderId, relativePath, name, null, null); }
    void putFolder(long folderId, Long parentFolderId, Path relativePath, String name, String fileKey) { putFolder(folderId, parentFolderId, relativePath, name, null, fileKey); }
    void putFolder(long folderId, Long parentFolderId, Path relativePath, String name, String systemType, String fileKey) { folders.put(folderId, new FolderEntry(folderId, parentFolderId, relativePath.toString(), name, systemType, fileKey)); }
    void remove(long fileId) { entries.remove(fileId); }
    void removeFolder(long folderId) { folders.remove(folderId); }

    /**
     * For each table the order is: create it if absent, rebuild it if its key layout is old, add
     * missing columns, then create the indexes. Indexes come after the rebuild because dropping
     * the renamed old table also drops the indexes attached to it.
     */
    private void initializeDatabase() throws Exception {
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                    create table if not exists sync_folders (
                        organization_id integer not null default 0,
                        folder_id integer not null,
                        parent_folder_id integer,
                        relative_path text not null,
                        name text not null,
                        system_type text,
                        file_key text,
                        updated_at text not null,
                        primary key (organization_id, folder_id)
                    )
                    """);
            // Rebuilds the table when its primary key is not (organization_id, folder_id) or
            // file_key is missing. That can only happen for a table that existed before this
            // statement ran.
            rebuildSyncFoldersIfNeeded(connection);
            // A table that passes the rebuild check may still lack system_type, which is added
            // here.
            addColumnIfMissing(connection, "sync_folders", "system_type", "text");
            statement.executeUpdate("""
                    create index if not exists idx_sync_folders_org_relative_path
                    on sync_folders(organization_id, relative_path)
                    """);
            statement.executeUpdate("""
                    create index if not exists idx_sync_folders_org_file_key
                    on sync_folders(organization_id, file_key)
                    """);
            statement.executeUpdate("""
                    create table if not exists sync_files (
                        organization_id integer not null default 0,
                        file_id integer not null,
                        folder_id integer not null,
                        relative_path text not null,
                        content_hash text,
                        server_revision integer not null default 0,
                        updated_at text not null,
                        primary key (organization_id, file_id)
                    )
                    """);
            rebuildSyncFilesIfNeeded(connection);
            // A table already keyed by (organization_id, file_id) is not rebuilt, so this adds
            // server_revision if it is missing, with default 0 for existing rows.
            addColumnIfMissing(connection, "sync_files", "server_revision", "integer not null default 0");
            statement.executeUpdate("""
                    create index if not exists idx_sync_files_org_relative_path
                    on sync_files(organization_id, relative_path)
                    """);
            statement.executeUpdate("""
                    create index if not exists idx_sync_files_org_content_hash
                    on sync_files(organization_id, content_hash)
                    """);
            statement.executeUpdate("""
                    create table if not exists sync_events (
                        event_id integer primary key autoincrement,
                        organization_id integer not null default 0,
                        created_at text not null,
                        level text not null,
                        action text not null,
                        detail text
                    )
                    """);
            // Event tables created before organization_id existed get the column, and their old
            // rows read as organization 0.
            addColumnIfMissing(connection, "sync_events", "organization_id", "integer not null default 0");
        }
    }

    /**
     * Reads folders and then files for this organization, each through its own connection, into
     * maps that start empty in load.
     */
    private void loadDatabase() throws Exception {
        try (Connection connection = connection();
             PreparedStatement select = connection.prepareStatement("""
                     select folder_id, parent_folder_id, relative_path, name, system_type, file_key
                     from sync_folders
                     where organization_id = ?
                     """)) {
            select.setLong(1, organizationId);
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    // getLong returns 0 for SQL NULL, so getObject tells a root folder (null
                    // parent) apart from parent id 0.
                    Long parentFolderId = result.getObject("parent_folder_id") == null ? null : result.getLong("parent_folder_id");
                    FolderEntry entry = new FolderEntry(
                            result.getLong("folder_id"),
                            parentFolderId,
                            result.getString("relative_path"),
                            result.getString("name"),
                            result.getString("system_type"),
                            result.getString("file_key")
                    );
                    folders.put(entry.folderId(), entry);
                }
            }
        }

        try (Connection connection = connection();
             PreparedStatement select = connection.prepareStatement("""
                     select file_id, folder_id, relative_path, content_hash, server_revision
                     from sync_files
                     where organization_id = ?
                     """)) {
            select.setLong(1, organizationId);
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    Entry entry = new Entry(
                            result.getLong("file_id"),
                            result.getLong("folder_id"),
                            result.getString("relative_path"),
                            result.getString("content_hash"),
                            result.getLong("server_revision")
                    );
                    entries.put(entry.fileId(), entry);
                }
            }
        }
    }

    /**
     * Each file is keyed in the legacy file as file.<id>.path, with file.<id>.folderId and
     * file.<id>.hash beside it; file.17.path=docs/a.txt becomes entry 17. A missing folderId
     * becomes 0, and the revision is always 0. A non-numeric id throws, which skips the save and
     * records a warning instead.
     */
    private void migrateLegacyProperties() {
        if (!Files.exists(LEGACY_STORE)) return;
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(LEGACY_STORE)) {
            properties.load(input);
            for (String name : properties.stringPropertyNames()) {
                // Only the .path key is used to find each file, so the other keys of that file are
                // read through the prefix.
                if (!name.startsWith("file.") || !name.endsWith(".path")) continue;
                String id = name.substring("file.".length(), name.length() - ".path".length());
                long fileId = Long.parseLong(id);
                String prefix = "file." + id + ".";
                entries.put(fileId, new Entry(
                        fileId,
                        Long.parseLong(properties.getProperty(prefix + "folderId", "0")),
                        properties.getProperty(prefix + "path", ""),
                        properties.getProperty(prefix + "hash", ""),
                        0L
                ));
            }
            // Persists the imported entries so the next load finds rows and does not migrate
            // again.
            save();
            recordInfo("legacy-index-migrated", "Migrated " + entries.size() + " entries from sync-index.properties.");
        } catch (Exception exception) {
            recordWarning("legacy-index-migration-failed", exception.getMessage());
        }
    }

    /**
     * Opens its own connection, so events are stored even if save is never called. Failures are
     * ignored, so event logging never interrupts syncing.
     */
    private void recordEvent(String level, String action, String detail) {
        try (Connection connection = connection();
             PreparedStatement insert = connection.prepareStatement("""
                     insert into sync_events(organization_id, created_at, level, action, detail)
                     values (?, ?, ?, ?, ?)
                     """)) {
            insert.setLong(1, organizationId);
            insert.setString(2, Instant.now().toString());
            insert.setString(3, level);
            insert.setString(4, action);
            insert.setString(5, detail);
            insert.executeUpdate();
        } catch (Exception ignored) {
        }
    }

    private void addColumnIfMissing(Connection connection, String table, String column, String definition) throws Exception {
        try (PreparedStatement pragma = connection.prepareStatement("pragma table_info(" + table + ")");
             ResultSet result = pragma.executeQuery()) {
            while (result.next()) {
                if (column.equalsIgnoreCase(result.getString("name"))) return;
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("alter table " + table + " add column " + column + " " + definition);
        }
    }

        /**
         * Renames the old table, recreates it with the current layout, copies the rows and drops
         * the copy. A missing organization_id becomes 0 and a missing file_key becomes null.
         * system_type is not copied, so rebuilt folders have none.
         */
        private void rebuildSyncFoldersIfNeeded(Connection connection) throws Exception {
                if (hasPrimaryKey(connection, "sync_folders", "organization_id", "folder_id")
                        && hasColumn(connection, "sync_folders", "file_key")) return;
                boolean hasOrganizationId = hasColumn(connection, "sync_folders", "organization_id");
                boolean hasFileKey = hasColumn(connection, "sync_folders", "file_key");
                try (Statement statement = connection.createStatement()) {
                        statement.executeUpdate("alter table sync_folders rename to sync_folders_old");
                        statement.executeUpdate("""
                                create table sync_folders (
                                    organization_id integer not null default 0,
                                    folder_id integer not null,
                                    parent_folder_id integer,
                                    relative_path text not null,
                                    name text not null,
                                    system_type text,
                                    file_key text,
                                    updated_at text not null,
                                    primary key (organization_id, folder_id)
                                )
                                """);
                        statement.executeUpdate("""
                                insert into sync_folders(organization_id, folder_id, parent_folder_id, relative_path, name, file_key, updated_at)
                                select %s, folder_id, parent_folder_id, relative_path, name, %s, updated_at
                                from sync_folders_old
                                """.formatted(hasOrganizationId ? "organization_id" : "0", hasFileKey ? "file_key" : "null"));
                        statement.executeUpdate("drop table sync_folders_old");
                }
        }

        /**
         * Rebuilt only on a primary-key mismatch. The copy always sets server_revision to 0,
         * whether or not the old table had that column, and a missing organization_id becomes 0.
         */
        private void rebuildSyncFilesIfNeeded(Connection connection) throws Exception {
                if (hasPrimaryKey(connection, "sync_files", "organization_id", "file_id")) return;
                boolean hasOrganizationId = hasColumn(connection, "sync_files", "organization_id");
                try (Statement statement = connection.createStatement()) {
                        statement.executeUpdate("alter table sync_files rename to sync_files_old");
                        statement.executeUpdate("""
                                create table sync_files (
                                    organization_id integer not null default 0,
                                    file_id integer not null,
                                    folder_id integer not null,
                                    relative_path text not null,
                                    content_hash text,
                                    server_revision integer not null default 0,
                                    updated_at text not null,
                                    primary key (organization_id, file_id)
                                )
                                """);
                        statement.executeUpdate("""
                                insert into sync_files(organization_id, file_id, folder_id, relative_path, content_hash, server_revision, updated_at)
                                select %s, file_id, folder_id, relative_path, content_hash, 0, updated_at
                                from sync_files_old
                                """.formatted(hasOrganizationId ? "organization_id" : "0"));
                        statement.executeUpdate("drop table sync_files_old");
                }
        }

        /**
         * The pk column of table_info is the column's 1-based position in the primary key, or 0 if
         * it is not part of it. The list is filled by position, then compared in order and
         * ignoring case. A table keyed only by folder_id gives [folder_id], whose size differs
         * from 2, so the result is false.
         */
        private boolean hasPrimaryKey(Connection connection, String table, String... columns) throws Exception {
                List<String> primaryKeyColumns = new ArrayList<>();
                try (PreparedStatement pragma = connection.prepareStatement("pragma table_info(" + table + ")");
                         ResultSet result = pragma.executeQuery()) {
                        while (result.next()) {
                                int index = result.getInt("pk");
                                if (index <= 0) continue;
                                while (primaryKeyColumns.size() < index) primaryKeyColumns.add("");
                                primaryKeyColumns.set(index - 1, result.getString("name"));
                        }
                }
                if (primaryKeyColumns.size() != columns.length) return false;
                for (int i = 0; i < columns.length; i++) {
                        if (!columns[i].equalsIgnoreCase(primaryKeyColumns.get(i))) return false;
                }
                return true;
        }

        /**
         * Same table_info scan as addColumnIfMissing, but it only reports whether the column
         * exists.
         */
        private boolean hasColumn(Connection connection, String table, String column) throws Exception {
        try (PreparedStatement pragma = connection.prepareStatement("pragma table_info(" + table + ")");
             ResultSet result = pragma.executeQuery()) {
            while (result.next()) {
                if (column.equalsIgnoreCase(result.getString("name"))) return true;
            }
        }
        return false;
    }

    /**
     * A new connection for each call; every caller closes it with try-with-resources.
     */
    private static Connection connection() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + AppPaths.DATA);
    }

    /**
     * One synced file. contentHash may be null in memory, but save stores it as "".
     */
    record Entry(long fileId, long folderId, String relativePath, String contentHash, long serverRevision) {}
    /**
     * One synced folder. parentFolderId is null for a folder without a parent, and systemType and
     * fileKey are optional.
     */
    record FolderEntry(long folderId, Long parentFolderId, String relativePath, String name, String systemType, String fileKey) {}
}
