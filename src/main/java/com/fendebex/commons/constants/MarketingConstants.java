/*
 * Holds one string constant used as a promotion label, in a holder whose only instance is the
 * static INSTANCE.
 */
package com.fendebex.commons.constants;

public final class MarketingConstants {
    public static final MarketingConstants INSTANCE = new MarketingConstants();

    /**
     * Marketing promotion tracking event key
     */
    public static final String FLASH_PULSE_SALES_APRIL_2019 = "Pulse 40% Discount";

    private MarketingConstants() {}
}
