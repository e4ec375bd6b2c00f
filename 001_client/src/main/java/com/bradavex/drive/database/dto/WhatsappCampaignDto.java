package com.bradavex.drive.database.dto;

/**
 * A campaign with its recipient counts.
 */
public class WhatsappCampaignDto {
    public Long campaignId;
    public String name;
    /**
     * Counts after the latest reported result; pendingCount falls as recipients complete.
     */
    public int sentCount;
    public int failedCount;
    public int pendingCount;
}
