/*
 * Stores and restores a signed-in desktop session. Saving a LoginResponse writes the token to a
 * generic credential through the cmdkey command and writes the full session to session.properties
 * under the app root. Loading reads only that properties file and rebuilds a StoredSession, which
 * toLoginResponse turns back into a LoginResponse. Deleting removes both the credential and the
 * file. The token, crypt password and salt are Base64-encoded, while the other fields are stored
 * as plain text.
 */
package com.bradavex.sync.space.desktop.security;

import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.sync.space.desktop.config.AppPaths;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

public final class CredentialVault {
    /**
     * Credential target name shared by save and delete, so a delete removes the entry a save
     * created.
     */
    private static final String TARGET = "SyncSpaceDesktop";
    private static final Path SESSION = AppPaths.ROOT.resolve("session.properties");

    /**
     * Stores the token, Base64-encoded, as the password of the generic credential. run waits for
     * cmdkey to exit, and an IllegalStateException comes only from failing to start or wait for
     * it.
     */
    public void save(String username, String token) {
        run("cmdkey", "/generic:" + TARGET, "/user:" + username, "/pass:"
                + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The credential is written before the file, so if that step throws, no properties file is
     * written. Null fields become empty strings, so a later load treats a missing organizationId
     * or username as an incomplete session.
     */
    public void save(String username, LoginResponse loginResponse) {
        save(username, loginResponse.token);
        AppPaths.ensure();
        Properties properties = new Properties();
        properties.setProperty("username", username == null ? "" : username);
        properties.setProperty("token", encode(loginResponse.token));
        properties.setProperty("userId", value(loginResponse.userId));
        properties.setProperty("email", value(loginResponse.email));
        properties.setProperty("displayName", value(loginResponse.displayName));
        properties.setProperty("organizationId", value(loginResponse.organizationId));
        properties.setProperty("cryptPassword", encode(loginResponse.cryptPassword));
        properties.setProperty("cryptSalt", encode(loginResponse.cryptSalt));
        properties.setProperty("tokenExpiresAt", value(loginResponse.tokenExpiresAt));
        // Blank entries are dropped and the rest trimmed, de-duplicated and sorted, so [" b", "a",
        // null, "a"] is stored as "a,b".
        properties.setProperty("permissions", joinPermissions(loginResponse.permissions));
        // newOutputStream creates the file or truncates an existing one, so each save replaces the
        // whole previous session.
        try (var output = Files.newOutputStream(SESSION)) {
            // The token and key are only Base64-encoded, so only their owner may read the file.
            // Elsewhere (Windows) the user's own LOCALAPPDATA keeps it private.
            if (Files.getFileStore(SESSION).supportsFileAttributeView(PosixFileAttributeView.class)) {
                Files.setPosixFilePermissions(SESSION, PosixFilePermissions.fromString("rw-------"));
            }
            properties.store(output, "SyncSpaceDesktop session");
        } catch (Exception exception) {
            throw new IllegalStateException("Could not save desktop session", exception);
        }
    }

    /**
     * Returns empty when the file is missing, when a required field is blank or unparsable, or
     * when reading or decoding throws. Invalid Base64, for example, raises
     * IllegalArgumentException, which the catch turns into empty.
     */
    public Optional<StoredSession> load() {
        AppPaths.ensure();
        if (!Files.exists(SESSION)) {
            return Optional.empty();
        }
        Properties properties = new Properties();
        try (var input = Files.newInputStream(SESSION)) {
            properties.load(input);
            String token = decode(properties.getProperty("token", ""));
            String cryptPassword = decode(properties.getProperty("cryptPassword", ""));
            String cryptSalt = decode(properties.getProperty("cryptSalt", ""));
            String username = properties.getProperty("username", "");
            Long organizationId = parseLong(properties.getProperty("organizationId", ""));
            // These are the fields a usable session needs; userId, email, display name, expiry and
            // permissions may be empty.
            if (token.isBlank() || cryptPassword.isBlank() || cryptSalt.isBlank() || username.isBlank() || organizationId == null) {
                return Optional.empty();
            }
            return Optional.of(new StoredSession(
                    username,
                    token,
                    parseLong(properties.getProperty("userId", "")),
                    properties.getProperty("email", ""),
                    properties.getProperty("displayName", ""),
                    organizationId,
                    cryptPassword,
                    cryptSalt,
                    properties.getProperty("tokenExpiresAt", ""),
                    parsePermissions(properties.getProperty("permissions", ""))
            ));
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    /**
     * A failure to remove the credential is ignored, while a failure to remove the file is raised.
     * The existence check makes a file that survived deletion an error too.
     */
    public void delete() {
        try { run("cmdkey", "/delete:" + TARGET); } catch (Exception ignored) {}
        try {
            Files.deleteIfExists(SESSION);
            if (Files.exists(SESSION)) {
                throw new IllegalStateException("The saved desktop session still exists.");
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Could not remove the saved desktop session", exception);
        }
    }

    // Arguments are passed directly to the process, without a shell in between.
    private static void run(String... command) {
        // Error output is merged into standard output, and waitFor blocks the caller until the
        // command exits. The exit status is not inspected.
        try { new ProcessBuilder(command).redirectErrorStream(true).start().waitFor(); }
        catch (Exception e) { throw new IllegalStateException("Windows Credential Manager operation failed", e); }
    }
    private static String encode(String value) {
        return value == null ? "" : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Blank or null gives "" without decoding, which matches what encode writes for null.
     */
    private static String decode(String value) {
        if (value == null || value.isBlank()) return "";
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
    private static String value(Object value) { return value == null ? "" : String.valueOf(value); }
    /**
     * Null, blank or non-numeric text gives null; "42" gives 42 and "12x" gives null.
     */
    private static Long parseLong(String value) {
        try { return value == null || value.isBlank() ? null : Long.parseLong(value); }
        catch (NumberFormatException exception) { return null; }
    }
    private static String joinPermissions(List<String> permissions) {
        if (permissions == null || permissions.isEmpty()) return "";
        return permissions.stream()
                .filter(permission -> permission != null && !permission.isBlank())
                .map(String::trim)
                .distinct()
                .sorted()
                .reduce((left, right) -> left + "," + right)
                .orElse("");
    }

    /**
     * Splits the comma list written by joinPermissions and keeps its order; "a, b,,a" gives [a,
     * b].
     */
    private static List<String> parsePermissions(String value) {
        if (value == null || value.isBlank()) return List.of();
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(permission -> !permission.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Decoded session as read back from session.properties; userId may be null, and the string
     * fields may be empty.
     */
    public record StoredSession(
            String username,
            String token,
            Long userId,
            String email,
            String displayName,
            Long organizationId,
            String cryptPassword,
            String cryptSalt,
            String tokenExpiresAt,
            List<String> permissions
    ) {
        /**
         * Permissions are copied into an unmodifiable list, and a null list becomes an empty one.
         */
        public LoginResponse toLoginResponse() {
            LoginResponse response = new LoginResponse();
            response.username = username;
            response.token = token;
            response.userId = userId;
            response.email = email;
            response.displayName = displayName;
            response.organizationId = organizationId;
            response.cryptPassword = cryptPassword;
            response.cryptSalt = cryptSalt;
            response.tokenExpiresAt = tokenExpiresAt;
            response.permissions = permissions == null ? List.of() : List.copyOf(permissions);
            return response;
        }
    }
}
