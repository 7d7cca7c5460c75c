/*
 * Creates and keeps one OkHttpClient whose interceptor rewrites requests tagged with
 * ThriftRequestInfo or RawRequestInfo onto the configured server base URL and adds the common
 * headers from attachExtraHeaders. After every tagged response, processServerHeaders applies the
 * server's directive headers to GlobalContext and to a ServerHeaderCapturer. Thrift calls fail at
 * once with AuthenticationError on an auth failure. Raw calls first retry after a silent
 * authentication. get must run before overrideRawUrl is used on its own, because that method reads
 * the context stored by create.
 */
package org.valrivik.platform.android.io;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Function;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.valrivik.platform.android.auth.ServerHeaderCapturer;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.errors.AuthenticationError;
import org.valrivik.platform.android.errors.LegitimateError;
import org.valrivik.platform.android.tracker.FirebaseAnalyticsTracker;
import org.valrivik.platform.android.tuple.GenericBanner;
import org.valrivik.platform.android.utils.CollectionUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.threeten.bp.ZoneId;

import timber.log.Timber;

public class ValriVikHttpClient {

    /**
     * This is assigned only in create and read by the interceptor and overrideRawUrl.
     */
    private static GlobalContext globalContext;

    /**
     * These three hooks are public and replaceable. The interceptor and the header methods read
     * them on each call, so replacing one changes how auth failures are detected, how the session
     * is sent and where the scope is read from.
     */
    public static Function<Response, Boolean> AUTH_ERROR_CHECKER = res -> res.code() == 401;
    public static BiConsumer<Request.Builder, String> AUTH_SESSION_ATTACHER = (reqBuilder, sessionId) -> reqBuilder.header("X-PC-AUTH-PCSESSID", sessionId);
    public static Function<Response, String> SCOPE_HEADER_EXTRACTOR = res -> res.header("X-PC-AUTH-SCOPE");

    /** Dummy url */
    public static final HttpUrl DUMMY_URL = new HttpUrl.Builder().scheme("https").host("valrivik.org").build();
    private static final Gson GSON = new Gson();

    private static OkHttpClient client = null;
    /**
     * The GlobalContext passed on the first call is kept; later calls ignore their argument and
     * return the same client.
     */
    public synchronized static OkHttpClient get(GlobalContext globalContext) {
        if (client == null) {
            client = ValriVikHttpClient.create(globalContext);
        }
        return client;
    }

    // Use singletonness of OkHttpClient to remember the context
    private static OkHttpClient create(GlobalContext context) {
        globalContext = context;

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Requests with neither tag skip both branches and are sent unchanged.
                    ThriftRequestInfo thriftInfo = request.tag() != null && request.tag() instanceof ThriftRequestInfo ? (ThriftRequestInfo) request.tag() : null;
                    RawRequestInfo rawInfo = request.tag() != null && request.tag() instanceof RawRequestInfo ? (RawRequestInfo) request.tag() : null;

                    if (thriftInfo != null) {
                        // The caller's URL is dropped completely. The new one is the base URL plus
                        // an optional variant segment plus the plugin id, for example
                        // base/v1/news.
                        HttpUrl.Builder urlBuilder = HttpUrl.parse(globalContext.getModel().getServerBaseUrl()).newBuilder();
                        if (thriftInfo.variant() != null) {
                            urlBuilder.addPathSegment(thriftInfo.variant());
                        }
                        urlBuilder.addPathSegment(thriftInfo.pluginId());
                        // Extra headers
                        request = ValriVikHttpClient.attachExtraHeaders(globalContext, request.newBuilder(), thriftInfo.variant())
                                .url(urlBuilder.build())
                                .build();
                        Response ret = chain.proceed(request);
                        // Server headers are applied before the auth check, so a session update or
                        // a LegitimateError from a 401 response still takes effect.
                        processServerHeaders(globalContext, thriftInfo.variant(), ret, thriftInfo.serverHeaderCapturer());
                        // Thrift requests never retry; a 401 closes the response and throws.
                        if (AUTH_ERROR_CHECKER.apply(ret)) {
                            ret.close();
                            throw new AuthenticationError();
                        }
                        return ret;
                    } else if (rawInfo != null) {
                        // Unlike thrift, the raw path gets a "raw-" prefix and keeps the caller's
                        // query parameters.
                        HttpUrl newUrl = overrideRawUrl(request.url(), rawInfo.pluginId(), rawInfo.variant());
                        boolean needed = false;
                        Response res = null;
                        // The counter drops to 9 before the first send and the loop ends at 0.
                        // That allows at most ten sends in total, with up to nine silent
                        // authentications between them.
                        int maxAttempts = 10;
                        // To retrieve headers even in case of auth requested
                        ServerHeaderCapturer captureHeaders = new ServerHeaderCapturer();
                        // Loop to redo the request after a silent authentication
                        do {
                            maxAttempts--;
                            // needed is false on the first pass, so silent auth runs only before a
                            // retry. The failed response is closed first so its connection is
                            // released.
                            if (needed) {
                                // Close previous errored response
                                res.close();
                                // Headers are rebuilt after this call, so the retry picks up the
                                // session id that silent auth stored for this variant.
                                globalContext.performSilentAuth(rawInfo.variant(), rawInfo.callPreprocessor(), captureHeaders);
                            }
                            // Attach the extra headers, including the session
                            request = ValriVikHttpClient.attachExtraHeaders(globalContext, request.newBuilder(), rawInfo.variant())
                                    .url(newUrl)
                                    .build();
                            res = chain.proceed(request);
                            processServerHeaders(globalContext, rawInfo.variant(), res, captureHeaders);
                            // A response counts as an auth failure if it matches either the global
                            // 401 hook or the request's own check.
                            needed = AUTH_ERROR_CHECKER.apply(res) || rawInfo.checkAuthError(res);
                            // Retry if needed
                        } while (needed && maxAttempts > 0);
                        // Only reached when the last allowed attempt still failed authentication.
                        if (needed) {
                            // Authentication required although we did authenticate
                            res.close();
                            throw new AuthenticationError();
                        }
                        return res;
                    }

                    return chain.proceed(request);
                })
                // Don't follow redirects
                .followRedirects(false)
                .followSslRedirects(false);
        // Redirects are turned off above, so 3xx responses reach the caller as they are.
        // Connecting has 5 seconds and each read has 15 seconds.
        builder.connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS);

        return builder.build();
    }

    /**
     * Only the query of baseUrl is used. For example, "?city=a&city=b" with a null variant gives
     * base/raw-weather?city=a&city=b, keeping repeated values in order.
     */
    public static HttpUrl overrideRawUrl(HttpUrl baseUrl, String pluginId, String variantId) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(globalContext.getModel().getServerBaseUrl()).newBuilder();
        if (variantId != null) {
            urlBuilder.addPathSegment(variantId);
        }
        urlBuilder.addPathSegment("raw-"+pluginId);
        for (String qp : baseUrl.queryParameterNames()) {
            for (String qpValue : baseUrl.queryParameterValues(qp)) {
                // Preserve query parameters
                urlBuilder.addQueryParameter(qp, qpValue);
            }
        }
        return urlBuilder.build();
    }

    /** Fills extra headers and items that are common to all requests. Mainly global things (not depending on the specific plugin or scope) */
    public static Request.Builder attachExtraHeaders(GlobalContext globalContext, Request.Builder ret, String variantId) {
        // Weird fields
        String pushNotifToken = globalContext.getPushNotifToken();
        if (pushNotifToken != null) {
            // header replaces any earlier value of the same name, so rebuilding the request in the
            // retry loop does not add duplicates. Line breaks are stripped because a header value
            // cannot contain them.
            ret.header("X-PC-PUSHNOTIF-TOKEN", stripNewLines(pushNotifToken));
        }
        Set<String> eventTicket = globalContext.getEventTickets();
        if (eventTicket != null) {
            // All tickets are sent as one comma-joined value, in the set's iteration order.
            ret.header("X-PC-EVENTS-TICKETS", stripNewLines(TextUtils.join(",", eventTicket)));
        }
        // This model flag is switched by the X-PC-REQUIRE-LOCATION response header in
        // processServerHeaders.
        if (globalContext.getModel().getLocationSending()) {
            Location location = globalContext.getLastKnownLocation();
            if (location != null) {
                try {
                    JSONObject locationJson = new JSONObject();
                    locationJson.put("latitude", location.getLatitude());
                    locationJson.put("longitude", location.getLongitude());
                    // Sent as a JSON object with latitude and longitude keys; it is skipped when
                    // no location is known yet.
                    ret.header("X-PC-LOCATION", locationJson.toString());
                } catch (JSONException e) {
                    Timber.e(e, "Problem with JSON location");
                }
            }
        }

        // Boring fields
        ret.header("X-PC-NOTIF-AUTHORIZED", GlobalContext.areNotificationsEnabled(globalContext)? "1" : "0");
        ret.header("X-PC-DEVICE-ID", globalContext.getAndroidId());
        ret.header("X-PC-PUSHNOTIF-OS", "ANDROID");
        ret.header("X-PC-APP-VERSION", globalContext.getAppVersion());
        ret.header("X-PC-OS-VERSION", Build.VERSION.RELEASE);
        ret.header("X-PC-LANG-CODE", globalContext.getCurrentLocale().getLanguage());
        ret.header("X-PC-APP-IDENTIFIER", globalContext.getPackageName());
        ret.header("X-PC-TIMEZONE", ZoneId.systemDefault().getId());
        // Concatenating with an empty string turns the mode value into its text form.
        ret.header("X-PC-COLOR-BLIND-MODE", globalContext.getModel().getColorBlindMode() + "");
        ret.header("X-PC-DARK-MODE", globalContext.isDark()? "1" : "0");
        ret.header("X-PC-SERVER-BASE-URL", globalContext.getModel().getServerBaseUrl());

        DisplayMetrics displayMetrics = globalContext.getSystemDisplayMetrics();
        if (displayMetrics != null) {
            // The density is sent as a decimal, for example "2.75"; the header is left out when no
            // metrics are available.
            ret.header("X-PC-PIXEL-POINT-RATIO", displayMetrics.density + "");
        }

        // Attach the session ID
        String sessionId = globalContext.getSessionId(variantId);
        // The session is looked up per variant and attached through the replaceable
        // AUTH_SESSION_ATTACHER hook.
        if (sessionId != null) {
            AUTH_SESSION_ATTACHER.accept(ret, stripNewLines(sessionId));
        }

        String debugHeader = globalContext.getModel().getDebugHeader();
        if (debugHeader != null) {
            ret.header("X-PC-DEBUG-MODE", debugHeader);
        }

        return ret;
    }

    /**
     * Applies directive headers from a server response, skipping any that are absent. It throws
     * LegitimateError last, after every other header has been applied, closing the response.
     */
    public static void processServerHeaders(GlobalContext globalContext, String scope, Response res, ServerHeaderCapturer captureHeaders) {
        // Authentication things
        String authReasonEncoded = res.header("X-PC-AUTH-REASON");
        String authReason = StringUtils.decodeHeader(authReasonEncoded);
        // Reason and scope are passed to the capturer on every response, null included.
        captureHeaders.setAuthReason(authReason);
        captureHeaders.setAuthScope(SCOPE_HEADER_EXTRACTOR.apply(res));
        String setSessIdAligned = res.header("X-PC-UPDATE-SESSID");
        String setRefreshAligned = res.header("X-PC-UPDATE-REFRESH-TOKEN");
        // With both headers, an interactive login is completed; with only a session id, the
        // session is updated; a refresh token alone is ignored.
        if (setSessIdAligned != null && setRefreshAligned != null) {
            globalContext.interactiveAuthFinished(scope, setSessIdAligned, setRefreshAligned);
        } else if (setSessIdAligned != null) {
            globalContext.updateSessionId(scope, setSessIdAligned);
        }

        // Location
        String requireLocation = res.header("X-PC-REQUIRE-LOCATION");
        if (requireLocation != null) {
            // A missing header leaves the setting unchanged; any value other than "1" turns
            // location sending off.
            globalContext.getModel().setLocationSending("1".equals(requireLocation));
        }

        // GA user properties
        String userPropertiesEncoded = res.header("X-PC-GA-SET-USER-PROPERTIES");
        String userProperties = StringUtils.decodeHeader(userPropertiesEncoded);
        if (userProperties != null) {
            try {
                JSONObject userPropertiesJson = new JSONObject(userProperties);
                Iterator<String> iter = userPropertiesJson.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Each JSON key becomes one analytics user property. Malformed JSON is logged
                    // and the remaining headers are still processed.
                    FirebaseAnalyticsTracker.getInstance().userProperty(key, userPropertiesJson.getString(key));
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        String genericBannerEncoded = res.header("X-PC-GENERIC-BANNER");
        String genericBanner = StringUtils.decodeHeader(genericBannerEncoded);
        if (genericBanner != null) {
            // The banner JSON is parsed with Gson into the capturer, so the code that made the
            // request can read it.
            captureHeaders.setGenericBanner(GSON.fromJson(genericBanner, GenericBanner.class));
        }

        String keepScreenOnEncoded = res.header("X-PC-KEEP-SCREEN-ON");
        String keepScreenOn = StringUtils.decodeHeader(keepScreenOnEncoded);
        if (keepScreenOn != null) {
            captureHeaders.setKeepScreenOn("1".equals(keepScreenOn));
        }

        String overrideBrightnessEncoded = res.header("X-PC-OVERRIDE-BRIGHTNESS");
        String overrideBrightness = StringUtils.decodeHeader(overrideBrightnessEncoded);
        if (overrideBrightness != null) {
            // The value is parsed as a float, for example "0.8".
            captureHeaders.setOverrideBrightness(Float.parseFloat(overrideBrightness));
        }

        String openUrlEncoded = res.header("X-PC-OPEN-URL");
        String openUrl = StringUtils.decodeHeader(openUrlEncoded);
        if (openUrl != null) {
            globalContext.openUrl(globalContext, openUrl);
        }

        String eventsTicketToAddEncoded = res.header("X-PC-ADD-EVENTS-TICKET");
        String eventsTicketToAdd =  StringUtils.decodeHeader(eventsTicketToAddEncoded);
        String eventsTicketToRemoveEncoded = res.header("X-PC-REMOVE-EVENTS-TICKET");
        String eventsTicketToRemove =  StringUtils.decodeHeader(eventsTicketToRemoveEncoded);

        // If both headers are present, the add runs first, so a ticket named in both ends up
        // removed. The result goes through CollectionUtils.treatEmptyAsNull before it is stored.
        if (!(eventsTicketToAdd == null && eventsTicketToRemove == null)){
            Set<String> currentEventsTicket = globalContext.getEventTickets();
            if (currentEventsTicket == null) {
                currentEventsTicket = new HashSet<>();
            }
            if (eventsTicketToAdd != null) {
                currentEventsTicket.add(eventsTicketToAdd);
            }
            if (eventsTicketToRemove != null){
                currentEventsTicket.remove(eventsTicketToRemove);
            }
            globalContext.setEventTickets(CollectionUtils.treatEmptyAsNull(currentEventsTicket));
        }

        String legitimateErrorEncoded = res.header("X-PC-LEGITIMATE-ERROR");
        String legitimateError =  StringUtils.decodeHeader(legitimateErrorEncoded);
        if (legitimateError != null) {
            // The button header is optional and becomes null when absent. The response is closed
            // here because the caller never receives it.
            String buttonJson = StringUtils.decodeHeader(res.header("X-PC-LEGITIMATE-ERROR-BUTTON"));
            res.close();
            throw new LegitimateError(legitimateError, buttonJson != null? GSON.fromJson(buttonJson, LegitimateError.LegitimateErrorButton.class) : null);
        }
    }

    private static String stripNewLines(String s) {
        // Removes both kinds of line break, so "ab\r\nc" becomes "abc"; null passes through as
        // null.
        return s == null? null : s.replace("\n", "").replace("\r", "");
    }

}
