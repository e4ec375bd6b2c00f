package com.bradavex.sync.space.desktop.whatsapp;

import com.bradavex.drive.database.dto.DesktopVisionOcrResponse;
import com.bradavex.drive.database.dto.WhatsappRecipientJobDto;
import com.bradavex.sync.space.desktop.api.DriveApi;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background agent for WhatsApp campaigns. It claims the next queued recipient for this agent,
 * opens the chat in WhatsApp Web, presses Enter to send, and checks the screen through the
 * server's OCR before reporting SENT or FAILED.
 */
public final class WhatsappCampaignWorker implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(WhatsappCampaignWorker.class);
    private static final long POLL_INTERVAL_MILLIS = 5_000;
    private static final long CHAT_LOAD_MILLIS = 15_000;
    private static final long SEND_SETTLE_MILLIS = 3_000;

    private final DriveApi api;
    private final String agentId;
    private final Consumer<String> status;
    private volatile boolean running;
    private Thread thread;

    public WhatsappCampaignWorker(DriveApi api, String agentId, Consumer<String> status) {
        this.api = api;
        this.agentId = agentId;
        this.status = status;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        running = true;
        thread = new Thread(this::run, "whatsapp-campaign");
        // A daemon thread does not keep the JVM alive after the app exits.
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (running) {
            try {
                WhatsappRecipientJobDto recipient = api.claimWhatsappRecipient(agentId);
                if (recipient == null) {
                    Thread.sleep(POLL_INTERVAL_MILLIS);
                } else {
                    send(recipient);
                }
            } catch (InterruptedException exception) {
                return;
            } catch (Exception exception) {
                LOGGER.warn("WhatsApp campaign agent could not claim a recipient", exception);
                status.accept("WhatsApp agent: " + exception.getMessage());
                if (!pause()) {
                    return;
                }
            }
        }
    }

    private void send(WhatsappRecipientJobDto recipient) throws InterruptedException {
        status.accept("WhatsApp: opening the chat with " + recipient.phoneNumber);
        String resultStatus;
        String resultMessage;
        try {
            Desktop.getDesktop().browse(chatUri(recipient));
            status.accept("WhatsApp: waiting for the chat to load");
            Thread.sleep(CHAT_LOAD_MILLIS);
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
            Thread.sleep(SEND_SETTLE_MILLIS);
            status.accept("WhatsApp: checking the screen");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), "png", png);
            DesktopVisionOcrResponse screen = api.ocrDesktopScreenshot(png.toByteArray());
            if (screen != null && normalize(screen.text).contains(normalize(recipient.message))) {
                resultStatus = "SENT";
                resultMessage = "The message was seen on the screen.";
            } else {
                resultStatus = "FAILED";
                resultMessage = "The message was not seen on the screen.";
            }
        } catch (InterruptedException exception) {
            throw exception;
        } catch (Exception exception) {
            LOGGER.warn("WhatsApp message to recipient {} failed", recipient.recipientId, exception);
            resultStatus = "FAILED";
            resultMessage = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        }
        api.completeWhatsappRecipient(recipient.recipientId, resultStatus, resultMessage);
        status.accept("WhatsApp: " + recipient.phoneNumber + " " + resultStatus);
    }

    private URI chatUri(WhatsappRecipientJobDto recipient) {
        String phone = recipient.phoneNumber == null ? "" : recipient.phoneNumber.replaceAll("\\D", "");
        String text = URLEncoder.encode(recipient.message == null ? "" : recipient.message, StandardCharsets.UTF_8)
                .replace("+", "%20");
        return URI.create("https://web.whatsapp.com/send?phone=" + phone + "&text=" + text);
    }

    /**
     * OCR breaks lines and may change case, so both sides are compared with whitespace collapsed
     * and in lower case.
     */
    private static String normalize(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    private boolean pause() {
        try {
            Thread.sleep(POLL_INTERVAL_MILLIS);
            return true;
        } catch (InterruptedException exception) {
            return false;
        }
    }

    /**
     * Stops the loop; a recipient being sent is abandoned at the next wait.
     */
    @Override
    public synchronized void close() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
