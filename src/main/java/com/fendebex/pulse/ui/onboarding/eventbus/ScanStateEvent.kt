/*
 * Event-bus payload holding one scanning flag, which can be changed after posting.
 */
package com.fendebex.pulse.ui.onboarding.eventbus

class ScanStateEvent(var isScanning: Boolean)
