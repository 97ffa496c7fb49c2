/*
 * Runs as the notification listener and does two jobs. Each notification posted by the messenger's
 * package becomes one database row and a local "Msg" broadcast. From onCreate until onDestroy, one
 * MediaObserver per media folder copies each arriving file into the cache. When the file is
 * deleted, the observer moves the copy up one folder and sends a local "Media" broadcast. Copies
 * keep the original file name, so a later file with the same name overwrites the earlier copy.
 */
package com.calnonex.whatsdeletedmessages;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saves the messages of the messenger's notifications, and while it runs keeps a copy of each file
 * that arrives in the messenger's media folders in "WhatsApp Deleted/.cache". When the messenger
 * deletes such a file, its copy moves to "WhatsApp Deleted", where the Media tab lists it.
 */
public class NLServicessss extends NotificationListenerService {

    /**
     * Each of these subfolders gets its own observer, because a FileObserver does not watch
     * subfolders.
     */
    private static final String[] MEDIA_FOLDERS = {"WhatsApp Images", "WhatsApp Video", "WhatsApp Audio",
            "WhatsApp Documents", "WhatsApp Stickers"};
    /**
     * Holds references to the observers, because a FileObserver that is garbage collected stops
     * sending events; onDestroy also uses this list to stop them.
     */
    private final List<FileObserver> observers = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        String storage = Environment.getExternalStorageDirectory().getPath();
        File cache = new File(storage + "/WhatsApp Deleted/.cache/");
        // Also creates the parent folder that deleted copies move into.
        cache.mkdirs();
        for (String folder : MEDIA_FOLDERS) {
            File media = new File(storage + "/WhatsApp/Media/" + folder);
            // A folder that is missing when watching starts would never be watched.
            media.mkdirs();
            FileObserver observer = new MediaObserver(media, cache);
            observer.startWatching();
            observers.add(observer);
        }
    }

    @Override
    public void onDestroy() {
        for (FileObserver observer : observers) {
            observer.stopWatching();
        }
        observers.clear();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // A group summary only counts the messages that have their own notifications.
        if (!sbn.getPackageName().equals("com.whatsapp") || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
            return;

        // A present conversation title is taken as a group chat: it becomes the chat name and sets
        // isgroup to 1, while the title is stored as the sender. Without it, the title is both the
        // chat name and the sender.
        Bundle extras = notification.extras;
        CharSequence title = extras.getCharSequence("android.title");
        CharSequence text = extras.getCharSequence("android.text");
        CharSequence conversation = extras.getCharSequence("android.conversationTitle");
        // A notification without a title or text has no message to store.
        if (title == null || text == null)
            return;

        String chatName = conversation != null ? conversation.toString() : title.toString();
        // Uses the time the notification was posted, not the time it is handled. A new formatter
        // is made on each call because SimpleDateFormat holds mutable state. Zero-padded fields
        // keep text order equal to time order.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.getDefault()).format(new Date(sbn.getPostTime()));
        MessageDatabase database = new MessageDatabase(this);
        database.addMessage(chatName, title.toString(), text.toString(), time, conversation != null ? 1 : 0);
        database.closeDatabase();
        // Tells any in-app receiver registered for "Msg" that a new row exists.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Msg"));
    }

    /**
     * Copies each file that arrives in one media folder into the cache, and moves the copy to
     * "WhatsApp Deleted" when the file is deleted there.
     */
    private class MediaObserver extends FileObserver {

        private final File folder;
        private final File cache;

        MediaObserver(File folder, File cache) {
            // Only these four events reach onEvent. MOVED_TO catches files that are renamed into
            // the folder whole.
            super(folder.getPath(), CREATE | CLOSE_WRITE | MOVED_TO | DELETE);
            this.folder = folder;
            this.cache = cache;
        }

        @Override
        public void onEvent(int event, String name) {
            // name is null for events on the watched folder itself.
            if (name == null)
                return;
            // The copy keeps the file's name, so a later deletion can find it by name alone.
            File copy = new File(cache, name);
            try {
                // A created file is copied as it appears and again once it is written in full.
                if ((event & (CREATE | CLOSE_WRITE | MOVED_TO)) != 0) {
                    // FileOutputStream truncates the copy, so the second copy on CLOSE_WRITE
                    // replaces a partial first one.
                    copyFile(new File(folder, name), copy);
                } else if ((event & DELETE) != 0 && copy.exists()
                        && copy.renameTo(new File(cache.getParentFile(), name))) {
                    // onEvent runs on the observer's own thread, not the main thread. The
                    // broadcast is sent only when the rename succeeds.
                    LocalBroadcastManager.getInstance(NLServicessss.this).sendBroadcast(new Intent("Media"));
                }
            } catch (IOException e) {
                // A failed copy is only logged; that file is then missing from the cache or only
                // partly copied.
                e.printStackTrace();
            }
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // With a non-empty buffer, read returns -1 only at the end of the stream and never 0,
            // so the loop runs until the whole file is copied.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
