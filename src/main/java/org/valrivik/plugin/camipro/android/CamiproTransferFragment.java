/*
 * Lets the user enter a transfer amount on the shared amount screen, then opens a person picker to
 * choose the recipient. The source account id comes from the accountId query parameter of the
 * DATA_URI argument. Each resume fetches the account again through CamiproWorker. The amount form
 * stays hidden until a reply arrives; the reply fills in the balance and wires the button to start
 * TransferPersonPicker with the amount, the account and the directory settings. When the picker
 * returns RESULT_OK, the whole activity finishes.
 */
package org.valrivik.plugin.camipro.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.valrivik.platform.android.core.GenericAmountFragment;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.ui.ColorfulSwipeRefreshLayout;
import org.valrivik.platform.android.utils.CastUtils;
import org.valrivik.plugin.camipro.R;
import org.valrivik.plugin.camipro.thrift.CamiproAccountReply;
import org.valrivik.plugin.camipro.thrift.CamiproAccountRequest;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class CamiproTransferFragment extends GenericAmountFragment {

    private static final String PERSON_PICKER_REQUESTID_KEY = "PERSON_PICKER_REQUESTID";

    private ColorfulSwipeRefreshLayout pullRefreshLayout;
    private String accountId;
    /**
     * Obtained in onCreate through createOrGetWorker; updateDisplay uses it to build the account
     * call.
     */
    private CamiproWorker worker = null;
    /**
     * Holds the two subscriptions of the current account fetch; they are cleared before each new
     * fetch and on pause, so old observers stop receiving.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = CastUtils.getParcelable(getArguments(), "DATA_URI", Uri.class);
        // accountId stays null when the URI or its accountId parameter is missing, and the account
        // request is then built with a null id.
        if (uri != null && uri.getQueryParameter("accountId") != null) {
            accountId = uri.getQueryParameter("accountId");
        }


        worker = ValriVikFragment.createOrGetWorker(this, CamiproWorker.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        safeCallOnParent(ValriVikActivity.class, a -> a.setupResultHandler(
                PERSON_PICKER_REQUESTID_KEY, (resultCode, data, requestCode) -> {
                    // Only a completed pick ends the transfer screen; a cancelled picker leaves
                    // the user on the amount form.
                    if (resultCode == Activity.RESULT_OK)
                        a.finish();
                }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        safeCallOnParent(ValriVikActivity.class,
                a -> a.getSupportActionBar().setTitle(R.string.camipro_send));

        // The amount form stays hidden until onEmit makes it visible, which is also when the
        // button gets its listener and the reply data.
        v.setVisibility(View.GONE);

        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(v);
        // The layout only shows the loading state driven by the call's working-state glue; swipe
        // to refresh is disabled.
        pullRefreshLayout.setEnabled(false);
        return pullRefreshLayout;
    }

    private void updateDisplay() {
        // Clearing first avoids a second set of observers when this runs again from onResume or
        // onErrorRetry.
        subscriptions.clear();

        CamiproAccountRequest camiproAccountRequest = new CamiproAccountRequest.Builder().accountId(accountId).build();

        ObservableThriftCall<CamiproAccountReply> camiproCall = worker.methodCall(CamiproServiceClient.GetCamiproAccountCall.class, camiproAccountRequest);
        RequestObserver<CamiproAccountReply> camiproObserver =
                new RequestObserver<CamiproAccountReply>() {
                    @Override
                    public void onErrorRetry() {
                        // A retry repeats the whole fetch, including clearing and resubscribing.
                        updateDisplay();
                    }

                    @Override
                    public void onEmit(CamiproAccountReply reply) {
                        Timber.v("resp: %s", reply);
                        // Child 0 is the superclass view that onCreateView added to the refresh
                        // layout.
                        pullRefreshLayout.getChildAt(0).setVisibility(View.VISIBLE);
                        button.setOnClickListener(v -> safeCallOnParent(ValriVikActivity.class, a -> {
                            double amount = getAmount(fieldValue.getText());
                            trackEvent("ChooseRecipient", formatter.format(amount));
                            final Bundle extras = new Bundle();
                            // The amount is stored as text, e.g. 12.5 becomes "12.5". The keys
                            // TRANSFER_AMOUNT, ACCOUNT_ID and ARG_SEARCH_DIRECTORY_VARIANT are the
                            // same strings the confirmation fragment reads as arguments.
                            extras.putString("TRANSFER_AMOUNT", amount + "");
                            extras.putString("ACCOUNT_ID", accountId);
                            extras.putString("ARG_SEARCH_DIRECTORY_ID", reply.transferRecipientSearchDirectoryId);
                            extras.putString("ARG_SEARCH_DIRECTORY_VARIANT", reply.transferRecipientSearchDirectoryVariant);

                            a.startGenericActivityForResult(
                                    TransferPersonPicker.class,
                                    extras,
                                    true,
                                    false,
                                    PERSON_PICKER_REQUESTID_KEY
                            );
                        }));
                        button.setText(getString(R.string.camipro_transfer_destination));
                        infoText.setText(getString(R.string.camipro_transfer_infos, formatter.format(reply.balance), getString(R.string.sdk_currency)));
                    }
                };


        camiproCall.invalidateCache();
        subscriptions.add(camiproCall.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(camiproCall.subscribeToData(camiproObserver));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and drops the subscriptions; onResume later starts a new fetch.
        pullRefreshLayout.setRefreshing(false);
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/camipro/transfer";
    }
}
