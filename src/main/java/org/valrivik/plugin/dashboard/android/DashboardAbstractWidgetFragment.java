package org.valrivik.plugin.dashboard.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikNotifPermissionHandlerFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.tracker.FirebaseAnalyticsTracker;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.platform.android.utils.PreCachingLayoutManager;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.dashboard.R;
import org.valrivik.plugin.dashboard.android.utils.DashboardPluginWrapper;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetItem;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetTemplate;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * An abstract class containing utility methods for the DashboardPlugin.
 *
 */
abstract public class DashboardAbstractWidgetFragment extends ValriVikNotifPermissionHandlerFragment {

    // The cell type identifiers.
    protected static final int CELL_TYPE_CENTER_TEXTS_WITH_BUTTONS = 2;
    protected static final int CELL_TYPE_PICTURE_WIDGET = 5;
    protected static final int CELL_TYPE_LIST_WIDGET = 6;
    protected static final int CELL_TYPE_BALANCE_WIDGET = 7;
    protected static final int CELL_TYPE_BUTTONS_WIDGET = 8;

    protected Picasso picasso;
    protected DashboardStorage storage = null;
    protected DashboardMainWorker worker = null;
    protected ColorfulSwipeRefreshLayout pullRefreshLayout = null;
    protected RecyclerView recyclerView = null;

    protected CompositeSubscription subscriptions = new CompositeSubscription();
    private final List<CompositeSubscription> widgetSubscriptions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host activity to be a ValriVikActivity, or the cast throws.
        storage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), DashboardStorage.class);
        worker = createOrGetWorker(this, DashboardMainWorker.class);
        picasso = getPicasso();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the adapter releases its references to the recycled item views.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sdk_generic_activity, container, false);
        FrameLayout bodyLayout = (FrameLayout) rootView.findViewById(R.id.sdk_generic_body);
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout.addView(recyclerView);
        // Swiping is disabled. The layout only shows the spinner driven by the config request's
        // working state.
        pullRefreshLayout.setEnabled(false);

        bodyLayout.removeAllViews();
        bodyLayout.addView(pullRefreshLayout);

        // Setup the adapter of the RecyclerView.
        RecyclerAdapter<DashboardPluginWrapper> adapter = new RecyclerAdapter<>();
        // All widget types share the card layout. updateWidget swaps in the type-specific inner
        // layout on every bind.
        adapter.setCellDefinerForType(CELL_TYPE_PICTURE_WIDGET, new CellDefiner<>(Baker.of(R.layout.dashboard_widget_card_view),
                (item, v) -> updateWidget(item, v, R.layout.dashboard_widget_picture)));
        adapter.setCellDefinerForType(CELL_TYPE_LIST_WIDGET, new CellDefiner<>(Baker.of(R.layout.dashboard_widget_card_view),
                (item, v) -> updateWidget(item, v, R.layout.dashboard_widget_list)));
        adapter.setCellDefinerForType(CELL_TYPE_BALANCE_WIDGET, new CellDefiner<>(Baker.of(R.layout.dashboard_widget_card_view),
                (item, v) -> updateWidget(item, v, R.layout.dashboard_widget_balance)));
        adapter.setCellDefinerForType(CELL_TYPE_BUTTONS_WIDGET, new CellDefiner<>(Baker.of(R.layout.dashboard_widget_card_view),
                (item, v) -> updateWidget(item, v, R.layout.dashboard_widget_buttons)));

        // The binder is called once for each listed view id of the cell.
        adapter.setCellDefinerForType(CELL_TYPE_CENTER_TEXTS_WITH_BUTTONS, new CellDefiner<>(Baker.of(R.layout.sdk_2_center_title),
                new int[]{R.id.sdk_title, R.id.sdk_text, R.id.sdk_button, R.id.sdk_text_2, R.id.sdk_button_2},
                (id, item, v) -> {
            // An empty link counts as absent, which hides the second text and the sign-up button
            // for every cell of this type.
            String signupLink = StringUtils.treatEmptyAsNull(safeFunctionCallOnParent(ValriVikActivity.class, a -> a.getString("authentication", a.getVariant(), "create_account_link")));
            if (id == R.id.sdk_title) { //Title
                ((TextView) v).setText(item.getPlugin().pluginId);
            } else if (id == R.id.sdk_text) { // Text view
                ((TextView) v).setText(item.getPlugin().localizedName);
            } else if (id == R.id.sdk_button) { // First button
                // In this cell uri holds the button label, not a link. An empty label hides the
                // button.
                v.setVisibility(item.getPlugin().uri.isEmpty() ? View.GONE : View.VISIBLE);
                ((TextView) v).setText(item.getPlugin().uri);
                v.setOnClickListener(view -> {
                    // An intercepted (error) cell retries the config request. Anything else,
                    // including a null flag, opens the login dialog.
                    if (Boolean.TRUE.equals(item.getPlugin().interceptUriRedirect)) {
                        updateDisplay();
                    } else {
                        trackEvent("LogIn", null);
                        safeCallOnParent(ValriVikActivity.class, a -> a.openAuthenticationDialog(variant));
                    }
                });
            } else if (id == R.id.sdk_text_2) { // Second text view
                // Reset to GONE first because recycled views may still be visible from an earlier
                // item.
                v.setVisibility(View.GONE);
                // The sign-up prompt appears only on the login cell and only when a sign-up link
                // is configured.
                if (!Boolean.TRUE.equals(item.getPlugin().interceptUriRedirect) && signupLink != null) {
                    v.setVisibility(View.VISIBLE);
                    ((TextView) v).setText(R.string.dashboard_no_account);
                }
            } else if (id == R.id.sdk_button_2) { // Second button
                // Reset to GONE first for the same reason as the second text view.
                v.setVisibility(View.GONE);
                if (!Boolean.TRUE.equals(item.getPlugin().interceptUriRedirect) && signupLink != null) {
                    v.setVisibility(View.VISIBLE);
                    ((TextView) v).setText(R.string.dashboard_sign_up);
                    v.setOnClickListener(view -> {
                        trackEvent("SignUp", null);
                        safeCallOnParent(ValriVikActivity.class, a -> a.openUrl(signupLink));
                    });
                }
            }
        }));

        // Set the viewtypemapper.
        adapter.setViewTypeMapper(DashboardPluginWrapper::getCellType);

        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(getContext());

        // Setup the RecyclerView
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);

        // Restore state if any
        if (savedInstanceState != null) {
            // This key must match the one written in onSaveInstanceState.
            Parcelable sis = CastUtils.getParcelable(savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class);

            // Restoring is deferred to the view's message queue, so it runs after this method
            // returns and the view has been attached.
            recyclerView.post(() -> {
                recyclerView.getLayoutManager().onRestoreInstanceState(sis);
            });
        }

        handleCreateView(rootView, bodyLayout, inflater, container, savedInstanceState, adapter);

        // Return the root view
        return rootView;
    }
    /**
     * Returns the correct Picasso load request creator for the plugin icon of the provided plugin id.
     */
    protected RequestCreator loadPluginIcon(String pluginId) {
        // The URI carries action=get_plugin_icon and plugin_id as query parameters, so Picasso
        // caches icons per plugin id.
        Uri pluginIconUri = buildPicassoRawUri()
                .appendQueryParameter("action", "get_plugin_icon")
                .appendQueryParameter("plugin_id", pluginId)
                .build();
        return picasso
                .load(pluginIconUri);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This relies on onCreateView having created recyclerView and set its layout manager.
        outState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    /**
     * Called at the end of onCreateView, after the adapter and layout manager are attached and any
     * state restore has been scheduled.
     */
    abstract void handleCreateView(View rootView, FrameLayout bodyLayout, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, RecyclerAdapter<DashboardPluginWrapper> adapter);

    @Override
    public void onPause() {
        super.onPause();
        // Every request subscription is dropped while paused, so no callback touches views.
        // onResume reloads everything through updateDisplay.
        subscriptions.clear();
        for (CompositeSubscription subs : widgetSubscriptions) {
            subs.clear();
        }
        pullRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    @Override
    protected void updateDisplay() {
        // Report to Firebase whether push notifications are enabled.
        safeCallOnParent(GlobalContext.class, c -> FirebaseAnalyticsTracker.getInstance().userProperty("PushNotifAuthorized", GlobalContext.areNotificationsEnabled(c) ? "YES" : "NO"));

        // Clearing first keeps repeated refreshes from stacking observers on the same fragment.
        subscriptions.clear();

        // To update the pull refresh icon when the request is run
        ObservableThriftCall<DashboardConfigResponse> observable = worker.methodCall(
                DashboardServiceClient.GetConfigCall.class, null);

        final RecyclerAdapter<DashboardPluginWrapper> adapter = ((RecyclerAdapter<DashboardPluginWrapper>) recyclerView.getAdapter());
        final ValriVikFragment.RequestObserver<DashboardConfigResponse> requestObserver = new ValriVikFragment.RequestObserver<DashboardConfigResponse>() {
            @Override
            public void onCacheRefreshError() {
            }

            @Override
            public void onGenericError(Throwable throwable) {
                Timber.e(throwable, "Dashboard failed to load, and cache was empty :-(");
                List<DashboardPluginWrapper> wrap = new LinkedList<>();
                // This reuses the centre-text cell: pluginId is the title, localizedName the
                // message and uri the button label. interceptUriRedirect true makes the button
                // retry.
                DashboardPluginData error = new DashboardPluginData.Builder()
                        .pluginId(getString(R.string.dashboard_error_title))
                        .localizedName(getString(R.string.dashboard_error_message))
                        .uri(getString(R.string.sdk_retry))
                        .interceptUriRedirect(true)
                        .build();
                wrap.add(new DashboardPluginWrapper(CELL_TYPE_CENTER_TEXTS_WITH_BUTTONS, error));
                adapter.setItems(wrap);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAuthenticationError() {
                // If the error is an auth error, just display a "please login" text.
                List<DashboardPluginWrapper> wrap = new LinkedList<>();
                String text = safeFunctionCallOnParent(ValriVikActivity.class, a -> a.getString("authentication", a.getVariant(), "log_in"));
                // interceptUriRedirect false makes the button open the login dialog and allows the
                // sign-up row.
                DashboardPluginData message = new DashboardPluginData.Builder()
                        .pluginId(getString(R.string.dashboard_welcome))
                        .localizedName(getString(R.string.dashboard_please_login))
                        .uri(text)
                        .interceptUriRedirect(false)
                        .build();
                wrap.add(new DashboardPluginWrapper(CELL_TYPE_CENTER_TEXTS_WITH_BUTTONS, message));
                adapter.setItems(wrap);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onEmit(DashboardConfigResponse response) {
                handleGetConfigOnEmit(response, adapter);
            }
        };
        // Forces a new request, so the config is reloaded on every resume and every retry.
        observable.invalidateCache();
        subscriptions.add(observable.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(observable.subscribeToData(requestObserver));
    }

    /**
     * Receives the adapter already attached to recyclerView and is expected to fill it from the
     * config.
     */
    abstract void handleGetConfigOnEmit(DashboardConfigResponse response, RecyclerAdapter<DashboardPluginWrapper> adapter);

    /**
     * Builds and returns a DashboardPluginData object from the passed parameters.
     */
    public static DashboardPluginData buildDummyPlugin(String id, String name, String uri, String shortDescription) {
        // shortDescription is stored as the plugin's badge.
        return new DashboardPluginData.Builder()
                .pluginId(id)
                .localizedName(name)
                .uri(uri)
                .badge(shortDescription)
                .build();
    }

    /**
     * Updates the provided view with the data from the provided item.
     * <p>
     * The updated view is always the full plugin cell, the cellView is normally a CardView parent
     * of the cell view.
     */
    private void updateWidget(DashboardPluginWrapper item, View cellView, int layoutId) {
        // Remove old views and put the new widget main layout inside.
        ((CardView) cellView).removeAllViews();
        // Inflated without attaching, so the progress bar is in place before the widget joins the
        // card.
        View widget = getLayoutInflater().inflate(layoutId, (ViewGroup) cellView, false);

        // Set up the progress bar, which will be displayed until data is loaded and removed after.
        LinearLayout progressBarLayout = widget.findViewById(R.id.dashboard_widget_progress_bar_layout);
        progressBarLayout.removeAllViews();
        ProgressBar progressBar = (ProgressBar) getLayoutInflater().inflate(R.layout.dashboard_progress_bar, progressBarLayout, false);
        progressBarLayout.addView(progressBar);

        // Put widget parent into the cellview
        ((CardView) cellView).addView(widget);

        // Only the first widget template of a plugin is rendered. A plugin whose widgets list is
        // empty throws here.
        DashboardWidgetTemplate template = item.getPlugin().widgets.get(0);

        DashboardWidgetRequest request = new DashboardWidgetRequest.Builder()
                .widgetId(template.id).build();
        // The worker is obtained through the child fragment manager and keyed by the template's
        // variant. Widgets of the same variant share it.
        ObservableThriftCall<DashboardWidgetResponse> observable =
                createOrGetWorker(getChildFragmentManager(), DashboardMainWorker.class, "dashboard", template.variant)
                        .methodCall(DashboardServiceClient.GetWidgetDataCall.class, request);

        final ValriVikFragment.RequestObserver<DashboardWidgetResponse> requestObserver = new ValriVikFragment.RequestObserver<DashboardWidgetResponse>() {
            @Override
            public void onAuthenticationError() {
                showWidgetError(cellView, widget, template, item, getString(R.string.dashboard_login_required), null, DashboardOsWidget.WidgetStatus.REQUIRE_AUTH);
            }

            @Override
            public void onGenericError(Throwable throwable) {
                showWidgetError(cellView, widget, template, item, getString(R.string.sdk_error), null, DashboardOsWidget.WidgetStatus.GENERIC_ERROR);
            }

            @Override
            public void onEmit(DashboardWidgetResponse response) {
                fillWidget(response, cellView, widget, item, template);
            }
        };

        // Retrieves the composite subscription attached to this view if any.
        // Tagging is used here because when views get recycled, we may need to clear the subscription
        // to reuse it.
        CompositeSubscription currentWidgetSubscription = (CompositeSubscription) cellView.getTag();
        if (currentWidgetSubscription == null) {
            currentWidgetSubscription = new CompositeSubscription();
            // Keep track of the CompositeSubscriptions to clear them in onPause.
            widgetSubscriptions.add(currentWidgetSubscription);
            cellView.setTag(currentWidgetSubscription);
        }
        // Drops any cached widget data so that every bind starts a fresh request for this widget.
        observable.invalidateCache();
        // Unsubscribe from the previous subscription, if any, before setting up a new one.
        currentWidgetSubscription.clear();
        // Add one observable for updating the progress bar and one for updating the request.
        currentWidgetSubscription.add(observable.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(progressBar)));
        currentWidgetSubscription.add(observable.subscribeToData(requestObserver));
    }

    /**
     * Style the widget to display an error.
     */
    private void showWidgetError(View cellView, View widget, DashboardWidgetTemplate template, DashboardPluginWrapper
            item, String noDataText, String settingsUrl, DashboardOsWidget.WidgetStatus status) {
        setupWidgetBubbleTitle(item, widget);
        // Main layout of the widget is hidden to display the login/error layout instead.
        widget.findViewById(R.id.dashboard_widget_main_layout).setVisibility(View.GONE);
        LinearLayout loginLayout = widget.findViewById(R.id.dashboard_widget_login_and_error_layout);
        loginLayout.setVisibility(View.VISIBLE);
        loginLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_floating));
        TextView centerText = widget.findViewById(R.id.dashboard_widget_center_text);
        centerText.setText(noDataText);
        Button centerButton = widget.findViewById(R.id.dashboard_widget_center_button);
        centerButton.setVisibility(View.GONE);
        // Only the authentication status gets a button. Generic and empty errors show text only.
        if (status == DashboardOsWidget.WidgetStatus.REQUIRE_AUTH) {
            centerButton.setVisibility(View.VISIBLE);
            centerButton.setText(safeFunctionCallOnParent(ValriVikActivity.class, a -> a.getString("authentication", a.getVariant(), "log_in")));
            centerButton.setOnClickListener(v -> {
                trackEvent("LogIn", null);
                // Logs in for the widget's own variant, not the fragment's.
                safeCallOnParent(ValriVikActivity.class, a -> a.openAuthenticationDialog(template.variant));
            });
        }

        setupWidgetClickListenerAndEditButtonAndBadge(cellView, widget, item, template, settingsUrl);
    }

    /**
     * Sets up the plugin icon and the bubble title of the provided widget.
     */
    private void setupWidgetBubbleTitle(DashboardPluginWrapper item, View widget) {
        DashboardPluginData plugin = item.getPlugin();
        // A transparent placeholder and error image leave the icon blank while loading and after a
        // failure.
        loadPluginIcon(plugin.pluginId)
                .placeholder(R.drawable.sdk_transparent)
                .error(R.drawable.sdk_transparent)
                .into((ImageView) widget.findViewById(R.id.dashboard_widget_plugin_icon));
        ((TextView) widget.findViewById(R.id.dashboard_widget_bubble_title)).setText(plugin.localizedName);
    }

    /**
     * Fill the given widget with the corresponding information from the response.
     *
     * @param response contains the data necessary to fill the widget.
     * @param widget   which needs to be customized with the information contained in the response.
     * @param item     contains the information necessary to style the widget bubble and put the correct
     *                 behavior on the edit bubble click listener.
     * @param template contains relevant information about the template for each widget type (like its
     *                 type and its variant).
     */
    private void fillWidget(DashboardWidgetResponse response, View cellView, View widget,
                            DashboardPluginWrapper item, DashboardWidgetTemplate template) {
        // Check if we have some data.
        if (response.items.isEmpty()) {
            // The server-provided noDataText and settingsUrl are shown in the error layout.
            // Returning here matters because showWidgetError already runs
            // setupWidgetClickListenerAndEditButtonAndBadge, and it must not run a second time
            // below.
            showWidgetError(cellView, widget, template, item, response.noDataText, response.settingsUrl, DashboardOsWidget.WidgetStatus.EMPTY_WIDGET);
            return;
        }

        // Setup the login and error layout of the widget
        widget.findViewById(R.id.dashboard_widget_login_and_error_layout).setVisibility(View.GONE);

        // The title should be refreshed
        setupWidgetBubbleTitle(item, widget);

        switch (template.type) {
            case "LIST":
                LinearLayout listLayout = widget.findViewById(R.id.dashboard_widget_main_layout);
                listLayout.removeAllViews();
                // The list is capped at four rows. For example, 7 items show the first 4 and 2
                // items show 2.
                List<DashboardWidgetItem> listItems = response.items.subList(0, Math.min(4, response.items.size()));
                // If any row has a colour, every row shows its dot, so the titles stay aligned. A
                // row with colour 0 draws its dot as the transparent colour int, which leaves an
                // empty slot.
                boolean hasColors = Stream.of(listItems).filter(i -> DashboardOsWidget.getWidgetItemColor(i, isDark) != Color.TRANSPARENT).count() > 0;
                for (DashboardWidgetItem i : listItems) {
                    View cell = getLayoutInflater().inflate(R.layout.dashboard_widget_list_cell, listLayout, false);

                    // Setup title
                    ((TextView) cell.findViewById(R.id.dashboard_list_widget_title)).setText(i.title);
                    // Setup subtitle
                    TextView sub = cell.findViewById(R.id.dashboard_list_widget_sub);
                    sub.setText(i.subtitle);
                    // The subtitle can be null
                    sub.setVisibility(i.subtitle == null ? View.GONE : View.VISIBLE);
                    // Setup time
                    TextView time = cell.findViewById(R.id.dashboard_list_widget_time);
                    time.setText(i.timestamp != null ? DateFormatUtils.formatDateTime(getContext(), i.timestamp, true) : null);
                    // The timestamp can be null
                    time.setVisibility(i.timestamp == null ? View.GONE : View.VISIBLE);
                    // Setup colored dot
                    TextView dot = cell.findViewById(R.id.dashboard_list_widget_dot);
                    // Below Android M a diamond glyph is used instead of the round dot.
                    dot.setText(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "◆" : "⬤");
                    // Set text color
                    dot.setTextColor(DashboardOsWidget.getWidgetItemColor(i, isDark));
                    // Display the dot only if there is at least one element with a defined color
                    dot.setVisibility(hasColors ? View.VISIBLE : View.GONE);
                    // Provide correct behaviour on click
                    addOnWidgetItemClickListener(cell, template.id, i.onTapUrl);
                    // Add item cell to view.
                    listLayout.addView(cell);
                }
                break;
            case "PICTURE":
                ImageView picture = widget.findViewById(R.id.dashboard_picture_widget_thumbnail);
                DashboardWidgetItem picItem = response.items.get(0);
                loadWidgetThumbnail(template, picItem.thumbnailId, picture);

                addOnWidgetItemClickListener(picture, template.id, picItem.onTapUrl);

                // Setup title
                ((TextView) widget.findViewById(R.id.dashboard_picture_widget_title)).setText(picItem.title);
                // Setup subtitle
                TextView widgetSubtitle = widget.findViewById(R.id.dashboard_picture_widget_subtitle);
                widgetSubtitle.setText(picItem.subtitle);
                // Subtitle can be null
                widgetSubtitle.setVisibility(picItem.subtitle == null ? View.GONE : View.VISIBLE);
                break;
            case "BALANCE":
                LinearLayout transactionWrapper = widget.findViewById(R.id.dashboard_balance_widget_transaction_wrapper);
                transactionWrapper.removeAllViews();
                DecimalFormat moneyFormat = safeFunctionCallOnParent(GlobalContext.class, GlobalContext::getMoneyFormatter);
                // The copy is required because subList is a view. Adding the placeholder to it
                // would insert into response.items itself.
                List<DashboardWidgetItem> balanceItems = new ArrayList<>(response.items.subList(0, Math.min(4, response.items.size())));
                // With a single item the summary has no transactions below it. A second row titled
                // with noDataText (empty if null) fills that area. It has no amount or subtitle,
                // so both of those views are hidden.
                if (balanceItems.size() == 1) {
                    // Add dummy recent transaction element if there is only one value.
                    balanceItems.add(new DashboardWidgetItem.Builder().title(StringUtils.treatNullAsEmpty(response.noDataText)).build());
                }
                for (int i = 0; i < balanceItems.size(); i++) {
                    DashboardWidgetItem bi = balanceItems.get(i);
                    // Index 0 is always the summary. With the cap of four, at most three
                    // transaction rows follow.
                    if (i == 0) {
                        // First item is the big summary item
                        ((TextView) widget.findViewById(R.id.dashboard_balance_widget_title)).setText(bi.title);
                        if (bi.amount != null) {
                            // Only the number is enlarged and bolded. The spans cover indices 0 to
                            // baseText.length(), so for "12.50" that is 0..5, and the space and
                            // currency suffix keep normal size.
                            String baseText = moneyFormat.format(bi.amount);
                            SpannableString finalText = new SpannableString(baseText + " " + getString(R.string.sdk_currency));
                            // Make main text larger.
                            finalText.setSpan(new RelativeSizeSpan(2f), 0, baseText.length(), 0);
                            // Setup bold for the value
                            finalText.setSpan(new StyleSpan(Typeface.BOLD), 0, baseText.length(), 0);
                            ((TextView) widget.findViewById(R.id.dashboard_balance_widget_value)).setText(finalText);
                        }
                        // The value view is hidden when the summary has no amount, so only the
                        // title shows.
                        widget.findViewById(R.id.dashboard_balance_widget_value).setVisibility(bi.amount == null ? View.GONE : View.VISIBLE);
                    } else {
                        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dashboard_widget_balance_transaction, transactionWrapper, false);

                        ((TextView) linearLayout.findViewById(R.id.dashboard_balance_widget_transaction_title)).setText(bi.title);
                        TextView sub = linearLayout.findViewById(R.id.dashboard_balance_widget_transaction_subtitle);
                        sub.setText(bi.subtitle);
                        sub.setVisibility(bi.subtitle == null ? View.GONE : View.VISIBLE);
                        TextView value = linearLayout.findViewById(R.id.dashboard_balance_widget_transaction_value);
                        // Visibility is set before the null check, so a row without an amount
                        // shows no value at all.
                        value.setVisibility(bi.amount == null ? View.GONE : View.VISIBLE);
                        if (bi.amount != null) {
                            // Only strictly positive amounts turn green and get a "+". Zero and
                            // negative amounts use the primary text colour, and the formatter
                            // supplies any minus sign.
                            value.setTextColor(ContextCompat.getColor(getContext(), bi.amount > 0 ? R.color.positive_number_green_color : R.color.primary_text_light));
                            // Add a '+' in front of positive values and apply the money format.
                            value.setText((bi.amount > 0 ? "+" : "") + moneyFormat.format(bi.amount));
                        }
                        addOnWidgetItemClickListener(linearLayout, template.id, bi.onTapUrl);
                        transactionWrapper.addView(linearLayout);
                    }
                }
                break;
            case "BUTTONS":
                // One call per button of the widget.
                setupButtonWidget(widget, R.id.dashboard_widget_button_layout_1, R.id.dashboard_button_widget_thumbnail_1, R.id.dashboard_button_widget_title_1, template, response.items, 0);
                setupButtonWidget(widget, R.id.dashboard_widget_button_layout_2, R.id.dashboard_button_widget_thumbnail_2, R.id.dashboard_button_widget_title_2, template, response.items, 1);
                setupButtonWidget(widget, R.id.dashboard_widget_button_layout_3, R.id.dashboard_button_widget_thumbnail_3, R.id.dashboard_button_widget_title_3, template, response.items, 2);
                setupButtonWidget(widget, R.id.dashboard_widget_button_layout_4, R.id.dashboard_button_widget_thumbnail_4, R.id.dashboard_button_widget_title_4, template, response.items, 3);
                break;
            default:
                // Logged with a stack trace, and only this widget shows an error. The rest of the
                // dashboard still renders.
                Timber.e(new RuntimeException("Unknown widget type"));
                // Display an error only for this widget
                showWidgetError(cellView, widget, template, item, getString(R.string.sdk_error), response.settingsUrl, DashboardOsWidget.WidgetStatus.GENERIC_ERROR);
                // Returns for the same reason: showWidgetError has already set up the click
                // listener, edit button and badge.
                return;
        }

        setupWidgetClickListenerAndEditButtonAndBadge(cellView, widget, item, template, response.settingsUrl);
    }

    /**
     * Configure a button of the button widget.
     *
     * @param widget                 containing the button.
     * @param buttonRootId           the root layout of the button.
     * @param imageViewThumbnailId   thumbnail image view for the button.
     * @param buttonTextId           text of the button.
     * @param responseListItemsIndex the index of the corresponding item in the response.
     */
    private void setupButtonWidget(View widget, int buttonRootId, int imageViewThumbnailId, int buttonTextId, DashboardWidgetTemplate
            template, List<DashboardWidgetItem> widgetItems, int responseListItemsIndex) {
        // Hide the button if no information is retrieved.
        if (widgetItems.size() <= responseListItemsIndex) {
            // INVISIBLE rather than GONE, so the remaining buttons keep their positions in the
            // layout.
            widget.findViewById(buttonRootId).setVisibility(View.INVISIBLE);
            return;
        }

        DashboardWidgetItem widgetItem = widgetItems.get(responseListItemsIndex);
        int color = DashboardOsWidget.getWidgetItemColor(widgetItem, isDark);
        // An item without a colour for the current theme is not shown at all, even when it has a
        // title.
        if (color == Color.TRANSPARENT) {
            widget.findViewById(buttonRootId).setVisibility(View.INVISIBLE);
            return;
        } else {
            widget.findViewById(buttonRootId).setVisibility(View.VISIBLE);
        }

        // Set to button title and its background color.
        ((TextView) widget.findViewById(buttonTextId)).setText(widgetItem.title);
        widget.findViewById(buttonRootId)
                .setBackground(ThemeUtils.tintDrawable(getContext(), R.drawable.widget_background_corner_raduis_5, color));
        addOnWidgetItemClickListener(widget.findViewById(buttonRootId), template.id, widgetItem.onTapUrl);

        // Set the button thumbnail icon if present.
        loadWidgetThumbnail(template, widgetItem.thumbnailId, (ImageView) widget.findViewById(imageViewThumbnailId));
    }

    /**
     * Download the relevant thumbnail (if present) and put it into the given ImageView.
     *
     * @param template    involved.
     * @param thumbnailId to download.
     * @param imageView   containing the thumbnail.
     */
    private void loadWidgetThumbnail(DashboardWidgetTemplate template, String thumbnailId, ImageView imageView) {
        // Load thumbnails if necessary
        if (thumbnailId == null) {
            return;
        }
        // The request goes to the widget's variant, with the widget id and thumbnail id as query
        // parameters.
        Uri thumbnailUri = buildPicassoRawUri("dashboard", template.variant)
                .appendQueryParameter("action", "get_widget_thumbnail")
                .appendQueryParameter("widget_id", template.id)
                .appendQueryParameter("thumbnail_id", thumbnailId)
                .build();
        picasso
                .load(thumbnailUri)
                .placeholder(R.drawable.sdk_transparent)
                .error(R.drawable.sdk_transparent)
                .into(imageView);
    }

    /**
     * Binds a tap on one widget item, or the picture or a button, to the item's onTapUrl for the
     * given widget id.
     */
    abstract void addOnWidgetItemClickListener(View widgetLayout, String id, String onTapUrl);

    /**
     * Runs exactly once per filled or failed widget, after its content or error layout is in
     * place.
     */
    abstract void setupWidgetClickListenerAndEditButtonAndBadge(View cellView, View widget, DashboardPluginWrapper item,
                                                                DashboardWidgetTemplate template, String settingsUrl);


}
