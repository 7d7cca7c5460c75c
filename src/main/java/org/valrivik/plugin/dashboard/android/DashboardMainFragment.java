/*
 * Builds the main dashboard list: each config response becomes recycler items for banners, plugin
 * entries or widgets in the user's saved order, then a footer tip and an optional institution
 * logo, and the toolbar menu is rebuilt to match. Edit mode is switched from the menu and left
 * with the back button, and it changes how cells bind. In edit mode each plugin gets a popup menu
 * that writes a widget or hidden setting to storage and swaps that one cell in place, and dragging
 * cells saves a new order. Each config also refreshes the dynamic launcher shortcuts at most once
 * a day, rewrites the OS widget data and reports widget user properties. Local refresh broadcasts
 * redraw the screen only while it is resumed, and plugins that intercept redirects get their URL
 * through a generic call whose handler opens it.
 */
package org.valrivik.plugin.dashboard.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.android.material.appbar.MaterialToolbar;
import com.jetradarmobile.snowfall.SnowfallView;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.RawPicassoRequestHandler;
import org.valrivik.platform.android.tracker.FirebaseAnalyticsTracker;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.ReorderingTouchHelper;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.BitmapUtils;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.ObjectUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.platform.android.utils.ViewUtils;
import org.valrivik.plugin.dashboard.R;
import org.valrivik.plugin.dashboard.android.utils.DashboardPluginWrapper;
import org.valrivik.plugin.dashboard.thrift.DashboardBanner;
import org.valrivik.plugin.dashboard.thrift.DashboardBannerPurpose;
import org.valrivik.plugin.dashboard.thrift.DashboardConfigResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginData;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardWidgetTemplate;
import org.threeten.bp.LocalDate;
import org.threeten.bp.Month;

import timber.log.Timber;

public class DashboardMainFragment extends DashboardAbstractWidgetFragment {
    /**
     * These keys pick the adapter's cell definers, together with the widget cell types inherited
     * from the parent class. No definer is registered here for CELL_TYPE_DASHBOARD_HIDDEN_ENTRY,
     * because handleGetConfigOnEmit drops entries of that type before they reach the adapter.
     */
    private static final int CELL_TYPE_DASHBOARD_ENTRY = 0;
    private static final int CELL_TYPE_INSTITUTION_LOGO = 1;
    private static final int CELL_TYPE_BANNER = 3;
    private static final int CELL_TYPE_EDIT_TIP = 4;
    private static final int CELL_TYPE_SPACER = 9;
    private static final int CELL_TYPE_DASHBOARD_HIDDEN_ENTRY = 10;

    /**
     * These values are stored as a plugin's widget setting, in the same slot as widget template
     * ids. ENTRY means a plain row. HIDDEN removes the plugin outside edit mode.
     */
    public static final String PLUGIN_MODE_ENTRY = "ENTRY";
    public static final String PLUGIN_MODE_HIDDEN = "HIDDEN";

    private static final String STATE_EDIT_MODE_KEY = "STATE_EDIT_MODE_KEY";
    /**
     * The handler registered in onActivityCreated and the call started in startGetPluginUrl use
     * the same key, and that shared key is what routes the URL response back to this fragment.
     */
    private static final String GET_PLUGIN_URL_CALL = "GET_PLUGIN_URL_CALL";
    /**
     * Replaced by every config response. The logo cell binds from it and the logo prefetch uses
     * it, and no logo cell is added while it is null.
     */
    private String institutionLogoId;
    private DismissableBannerStorage dismissableBannerStorage = null;
    /**
     * Rebuilt on every config response from the banners whose purpose allows dismissal. The
     * settings menu item narrows it down to the banners already dismissed and passes them to the
     * settings screen.
     */
    private List<DashboardBanner> dismissableBanners;
    private SnowfallView snow;
    /**
     * Every cell definer and the options menu builder read this at bind time, so any change must
     * be followed by updateDisplay before cells and menu reflect it. It is saved in
     * onSaveInstanceState and restored in handleCreateView.
     */
    private boolean editMode = false;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver refreshReceiver;
    /**
     * Filled only as a side effect of getPluginMode while cell types are computed. Both lists are
     * cleared right before each rebuild and then sent as analytics user properties.
     */
    private final List<String> displayedWidgetsIdList = new ArrayList<>();
    private final List<String> hiddenPluginIdList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dismissableBannerStorage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), DismissableBannerStorage.class);

        dismissableBanners = new ArrayList<>();
        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isResumed()) {
                    updateDisplay();
                }
            }
        };
        // Both silent URIs share one receiver. It is registered here and unregistered in
        // onDestroy, so the pair must stay in these two lifecycle methods.
        broadcastManager.registerReceiver(refreshReceiver, intentFilterForSilentUri("refresh"));
        broadcastManager.registerReceiver(refreshReceiver, intentFilterForSilentUri("refreshWidget"));

        safeCallOnParent(ValriVikActivity.class, parent -> {
            // Back is first used to leave edit mode and redraw, and it finishes the activity only
            // when edit mode is already off. Returning true reports back as handled in both cases.
            parent.setBackButtonInterceptor(() -> {
                if (editMode) {
                    editMode = false;
                    updateDisplay();
                } else {
                    parent.finish();
                }
                return true;
            });
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        safeCallOnParent(ValriVikActivity.class, parent -> {
            // Opens the plugin URL returned by the call that startGetPluginUrl launches.
            // Registering it here, once the activity exists, lets the response be delivered back
            // to this fragment.
            parent.setupGenericCallHandler(
                    GET_PLUGIN_URL_CALL,
                    new ValriVikFragment.GenericCallHandler<DashboardPluginUrlResponse>() {
                        @Override
                        public void onResponse(Bundle bundle, DashboardPluginUrlResponse result) {
                            safeCallOnParent(ValriVikActivity.class, parent -> {
                                parent.openUrl(result.pluginUrl);
                            });
                        }
                    });
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(refreshReceiver);
    }

    /**
     * Builds a raw-scheme URI with the action and logo id as query parameters and hands it to
     * Picasso. The same request is used for the logo cell and for the prefetch in
     * handleGetConfigOnEmit.
     */
    private RequestCreator loadInstitutionLogo(String institutionLogoId) {
        Uri uri = buildPicassoRawUri()
                .appendQueryParameter("action", "get_institution_logo")
                .appendQueryParameter("id", institutionLogoId)
                .build();
        return picasso.load(uri);
    }

    /**
     * The reordering helper calls this after a drag. It reads the adapter's items in their new
     * order and stores their plugin ids as the preferred order, which handleGetConfigOnEmit
     * applies on the next rebuild.
     */
    private void saveUserOrder() {
        // Only plugin rows are kept: the spacer and the logo have no plugin data, and the banners
        // and the footer tip carry dummy plugin data.
        List<String> ids = Stream.of(((RecyclerAdapter<DashboardPluginWrapper>) recyclerView.getAdapter()).getItems())
                .filter(wrapper -> wrapper.getPlugin() != null && wrapper.getCellType() != CELL_TYPE_BANNER && wrapper.getCellType() != CELL_TYPE_EDIT_TIP)
                .map(wrapper -> wrapper.getPlugin().pluginId)
                .collect(Collectors.toList());
        storage.setUserPreferredPluginsOrder(ids);

    }

    @Override
    void handleCreateView(
            View root,
            FrameLayout contentContainer,
            LayoutInflater inflater,
            ViewGroup actualRootForInflater,
            Bundle savedInstanceState,
            RecyclerAdapter<DashboardPluginWrapper> adapter) {

        MaterialToolbar materialToolbar = (MaterialToolbar) root.findViewById(R.id.sdk_toolbar);
        materialToolbar.setTitle(R.string.app_name);
        // The title uses the theme accent color, and the toolbar becomes the activity's action bar
        // so the options menu built below can appear on it.
        materialToolbar.setTitleTextColor(ThemeUtils.getThemeAccentColor(getContext()));
        safeCallOnParent(ValriVikActivity.class, parent -> {
            parent.setSupportActionBar(materialToolbar);
        });

        materialToolbar.setOnClickListener(v -> {
            trackEvent("ClickedAppTitle", null);
            openAboutPage();
        });

        // Restores edit mode across recreation before any cell binds or the menu is built. A
        // missing key falls back to normal mode.
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(STATE_EDIT_MODE_KEY, false);
        }

        // The first lambda binds each listed view id in turn. The second runs once per cell and
        // sets up the edit button, the click handling and the hidden-state coloring.
        adapter.setCellDefinerForType(CELL_TYPE_DASHBOARD_ENTRY, new CellDefiner<>(
                Baker.of(R.layout.dashboard_entry),
                new int[]{
                        R.id.dashboard_entry_thumbnail,
                        R.id.dashboard_entry_title,
                        R.id.dashboard_entry_subtitle,
                        R.id.dashboard_badge_card,
                        R.id.dashboard_badge_text,
                        R.id.dashboard_entry_edit_button},
                (viewId, wrapper, cellView) -> {
                    if (viewId == R.id.dashboard_entry_title) {
                        ((TextView) cellView).setText(wrapper.getPlugin().localizedName);
                    } else if (viewId == R.id.dashboard_entry_thumbnail) {
                        // Plugin icons use a transparent placeholder and error image, so a missing
                        // icon leaves a blank slot instead of a broken image.
                        loadPluginIcon(wrapper.getPlugin().pluginId)
                                .placeholder(R.drawable.sdk_transparent)
                                .error(R.drawable.sdk_transparent)
                                .into((ImageView) cellView);
                    } else if (viewId == R.id.dashboard_badge_card) {
                        cellView.setVisibility(
                                wrapper.getPlugin().badge != null ?
                                        View.VISIBLE :
                                        View.GONE
                        );
                    } else if (viewId == R.id.dashboard_badge_text) {
                        ((TextView) cellView).setText(wrapper.getPlugin().badge);
                    } else if (viewId == R.id.dashboard_entry_subtitle) {
                        // The subtitle counts the plugin's widgets, with a null list counting as
                        // zero. For example, 3 widgets use the plural string with 3, 1 widget uses
                        // the singular string, and 0 widgets hide the subtitle. It only shows in
                        // edit mode.
                        int nWidgets = wrapper.getPlugin().widgets == null ? 0 : wrapper.getPlugin().widgets.size();
                        ((TextView) cellView).setText(getString(nWidgets > 1 ?
                                R.string.dashboard_n_widgets_available : R.string.dashboard_one_widget_available, nWidgets));
                        cellView.setVisibility(nWidgets > 0 && editMode ? View.VISIBLE : View.GONE);
                    }
                }, (wrapper, cellView) -> {
            final ImageView editButton = (ImageView) cellView.findViewById(R.id.dashboard_entry_edit_button);
            editButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The URL is null here, so plain entries never get a widget-settings item. The menu is
            // built at bind time and so reflects the stored setting as of this bind.
            List<Consumer<MenuItem>> menuItems = buildContextMenu(cellView, wrapper.getPlugin(), null);
            editButton.setOnClickListener(v -> {
                showContextMenu(editButton, menuItems);
            });

            // Outside edit mode a tap opens the plugin. In edit mode the row itself is not
            // clickable, and the edit button is the only way to act on it.
            cellView.setOnClickListener(!editMode ? v -> {
                handlePluginClick(wrapper);
            } : null);

            // In edit mode, hidden plugins are still listed because getCellType turns them into
            // plain entries. This gray title and icon tint is how they are told apart from visible
            // ones.
            int colorId = editMode && PLUGIN_MODE_HIDDEN.equals(storage.getWidgetIdForPlugin(wrapper.getPlugin().pluginId)) ?
                    R.color.gray : R.color.foreground_color;
            ((TextView) cellView.findViewById(R.id.dashboard_entry_title)).setTextColor(
                    ContextCompat.getColor(getContext(), colorId));

            ThemeUtils.setImageTint(getContext(), (ImageView) cellView.findViewById(R.id.dashboard_entry_thumbnail), colorId);
        }));

        adapter.setCellDefinerForType(CELL_TYPE_INSTITUTION_LOGO, new CellDefiner<>(
                Baker.of(R.layout.dashboard_institution_logo),
                (wrapper, cellView) -> {
                    // Every logo cell loads from the id taken from the latest config, and tapping
                    // it opens the about page, the same as tapping the title.
                    loadInstitutionLogo(institutionLogoId)
                            .placeholder(R.drawable.sdk_transparent)
                            .error(R.drawable.sdk_transparent)
                            .into((ImageView) cellView);

                    cellView.setVisibility(View.VISIBLE);
                    cellView.setOnClickListener(v -> {
                        trackEvent("OpenAbout", null);
                        openAboutPage();
                    });
                })
        );

        adapter.setCellDefinerForType(CELL_TYPE_BANNER, new CellDefiner<>(
                Baker.of(R.layout.dashboard_banner),
                (wrapper, cellView) -> {
                    TextView title = (TextView) cellView.findViewById(R.id.dashboard_banner_title);
                    // The banner title comes from the wrapper plugin's pluginId field and is
                    // hidden when that field is empty. The text below comes from localizedName.
                    title.setVisibility(wrapper.getPlugin().pluginId.isEmpty() ? View.GONE : View.VISIBLE);
                    title.setText(wrapper.getPlugin().pluginId);

                    TextView text = (TextView) cellView.findViewById(R.id.dashboard_banner_text);
                    text.setText(wrapper.getPlugin().localizedName);

                    ImageView dismiss = (ImageView) cellView.findViewById(R.id.dashboard_banner_dismiss);
                    ImageView thumbnail = cellView.findViewById(R.id.dashboard_banner_thumbnail);
                    // The tracking label holds the purpose's numeric value as a decimal string,
                    // written in handleGetConfigOnEmit, and it is parsed back here. A null label
                    // means no purpose, so the banner keeps the default styling and has no dismiss
                    // button.
                    @Nullable final DashboardBannerPurpose purpose =
                            wrapper.getTrackingLabel() == null ? null :
                                    DashboardBannerPurpose.findByValue(Integer.parseInt(wrapper.getTrackingLabel()));

                    // Default look: info icon, gray title and text, lightest-gray card. The
                    // branches below change only what each purpose needs. Emergency and
                    // notification-request banners switch to white text and icons on a colored
                    // card.
                    int tintColor = Color.WHITE;
                    @DrawableRes int iconRes = R.drawable.sdk_info;
                    int iconTintColor = ContextCompat.getColor(getContext(), R.color.banner_icon_color);
                    int titleColor = ContextCompat.getColor(getContext(), R.color.gray);
                    int backgroundColor = ContextCompat.getColor(getContext(), R.color.lightest_gray);
                    if (purpose == DashboardBannerPurpose.EMERGENCY_MESSAGE) {
                        backgroundColor = ContextCompat.getColor(getContext(), R.color.warning_orange);
                        iconTintColor = tintColor;
                        titleColor = tintColor;
                        iconRes = R.drawable.sdk_alert;
                    } else if (purpose == DashboardBannerPurpose.LOGIN_TEASER) {
                        iconRes = R.drawable.sdk_person;
                    } else if (purpose == DashboardBannerPurpose.CAMPUS_SELECTION) {
                        iconRes = R.drawable.sdk_building;
                    } else if (purpose == DashboardBannerPurpose.REQUEST_EMERGENCY_NOTIF) {
                        backgroundColor = ContextCompat.getColor(getContext(), R.color.system_green);
                        iconTintColor = tintColor;
                        titleColor = tintColor;
                        iconRes = R.drawable.sdk_notification;
                    }

                    ((CardView) cellView).setCardBackgroundColor(backgroundColor);
                    thumbnail.setImageDrawable(ThemeUtils.tintDrawable(getContext(), iconRes, iconTintColor));
                    dismiss.setImageDrawable(ThemeUtils.tintDrawable(getContext(), R.drawable.sdk_close, titleColor));
                    title.setTextColor(titleColor);
                    text.setTextColor(titleColor);

                    // These three purposes are exactly those collected into dismissableBanners and
                    // skipped once dismissed in handleGetConfigOnEmit. The close icon is tinted
                    // with the title color so it stays visible on colored cards.
                    dismiss.setVisibility(purpose == DashboardBannerPurpose.DISMISSABLE ||
                            purpose == DashboardBannerPurpose.WHATS_NEW ||
                            purpose == DashboardBannerPurpose.REQUEST_EMERGENCY_NOTIF ? View.VISIBLE : View.GONE);
                    // The dismissal is stored using the wrapper plugin's badge field, and the full
                    // redraw then drops the banner because handleGetConfigOnEmit checks
                    // dismissableBannerStorage.
                    dismiss.setOnClickListener(v -> {
                        trackEvent("DismissBanner", wrapper.getTrackingLabel());
                        dismissableBannerStorage.hide(wrapper.getPlugin().badge);
                        updateDisplay();
                    });

                    // A banner with no URL is inert, unless it asks for notification permission,
                    // and every banner is inert in edit mode. Inert banners lose their elevation,
                    // ripple foreground and click listener, so a recycled cell keeps none of them.
                    if ((wrapper.getPlugin().uri.isEmpty() && purpose != DashboardBannerPurpose.REQUEST_EMERGENCY_NOTIF) || editMode) {
                        cellView.setElevation(0);
                        ViewUtils.setForegroundCompat(cellView,  null);
                        cellView.setOnClickListener(null);
                    } else {
                        // Tappable banners get a 1dp elevation converted with the screen density,
                        // plus a selectable ripple.
                        cellView.setElevation(DisplayUtils.dp2px(getContext().getResources().getDisplayMetrics().density, 1));
                        ViewUtils.setForegroundCompat(cellView,  ThemeUtils.getSelectableItemBackground(getContext()));
                        cellView.setOnClickListener(v -> {
                            trackEvent(wrapper.getTrackingEvent(), wrapper.getTrackingLabel());
                            // The notification-request banner asks for the permission instead of
                            // opening a URL. Once notifications are enabled, handleGetConfigOnEmit
                            // stops adding it.
                            if (purpose == DashboardBannerPurpose.REQUEST_EMERGENCY_NOTIF) {
                                requestNotifPermission();
                            } else {
                                safeCallOnParent(ValriVikActivity.class, parent -> {
                                    parent.openUrl(wrapper.getPlugin().uri);
                                });
                            }
                        });
                    }
                })
        );

        adapter.setCellDefinerForType(CELL_TYPE_EDIT_TIP, new CellDefiner<>(
                Baker.of(R.layout.dashboard_filter_message),
                (wrapper, cellView) -> {
                    final String bannerTitle = wrapper.getPlugin().localizedName;
                    // The text is localizedName followed directly by pluginId, and only the
                    // localizedName prefix is colored orange. With an empty localizedName the span
                    // covers zero characters.
                    SpannableString string = new SpannableString(bannerTitle + wrapper.getPlugin().pluginId);

                    string.setSpan(
                            new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                                    R.color.system_orange)),
                            0, bannerTitle.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );

                    ((TextView) cellView).setText(string);
                }));

        // Every spacer cell gets the same size value of 7 from this lambda, whatever its wrapper.
        adapter.setCellDefinerForType(CELL_TYPE_SPACER, new SpacerCellDefiner<>(getContext(), wrapper -> 7));

        // Widget cell types all get the position tag 0
        Map<Integer, Integer> staticPositionTags = Stream.of(Arrays.asList(CELL_TYPE_PICTURE_WIDGET, CELL_TYPE_LIST_WIDGET, CELL_TYPE_BALANCE_WIDGET, CELL_TYPE_BUTTONS_WIDGET))
                .collect(Collectors.toMap(type -> type, type -> 0));

        // Only plain entries and the four widget types can be dragged. Banners, the spacer, the
        // tip and the logo are not listed. After a drag the helper calls saveUserOrder.
        ReorderingTouchHelper h = new ReorderingTouchHelper(
                adapter,
                this::saveUserOrder,
                staticPositionTags,
                CELL_TYPE_DASHBOARD_ENTRY,
                CELL_TYPE_PICTURE_WIDGET,
                CELL_TYPE_LIST_WIDGET,
                CELL_TYPE_BALANCE_WIDGET,
                CELL_TYPE_BUTTONS_WIDGET);
        ItemTouchHelper touchHelper = new ItemTouchHelper(h);
        touchHelper.attachToRecyclerView(recyclerView);

        // The snow view is added on top of the list content at creation. onResume decides on each
        // resume whether it falls.
        contentContainer.addView(snow = (SnowfallView) inflater.inflate(R.layout.dashboard_snow_effect, actualRootForInflater,false));

        // Only build the base case. Will be replaced once we get a config object
        buildOptionsMenu(null);
    }

    /**
     * The mode comes from the stored per-plugin value, falling back to the plugin's default widget
     * id. HIDDEN short-circuits. A value that matches a template id yields that template's type.
     * Any other value, including null or ENTRY, yields ENTRY. For example, a stored "w2" whose
     * template has type LIST returns "LIST". A stored id with no matching template returns ENTRY.
     * Results are also recorded in the two tracking lists.
     */
    private String getPluginMode(DashboardPluginData pluginData) {
        String mode = storage.getPluginIdWidgetIdMap().get(pluginData.pluginId);
        if (mode == null) {
            mode = pluginData.defaultWidgetId;
        }
        if (PLUGIN_MODE_HIDDEN.equals(mode)) {
            hiddenPluginIdList.add(pluginData.pluginId);
            return PLUGIN_MODE_HIDDEN;
        }
        if (pluginData.widgets != null && mode != null) {
            for (DashboardWidgetTemplate template : pluginData.widgets) {
                if (template.id.equals(mode)) {
                    displayedWidgetsIdList.add(mode);
                    return template.type;
                }
            }
        }
        return PLUGIN_MODE_ENTRY;
    }

    /**
     * Maps a plugin mode to an adapter cell type, using the widget type strings returned by
     * getPluginMode. Unknown types fall to default and become plain entries.
     */
    private int getCellType(DashboardPluginData pluginData) {
        switch (getPluginMode(pluginData)) {
            case "PICTURE":
                return CELL_TYPE_PICTURE_WIDGET;
            case "BUTTONS":
                return CELL_TYPE_BUTTONS_WIDGET;
            case "LIST":
                return CELL_TYPE_LIST_WIDGET;
            case "BALANCE":
                return CELL_TYPE_BALANCE_WIDGET;
            // In edit mode a hidden plugin falls through to the plain entry type, so it stays on
            // screen, grayed, and can be shown again from its menu.
            case PLUGIN_MODE_HIDDEN:
                if (!editMode) {
                    return CELL_TYPE_DASHBOARD_HIDDEN_ENTRY;
                }
                // Otherwise, fall to the next case
            default:
            case PLUGIN_MODE_ENTRY:
                return CELL_TYPE_DASHBOARD_ENTRY;
        }
    }

    /**
     * The menu is rebuilt from scratch on every call. With a null response only the
     * mode-independent items are added, which gives the base menu before any config arrives. The
     * order of the additions below is the order the items appear in.
     */
    private void buildOptionsMenu(@Nullable DashboardConfigResponse resp) {
        optionsMenuItems.clear();

        if (resp != null) {
            if (resp.emergencyUrl != null && !editMode) {
                optionsMenuItems.add(item -> {
                    item.setTitle(R.string.dashboard_emergency_call);
                    item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_sos));
                    // The emergency item only stays on the bar when there is no search item to
                    // compete with it. Otherwise it moves to the overflow.
                    item.setShowAsAction(resp.searchUrl == null ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                    item.setOnMenuItemClickListener(__ -> {
                        trackEvent("OpenEmergencyLink", null);
                        safeCallOnParent(ValriVikActivity.class, parent -> {
                            parent.openUrl(resp.emergencyUrl);
                        });
                        return true;
                    });
                });
            }
        }

        // Reset clears both the saved order and every plugin's mode preference, but only after the
        // user confirms. The redraw then rebuilds from defaults.
        if (editMode) {
            optionsMenuItems.add(item -> {
                item.setTitle(R.string.sdk_reset);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(__ -> {
                    new AlertDialog.Builder(getContext(), R.style.ValriVikDialogTheme)
                            .setMessage(R.string.dashboard_reset_default)
                            .setPositiveButton(getString(R.string.sdk_ok),
                                    (__1, __2) -> {
                                        storage.resetPluginOrderAndModePreference();
                                        trackEvent("ResetPlugins", null);
                                        updateDisplay();
                                    })
                            .setNegativeButton(getString(R.string.sdk_cancel), null)
                            .show();

                    return true;
                });
            });
        }
        if (resp != null) {
            // The edit toggle is offered only when the response has plugins. In edit mode it
            // becomes an always-visible Done label with no icon. Outside edit mode it goes to the
            // overflow when a search item is present.
            if (!resp.plugins.isEmpty()) {
                optionsMenuItems.add(item -> {
                    item.setIcon(editMode ? null : ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_edit));
                    item.setTitle(editMode ? R.string.sdk_done : R.string.dashboard_plugin_edit);
                    item.setShowAsAction(!editMode && resp.searchUrl != null ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setOnMenuItemClickListener(__ -> {
                        // Toggling flips the flag and redraws, and the redraw rebuilds this menu
                        // for the new mode.
                        editMode = !editMode;
                        trackEvent(editMode ? "SwitchToEditMode" : "ExitEditMode", null);
                        updateDisplay();
                        return true;
                    });
                });
            }
            if (resp.searchUrl != null && !editMode) {
                optionsMenuItems.add(item -> {
                    item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_search));
                    item.setTitle(R.string.sdk_search);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setOnMenuItemClickListener(__ -> {
                        trackEvent("OpenSearchLink", null);
                        safeCallOnParent(ValriVikActivity.class, parent -> {
                            parent.openUrl(resp.searchUrl);
                        });
                        return true;
                    });
                });
            }
        }


        if (!editMode) {
            //settings
            optionsMenuItems.add(item -> {
                item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_settings));
                item.setTitle(R.string.dashboard_settings);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(__ -> {
                    trackEvent("OpenSettings", null);

                    Bundle args = new Bundle();

                    // Only banners that were dismissed are collected. The list is added to the
                    // arguments only when it is non-empty, so the settings screen gets no key at
                    // all when nothing was dismissed.
                    ArrayList<DashboardBanner> dismissedBanners = new ArrayList<>(Stream.of(dismissableBanners)
                            .filter(b -> !dismissableBannerStorage.shouldShow(b.id))
                            .collect(Collectors.toList()));

                    if (!dismissedBanners.isEmpty()) {
                        args.putParcelableArrayList("DISMISSED_BANNERS_KEY", dismissedBanners);
                    }

                    safeCallOnParent(ValriVikActivity.class, parent -> {
                        parent.startGenericActivity(DashboardSettingsFragment.class, args, false, false);
                    });
                    return true;
                });
            });
        }

        // The item list is only consumed when the activity recreates its options menu, so it has
        // to be invalidated after every rebuild.
        safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here and read back in handleCreateView when the fragment is recreated.
        outState.putBoolean(STATE_EDIT_MODE_KEY, editMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalDate now = LocalDate.now();
        // Snow needs a dark theme, a 20 percent random draw on each resume, and the
        // December–January window set by the day-of-month checks.
        boolean showSnow = isDark &&
                new Random().nextFloat() < 0.2 &&
                (((now.getDayOfMonth() >= 10 && now.getMonth().equals(Month.DECEMBER)) ||
                (now.getDayOfMonth() <= 10 && now.getMonth().equals(Month.JANUARY))));

        if (showSnow) {
            // Hiding and then showing the view after restarting makes it visible again on every
            // resume where snow is chosen.
            snow.restartFalling();
            snow.setVisibility(View.GONE);
            snow.setVisibility(View.VISIBLE);
        } else {
            snow.stopFalling();
        }
        // When snow falls it stops after 10000 ms. Otherwise the stop is posted with no delay.
        snow.postDelayed(() -> snow.stopFalling(), showSnow ? 10000 : 0);
    }

    /**
     * Asks the worker for the plugin's final URL, passing the plugin id and its URI as the
     * redirect. The answer arrives at the handler keyed by GET_PLUGIN_URL_CALL, which opens it.
     */
    private void startGetPluginUrl(DashboardPluginData pluginData) {
        final DashboardPluginUrlRequest req = new DashboardPluginUrlRequest.Builder()
                .pluginId(pluginData.pluginId)
                .redirectUrl(pluginData.uri)
                .build();
        safeCallOnParent(ValriVikActivity.class, parent -> {
            parent.performGenericCall(
                    DashboardMainWorker.class,
                    GetPluginUrlExtendedCall.class,
                    req,
                    GET_PLUGIN_URL_CALL,
                    null);
        });
    }

    /**
     * Runs at most once per calendar day. If the stored creation date is today it returns at once.
     * Otherwise storage is updated before the shortcut list is built.
     */
    private void createShortcuts(List<String> pluginsIdList, Map<String, DashboardPluginData> plugins) {
        LocalDate now = LocalDate.now();
        LocalDate lastShortcutCreation = storage.getLastShortcutCreationDate();

        if (lastShortcutCreation.equals(now)) {
            return;
        }
        storage.createdShortcuts();


        Map<String, Long> pluginClickCount = storage.getPluginsClickCount();

        // Candidates must exist in the config, must not intercept redirects, and must have a click
        // count. They are ordered by descending count and capped at the launcher's per-activity
        // maximum. Plugins whose icon is not cached are dropped after the cap, so fewer shortcuts
        // than the maximum can result. Example: counts B=12 and A=5, with C never clicked, give B
        // then A, and C is left out.
        List<ShortcutInfoCompat> shortcuts = Stream.of(pluginsIdList)
                .filter(plugins::containsKey)
                .filter(pid -> !Boolean.TRUE.equals(plugins.get(pid).interceptUriRedirect))
                .map(pid -> new Pair<>(pluginClickCount.get(pid), plugins.get(pid)))
                .filter(pair -> pair.first != null)
                .sortBy(pair -> -pair.first)
                .limit(ShortcutManagerCompat.getMaxShortcutCountPerActivity(getContext()))
                .map(pair -> buildShortcut(pair.second))
                .filter(ObjectUtils::nonNull)
                .collect(Collectors.toList());

        // All dynamic shortcuts are removed first, so the new list replaces the old one instead of
        // adding to it.
        ShortcutManagerCompat.removeAllDynamicShortcuts(getContext());

        ShortcutManagerCompat.addDynamicShortcuts(getContext(), shortcuts);
    }

    @Nullable
    private ShortcutInfoCompat buildShortcut(DashboardPluginData data) {
        Bitmap bitmap = getIconsFromCache(data.pluginId);

        if (bitmap == null) {
            return null;
        }

        bitmap = BitmapUtils.getRoundedBitmap(bitmap, getContext());

        return new ShortcutInfoCompat.Builder(getContext(), data.pluginId)
                .setShortLabel(data.localizedName)
                .setLongLabel(data.localizedName)
                .setIcon(IconCompat.createWithBitmap(bitmap))
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(data.uri)))
                .build();
    }

    public Bitmap getIconsFromCache(String pluginId) {
        // This builds the plugin-icon raw URI, then takes the second element of the cache-dir pair
        // as the file path. The file is decoded only if it exists, and null is returned otherwise.
        Uri uri = buildPicassoRawUri()
                .appendQueryParameter("action", "get_plugin_icon")
                .appendQueryParameter("plugin_id", pluginId)
                .build();

        String iconPath = RawPicassoRequestHandler.getCacheDir(getContext(), uri).second;

        File file = new File(iconPath);
        if (file.exists()) {
            return BitmapFactory.decodeFile(iconPath);
        }

        return null;
    }

    private void openAboutPage() {
        // When the about_page_url string is not available, the in-app about fragment opens instead
        // of a URL.
        String url = getString("about_page_url");
        safeCallOnParent(ValriVikActivity.class, parent -> {
            if (url != null) {
                parent.openUrl(url);
            } else {
                parent.startGenericActivity(DashboardAboutFragment.class, null, false, false);
            }
        });
    }

    /**
     * The current setting is the stored widget id, then the plugin's default widget, then ENTRY.
     * The menu offers every state except the current one. Example: templates w1 and w2 with w1
     * current give entry, w2 and hide. A non-null URL adds a widget-settings item, which has no
     * icon.
     */
    private List<Consumer<MenuItem>> buildContextMenu(View cellView, DashboardPluginData data, @Nullable String url) {
        List<Consumer<MenuItem>> menu = new ArrayList<>();

        String currentId = storage.getWidgetIdForPlugin(data.pluginId);

        if (currentId == null) {
            currentId = data.defaultWidgetId == null ?
                    PLUGIN_MODE_ENTRY :
                    data.defaultWidgetId;
        }

        boolean widgetsAvailable = data.widgets != null && !data.widgets.isEmpty();

        if (!PLUGIN_MODE_ENTRY.equals(currentId)) {
            // With widgets available this item reads as switching back to a menu row with a text
            // icon. For a plugin with no widgets it reads as Show with an eye icon.
            addPluginOptionMenuItem(cellView, menu,
                    getString(widgetsAvailable ? R.string.dashboard_menu_item : R.string.dashboard_show),
                    data, PLUGIN_MODE_ENTRY,
                    widgetsAvailable ? R.drawable.sdk_text : R.drawable.sdk_eye,
                    "show");
        }

        if (widgetsAvailable) {
            for (DashboardWidgetTemplate template : data.widgets) {
                if (!template.id.equals(currentId)) {
                    addPluginOptionMenuItem(cellView, menu,
                            template.name,
                            data, template.id,
                            R.drawable.sdk_widget, template.id);
                }
            }
        }

        // Hide is offered unless the plugin is already hidden. In that case the entry or widget
        // items above are the way back.
        if (!PLUGIN_MODE_HIDDEN.equals(currentId)) {
            addPluginOptionMenuItem(cellView, menu,
                    getString(R.string.dashboard_hide_plugin),
                    data, PLUGIN_MODE_HIDDEN,
                    R.drawable.sdk_eye_off, "hide");
        }

        if (url != null) {
            // The current id is copied into a final local so the click lambda can include it in
            // the tracking label.
            final String _currentId = currentId;
            menu.add(item -> {
                item.setTitle(R.string.dashboard_widget_settings);
                item.setOnMenuItemClickListener(_item -> {
                    trackEvent("OpenWidgetSettings", data.pluginId+"-"+_currentId);
                    safeCallOnParent(ValriVikActivity.class, parent -> {
                        parent.openUrl(url);
                    });
                    return true;
                });
            });
        }
        return menu;
    }


    /**
     * Every plugin tap adds to the stored click count that createShortcuts ranks by, and it is
     * tracked. Plugins flagged to intercept redirects fetch their URL first, while the rest open
     * their URI directly.
     */
    private void handlePluginClick(DashboardPluginWrapper wrapper) {
        storage.pluginClicked(wrapper.getPlugin().pluginId);
        trackEvent(wrapper.getTrackingEvent(), wrapper.getTrackingLabel());
        if (Boolean.TRUE.equals(wrapper.getPlugin().interceptUriRedirect)) {
            startGetPluginUrl(wrapper.getPlugin());
        } else {
            safeCallOnParent(ValriVikActivity.class, parent -> {
                parent.openUrl(wrapper.getPlugin().uri);
            });
        }
    }

    private void addPluginOptionMenuItem(View cellView, List<Consumer<MenuItem>> menu, String title, DashboardPluginData data, String settingId, @DrawableRes int icon, String tracking) {
        menu.add(item -> {
            item
                    .setTitle(title)
                    .setOnMenuItemClickListener(__ -> {
                        // The setting is written before switchPluginMode runs, so the cell type
                        // and widget order recomputed there already see the new choice.
                        storage.setWidgetIdForPlugin(data.pluginId, settingId);
                        switchPluginMode(cellView, data);
                        trackEvent("SetPluginState", data.pluginId + "-" + tracking);
                        return true;
                    });
            Drawable drawable = ThemeUtils.tintDrawable(getContext(), icon, ContextCompat.getColor(getContext(), R.color.foreground_color));
            item.setIcon(drawable);
        });
    }

    /**
     * Replaces the single tapped cell instead of redrawing everything. The adapter position comes
     * from the cell view, the old item is removed, and a new wrapper with the recomputed type is
     * inserted at the same position.
     */
    private void switchPluginMode(View targetView, DashboardPluginData data) {
        RecyclerAdapter<DashboardPluginWrapper> adapter = (RecyclerAdapter<DashboardPluginWrapper>) recyclerView.getAdapter();
        int position = recyclerView.getChildAdapterPosition(targetView);

        adapter.onItemDismiss(position);
        int type = getCellType(data);
        adapter.onItemAdd(position,
                new DashboardPluginWrapper(type, pluginWithSelectedWidgetFirst(data),
                        "OpenPlugin", data.pluginId));
    }

    /**
     * Places the widget which is currently the widget building the card on top
     */
    private DashboardPluginData pluginWithSelectedWidgetFirst(DashboardPluginData pluginData) {
        // Example: templates [a, b, c] with b selected become [b, a, c]. The list is copied before
        // it is reordered, and a new plugin data object carries it. ENTRY, HIDDEN or an unknown id
        // leave the plugin data as it is.
        DashboardPluginData res = pluginData;
        String selectedWidget = storage.getWidgetIdForPlugin(pluginData.pluginId);

        if (res.widgets != null &&
                selectedWidget != null &&
                !selectedWidget.equals(PLUGIN_MODE_HIDDEN) &&
                !selectedWidget.equals(PLUGIN_MODE_ENTRY)) {

            List<DashboardWidgetTemplate> selectedTemplate = Stream.of(res.widgets)
                    .filter(x -> x.id.equals(selectedWidget))
                    .collect(Collectors.toList());

            ArrayList<DashboardWidgetTemplate> templates = new ArrayList<>(res.widgets);
            if (!selectedTemplate.isEmpty()) {
                templates.remove(selectedTemplate.get(0));
                templates.add(0, selectedTemplate.get(0));
            }

            res = new DashboardPluginData.Builder(pluginData)
                    .widgets(templates)
                    .build();
        }

        return res;
    }

    private void showContextMenu(View view, List<Consumer<MenuItem>> menuItems) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        Menu menu = popupMenu.getMenu();
        for (Consumer<MenuItem> c : menuItems) {
            // Each consumer gets a new item and sets its own title, icon and click listener. The
            // placeholder title is only what the item starts with.
            c.accept(popupMenu.getMenu().add("dummy"));
        }

        // Icons in popup menus are turned on through a non-public method found by reflection. If
        // the lookup or the call fails, the error is logged and the menu is shown without icons.
        try {
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(popupMenu.getMenu(), true);
        } catch (ReflectiveOperationException e) {
            Timber.e(e, "Couldn't show icons");
        }

        popupMenu.show();
    }

    /**
     * Each OS widget is mapped to a plugin data holding only its configured template. An OS widget
     * whose template is no longer in the config is left out, so it shows as not available.
     */
    private void updateOsWidgetsCacheAndRefresh(DashboardConfigResponse resp) {
        // One plugin data per widget, keyed by widget id
        Map<String, DashboardPluginData> widgetPluginData = Stream.of(resp.plugins)
                .filter(data -> data.widgets != null)
                .flatMap(data -> Stream.of(data.widgets)
                        .map(template -> new DashboardPluginData.Builder(data)
                                .widgets(Collections.singletonList(template))
                                .build()))
                .collect(Collectors.toMap(data -> data.widgets.get(0).id, data -> data));

        // The stored map from OS widget to widget id is turned into a map from OS widget to
        // single-template plugin data. Entries whose widget id no longer appears in any plugin are
        // dropped. The OS widgets are then refreshed.
        storage.setWidgetPluginDataMap(Stream.of(storage.getWidgetIdForOsWidget().entrySet())
                .filter(entry -> widgetPluginData.containsKey(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> widgetPluginData.get(entry.getValue()))));

        safeCallOnParent(GlobalContext.class, context -> DashboardOsWidget.refreshOSWidget(context, null));
    }

    /**
     * Handle the config callback.
     * Builds the list of banners, plugins and widgets,
     * keeping the user's preferred plugin order.
     *
     * @param resp The API call response
     */
    @Override
    void handleGetConfigOnEmit(@NonNull DashboardConfigResponse resp, RecyclerAdapter<DashboardPluginWrapper> adapter) {
        Timber.v("resp: " + resp);

        //list creation
        List<DashboardPluginWrapper> wrappedPlugins = new LinkedList<>();

        institutionLogoId = resp.institutionLogoId;

        // Banners come first in the list. Each one becomes a dummy plugin wrapper whose tracking
        // label carries the purpose value, which the banner cell parses back to style itself.
        dismissableBanners.clear();
        for (final DashboardBanner banner : resp.banners) {
            DashboardPluginData dummyPlugin = buildDummyPlugin(
                    StringUtils.treatNullAsEmpty(banner.title),
                    banner.text,
                    StringUtils.treatNullAsEmpty(banner.url),
                    banner.id);
            DashboardPluginWrapper wrappedPlugin =
                    new DashboardPluginWrapper(CELL_TYPE_BANNER,
                            dummyPlugin,
                            "TapBanner",
                            banner.purpose == null ? null : banner.purpose.value + "");
            if (banner.purpose == DashboardBannerPurpose.DISMISSABLE ||
                    banner.purpose == DashboardBannerPurpose.WHATS_NEW ||
                    banner.purpose == DashboardBannerPurpose.REQUEST_EMERGENCY_NOTIF) {
                dismissableBanners.add(banner);
            }
            // A banner is skipped in two cases. Notification-request banners are skipped once
            // notifications are enabled. Dismissable purposes are skipped once dismissed.
            // Dismissable banners are still recorded above, so settings can list dismissed ones.
            if ((banner.purpose == DashboardBannerPurpose.REQUEST_EMERGENCY_NOTIF && GlobalContext.areNotificationsEnabled(getContext())) ||
                    ((banner.purpose == DashboardBannerPurpose.DISMISSABLE ||
                            banner.purpose == DashboardBannerPurpose.WHATS_NEW ||
                            banner.purpose == DashboardBannerPurpose.REQUEST_EMERGENCY_NOTIF) && !dismissableBannerStorage.shouldShow(banner.id))) {
                continue;
            }
            wrappedPlugins.add(wrappedPlugin);
        }

        // The spacer is added only when the response has no banners at all, even if some banners
        // were skipped above.
        if (resp.banners.isEmpty()) {
            wrappedPlugins.add(new DashboardPluginWrapper(CELL_TYPE_SPACER, null));
        }

        Map<String, DashboardPluginData> pluginMap =
                Stream.of(resp.plugins)
                        .collect(Collectors.toMap(e -> e.pluginId, e -> e));

        List<String> pluginIdList =
                Stream.of(resp.plugins)
                        .map(x -> x.pluginId)
                        .collect(Collectors.toList());

        // Shortcuts use the response's plugin order and click counts, not the user's display
        // order.
        createShortcuts(pluginIdList, pluginMap);

        // getCellType fills these lists as a side effect
        displayedWidgetsIdList.clear();
        hiddenPluginIdList.clear();
        // Applies the user's stored order to the response's plugin ids. Each id is wrapped with
        // its computed cell type, except hidden entries, which are left out of both the list and
        // the kept ids. Because of the side effect noted above, this step must run after the clear
        // and before the user properties are read.
        final List<String> orderedKeptIds =
                Stream.of(storage.getUserPreferredPluginsOrder(pluginIdList))
                        .filter(id -> {
                            int cellType = getCellType(pluginMap.get(id));
                            // If the plugin is hidden, let's not add it to the list
                            if (cellType != CELL_TYPE_DASHBOARD_HIDDEN_ENTRY) {
                                wrappedPlugins.add(new DashboardPluginWrapper(
                                        cellType,
                                        pluginWithSelectedWidgetFirst(pluginMap.get(id)),
                                        "OpenPlugin",
                                        pluginMap.get(id).pluginId));
                                return true;
                            } else {
                                return false;
                            }

                        })
                        .collect(Collectors.toList());
        // The widget count and the formatted widget and hidden-plugin lists are reported as user
        // properties after every rebuild.
        FirebaseAnalyticsTracker.getInstance().userProperty(
                "DA_WIDGET_COUNT",
                displayedWidgetsIdList.size() + ""
        );
        FirebaseAnalyticsTracker.getInstance().userProperty(
                "DA_WIDGETS",
                getDashboardUserAttributeFromList(displayedWidgetsIdList)
        );
        FirebaseAnalyticsTracker.getInstance().userProperty(
                "DA_HIDDEN_PLUGINS",
                getDashboardUserAttributeFromList(hiddenPluginIdList)
        );

        // With nothing kept, the tip explains why. Either the response had no plugins, or every
        // plugin is hidden.
        if (orderedKeptIds.isEmpty()) {
            @StringRes int res = pluginMap.isEmpty() ?
                    R.string.dashboard_no_plugins_from_resp :
                    R.string.dashboard_no_plugins_because_filter;
            wrappedPlugins.add(
                    new DashboardPluginWrapper(CELL_TYPE_EDIT_TIP, buildDummyPlugin(getString(res), "", "", ""))
            );

        } else {
            // The hidden count is the response's plugin total minus the kept ids. For example, 8
            // plugins with 6 kept gives the plural string with 2, 1 hidden gives the singular
            // string, and 0 hidden gives an empty string.
            int hiddenCount = resp.plugins.size() - orderedKeptIds.size();
            String hidden = getString(R.string.dashboard_hidden_n_plugins, hiddenCount);
            hidden = hiddenCount == 0 ? "" : hidden;
            hidden = hiddenCount == 1 ? getString(R.string.dashboard_hidden_1_plugins) : hidden;
            wrappedPlugins.add(
                    new DashboardPluginWrapper(CELL_TYPE_EDIT_TIP, buildDummyPlugin(
                            getString(R.string.dashboard_footer_text),
                            hidden,
                            "",
                            ""))
            );
        }

        if (institutionLogoId != null) {
            // fetch() warms Picasso's cache so the logo cell added at the end can show the image
            // quickly.
            loadInstitutionLogo(institutionLogoId).fetch();

            wrappedPlugins.add(
                    new DashboardPluginWrapper(CELL_TYPE_INSTITUTION_LOGO, null, "", null)
            );
        }

        updateOsWidgetsCacheAndRefresh(resp);

        // The whole list is replaced and fully redrawn, and only then is the options menu rebuilt
        // from this response.
        adapter.setItems(wrappedPlugins);
        adapter.notifyDataSetChanged();
        buildOptionsMenu(resp);
    }

    @Override
    void addOnWidgetItemClickListener(View cell, String trackingLabel, @Nullable String url) {
        // A widget item is clickable only when it has a URL and edit mode is off. Otherwise both
        // the listener and the clickable flag are cleared, so recycled views do not keep stale
        // taps.
        boolean clickable = url != null && !editMode;
        cell.setOnClickListener(!clickable ? null : v -> {
            trackEvent("OpenWidgetItem", trackingLabel + "-" + url);
            safeCallOnParent(ValriVikActivity.class, parent -> {
                parent.openUrl(url);
            });
        });
        cell.setClickable(clickable);
    }

    @Override
    void setupWidgetClickListenerAndEditButtonAndBadge(View cellView, View container, DashboardPluginWrapper wrapper, DashboardWidgetTemplate widget, String settingsUrl) {
        final DashboardPluginData data = wrapper.getPlugin();

        FrameLayout c = (FrameLayout) container.findViewById(R.id.dashboard_entry_edit_button_card);

        // The edit button card and its borderless ripple exist only in edit mode, while the badge
        // shows only outside edit mode. The two never appear together.
        c.setVisibility(editMode ? View.VISIBLE : View.GONE);
        final View editButton = c.findViewById(R.id.dashboard_entry_edit_button);
        editButton.setBackground(editMode ? ThemeUtils.getSelectableItemBackgroundBorderLess(getContext()) : null);

        // Only PICTURE widgets get the background behind the edit button, presumably so it stands
        // out over an image.
        int visibility = widget.type.equals("PICTURE") ? View.VISIBLE : View.GONE;
        container.findViewById(R.id.dashboard_entry_edit_background).setVisibility(visibility);

        container.findViewById(R.id.dashboard_badge_card).setVisibility(
                !editMode &&
                        data.badge != null ?
                        View.VISIBLE :
                        View.GONE
        );
        ((TextView) container.findViewById(R.id.dashboard_badge_text)).setText(data.badge);

        // The context menu includes the widget-settings item when a settings URL is provided. It
        // is built at bind time from the current stored setting.
        List<Consumer<MenuItem>> menuItems = buildContextMenu(cellView, data, settingsUrl);
        c.setOnClickListener(v -> {
            showContextMenu(c, menuItems);
        });

        // Outside edit mode, both the title wrapper and the whole container open the plugin. In
        // edit mode both listeners are cleared, so the edit button is the only thing that
        // responds.
        container.findViewById(R.id.dashboard_widget_bubble_title_wrapper).setOnClickListener(editMode ? null :
                v -> handlePluginClick(wrapper));
        container.setOnClickListener(!editMode ? v -> handlePluginClick(wrapper) : null);
    }

    /**
     * Null or empty input gives an empty string. Otherwise the result is the first letter in upper
     * case, then the second letter and the last two letters in lower case. For example, "weather"
     * gives "W" + "e" + "er" = "Weer", "abc" gives "Abc", "ab" gives "Ab" and "a" gives "A".
     */
    public static String getDashboardUserAttributeFormat(String s) {
        if (StringUtils.treatEmptyAsNull(s) == null) {
            return "";
        }

        String res = s.substring(0, 1).toUpperCase() +
                s.substring(1, Math.min(s.length(), 2)).toLowerCase();
        // The tail starts no earlier than index 2, so strings of three or four characters do not
        // repeat their second letter.
        res += s.length() > 2 ? s.substring(Math.max(2, s.length() - 2)).toLowerCase() : "";
        return res;
    }

    /**
     * The ids are sorted case-insensitively, each is shortened by the format above, and the
     * results are joined with no separator. For example, ["list", "Clock"] gives "Clck" + "List" =
     * "ClckList", and an empty list gives "".
     */
    public static String getDashboardUserAttributeFromList(List<String> list) {
        return Stream.of(list)
                .sorted(String::compareToIgnoreCase)
                .map(DashboardMainFragment::getDashboardUserAttributeFormat)
                .collect(Collectors.joining(""));
    }

    @Override
    protected String provideScreenName() {
        return "/dashboard";
    }
}
