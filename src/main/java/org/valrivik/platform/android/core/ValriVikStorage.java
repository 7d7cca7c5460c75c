/*
 * Holds the GlobalContext and the creation parameters that init hands to every storage. Both
 * fields stay null until init runs, so subclasses can use them only from init onward, after
 * super.init.
 */
package org.valrivik.platform.android.core;

import android.os.Bundle;

/**
 * Base of the objects that plugins keep for as long as memory allows, one per class and
 * parameters. They are made and handed out by {@link GlobalContext#createOrGetStorage}, which
 * calls {@link #init} once on each new instance. Subclasses need a public no-arg constructor.
 */
public abstract class ValriVikStorage {

    protected GlobalContext globalContext;
    /** The parameters the storage was created with, with the variant under "ARG_VARIANT_KEY". */
    protected Bundle params;

    public ValriVikStorage() {
    }

    /**
     * Called once after construction. Subclasses that override it call super.
     */
    public void init(GlobalContext globalContext, Bundle params) {
        this.globalContext = globalContext;
        this.params = params;
    }
}
