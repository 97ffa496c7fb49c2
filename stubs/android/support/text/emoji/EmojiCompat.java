/*
 * Stand-in for com.android.support:support-emoji, which no registry serves at any version. It has
 * only the members that radiant_EmojiCompatApplication calls: init fetches the font that the
 * config's FontRequest names through support-compat's FontsContractCompat, off the main thread,
 * and reports the outcome to the registered callbacks on the main thread. It draws no emoji.
 */
package android.support.text.emoji;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class EmojiCompat {

    private static volatile EmojiCompat instance;
    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            instance = new EmojiCompat(config);
            instance.load();
        }
        return instance;
    }

    private void load() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable failure;
                try {
                    failure = config.loadFont();
                } catch (Throwable t) {
                    failure = t;
                }
                final Throwable result = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        for (InitCallback callback : config.callbacks) {
                            if (result == null) {
                                callback.onInitialized();
                            } else {
                                callback.onFailed(result);
                            }
                        }
                    }
                });
            }
        }, "EmojiCompatInitializer").start();
    }

    public abstract static class InitCallback {
        public void onInitialized() {
        }

        public void onFailed(Throwable throwable) {
        }
    }

    public abstract static class Config {
        final List<InitCallback> callbacks = new ArrayList<>();

        /** Nothing is drawn here, so whether every emoji would be replaced changes nothing. */
        public Config setReplaceAll(boolean replaceAll) {
            return this;
        }

        /**
         * In this stub a null callback is accepted and a repeated one is called twice, unlike
         * support-emoji, which throws on null and keeps callbacks in a set.
         */
        public Config registerInitCallback(InitCallback callback) {
            callbacks.add(callback);
            return this;
        }

        /** Loads the emoji font: null when it came, else the cause of the failure. */
        abstract Throwable loadFont() throws Exception;
    }
}
