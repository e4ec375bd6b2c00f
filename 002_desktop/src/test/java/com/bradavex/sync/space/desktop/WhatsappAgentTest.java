package com.bradavex.sync.space.desktop;

import com.bradavex.sync.space.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.bradavex.sync.space.desktop.AppDriver.fx;
import static com.bradavex.sync.space.desktop.AppDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The WhatsApp campaign agent runs after a sign-in with AGENT_WATSAPP only; the stub server
 * prints each recipient result it records.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WhatsappAgentTest {
    private static final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private static final AppDriver driver = new AppDriver();
    private static StubServer server;

    @BeforeAll
    static void start() throws Exception {
        PrintStream console = System.out;
        // The stub server prints results to System.out, so it is copied into serverOutput while
        // still echoing to the console; this is set before the server starts.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                serverOutput.write(b);
            }
        }, true));
        server = AppDriver.server();
        AppDriver.configure(server);
        driver.start();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static boolean agentRuns() {
        // The agent is seen only through its thread name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("whatsapp-campaign"));
    }

    private static String recorded() {
        // Server threads may still be appending while this reads.
        synchronized (serverOutput) {
            return serverOutput.toString();
        }
    }

    @Test
    @Order(1)
    void theAgentStartsWithThePermissionAndReportsTheMessagesSeenOnTheScreenAsSent() {
        driver.signIn("agent@syncspace.test", "agent-secret");
        waitUntil("the agent runs", WhatsappAgentTest::agentRuns);
        // The agent id is "desktop:" plus the OS user name, as the server records it.
        String agentId = "desktop:" + System.getProperty("user.name");
        // Each chat opens in the browser stand-in, loads for 15 s, and the screen is read through the server's OCR.
        waitUntil("both queued recipients are reported", 120, () -> recorded().contains("+40 700 000 002 by " + agentId + ": "));
        // Each entry is a queue number then a phone number; the wait above covered the later one.
        for (String recipient : List.of("5 +40 700 000 001", "6 +40 700 000 002")) {
            assertTrue(recorded().contains("WhatsApp recipient " + recipient + " by " + agentId + ": SENT The message was seen on the screen."),
                    recorded());
        }
    }

    @Test
    @Order(2)
    void aSignInWithoutThePermissionStopsTheAgent() {
        // Going back through the tray action shows the login window again.
        new SyncSpaceDesktopTrayActions(driver.app).signIn();
        waitUntil("the login window shows", () -> fx(driver.stage::isShowing));
        driver.signIn("user@syncspace.test", "user-secret");
        waitUntil("the window hides to the tray", () -> !fx(driver.stage::isShowing));
        // A user without the permission must end the agent thread.
        waitUntil("the agent stops", () -> !agentRuns());
    }
}
