// Stand-in for Firebase's FirebaseInstanceId (the real library cannot be had here): hands out one
// random registration token, made on first use and kept for the life of the process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The same token on every call: 32 random bytes from SecureRandom, as 64 hex digits.
     */
    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            token = hex.toString();
        }
        return token;
    }
}
