package net.valdemex.s;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.kakao.sdk.common.KakaoSdk;

import t2.k_2;

import app.util.AppUtil;

import w0.a_2;

public class MyApplication  extends Application {

    @Override
    protected void attachBaseContext(Context n) {
        super.attachBaseContext(n);
        a_2.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        k_2.setTagId(R.id.glide_request);
        // The Kakao SDK is initialised only when the kakao_app_key resource is non-empty.
        if(!"".equals(this.getString(R.string.kakao_app_key))){
            KakaoSdk.init(this, this.getString(R.string.kakao_app_key));
        }
        // Below Android 13, StartSplash is preset to "Y" on every process start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            AppUtil.SetSharedPreferences(this, "StartSplash",  "Y");
        }
    }
}
