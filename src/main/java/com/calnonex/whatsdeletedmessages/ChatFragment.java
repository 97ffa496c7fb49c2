/*
 * Shows the stored chats as a list, lets the user select rows in a contextual action mode and
 * delete them, and reloads the list when a local "Msg" broadcast arrives. onCreateView reads the
 * messages once from MessageDatabase, hands them to ChatListAdapter and registers the receiver.
 * The adapter reports clicks and long clicks back through onItemClick and onItemLongClick. Both
 * start the action mode if it isn't running and then toggle the row. The static actionMode field
 * is shared with the adapter, which checks it to decide between selecting a row and opening the
 * chat.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ChatFragment extends Fragment implements ChatListAdapter.OnChatClickListener {

    List<RawMessage> messages;
    MessageDatabase messageStore;
    /**
     * Static so ChatListAdapter can read it; null means no selection is in progress, and each path
     * that ends the mode sets it back to null.
     */
    public static ActionMode actionMode;

    private ChatListAdapter adapter;
    private ChatActionModeCallback actionModeCallback;
    /**
     * On each "Msg" local broadcast the adapter replaces its list from the database and all rows
     * are redrawn.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.reloadMessages();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.radiant_chatfragment, container, false);
        actionModeCallback = new ChatActionModeCallback();

        // The database is opened only for this read and closed right after; the adapter opens its
        // own instances for later reloads and deletes.
        messageStore = new MessageDatabase(getContext());
        messages = messageStore.getMessages();
        messageStore.closeDatabase();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ChatListAdapter(messages, getActivity(), recyclerView, this);
        recyclerView.setAdapter(adapter);

        // The receiver is registered here and unregistered in onDestroy(). It uses adapter, which is set
        // just above.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("Msg"));
        return view;
    }

    @Override
    public void onItemClick(int position) {
        toggleSelectionMode(position);
    }

    @Override
    public void onItemLongClick(int position) {
        toggleSelectionMode(position);
    }

    private void toggleSelectionMode(int position) {
        if (actionMode == null) {
            // The mode is started before the first toggle so that updateSelection always has a
            // non-null actionMode to title or finish.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }

        updateSelection(position);
    }

    private void deleteSelectedMessages() {
        List<Integer> selectedItemPositions = adapter.getSelectedPositions();
        // Positions come back in ascending order, because SparseBooleanArray keys are sorted, so
        // walking from the end removes index 5 before index 2 and index 2 still points at its row.
        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            adapter.deleteMessage(selectedItemPositions.get(i));
        }

        adapter.notifyDataSetChanged();
        actionMode = null;
    }

    private void updateSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();

        // When the last selected row is toggled off the count drops to 0 and the mode is closed;
        // otherwise the title shows the count, e.g. "3".
        if (count == 0) {
            actionMode.finish();
            actionMode = null;
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    private class ChatActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.con_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed; invalidate() in
            // updateSelection leads back here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d("API123", "here");
            switch (item.getItemId()) {
                case R.id.item_delete:
                    // Deletion runs before finish(), because finish() leads to
                    // onDestroyActionMode, which clears the selection that deleteSelectedMessages
                    // reads.
                    deleteSelectedMessages();
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (delete, back button or count reaching zero), clearing
            // the selection and redrawing the icons.
            adapter.clearSelection();
            actionMode = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }
}
