package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.food.thrift.FoodPictureStyle;
import org.valrivik.plugin.food.thrift.FoodRestaurant;
import org.valrivik.plugin.food.thrift.FoodRestaurantsReply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the backend's food service (plugin id {@code food}), with its state from
 * data/food.json: the restaurants (id, name, optional satisfaction text, the URL a tap opens) and
 * the picture style of the list.
 * <ul>
 * <li>Thrift {@code getRestaurants()}: the restaurants, in the data's order, and the picture
 *   style.</li>
 * <li>raw {@code GET /[<variant>/]raw-food?action=get_picture&restaurant_id=<id>&style=SMALL|LARGE}:
 *   the restaurant's picture, a PNG that the stand-in draws in a colour of its own per restaurant,
 *   {@link #SMALL_SIZE} square or {@link #LARGE_WIDTH} x {@link #LARGE_HEIGHT}; 404 for an unknown
 *   restaurant or style.</li>
 * </ul>
 */
public class FoodService implements Backend.Service, Backend.RawHandler {

    /** data/food.json */
    static final class Data {
        FoodPictureStyle pictureStyle;
        List<Restaurant> restaurants;
    }

    static final class Restaurant {
        String id;
        String name;
        String satisfactionText;
        String url;
    }

    public static final int SMALL_SIZE = 48;
    public static final int LARGE_WIDTH = 320;
    public static final int LARGE_HEIGHT = 160;

    private final Data data;

    public FoodService() throws IOException {
        data = new Gson().fromJson(Backend.data("food.json"), Data.class);
    }

    /** The picture style that the list is given. */
    public synchronized void setPictureStyle(FoodPictureStyle pictureStyle) {
        data.pictureStyle = pictureStyle;
    }

    @Override
    public synchronized Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        if (!"getRestaurants".equals(method)) {
            throw new Backend.HttpStatus(404);
        }
        Backend.readRequest(args, FoodRestaurant.ADAPTER);
        List<FoodRestaurant> restaurants = new ArrayList<>();
        for (Restaurant restaurant : data.restaurants) {
            restaurants.add(new FoodRestaurant.Builder()
                    .id(restaurant.id)
                    .name(restaurant.name)
                    .satisfactionText(restaurant.satisfactionText)
                    .url(restaurant.url)
                    .build());
        }
        return new FoodRestaurantsReply.Builder()
                .restaurants(restaurants)
                .pictureStyle(data.pictureStyle)
                .build();
    }

    /** The pictures. */
    @Override
    public void handle(Backend.Call call) throws IOException {
        String id = call.query("restaurant_id");
        String style = call.query("style");
        boolean known = false;
        synchronized (this) {
            for (Restaurant restaurant : data.restaurants) {
                known |= restaurant.id.equals(id);
            }
        }
        boolean small = "SMALL".equals(style);
        EventsService.replyPicture(call, "get_picture".equals(call.query("action")) && known && (small || "LARGE".equals(style)),
                id, small ? SMALL_SIZE : LARGE_WIDTH, small ? SMALL_SIZE : LARGE_HEIGHT);
    }
}
