/*
 * Shows the home screen: a list of every screen from the content service and a row of recently
 * played screens read from a local database. onCreate takes dependencies from the app-context
 * singleton. onViewCreated binds views, builds both adapters, wires listeners and requests the
 * screen list only when the user is logged in. onResume reloads the recent row each time. The list
 * request is asynchronous: a listener is registered with the content service and six blank
 * entities fill the list meanwhile. The listener removes itself on result or error. Tapping any
 * screen records it in the database, saves its key and asks the host activity to start playback.
 */
package com.evbetia.player.app.presentation.ui;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.android.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.presentation.adapter.ScreensAdapter;
import com.evbetia.player.app.presentation.listener.IScreensElementClickListener;
import com.evbetia.player.app.presentation.utils.ShelfScreenUtils;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    private IAndroidAppContext androidAppContext;

    private AppContentService contentService;

    private RecyclerView screensRecyclerView;
    private RecyclerView lastScreensRecyclerView;
    private ConstraintLayout constraintLayout;
    private View screensErrorHolder;

    private TextView screensCounterTextView;
    private Button playScreenKeyButton;

    private ImageView lastPlayedImage;
    private TextView lastPlayedTitle;

    private ImageView screensScrollRight;
    private ImageView screensScrollLeft;

    private ScreensAdapter screensAdapter;
    private ScreensAdapter lastScreensAdapter;

    /**
     * Keeps the exact instance registered in showListScreens so that both callbacks can unregister
     * that same object from the content service.
     */
    private IServiceResultListener<List<ScreenEntity>> screenListListener;

    private ILogger appContextLogger;

    private SharedStore sharedStore;

    /**
     * position indexes whatever screensAdapter currently holds, so while placeholders are shown a
     * tap resolves to one of the blank ScreenEntity objects.
     */
    private IScreensElementClickListener screenElementClickListener = new IScreensElementClickListener() {
        @Override
        public void onElementClick(int position) {
            final ScreenEntity screenEntity = screensAdapter.getData().get(position);
            updateLastScreensDB(screenEntity);
        }

        @Override
        public void onMoreClick(View view) {
            showMoreMenu(view);
        }
    };

    /**
     * Indexes lastScreensAdapter's own data, so the same position can mean a different screen than
     * in the main list.
     */
    private IScreensElementClickListener lastScreenElementClickListener = new IScreensElementClickListener() {
        @Override
        public void onElementClick(int position) {
            final ScreenEntity screenEntity = lastScreensAdapter.getData().get(position);
            updateLastScreensDB(screenEntity);
        }

        @Override
        public void onMoreClick(View view) {
            showMoreMenu(view);
        }
    };


    public static HomeFragment newInstance() {
        return new HomeFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDependencies();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Shelf screens get fragment_home_shelf; both layouts must supply the ids looked up in
        // initViews, except the more button and scroll arrows, which are null-checked.
        int layout = R.layout.fragment_home;

        if (ShelfScreenUtils.isShelfScreen(getActivity())) {
            layout = R.layout.fragment_home_shelf;
        }

        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the adapters need the recycler views found by initViews, and init may
        // call cleanScreensAdapter, which needs both adapters to exist.
        initViews(view);
        initScreensAdapter();
        initLastScreensAdapter();
        initListeners();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the recent row picks up entries written by updateLastScreensDB;
        // the main list is then reset to its first item.
        showLastScreens();
        screensRecyclerView.scrollToPosition(0);
    }

    private void initDependencies() {
        // Called from onCreate, before any view exists; every later method reads these fields.
        androidAppContext = AndroidAppContext.getInstance();
        appContextLogger = androidAppContext.getLogger();
        sharedStore = androidAppContext.getSharedStore();
        contentService = androidAppContext.createAppContentService();
    }


    private void initViews(View view) {
        screensRecyclerView = view.findViewById(R.id.screens_recycler_view);
        lastScreensRecyclerView = view.findViewById(R.id.last_screens_recycler_view);
        screensErrorHolder = view.findViewById(R.id.screens_error_holder);
        playScreenKeyButton = view.findViewById(R.id.play_screen_key_button);
        screensCounterTextView = view.findViewById(R.id.screens_counter);
        lastPlayedImage = view.findViewById(R.id.last_played_image);
        lastPlayedTitle = view.findViewById(R.id.last_played_title);
        constraintLayout = view.findViewById(R.id.home_constraint);
        screensScrollLeft = view.findViewById(R.id.scroll_left);
        screensScrollRight = view.findViewById(R.id.scroll_right);

        // The listener passes the fragment's root view, not the button, as the anchor for the
        // host's menu.
        View moreButton = view.findViewById(R.id.button_more);
        if (moreButton != null) {
            moreButton.setOnClickListener(v -> showMoreMenu(view));
        }
    }

    private void initListeners() {
        playScreenKeyButton.setOnClickListener(v -> {
            // With the instanceof check, the click does nothing when the host activity does not
            // implement IMainScreensListener.
            if (getActivity() instanceof IMainScreensListener) {
                ((IMainScreensListener) getActivity()).openPlayScreenKeyScreenImmediately();
            }
        });

        // Jumps five items past the last visible one, or to the final item when five or fewer
        // remain: with 20 items and item 12 last visible it scrolls to 17, with item 16 visible it
        // scrolls to 19.
        if (screensScrollRight != null)
            screensScrollRight.setOnClickListener(v -> {
                // GridLayoutManager extends LinearLayoutManager, so this cast succeeds with either
                // manager set in initScreensAdapter.
                LinearLayoutManager layoutManager = (LinearLayoutManager) screensRecyclerView.getLayoutManager();

                if (layoutManager != null) {
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    if (lastVisible < screensAdapter.getItemCount() - 5)
                        screensRecyclerView.smoothScrollToPosition(lastVisible + 5);
                    else
                        screensRecyclerView.smoothScrollToPosition(screensAdapter.getItemCount() - 1);
                }
            });

        if (screensScrollLeft != null)
            screensScrollLeft.setOnClickListener(v -> {
                LinearLayoutManager layoutManager = (LinearLayoutManager) screensRecyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    // Mirrors the right arrow: first visible 12 scrolls to 7, while first visible
                    // 5 or less scrolls to 0.
                    if (firstVisible > 5)
                        screensRecyclerView.smoothScrollToPosition(firstVisible - 5);
                    else
                        screensRecyclerView.smoothScrollToPosition(0);
                }
            });
    }

    private void initScreensAdapter() {

        // On non-shelf screens the list is a vertical grid starting at one column, whose span
        // count calculateScreensSize recalculates. On shelf screens it is a single horizontal row.
        screensAdapter = new ScreensAdapter(screenElementClickListener, ShelfScreenUtils.isShelfScreen(getActivity()));

        if (!ShelfScreenUtils.isShelfScreen(getActivity())) {
            screensRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));

            final HomeFragment fragment = this;
            // The global layout listener fires on every layout pass and is not removed here, so
            // the column count follows width changes.
            screensRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> fragment.calculateScreensSize());
        } else {
            screensRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        }
        screensRecyclerView.setAdapter(screensAdapter);
    }

    private void initLastScreensAdapter() {
        lastScreensAdapter = new ScreensAdapter(lastScreenElementClickListener, ShelfScreenUtils.isShelfScreen(getActivity()));
        // The recent row is horizontal on both screen types.
        lastScreensRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        lastScreensRecyclerView.setAdapter(lastScreensAdapter);
    }

    private void init() {

        checkLoginState();
    }

    private void checkLoginState() {
        final boolean isLoggedIn = androidAppContext.getUserService().isLoggedIn();

        // Logged-out users get both lists emptied and no request is made.
        if (isLoggedIn) {
            showListScreens();
        } else {
            cleanScreensAdapter();
        }
    }

    private void showListScreens() {
        screenListListener = getScreenListListener();
        // The listener is registered before the request starts, so it is in place whenever the
        // service reports back.
        contentService.getScreenListListeners().addListener(screenListListener);

        try {
            contentService.listScreens();
            showScreensShimmers();
        } catch (Exception ex) {
            appContextLogger.error(this, "Error " + ex.getMessage(), ex);

            screenListListener.onError(null, ex, "Error " + ex.getMessage());
        }
    }

    private void showLastScreens() {

        // The database read runs in doInBackground off the main thread, and onPostExecute returns
        // to the main thread to update views.
        AsyncTask<Void, Void, List<ScreenEntity>> loadLastScreensAsyncTask = new AsyncTask<Void, Void, List<ScreenEntity>>() {
            @Override
            protected List<ScreenEntity> doInBackground(Void... voids) {

                List<ScreenEntity> screenEntities = androidAppContext.getScreensDataBaseWrapper().loadLastQuantity(5);

                return screenEntities;
            }

            @Override
            protected void onPostExecute(List<ScreenEntity> screenEntities) {

                // INVISIBLE hides the recent row but keeps its space in the layout.
                if (!CollectionsUtil.isEmpty(screenEntities)) {
                    lastPlayedImage.setVisibility(View.VISIBLE);
                    lastPlayedTitle.setVisibility(View.VISIBLE);
                    lastScreensRecyclerView.setVisibility(View.VISIBLE);

                    // The shelf layout shows only the first loaded entry.
                    if (ShelfScreenUtils.isShelfScreen(getActivity())) {
                        List<ScreenEntity> newList = new ArrayList<>();
                        newList.add(screenEntities.get(0));
                        lastScreensAdapter.setData(newList);
                    } else {
                        lastScreensAdapter.setData(screenEntities);
                    }

                    lastScreensRecyclerView.scrollToPosition(0);
                } else {
                    lastPlayedImage.setVisibility(View.INVISIBLE);
                    lastPlayedTitle.setVisibility(View.INVISIBLE);
                    lastScreensRecyclerView.setVisibility(View.INVISIBLE);
                }

                if (!ShelfScreenUtils.isShelfScreen(getActivity())) {
                    // Only the non-shelf layout moves the main list header to suit whether the
                    // recent row has content.
                    moveRecyclers(!CollectionsUtil.isEmpty(screenEntities));
                }
            }
        };

        loadLastScreensAsyncTask.execute();
    }

    /**
     * Clones the current constraints, changes only screens_image and applies them back. With
     * recent entries it anchors below the recent row, with margins of 48 top and 8 start
     * (ConstraintSet margins are pixels). Otherwise it centers vertically on
     * play_screen_key_button by linking top to top and bottom to bottom.
     */
    private void moveRecyclers(boolean listIsNotEmpty) {
        if (listIsNotEmpty) {
            ConstraintSet set = new ConstraintSet();

            set.clone(constraintLayout);

            set.connect(R.id.screens_image, ConstraintSet.TOP, R.id.last_screens_recycler_view, ConstraintSet.BOTTOM, 0);
            set.setVerticalBias(R.id.screens_image, 0f);
            set.setMargin(R.id.screens_image, ConstraintSet.TOP, 48);
            set.setMargin(R.id.screens_image, ConstraintSet.START, 8);

            set.applyTo(constraintLayout);
        } else {
            ConstraintSet set = new ConstraintSet();

            set.clone(constraintLayout);

            set.connect(R.id.screens_image, ConstraintSet.TOP, R.id.play_screen_key_button, ConstraintSet.TOP, 0);
            set.connect(R.id.screens_image, ConstraintSet.BOTTOM, R.id.play_screen_key_button, ConstraintSet.BOTTOM, 0);

            set.applyTo(constraintLayout);
        }
    }

    private void cleanScreensAdapter() {
        screensAdapter.setData(new ArrayList<>());
        lastScreensAdapter.setData(new ArrayList<>());
    }


    private void showScreensShimmers() {
        // Six blank entities hold the list's place while the request is pending.
        final List<ScreenEntity> screenEntities = new ArrayList<>();

        for (int i = 0; i < 6; i++) {
            screenEntities.add(new ScreenEntity());
        }
        screensAdapter.setData(screenEntities);
    }

    private void updateScreensErrorState(boolean hasError) {
        // On error the list stays in the layout as INVISIBLE. On success the error holder is
        // removed from the layout with GONE.
        screensRecyclerView.setVisibility(hasError ? View.INVISIBLE : View.VISIBLE);
        screensErrorHolder.setVisibility(hasError ? View.VISIBLE : View.GONE);
    }


    /**
     * Columns = floor(list width / tile width), at least 1: a 1000 px list with 300 px tiles gives
     * 3. A width of 0 before layout gives 0, raised to 1. Exceptions here are ignored, so the
     * previous span count stays.
     */
    private void calculateScreensSize() {
        try {
            final float screenWidth = getResources().getDimension(R.dimen.home_screen_tile_width);

            int spanCount = (int) Math.floor(screensRecyclerView.getWidth() / screenWidth);
            spanCount = Math.max(1, spanCount);

            final GridLayoutManager gridLayoutManager = (GridLayoutManager) screensRecyclerView.getLayoutManager();

            gridLayoutManager.setSpanCount(spanCount);
        } catch (Exception ex) {

        }
    }

    private void updateLastScreensDB(ScreenEntity screenEntity) {

        // Writes the tapped entity in the background, then on the main thread saves its key and
        // asks the host to start playback with isPausedStart false. The key comes from the
        // captured parameter, the same object passed to execute.
        AsyncTask<ScreenEntity, Void, Void> updateAsyncTask = new AsyncTask<ScreenEntity, Void, Void>() {
            @Override
            protected Void doInBackground(ScreenEntity... screenEntities) {

                androidAppContext.getScreensDataBaseWrapper().update(screenEntities[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                sharedStore.setScreenKey(screenEntity.key);

                if (getActivity() instanceof IMainScreensListener) {
                    ((IMainScreensListener) getActivity()).startPlay(false);
                }
            }
        };

        updateAsyncTask.execute(screenEntity);
    }

    private void showMoreMenu(View view) {
        if (getActivity() instanceof IMainScreensListener) {
            ((IMainScreensListener) getActivity()).showMoreMenu(view);
        }
    }

    private IServiceResultListener<List<ScreenEntity>> getScreenListListener() {
        // Both callbacks unregister first, so each registration handles one response.
        return new IServiceResultListener<List<ScreenEntity>>() {
            @Override
            public void onResult(AbstractHttpService.AsyncRequestToken requestToken, List<ScreenEntity> result) {
                try {
                    contentService.getScreenListListeners().removeListener(screenListListener);

                    screensAdapter.setData(result);
                    // For 12 results this shows "12 " followed by the results plural for a
                    // quantity of 12.
                    screensCounterTextView.setText(result.size() + " " + getResources().getQuantityString(R.plurals.results, result.size()));
                    updateScreensErrorState(false);

                    // The scroll arrows appear only on shelf screens with at least 10 results.
                    if (ShelfScreenUtils.isShelfScreen(getActivity()) && result.size() >= 10) {
                        screensScrollLeft.setVisibility(View.VISIBLE);
                        screensScrollRight.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onError(AbstractHttpService.AsyncRequestToken requestToken, Exception ex, String message) {

                // Debug logging happens only if enabled. If any cleanup step throws, the original
                // error is logged at error level instead.
                try {
                    if (appContextLogger.isDebug(this)) {
                        appContextLogger.debug(this, message, ex);
                    }

                    contentService.getScreenListListeners().removeListener(screenListListener);
                    cleanScreensAdapter();
                    updateScreensErrorState(true);

                } catch (Exception e) {
                    appContextLogger.error(this, message, ex);
                }
            }
        };
    }
}
