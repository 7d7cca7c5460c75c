/*
 * Adapts RxTextView text change events to a plain string consumer, logging stream errors instead
 * of passing them on.
 */
package org.valrivik.platform.android.rx;

import com.annimon.stream.function.Consumer;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;

import rx.Observer;

import timber.log.Timber;

/**
 * Observes the text change events of a text view (RxTextView.textChangeEvents) and hands the
 * current text to a consumer.
 */
public class TextObserver implements Observer<TextViewTextChangeEvent> {

    private final Consumer<String> onText;

    public TextObserver(Consumer<String> onText) {
        this.onText = onText;
    }

    @Override
    public void onNext(TextViewTextChangeEvent event) {
        // toString copies the current characters, so later edits in the view do not change the
        // string the consumer already got.
        onText.accept(event.text().toString());
    }

    @Override
    public void onError(Throwable e) {
        Timber.e(e, "Text change events failed");
    }

    @Override
    public void onCompleted() {
        // Nothing to do: the text view stopped emitting
    }
}
