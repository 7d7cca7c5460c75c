package org.valrivik.plugin.events.android;

import org.valrivik.platform.android.core.ValriVikStorage;

/**
 * The events plugin's storage. The pool screen creates it; it keeps nothing yet.
 */
public class EventsStorage extends ValriVikStorage {
}
