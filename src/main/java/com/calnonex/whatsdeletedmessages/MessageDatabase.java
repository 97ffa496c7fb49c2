/*
 * Stores each captured message as one row and returns the rows in two shapes: getMessages gives
 * one summary per chat for the chat list, and getChatMessages gives all rows of one chat. Callers
 * open a helper, call one method and then call closeDatabase.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved messages, one table. Times are stored as "yyyy-MM-dd HH:mm:ss SSS", so they sort as
 * text. isgroup is 1 for a group chat and 0 otherwise.
 */
public class MessageDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "messages.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "messages";

    public MessageDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. The id gives each row a unique key,
        // which deleteMessage uses and which orders messages that share a time.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, chatname TEXT,"
                + " sender TEXT, message TEXT, time TEXT, isgroup INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every call inserts a new row and nothing checks for an existing one, so the same message
     * arriving twice is stored twice.
     */
    public void addMessage(String chatName, String sender, String message, String time, int isGroup) {
        ContentValues values = new ContentValues();
        values.put("chatname", chatName);
        values.put("sender", sender);
        values.put("message", message);
        values.put("time", time);
        values.put("isgroup", isGroup);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * One RawMessage per chat, the chat with the newest message first, in the shape that
     * ChatListAdapter reads: sender is the chat's name, isGroup the group flag, time the time of the
     * chat's last message and body that message's text.
     */
    public List<RawMessage> getMessages() {
        List<RawMessage> chats = new ArrayList<>();
        // SQLite takes the bare columns from the row that holds MAX(time).
        Cursor cursor = getReadableDatabase().rawQuery("SELECT chatname, isgroup, MAX(time), message FROM "
                + TABLE + " GROUP BY chatname ORDER BY MAX(time) DESC", null);
        // Columns come back in query order: chat name, group flag, newest time, newest message. A
        // chat whose newest message is at 10:15 on a later day comes before one whose newest is at
        // 14:30 the day before, because its time compares greater as text.
        while (cursor.moveToNext()) {
            chats.add(new RawMessage(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return chats;
    }

    /**
     * The messages of one chat, newest first.
     */
    public List<ChatMessage> getChatMessages(String chatName) {
        List<ChatMessage> messages = new ArrayList<>();
        // When two rows share a time, the one inserted later comes first, since ids only grow. The
        // chat name is bound as a parameter, so its characters match literally.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, sender, message, time FROM " + TABLE
                + " WHERE chatname = ? ORDER BY time DESC, id DESC", new String[]{chatName});
        while (cursor.moveToNext()) {
            messages.add(new ChatMessage(chatName, cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return messages;
    }

    public void deleteChat(String chatName) {
        // Removes every message of that chat in one statement.
        getWritableDatabase().delete(TABLE, "chatname = ?", new String[]{chatName});
    }

    public void deleteMessage(int messageId) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * A later call on the same helper opens the database again.
     */
    public void closeDatabase() {
        close();
    }
}
