/*
 * Turns the incoming data URI into a plugin id and redirect URL, asks the dashboard service for
 * the matching plugin URL, and opens that URL through the hosting activity while a loading view is
 * shown. onCreate parses the URI, or reopens app links straight away. onResume starts the request
 * when a plugin id was found. onPause drops the request's subscriptions so the next resume starts
 * it again. The progress bar comes from onCreateView and is bound in updateDisplay, so the view
 * must exist before a request starts.
 */
package org.valrivik.plugin.dashboard.android;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.platform.android.utils.ClientUriUtils;
import org.valrivik.platform.android.utils.ObjectUtils;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlRequest;
import org.valrivik.plugin.dashboard.thrift.DashboardPluginUrlResponse;
import org.valrivik.plugin.dashboard.thrift.DashboardServiceClient;

import rx.subscriptions.CompositeSubscription;

public class DashboardRedicrectUrlFragment extends ValriVikFragment {

    /**
     * Query parameter names read from a URI with the platform's own scheme.
     */
    private static final String PLUGIN_ID   = "pluginId";
    private static final String REDIRECT_URL = "redirectUrl";

    private String pluginId                                 = null;
    private String redirectUrl                              = null;
    private DashboardMainWorker worker                      = null;
    /**
     * Holds the data and working-state subscriptions of the current request, so clearing it
     * detaches both at once.
     */
    private CompositeSubscription subscriptions             = new CompositeSubscription();
    /**
     * Assigned in onCreateView and bound to the call's working state in updateDisplay.
     */
    private ProgressBar                                       progressBar             = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = ValriVikFragment.createOrGetWorker(this, DashboardMainWorker.class);

        // Null when there are no arguments or they carry no DATA_URI parcelable.
        final Uri uri = ObjectUtils.ifNotNull(
                this::getArguments,
                args -> CastUtils.getParcelable(args, "DATA_URI", Uri.class)
        );
        // A parameter missing from the query leaves its field null; a null pluginId later makes
        // onResume show the retry snackbar instead of sending a request.
        if (uri!=null && getString(R.string.pc_scheme).equals(uri.getScheme())) {
            if (uri.getQueryParameter(PLUGIN_ID)!=null) {
                pluginId = uri.getQueryParameter(PLUGIN_ID);
            }
            if (uri.getQueryParameter(REDIRECT_URL) != null) {
                redirectUrl = uri.getQueryParameter(REDIRECT_URL);
            }
        } else if (uri	!= null && GlobalContext.isApplink(uri)) {
            final String url = GlobalContext.applinkToPcScheme(uri);

            safeCallOnParent(ValriVikActivity.class, act -> {
                // In the home task all plugins are exited before the URL is opened and this
                // activity is kept; in any other task the activity finishes after opening it.
                if (act.isRunningInHomeTask()) {
                    act.openUrl(ClientUriUtils.createPlatformUri(act, null, null, "exitAllPlugins", null));
                    act.openUrl(url);
                } else {
                    act.openUrl(url);
                    act.finish();
                }
            });
        }
        else if (uri != null) {
            // Any other URI is treated as an app link whose redirect is the whole URI; onEmit
            // checks for this marker id.
            pluginId        = "AppLink";
            redirectUrl     = uri.toString();
        }
        // Close the activity when the user touches outside of it.
        safeCallOnParent(ValriVikActivity.class, act-> act.setFinishOnTouchOutside(true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the operation-in-progress layout as a loading view, without its cancel button.

        View v = inflater.inflate(R.layout.sdk_2_operation_in_progress, container, false);

        TextView tv = (TextView) v.findViewById(R.id.sdk_2_operation_name);
        View cancelButton = v.findViewById(R.id.sdk_2_operation_cancel);
        progressBar = (ProgressBar) v.findViewById(R.id.sdk_2_operation_progress);


        tv.setText(R.string.sdk_one_moment_please);
        cancelButton.setVisibility(View.INVISIBLE);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribes the request's observers while leaving the composite usable for the request
        // made on the next resume.
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pluginId!=null) {
            updateDisplay();
        } else {
            showErrorRetrySnackBar(null);
        }
    }

    private void updateDisplay() {
        // Clearing first keeps a retry from leaving two observers on the same result.
        subscriptions.clear();
        final DashboardPluginUrlRequest dashboardPluginUrlRequest = new DashboardPluginUrlRequest.Builder().pluginId(pluginId).redirectUrl(redirectUrl).build();

        ObservableThriftCall<DashboardPluginUrlResponse> call = worker.methodCall(DashboardServiceClient.GetPluginUrlCall.class, dashboardPluginUrlRequest);
        ValriVikFragment.RequestObserver observer = new RequestObserver<DashboardPluginUrlResponse>() {
            @Override
            public void onErrorRetry() {
                // A retry rebuilds and resends the whole request.
                updateDisplay();
            }

            @Override
            public void onEmit(final DashboardPluginUrlResponse pluginUrlResponse) {
                // An AppLink whose plugin URL is the redirect URL itself is handed to the OS via osOpenUrl.

                safeCallOnParent(ValriVikActivity.class, act -> {
                    // For example, with pluginId AppLink, redirect U and a returned pluginUrl
                    // equal to U, an osOpenUrl platform URI carrying url=U is opened; if the
                    // returned URL differs from U, it is opened as it is.
                    final String pluginUrl = (
                        pluginId.equals("AppLink") && pluginUrlResponse.pluginUrl.equals(redirectUrl)
                            ? ClientUriUtils.createPlatformUri(act, null, null, "osOpenUrl", Collections.singletonMap("url", (pluginUrlResponse).pluginUrl))
                            : (pluginUrlResponse).pluginUrl
                    );

                    safeCallOnParent(ValriVikActivity.class, intAct -> {
                        // Only an app link opened in the home task keeps this activity alive;
                        // every other case finishes it after opening.
                        if (pluginId.equals("AppLink") && intAct.isRunningInHomeTask()) {
                            intAct.openUrl(ClientUriUtils.createPlatformUri(intAct, null, null, "exitAllPlugins", null));
                            intAct.openUrl(pluginUrl);
                        } else {
                            intAct.openUrl(pluginUrl);
                            intAct.finish();
                        }
                    });
                });
            }

        };

        subscriptions.add(
                call.subscribeToData(observer)
        );

        // Binds the progress bar to the call's working-state changes.
        subscriptions.add(
                call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(progressBar))
        );
    }
}
