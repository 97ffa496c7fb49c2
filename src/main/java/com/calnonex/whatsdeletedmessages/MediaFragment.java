/*
 * Lists the files in a folder on external storage, newest first, supports selecting and deleting
 * them through a contextual action mode, and schedules two repeating alarms. Once storage
 * permission is held, either at creation or after the request result, the files are loaded into
 * MediaItems and handed to MediaAdapter, and both alarms are scheduled. A local "Media" broadcast
 * makes the adapter refresh itself. Selection works as in ChatFragment: the static actionMode
 * field is started on the first toggle, titled with the selected count and cleared when the count
 * reaches zero or the mode is destroyed.
 */
package com.calnonex.whatsdeletedmessages;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class MediaFragment extends Fragment implements MediaAdapter.MediaAdapterListener {

    private static final int STORAGE_PERMISSION_CODE = 1;
    List<MediaItem> mediaFiles;
    /**
     * Static and shared like ChatFragment.actionMode; null means no selection is in progress.
     */
    public static ActionMode actionMode;
    RecyclerView recyclerView;

    private MediaAdapter adapter;
    private MediaActionModeCallback actionModeCallback;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from the refresh is printed rather than thrown. This includes the case
            // where adapter is still null because permission was never granted.
            try {
                adapter.refresh();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.radiant_mediafragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        actionModeCallback = new MediaActionModeCallback();

        final String[] PermsRequired = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Below API 23 hasStoragePermissions returns true, so the list loads at once. Otherwise
        // the result arrives in onRequestPermissionsResult, which repeats the same setup.
        if (hasStoragePermissions(getActivity(), PermsRequired)) {
            mediaFiles = loadMediaFiles();
            adapter = new MediaAdapter(getActivity(), mediaFiles, this);
            recyclerView.setAdapter(adapter);
            scheduleMediaCleanup();
            scheduleAutoRestart();
        } else {
            this.requestPermissions(PermsRequired, STORAGE_PERMISSION_CODE);
        }

        // The receiver is registered on both paths, so it may fire before adapter exists; its try
        // block absorbs that.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("Media"));
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE by the request order;
        // a denial leaves the list without an adapter.
        if (requestCode == STORAGE_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mediaFiles = loadMediaFiles();
            adapter = new MediaAdapter(getActivity(), mediaFiles, this);
            recyclerView.setAdapter(adapter);
            scheduleMediaCleanup();
            scheduleAutoRestart();
        }
    }

    @Override
    public void onItemClick(int position) {
        updateSelection(position);
    }

    @Override
    public void onItemLongClick(int position) {
        updateSelection(position);
    }

    @Override
    public void onShareClick(int position) {
        adapter.shareItem(position);
    }

    private void deleteSelectedFiles() {
        List<Integer> selectedItemPositions = adapter.getSelectedItems();

        // Walks the selected positions from the end, as ChatFragment does, so removing a row
        // doesn't shift a position not yet handled when the list is ascending.
        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            adapter.removeItem(selectedItemPositions.get(i));
        }

        adapter.notifyDataSetChanged();
        actionMode = null;
    }

    private void updateSelection(int position) {
        // The mode is started first so refreshSelectionCount always has a non-null actionMode.
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }

        refreshSelectionCount(position);
    }

    private void refreshSelectionCount(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        // When the count reaches 0 the mode is closed; otherwise the title shows the count, e.g.
        // "2".
        if (count == 0) {
            actionMode.finish();
            actionMode = null;
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    private class MediaActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.con_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_delete:
                    // Deletion runs before finish(), because finish() leads to
                    // onDestroyActionMode, which clears the selections deleteSelectedFiles reads.
                    deleteSelectedFiles();
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, so the selection is cleared after a delete, a back press
            // or the count reaching zero.
            adapter.clearSelections();
            actionMode = null;
        }
    }

    private List<MediaItem> loadMediaFiles() {
        List<MediaItem> mediaFiles = new ArrayList<>();
        File mediaFile;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The folder is created if it is absent; if it still isn't a directory afterwards, the
            // returned list stays empty.
            mediaFile = new File(Environment.getExternalStorageDirectory() + File.separator + "WhatsApp Deleted/");
            mediaFile.mkdirs();
            if (mediaFile.isDirectory()) {
                File[] listFile = mediaFile.listFiles();
                // Sorts newest first because the comparator compares b's time against a's. With a
                // at 2000 ms and b at 1000 ms, norm1 (1000) is less than norm2 (2000), so it
                // returns -1 and a goes first.
                Arrays.sort(listFile, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return compareByModified((File) o1, (File) o2);
                    }

                    public int compareByModified(File a, File b) {
                        long norm1 = b.lastModified();
                        long norm2 = a.lastModified();

                        if (norm1 < norm2)
                            return -1;
                        else if (norm1 == norm2)
                            return 0;
                        else
                            return 1;
                    }
                });

                DecimalFormat df = new DecimalFormat("#.#");
                for (File aListFile : listFile) {
                    // Subfolders are skipped; only plain files become MediaItems.
                    if (aListFile.isDirectory())
                        continue;
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setPath(aListFile.getAbsolutePath());
                    mediaItem.setName(aListFile.getName());
                    // The date is stored as the modification time in milliseconds, written as a
                    // decimal string.
                    mediaItem.setDate(Long.toString(aListFile.lastModified()));
                    // The size is in KB with at most one decimal, e.g. 2048 bytes gives "2 KB".
                    // Above 900 KB it is divided again, so 1,048,576 bytes (1024 KB) gives "1 MB".
                    Double size = (aListFile.length() * 1d / 1024);
                    mediaItem.setSize(df.format(size) + " KB");
                    if (size > 900) {
                        size = size / 1024;
                        mediaItem.setSize(df.format(size) + " MB");
                    }
                    String extension;
                    try {
                        // The extension follows the name's last dot, as in MediaAdapter, and is
                        // lowercased so the stored value doesn't depend on the file name's case.
                        // Any exception falls back to "abc".
                        extension = aListFile.getName().substring(aListFile.getName().lastIndexOf('.') + 1).toLowerCase();
                    } catch (Exception e) {
                        e.printStackTrace();
                        extension = "abc";
                    }
                    mediaItem.setExtension(extension);
                    mediaFiles.add(mediaItem);
                }
            }
        } else {
            // Without mounted external storage a toast is shown and the empty list is returned.
            Toast.makeText(getActivity(), "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
        }

        return mediaFiles;
    }

    public static boolean hasStoragePermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install, and a null context or permission array
        // also counts as granted; otherwise every listed permission must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    public void scheduleMediaCleanup() {
        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity(), deleteAlarmReceiver.class);
        // Both PendingIntents use request code 0 and no flags but target different receiver
        // classes, so they stay distinct. Scheduling again with the same PendingIntent replaces
        // the earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        // The alarm first fires now and then about every 30 minutes (1000 * 60 * 30 = 1,800,000
        // ms). Inexact repeating lets the system batch it, and RTC_WAKEUP wakes the device.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),
                1000 * 60 * 30, alarmIntent);
    }

    public void scheduleAutoRestart() {
        Intent intentautostart = new Intent(getActivity(), radiant_autostart.class);
        // The "RestartService" action goes to radiant_autostart every 5 minutes (1000 * 60 * 5 =
        // 300,000 ms), starting now, with the same inexact, wake-up timing as the cleanup alarm.
        intentautostart.setAction("RestartService");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intentautostart, 0);
        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),
                1000 * 60 * 5, alarmIntent);
    }
}
