/*
 * Holds one immutable connected flag for passing connection state.
 */
package com.fendebex.pulse.ui.abletonlink

class AbletonLinkConnectedEvent(val connected: Boolean)
