/*
 * Runs the biometric validation step. The Confirm button starts a background thread that renews
 * the session through a blocking Thrift call, and the outcome returns to the UI thread either as a
 * finish with RESULT_OK or as an error message. The disabled Confirm button is what keeps only one
 * renewal running at a time.
 */
package org.valrivik.plugin.authentication.android;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikWorker;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.platform.android.io.ThriftRequestInfo;
import org.valrivik.plugin.authentication.thrift.AuthStatusCode;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeRequest;
import org.valrivik.plugin.authentication.thrift.AuthenticationScopeResponse;
import org.valrivik.plugin.authentication.thrift.AuthenticationServiceClient;

import java.io.IOException;

import timber.log.Timber;

/**
 * Biometric validation asked by the server (scope BIOMETRIC_VALIDATION, which
 * GlobalContext.performSilentAuth cannot renew silently). Shows the server's reason; the Confirm
 * button is a device-side stand-in for the fingerprint prompt (under Robolectric there is no
 * biometric hardware): pressing it counts as a recognised fingerprint.
 *
 * Once confirmed, the session is renewed for the scope BIOMETRIC_VALIDATION from the refresh
 * token, and the screen finishes with RESULT_OK so that the screen that asked reloads with the
 * new session. A missing or invalid refresh token clears the tokens (the reload then asks for a login).
 * Back gives RESULT_CANCELED.
 */
public class BiometricAuthActivity extends ValriVikActivity {
    private TextView message;
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reason comes from the "reason" extra; without that extra the text stays empty.
        setContentView(R.layout.authentication_biometric);
        ((TextView) findViewById(R.id.authentication_reason)).setText(getIntent().getStringExtra("reason"));
        message = findViewById(R.id.authentication_message);
        confirm = findViewById(R.id.authentication_confirm);
        confirm.setOnClickListener(v -> {
            // The button is disabled first so that a second tap cannot start another renewal while
            // one runs. It is only enabled again on error, since success finishes the screen.
            confirm.setEnabled(false);
            message.setText(null);
            // The Thrift call blocks on the network, which Android does not allow on the main
            // thread.
            new Thread(this::validate).start();
        });
    }

    /** Renews the session for BIOMETRIC_VALIDATION (worker thread). */
    private void validate() {
        final GlobalContext globalContext = (GlobalContext) getApplicationContext();
        final String variant = getVariant();
        // The refresh token is read under the mapped auth variant, while new tokens are written
        // under the screen's own variant.
        final String authVariant = GlobalContext.AUTH_VARIANT_MAPPING.get(variant);
        final String refreshToken = globalContext.getRefreshToken(authVariant);
        if (refreshToken == null) {
            // Nothing to renew from: same as an invalid session.
            globalContext.setAuthTokens(variant, null, null);
            // View and activity work goes back to the main thread, since this method runs on the
            // worker thread.
            runOnUiThread(this::finishOk);
            return;
        }
        try {
            // The request info sends the call to the "authentication" plugin for the mapped
            // variant; the last lambda does nothing with the call it receives.
            AuthenticationScopeResponse response = ObservableThriftCall.executeThriftCall(
                    globalContext, new AuthenticationServiceClient.GetSessionForScopeCall(
                            new AuthenticationScopeRequest.Builder()
                                    .scope("BIOMETRIC_VALIDATION").refreshToken(refreshToken).build(),
                            ValriVikWorker.getDummyCallback()),
                    new ThriftRequestInfo() {
                        @Override
                        public String variant() {
                            return authVariant;
                        }

                        @Override
                        public String pluginId() {
                            return "authentication";
                        }
                    },
                    call -> { });
            // OK stores both new tokens. INVALID_SESSION clears them but still finishes with
            // RESULT_OK, so the reload asks for a login. Any other status becomes an IOException
            // and is handled like a network error below.
            if (response.statusCode == AuthStatusCode.OK) {
                globalContext.setAuthTokens(variant, response.sessionId, response.refreshToken);
            } else if (response.statusCode == AuthStatusCode.INVALID_SESSION) {
                globalContext.setAuthTokens(variant, null, null);
            } else {
                throw new IOException("Biometric validation failed: " + response.statusCode);
            }
            runOnUiThread(this::finishOk);
        } catch (IOException e) {
            Timber.w(e);
            // The screen stays open and Confirm is enabled again, so the user can retry.
            runOnUiThread(() -> {
                message.setText(R.string.authentication_error);
                confirm.setEnabled(true);
            });
        }
    }

    private void finishOk() {
        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
