package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.directory.thrift.DirectoryEntry;
import org.valrivik.plugin.directory.thrift.DirectorySearchReply;
import org.valrivik.plugin.directory.thrift.DirectorySearchRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the backend's directory service (plugin id {@code directory}), as far as the
 * camipro transfer's recipient search uses it: {@code searchDirectory} answers the people of the
 * asked directory (the first one when none is named) whose name contains the query, ignoring
 * case. The people come from data/directory.json; their ids are the user names of the other
 * stand-ins. Raw {@code GET /[<variant>/]raw-directory?action=get_thumbnail&id=<thumbnail>} answers
 * a small PNG that the stand-in draws, in a colour of its own per thumbnail (404 for a thumbnail
 * no person has). It needs no session.
 */
public class DirectoryService implements Backend.Service, Backend.RawHandler {

    static final int THUMBNAIL_SIZE = 96;

    private static final class Data {
        Map<String, List<Person>> directories = new LinkedHashMap<>();
    }

    private static final class Person {
        String id;
        String title;
        String url;
        String subtitle;
        String thumbnailId;
    }

    private final Data data;

    public DirectoryService() {
        try {
            this.data = new Gson().fromJson(Backend.data("directory.json"), Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        if (!"searchDirectory".equals(method)) {
            throw new Backend.HttpStatus(404);
        }
        DirectorySearchRequest request = Backend.readRequest(args, DirectorySearchRequest.ADAPTER);
        List<Person> people = request.directoryId != null && data.directories.containsKey(request.directoryId)
                ? data.directories.get(request.directoryId)
                : data.directories.values().iterator().next();
        String query = request.query.toLowerCase(Locale.ROOT);
        List<DirectoryEntry> results = new ArrayList<>();
        for (Person p : people) {
            if (p.title.toLowerCase(Locale.ROOT).contains(query)) {
                results.add(new DirectoryEntry.Builder().id(p.id).title(p.title).url(p.url)
                        .subtitle(p.subtitle).thumbnailId(p.thumbnailId).build());
            }
        }
        return new DirectorySearchReply.Builder().results(results).build();
    }

    /** The people's photos. */
    @Override
    public void handle(Backend.Call call) throws IOException {
        String id = call.query("id");
        boolean known = false;
        for (List<Person> people : data.directories.values()) {
            for (Person p : people) {
                known |= p.thumbnailId != null && p.thumbnailId.equals(id);
            }
        }
        EventsService.replyPicture(call, "get_thumbnail".equals(call.query("action")) && known, id, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }
}
