/*
 * Carries a user-related change over the EventBus: state holds a string such as the three
 * constants, and showToast is a display flag.
 */
package com.fendebex.pulse.ui.user;

public class UserEvent {

    public static final String DETAILS_CHANGED = "details_changed";
    public static final String LOGIN = "login";
    public static final String SIGNUP = "sign_up";

    public boolean showToast;
    public String state;

    public UserEvent(String state, boolean showToast) {
        this.state = state;
        this.showToast = showToast;
    }
}
