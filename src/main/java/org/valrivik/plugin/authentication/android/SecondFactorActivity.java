/*
 * Collects the second factor code, hands it to GlobalContext under this screen's variant, then
 * closes.
 */
package org.valrivik.plugin.authentication.android;

import android.os.Bundle;
import android.widget.EditText;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;

/**
 * Asks the second factor code. It is kept in GlobalContext and sent by the next silent
 * authentication, which the screen that asked starts again when it reloads after RESULT_OK.
 * Back gives RESULT_CANCELED.
 */
public class SecondFactorActivity extends ValriVikActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authentication_second_factor);
        final EditText code = findViewById(R.id.authentication_code);
        // The code is stored as typed, even when empty, and nothing checks it here; a wrong code
        // only shows up at the next authentication.
        findViewById(R.id.authentication_confirm).setOnClickListener(v -> {
            ((GlobalContext) getApplicationContext()).setSecondFactor(getVariant(), code.getText().toString());
            setResult(RESULT_OK);
            finish();
        });
    }
}
