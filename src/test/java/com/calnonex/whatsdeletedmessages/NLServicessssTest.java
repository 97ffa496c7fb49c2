/*
 * Runs NLServicessss under Robolectric with four posted notifications, then checks what
 * MessageDatabase holds and how many "Msg" local broadcasts arrived. The posted helper builds each
 * StatusBarNotification from a title, a text, an optional conversation title and flags. The main
 * looper is drained before the database is read. The assertions expect the group summary and the
 * other package to be dropped, and Mum's message to be filed under a group chat named Family.
 */
package com.calnonex.whatsdeletedmessages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NLServicessssTest {

    /**
     * Counts "Msg" broadcasts over the whole test; the last assertion expects one per stored
     * message, so two.
     */
    private int broadcasts;

    @Test
    public void messengerNotificationsBecomeChats() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("Msg"));
        NLServicessss service = Robolectric.buildService(NLServicessss.class).create().get();
        // The pattern keeps milliseconds, so the 123 ms must survive into the stored timestamp
        // string asserted below.
        long posted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.getDefault()).parse("2019-03-05 14:27:09 123").getTime();

        // The conversation title Family is expected to become the chat, with Mum kept only as the
        // sender name.
        service.onNotificationPosted(posted("com.whatsapp", "Mum", "Dinner at 8", "Family", 0, posted));
        service.onNotificationPosted(posted("com.whatsapp", "Bob", "Hi", null, 0, posted + 1000));
        // Group summary: since only two chats result, it is expected to add nothing.
        service.onNotificationPosted(posted("com.whatsapp", "Family", "2 new messages", null, Notification.FLAG_GROUP_SUMMARY, posted + 2000));
        // A package other than com.whatsapp, also expected to leave no row.
        service.onNotificationPosted(posted("com.example.other", "Eve", "Hello", null, 0, posted + 3000));
        // Runs work queued on the main looper before anything is read back.
        shadowOf(Looper.getMainLooper()).idle();

        MessageDatabase database = new MessageDatabase(app);
        List<RawMessage> chats = database.getMessages();
        assertEquals(2, chats.size());
        // Bob comes first even though Mum's message was posted a second earlier.
        assertEquals("Bob", chats.get(0).getSender());
        assertEquals(0, chats.get(0).getIsGroup());
        assertEquals("Family", chats.get(1).getSender());
        assertEquals(1, chats.get(1).getIsGroup());
        ChatMessage message = database.getChatMessages("Family").get(0);
        assertEquals("Mum", message.getSenderName());
        assertEquals("Dinner at 8", message.getMessageBody());
        assertEquals("2019-03-05 14:27:09 123", message.getTimestamp());
        assertEquals("Bob", database.getChatMessages("Bob").get(0).getSenderName());
        assertEquals(2, broadcasts);
    }

    private static StatusBarNotification posted(String pkg, String title, String text, String conversation, int flags, long time) {
        Notification notification = new Notification();
        notification.extras.putCharSequence("android.title", title);
        notification.extras.putCharSequence("android.text", text);
        if (conversation != null)
            notification.extras.putCharSequence("android.conversationTitle", conversation);
        // ORed in so the flags a new Notification already has are kept.
        notification.flags |= flags;
        // Uses pkg as both package and op package, with id 1, no tag, uid and pid 0, no group key
        // override, and time as the post time.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, time);
    }
}
