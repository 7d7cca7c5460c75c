/*
 * Lets the user tie a home-screen widget to one dashboard template. onCreate reads the widget id
 * from the activity's intent and sets a cancelled result in advance. onResume subscribes to the
 * worker's config call and turns each template of each plugin into a row of its own. A tap calls
 * choose, which writes both storage maps, redraws the widget and finishes with RESULT_OK. onPause
 * and every new onResume clear the subscriptions, so at most one config subscription is alive.
 */
package org.valrivik.plugin.dashboard.android;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.PreCachingLayoutManager;
import org.valrivik.plugin.dashboard.R;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;

import rx.subscriptions.CompositeSubscription;

/**
 * Lists every widget of the dashboard config, one row per plugin and template. Picking one ties
 * the home-screen widget (EXTRA_APPWIDGET_ID of the activity's intent) to that template in
 * DashboardStorage, draws it, and ends with RESULT_OK; leaving without a pick cancels the widget.
 */
public class DashboardOsWidgetConfigureFragment extends ValriVikFragment {
    private DashboardMainWorker worker;
    private DashboardStorage storage;
    private RecyclerView recyclerView;
    /**
     * The launcher's widget id, or INVALID_APPWIDGET_ID when the intent has none; as a string it
     * keys both storage maps.
     */
    private int appWidgetId;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = createOrGetWorker(this, DashboardMainWorker.class);
        storage = GlobalContext.createOrGetStorage(getContext(), null, DashboardStorage.class, new Bundle());
        appWidgetId = getActivity().getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Set first so that leaving by back or after an error reports the widget as not
        // configured; choose replaces it with RESULT_OK.
        getActivity().setResult(Activity.RESULT_CANCELED, resultIntent());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(R.string.dashboard_choose_widget));
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new PreCachingLayoutManager(getContext()));
        // Each row is a plugin data holding exactly one template (see onEmit), so widgets.get(0)
        // is the row's template.
        RecyclerAdapter<DashboardPluginData> adapter = new RecyclerAdapter<>(new CellDefiner<>(
                Baker.of(R.layout.dashboard_entry),
                (plugin, cell) -> {
                    ((TextView) cell.findViewById(R.id.dashboard_entry_title)).setText(plugin.widgets.get(0).name);
                    ((TextView) cell.findViewById(R.id.dashboard_entry_subtitle)).setText(plugin.localizedName);
                    // The badge and the edit button of the entry layout have no use while picking,
                    // so they are hidden.
                    cell.findViewById(R.id.dashboard_badge_card).setVisibility(View.GONE);
                    cell.findViewById(R.id.dashboard_entry_edit_button).setVisibility(View.GONE);
                    getPicasso().load(buildPicassoRawUri()
                                    .appendQueryParameter("action", "get_plugin_icon")
                                    .appendQueryParameter("plugin_id", plugin.pluginId)
                                    .build())
                            .placeholder(R.drawable.sdk_transparent)
                            .error(R.drawable.sdk_transparent)
                            .into((ImageView) cell.findViewById(R.id.dashboard_entry_thumbnail));
                    cell.setOnClickListener(v -> choose(plugin));
                }));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any earlier subscription first; onErrorRetry calls onResume again, and without
        // this the retry would add a second subscription.
        subscriptions.clear();
        ObservableThriftCall<DashboardConfigResponse> call = worker.methodCall(DashboardServiceClient.GetConfigCall.class, null);
        subscriptions.add(call.subscribeToData(new RequestObserver<DashboardConfigResponse>() {
            // Runs for each reply; with the config's EMIT_TWICE cache it can run twice, first with
            // the saved reply, and setItems replaces the rows each time. Example: a plugin with
            // templates t1 and t2 gives two rows, each a copy of the plugin holding one template;
            // a plugin whose widgets is null gives none.
            @Override
            public void onEmit(DashboardConfigResponse response) {
                // One plugin data per template, holding only that template, as the OS widget reads it
                ((RecyclerAdapter<DashboardPluginData>) recyclerView.getAdapter()).setItems(Stream.of(response.plugins)
                        .filter(plugin -> plugin.widgets != null)
                        .flatMap(plugin -> Stream.of(plugin.widgets)
                                .map(template -> new DashboardPluginData.Builder(plugin)
                                        .widgets(Collections.singletonList(template))
                                        .build()))
                        .collect(Collectors.toList()));
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onErrorRetry() {
                onResume();
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the fragment is paused, no reply reaches the list.
        subscriptions.clear();
    }

    private void choose(DashboardPluginData plugin) {
        // Both maps are read, amended for this widget and written back whole; configuring the same
        // widget again overwrites its own entries, keyed by String.valueOf(appWidgetId), e.g.
        // "42".
        Map<String, String> widgetIds = new HashMap<>(storage.getWidgetIdForOsWidget());
        widgetIds.put(String.valueOf(appWidgetId), plugin.widgets.get(0).id);
        storage.setWidgetIdForOsWidget(widgetIds);
        Map<String, DashboardPluginData> pluginData = new HashMap<>(storage.getWidgetPluginDataMap());
        pluginData.put(String.valueOf(appWidgetId), plugin);
        storage.setWidgetPluginDataMap(pluginData);
        trackEvent("ConfigureOsWidget", plugin.widgets.get(0).id);

        // Storage is written before the widget is drawn, so its template id and plugin data are in
        // place when updateAppWidget runs.
        DashboardOsWidget.updateAppWidget(getContext(), AppWidgetManager.getInstance(getContext()), appWidgetId);
        sendResultAndFinish(Activity.RESULT_OK, resultIntent());
    }

    private Intent resultIntent() {
        // The launcher expects EXTRA_APPWIDGET_ID back in the result, for both cancel and OK.
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    }
}
