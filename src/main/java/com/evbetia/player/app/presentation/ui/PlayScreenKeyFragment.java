/*
 * Lets the user start playback either by typing a screen key or by tapping the most recently
 * played screen, and offers a back action whose target depends on login state and layout type.
 * Dependencies are fetched once in onCreate, while views, listeners and the recent-screens adapter
 * are wired in onViewCreated. The recent-screens list is reloaded by a background database query
 * on every onResume. Both ways of starting play first store the key in the shared store and then
 * ask the hosting activity to start playback, and nothing happens when that activity is not an
 * IMainScreensListener.
 */
package com.evbetia.player.app.presentation.ui;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.android.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.presentation.adapter.ScreensAdapter;
import com.evbetia.player.app.presentation.listener.IScreensElementClickListener;
import com.evbetia.player.app.presentation.utils.ShelfScreenUtils;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlayScreenKeyFragment extends Fragment {

    private RecyclerView lastScreensRecyclerView;
    private EditText screenKeyEditText;
    private Button playButton;
    private View backButton;
    private ImageView lastPlayedImage;
    private TextView lastPlayedTitle;

    private IAndroidAppContext androidAppContext;
    private SharedStore sharedStore;
    private AppContentService contentService;
    private ScreensAdapter lastScreensAdapter;

    public static PlayScreenKeyFragment newInstance() {
        return new PlayScreenKeyFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view callback, so every later method can rely on androidAppContext,
        // sharedStore and contentService being set.
        initDependencies();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        int layout;
        // Shelf screens get their own layout. Both layouts must provide every id read in initViews
        // except skip_button, which may be missing and is null-checked later.
        if (ShelfScreenUtils.isShelfScreen(getActivity())) {
            layout = R.layout.fragment_play_screen_key_shelf;
        } else {
            layout = R.layout.fragment_play_screen_key;
        }

        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initListeners();
        // lastScreenElementClickListener is a field initialised when the fragment is constructed,
        // so it is already set when the adapter is built here.
        initLastScreensAdapter();
        // Must follow initViews. setText fires the text watcher, and the watcher reads playButton,
        // so playButton has to be assigned first.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first one, so entries updated elsewhere show up when
        // the user comes back.
        showLastScreens();
    }

    private void initDependencies() {
        androidAppContext = AndroidAppContext.getInstance();
        sharedStore = androidAppContext.getSharedStore();
        contentService = androidAppContext.createAppContentService();
    }

    private void initViews(final View root) {
        screenKeyEditText = root.findViewById(R.id.screen_key_edit_text);
        // The watcher reads playButton, which is assigned only below, so the text must not change
        // before that assignment.
        screenKeyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the play button enabled only while the field holds at least one character.
                // A single space still counts, because the text is not trimmed.
                playButton.setEnabled(!StringUtils.isEmpty(screenKeyEditText.getText()));
            }
        });
        playButton = root.findViewById(R.id.play_button);
        // Sets the starting state directly, because no text change has fired yet at this point.
        playButton.setEnabled(!StringUtils.isEmpty(screenKeyEditText.getText()));
        backButton = root.findViewById(R.id.skip_button);
        lastScreensRecyclerView = root.findViewById(R.id.last_screens_recycler_view);
        lastPlayedImage = root.findViewById(R.id.last_played_image);
        lastPlayedTitle = root.findViewById(R.id.last_played_title);
    }

    private void initListeners() {
        playButton.setOnClickListener((v) -> {
            if (getActivity() instanceof IMainScreensListener) {
                final String text = screenKeyEditText.getText().toString();

                // Checks the text again at click time. When it is empty, a toast is shown and
                // neither the store nor playback is touched.
                if (StringUtils.isEmpty(screenKeyEditText.getText())) {
                    Toast.makeText(getActivity(),"Screen key can not be empty",Toast.LENGTH_SHORT).show();
                } else {
                    androidAppContext.getSharedStore().setScreenKey(text);
                    ((IMainScreensListener) getActivity()).startPlay(false);
                }
            }
        });

        // The skip_button view may be absent from the inflated layout variant, so the listener is
        // attached only when it is found.
        if (backButton != null) {
            backButton.setOnClickListener((v) -> {
                if (getActivity() instanceof IMainScreensListener) {
                    // Logged-in users go to the more screen on shelf layouts and to the home
                    // screen otherwise. Users who are not logged in go to the log-in screen.
                    if (androidAppContext.getUserService().isLoggedIn()) {
                        if (ShelfScreenUtils.isShelfScreen(getActivity())) {
                            ((IMainScreensListener) getActivity()).openMoreScreenImmediately();
                        } else {
                            ((IMainScreensListener) getActivity()).openHomeScreenImmediately();
                        }
                    } else {
                        ((IMainScreensListener) getActivity()).openLogInScreen();
                    }
                }
            });
        }
    }

    private void init() {
        screenKeyEditText.setText(sharedStore.getScreenKey());
        screenKeyEditText.requestFocus();
    }

    private void initLastScreensAdapter() {
        lastScreensAdapter = new ScreensAdapter(lastScreenElementClickListener, ShelfScreenUtils.isShelfScreen(getActivity()));
        lastScreensRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        lastScreensRecyclerView.setAdapter(lastScreensAdapter);
    }

    private void updateLastScreensDB(final ScreenEntity screenEntity) {
        // The database update runs off the main thread. onPostExecute runs on the main thread only
        // after it finishes, so the key is stored and play starts only once the entity has been
        // written.
        new AsyncTask<ScreenEntity, Void, Void>() {
            @Override
            protected Void doInBackground(ScreenEntity... screenEntities) {
                androidAppContext.getScreensDataBaseWrapper().update(screenEntities[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                sharedStore.setScreenKey(screenEntity.key);

                // getActivity returns null once the fragment is detached, and instanceof on null
                // is false, so a late result is dropped without starting play.
                if (getActivity() instanceof IMainScreensListener) {
                    ((IMainScreensListener) getActivity()).startPlay(false);
                }
            }
        }.execute(screenEntity);
    }

    private void showLastScreens() {
        new AsyncTask<Void, Void, List<ScreenEntity>>() {
            @Override
            protected List<ScreenEntity> doInBackground(Void... voids) {
                // Passes 5 to the wrapper, but only the first element of the returned list is
                // shown below.
                return androidAppContext.getScreensDataBaseWrapper().loadLastQuantity(5);
            }

            @Override
            protected void onPostExecute(List<ScreenEntity> screenEntities) {
                if (!CollectionsUtil.isEmpty(screenEntities)) {
                    lastPlayedImage.setVisibility(View.VISIBLE);
                    lastPlayedTitle.setVisibility(View.VISIBLE);
                    lastScreensRecyclerView.setVisibility(View.VISIBLE);

                    // Only the most recently played screen is shown
                    List<ScreenEntity> smallList = new ArrayList<>();
                    smallList.add(screenEntities.get(0));

                    lastScreensAdapter.setData(smallList);
                } else {
                    // INVISIBLE hides the views but keeps their layout space, so the rest of the
                    // screen does not shift when there is no history.
                    lastPlayedImage.setVisibility(View.INVISIBLE);
                    lastPlayedTitle.setVisibility(View.INVISIBLE);
                    lastScreensRecyclerView.setVisibility(View.INVISIBLE);
                }
            }
        }.execute();
    }

    private IScreensElementClickListener lastScreenElementClickListener = new IScreensElementClickListener() {
        @Override
        public void onElementClick(final int position) {
            // The position indexes the adapter's data, which showLastScreens sets to a one-element
            // list, so the tapped entry is that single screen.
            final ScreenEntity screenEntity = lastScreensAdapter.getData().get(position);
            updateLastScreensDB(screenEntity);
        }

        @Override
        public void onMoreClick(final View view) {
            if (getActivity() instanceof IMainScreensListener) {
                ((IMainScreensListener) getActivity()).showMoreMenu(view);
            }
        }
    };
}
