/*
 * Wraps OpenFileDialog: picks a start directory, shows the dialog through the activity's fragment
 * manager, and passes the absolute path of the chosen file or folder to the listener.
 */
package com.evbetia.player.app.widgets;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

/**
 * Lets the user pick a directory ("FolderChoose") or a file, through OpenFileDialog, and hands the
 * chosen path to the listener.
 */
public class SimpleFileDialog {

    public static final String MODE_FOLDER_CHOOSE = "FolderChoose";

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    private final Activity activity;
    private final String mode;
    private final SimpleFileDialogListener listener;

    public SimpleFileDialog(Activity activity, String mode, SimpleFileDialogListener listener) {
        this.activity = activity;
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * Opens at the given path, or at its nearest existing parent directory.
     */
    public void chooseFileOrDirectory(String path) {
        File dir = path != null ? new File(path) : null;
        // Walks up to the first ancestor that is a directory. For example, /sdcard/a/b.txt with
        // only /sdcard present starts at /sdcard. A relative path with no such ancestor ends at
        // null.
        while (dir != null && !dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            // Used when path is null or no ancestor directory exists.
            dir = Environment.getExternalStorageDirectory();
        }
        // Folder mode applies only when mode equals MODE_FOLDER_CHOOSE exactly; any other value,
        // null included, opens in file mode.
        OpenFileDialog dialog = new OpenFileDialog(activity, MODE_FOLDER_CHOOSE.equals(mode), dir, file -> {
            listener.onChosenDir(file.getAbsolutePath());
            return null;
        });
        // Shown as a fragment tagged with this class's simple name.
        dialog.show(activity.getFragmentManager(), SimpleFileDialog.class.getSimpleName());
    }
}
