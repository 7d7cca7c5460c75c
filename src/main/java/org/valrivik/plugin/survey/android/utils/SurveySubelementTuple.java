/*
 * Fixed four-value javatuples Tuple read back through typed getters at positions 0 to 3; the
 * getters cast, so their positions and types must match the constructor's order.
 */
package org.valrivik.plugin.survey.android.utils;

import org.javatuples.Tuple;

/**
 * One option of a question as a cell sees it: (id, text, more-info URL, submit on check). For
 * settings-like options (IMAGE, DATE...) id and text are the setting's name and value.
 */
public class SurveySubelementTuple extends Tuple {

    public SurveySubelementTuple(String id, String text, String url, boolean onCheckedSubmit) {
        super(id, text, url, onCheckedSubmit);
    }

    public String getId() {
        return (String) getValue(0);
    }

    public String getText() {
        return (String) getValue(1);
    }

    public String getUrl() {
        return (String) getValue(2);
    }

    public boolean getOnCheckedSubmit() {
        // Unboxes position 3, which the constructor fills from a primitive boolean, so it is never
        // null.
        return (Boolean) getValue(3);
    }

    @Override
    public int getSize() {
        return 4;
    }
}
