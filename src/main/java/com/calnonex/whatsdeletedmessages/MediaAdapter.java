/*
 * Lists the files saved in the WhatsApp Deleted folder on external storage and lets the user open,
 * share, select and delete them. loadMedia scans the folder into MediaItem objects, newest first.
 * onBindViewHolder shows each item's name, size, time, date and a thumbnail chosen by its
 * extension. Long presses always go to the MediaAdapterListener. A plain tap goes to the listener
 * only while MediaFragment.actionMode is set; otherwise it opens the file through a FileProvider
 * URI. The host drives selection through toggleSelection, getSelectedItems and clearSelections,
 * and removeItem deletes the file on disk as well as its entry in the list.
 */
package com.calnonex.whatsdeletedmessages;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    /** The FileProvider that the manifest declares; opening and sharing both go through it. */
    private static final String PROVIDER_AUTHORITY = "com.calnonex.whatsdeletedmessages.provider";
    private MediaAdapterListener listener;
    private Context context;

    /**
     * The list the rows show. refresh replaces it with a new scan, and removeItem removes entries
     * from it in place.
     */
    private List<MediaItem> items;
    private static int selectedPosition = -1;
    /**
     * Selected adapter positions. Only true values are ever stored, because toggleSelection
     * deletes a key rather than storing false, so the size of this array is the selection count.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    public MediaAdapter(Context context, List<MediaItem> items, MediaAdapterListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_media, parent, false));
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, final int position) {

        // Uses holder.getAdapterPosition() rather than the position argument, and passes the same value to the
        // listeners.
        final MediaItem item = items.get(holder.getAdapterPosition());

        holder.sizeText.setText(item.getSize());
        holder.titleText.setText(item.getName());
        // The date field holds epoch milliseconds as decimal text, as written by loadMedia. The
        // same value yields both the HH:mm time and the dd MMM yy date.
        holder.timeText.setText(formatTime(Long.parseLong(item.getDate())));
        holder.dateText.setText(formatDate(Long.parseLong(item.getDate())));

        // Extension checks are exact and case sensitive, so a file ending in .JPG falls through to
        // the generic help icon. Images and videos get a center-cropped Glide thumbnail loaded
        // from the file, and only mp4 shows the video overlay icon.
        if (item.getExtension().equals("jpg") || item.getExtension().equals("webp")) {
            Glide.with(context).load(new File(item.getPath()))
                    .apply(new RequestOptions().centerCrop())
                    .into(holder.thumbnail);
            holder.videoIcon.setVisibility(View.INVISIBLE);
        } else if (item.getExtension().equals("mp4")) {
            Glide.with(context).load(new File(item.getPath())).apply(new RequestOptions().centerCrop()).into(holder.thumbnail);
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else if (item.getExtension().equals("pdf")){
            holder.thumbnail.setImageResource(R.drawable.pdf);
            holder.videoIcon.setVisibility(View.INVISIBLE);
        } else if (item.getExtension().equals("mp3")){
            holder.thumbnail.setImageResource(R.drawable.ic_music_note_black_24dp);
            holder.videoIcon.setVisibility(View.INVISIBLE);
        }
        else {
            holder.thumbnail.setImageResource(R.drawable.ic_help_black_24dp);
            holder.videoIcon.setVisibility(View.INVISIBLE);
        }
        setItemListeners(holder , holder.getAdapterPosition() , item);
        // Rows are tinted only while action mode is active. Each branch sets the background
        // explicitly because a recycled view still carries the previous row's color.
        if (MediaFragment.actionMode != null && getSelectedItems().contains(holder.getAdapterPosition())) {
            holder.rootView.setBackgroundResource(R.color.grey);
        } else {
            holder.rootView.setBackgroundResource(R.color.back);
        }
        // The share callback reads the position when the button is clicked, whereas the row
        // listeners use the position captured at bind time.
        holder.shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                listener.onShareClick(holder.getAdapterPosition());
            }
        });

    }

    /**
     * The position is captured when the row is bound, so these handlers report that value even if
     * the item later moves.
     */
    private void setItemListeners(MediaViewHolder holder, final int position, final MediaItem item){
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MediaFragment.actionMode != null) {
                    listener.onItemClick(position);
                } else {
                    // MimeTypeMap returns null for an extension it has no mapping for, and the
                    // intent then carries no type.
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    try {
                        // getUriForFile turns the path into a content URI under
                        // PROVIDER_AUTHORITY. The only exception caught below is
                        // ActivityNotFoundException, which is raised when no installed app handles
                        // the intent.
                        Uri photoURI = FileProvider.getUriForFile(context, PROVIDER_AUTHORITY, new File(item.getPath()));
                        String mimeType = myMime.getMimeTypeFromExtension(item.getExtension());
                        newIntent.setDataAndType(photoURI, mimeType);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(newIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "No Application Found!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(position);
                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Formats epoch milliseconds in the device's default locale and time zone.
     */
    private String formatDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
        return format.format(new Date(date));
    }

    private String formatTime(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return dateFormat.format(new Date(time));
    }

    /**
     * Replaces the list with a fresh scan of the folder. No change notification is sent from here.
     */
    public void refresh() {
        items = loadMedia();
    }

    /**
     * When external storage is not mounted, this shows a toast and returns an empty list. mkdirs
     * creates the folder on first use so that the directory check passes.
     */
    private List<MediaItem> loadMedia() {
        List<MediaItem> list = new ArrayList<>();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "WhatsApp Deleted/");
            folder.mkdirs();
            if (folder.isDirectory()) {
                File[] items = folder.listFiles();

                // Newest files first
                Arrays.sort(items, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        long k1 = f2.lastModified();
                        long k2 = f1.lastModified();
                        return k1 < k2 ? -1 : (k1 == k2 ? 0 : 1);
                    }
                });

                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                for (File i : items) {
                    // Subfolders are skipped, including the .cache folder that deleteAlarmReceiver
                    // prunes.
                    if (!i.isDirectory()) {
                        MediaItem item = new MediaItem();
                        item.setPath(i.getAbsolutePath());
                        item.setName(i.getName());
                        item.setDate(Long.toString(i.lastModified()));
                        // Size is shown in KB with at most one decimal and switches to MB above
                        // 900 KB. For example, 512000 bytes gives 500 KB, while 950000 bytes is
                        // 927.7 KB and so becomes 0.9 MB.
                        Double a = i.length() * 1.0 / 1024;
                        item.setSize(decimalFormat.format(a) + " KB");
                        if(a>900.00)
                            item.setSize(decimalFormat.format(a/1024) + " MB");
                        // Takes the text after the last dot, so photo.jpg gives jpg. With no dot,
                        // lastIndexOf returns -1 and the whole name becomes the extension.
                        String extension = i.getName().substring(i.getName().lastIndexOf('.') + 1);
                        item.setExtension(extension);
                        list.add(item);
                    }
                }
            }
        } else {
            Toast.makeText(context, "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
        }
        return list;
    }


    private void resetSelectedPosition() {
        selectedPosition = -1;
    }
    /**
     * Flips the checked state of one position and redraws just that row. Calling it twice for the
     * same position leaves the row unselected.
     */
    public void toggleSelection(int position) {
        selectedPosition = position;
        if (checkedItems.get(position, false)) {
            checkedItems.delete(position);
        } else {
            checkedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Receives row events as adapter positions. The host decides what clicks and long clicks do
     * during selection.
     */
    public interface MediaAdapterListener {
        void onItemClick(int position);

        void onItemLongClick(int position);

        void onShareClick(int position);
    }

    /**
     * Looks up the row's child views once per inflated layout so that binding skips findViewById.
     * rootView is the inflated view itself, so the listeners that setItemListeners sets on it
     * replace the long-click listener registered in the constructor.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView titleText;
        TextView dateText;
        TextView timeText;
        TextView sizeText;
        View rootView;
        ImageView thumbnail;
        ImageView videoIcon;
        Button shareButton;

        MediaViewHolder(View view) {
            super(view);
            rootView = view;
            titleText = view.findViewById(R.id.media_txt);
            dateText = view.findViewById(R.id.media_date);
            timeText = view.findViewById(R.id.media_time);
            sizeText = view.findViewById(R.id.media_size);
            thumbnail = view.findViewById(R.id.media_image);
            videoIcon = view.findViewById(R.id.media_video);
            view.setOnLongClickListener(this);
            shareButton = view.findViewById(R.id.share_b);

        }

        @Override
        public void onClick(View v) {
            // Acts only in action mode; outside it the tap is ignored here.
            if (MediaFragment.actionMode != null) {
                listener.onItemClick(getAdapterPosition());
                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getAdapterPosition());
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            return true;
        }

    }

    public int getSelectedCount() {
        return checkedItems.size();
    }
    /**
     * SparseBooleanArray keeps its keys in ascending order, so the positions come back sorted low
     * to high. A new list is built on each call.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(checkedItems.size());
        for (int i = 0; i < checkedItems.size(); i++) {
            items.add(checkedItems.keyAt(i));
        }
        return items;
    }
    /**
     * Empties the selection and redraws every row so that all highlights are removed.
     */
    public void clearSelections() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The file is deleted first. An IOException is only printed, and the entry is removed from the
     * list either way.
     */
    public void removeItem(int position) {
        try{
            deleteFile(items.get(position).getPath());
        } catch (IOException e){
            e.printStackTrace();
        }
        items.remove(position);
        resetSelectedPosition();
        notifyDataSetChanged();
    }

    /**
     * Tries a plain delete, then the canonical path, then Context.deleteFile when the file sits in
     * the app's private files folder. Each later step runs only while the file still exists.
     */
    private void deleteFile(String filePath) throws IOException{

        File file = new File(filePath);

        file.delete();
        if(file.exists()){
            file.getCanonicalFile().delete();
            if (file.exists() && file.equals(context.getFileStreamPath(file.getName()))){
                context.deleteFile(file.getName());
            }
        }
    }

    public void shareItem(int position) {
        try {
            MediaItem item = items.get(position);
            // A file:// URI would be refused from Android 7 on, so it is shared through the same
            // FileProvider as the open action, with read permission for the receiving app.
            Uri imageUri = FileProvider.getUriForFile(context, PROVIDER_AUTHORITY, new File(item.getPath()));
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(item.getExtension());
            // ACTION_SEND carries the content URI in EXTRA_STREAM, and the chooser lets the user
            // pick the receiving app each time. Any exception is printed and ignored, such as
            // getUriForFile rejecting a path outside the provider's roots.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
