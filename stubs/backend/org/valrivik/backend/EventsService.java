package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.events.thrift.EventCateg2;
import org.valrivik.plugin.events.thrift.EventChildConfig2;
import org.valrivik.plugin.events.thrift.EventItem2;
import org.valrivik.plugin.events.thrift.EventPool2;
import org.valrivik.plugin.events.thrift.EventPoolReply2;
import org.valrivik.plugin.events.thrift.EventPoolRequest2;
import org.valrivik.plugin.events.thrift.EventTag2;
import org.valrivik.plugin.events.thrift.EventsStatusCode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stands in for the backend's events service (plugin id {@code events}), with its state from
 * data/events.json: pools with their categories and tags, and event items, each in one pool and
 * category, with tags and a thumbnail, some opened only by a user ticket.
 * <ul>
 * <li>Thrift {@code getEventPool(EventPoolRequest2)} (pool id "-1": the first pool): the pool's categories and tags, and the items
 *   of the requested category (the pool's first one when none is given), kept to those with one of
 *   the requested tags when some are given; an item with a ticket is listed only when the
 *   X-PC-EVENTS-TICKETS request header (comma-separated) names that ticket.</li>
 * <li>raw {@code GET /[<variant>/]raw-events?action=get_thumbnail&id=<thumbnail>}: a small PNG that
 *   the stand-in draws, in a colour of its own per thumbnail; 404 for a thumbnail no item has.</li>
 * </ul>
 */
public class EventsService implements Backend.Service, Backend.RawHandler {

    /** data/events.json */
    static final class Data {
        List<Pool> pools;
        List<Item> items;
    }

    static final class Pool {
        String id;
        List<Categ> categories;
        List<Categ> tags;
    }

    static final class Categ {
        String id;
        String value;
    }

    static final class Item {
        String id;
        String pool;
        String categ;
        String title;
        String subtitle;
        String thumbnail;
        List<String> tags;
        String ticket;
    }

    /** Side of the thumbnails, in pixels. */
    public static final int THUMBNAIL_SIZE = 64;

    private final Data data;

    public EventsService() throws IOException {
        data = new Gson().fromJson(Backend.data("events.json"), Data.class);
    }

    @Override
    public synchronized Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        if (!"getEventPool".equals(method)) {
            throw new Backend.HttpStatus(404);
        }
        EventPoolRequest2 request = Backend.readRequest(args, EventPoolRequest2.ADAPTER);
        // "-1" (the app's default pool id) is the root pool, the first one
        Pool pool = "-1".equals(request.poolId) ? data.pools.get(0) : null;
        for (Pool p : data.pools) {
            if (p.id.equals(request.poolId)) {
                pool = p;
            }
        }
        if (pool == null) {
            throw new Backend.HttpStatus(404);
        }
        String categId = request.categId != null ? request.categId : pool.categories.get(0).id;
        String ticketsHeader = call.header("X-PC-EVENTS-TICKETS");
        Set<String> tickets = ticketsHeader == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(ticketsHeader.split(",")));

        List<EventItem2> items = new ArrayList<>();
        for (Item item : data.items) {
            if (!item.pool.equals(pool.id) || !item.categ.equals(categId)) {
                continue;
            }
            if (item.ticket != null && !tickets.contains(item.ticket)) {
                continue;
            }
            if (request.tagIds != null && Collections.disjoint(request.tagIds, item.tags)) {
                continue;
            }
            items.add(new EventItem2.Builder()
                    .id(item.id)
                    .title(item.title)
                    .subtitle(item.subtitle)
                    .thumbnailId(item.thumbnail)
                    .details(new ArrayList<>())
                    .childrenPools(new ArrayList<>())
                    .childrenConfig(new EventChildConfig2.Builder().build())
                    .build());
        }

        List<EventCateg2> categories = new ArrayList<>();
        for (Categ categ : pool.categories) {
            categories.add(new EventCateg2.Builder().id(categ.id).value(categ.value).build());
        }
        List<EventTag2> tags = new ArrayList<>();
        for (Categ tag : pool.tags) {
            tags.add(new EventTag2.Builder().id(tag.id).value(tag.value).build());
        }
        return new EventPoolReply2.Builder()
                .status(EventsStatusCode.OK)
                .eventPool(new EventPool2.Builder().items(items).build())
                .categories(categories)
                .tags(tags)
                .build();
    }

    /** The thumbnails. */
    @Override
    public void handle(Backend.Call call) throws IOException {
        String id = call.query("id");
        boolean known = false;
        synchronized (this) {
            for (Item item : data.items) {
                known |= item.thumbnail != null && item.thumbnail.equals(id);
            }
        }
        replyPicture(call, "get_thumbnail".equals(call.query("action")) && known, id, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /** Answers the picture of {@code name} at the given size, or 404 when the request asks for none that {@code found}. */
    static void replyPicture(Backend.Call call, boolean found, String name, int width, int height) throws IOException {
        if (found) {
            call.reply(200, "image/png", picture(name, width, height));
        } else {
            call.reply(404, "text/plain", new byte[0]);
        }
    }

    /** A PNG of the given size, filled with a colour made from the name. */
    static byte[] picture(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
