package org.valrivik.backend;

import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.protocol.Protocol;

import org.valrivik.plugin.authentication.thrift.AuthStatusCode;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeRequest;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the backend's sign-in service (plugin id {@code authentication}), as a plain
 * stand-in:
 * <ul>
 * <li>raw {@code POST /[<variant>/]raw-authentication} with the form {@code username, password}:
 *   any non-empty user name and password is accepted and answered with a new session id and
 *   refresh token in the X-PC-UPDATE-SESSID / X-PC-UPDATE-REFRESH-TOKEN response headers; an
 *   empty one is refused with 403 and a message as the body (403, not 401, since the app answers
 *   a 401 with a silent authentication);</li>
 * <li>Thrift {@code getSessionForScope}: renews the tokens from a refresh token it issued
 *   (INVALID_SESSION for any other); the scope {@link #SECOND_FACTOR_SCOPE} needs a non-empty
 *   second factor (SECOND_FACTOR_REQUIRED until one is given);</li>
 * <li>{@link #requireSession}: what the other services call to check the session of a request,
 *   and the scope it was renewed for where a call needs one.</li>
 * </ul>
 * Register it as both: {@code backend.register("authentication", auth).registerRaw("authentication", auth)}.
 */
public class AuthenticationService implements Backend.Service, Backend.RawHandler {
    /** The scope that needs the second factor. */
    public static final String SECOND_FACTOR_SCOPE = "SECOND_FACTOR";

    /** User name per session id issued. */
    private final Map<String, String> sessions = new HashMap<>();
    /** The scope each session was renewed for. */
    private final Map<String, String> sessionScopes = new HashMap<>();
    /** User name per refresh token issued and not yet used. */
    private final Map<String, String> refreshTokens = new HashMap<>();

    /** The user whose session the request carries (X-PC-AUTH-PCSESSID); 401 when it is not one issued here. */
    public synchronized String requireSession(Backend.Call call) {
        String sessionId = call.header("X-PC-AUTH-PCSESSID");
        String user = sessionId == null ? null : sessions.get(sessionId);
        if (user == null) {
            throw new Backend.HttpStatus(401);
        }
        return user;
    }

    /**
     * The same, for a call that needs a session renewed for {@code scope}: without one, 401 with the
     * scope (X-PC-AUTH-SCOPE) and the reason to show (X-PC-AUTH-REASON, URL-encoded).
     */
    public synchronized String requireSession(Backend.Call call, String scope, String reason) {
        String user = requireSession(call);
        if (!scope.equals(sessionScopes.get(call.header("X-PC-AUTH-PCSESSID")))) {
            call.setHeader("X-PC-AUTH-SCOPE", scope);
            call.setHeader("X-PC-AUTH-REASON", java.net.URLEncoder.encode(reason, StandardCharsets.UTF_8).replace("+", "%20"));
            throw new Backend.HttpStatus(401);
        }
        return user;
    }

    /** The raw login. */
    @Override
    public void handle(Backend.Call call) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(call.exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = form.get("username");
        String password = form.get("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            call.reply(403, "text/plain; charset=utf-8",
                    "Please enter your user name and password.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] tokens = issue(user);
        call.setHeader("X-PC-UPDATE-SESSID", tokens[0]);
        call.setHeader("X-PC-UPDATE-REFRESH-TOKEN", tokens[1]);
        call.reply(200, "text/plain", new byte[0]);
    }

    @Override
    public Struct call(String method, Protocol args, Backend.Call call) throws Exception {
        if (!"getSessionForScope".equals(method)) {
            throw new Backend.HttpStatus(404);
        }
        AuthenticationScopeRequest request = Backend.readRequest(args, AuthenticationScopeRequest.ADAPTER);
        synchronized (this) {
            String user = refreshTokens.get(request.refreshToken);
            if (user == null) {
                return new AuthenticationScopeResponse.Builder().statusCode(AuthStatusCode.INVALID_SESSION).build();
            }
            if (SECOND_FACTOR_SCOPE.equals(request.scope) && (request.secondFactor == null || request.secondFactor.isEmpty())) {
                return new AuthenticationScopeResponse.Builder().statusCode(AuthStatusCode.SECOND_FACTOR_REQUIRED).build();
            }
            refreshTokens.remove(request.refreshToken);
            String[] tokens = issue(user);
            if (request.scope != null) {
                sessionScopes.put(tokens[0], request.scope);
            }
            return new AuthenticationScopeResponse.Builder()
                    .statusCode(AuthStatusCode.OK).sessionId(tokens[0]).refreshToken(tokens[1]).build();
        }
    }

    /** A new session id and refresh token for the user. */
    private synchronized String[] issue(String user) {
        String sessionId = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        refreshTokens.put(refreshToken, user);
        return new String[] {sessionId, refreshToken};
    }
}
