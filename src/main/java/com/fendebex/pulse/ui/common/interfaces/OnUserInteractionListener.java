/*
 * Callbacks for a login request and for an action code passed up from a fragment.
 */
package com.fendebex.pulse.ui.common.interfaces;

public interface OnUserInteractionListener {
    void onLogin();

    void OnFragmentInteraction(int action);
}
