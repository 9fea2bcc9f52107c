/*
 * Contract for components that can start and cancel a session timeout timer.
 */
package com.selnoto.one.ui;

public interface SessionTimeoutComponent {
    void startTimer();
    void cancelTimer();
}
