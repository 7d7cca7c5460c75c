/*
 * Shows the user's camipro cards as a pull-to-refresh list, and lets the user block or unblock a
 * card after confirming in a dialog. Each refresh in updateDisplay clears earlier subscriptions,
 * runs GetCamiproCardsCall through the worker and rebuilds the adapter rows as (cell type, card)
 * pairs. Block and unblock requests go through the parent activity's generic call under a request
 * id. onActivityCreated registers one handler for both ids, and that handler forces a refresh so
 * the list shows the new card state. Subscriptions live from onResume to onPause, and onEmit
 * relies on the adapter that onCreateView sets on recyclerView.
 */
package org.valrivik.plugin.camipro.android;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.LinkedList;
import java.util.List;

import org.javatuples.Pair;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.plugin.camipro.R;
import org.valrivik.plugin.camipro.thrift.CamiproBlockReply;
import org.valrivik.plugin.camipro.thrift.CamiproBlockRequest;
import org.valrivik.plugin.camipro.thrift.CamiproCard;
import org.valrivik.plugin.camipro.thrift.CamiproCardReply;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * CamiproCardsFragment - UI to display the list of cards linked to a sciper
 */
public class CamiproCardsFragment extends ValriVikFragment {

    /**
     * Built in onCreateView. onEmit replaces the rows of its adapter, and onDestroy detaches that
     * adapter.
     */
    private RecyclerView recyclerView;
    private ColorfulSwipeRefreshLayout pullRefreshLayout;

    /**
     * The first element of each row Pair holds one of these types, and the view type mapper picks
     * the cell definer from it. Type 0 falls to the definer passed to the RecyclerAdapter
     * constructor.
     */
    private static final int CELL_TYPE_CAMIPRO_CARD = 0;
    private static final int CELL_TYPE_HEADER = 1;
    private static final int CELL_TYPE_NO_CARD = 2;

    /**
     * Set in onCreate. updateDisplay builds its calls on this worker, so a refresh must not run
     * before onCreate.
     */
    private CamiproWorker worker = null;

    /**
     * These request ids are passed to performGenericCall, and they must match the keys registered
     * in onActivityCreated, or the reply never reaches the refresh handler.
     */
    private static final String UNBLOCK_REQUESTID_KEY = "UNBLOCK_REQUESTID";
    private static final String BLOCK_REQUESTID_KEY = "BLOCK_REQUESTID";

    /**
     * Holds the working-state and data subscriptions of the current cards call. It is cleared on
     * every refresh and in onPause.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = createOrGetWorker(this, CamiproWorker.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach the adapter from the list
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One handler is shared by both request ids. It ignores the reply body and only forces a
        // refresh that invalidates the cache.
        GenericCallHandler handler = new GenericCallHandler<CamiproBlockReply>() {
            @Override
            public void onResponse(Bundle requestBundle, CamiproBlockReply resp) {
                updateDisplay(true); // force refresh
            }
        };
        safeCallOnParent(ValriVikActivity.class, activity -> activity.setupGenericCallHandler(BLOCK_REQUESTID_KEY, handler));
        safeCallOnParent(ValriVikActivity.class, activity -> activity.setupGenericCallHandler(UNBLOCK_REQUESTID_KEY, handler));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class,
                activity -> activity.getSupportActionBar().setTitle(R.string.camipro_block_title));

        recyclerView = new RecyclerView(getContext());

        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(recyclerView);
        // A pull always forces a refresh that bypasses the cache.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        // This is the default definer, used for card rows. The binder runs once for each listed
        // view id, and the second lambda runs once for each row.
        RecyclerAdapter<Pair<Integer, ?>> adapter = new RecyclerAdapter<>(new CellDefiner<>(
                Baker.of(R.layout.camipro_2_cards),
                new int[]{R.id.camipro_2_card_title, R.id.camipro_2_card_status, R.id.camipro_2_card_subtitle,
                        R.id.camipro_2_card_block},
                (id, data, v) -> {
                    if (id == R.id.camipro_2_card_title) {
                        ((TextView) v).setText(((CamiproCard) data.getValue1()).title);
                    } else if (id == R.id.camipro_2_card_subtitle) {
                        // INVISIBLE, not GONE, keeps the subtitle's space in the layout when the
                        // card has no subtitle.
                        v.setVisibility(((CamiproCard) data.getValue1()).subtitle == null ? View.INVISIBLE : View.VISIBLE);
                        ((TextView) v).setText(((CamiproCard) data.getValue1()).subtitle);
                    } else if (id == R.id.camipro_2_card_status) {
                        // ORing with 0xFF000000 forces full alpha. For example, a color of
                        // 0x336699 becomes the opaque 0xFF336699. With no color, the theme
                        // foreground color is used.
                        if (((CamiproCard) data.getValue1()).color != null) {
                            ((TextView) v).setTextColor(0xFF000000 | ((CamiproCard) data.getValue1()).color);
                        } else {
                            ((TextView) v).setTextColor(ContextCompat.getColor(getContext(), R.color.foreground_color));
                        }
                        ((TextView) v).setText(((CamiproCard) data.getValue1()).status);
                    } else if (id == R.id.camipro_2_card_block) {
                        // Recycled views may still carry an earlier row's hidden state and click
                        // listener, so both are reset before the branch below picks a state.
                        v.setVisibility(View.VISIBLE);
                        v.setOnClickListener(null);
                        // Block is checked first, so a card with both flags shows Block.
                        // enableUnblock is a nullable Boolean and is null-checked before it is
                        // unboxed.
                        if (((CamiproCard) data.getValue1()).enableBlock) {
                            ((MaterialButton)v).setText(R.string.camipro_block);
                            v.setOnClickListener(clicked -> {
                                trackEvent("Block", null);
                                showCardDialog(true, (CamiproCard) data.getValue1());
                            });
                        } else if (((CamiproCard) data.getValue1()).enableUnblock != null && ((CamiproCard) data.getValue1()).enableUnblock) {
                            ((MaterialButton)v).setText(R.string.camipro_unblock);
                            v.setOnClickListener(clicked -> {
                                trackEvent("Unblock", null);
                                showCardDialog(false, (CamiproCard) data.getValue1());
                            });
                        }
                        else {
                            v.setVisibility(View.INVISIBLE);
                        }
                    }
                },
                (data, v) -> {
                    // The whole subtitle row is removed (GONE) when it would be empty, meaning
                    // there is no block button, no unblock button and no subtitle.
                    LinearLayout subtitleWrapper = v.findViewById(R.id.camipro_2_card_subtitle_wrapper);
                    boolean unblock = (((CamiproCard) data.getValue1()).enableUnblock != null && ((CamiproCard) data.getValue1()).enableUnblock);
                    boolean subtitleDisplayed = ((CamiproCard) data.getValue1()).enableBlock || unblock || ((CamiproCard) data.getValue1()).subtitle != null;
                    subtitleWrapper.setVisibility(subtitleDisplayed ? View.VISIBLE : View.GONE);
                }));

        // Header and no-card rows bind only the title of the placeholder card that onEmit builds
        // for them.
        adapter.setCellDefinerForType(CELL_TYPE_HEADER, new CellDefiner<>(Baker.of(R.layout.sdk_2_std_recycler_header),
                (data, v) -> ((TextView) v).setText(((CamiproCard) data.getValue1()).title)));
        adapter.setCellDefinerForType(CELL_TYPE_NO_CARD, new CellDefiner<>(Baker.of(R.layout.sdk_2_no_results),
                (data, v) -> ((TextView) v).setText(((CamiproCard) data.getValue1()).title)));
        adapter.setViewTypeMapper(Pair::getValue0);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Restore previous scroll state
        if (savedInstanceState != null) {
            Parcelable recyclerViewState = CastUtils.getParcelable(savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class);
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
        return pullRefreshLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and drops the subscriptions so no reply updates the view while paused.
        // onResume subscribes again.
        pullRefreshLayout.setRefreshing(false);
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not forced, so the cached reply is not invalidated here.
        updateDisplay(false);
    }

    private void updateDisplay(boolean forceRefresh) {
        // Clearing first keeps an earlier call's observer from also filling the list.
        subscriptions.clear();
        ObservableThriftCall<CamiproCardReply> call =
                worker.methodCall(CamiproServiceClient.GetCamiproCardsCall.class, null);

        RequestObserver<CamiproCardReply> observer = new RequestObserver<CamiproCardReply>() {
            @Override
            public void onErrorRetry() {
                // A retry does not invalidate the cache either. Only a pull or a block or unblock
                // reply does.
                updateDisplay(false);
            }

            @Override
            public void onEmit(CamiproCardReply resp) {
                Timber.v("resp: %s", resp);

                List<Pair<Integer, CamiproCard>> items = new LinkedList<>();
                // For example, a reply with two cards gives three rows: a header and two card
                // rows. An empty reply gives a single no-card row. The placeholder cards have an
                // empty id and status and are never clickable.
                if (!resp.cards.isEmpty()) {
                    items.add(new Pair<>(CELL_TYPE_HEADER, new CamiproCard.Builder()
                            .id("").title(getString(R.string.camipro_card_title)).enableBlock(false).status("").build()));

                    for (CamiproCard card : resp.cards) {
                        items.add(new Pair<>(CELL_TYPE_CAMIPRO_CARD, card));
                    }
                } else {
                    items.add(new Pair<>(CELL_TYPE_NO_CARD, new CamiproCard.Builder()
                            .id("").title(getString(R.string.camipro_no_card)).enableBlock(false).status("").build()));
                }
                // This is the adapter set in onCreateView. notifyDataSetChanged rebinds every row,
                // because the whole list was replaced.
                RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        };

        if (forceRefresh) {
            // Only forced refreshes drop the cache before subscribing.
            call.invalidateCache();
        }
        // The glue ties the swipe layout's spinner to the call's working state.
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(observer));
    }

    @Override
    protected String provideScreenName() {
        return "/camipro/block";
    }

    private void blockCard(String cardId, boolean blockAction) {
        safeCallOnParent(ValriVikActivity.class, activity -> {
            CamiproBlockRequest blockRequest = new CamiproBlockRequest.Builder()
                    .cardId(cardId).build();

            Bundle uiExtras = new Bundle();
            // PREVENT_CANCEL is sent as a UI extra with every block or unblock request.
            uiExtras.putBoolean("PREVENT_CANCEL", true);

            // The action picks both the call class and the request id. The id decides which
            // registered handler receives the reply.
            Class requestType = blockAction ?
                    CamiproServiceClient.BlockCamiproCardCall.class :
                    CamiproServiceClient.UnblockCamiproCardCall.class;

            String requestId = blockAction ?
                    BLOCK_REQUESTID_KEY :
                    UNBLOCK_REQUESTID_KEY;
            activity.performGenericCall(CamiproWorker.class, requestType, blockRequest, requestId, uiExtras);
        });
    }

    private void showCardDialog(boolean blockAction, CamiproCard card) {
        // The message is formatted with the card's title.
        String dialogContent = getString(blockAction ? R.string.camipro_block_message : R.string.camipro_unblock_message, card.title);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ValriVikDialogTheme);
        builder.setMessage(dialogContent);
        builder.setPositiveButton(blockAction ? R.string.camipro_block : R.string.camipro_unblock,
                (dialog, id) -> {
                    trackEvent(blockAction?"PopupBlock":"PopupUnblock", null);
                    dialog.dismiss();
                    blockCard(card.id, blockAction);
                });
        builder.setNegativeButton(R.string.sdk_cancel, (dialog, which) -> {
            trackEvent("PopupCancel", null);
            dialog.dismiss();
        });
        builder.create().show();
    }
}
