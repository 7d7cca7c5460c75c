/*
 * Activity that hosts SurveyMainFragment as its main fragment; how the URL is handled and what
 * headless means are up to ValriVikUriActivity.
 */
package org.valrivik.plugin.survey.android;

import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.core.ValriVikUriActivity;

/**
 * Shows SurveyMainFragment for the app URL {@code <pc_scheme>://survey.plugin.valrivik.org/[<variant>/]show?id=<formId>};
 * headless() returns false.
 */
public class SurveyMainActivity extends ValriVikUriActivity {
    @Override
    protected Class<? extends ValriVikFragment> mainFragment() {
        return SurveyMainFragment.class;
    }

    @Override
    protected boolean headless() {
        return false;
    }
}
