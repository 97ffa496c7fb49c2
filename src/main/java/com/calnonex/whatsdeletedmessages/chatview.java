/*
 * Activity that shows the stored messages of one chat, named by the "chatname" intent extra, in a
 * RecyclerView backed by ChatAdapter. Messages are read once from MessageDatabase in onCreate, and
 * a local broadcast with action "Msg" makes the adapter reload them while the activity lives.
 * Click and long click both toggle a row's selection inside a contextual action mode whose delete
 * item removes the selected rows. Back presses feed a counter in SharedPreferences that decides
 * when a rating prompt appears.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import java.util.List;

public class chatview extends AppCompatActivity implements ChatAdapter.ItemClickListener {

    String chatName;
    private ChatAdapter adapter;
    int isGroup;
    MessageDatabase database;
    /**
     * Static, so it is shared by every instance of this activity. Null means no selection mode is
     * open; selectItem, updateSelection, deleteSelected and onDestroyActionMode test or reset it.
     */
    public static ActionMode actionMode;
    private ActionModeCallback actionCallback;
    /**
     * Cached copy of the FIRSTRUN preference, read in onCreate and set to false by the first back
     * press handled while it is true.
     */
    Boolean firstRun;
    SharedPreferences prefs;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radiant_activity_chatview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if(ab!=null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
        }


        Intent intent = getIntent();
        chatName = intent.getStringExtra("chatname");
            Bundle data = intent.getExtras();
            // getInt gives 0 when the "cond" extra is absent.
            isGroup = data.getInt("cond");
            setTitle(chatName);


        actionCallback = new ActionModeCallback();
        RecyclerView rcv = findViewById(R.id.rescyclerChat);
        rcv.setHasFixedSize(true);
        // reverseLayout is true, so rows are laid out from the bottom and adapter position 0 sits
        // at the bottom of the list.
        rcv.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,true));
        database = new MessageDatabase(getApplicationContext());
        List<ChatMessage> messages = database.getChatMessages(chatName);
        // The database is open only for this one read and is closed before the adapter receives
        // the list.
        database.closeDatabase();
        adapter = new ChatAdapter(messages,this,rcv,chatName,this);
        rcv.setAdapter(adapter);

        // register a broadcast receiver for getting event of new message received
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("Msg"));


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // FIRSTRUN reads as true until one of the dialog buttons that store false is pressed.
        firstRun = prefs.getBoolean("FIRSTRUN", true);
    }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // This item only shows an information dialog built from radiant_dialogue. New messages are
        // loaded by refreshReceiver instead.
        if(id==R.id.refresh)
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info!").setIcon(R.drawable.ic_info_outline_white_24dp).setView(getLayoutInflater().inflate(R.layout.radiant_dialogue, null, false));
            // The empty listener just lets the button dismiss the dialog.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog dialogue = builder.create();
            dialogue.show();

            return true;

        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(int position) {

        selectItem(position);



    }




    private void selectItem(int position)
    {

        // Only the first selection starts the action mode; later selections reuse the open one.
        if(actionMode==null)
        {
            actionMode = startSupportActionMode(actionCallback);

        }

        updateSelection(position);

    }

    private void updateSelection(int position)
    {
        adapter.toggleSelection(position);

        int size = adapter.getSelectedItemCount();

        // Deselecting the last row ends the mode. For example, with one row selected, tapping it
        // again gives size 0, and finish() runs onDestroyActionMode.
        if(size==0)
        {
            actionMode.finish();
            actionMode = null;
        }
        else
        {
            // The title shows the selection count, for example "3" after three rows are selected.
            // invalidate() asks the framework to run onPrepareActionMode again.
            actionMode.setTitle(String.valueOf(size));
            actionMode.invalidate();
        }
    }



    private void deleteSelected()
    {
        List<Integer> toDelete = adapter.getSelectedItems();
        // remove from the end so the remaining positions stay valid
        for(int i = toDelete.size()-1;i>=0;i--)
        {
            adapter.removeItem(toDelete.get(i));
        }

        adapter.notifyChanges();

        // Cleared here because the caller then runs mode.finish(), and its onDestroyActionMode
        // also clears the adapter's selection.
        actionMode = null;
    }



    @Override
    public void onItemLongClick(int position) {

        selectItem(position);

    }



    private class  ActionModeCallback implements ActionMode.Callback
    {



        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.con_menu,menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed, so con_menu stays as it was
            // inflated in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId())
            {
                case R.id.item_delete:


                    // The selected rows are deleted before finish(), so their positions are read
                    // before onDestroyActionMode clears the selection.
                    deleteSelected();
                    mode.finish();
                    return true;
                default:
                    return false;

            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            actionMode = null;

        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are counted in the "times" preference, starting from 0.
        final int[] times = {prefs.getInt("times",0)};
        if(firstRun) {
            View dialogue = getLayoutInflater().inflate(R.layout.rating_bar,null,false);
            final RatingBar ratingBar = dialogue.findViewById(R.id.ratingBar);
            final SharedPreferences.Editor editor = prefs.edit();
            // Ask for a rating on every fifth time

            if (times[0] % 5 == 0) {
                // When the count is 0, 5, 10 and so on, the dialog is shown and
                // super.onBackPressed() is skipped, so the activity stays open.
                new AlertDialog.Builder(this).setTitle("Enjoying..").setIcon(R.drawable.ic_rate).setView(dialogue)
                        .setPositiveButton("Ok Sure", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //open the app market for a rating above 3
                                int progress = ratingBar.getProgress();
                                if(progress>3) {
                                    String appPackageName = getPackageName(); // package name of the app
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                }
                                else
                                    Toast.makeText(chatview.this,"Thank you for rating!",Toast.LENGTH_SHORT).show();

                                // Storing FIRSTRUN as false means later openings of the activity
                                // skip the prompt entirely.
                                editor.putBoolean("FIRSTRUN", false);
                                editor.apply();

                            }
                        }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later leaves FIRSTRUN true, so the prompt returns when the count next
                        // reaches a multiple of 5.
                        dialog.dismiss();
                    }
                })
                        .setNeutralButton("Never", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editor.putBoolean("FIRSTRUN", false);
                                editor.commit();
                            }
                        }).create().show();
            }
            else
                super.onBackPressed();
                // These lines run after both branches while firstRun is true. For example, times 0
                // shows the dialog and stores 1, and the next opening's press at times 1 leaves
                // the activity and stores 2. Setting firstRun false makes further presses in this
                // same activity skip both the counter and the prompt.
                editor.putInt("times",++times[0]);
                editor.commit();
                firstRun = false;
        }
        else
            super.onBackPressed();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister the changes broadcaster
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

    }




    /**
     * Registered for action "Msg" in onCreate and unregistered in onDestroy. Each broadcast
     * reloads the adapter's messages from storage and then refreshes the list.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                //New message received. Refresh the list
            adapter.reloadMessages();
            adapter.notifyChanges();

        }
    };
}
