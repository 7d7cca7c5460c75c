package org.valrivik.backend;

import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.MessageMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import okio.Buffer;

/**
 * Stand-in for the app's backend (tests and the start only): an HTTP server on 127.0.0.1 at a free
 * port. A Thrift message posted to {@code /[<variant>/]<pluginId>} goes to the service registered
 * for that plugin id, which reads the args with the app's own generated structs and returns the
 * result struct, written back as field 0 of the reply. A raw request (GET or POST) to {@code /[<variant>/]raw-<pluginId>}
 * goes to that plugin's raw handler. Anything else is 404.
 */
public class Backend implements AutoCloseable {
    /** One plugin's Thrift service. */
    public interface Service {
        /** Reads the args of {@code method} from {@code args}, changes the state, and returns the result struct. */
        com.microsoft.thrifty.Struct call(String method, Protocol args, Call call) throws Exception;
    }

    /** One plugin's raw resources (images, files, pages). */
    public interface RawHandler {
        void handle(Call call) throws IOException;
    }

    /** What a service sees of one HTTP exchange: the variant, the request headers, and the response headers it sets. */
    public static final class Call {
        public final String variant;
        public final HttpExchange exchange;

        Call(String variant, HttpExchange exchange) {
            this.variant = variant;
            this.exchange = exchange;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public void setHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        public String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null) {
                return null;
            }
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                String key = eq < 0 ? part : part.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : java.net.URLDecoder.decode(part.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        public void reply(int status, String contentType, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }
    }

    /** Thrown by a service to answer with an HTTP status instead of a reply (401 for a missing session). */
    public static final class HttpStatus extends RuntimeException {
        public final int status;

        public HttpStatus(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, RawHandler> rawHandlers = new HashMap<>();

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The stand-in with the service of every plugin that the app calls, each from its data file. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.register("authentication", backend.authentication).registerRaw("authentication", backend.authentication);
        backend.register("communication", new CommunicationService(backend.authentication));
        backend.register("transport", new TransportService());
        EventsService events = new EventsService(); backend.register("events", events).registerRaw("events", events);
        FoodService food = new FoodService(); backend.register("food", food).registerRaw("food", food);
        MoodleService moodle = new MoodleService(backend.authentication); backend.register("moodle", moodle).registerRaw("moodle", moodle);
        SurveyService survey = new SurveyService(backend.authentication); backend.register("survey", survey).registerRaw("survey", survey);
        CamiproService camipro = new CamiproService(backend.authentication); backend.register("camipro", camipro);
        DirectoryService directory = new DirectoryService(); backend.register("directory", directory).registerRaw("directory", directory);
        DashboardService dashboard = new DashboardService(backend.authentication, camipro); backend.register("dashboard", dashboard).registerRaw("dashboard", dashboard);
        backend.registerRaw("beacons", new BeaconsService());
        return backend;
    }

    /** The sign-in service, which the other services ask whether a request carries a session. */
    public final AuthenticationService authentication = new AuthenticationService();

    public synchronized Backend register(String pluginId, Service service) {
        services.put(pluginId, service);
        return this;
    }

    public synchronized Backend registerRaw(String pluginId, RawHandler handler) {
        rawHandlers.put(pluginId, handler);
        return this;
    }

    /** The server base URL that the app's setting points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] segments = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        if (segments.length < 1 || segments.length > 2) {
            notFound(exchange);
            return;
        }
        Call call = new Call(segments.length == 2 ? segments[0] : null, exchange);
        String target = segments[segments.length - 1];
        try {
            if (target.startsWith("raw-")) {
                RawHandler handler;
                synchronized (this) {
                    handler = rawHandlers.get(target.substring(4));
                }
                if (handler == null) {
                    notFound(exchange);
                } else {
                    handler.handle(call);
                }
                return;
            }
            Service service;
            synchronized (this) {
                service = services.get(target);
            }
            if (service == null || !"POST".equals(exchange.getRequestMethod())) {
                notFound(exchange);
                return;
            }
            call.reply(200, "application/x-thrift", answer(service, exchange.getRequestBody(), call));
        } catch (HttpStatus e) {
            call.reply(e.status, "text/plain", new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            call.reply(500, "text/plain", String.valueOf(e).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Reads the Thrift message with the binary protocol that the app writes, and writes the reply message. */
    private static byte[] answer(Service service, InputStream body, Call call) throws Exception {
        Buffer in = new Buffer();
        in.readFrom(body);
        Protocol reader = new BinaryProtocol(new BufferTransport(in));
        MessageMetadata message = reader.readMessageBegin();
        com.microsoft.thrifty.Struct result = service.call(message.name, reader, call);
        reader.readMessageEnd();

        Buffer out = new Buffer();
        Protocol writer = new BinaryProtocol(new BufferTransport(out));
        writer.writeMessageBegin(message.name, (byte) 2, message.seqId);
        writer.writeStructBegin("result");
        writer.writeFieldBegin("success", 0, (byte) 12);
        result.write(writer);
        writer.writeFieldEnd();
        writer.writeFieldStop();
        writer.writeStructEnd();
        writer.writeMessageEnd();
        return out.readByteArray();
    }

    /** The text of a service's data file, stubs/backend/data/{@code name}, that its state starts from. */
    public static String data(String name) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/backend/data", name)), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Reads an args struct whose field 1 is the request struct (null when the method takes none). */
    public static <T> T readRequest(Protocol args, com.microsoft.thrifty.Adapter<T, ?> adapter) throws IOException {
        T request = null;
        args.readStructBegin();
        while (true) {
            com.microsoft.thrifty.protocol.FieldMetadata field = args.readFieldBegin();
            if (field.typeId == com.microsoft.thrifty.TType.STOP) {
                break;
            }
            if (field.fieldId == 1 && field.typeId == com.microsoft.thrifty.TType.STRUCT) {
                request = adapter.read(args);
            } else {
                com.microsoft.thrifty.util.ProtocolUtil.skip(args, field.typeId);
            }
            args.readFieldEnd();
        }
        args.readStructEnd();
        return request;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
