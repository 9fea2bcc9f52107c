package com.selnoto.touchscreen.ui.digitalpersona;

import com.selnoto.db.MappableAdapter;

/**
 * A title and message about a fingerprint enrollment in progress, shown to the user as a
 * notification. Like Fmd it only travels inside this process, so it has no map form.
 */
public class EnrollmentMessage extends MappableAdapter {
    protected String title;
    protected String message;

    public EnrollmentMessage() {
    }

    public EnrollmentMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
