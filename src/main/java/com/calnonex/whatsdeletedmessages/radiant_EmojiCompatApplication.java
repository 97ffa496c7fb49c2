package com.calnonex.whatsdeletedmessages;

import android.content.Context;
import android.util.Log;

public class radiant_EmojiCompatApplication extends aa.b_2 {
    /** Called when the application is starting. */
    @Override
    public void onCreate() {
        super.onCreate();

        // Use a downloadable font for EmojiCompat
        ab.e_2 config =
                new ab.e_2(getApplicationContext(),
                        new ai.a_2(
                                "com.google.android.gms.fonts",
                                "com.google.android.gms",
                                "Noto Color Emoji Compat",
                                R.array.com_google_android_gms_fonts_certs));
        // Success and failure of initialization are only logged; nothing else reacts to either
        // outcome.
        config.a(true)
                .a(new ab.a_2.d_2() {
                    @Override
                    public void a() {
                        Log.i("radiant_EmojiCompatApplication", "EmojiCompat initialized");
                    }

                    @Override
                    public void a(Throwable throwable) {
                        Log.e("radiant_EmojiCompatApplication", "EmojiCompat initialization failed",
                                throwable);
                    }

                });
        ab.a_2.a(config);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        aa.a_2.a(this);
    }
}
