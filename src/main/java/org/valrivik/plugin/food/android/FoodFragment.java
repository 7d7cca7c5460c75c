package org.valrivik.plugin.food.android;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Function;
import com.google.android.material.appbar.MaterialToolbar;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.javatuples.Pair;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.ui.ReorderingTouchHelper;
import org.valrivik.platform.android.ui.SpacerCellDefiner;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.ThemeUtils;
import org.valrivik.plugin.food.R;
import org.valrivik.plugin.food.thrift.FoodPictureStyle;
import org.valrivik.plugin.food.thrift.FoodRestaurant;

import rx.subscriptions.CompositeSubscription;

/**
 * Base fragment for the food plugin screens, showing the list of restaurants.
 */
public abstract class FoodFragment extends ValriVikFragment {

    /**
     * View type ids. The first element of each Pair item selects the cell definer (see
     * setViewTypeMapper), so the values must stay distinct.
     */
    protected final static int CELL_TYPE_RESTAURANT_CARD = 0;
    protected final static int CELL_TYPE_RESTAURANT_CARD_BIG_PICTURE = 1;
    protected final static int CELL_TYPE_NO_RESULT = 2;
    protected final static int CELL_TYPE_HIDDEN_RESTAURANT = 3;
    protected final static int CELL_TYPE_SPACER = 4;

    protected CompositeSubscription subscriptions = new CompositeSubscription();

    private Picasso picasso;

    /**
     * Both are set in onCreate and stay null before it.
     */
    protected FoodMainWorker worker = null;
    protected FoodStorage storage = null;

    protected RecyclerView recyclerView = null;
    protected ColorfulSwipeRefreshLayout pullRefreshLayout = null;

    protected FoodPictureStyle pictureStyle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        picasso = getPicasso();

        worker = ValriVikFragment.createOrGetWorker(this, FoodMainWorker.class);
        storage = GlobalContext.createOrGetStorage((ValriVikActivity) getActivity(), FoodStorage.class);

        // We enable the display of the options menu (the top-right button)
        setHasOptionsMenu(true);
    }

    /**
     * Detaches the adapter from the list when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // recyclerView exists only once onCreateView has run. Detaching the adapter drops the cell
        // lambdas that reference this fragment.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.removeAllViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View uiElement = inflater.inflate(R.layout.sdk_generic_activity, container, false);

        MaterialToolbar toolbar = uiElement.findViewById(R.id.sdk_toolbar);
        toolbar.setTitle(getString(R.string.food_plugin_title));

        recyclerView = new RecyclerView(getContext());
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());

        safeCallOnParent(ValriVikActivity.class, activity -> {
            activity.setSupportActionBar(toolbar);
            activity.setupBackButton(toolbar);
        });

        FrameLayout body = uiElement.findViewById(R.id.sdk_generic_body);

        // Setup the pull refresh layout such that when it is pulled, it will call the update method.
        pullRefreshLayout.addView(recyclerView);
        // A pull always forces a refresh, while onResume passes false.
        pullRefreshLayout.setOnRefreshListener(() -> updateDisplay(true));

        // The generic layout's body is emptied so only the refresh layout and its list are shown.
        body.removeAllViews();
        body.addView(pullRefreshLayout);

        RecyclerAdapter adapter = new RecyclerAdapter<>(
                // Define the cell type for the restaurant without an image.
                new CellDefiner<Pair<Integer, FoodRestaurant>>(
                        Baker.of(R.layout.food_2_restaurant_card),
                        new int[]{R.id.food_2_restaurant_name, R.id.food_2_restaurant_rating, R.id.food_2_restaurant_thumbnail},
                        (viewId, item, view) -> {
                            if (viewId == R.id.food_2_restaurant_name) {
                                ((TextView) view).setText(item.getValue1().name);
                            } else if (viewId == R.id.food_2_restaurant_rating) {
                                // The rating line is hidden entirely when the restaurant has no
                                // satisfaction text.
                                view.setVisibility(item.getValue1().satisfactionText == null ? View.GONE : View.VISIBLE);
                                ((TextView) view).setText(item.getValue1().satisfactionText);
                            } else if (viewId == R.id.food_2_restaurant_thumbnail) {
                                // pictureStyle is never assigned in this class; while it is null
                                // or not SMALL, the thumbnail stays hidden.
                                if (pictureStyle == FoodPictureStyle.SMALL) {
                                    view.setVisibility(View.VISIBLE);
                                    Uri imageUrl = getImageUri(item.getValue1().id, "SMALL");

                                    // The transparent placeholder and error image keep a recycled
                                    // cell from showing the previous restaurant's picture while
                                    // loading or after a failed load.
                                    picasso.load(imageUrl).placeholder(R.drawable.sdk_transparent).error(R.drawable.sdk_transparent).into(((ImageView) view));
                                } else {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        },
                        item -> onClick(item.getValue1())));

        // Define the cell type for the restaurant with a big image.
        adapter.setCellDefinerForType(
                CELL_TYPE_RESTAURANT_CARD_BIG_PICTURE,
                new CellDefiner<Pair<Integer, FoodRestaurant>>(
                        Baker.of(R.layout.food_2_restaurant_card_image),
                        new int[]{R.id.food_2_restaurant_name, R.id.food_2_restaurant_rating, R.id.food_2_restaurant_picture},
                        (viewId, item, view) -> {
                            if (viewId == R.id.food_2_restaurant_name) {
                                ((TextView) view).setText(item.getValue1().name);
                            } else if (viewId == R.id.food_2_restaurant_rating) {
                                view.setVisibility(item.getValue1().satisfactionText == null ? View.GONE : View.VISIBLE);
                                ((TextView) view).setText(item.getValue1().satisfactionText);
                            } else if (viewId == R.id.food_2_restaurant_picture) {
                                // In this cell type the picture is always shown; pictureStyle is
                                // not checked here, because the view type already made that
                                // choice.
                                view.setVisibility(View.VISIBLE);
                                Uri imageUrl = getImageUri(item.getValue1().id, "LARGE");
                                picasso.load(imageUrl).placeholder(R.drawable.sdk_transparent).error(R.drawable.sdk_transparent).into(((ImageView) view));
                            }
                        },
                        item -> onClick(item.getValue1())));

        // Define the cell type shown when there are no results.
        adapter.setCellDefinerForType(
                CELL_TYPE_NO_RESULT,
                new CellDefiner<Pair<Integer, FoodRestaurant>>(
                        Baker.of(R.layout.sdk_2_no_results),
                        (item, view) -> {
                            ((TextView) view).setText(item.getValue1().name);
                        }));

        // Define the cell type to display the restaurants hidden by the user.
        adapter.setCellDefinerForType(
                CELL_TYPE_HIDDEN_RESTAURANT,
                new CellDefiner<Pair<Integer, FoodRestaurant>>(
                        Baker.of(R.layout.food_2_hidden_restaurants),
                        (item, view) -> {
                            ((TextView) view).setText(item.getValue1().name);
                        }));

        // Define a spacer cell.
        adapter.setCellDefinerForType(
                CELL_TYPE_SPACER,
                new SpacerCellDefiner(
                        getContext(),
                        item -> 7));

        // The view type is the Integer in the first slot of each Pair, for example
        // (CELL_TYPE_SPACER, restaurant) maps to 4.
        adapter.setViewTypeMapper((Function<Pair<Integer, ?>, Integer>) Pair::getValue0);

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Restore the scroll position.
        if (savedInstanceState != null) {
            // Restores state under the key written in onSaveInstanceState. This must run after
            // setLayoutManager, or getLayoutManager() would be null.
            Parcelable savedRecyclerLayoutState = CastUtils.getParcelable(savedInstanceState, "STATE_RECYCLERVIEW_KEY", Parcelable.class);
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }

        // Allow the restaurant cards to be reordered.
        ReorderingTouchHelper touchHelper = new ReorderingTouchHelper(
                adapter,
                this::saveUserOrder,
                new Integer[]{CELL_TYPE_RESTAURANT_CARD, CELL_TYPE_RESTAURANT_CARD_BIG_PICTURE});

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return uiElement;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Save the scroll position.
        savedState.putParcelable("STATE_RECYCLERVIEW_KEY", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hide the loading animation when we leave the page.
        pullRefreshLayout.setRefreshing(false);

        // clear() unsubscribes pending work so results never reach a paused fragment, yet keeps
        // the composite usable for the next resume.
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every return to the screen reloads, without forcing a refresh.
        updateDisplay(false);
    }

    /**
     * Create a dummy food restaurant.
     */
    protected FoodRestaurant buildDummyRestaurant(String text, String id) {
        // Only id and name are set; the no-result and hidden-restaurant cells read nothing but
        // name.
        return new FoodRestaurant.Builder().id(id).name(text).build();
    }

    /**
     * This method is responsible for creating the "hide restaurants" icon in the top right corner.
     * This icon will only be displayed if the parameter restaurantList is not empty.
     *
     * @param restaurantList List of the currently visible restaurants.
     */
    protected void addMenuItem(List<FoodRestaurant> restaurantList) {
        // Cleared first so repeated calls never add the edit item twice.
        optionsMenuItems.clear();

        // With an empty list no item is added, and the menu is still invalidated below so any
        // earlier item disappears.
        if (!restaurantList.isEmpty()) {
            optionsMenuItems.add(item -> {
                item.setIcon(ThemeUtils.tintDrawableWithAccent(getContext(), R.drawable.sdk_edit));
                item.setTitle(R.string.food_hide_restaurants);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(i -> {
                    // Track the interaction of the user once he pressed the hide button.
                    trackEvent("FilterPlugins", null);

                    // The lambda keeps the list passed to this call, so the popup shows the
                    // restaurants as of the last addMenuItem.
                    showFilterPopup(restaurantList);
                    return true;
                });
            });
        }

        // Forces the options menu to be rebuilt with the current optionsMenuItems.
        safeCallOnParent(ValriVikActivity.class, AppCompatActivity::invalidateOptionsMenu);
    }

    /**
     * This method is used to display the pop up that allows the user to hide restaurants when he clicks on the menu icon.
     *
     * @param restaurantList List of restaurants that are currently visible.
     */
    protected abstract void showFilterPopup(List<FoodRestaurant> restaurantList);

    /**
     * @param restaurantId The id of the restaurant
     * @param imageStyle The style of the image ("SMALL" or "LARGE")
     */
    protected abstract Uri getImageUri(String restaurantId, String imageStyle);

    /**
     * This method is used to display the main view of the restaurants.
     *
     * @param forceUpdate Whether to force a refresh of the restaurants.
     */
    protected abstract void updateDisplay(boolean forceUpdate);

    /**
     * @param foodRestaurant The selected restaurant.
     */
    protected abstract void onClick(FoodRestaurant foodRestaurant);

    /**
     * Save the order in which the restaurants are presented.
     */
    protected abstract void saveUserOrder();
}
