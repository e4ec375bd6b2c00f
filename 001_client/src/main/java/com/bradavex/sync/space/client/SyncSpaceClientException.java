package com.bradavex.sync.space.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Carries the HTTP status and raw body of a failed call, plus a message and code read from the
 * body when it parses.
 */
public class SyncSpaceClientException extends RuntimeException {

    public static final String SUBSCRIPTION_UPLOAD_LIMIT_REACHED = "SUBSCRIPTION_UPLOAD_LIMIT_REACHED";

    private static final ObjectMapper ERROR_MAPPER = new ObjectMapper();

    private final int statusCode;
    private final String responseBody;
    private final String apiMessage;
    private final String errorCode;

    public SyncSpaceClientException(String message, int statusCode, String responseBody) {
        // Parses the body once so the superclass message and the stored fields agree.
        this(message, statusCode, responseBody, parseError(responseBody));
    }

    private SyncSpaceClientException(
            String message,
            int statusCode,
            String responseBody,
            ApiError apiError
    ) {
        super(buildMessage(message, statusCode, apiError.message()));
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.apiMessage = apiError.message();
        this.errorCode = apiError.code();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getApiMessage() {
        return apiMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isSubscriptionUploadLimitExceeded() {
        // True for the named error code or for any 413 response, even when the body has no code.
        return SUBSCRIPTION_UPLOAD_LIMIT_REACHED.equals(errorCode) || statusCode == 413;
    }

    private static String buildMessage(String message, int statusCode, String apiMessage) {
        String prefix = message + " HTTP " + statusCode;
        // A blank API message leaves just the prefix, for example "Upload failed HTTP 500".
        return apiMessage == null || apiMessage.isBlank()
                ? prefix
                : prefix + ": " + apiMessage;
    }

    private static ApiError parseError(String responseBody) {
        // A null or blank body yields empty strings, never null, for message and code.
        if (responseBody == null || responseBody.isBlank()) {
            return new ApiError("", "");
        }

        String trimmedBody = responseBody.trim();
        try {
            JsonNode root = ERROR_MAPPER.readTree(trimmedBody);
            if (root != null && root.isObject()) {
                // Takes the first non-blank text among message, detail and error; a non-text code
                // gives "".
                return new ApiError(
                        firstText(root, "message", "detail", "error"),
                        firstText(root, "code")
                );
            }
            // A body that is a JSON string is used as the message itself.
            if (root != null && root.isTextual()) {
                return new ApiError(root.asText().trim(), "");
            }
        } catch (Exception ignored) {
            // Keep raw-body fallback below.
        }

        // Reached for bodies that are not JSON, or are JSON arrays, numbers or null, so the
        // trimmed raw text becomes the message.
        return new ApiError(trimmedBody, "");
    }

    private static String firstText(JsonNode root, String... fieldNames) {
        for (String fieldName : fieldNames) {
            // path() returns a missing node instead of null, so absent fields fail the isTextual
            // check.
            JsonNode value = root.path(fieldName);
            if (value.isTextual() && !value.asText().isBlank()) {
                return value.asText().trim();
            }
        }
        return "";
    }

    private record ApiError(String message, String code) {
    }
}
