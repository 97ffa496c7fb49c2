/*
 * Runs on each broadcast it receives. It first asks the system to rebind the NLServicessss
 * notification listener, then prunes files older than 68 minutes from the hidden .cache folder
 * under WhatsApp Deleted on external storage. The whole pass sits in one try block, so any
 * exception is printed and ends the pass without propagating out of onReceive.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.service.notification.NotificationListenerService;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class deleteAlarmReceiver extends BroadcastReceiver {

    /**
     * Assigned at the start of onReceive. rebindListenerService and toggleListenerComponent read
     * this field, so they must not run before it is set.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            this.context = context;
            rebindListenerService();
            String cacheDir = Environment.getExternalStorageDirectory().getPath()+"/WhatsApp Deleted/.cache/";
            File cacheFolder = new File(cacheDir);
            cacheFolder.mkdirs();
            File[] files=cacheFolder.listFiles();
            for(File file : files) {
                if (file.exists()) {

                    long lastModified = file.lastModified();
                    Date currentDate = new Date();
                    // Age is counted in whole minutes, truncated by the integer division. A file
                    // touched 70 minutes ago has a diff of 4200000 ms, which gives 70, so it is
                    // deleted. A file aged 68 minutes 59 seconds gives 68 and is kept.
                    long diff = currentDate.getTime() - lastModified;
                    int minutes = (int) (diff / (60 * 1000));
                    // Cached files older than 68 minutes are removed
                    if(minutes>68){
                        try {
                            // The path is rebuilt from cacheDir and the file name, which points to
                            // the same file as the listed entry.
                            deleteCachedFile(cacheDir + file.getName(), context);
                        }catch(IOException e){
                            e.printStackTrace();

                        }
                    }


                }

            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Tries a plain delete, then the canonical path, then Context.deleteFile when the file is in
     * the app's private files folder. Each step runs only if the file still exists.
     */
    public void deleteCachedFile(String filePath, Context context) throws IOException {

        File file = new File(filePath);

        file.delete();
        if(file.exists()){
            file.getCanonicalFile().delete();
            if (file.exists() && file.equals(context.getFileStreamPath(file.getName()))){
                context.deleteFile(file.getName());
            }
        }
    }


    public void rebindListenerService() {
        // requestRebind exists only from API 24, so older devices skip both the component toggle
        // and the rebind.
        if (Build.VERSION.SDK_INT >= 24) {
            toggleListenerComponent();
            NotificationListenerService.requestRebind(new ComponentName(context.getApplicationContext(),
                    NLServicessss.class));
        }
    }

    // Disabling and re-enabling the listener component makes the system bind it again
    private void toggleListenerComponent() {
        final PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app's process running while the component is switched off and
        // back on.
        pm.setComponentEnabledSetting(new ComponentName
                (context, NLServicessss.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName
                (context, NLServicessss.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
