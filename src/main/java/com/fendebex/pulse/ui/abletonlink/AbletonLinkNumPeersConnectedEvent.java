/*
 * Immutable event carrying a peer count; BaseActivity turns it into a snackbar when both of its
 * link flags are true.
 */
package com.fendebex.pulse.ui.abletonlink;

public final class AbletonLinkNumPeersConnectedEvent {

    private final int peersConnected;

    public AbletonLinkNumPeersConnectedEvent(int peersConnected) {
        this.peersConnected = peersConnected;
    }

    public final int getPeersConnected() {
        return peersConnected;
    }
}
