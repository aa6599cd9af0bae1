/*
 * A DialogFragment that browses directories and hands a chosen file or directory to a callback.
 * onCreateView restores onlyDirs and the current directory, inflates the layout, and binds an
 * ArrayAdapter to the currentFiles list itself. Because of that, updateCurrentFiles refills the
 * list in place and notifies the adapter. Tapping a directory or ".." moves into it, while tapping
 * a file or pressing OK passes that file or the current directory to the callback and dismisses.
 * After the system recreates the fragment there is no callback, so a selection only closes the
 * dialog.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.R;
import com.evbetia.player.util.function.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OpenFileDialog extends DialogFragment {

    private Button okButton;
    private Button cancelButton;
    private Button newDirectoryButton;

    private ArrayAdapter<File> adapter;
    /**
     * Null when built through the no-argument constructor; returnFile checks for this before
     * calling it.
     */
    private final Function<File, Void> callback;
    private TextView currentPathTextView;
    private ListView dirListView;

    private boolean onlyDirs = false;
    private final List<File> currentFiles = new ArrayList<>();

    private File currentDir;

    public OpenFileDialog(Context context, boolean onlyDirs, File initialDir, Function<File, Void> callback) {
        this.onlyDirs = onlyDirs;
        this.currentDir = initialDir;
        this.callback = callback;
    }

    /**
     * Used by the system when it recreates the fragment. The directory and onlyDirs are restored
     * from the saved state, and no callback is set.
     */
    public OpenFileDialog() {
        this.callback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("onlyDirs", onlyDirs);
        // currentDir must be non-null here; its absolute path is what onCreateView restores.
        outState.putString("currentDir", currentDir.getAbsolutePath());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved values override the constructor's values, and the current values are kept when
            // a key is missing.
            onlyDirs = savedInstanceState.getBoolean("onlyDirs", onlyDirs);
            String savedDir = savedInstanceState.getString("currentDir");
            if (savedDir != null) {
                currentDir = new File(savedDir);
            }
        }
        View v = inflater.inflate(R.layout.open_file, container, false);

        currentPathTextView = (TextView) v.findViewById(R.id.currentPathTextView);
        dirListView         = (ListView) v.findViewById(R.id.dirListView);
        newDirectoryButton  = (Button) v.findViewById(R.id.newDirectoryButton);
        cancelButton        = (Button) v.findViewById(R.id.cancelButton);
        okButton            = (Button) v.findViewById(R.id.okButton);

        // Fails at view creation, rather than in the constructor, when the starting path is not a
        // directory.
        if (!currentDir.isDirectory()) {
            throw new RuntimeException("initial dir must be directory");
        }

        // The adapter does not exist yet, so updateCurrentFiles only fills the list and sets the
        // path label; the adapter is then built over that same list.
        updateCurrentFiles();

        adapter = new ArrayAdapter<File>(v.getContext(), android.R.layout.simple_list_item_1, currentFiles) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                // Directories, including the parent entry, get a trailing slash, for example
                // "Music/" and "../".
                view.setText(file.getName() + (file.isDirectory() ? "/" : ""));
                return view;
            }
        };
        dirListView.setAdapter(adapter);

        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File clicked = currentFiles.get(position);
                // The ".." entry is matched by name and resolved with getParentFile, so
                // "/sdcard/Music" becomes "/sdcard" instead of a path that ends in "..".
                if(clicked.getName().equals("..")) {
                    clicked = currentDir.getParentFile();
                    // already at the file system root
                    if (clicked == null) {
                        return;
                    }
                }
                if (clicked.isDirectory()) {
                    // Unreadable directories are ignored without any message, and the listing
                    // stays as it is.
                    if (!clicked.canRead()) {
                        return;
                    }
                    currentDir = clicked;
                    updateCurrentFiles();
                } else {
                    returnFile(clicked);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // OK returns the directory being shown, even when files are also listed.
                returnFile(currentDir);
            }
        });

        newDirectoryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                final EditText nameInput = new EditText(v.getContext());
                new AlertDialog.Builder(v.getContext())
                        .setTitle("Input directory name")
                        .setView(nameInput)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createNewDirectory(nameInput.getText().toString(), v.getContext());
                            }
                        }).show();
            }
        });

        return v;
    }

    /**
     * Clears and refills the shared list, then notifies the adapter only once it exists, and
     * selects row 0, the ".." entry.
     */
    private void updateCurrentFiles() {
        currentPathTextView.setText(currentDir.getAbsolutePath());
        currentFiles.clear();
        currentFiles.addAll(getListing(currentDir));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            dirListView.setItemChecked(0, true);
        }
    }

    private void createNewDirectory(String name, Context context) {
        // mkdir fails when the entry already exists or cannot be created. An empty name resolves
        // to currentDir itself, which already exists, so it fails too. On success the listing is
        // refreshed so the new folder appears.
        if (!new File(currentDir, name).mkdir()) {
            Toast.makeText(context, "failed to create new directory", Toast.LENGTH_SHORT).show();
        } else {
            updateCurrentFiles();
        }
    }

    private void returnFile(File file) {
        if (callback != null) {
            callback.apply(file);
        }
        dismiss();
    }

    /**
     * A null from listFiles gives an empty listing that still holds "..". When onlyDirs is set,
     * plain files are dropped.
     */
    private List<File> getListing(File dir) {
        File[] files = dir.listFiles();
        List<File> filesList = new ArrayList<>();

        // listFiles() returns null when the directory can't be listed
        if (files != null) {
            for (File file : files) {
                if (onlyDirs) {
                    if (file.isDirectory()) {
                        filesList.add(file);
                    }
                } else {
                    filesList.add(file);
                }
            }
        }

        // Directories sort before files, then by name. String.compareTo is case-sensitive, so
        // "Zeta" sorts before "alpha". Entries that are neither a directory nor a file fall
        // through to the name comparison.
        Collections.sort(filesList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.isDirectory() && f2.isFile()) {
                    return -1;
                } else if (f1.isFile() && f2.isDirectory()) {
                    return 1;
                }
                return f1.getName().compareTo(f2.getName());
            }
        });

        // The parent entry is inserted after sorting, so it always stays at the top.
        filesList.add(0, new File(dir, ".."));
        return filesList;
    }
}
