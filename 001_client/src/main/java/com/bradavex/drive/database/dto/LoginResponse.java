package com.bradavex.drive.database.dto;

import java.util.List;

/**
 * The session the server grants on login: token, account ids, key material and permissions.
 */
public class LoginResponse {
    public String token;
    public String username;
    public Long userId;
    public String email;
    public String displayName;
    public Long organizationId;
    /**
     * Key material the client keeps with the token for encrypting uploads.
     */
    public String cryptPassword;
    public String cryptSalt;
    public String tokenExpiresAt;
    public List<String> permissions;
}
