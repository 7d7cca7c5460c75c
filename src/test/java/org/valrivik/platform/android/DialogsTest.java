/*
 * Opens DialogUtils2's dialogs on the home screen and answers them by tapping their visible texts:
 * a single-choice list, a toggle popup, a text input and a confirmation. Each dialog reports back
 * through a callback that stores into a Holder or a list, and the assertions read those after the
 * tap. Every dialog is shown, then the UI is idled so its rows exist before they are looked up by
 * text.
 */
package org.valrivik.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.valrivik.platform.android.ui.BooleanSettingHolder;
import org.valrivik.platform.android.utils.DialogUtils2;
import org.valrivik.platform.android.utils.Holder;
import org.valrivik.test.AppDriver;
import org.valrivik.test.AppTestRunner;

/** Job: the list framework shows the rows of DialogUtils2's dialogs, and the dialogs answer. */
@RunWith(AppTestRunner.class)
public class DialogsTest {
    @Test
    public void singleChoiceListsTheNamesAndAnswersTheTappedOne() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            Activity home = driver.home();
            Holder<String> chosen = new Holder<>();
            // The value list and the label list are paired by index, so tapping the label at index
            // 1 answers the value at index 1; "en" is the current choice.
            DialogUtils2.showSingleChoiceDialogNS(home, "Language", "Pick one", "en", c -> chosen.value = c,
                    Arrays.asList("en", "fr"), Arrays.asList("English", "Français"));
            AppDriver.idle(100);
            assertTrue(driver.texts().containsAll(Arrays.asList("Language", "Pick one", "English", "Français")));
            // A tap on the second label must answer its paired value, not the label, which is why
            // the callback receives "fr".
            driver.click("Français");
            assertEquals("fr", chosen.value);
        }
    }

    @Test
    public void togglesInputAndConfirmAnswerTheUser() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            Activity home = driver.home();
            List<Boolean> answers = new ArrayList<>();
            DialogUtils2.showTogglePopup(home, b -> b.setTitle("Notifications"), Arrays.asList("News"),
                    name -> new BooleanSettingHolder(name, false, answers::add));
            AppDriver.idle(100);
            driver.click("News");
            assertEquals(Arrays.asList(true), answers);

            Holder<String> typed = new Holder<>();
            DialogUtils2.showInputDialog(home, "Name", "Who are you?", t -> typed.value = t, e -> { });
            AppDriver.idle(200);
            // The input box has no text of its own, so it is reached through the root view of the
            // dialog's message and looked up by its resource id.
            EditText input = (EditText) driver.find("Who are you?").getRootView().findViewById(R.id.sdk_2_dialog_input);
            input.setText("Alice");
            // The text is set before OK, so the success callback receives it; the empty error
            // callback leaves typed unchanged on failure.
            driver.click("OK");
            assertEquals("Alice", typed.value);

            Holder<Boolean> confirmed = new Holder<>();
            DialogUtils2.confirm(home, "Delete", "Sure?", c -> confirmed.value = c);
            AppDriver.idle(100);
            driver.click("Cancel");
            // The Holder starts as null, so this passes only when Cancel answers an explicit false
            // rather than skipping the callback.
            assertEquals(false, confirmed.value);
        }
    }
}
