/*
 * Shows one chat's messages as rows and tracks which rows are selected for a bulk action. Rows are
 * bound from the messages list. A long press hands the position to the listener, which can call
 * toggleSelection, and plain taps reach the listener only while chatview.actionMode is set. The
 * selection is a set of positions, so it matches the right messages only while the list order
 * stays the same. removeItem and reloadMessages change the list and the database without
 * redrawing, so the caller then calls notifyChanges or clearSelection.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the messages of one chat, and keeps a multi-select set keyed by adapter position.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    /**
     * Starts as the caller's list and is replaced by a new list read from the database on each
     * reloadMessages.
     */
    private List<ChatMessage> messages;
    private Context context;
    private String chatName;
    private ItemClickListener listener;
    /**
     * Holds only selected positions, each mapped to true, because toggleSelection deletes a key
     * instead of storing false; its size is therefore the number of selected rows.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    ChatAdapter(List<ChatMessage> messages, Context context, RecyclerView rv, String chatName, ItemClickListener listener) {
        this.messages = messages;
        this.context = context;
        this.chatName = chatName;
        this.listener = listener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_chat, parent, false);
        return new MessageViewHolder(row);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, final int position) {
        ChatMessage message = messages.get(position);
        holder.senderView.setText(message.getSenderName());
        holder.messageView.setText(message.getMessageBody());
        // "2019-03-05 14:27:09 123" shows "14:27"
        holder.timeView.setText(message.getTimestamp().substring(11, 16));

        // A row is grey only while action mode is on, so a selection left over after action mode
        // ends draws with the normal background.
        if (chatview.actionMode != null && selectedItems.get(position, false)) {
            holder.itemView.setBackgroundResource(R.color.grey);
        } else {
            holder.itemView.setBackgroundResource(R.color.back);
        }

        // Taps outside action mode do nothing; the position passed on is the one captured when the
        // row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatview.actionMode != null) {
                    listener.onItemClick(position);
                }
            }
        });
        // Returning true consumes the long press, so the click listener does not also fire for it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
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

    /**
     * Flips one position and redraws only that row; toggling position 3 twice leaves the set as it
     * was.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false))
            selectedItems.delete(pos);
        else
            selectedItems.put(pos, true);
        notifyItemChanged(pos);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Ascending positions, as SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Any row may have been grey, so every row is bound again, not just the ones that were
     * cleared.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Deletes the message from the database and its row from the list. The caller redraws.
     */
    public void removeItem(int position) {
        // Each call opens and closes its own helper and deletes the row by its database id.
        // Removing from the list then shifts every later position down by one, so when several
        // positions are removed, going from the highest down keeps the rest valid.
        MessageDatabase database = new MessageDatabase(context);
        database.deleteMessage(messages.get(position).getMessageId());
        database.closeDatabase();
        messages.remove(position);
    }

    public void notifyChanges() {
        notifyDataSetChanged();
    }

    /**
     * Reads this chat again from the database. The caller redraws.
     */
    public void reloadMessages() {
        // Swaps in a new list, so positions held in the selection may no longer point at the same
        // messages.
        MessageDatabase database = new MessageDatabase(context);
        messages = database.getChatMessages(chatName);
        database.closeDatabase();
    }

    public interface ItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    /**
     * Looks up the three text views once per row view, so binding only sets their text.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView senderView, messageView, timeView;

        MessageViewHolder(View itemView) {
            super(itemView);
            senderView = itemView.findViewById(R.id.chat_sender);
            messageView = itemView.findViewById(R.id.chat_text);
            timeView = itemView.findViewById(R.id.chat_time);
        }
    }
}
