/*
 * Immutable event carrying one promotion payload, fixed at construction and returned unchanged by
 * its getter.
 */
package com.fendebex.pulse.ui.marketing.eventbus;

import com.fendebex.pulse.data.model.pojos.PromotionPayload;

public final class ShowPromotionEvent {

    private final PromotionPayload payload;

    public ShowPromotionEvent(PromotionPayload payload) {
        this.payload = payload;
    }

    public final PromotionPayload getPayload() {
        return this.payload;
    }
}
