/*
 * Holds a form id and a picture's URI as plain strings so the whole object can be put in a Bundle
 * as a Serializable; getUri parses the text back on each call.
 */
package org.valrivik.plugin.survey.android.io;

import android.net.Uri;

import java.io.Serializable;

/**
 * A picture to upload for a form. The URI is kept as text, since Uri is not Serializable.
 */
public class UploadPictureRequest implements Serializable {
    private final String formId;
    private final String uri;

    public UploadPictureRequest(String formId, Uri uri) {
        this.formId = formId;
        // uri must be non-null, since toString is called on it here.
        this.uri = uri.toString();
    }

    public String getFormId() {
        return formId;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }
}
