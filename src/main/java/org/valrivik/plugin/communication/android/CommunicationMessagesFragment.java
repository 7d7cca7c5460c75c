/*
 * Shows the messages of one folder, which is fixed when the fragment is created, as a list of
 * banner, message and empty-folder rows. The rows are rebuilt from each GetCommMessagesCall reply
 * that arrives through the shared worker. newInstance stores the folder as an int argument, and
 * onCreate reads it back, gets the worker and registers a local "refreshFolder" receiver that
 * stays live until onDestroy. onCreateView builds the views and the adapter; onResume,
 * pull-to-refresh and matching broadcasts then call updateDisplay, and onPause drops its
 * subscriptions. Each reply may also show the compose button and always rebuilds the options menu.
 */
package org.valrivik.plugin.communication.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.javatuples.Triplet;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.ButtonUtils;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.communication.R;
import org.valrivik.plugin.communication.android.ui.CommBannerCellDefiner;
import org.valrivik.plugin.communication.android.ui.MessageCellDefiner;
import org.valrivik.plugin.communication.thrift.CommEntriesReply;
import org.valrivik.plugin.communication.thrift.CommIdentifiableEntry;
import org.valrivik.plugin.communication.thrift.CommMessageFolder;
import org.valrivik.plugin.communication.thrift.CommMessagesRequest;
import org.valrivik.plugin.communication.thrift.CommTappableText;
import org.valrivik.plugin.communication.thrift.CommunicationServiceClient;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class CommunicationMessagesFragment extends ValriVikFragment {

    /**
     * Argument key under which newInstance stores the folder's numeric value.
     */
    private static final String ARG_SELECTED_FOLDER = "SELECTED_FOLDER";

    /**
     * Holds the subscriptions of the current load only; updateDisplay and onPause clear it, so at
     * most one request's observers are attached at a time.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private CommunicationMainWorker worker = null;
    private RecyclerView recyclerView = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    private FloatingActionButton fab;
    private InputMethodManager inputMethodManager;

    private CommMessageFolder selectedFolder;

    /**
     * Row kinds, stored as the first value of each Triplet row and mapped to cell definers through
     * setViewTypeMapper in onCreateView.
     */
    private static final int CELL_TYPE_MESSAGE_ENTRY = 0;
    private static final int CELL_TYPE_BANNER = 1;
    private static final int CELL_TYPE_NO_MESSAGE = 2;

    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver refreshReceiver;

    /**
     * Only the folder's int value goes into the Bundle; onCreate turns it back into the enum with
     * findByValue.
     */
    public static CommunicationMessagesFragment newInstance(CommMessageFolder value) {
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_FOLDER, value.value);
        CommunicationMessagesFragment fragment = new CommunicationMessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // selectedFolder is set only when arguments exist, and newInstance always supplies them.
        if (getArguments() != null) {
            selectedFolder = CommMessageFolder.findByValue(getArguments().getInt(ARG_SELECTED_FOLDER));
        }

        // This worker issues every service call of the fragment, including the cache invalidation
        // done by the receiver.
        worker = createOrGetWorker(this, CommunicationMainWorker.class);

        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // A broadcast with no "folder" query parameter refreshes every folder; otherwise the value
        // must equal the enum name exactly, so folder=INBOX matches only while selectedFolder is
        // INBOX.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri uri = CastUtils.getParcelableExtra(intent, "SILENT_URI", Uri.class);
                String folderString = uri.getQueryParameter("folder");
                if (folderString == null || selectedFolder.name().equals(folderString)) {
                    // When visible the list reloads now; otherwise the cache of the call for the
                    // same request is invalidated without subscribing to it.
                    if (isResumed()) {
                        updateDisplay();
                    } else {
                        CommMessagesRequest req = new CommMessagesRequest.Builder().folder(selectedFolder).build();
                        ObservableThriftCall<CommEntriesReply> call = worker.methodCall(CommunicationServiceClient.GetCommMessagesCall.class, req);
                        call.invalidateCache();
                    }
                }
            }
        };
        // Registered in onCreate and removed in onDestroy, so broadcasts are still received while
        // the fragment is paused or its view is gone.
        broadcastManager.registerReceiver(refreshReceiver, intentFilterForSilentUri("refreshFolder"));

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list's scroll state so onCreateView can restore it after recreation.
        outState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views stack in addView order: the swipe-refresh layout wraps the list, and the fab,
        // added later, is drawn above it.
        FrameLayout layout = new FrameLayout(getContext());

        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());

        pullRefreshLayout.addView(recyclerView);
        pullRefreshLayout.setOnRefreshListener(this::updateDisplay);

        layout.addView(pullRefreshLayout);

        fab = ButtonUtils.createFab(getContext(), R.drawable.communication_message_plus, ThemeUtils.getThemeAccentColor(getContext()), Color.WHITE);
        fab.setContentDescription(getString(R.string.communication_compose_message));
        // The fab stays hidden until a reply carries an addButtonUrl.
        fab.hide();

        // Sets the action bar title from the folder; an unknown folder logs an error and leaves
        // the title empty.
        safeCallOnParent(ValriVikActivity.class, activity -> {
            String title;
            switch (selectedFolder) {
                case SENT:
                    title = getString(R.string.communication_sent_tab);
                    break;
                case INBOX:
                    title = getString(R.string.communication_inbox_tab);
                    break;
                case ARCHIVE:
                    title = getString(R.string.communication_archive_tab);
                    break;
                case DRAFTS:
                    title = getString(R.string.communication_draft_tab);
                    break;
                default:
                    Timber.e(new RuntimeException("Unidentified message folder"));
                    title = "";
            }
            activity.getSupportActionBar().setTitle(title);
        });

        layout.addView(fab);

        RecyclerAdapter<Triplet<Integer, CommIdentifiableEntry, CommTappableText>> adapter = new RecyclerAdapter<>();
        MessageCellDefiner<Triplet<Integer, CommIdentifiableEntry, CommTappableText>> messageEntryCellDefiner = new MessageCellDefiner<>(this, Triplet::getValue1);
        // For drafts only, the main cell binder records OpenMessage and opens the entry by id in
        // the compose editor.
        if (selectedFolder == CommMessageFolder.DRAFTS) {
            messageEntryCellDefiner.setMainCellViewBinder((Triplet<Integer, CommIdentifiableEntry, CommTappableText> data, View c) -> {
                CommIdentifiableEntry entry = data.getValue1();
                c.setOnClickListener(v -> {
                    trackEvent("OpenMessage", entry.id);
                    CommunicationComposeFragment.openEditor(this, entry.id);
                });
            });
        }
        adapter.setCellDefinerForType(CELL_TYPE_MESSAGE_ENTRY, messageEntryCellDefiner);
        // Banner cells read the third Triplet value, while message cells read the second.
        adapter.setCellDefinerForType(CELL_TYPE_BANNER, new CommBannerCellDefiner<>(this, Triplet::getValue2));
        // Empty-folder row: it uses the shared no-results layout, whose root is cast to TextView,
        // with a folder-specific message.
        adapter.setCellDefinerForType(CELL_TYPE_NO_MESSAGE, new CellDefiner<>(
                Baker.of(R.layout.sdk_2_no_results),
                (Triplet<Integer, CommIdentifiableEntry, CommTappableText> data, View c) -> {
                    switch (selectedFolder) {
                        case SENT:
                            ((TextView) c).setText(R.string.communication_no_messages_sent);
                            break;
                        case INBOX:
                            ((TextView) c).setText(R.string.communication_no_messages_inbox);
                            break;
                        case ARCHIVE:
                            ((TextView) c).setText(R.string.communication_no_messages_archive);
                            break;
                        case DRAFTS:
                            ((TextView) c).setText(R.string.communication_no_messages_draft);
                            break;
                        default:
                            Timber.e(new RuntimeException("Unidentified message folder"));
                    }
                }
        ));

        adapter.setViewTypeMapper(Triplet::getValue0);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Starting a drag hides the soft keyboard.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Hide keyboard
                    inputMethodManager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
            }
        });

        // The restore is posted, so it runs from the view's message queue once the view is
        // attached, rather than during onCreateView.
        if (savedInstanceState != null) {
            Parcelable recyclerViewState = CastUtils.getParcelable(savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class);
            recyclerView.post(() -> recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState));
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the folder, and updateDisplay always bypasses the cache.
        updateDisplay();
    }

    /**
     * Rebuilds the list from a fresh GetCommMessagesCall. Clearing first detaches the observers of
     * any earlier load, so only the latest reply fills the list. An error retry re-enters this
     * method and so repeats the same steps.
     */
    private void updateDisplay() {
        subscriptions.clear();

        CommMessagesRequest req = new CommMessagesRequest.Builder().folder(selectedFolder).build();
        ObservableThriftCall<CommEntriesReply> call = worker.methodCall(CommunicationServiceClient.GetCommMessagesCall.class, req);

        RequestObserver<CommEntriesReply> requestObserver = new RequestObserver<CommEntriesReply>() {
            @Override
            public void onErrorRetry() {
                updateDisplay();
            }

            @Override
            public void onEmit(CommEntriesReply response) {
                List<Triplet<Integer, CommIdentifiableEntry, CommTappableText>> data = new LinkedList<>();
                // Rows go banners first and then entries, with an empty-folder row only when
                // entries is present but empty. For example, 2 banners and 0 entries give [BANNER,
                // BANNER, NO_MESSAGE], and a null entries list adds only the banners.
                Stream.of(response.banners).forEach(b -> data.add(new Triplet<>(CELL_TYPE_BANNER, null, b)));

                if (response.entries != null) {
                    Stream.of(response.entries).forEach(e -> data.add(new Triplet<>(CELL_TYPE_MESSAGE_ENTRY, e, null)));
                    if (response.entries.isEmpty()) {
                        data.add(new Triplet<>(CELL_TYPE_NO_MESSAGE, null, null));
                    }
                }

                // The compose button opens the URL from this reply and is shown only when that URL
                // is present.
                if (response.addButtonUrl != null) {
                    fab.setOnClickListener(v -> {
                        trackEvent("ComposeMessage", null);
                        safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(response.addButtonUrl));
                    });
                    fab.show();
                }
                // The options menu is rebuilt from each reply, so the settings item follows that
                // reply's notifSettingsUrl.
                buildOptionsMenu(response.notifSettingsUrl);

                // This is the adapter set in onCreateView; its items are replaced wholesale and
                // every row is redrawn.
                RecyclerAdapter<Triplet<Integer, CommIdentifiableEntry, CommTappableText>> adapter = (RecyclerAdapter<Triplet<Integer, CommIdentifiableEntry, CommTappableText>>) recyclerView.getAdapter();
                adapter.setItems(data);
                adapter.notifyDataSetChanged();
            }
        };

        // The spinner is tied to the call before the cache is invalidated and the data is
        // subscribed, so the refresh indicator follows this fetch.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        call.invalidateCache();
        subscriptions.add(call.subscribeToData(requestObserver));
    }

    /**
     * Replaces the inherited optionsMenuItems: a settings item is added first if a URL is given,
     * and a search item is always added. invalidateOptionsMenu then makes the activity rebuild the
     * menu from that list.
     */
    private void buildOptionsMenu(final String notifSettingsUrl) {
        optionsMenuItems.clear();

        if (notifSettingsUrl != null) {
            optionsMenuItems.add(item -> {
                item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_settings));
                item.setTitle(R.string.sdk_settings);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(i -> {
                    trackEvent("ShowSettings", null);
                    safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(notifSettingsUrl));
                    return true;
                });
            });
        }

        optionsMenuItems.add(item -> {
            item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_search));
            item.setTitle(R.string.sdk_search);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(i -> {
                trackEvent("Search", null);
                safeCallOnParent(ValriVikActivity.class, activity -> activity.startGenericActivity(CommunicationSearchMessagesFragment.class, null, false, false));
                return true;
            });
        });

        // Without this call the action bar keeps the previous items.
        safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        broadcastManager.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops replies from reaching the views while paused; onResume loads again.
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        // For example, INBOX gives "/communication/inbox".
        return "/communication/" + selectedFolder.name().toLowerCase(Locale.ROOT);
    }
}
