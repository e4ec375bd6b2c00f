package com.bradavex.sync.space.desktop.startup;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Registers the program under the current user's Windows Run key, so it starts at sign-in, or
 * removes it, with the reg command.
 */
public final class StartupManager {
    /**
     * A per-user key, so writing it needs no administrator rights.
     */
    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String VALUE_NAME = "SyncSpaceDesktop";

    private StartupManager() {
    }

    /**
     * Runs at every start, so a failure comes back in the result and never throws.
     */
    public static StartupResult apply(boolean enabled) {
        try {
            if (enabled) {
                // Windows gives only the executable, which may sit under Program Files.
                ProcessHandle.Info info = ProcessHandle.current().info();
                // The full command line is preferred so arguments survive; a bare executable is
                // quoted so a path with spaces stays one token.
                String commandLine = info.commandLine().or(() -> info.command().map(command -> "\"" + command + "\""))
                        .orElseThrow(() -> new IllegalStateException("the command line of this process is unknown"));
                // /f overwrites an existing value, so enabling again updates the stored command
                // line.
                run(List.of("reg", "add", RUN_KEY, "/v", VALUE_NAME, "/t", "REG_SZ", "/d", commandLine, "/f"));
                return new StartupResult("Start at login enabled.");
            }
            // A value that is not there counts as removed; reg delete would fail on it.
            if (registered()) {
                run(List.of("reg", "delete", RUN_KEY, "/v", VALUE_NAME, "/f"));
            }
            return new StartupResult("Start at login disabled.");
        } catch (Exception exception) {
            // The message may read null when the exception carries none.
            return new StartupResult("Could not update start at login: " + exception.getMessage());
        }
    }

    // Arguments are passed directly to the process, without a shell in between.
    private static void run(List<String> command) throws IOException, InterruptedException {
        // Error output is merged in, so reg's error text reaches the exception message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read before waiting, so a full pipe cannot stall reg.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException(output.isBlank() ? "reg exited with " + exitCode : output);
        }
    }

    private static boolean registered() throws IOException, InterruptedException {
        Process process = new ProcessBuilder("reg", "query", RUN_KEY, "/v", VALUE_NAME).redirectErrorStream(true).start();
        // Output is drained and discarded for the same reason; only the exit code counts.
        process.getInputStream().transferTo(OutputStream.nullOutputStream());
        // Exit code 0 means the value exists.
        return process.waitFor() == 0;
    }

    public record StartupResult(String message) {
    }
}
