/*
 * Prepares process-wide state before any screen opens. Multidex is installed as the base context
 * attaches. onCreate then sets Glide's view tag id and starts the Kakao SDK only when its key
 * resource is non-empty. Below Android 13 it also marks StartSplash as "Y".
 */
package net.valdemex.s;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.kakao.sdk.common.KakaoSdk;

import com.bumptech.glide.request.target.ViewTarget;

import app.util.AppUtil;

import androidx.multidex.MultiDex;

public class MyApplication  extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ViewTarget.setTagId(R.id.glide_request);
        if(!"".equals(this.getString(R.string.kakao_app_key))){
            KakaoSdk.init(this, this.getString(R.string.kakao_app_key));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            AppUtil.SetSharedPreferences(this, "StartSplash",  "Y");
        }
    }
}
