/*
 * Lists saved patches fetched from native code. A tap loads a patch, a long press opens a Load,
 * Remove or Export menu, and a download link hands off to a DownloadView. Each patch action is a
 * static native method that takes the patch's file path. enable rebuilds the list on every
 * showing, and disable hides the frame and re-enables ofApp touch events; the load, export and
 * download paths all end in disable.
 */
package com.mibedor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.openframeworks.OFAndroid;

import java.io.File;

import com.mibedor.jni.Patch;

public class LoadView {
    private OFActivity activity;
    private ClickListener clickListener;
    private LongClickListener longClickListener;
    private DownloadClickListener downloadClickListener;
    private DownloadView downloadView;

    /**
     * The listeners and the DownloadView are created once here and reused by every enable call.
     * The download link is wired here rather than in enable, so its listener is set only once.
     */
    LoadView(OFActivity activity) {
        this.activity = activity;
        this.clickListener = new ClickListener();
        this.downloadClickListener = new DownloadClickListener();
        this.longClickListener = new LongClickListener();
        this.downloadView = new DownloadView(activity);
        View loadFrame = activity.findViewById(R.id.load_view_frame);
        TextView downloadView = loadFrame.findViewById(R.id.download_view);
        downloadView.setOnClickListener(downloadClickListener);
    }

    public void enable() {
        View loadFrame = activity.findViewById(R.id.load_view_frame);
        ListView loadView = loadFrame.findViewById(R.id.load_view);
        // Patches are requested from native code on each enable, so the list reflects removals
        // made since the last showing; a new adapter replaces the old one.
        Patch[] patches = getPatches();

        ItemsAdapter adapter = new ItemsAdapter(activity, R.layout.load_item_layout, patches);
        loadView.setAdapter(adapter);
        loadView.setOnItemClickListener(clickListener);
        loadView.setOnItemLongClickListener(longClickListener);
        activity.findViewById(R.id.load_view_frame).setVisibility(View.VISIBLE);
    }

    public void disable() {
        activity.findViewById(R.id.load_view_frame).setVisibility(View.GONE);
        activity.ofApp.enableTouchEvents();
    }

    void showOptionsDialog(final Patch patch) {
        // The which index follows this order: 0 loads, 1 asks to confirm removal, and 2 calls
        // saveSelfContained.
        String[] options = new String[] { "Load", "Remove", "Export" };
        new AlertDialog.Builder(activity)
                .setTitle(patch.getPatchString())
                .setCancelable(true)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Load hides the list before the native load, like the plain tap
                                // in ClickListener, then toasts the patch label.
                                disable();
                                LoadView.loadPatch(patch.getPatchFilepath(false));
                                Toast toast = Toast.makeText(activity, patch.getPatchString(), Toast.LENGTH_SHORT);
                                toast.show();
                                break;
                            case 1:
                                // Nothing is removed yet; removal waits for confirmation in a
                                // second dialog.
                                showConfirmRemoveDialog(patch);
                                break;
                            case 2:
                                // Export runs the native call first and hides the list afterwards.
                                LoadView.saveSelfContained(patch.getPatchFilepath(false));
                                disable();
                                break;
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    void showConfirmRemoveDialog(final Patch patch) {
        new AlertDialog.Builder(activity)
            .setTitle("Remove")
            .setCancelable(true)
            .setMessage(patch.getPatchString())
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // After the native removal, enable builds a new adapter from a fresh
                    // getPatches call, so the removed patch drops out of the list.
                    LoadView.removePatch(patch.getPatchFilepath(false));
                    enable();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
    }

    /**
     * Opens the download screen and hides this list, re-enabling touch events through disable.
     */
    class DownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            downloadView.enable();
            disable();
        }

    }
    class LongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View button, int position, long id) {
            Patch patch = (Patch) adapter.getItemAtPosition(position);
            showOptionsDialog(patch);
            // Returning true consumes the long press, so the tap listener does not also load the
            // patch.
            return true;
        }
    }

    class ClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View button, int position, long id) {
            // A plain tap loads at once, with no confirmation. The Patch comes from the adapter,
            // so the position maps to the row the user sees.
            disable();
            Patch patch = (Patch) adapter.getItemAtPosition(position);
            LoadView.loadPatch(patch.getPatchFilepath(false));
            Toast toast = Toast.makeText(activity, patch.getPatchString(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private class ItemsAdapter extends ArrayAdapter<Patch> {
        private Patch[] items;

        public ItemsAdapter(Context context, int textViewResourceId, Patch[] items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows show no screenshot when the new patch has no PNG, so none is kept from
            // the patch shown before.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated with no parent, so it is not attached here; the ListView
                // attaches the returned view.
                v = vi.inflate(R.layout.load_item_layout, null);
            }
            Patch it = items[position];
            // A null entry leaves the row as inflated or as recycled, still showing whatever it
            // last displayed.
            if (it != null) {
                ImageView iv = v.findViewById(R.id.patch_screenshot);
                if (iv != null) {
                    // The screenshot is looked up by title in the Sessions folder of the data
                    // path; for example, a patch titled Drums maps to Sessions/Drums.png.
                    File imgFile = new  File(OFAndroid.toDataPath("Sessions/" + it.getTitle() + ".png"));
                    if(imgFile.exists()){
                        Bitmap bmp = BitmapFactory.decodeFile(OFAndroid.toDataPath("Sessions/" + it.getTitle() + ".png"));
                        iv.setImageBitmap(bmp);
                    } else {
                        iv.setImageBitmap(null);
                    }
                }
                TextView tv = v.findViewById(R.id.patch_name);
                if (tv != null) {
                    tv.setText(it.getPatchString());
                }
            }
            return v;
        }
    }

    /**
     * These are implemented in native code through JNI. getPatches supplies the array that enable
     * shows, and each of the other three takes the path from getPatchFilepath(false).
     */
    public static native Patch[] getPatches();
    public static native void loadPatch(String path);
    public static native void removePatch(String path);
    public static native void saveSelfContained(String path);
}
