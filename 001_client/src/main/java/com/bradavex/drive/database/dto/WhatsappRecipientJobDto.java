package com.bradavex.drive.database.dto;

/**
 * A campaign recipient handed to a desktop agent to message.
 */
public class WhatsappRecipientJobDto {
    /**
     * Passed back when reporting the outcome for this recipient.
     */
    public Long recipientId;
    public Long campaignId;
    public String phoneNumber;
    public String message;
}
