/*
 * Tests the media side: the Media tab's list with its open, share and delete actions, its storage
 * permission request, the two alarms set up at launch, and the file observer in the listener
 * service. Each test mounts emulated external storage with an empty deleted folder and cache
 * folder. It then writes files with chosen sizes and modification times, so the list order and
 * size labels are known in advance.
 */
package com.calnonex.whatsdeletedmessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Both storage permissions, in the order the Media tab requests them.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private Application app;
    private File deleted;
    /**
     * The base for modification times; each test sets file times relative to it.
     */
    private long now = System.currentTimeMillis();

    @Before
    public void mountStorage() {
        app = RuntimeEnvironment.getApplication();
        // Without a mounted state, the external storage paths cannot be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deleted = new File(Environment.getExternalStorageDirectory(), "WhatsApp Deleted");
        new File(deleted, ".cache").mkdirs();
    }

    @After
    public void tearDownGlide() {
        // Glide keeps one instance for the whole process; tearing it down keeps one test's state
        // from reaching the next.
        Glide.tearDown();
    }

    /**
     * The taller screen lets all four rows be laid out, since getChildAt only sees rows that are
     * on screen.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void mediaTabListsDeletedFilesAndOpensSharesAndDeletesThem() throws Exception {
        // Modification times fall by one minute per file, so the list, newest first, reads clip,
        // song, doc, note.
        file(deleted, "clip.mp4", 10, now);
        file(deleted, "song.mp3", 1024 * 1024, now - 60000);
        file(deleted, "doc.pdf", 2048, now - 120000);
        file(deleted, "note.txt", 10, now - 180000);
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = mediaList(activity);

        assertEquals(4, list.getChildCount());
        // Sizes are shown in whole units: 10 bytes gives 0 KB, 1048576 bytes gives 1 MB and 2048
        // bytes gives 2 KB. Only the mp4 shows the video mark.
        assertRow(list.getChildAt(0), "clip.mp4", "0 KB", View.VISIBLE);
        assertRow(list.getChildAt(1), "song.mp3", "1 MB", View.INVISIBLE);
        assertRow(list.getChildAt(2), "doc.pdf", "2 KB", View.INVISIBLE);
        // The icon follows the extension: mp3 gets a music note, pdf its own icon, and an unknown
        // extension such as txt the help icon.
        assertEquals(R.drawable.ic_music_note_black_24dp, iconOf(list.getChildAt(1)));
        assertEquals(R.drawable.pdf, iconOf(list.getChildAt(2)));
        assertEquals(R.drawable.ic_help_black_24dp, iconOf(list.getChildAt(3)));

        // A tap opens the file through the app's content provider, under its deleted path, rather
        // than by a file path.
        list.getChildAt(2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.calnonex.whatsdeletedmessages.provider/deleted/doc.pdf", view.getData().toString());

        // Share wraps a send intent in a chooser and grants the receiving app read access to the
        // file.
        list.getChildAt(1).findViewById(R.id.share_b).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.calnonex.whatsdeletedmessages.provider/deleted/song.mp3", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());

        // A long press on the last row selects note.txt; deleting it removes both the file and its
        // row.
        list.getChildAt(3).performLongClick();
        MediaFragment.actionMode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MediaFragment.actionMode);
        assertFalse(new File(deleted, "note.txt").exists());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void mediaTabAsksForStorageAndLoadsOnceGranted() {
        file(deleted, "doc.pdf", 2048, now);
        // Storage is not granted here, so the Media tab asks for it and leaves its list without an
        // adapter.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = mediaList(activity);

        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(list.getAdapter());
        MediaFragment fragment = (MediaFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // Request code 1 with both permissions granted makes the tab load its one file.
        fragment.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void cleanupAlarmDeletesCachedFilesOlderThan68Minutes() throws Exception {
        // The old file is 69 minutes and one second old and the fresh one 67 minutes, so a
        // 68-minute limit falls between them.
        File old = file(new File(deleted, ".cache"), "old.jpg", 10, now - 69 * 60000 - 1000);
        File fresh = file(new File(deleted, ".cache"), "fresh.jpg", 10, now - 67 * 60000);

        // Sending the PendingIntent delivers the broadcast to the cleanup receiver, and idling the
        // looper runs it.
        alarmFor(deleteAlarmReceiver.class).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void restartAlarmStartsTheListenerService() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(radiant_autostart.class);
        // The alarm repeats every 300000 ms, which is 5 minutes.
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(NLServicessss.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void watcherKeepsWhatTheMessengerDeletes() throws Exception {
        // An array, so the anonymous receiver can change the count.
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("Media"));
        File images = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images");
        // The folder must exist before the service starts, so that its observer is watching it.
        images.mkdirs();
        NLServicessss service = Robolectric.buildService(NLServicessss.class).create().get();

        // The file is written outside the watched folder first and then moved in atomically. The
        // observer therefore sees one MOVED_TO with the full 100 bytes instead of a partly written
        // file.
        File received = file(app.getCacheDir(), "IMG-1.jpg", 100, now);
        Files.move(received.toPath(), new File(images, "IMG-1.jpg").toPath(), StandardCopyOption.ATOMIC_MOVE);
        File cached = new File(deleted, ".cache/IMG-1.jpg");
        // Observer events arrive on another thread, so the test polls for the file.
        waitFor(cached);
        assertEquals(100, cached.length());
        // The deletion makes the observer move the cache copy up into the deleted folder.
        assertTrue(new File(images, "IMG-1.jpg").delete());
        waitFor(new File(deleted, "IMG-1.jpg"));
        // LocalBroadcastManager delivers on the main looper, which Robolectric runs only when
        // idled, so this loop idles it for up to 5 seconds.
        for (int i = 0; i < 100 && broadcasts[0] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stops the observers so they do not outlive the test.
        service.onDestroy();

        assertFalse(cached.exists());
        assertEquals(100, new File(deleted, "IMG-1.jpg").length());
        // Exactly one broadcast, for the one successful move.
        assertEquals(1, broadcasts[0]);
    }

    /**
     * Building the launcher activity with storage granted sets up the alarms. The wanted alarm is
     * the one whose PendingIntent names the given receiver class; if none matches, the test fails.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        shadowOf(app).grantPermissions(STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                return alarm;
        }
        throw new AssertionError("no alarm for " + receiver.getName());
    }

    private static RecyclerView mediaList(MainActivity activity) {
        // Runs pending work so the fragments' views exist.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.recyclerView);
    }

    private static void assertRow(View row, String name, String size, int videoMark) {
        assertEquals(name, ((TextView) row.findViewById(R.id.media_txt)).getText());
        assertEquals(size, ((TextView) row.findViewById(R.id.media_size)).getText());
        assertEquals(videoMark, row.findViewById(R.id.media_video).getVisibility());
    }

    private static int iconOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.media_image)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes the given number of zero bytes and sets the modification time; an IOException fails
     * the test.
     */
    private static File file(File folder, String name, int size, long modified) {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        file.setLastModified(modified);
        return file;
    }

    private static void waitFor(File file) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which is about 5 seconds.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(file + " appears", file.exists());
    }
}
