/*
 * Application class that installs multidex and starts EmojiCompat with an emoji font fetched from
 * a downloadable-fonts provider. The system calls attachBaseContext before onCreate, so MultiDex
 * is installed before the EmojiCompat setup runs.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.text.emoji.EmojiCompat;
import android.support.text.emoji.FontRequestEmojiCompatConfig;
import android.support.v4.provider.FontRequest;
import android.util.Log;

public class radiant_EmojiCompatApplication extends MultiDexApplication {
    /** Called when the application is starting. */
    @Override
    public void onCreate() {
        super.onCreate();

        // Use a downloadable font for EmojiCompat
        FontRequestEmojiCompatConfig config =
                new FontRequestEmojiCompatConfig(getApplicationContext(),
                        new FontRequest(
                                "com.google.android.gms.fonts",
                                "com.google.android.gms",
                                "Noto Color Emoji Compat",
                                R.array.com_google_android_gms_fonts_certs));
        // setReplaceAll(true) draws every supported emoji with the downloaded font, not only those
        // the system can't render; the callback only logs success or failure.
        config.setReplaceAll(true)
                .registerInitCallback(new EmojiCompat.InitCallback() {
                    @Override
                    public void onInitialized() {
                        Log.i("radiant_EmojiCompatApplication", "EmojiCompat initialized");
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        Log.e("radiant_EmojiCompatApplication", "EmojiCompat initialization failed",
                                throwable);
                    }

                });
        EmojiCompat.init(config);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
