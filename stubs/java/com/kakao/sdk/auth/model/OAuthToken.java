// Stand-in for the Kakao SDK's OAuthToken (not the real SDK): holds the refresh token handed to the page.
package com.kakao.sdk.auth.model;

public class OAuthToken {
    private final String refreshToken;

    public OAuthToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
