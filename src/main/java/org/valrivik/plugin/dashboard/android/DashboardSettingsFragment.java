/*
 * Lists the dismissed banners passed in the arguments, each as a switch bound to
 * DismissableBannerStorage. The switch starts at shouldShow for the banner. Flipping it calls show
 * or hide and logs ShowBanner or DismissBanner with the banner id. The storage is fetched in
 * onCreate, before onCreateView builds the cells that read it.
 */
package org.valrivik.plugin.dashboard.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.PreCachingLayoutManager;
import org.valrivik.plugin.dashboard.R;
import org.valrivik.plugin.dashboard.thrift.DashboardBanner;

/**
 * The dashboard settings: the banners the user dismissed (argument DISMISSED_BANNERS_KEY, absent
 * when there are none), each with a switch that shows it on the dashboard again.
 */
public class DashboardSettingsFragment extends ValriVikFragment {
    private DismissableBannerStorage bannerStorage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerStorage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), DismissableBannerStorage.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(R.string.dashboard_settings));

        // Null when there are no arguments or the key is missing; both cases end with an empty
        // list and the no-dismissed-banners header.
        ArrayList<DashboardBanner> banners = getArguments() == null ? null : getArguments().getParcelableArrayList("DISMISSED_BANNERS_KEY");

        View root = inflater.inflate(R.layout.dashboard_settings, container, false);
        TextView header = root.findViewById(R.id.dashboard_settings_header);
        header.setText(banners == null ? R.string.dashboard_no_dismissed_banners : R.string.dashboard_dismissed_banners);

        RecyclerView list = root.findViewById(R.id.dashboard_settings_list);
        list.setLayoutManager(new PreCachingLayoutManager(getContext()));
        // Uses the banner's title when it is set, otherwise its text; DashboardBanner.Builder
        // requires text, so the label is never null.
        RecyclerAdapter<DashboardBanner> adapter = new RecyclerAdapter<>(BooleanSettingHolder.getCellDefiner(banner ->
                new BooleanSettingHolder(banner.title != null ? banner.title : banner.text,
                        bannerStorage.shouldShow(banner.id),
                        show -> {
                            trackEvent(show ? "ShowBanner" : "DismissBanner", banner.id);
                            // Showing removes the id from the hidden set and hiding adds it, so
                            // the next shouldShow for this banner follows the switch.
                            if (show) {
                                bannerStorage.show(banner.id);
                            } else {
                                bannerStorage.hide(banner.id);
                            }
                        })));
        // RecyclerAdapter gets an empty list rather than null when nothing was passed.
        adapter.setItems(banners == null ? new ArrayList<>() : banners);
        list.setAdapter(adapter);
        return root;
    }

    @Override
    protected String provideScreenName() {
        return "/dashboard/settings";
    }
}
