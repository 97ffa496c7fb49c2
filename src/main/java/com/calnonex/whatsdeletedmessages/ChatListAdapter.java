/*
 * Binds each stored message to a chat row and keeps the set of selected positions for the
 * fragment's action mode. Messages sit in a static list that the constructor sets and
 * reloadMessages replaces, while selections are kept in a SparseBooleanArray keyed by position.
 * Clicks and long clicks go to the OnChatClickListener, except a plain click outside action mode,
 * which opens chatview for that sender. deleteMessage removes a chat from the database and from
 * the list, so callers deleting several rows must go from the highest position down.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    /**
     * Static, so every instance of this adapter shares the same list.
     */
    private static List<RawMessage> messages;
    private static int selectedPosition = -1;
    private Context context;
    private MessageDatabase messageStore;
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private OnChatClickListener listener;

    ChatListAdapter(List<RawMessage> messages, Context context, RecyclerView rv, OnChatClickListener listener) {
        ChatListAdapter.messages = messages;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row, parent, false);
        return new ChatViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        RawMessage message = messages.get(position);
        holder.chatNameView.setText(message.getSender());

        holder.messageView.setText(message.getBody());
        // Characters 11 to 16 of the time are shown, so "2019-03-05 14:27:09 123" shows "14:27". A
        // time shorter than 16 characters throws.
        holder.timeView.setText(message.getTime().substring(11, 16));

        try {
            // The same time is parsed in full and reformatted, e.g. to "05 Mar 19". If it doesn't
            // match, the stack trace is printed and dateView is cleared.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.getDefault()).parse(message.getTime());
            holder.dateView.setText(new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(date));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dateView.setText("");
        }

        // An isGroup of 1 gets the grp drawable; any other value gets prsn.
        if (message.getIsGroup() == 1) {
            holder.iconView.setImageResource(R.drawable.grp);
        } else {
            holder.iconView.setImageResource(R.drawable.prsn);
        }

        // Listeners are set again on every bind and capture this position and message, so a
        // recycled row acts for the data it currently shows.
        bindClickListeners(holder, position, message);

        // Outside action mode the type icon set above stays.
        if (ChatFragment.actionMode == null)
            return;

        // Inside action mode a selected row shows a check mark and any other row gets its type
        // icon back, since a recycled holder may still show a check.
        if (getSelectedPositions().contains(position))
            holder.iconView.setImageResource(R.drawable.ic_check_circle_black_24dp);
        else if (message.getIsGroup() == 1)
            holder.iconView.setImageResource(R.drawable.grp);
        else holder.iconView.setImageResource(R.drawable.prsn);
    }

    private void bindClickListeners(ChatViewHolder holder, final int position, final RawMessage message) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While action mode is active a click toggles selection through the fragment;
                // otherwise it opens chatview with the sender as "chatname" and the isGroup value
                // as "cond".
                if (ChatFragment.actionMode != null) {
                    listener.onItemClick(position);
                } else {
                    Intent i = new Intent(context, chatview.class);
                    i.putExtra("chatname", message.getSender());
                    i.putExtra("cond", message.getIsGroup());
                    context.startActivity(i);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click always goes to the listener, which starts the action mode if
                // needed, so this is how a selection begins.
                listener.onItemLongClick(position);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void toggleSelection(int pos) {
        selectedPosition = pos;

        // A selected position is deleted rather than set to false, so getSelectedCount and
        // getSelectedPositions see only selected rows.
        if (selectedItems.get(pos, false))
            selectedItems.delete(pos);
        else
            selectedItems.put(pos, true);

        // refresh the toggled row
        notifyItemChanged(pos);
    }

    public void clearSelection() {
        selectedItems.clear();
        // Redraws every row so check marks turn back into type icons.
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedPositions() {
        // keyAt walks the keys in ascending order, so the returned positions are sorted.
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public void deleteMessage(int pos) {
        // Each call opens a fresh MessageDatabase and closes it afterwards. The sender is read
        // before the row is removed, and the removal shifts every later row down by one.
        messageStore = new MessageDatabase(context);
        messageStore.deleteChat(messages.get(pos).getSender());
        messages.remove(pos);
        messageStore.closeDatabase();
        resetLastPosition();
        notifyDataSetChanged();
    }

    public void reloadMessages() {
        messageStore = new MessageDatabase(context);
        // Replaces the static list with a new one from the database; the caller must notify the
        // adapter afterwards, as the fragment's receiver does.
        messages = messageStore.getMessages();
        messageStore.closeDatabase();
    }

    private void resetLastPosition() {
        selectedPosition = -1;
    }

    public interface OnChatClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their
     * content.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView chatNameView, dateView, timeView, messageView;
        ImageView iconView;
        View itemView;

        ChatViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            chatNameView = itemView.findViewById(R.id.chatname);
            dateView = itemView.findViewById(R.id.dateb);
            timeView = itemView.findViewById(R.id.timeb);
            messageView = itemView.findViewById(R.id.chatmsg);
            iconView = itemView.findViewById(R.id.pic);

            itemView.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            // getAdapterPosition() yields this holder's position
            listener.onItemLongClick(getAdapterPosition());
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

        @Override
        public void onClick(View view) {
            if (ChatFragment.actionMode != null) {
                listener.onItemClick(getAdapterPosition());
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    }
}
