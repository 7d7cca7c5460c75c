/*
 * Drives the dashboard plugin's home-screen widgets. For each OS widget id, plugin data kept in a
 * lazily created static storage, keyed by that id as a string, picks the first widget template.
 * That template's data is fetched through a cached Thrift call, and each emitted response or error
 * becomes a WidgetStatus passed to updateWidget. updateWidget builds RemoteViews either for a
 * status message or for a LIST, PICTURE, BALANCE or BUTTONS template, attaches tap intents and
 * asynchronous image loads, and hands the views to AppWidgetManager. Deleting widgets removes
 * their entries from both stored maps, and refreshOSWidget reruns the update for OS widgets mapped
 * to a given dashboard widget id.
 */
package org.valrivik.plugin.dashboard.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.primitives.Ints;
import com.squareup.picasso.RequestCreator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;
import org.valrivik.platform.android.cache.CacheRefreshError;
import org.valrivik.platform.android.cache.ThriftyCacheUsageMode;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ServerResponseWrapper;
import org.valrivik.platform.android.io.ThriftRequestInfo;
import org.valrivik.platform.android.tracker.FirebaseAnalyticsTracker;
import org.valrivik.platform.android.utils.BitmapUtils;
import org.valrivik.platform.android.utils.ClientUriUtils;
import org.valrivik.platform.android.utils.DateFormatUtils;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.plugin.dashboard.R;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetItem;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetTemplate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import rx.Observer;

import timber.log.Timber;

/**
 * The main Dashboard class to handle the update of the widget
 */
public class DashboardOsWidget extends AppWidgetProvider {

    /**
     * Only AVAILABLE leads to a template-specific layout in updateWidget; every other value
     * renders the shared message layout with a text chosen per status.
     */
    public enum WidgetStatus {
        AVAILABLE, NOT_AVAILABLE, EMPTY_WIDGET, REQUIRE_AUTH, GENERIC_ERROR,
    }

    /**
     * Shared by every call in the process and set once by initializeStorageIfNeeded; it holds two
     * maps keyed by OS widget id as a string, one to plugin data and one to a dashboard widget id.
     */
    private static DashboardStorage storage;

    /**
     * A widget id with no stored plugin data yields null here, which getWidgetData shows as
     * NOT_AVAILABLE.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        // The static field can still be null on the first call after the process starts, so it
        // must be set before the map lookup.
        initializeStorageIfNeeded(context);
        DashboardPluginData plugin = storage.getWidgetPluginDataMap().get(String.valueOf(appWidgetId));
        getWidgetData(context, plugin, appWidgetManager, appWidgetId);
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds
    ) {
        // Each id is handled on its own and starts its own data call, so widgets may redraw in any
        // order.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context,
                          int[] appWidgetIds
    ) {
        super.onDeleted(context, appWidgetIds);
        initializeStorageIfNeeded(context);

        // Works on copies of both stored maps and writes them back through the setters only after
        // the whole batch of ids has been processed.
        HashMap<String, DashboardPluginData> tempPluginDataMap = new HashMap<>(
                storage.getWidgetPluginDataMap());
        HashMap<String, String> tempOsWidgetIdMap = new HashMap<>(
                storage.getWidgetIdForOsWidget());

        for (int appWidgetId : appWidgetIds) {
            tempPluginDataMap.remove(String.valueOf(appWidgetId));
            // The dashboard widget id must be read before its mapping is removed; only ids that
            // had a mapping update the analytics property.
            String widgetId = tempOsWidgetIdMap.get(String.valueOf(appWidgetId));

            tempOsWidgetIdMap.remove(String.valueOf(appWidgetId));

            if (widgetId != null) {
                // The property is rebuilt from the ids still mapped after this removal, so
                // deleting several mapped widgets sets it once per id, each time from what
                // remains.
                ArrayList<String> collectionOfIds = new ArrayList<>(tempOsWidgetIdMap.values());
                FirebaseAnalyticsTracker.getInstance().userProperty("OS_WIDGETS", DashboardMainFragment.getDashboardUserAttributeFromList(collectionOfIds));
            }
        }

        // Both maps are stored even when none of the ids had an entry.
        storage.setWidgetPluginDataMap(tempPluginDataMap);
        storage.setWidgetIdForOsWidget(tempOsWidgetIdMap);
    }

    /**
     * Entry point for showing widget data (which is cached)
     *
     * @param context The context passed to the ObservableThriftCall
     * @param plugin The PluginData value stored containing information on what should be shown in the widget
     * @param appWidgetManager The class from OS for interacting with, among other things, this widget.
     * @param appWidgetId The Widget ID for the OS
     */
    private static void getWidgetData(Context context,
                                      DashboardPluginData plugin,
                                      AppWidgetManager appWidgetManager,
                                      int appWidgetId) {

        // Without plugin data there is nothing to request, so the widget goes straight to the
        // not-available message and no call is made.
        if (plugin == null) {
            updateWidget(null, WidgetStatus.NOT_AVAILABLE, context, appWidgetManager, null, appWidgetId);
            return;
        }

        // Only the first template of the plugin is shown, so the list must hold at least one
        // entry.
        DashboardWidgetTemplate widget = plugin.widgets.get(0);

        DashboardWidgetRequest request = new DashboardWidgetRequest.Builder()
                .widgetId(widget.id)
                .build();

        // The supplier creates a fresh GetWidgetDataCall for the request, and the request info
        // reports the template's variant and the fixed plugin id "dashboard".
        ObservableThriftCall<DashboardWidgetResponse> call = new ObservableThriftCall<>(context,
                () -> new DashboardServiceClient.GetWidgetDataCall(request, ValriVikWorker.getDummyCallback()),
                new ThriftRequestInfo() {
                    @Override
                    public String variant() {
                        return widget.variant;
                    }

                    @Override
                    public String pluginId() {
                        return "dashboard";
                    }
                }, response -> {
            return false;
        },

                request);

        // The response ADAPTER is handed to the call together with the EMIT_TWICE mode, so onNext
        // below may run more than once for a single call.
        call.setCacheMode(ThriftyCacheUsageMode.EMIT_TWICE, DashboardWidgetResponse.ADAPTER, false);

        // Every response is kept in cache regardless of content.
        call.setKeepInCacheCondition(response -> true);

        // A cached file is used while its last-modified time is less than 360 days old: 30 * 12 =
        // 360 days, or 31,104,000,000 ms.
        call.setUseCachedObjectCondition(
                file -> (System.currentTimeMillis() - file.lastModified()) < TimeUnit.DAYS.toMillis(30 * 12)
        );

        call.subscribeToData(new Observer<ServerResponseWrapper<DashboardWidgetResponse, ?>>() {
            @Override
            public void onCompleted() {
            } // nothing

            @Override
            public void onError(Throwable e) {
                // A refresh error still carries the cached response, which is shown like a fresh
                // one; its status again depends only on whether it has items.
                if (e instanceof CacheRefreshError) {
                    DashboardWidgetResponse response = (DashboardWidgetResponse) ((CacheRefreshError) e).getCached();
                    show(response);
                    return;
                }

                // Any other error shows a message without a response; an AuthenticationError asks
                // the user to log in and everything else is a generic error.
                DashboardOsWidget.updateWidget(null,
                        (e instanceof AuthenticationError) ? WidgetStatus.REQUIRE_AUTH : WidgetStatus.GENERIC_ERROR,
                        context, appWidgetManager, plugin, appWidgetId);

            }

            @Override
            public void onNext(ServerResponseWrapper<DashboardWidgetResponse, ?> wrapped) {
                show(wrapped.getWrappedResponse());
            }

            // An empty item list becomes EMPTY_WIDGET, which shows the response's noDataText
            // instead of a template layout.
            private void show(DashboardWidgetResponse response) {
                DashboardOsWidget.updateWidget(response,
                        response.items.isEmpty() ? WidgetStatus.EMPTY_WIDGET : WidgetStatus.AVAILABLE,
                        context, appWidgetManager, plugin, appWidgetId);
            }
        });
    }

    /**
     * The widget is updated here.
     */
    public static void updateWidget(DashboardWidgetResponse response,
                                    WidgetStatus status,
                                    Context context,
                                    AppWidgetManager appWidgetManager,
                                    DashboardPluginData pluginData,
                                    int appWidgetId
    ) {
        // pluginData is null only on the NOT_AVAILABLE path from getWidgetData; REQUIRE_AUTH and
        // AVAILABLE both read the template, and AVAILABLE also needs a non-null response.
        DashboardWidgetTemplate template = pluginData != null ? pluginData.widgets.get(0) : null;
        // The application context must be a GlobalContext, which supplies dark mode, the debug
        // flag, the locale and the money formatter.
        GlobalContext globalContext = (GlobalContext) context.getApplicationContext();
        boolean darkModeEnabled = globalContext.isDark();
        boolean debugEnabled = globalContext.getModel().getWidgetDebugEnabled();
        // Formatted in the short localized style of the app's locale; it is only shown as a debug
        // suffix on the title.
        String currentTime = LocalDateTime.now().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(globalContext.getCurrentLocale()));

        // Every non-AVAILABLE status uses the common-parts layout with its message area shown and
        // its center button hidden.
        if (status != WidgetStatus.AVAILABLE) {
            RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_common_parts);

            mainViews.setViewVisibility(R.id.dashboard_widget_login_and_error_layout, View.VISIBLE);
            mainViews.setViewVisibility(R.id.dashboard_widget_center_button, View.GONE);
            // For NOT_AVAILABLE the title row is hidden, matching setupWidgetBubbleTitle, which
            // fills nothing when pluginData is null.
            mainViews.setViewVisibility(R.id.widget_title_layout, status == WidgetStatus.NOT_AVAILABLE ? View.GONE : View.VISIBLE);
            String errorMessage;
            String intentToCall = null;
            String firebaseAction = null;

            // REQUIRE_AUTH links to the authentication plugin's login for the template's variant,
            // default links to the dashboard, and EMPTY_WIDGET and NOT_AVAILABLE get no link.
            // AVAILABLE never reaches this switch, so default only serves GENERIC_ERROR.
            switch (status) {
                case REQUIRE_AUTH:
                    errorMessage = context.getString(R.string.dashboard_tap_to_login);
                    intentToCall = ClientUriUtils.createPluginUri(context, "authentication", template.variant, "login", null);
                    firebaseAction = "LogIn";
                    break;
                case EMPTY_WIDGET:
                    errorMessage = response.noDataText;
                    break;
                case NOT_AVAILABLE:
                    errorMessage = context.getString(R.string.dashboard_widget_not_available);
                    break;
                default:
                    errorMessage = context.getString(R.string.sdk_error);
                    intentToCall = ClientUriUtils.createPluginUri(context, "dashboard", null, "show", null);
                    firebaseAction = "OpenDashboard";
            }

            // With no link the common layout gets no click handler.
            if (intentToCall != null) {
                addOnClickListener(context, mainViews, intentToCall, R.id.dashboard_widget_common_layout, firebaseAction, null);
            }

            mainViews.setTextViewText(R.id.dashboard_widget_center_text, errorMessage);

            // The suffix is a space plus the current time when widget debugging is on, otherwise
            // empty.
            setupWidgetBubbleTitle(context, mainViews, pluginData, appWidgetId, debugEnabled ? " " + currentTime : "");

            appWidgetManager.updateAppWidget(appWidgetId, mainViews);
            return;
        }

        RemoteViews views;


        // An unknown type is logged and redrawn as GENERIC_ERROR; that call takes the message
        // branch above and returns, so the recursion ends after one step.
        switch (template.type) {
            default:
                Timber.e(new RuntimeException("Unknown widget type"));
                updateWidget(null, WidgetStatus.GENERIC_ERROR, context, appWidgetManager, pluginData, appWidgetId);
                return;
            case "LIST":
                views = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_list);
                // Old rows are cleared before adding, because addView appends to whatever the
                // layout already contains.
                views.removeAllViews(R.id.dashboard_widget_main_layout);

                // At most four items are shown: six items give the first four, two give both.
                List<DashboardWidgetItem> items = response.items.subList(0, Math.min(4, response.items.size()));

                // If any shown item has a color, every row's dot is made visible; rows without a
                // color get a transparent dot, so they keep its space but show nothing.
                boolean showDot = Stream.of(items).filter(listItem -> getWidgetItemColor(listItem, darkModeEnabled) != Color.TRANSPARENT).count() > 0;

                for (DashboardWidgetItem listItem : items) {
                    RemoteViews listView = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_list_cell);

                    listView.setTextViewText(R.id.dashboard_list_widget_title, listItem.title);

                    listView.setTextViewText(R.id.dashboard_list_widget_sub, listItem.subtitle);
                    listView.setViewVisibility(R.id.dashboard_list_widget_sub, listItem.subtitle != null ? View.VISIBLE : View.GONE);

                    // A null timestamp gives null text and hides the time view.
                    String formattedDate = listItem.timestamp != null ? DateFormatUtils.formatDateTime(context, listItem.timestamp.longValue(), true) : null;

                    listView.setTextViewText(R.id.dashboard_list_widget_time, formattedDate);
                    listView.setViewVisibility(R.id.dashboard_list_widget_time, listItem.timestamp != null ? View.VISIBLE : View.GONE);

                    SpannableString dot = new SpannableString(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "\u25c6" : "\u2b24");// Below API 23 a diamond character is used instead of the large dot
                    int widgetItemColor = getWidgetItemColor(listItem, darkModeEnabled);
                    // The span covers index 0 to 1, the single character of the dot string, and
                    // colors it with the item's opaque color or transparent.
                    dot.setSpan(new ForegroundColorSpan(widgetItemColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    listView.setTextViewText(R.id.dashboard_list_widget_dot, dot);
                    listView.setViewVisibility(R.id.dashboard_list_widget_dot, showDot ? View.VISIBLE : View.GONE);

                    // The row opens the item's URL, tracked with the label "templateId-url"; a
                    // null URL leaves the row without a handler.
                    addOnClickListener(context, listView, listItem.onTapUrl, R.id.dashboard_list_widget_layout, "OpenWidgetItem", template.id + "-" + listItem.onTapUrl);

                    views.addView(R.id.dashboard_widget_main_layout, listView);
                }
                break;
            case "PICTURE":
                views = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_picture);
                // Only the first item is shown; AVAILABLE guarantees at least one.
                DashboardWidgetItem widgetItem = response.items.get(0);

                // The picture is center-cropped to the widget's pixel size with rounded corners.
                loadWidgetThumbnail(context, widgetItem.thumbnailId, template, views, R.id.dashboard_picture_widget_thumbnail, appWidgetId, true);

                views.setTextViewText(R.id.dashboard_picture_widget_title, widgetItem.title);
                views.setTextViewText(R.id.dashboard_picture_widget_subtitle, widgetItem.subtitle);
                views.setViewVisibility(R.id.dashboard_picture_widget_subtitle, widgetItem.subtitle == null ? View.GONE : View.VISIBLE);

                // Only the thumbnail view carries the item link; the whole-widget link is added
                // after the switch.
                addOnClickListener(context, views, widgetItem.onTapUrl, R.id.dashboard_picture_widget_thumbnail, "OpenWidgetItem", template.id + "-" + widgetItem.onTapUrl);

                break;
            case "BALANCE":
                DecimalFormat moneyFormatter = globalContext.getMoneyFormatter();
                views = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_balance);
                // Old transaction rows are cleared first, as in the list layout.
                views.removeAllViews(R.id.dashboard_balance_widget_transaction_wrapper);

                // Copied into a new list because adding to the subList view would change
                // response.items itself.
                List<DashboardWidgetItem> balanceItems = new ArrayList<>(response.items.subList(0, Math.min(4, response.items.size())));
                // A single item would leave the transaction area empty, so a row titled with
                // noDataText, or an empty string when that is null, is added.
                if (balanceItems.size() == 1) { // Add the no data item
                    balanceItems.add(new DashboardWidgetItem.Builder()
                            .title(StringUtils.treatNullAsEmpty(response.noDataText)).build());
                }

                // The first item fills the header title and value; the others, at most three,
                // become transaction rows.
                for (int i = 0; i < balanceItems.size(); i++) {
                    DashboardWidgetItem balanceItem = balanceItems.get(i);

                    if (i == 0) {
                        views.setTextViewText(R.id.dashboard_balance_widget_title, balanceItem.title);
                        if (balanceItem.amount != null) {
                            // The number is followed by a space and the currency string; both
                            // spans cover only the number. If the formatter gave "12.50", indexes
                            // 0 to 5 are doubled in size and made bold.
                            String formattedCurrency = moneyFormatter.format(balanceItem.amount);
                            SpannableString formattedCurrencyWithUnit = new SpannableString(formattedCurrency + " " + context.getString(R.string.sdk_currency));
                            formattedCurrencyWithUnit.setSpan(new RelativeSizeSpan(2.f), 0, formattedCurrency.length(), 0);
                            formattedCurrencyWithUnit.setSpan(new StyleSpan(Typeface.BOLD), 0, formattedCurrency.length(), 0);
                            views.setTextViewText(R.id.dashboard_balance_widget_value, formattedCurrencyWithUnit);
                        }
                        // A header item without an amount hides the value view.
                        views.setViewVisibility(R.id.dashboard_balance_widget_value, balanceItem.amount != null ? View.VISIBLE : View.GONE);
                    } else {
                        RemoteViews balanceChildView = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_balance_transaction);
                        balanceChildView.setTextViewText(R.id.dashboard_balance_widget_transaction_title, balanceItem.title);

                        balanceChildView.setTextViewText(R.id.dashboard_balance_widget_transaction_subtitle, balanceItem.subtitle);
                        balanceChildView.setViewVisibility(R.id.dashboard_balance_widget_transaction_subtitle, balanceItem.subtitle != null ? View.VISIBLE : View.GONE);

                        if (balanceItem.amount != null) {
                            // Only positive amounts turn green and get a "+" prefix; zero and
                            // negative amounts keep the layout's color and the formatter's own
                            // sign.
                            if (balanceItem.amount > 0) {
                                balanceChildView.setTextColor(R.id.dashboard_balance_widget_transaction_value, ContextCompat.getColor(context, R.color.positive_number_green_color));
                            }

                            balanceChildView.setTextViewText(R.id.dashboard_balance_widget_transaction_value, (balanceItem.amount > 0 ? "+" : "") + moneyFormatter.format(balanceItem.amount));
                        }
                        // Rows without an amount hide their value view.
                        balanceChildView.setViewVisibility(R.id.dashboard_balance_widget_transaction_value, balanceItem.amount != null ? View.VISIBLE : View.GONE);

                        views.addView(R.id.dashboard_balance_widget_transaction_wrapper, balanceChildView);
                    }
                }
                break;
            case "BUTTONS":
                views = new RemoteViews(context.getPackageName(), R.layout.dashboard_widget_buttons);

                // The four fixed slots are filled from item positions 0 to 3; setupButtonWidget
                // hides a slot whose item is missing or has no color.
                setupButtonWidget(context, appWidgetId, views, R.id.dashboard_widget_button_layout_1, R.id.dashboard_button_widget_background_image_view_1, R.id.dashboard_button_widget_thumbnail_1, R.id.dashboard_button_widget_title_1, template, response.items, darkModeEnabled, 0);
                setupButtonWidget(context, appWidgetId, views, R.id.dashboard_widget_button_layout_2, R.id.dashboard_button_widget_background_image_view_2, R.id.dashboard_button_widget_thumbnail_2, R.id.dashboard_button_widget_title_2, template, response.items, darkModeEnabled, 1);
                setupButtonWidget(context, appWidgetId, views, R.id.dashboard_widget_button_layout_3, R.id.dashboard_button_widget_background_image_view_3, R.id.dashboard_button_widget_thumbnail_3, R.id.dashboard_button_widget_title_3, template, response.items, darkModeEnabled, 2);
                setupButtonWidget(context, appWidgetId, views, R.id.dashboard_widget_button_layout_4, R.id.dashboard_button_widget_background_image_view_4, R.id.dashboard_button_widget_thumbnail_4, R.id.dashboard_button_widget_title_4, template, response.items, darkModeEnabled, 3);
                break;
        }

        // Hides the message area so only the template layout shows.
        views.setViewVisibility(R.id.dashboard_widget_login_and_error_layout, View.GONE);


        setupWidgetBubbleTitle(context, views, pluginData, appWidgetId, debugEnabled ? " " + currentTime : "");

        // The whole widget opens the plugin's URI, tracked as OpenPlugin with the plugin id; the
        // title bubble gets the same link in setupWidgetBubbleTitle.
        addOnClickListener(context, views, pluginData.uri, R.id.dashboard_widget_layout, "OpenPlugin", pluginData.pluginId);

        // Replaces the widget's views; image loads started above fill their views later for this
        // widget id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Fills the title bubble with the plugin icon, the localized name plus the debug suffix, and a
     * link to the plugin; with null pluginData the layout's defaults are left as they are.
     */
    private static void setupWidgetBubbleTitle(Context context,
                                               RemoteViews views,
                                               DashboardPluginData pluginData,
                                               int appWidgetId,
                                               String debugSuffix
    ) {
        if (pluginData == null) {
            return;
        }
        loadPluginIcon(context, pluginData.pluginId, views, R.id.dashboard_widget_plugin_icon, appWidgetId);
        views.setTextViewText(R.id.dashboard_widget_bubble_title, pluginData.localizedName + debugSuffix);
        addOnClickListener(context, views, pluginData.uri, R.id.dashboard_widget_bubble_title_wrapper, "OpenPlugin", pluginData.pluginId);
    }

    /**
     * Shows one button slot only when the list has an item at this position and that item has a
     * color; the background image is tinted with that opaque color and the thumbnail loads at its
     * own size.
     */
    private static void setupButtonWidget(Context context,
                                          int appWidgetId,
                                          RemoteViews views,
                                          int layoutId,
                                          int backgroundViewId,
                                          int thumbnailViewId,
                                          int titleViewId,
                                          DashboardWidgetTemplate template,
                                          List<DashboardWidgetItem> items,
                                          boolean isDarkMode,
                                          int position
    ) {

        // With two items, positions 2 and 3 end here; INVISIBLE keeps the slot's space so the
        // other buttons do not move.
        if (items.size() <= position) {
            views.setViewVisibility(layoutId, View.INVISIBLE);
            return;
        }
        DashboardWidgetItem item = items.get(position);
        int backgroundColor = getWidgetItemColor(item, isDarkMode);
        // getWidgetItemColor returns TRANSPARENT only when the item has no color, so an item
        // without a color gets no button.
        if (backgroundColor == Color.TRANSPARENT) {
            views.setViewVisibility(layoutId, View.INVISIBLE);
            return;
        }
        views.setTextViewText(titleViewId, item.title);
        views.setViewVisibility(backgroundViewId, View.VISIBLE);
        views.setInt(backgroundViewId, "setColorFilter", backgroundColor);
        addOnClickListener(context, views, item.onTapUrl, layoutId, "OpenWidgetItem", template.id + "-" + item.onTapUrl);

        loadWidgetThumbnail(context, item.thumbnailId, template, views, thumbnailViewId, appWidgetId, false);
    }

    /**
     * Loads a widget thumbnail by building a URI from the template's variant, the dashboard path
     * and query parameters for the action, widget id and thumbnail id.
     */
    private static void loadWidgetThumbnail(
            Context context,
            String thumbnailId,
            DashboardWidgetTemplate template,
            RemoteViews remoteViews,
            int viewId,
            int appWidgetId,
            boolean isImageTransformationNeeded
    ) {
        // A null thumbnail id leaves the view as the layout defines it.
        if (thumbnailId == null) return;

        Uri.Builder builder = buildPicassoRawUri(template.variant);

        builder.appendQueryParameter("action", "get_widget_thumbnail")
                .appendQueryParameter("widget_id", template.id)
                .appendQueryParameter("thumbnail_id", thumbnailId);

        Uri uri = builder.build();

        RequestCreator requestCreator = ValriVikActivity.createOrGetPicasso(context)
                .load(uri);

        // Only the picture template asks for resizing: center-crop to the widget's current pixel
        // size, then corners rounded by 16 dp converted with the screen density.
        if (isImageTransformationNeeded) {
            Pair<Integer, Integer> dimensions = getWidgetDimensions(context, appWidgetId);
            int imageRoundness = 16;
            float scale = context.getResources().getDisplayMetrics().density;

            requestCreator
                    .centerCrop()
                    .resize(dimensions.getValue0(), dimensions.getValue1())
                    .transform(BitmapUtils.createRoundedCornerTransformation(DisplayUtils.dp2px(scale, imageRoundness)));
        }

        // Loading into RemoteViews updates the given widget id once the image is ready, so this
        // returns before the image appears.
        requestCreator.into(remoteViews, viewId, new int[]{appWidgetId});
    }

    /**
     * Loads the plugin icon from a URI without a variant segment, with the action and plugin id as
     * query parameters.
     */
    private static void loadPluginIcon(Context context,
                                       String pluginId,
                                       RemoteViews views,
                                       int viewId,
                                       int appWidgetId
    ) {
        Uri.Builder builder = buildPicassoRawUri(null);
        builder.appendQueryParameter("action", "get_plugin_icon")
                .appendQueryParameter("plugin_id", pluginId);

        Uri uri = builder.build();

        RequestCreator requestCreator = ValriVikActivity.createOrGetPicasso(context)
                .load(uri);

        requestCreator.into(views, viewId, new int[]{appWidgetId});
    }

    /**
     * Returns a builder so callers can append query parameters. A variant "x" gives the path
     * /x/dashboard; a null variant gives /dashboard.
     */
    public static Uri.Builder buildPicassoRawUri(String variant) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https");

        builder.authority("raw-picasso.valrivik.org");

        if (variant != null) {
            builder.appendPath(variant);
        }

        builder.appendPath("dashboard");
        return builder;
    }

    /**
     * Binds a view-URL activity intent to the view; a null URL adds nothing.
     */
    private static void addOnClickListener(Context context,
                                           RemoteViews views,
                                           String url,
                                           int viewId,
                                           String firebaseAction,
                                           String firebaseName
    ) {
        if (url == null) return;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Tracking extras are added only with an action; the label may be null.
        if (firebaseAction != null) {
            intent.putExtra("EXTRA_TRACK_EVENT", firebaseAction);
            intent.putExtra("EXTRA_TRACK_LABEL", firebaseName);
        }
        // FLAG_IMMUTABLE is used only from API 23, where it exists. Every intent uses request code
        // 0, so PendingIntents differ by the intent's URI; extras take no part in that comparison.
        views.setOnClickPendingIntent(
                viewId,
                PendingIntent.getActivity(context, 0, intent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0
                )
        );
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize redraws the widget through the full update, including a new data call, so a
        // picture is cropped to the new size.
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * @param context The Context
     * @param appWidgetId The Widget ID for the OS
     * @return a Pair containing width and height of the current widget
     */
    public static Pair<Integer, Integer> getWidgetDimensions(Context context, int appWidgetId) {
        // The options are read from the manager for this widget id; the values are in dp and are
        // converted to pixels below.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Portrait uses min width and max height,
        // landscape uses max width and min height. Missing options give 0.
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
        int height = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        float scale = context.getResources().getDisplayMetrics().density;
        return new Pair<>(DisplayUtils.dp2px(scale, width), DisplayUtils.dp2px(scale, height));
    }

    /**
     * Synchronized so that concurrent first calls create the storage only once; later calls see it
     * set and skip.
     */
    private static synchronized void initializeStorageIfNeeded(Context context) {
        if (storage == null) {
            // The storage is obtained from GlobalContext for the DashboardStorage class with an
            // empty Bundle.
            storage = GlobalContext.createOrGetStorage(context, null, DashboardStorage.class, new Bundle());
        }
    }

    public static void refreshOSWidget(Context context,
                                       String widgetId) {
        initializeStorageIfNeeded(context);

        // Maps OS widget ids, as strings, to dashboard widget ids.
        Map<String, String> map = storage.getWidgetIdForOsWidget();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        // Only widgets of this provider are considered.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DashboardOsWidget.class));

        // Keeps only OS widget ids whose stored value equals widgetId. A null widgetId skips this
        // filter and refreshes every widget of this provider.
        List<Integer> list =
                Stream.of(Ints.asList(appWidgetIds))
                        .filter(appWidgetId ->
                                map.get(String.valueOf(appWidgetId)) != null &&
                                        map.get(String.valueOf(appWidgetId)).equals(widgetId))
                        .collect(Collectors.toList());

        // The new instance only serves to call onUpdate, which uses no instance state. With ids
        // [5, 7, 9] mapped as {5: "a", 7: "b"}, widgetId "a" refreshes [5] and a null widgetId
        // refreshes all three.
        DashboardOsWidget dashboardOsWidget = new DashboardOsWidget();
        dashboardOsWidget.onUpdate(context, appWidgetManager, widgetId != null ? Ints.toArray(list) : appWidgetIds);
    }

    /**
     * Returns TRANSPARENT, which is 0, when the item has no color; otherwise the color for the
     * mode, forced to full opacity.
     */
    public static int getWidgetItemColor(DashboardWidgetItem item, boolean isDarkMode) {
        if (item.color == null) return Color.TRANSPARENT;
        // In dark mode the dark color wins only when present; otherwise the normal color is used.
        Integer color = isDarkMode && item.darkModeColor != null ? item.darkModeColor : item.color;
        // Setting the top byte makes any color opaque and non-zero: 0x336699 becomes 0xff336699,
        // and a half-transparent 0x80336699 also becomes 0xff336699.
        return color | 0xff000000;
    }
}
