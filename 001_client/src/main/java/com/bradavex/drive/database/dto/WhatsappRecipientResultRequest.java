package com.bradavex.drive.database.dto;

/**
 * The outcome an agent reports for a recipient, for example SENT or FAILED.
 */
public class WhatsappRecipientResultRequest {
    public String status;
    /**
     * Free text kept with the status, for example No browser.
     */
    public String resultMessage;
}
