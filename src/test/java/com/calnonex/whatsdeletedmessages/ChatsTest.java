/*
 * Checks the chat list tab and the single-chat screen against four stored messages, two in a group
 * chat and two in a one-to-one chat. Each test reads the screen built from the rows that
 * saveMessages stores, deletes through the action mode menu, and then checks the database.
 */
package com.calnonex.whatsdeletedmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    private MessageDatabase database;

    /**
     * The group chat's newest message is at 14:30. The one-to-one chat's newest is at 10:15 a day
     * later, but that chat also holds the oldest message of all, so the chat order depends on
     * MAX(time) and not on insertion order.
     */
    @Before
    public void saveMessages() {
        database = new MessageDatabase(RuntimeEnvironment.getApplication());
        database.addMessage("Family", "Mum", "Dinner at 8", "2019-03-05 14:27:09 123", 1);
        database.addMessage("Family", "Dad", "OK", "2019-03-05 14:30:00 000", 1);
        database.addMessage("Bob", "Bob", "Hi", "2019-03-04 09:05:00 000", 0);
        database.addMessage("Bob", "Bob", "Still there?", "2019-03-06 10:15:00 000", 0);
    }

    @Test
    public void chatsTabListsOneRowPerChatAndDeletesTheSelectedChat() {
        // Page 0 of the pager is the chat list fragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recyclerView);
        // Runs the posted work that loads and lays out the rows, so the list has children to read.
        shadowOf(Looper.getMainLooper()).idle();

        // One row per chat, not per message.
        assertEquals(2, list.getChildCount());
        // The one-to-one chat leads because its newest time is a day later. Each row shows the
        // chat's latest message and time, and the group flag 0 gives the person icon.
        assertRow(list.getChildAt(0), "Bob", "Still there?", "10:15", "06 Mar 19", R.drawable.prsn);
        assertRow(list.getChildAt(1), "Family", "OK", "14:30", "05 Mar 19", R.drawable.grp);

        // A tap outside action mode opens the chat screen, passing the chat name and its group
        // flag as cond.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(chatview.class.getName(), open.getComponent().getClassName());
        assertEquals("Family", open.getStringExtra("chatname"));
        assertEquals(1, open.getIntExtra("cond", -1));

        // A long press starts action mode and marks the row with a check icon.
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_check_circle_black_24dp, iconOf(list.getChildAt(1)));
        // Deleting from the menu removes every message of that chat and ends action mode, which
        // sets the static field back to null.
        ChatFragment.actionMode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ChatFragment.actionMode);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, database.getChatMessages("Family").size());
        assertEquals(2, database.getChatMessages("Bob").size());
    }

    @Test
    public void chatScreenShowsThatChatAndDeletesTheSelectedMessage() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), chatview.class)
                .putExtra("chatname", "Family").putExtra("cond", 1);
        // The chat screen lists newest first, so position 0 is the 14:30 reply, and only this
        // chat's 2 of the 4 rows are shown.
        chatview activity = Robolectric.buildActivity(chatview.class, open).setup().get();
        RecyclerView list = activity.findViewById(R.id.rescyclerChat);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Family", activity.getTitle());
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Dad", ((TextView) newest.findViewById(R.id.chat_sender)).getText());
        assertEquals("OK", ((TextView) newest.findViewById(R.id.chat_text)).getText());
        assertEquals("14:30", ((TextView) newest.findViewById(R.id.chat_time)).getText());

        // The long press selects position 0, and the row turns grey because action mode is now
        // set.
        newest.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(chatview.actionMode);
        View selected = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getResources().getColor(R.color.grey), ((ColorDrawable) selected.getBackground()).getColor());
        // Only the selected message is deleted, so the older one remains.
        chatview.actionMode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(chatview.actionMode);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Dinner at 8", database.getChatMessages("Family").get(0).getMessageBody());
        assertEquals(1, database.getChatMessages("Family").size());
    }

    @Test
    public void chatScreenShowsInfoAndAsksForARatingOnTheFirstBackPress() {
        // No cond extra is passed; only the chat name is given.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), chatview.class).putExtra("chatname", "Bob");
        chatview activity = Robolectric.buildActivity(chatview.class, open).setup().get();

        // The refresh menu item opens a dialog, which is only checked for being shown.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The first back press asks for a rating because FIRSTRUN still has its default value of
        // true.
        activity.onBackPressed();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        // Five stars and the positive button start a view intent for the app's store page and
        // store FIRSTRUN as false.
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("market://details?id=com.calnonex.whatsdeletedmessages", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("FIRSTRUN", true));
        // With FIRSTRUN false, the next back press finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static void assertRow(View row, String chat, String text, String time, String date, int icon) {
        assertEquals(chat, ((TextView) row.findViewById(R.id.chatname)).getText());
        assertEquals(text, ((TextView) row.findViewById(R.id.chatmsg)).getText());
        assertEquals(time, ((TextView) row.findViewById(R.id.timeb)).getText());
        assertEquals(date, ((TextView) row.findViewById(R.id.dateb)).getText());
        assertEquals(icon, iconOf(row));
    }

    private static int iconOf(View row) {
        // Reads which drawable resource the icon was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.pic)).getDrawable()).getCreatedFromResId();
    }
}
