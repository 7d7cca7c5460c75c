/*
 * Recharge screen built on GenericAmountFragment. It loads the camipro account's balance, then
 * lets the user send the entered amount as a recharge. onCreate reads the account id from the
 * DATA_URI argument. Each onResume reloads the account with its cache invalidated, and the reply
 * reveals the hidden form, stores the balance and wires the button. The button sends
 * RechargeCamiproAccountCall through the parent activity under RECHARGE_REQUESTID. The handler
 * registered in onActivityCreated for that id opens any redirect URL and finishes the activity.
 */
package org.valrivik.plugin.camipro.android;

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
import org.valrivik.plugin.camipro.thrift.CamiproRechargeReply;
import org.valrivik.plugin.camipro.thrift.CamiproRechargeRequest;
import org.valrivik.plugin.camipro.thrift.CamiproServiceClient;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class CamiproRechargeFragment extends GenericAmountFragment {
    private static final String RECHARGE_REQUESTID_KEY = "RECHARGE_REQUESTID";

    /**
     * Taken from the accountId query parameter of the DATA_URI argument. It stays null when that
     * parameter is absent, and is passed unchanged into both the account request and the recharge
     * request.
     */
    private String accountId;
    /**
     * Set from each account reply; getStatusText adds the entered amount to it.
     */
    private double cardBalance;
    
    private CamiproWorker worker = null;
    private ColorfulSwipeRefreshLayout pullRefreshLayout;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = CastUtils.getParcelable(getArguments(), "DATA_URI", Uri.class);
        if (data != null && data.getQueryParameter("accountId") != null) {
            accountId = data.getQueryParameter("accountId");
        }
        worker = createOrGetWorker(this, CamiproWorker.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Whether or not the reply carries a redirect URL, the activity is finished after a
        // recharge reply.
        safeCallOnParent(ValriVikActivity.class, activity -> activity.setupGenericCallHandler(RECHARGE_REQUESTID_KEY, new GenericCallHandler<CamiproRechargeReply>() {
            @Override
            public void onResponse(Bundle requestBundle, CamiproRechargeReply resp) {
                if (resp.redirectUrl != null) {
                    activity.openUrl(resp.redirectUrl);
                }
                activity.finish();
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Change the content of the Activity's toolbar
        safeCallOnParent(ValriVikActivity.class,
                activity -> activity.getSupportActionBar().setTitle(R.string.camipro_recharge));
        
        // Apply our pull to refresh design
        v.setVisibility(View.GONE); // Hide the UI until the refresh is done.
        // The wrapper serves as the loading indicator. Its child 0 is the superclass view v, which
        // onEmit makes visible.
        pullRefreshLayout = new ColorfulSwipeRefreshLayout(getContext());
        pullRefreshLayout.addView(v);
        // Disabled so the user cannot pull, while the working-state glue in updateDisplay still
        // drives the spinner.
        pullRefreshLayout.setEnabled(false);

        return pullRefreshLayout;
    }

    @Override
    public String getStatusText(double amount) {
        // Shows the balance after recharge. For example, a cardBalance of 20.0 and an amount of
        // 10.0 format as 30.0.
        return getString(R.string.camipro_recharge_status, formatter.format(cardBalance + amount), getString(R.string.sdk_currency));
    }

    private void updateDisplay() {
        subscriptions.clear();
        // Built with whatever accountId onCreate found, which may be null.
        CamiproAccountRequest req = new CamiproAccountRequest.Builder().accountId(accountId).build();
        ObservableThriftCall<CamiproAccountReply> call =
                worker.methodCall(CamiproServiceClient.GetCamiproAccountCall.class, req);

        RequestObserver<CamiproAccountReply> observer = new RequestObserver<CamiproAccountReply>() {
            @Override
            public void onErrorRetry() {
                updateDisplay();
            }

            @Override
            public void onEmit(CamiproAccountReply resp) {
                Timber.v("resp: %s", resp);

                // The first reply reveals the form that onCreateView hid.
                pullRefreshLayout.getChildAt(0).setVisibility(View.VISIBLE);

                cardBalance = resp.balance;

                // The listener is only installed once a balance has arrived. The amount is read
                // from the field at click time, not when the reply arrives.
                button.setOnClickListener(v -> {
                    final double amount = getAmount(fieldValue.getText());
                    trackEvent("Recharge", formatter.format(amount));
                    final CamiproRechargeRequest rechargeReq = new CamiproRechargeRequest.Builder()
                            .accountId(accountId)
                            .amount(amount)
                            .build();

                    Bundle uiExtras = new Bundle();
                    // PREVENT_CANCEL is sent as a UI extra with the recharge request.
                    uiExtras.putBoolean("PREVENT_CANCEL", true);

                    safeCallOnParent(ValriVikActivity.class, activity -> activity.performGenericCall(
                            CamiproWorker.class,
                            CamiproServiceClient.RechargeCamiproAccountCall.class,
                            rechargeReq,
                            RECHARGE_REQUESTID_KEY,
                            uiExtras));
                });
                button.setText(getString(R.string.camipro_recharge));

                // The info text shows the current balance alone. The entered amount appears only
                // through getStatusText.
                infoText.setText(getString(R.string.camipro_recharge_infos, formatter.format(cardBalance), getString(R.string.sdk_currency)));
            }
        };

        // Always invalidated, so every resume or retry queries the balance again.
        call.invalidateCache();
        subscriptions.add(call.subscribeToWorkingStateChange(ObservableThriftCall.getGlueFor(pullRefreshLayout)));
        subscriptions.add(call.subscribeToData(observer));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and drops the account subscriptions. onResume reloads the account.
        pullRefreshLayout.setRefreshing(false);
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/camipro/recharge";
    }
}
