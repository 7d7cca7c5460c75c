/*
 * Builds a trip search request from the from and to query parameters of the URI passed under
 * DATA_URI. It runs that request through the shared TransportWorker each time the screen resumes
 * and shows a progress bar while the call works. A non-empty result replaces this fragment with
 * TransportTripsFragment, an empty one writes a message naming both stations, and an error retry
 * starts the call again. Subscriptions live only between onResume and onPause.
 */
package org.valrivik.plugin.transport.android;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.plugin.transport.R;
import org.valrivik.plugin.transport.thrift.TransportServiceClient;
import org.valrivik.plugin.transport.thrift.TransportTripSearchRequest;
import org.valrivik.plugin.transport.thrift.TransportTripSearchResponse;

import rx.subscriptions.CompositeSubscription;

/**
 * Gets the trips between the stations named by the URL ({@code ?from=<station>&to=<station>})
 * and hands them to TransportTripsFragment, which takes this fragment's place; with no trips it
 * says so itself.
 */
public class TransportTripSearchFragment extends ValriVikFragment {

    /**
     * Holds both subscriptions of the current call so that one clear() drops them together.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private TransportWorker worker;
    private TransportTripSearchRequest request;

    private ProgressBar progressBar;
    private TextView message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched through createOrGetWorker; its methodCall below runs the GetTripsCall for the
        // request.
        worker = createOrGetWorker(this, TransportWorker.class);

        // getQueryParameter returns null for a missing parameter, so a URI without from or to
        // passes null to the builder.
        final Uri uri = CastUtils.getParcelable(getArguments(), "DATA_URI", Uri.class);
        request = new TransportTripSearchRequest.Builder()
                .from(uri.getQueryParameter("from"))
                .to(uri.getQueryParameter("to"))
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        safeCallOnParent(ValriVikActivity.class, p -> p.getSupportActionBar().setTitle(R.string.transport_trips));
        View v = inflater.inflate(R.layout.transport_2_trip_search, container, false);
        progressBar = v.findViewById(R.id.transport_2_search_progress);
        message = v.findViewById(R.id.transport_2_search_message);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the subscriptions here stops replies from touching views after the pause;
        // onResume subscribes again.
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/transport/search";
    }

    private void updateDisplay() {
        // Clearing first keeps a retry from leaving the earlier subscriptions attached.
        subscriptions.clear();
        ObservableThriftCall<TransportTripSearchResponse> call = worker.methodCall(TransportServiceClient.GetTripsCall.class, request);
        subscriptions.add(call.subscribeToData(new RequestObserver<TransportTripSearchResponse>() {
            @Override
            public void onEmit(TransportTripSearchResponse reply) {
                if (reply.trips.isEmpty()) {
                    message.setText(getString(R.string.transport_no_trips, request.from, request.to));
                    return;
                }
                Bundle args = new Bundle();
                // Copied into an ArrayList because putParcelableArrayList only takes that type.
                args.putParcelableArrayList("TRIPS_AGRS_KEY", new ArrayList<>(reply.trips));
                TransportTripsFragment trips = new TransportTripsFragment();
                trips.setArguments(args);
                // Replaces whatever sits in this fragment's container id, so the trips list takes
                // its place in the same slot.
                getParentFragmentManager().beginTransaction().replace(getId(), trips).commit();
            }

            @Override
            public void onErrorRetry() {
                updateDisplay();
            }
        }));
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(progressBar)));
    }
}
