/*
 * Stand-in for the Nest client library's access token (the real library and the Nest cloud
 * service can't be had here). Issued by NestAPI.signIn().
 */
package com.nestapi.lib.API;

public class AccessToken {
    private final String token;
    private final long expiresIn;

    public AccessToken(String token, long expiresIn) {
        this.token = token;
        this.expiresIn = expiresIn;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public static class Builder {
        private String token;
        private long expiresIn;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setExpiresIn(long expiresIn) {
            this.expiresIn = expiresIn;
            return this;
        }

        public AccessToken build() {
            return new AccessToken(token, expiresIn);
        }
    }
}
