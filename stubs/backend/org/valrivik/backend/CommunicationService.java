package org.valrivik.backend;

import com.google.gson.Gson;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.communication.thrift.CommEntriesReply;
import org.valrivik.plugin.communication.thrift.CommIdentifiableEntry;
import org.valrivik.plugin.communication.thrift.CommMessageFolder;
import org.valrivik.plugin.communication.thrift.CommMessagesRequest;
import org.valrivik.plugin.communication.thrift.CommSearchRequest;
import org.valrivik.plugin.communication.thrift.CommTappableText;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stands in for the backend's communication (mail) service (plugin id {@code communication}): each
 * user's messages, in the folders INBOX, SENT, ARCHIVE and DRAFTS (drafts are kept as messages of
 * the DRAFTS folder), the banners and the web pages for composing and notification settings, from
 * data/communication.json. Both calls need a session (401 otherwise) and answer for its user.
 * <ul>
 * <li>Thrift {@code getCommMessages{folder}}: the user's messages of that folder, newest first
 *   (an empty list when there are none), with the banners and both web page URLs.</li>
 * <li>Thrift {@code searchCommMessages{query}}: the user's messages of all folders whose sender,
 *   recipient, subject or body contains the query (ignoring case), newest first, with the banners.</li>
 * </ul>
 * Each message lists the other party (the recipient of what the user wrote, else the sender).
 * A tap on a message opens the platform's showText page with its subject and text; drafts have
 * no URL, as the app opens them in its editor by id. {@link #receive} stands for mail arriving.
 */
public class CommunicationService implements Backend.Service {
    private static final class Data {
        String composeUrl;
        String settingsUrl;
        List<Banner> banners;
        Map<String, List<Message>> messages;
    }

    private static final class Banner {
        String text;
        String url;
    }

    private static final class Message {
        String id;
        String folder;
        String from;
        String to;
        String subject;
        String body;
        long date;
    }

    private final AuthenticationService authentication;
    private final Data data;

    public CommunicationService(AuthenticationService authentication) throws IOException {
        this.authentication = authentication;
        this.data = new Gson().fromJson(Backend.data("communication.json"), Data.class);
    }

    @Override
    public Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        if ("getCommMessages".equals(method)) {
            CommMessagesRequest request = Backend.readRequest(args, CommMessagesRequest.ADAPTER);
            String user = authentication.requireSession(call);
            return new CommEntriesReply.Builder()
                    .banners(banners())
                    .entries(entries(user, m -> m.folder.equals(request.folder.name())))
                    .addButtonUrl(data.composeUrl)
                    .notifSettingsUrl(data.settingsUrl)
                    .build();
        }
        if ("searchCommMessages".equals(method)) {
            CommSearchRequest request = Backend.readRequest(args, CommSearchRequest.ADAPTER);
            String user = authentication.requireSession(call);
            String query = request.query.toLowerCase(Locale.ROOT);
            return new CommEntriesReply.Builder()
                    .banners(banners())
                    .entries(entries(user, m -> (m.from + "\n" + m.to + "\n" + m.subject + "\n" + m.body).toLowerCase(Locale.ROOT).contains(query)))
                    .build();
        }
        throw new Backend.HttpStatus(404);
    }

    /** A message from {@code from} arrives in the inbox of {@code user}; returns its id. */
    public synchronized String receive(String user, String from, String subject, String body) {
        Message message = new Message();
        message.id = UUID.randomUUID().toString();
        message.folder = CommMessageFolder.INBOX.name();
        message.from = from;
        message.to = user;
        message.subject = subject;
        message.body = body;
        message.date = System.currentTimeMillis();
        data.messages.computeIfAbsent(user, u -> new ArrayList<>()).add(message);
        return message.id;
    }

    private synchronized List<CommTappableText> banners() {
        return data.banners.stream()
                .map(b -> new CommTappableText.Builder().text(b.text).url(b.url).build())
                .collect(Collectors.toList());
    }

    private synchronized List<CommIdentifiableEntry> entries(String user, Predicate<Message> filter) {
        return data.messages.getOrDefault(user, new ArrayList<>()).stream()
                .filter(filter)
                .sorted(Comparator.comparingLong((Message m) -> m.date).reversed())
                .map(m -> new CommIdentifiableEntry.Builder()
                        .id(m.id)
                        .contact(user.equals(m.from) ? m.to : m.from)
                        .subject(m.subject)
                        .body(m.body)
                        .date(m.date)
                        .url(CommMessageFolder.DRAFTS.name().equals(m.folder) ? null : showTextUrl(m))
                        .build())
                .collect(Collectors.toList());
    }

    private static String showTextUrl(Message m) {
        return "valrivik://platform.valrivik.org/showText?title=" + encode(m.subject)
                + "&text=" + encode("From " + m.from + " to " + m.to + "\n\n" + m.body);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
