/*
 * Shows the restaurants from the service as a reorderable list. updateDisplay fetches the reply,
 * sorts it by the stored user order and keeps it in restaurants; showRestaurants then builds the
 * rows, leaving out the hidden ones and adding a placeholder, a hidden-count row and a spacer. The
 * hide popup and saveUserOrder write their changes to storage and rebuild the same list, so
 * storage and restaurants together decide what is shown.
 */
package org.valrivik.plugin.food.android;

import android.net.Uri;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.javatuples.Pair;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.ui.RecyclerAdapter;
import org.valrivik.platform.android.utils.DialogUtils2;
import org.valrivik.plugin.food.R;
import org.valrivik.plugin.food.thrift.FoodPictureStyle;
import org.valrivik.plugin.food.thrift.FoodRestaurant;
import org.valrivik.plugin.food.thrift.FoodRestaurantsReply;
import org.valrivik.plugin.food.thrift.FoodServiceClient;

/**
 * The restaurant list: the service's restaurants in the user's order, without the ones the user
 * hid, as small cards or big-picture cards as the service's picture style says. A tap opens the
 * restaurant's URL.
 */
public class FoodMainFragment extends FoodFragment {

    /** The restaurants of the last reply, in the user's order, hidden ones included. */
    private List<FoodRestaurant> restaurants = new ArrayList<>();

    @Override
    protected void updateDisplay(boolean forceUpdate) {
        // Drops the earlier subscriptions first, so repeated calls never leave two observers
        // filling the list.
        subscriptions.clear();

        ObservableThriftCall<FoodRestaurantsReply> call = worker.methodCall(FoodServiceClient.GetRestaurantsCall.class, null);
        if (forceUpdate) {
            // Invalidating before subscribing makes the forced refresh fetch anew instead of
            // replaying the cached reply.
            call.invalidateCache();
        }

        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(new RequestObserver<FoodRestaurantsReply>() {
            @Override
            public void onEmit(FoodRestaurantsReply reply) {
                // Kept so showRestaurants can pick the cell type when it runs again without a new
                // reply.
                pictureStyle = reply.pictureStyle;

                // The user's order first, then the restaurants it doesn't know yet, in the
                // service's order
                List<String> order = storage.getUserOrder();
                // Known ids sort by their stored position and unknown ones after them: with order
                // [b, a] and reply [a, c, b], the keys are a=1, c=2, b=0, giving b, a, c.
                restaurants = Stream.of(reply.restaurants)
                        .sortBy(r -> order.contains(r.id) ? order.indexOf(r.id) : order.size())
                        .collect(Collectors.toList());
                showRestaurants();
            }

            @Override
            public void onErrorRetry() {
                // A retry forces a fresh fetch rather than reusing a cached result.
                updateDisplay(true);
            }
        }));
    }

    /** Fills the list from the last reply and the restaurants the user hid. */
    private void showRestaurants() {
        Set<String> hidden = storage.getHiddenRestaurants();
        // One cell type covers every restaurant row: LARGE gives big-picture cards, any other
        // style gives small cards.
        int cellType = pictureStyle == FoodPictureStyle.LARGE ? CELL_TYPE_RESTAURANT_CARD_BIG_PICTURE : CELL_TYPE_RESTAURANT_CARD;

        List<Pair<Integer, FoodRestaurant>> items = new ArrayList<>();
        int hiddenCount = 0;
        for (FoodRestaurant restaurant : restaurants) {
            if (hidden.contains(restaurant.id)) {
                hiddenCount++;
            } else {
                items.add(new Pair<>(cellType, restaurant));
            }
        }
        // When nothing is visible, whether the reply was empty or everything is hidden, a
        // placeholder row stands in for the list.
        if (items.isEmpty()) {
            items.add(new Pair<>(CELL_TYPE_NO_RESULT, buildDummyRestaurant(getString(R.string.food_no_restaurants), "")));
        }
        // Example: 3 restaurants with 1 hidden give 2 cards, then this row with count 1, then the
        // spacer, 4 rows in all.
        if (hiddenCount > 0) {
            items.add(new Pair<>(CELL_TYPE_HIDDEN_RESTAURANT, buildDummyRestaurant(
                    getResources().getQuantityString(R.plurals.food_hidden_restaurants, hiddenCount, hiddenCount), "")));
        }
        // The spacer is added in every case, so it is always the last row.
        items.add(new Pair<>(CELL_TYPE_SPACER, buildDummyRestaurant("", "")));

        RecyclerAdapter<Pair<Integer, FoodRestaurant>> adapter = (RecyclerAdapter<Pair<Integer, FoodRestaurant>>) recyclerView.getAdapter();
        adapter.setItems(items);
        // The whole set of rows is replaced, so every row is redrawn.
        adapter.notifyDataSetChanged();

        // All restaurants, so that hidden ones can be shown again
        addMenuItem(restaurants);
    }

    /** One switch per restaurant, on when it is hidden; each flip applies at once. */
    @Override
    protected void showFilterPopup(List<FoodRestaurant> restaurantList) {
        // This snapshot only sets each switch's starting state.
        Set<String> hidden = storage.getHiddenRestaurants();
        DialogUtils2.showTogglePopup(getContext(),
                builder -> builder.setTitle(R.string.food_hide_restaurants).setPositiveButton(android.R.string.ok, null),
                restaurantList,
                restaurant -> new BooleanSettingHolder(restaurant.name, hidden.contains(restaurant.id), isHidden -> {
                    // Read again on every flip, so flips made earlier in the same popup are kept
                    // rather than overwritten by the snapshot.
                    Set<String> nowHidden = storage.getHiddenRestaurants();
                    if (isHidden) {
                        nowHidden.add(restaurant.id);
                    } else {
                        nowHidden.remove(restaurant.id);
                    }
                    storage.setHiddenRestaurants(nowHidden);
                    trackEvent(isHidden ? "HideRestaurant" : "ShowRestaurant", restaurant.name);
                    // Rebuilds the list at once, so the change shows before the popup closes.
                    showRestaurants();
                }));
    }

    /** The restaurant's picture from the raw endpoint: raw-food?action=get_picture&restaurant_id=..&style=SMALL|LARGE */
    @Override
    protected Uri getImageUri(String restaurantId, String imageStyle) {
        return buildPicassoRawUri()
                .appendQueryParameter("action", "get_picture")
                .appendQueryParameter("restaurant_id", restaurantId)
                .appendQueryParameter("style", imageStyle)
                .build();
    }

    @Override
    protected void onClick(FoodRestaurant foodRestaurant) {
        // The tap is tracked even when there is no URL; in that case nothing opens.
        trackEvent("OpenRestaurant", foodRestaurant.name);
        if (foodRestaurant.url != null) {
            safeCallOnParent(ValriVikActivity.class, activity -> activity.openUrl(foodRestaurant.url));
        }
    }

    /** The restaurants shown, in their new order, then the hidden ones in their previous order. */
    @Override
    protected void saveUserOrder() {
        RecyclerAdapter<Pair<Integer, FoodRestaurant>> adapter = (RecyclerAdapter<Pair<Integer, FoodRestaurant>>) recyclerView.getAdapter();
        // Only restaurant cards count; the placeholder, hidden-count and spacer rows are filtered
        // out by cell type.
        List<String> order = Stream.of(adapter.getItems())
                .filter(item -> item.getValue0() == CELL_TYPE_RESTAURANT_CARD || item.getValue0() == CELL_TYPE_RESTAURANT_CARD_BIG_PICTURE)
                .map(item -> item.getValue1().id)
                .collect(Collectors.toList());
        // Hidden restaurants are missing from the adapter, so they are appended here. Example:
        // restaurants [a, b, c] with c hidden, dragged to b, a, gives [b, a, c].
        for (FoodRestaurant restaurant : restaurants) {
            if (!order.contains(restaurant.id)) {
                order.add(restaurant.id);
            }
        }
        storage.setUserOrder(order);
        // Every restaurant id is now in order, so indexOf never returns -1 and restaurants follows
        // the saved order for the next showRestaurants.
        restaurants = Stream.of(restaurants).sortBy(r -> order.indexOf(r.id)).collect(Collectors.toList());
        trackEvent("ReorderRestaurants", null);
    }

    @Override
    protected String provideScreenName() {
        return "/food";
    }
}
