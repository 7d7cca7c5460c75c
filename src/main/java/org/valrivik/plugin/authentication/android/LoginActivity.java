/*
 * Signs in with a user name and password. The click handler disables the button and posts a form
 * through the shared OkHttp client. The answer is handled in callbacks that run off the main
 * thread, and each view change is sent back with runOnUiThread. The variant's stored user name
 * fills the field at start and is saved again only after a successful answer.
 */
package org.valrivik.plugin.authentication.android;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.io.RawRequestInfo;
import org.valrivik.platform.android.io.ValriVikHttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Interactive sign-in: posts the user name and password to the raw authentication endpoint of
 * the variant. On success the server answers with the X-PC-UPDATE-SESSID and
 * X-PC-UPDATE-REFRESH-TOKEN headers, which the shared client turns into
 * GlobalContext.interactiveAuthFinished, and the screen finishes with RESULT_OK so that the screen
 * that asked reloads. A refusal shows the text of the response body. Back gives RESULT_CANCELED.
 */
public class LoginActivity extends ValriVikActivity {
    private EditText username;
    private EditText password;
    private Button signIn;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authentication_login);
        username = findViewById(R.id.authentication_username);
        password = findViewById(R.id.authentication_password);
        signIn = findViewById(R.id.authentication_sign_in);
        message = findViewById(R.id.authentication_message);

        // Fills in the last user name saved for this screen's variant.
        username.setText(((GlobalContext) getApplicationContext()).getUsername(getVariant()));
        signIn.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        final GlobalContext globalContext = (GlobalContext) getApplicationContext();
        final String variant = getVariant();
        // The name is read at click time, so edits made during the request do not change the name
        // saved on success.
        final String user = username.getText().toString();
        // The button stays disabled until the request ends, so repeated taps cannot send several
        // posts.
        signIn.setEnabled(false);
        message.setText(null);

        // The tag carries the plugin id "authentication" and this screen's variant; its lambda
        // does nothing with the call it receives.
        Request request = new Request.Builder()
                .url(ValriVikHttpClient.DUMMY_URL)
                .post(new FormBody.Builder()
                        .add("username", user)
                        .add("password", password.getText().toString())
                        .build())
                .tag(RawRequestInfo.of("authentication", variant, call -> { }))
                .build();

        ValriVikHttpClient.get(globalContext).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Network errors show a generic message instead of details, and the button is
                // enabled again for another try.
                Timber.w(e);
                runOnUiThread(() -> {
                    message.setText(R.string.authentication_error);
                    signIn.setEnabled(true);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                final boolean success = response.isSuccessful();
                // The body is read here, off the main thread, because string() reads from the
                // network, and it has to be read before close.
                final String body = response.body() == null ? "" : response.body().string();
                response.close();
                runOnUiThread(() -> {
                    if (success) {
                        // The tokens were already stored from the response headers.
                        globalContext.setUsername(variant, user);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // A refusal's body is shown as it is, so an empty body leaves the message
                        // blank.
                        message.setText(body);
                        signIn.setEnabled(true);
                    }
                });
            }
        });
    }
}
