// Stand-in for the Kakao SDK's KakaoSdk (not the real SDK): sign-in is not available in this build.
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
        // Nothing to set up: the stand-in UserApiClient never reaches Kakao.
    }
}
