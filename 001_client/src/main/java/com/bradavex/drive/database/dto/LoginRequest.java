package com.bradavex.drive.database.dto;

/**
 * Credentials sent to the login endpoint.
 */
public class LoginRequest {
    public String username;
    public String password;
    /**
     * Client details sent alongside the credentials.
     */
    public String ipAddress;
    public String userAgent;

    public LoginRequest() {
    }

    public LoginRequest(String username, String password, String ipAddress, String userAgent) {
        this.username = username;
        this.password = password;
        this.ipAddress = ipAddress;
        this.userAgent = userAgent;
    }
}
