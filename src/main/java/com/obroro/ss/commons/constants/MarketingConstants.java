/*
 * Holds a sale display name as a static string constant; the class is final with one shared
 * INSTANCE.
 */
package com.obroro.ss.commons.constants;

public final class MarketingConstants {
    private MarketingConstants() {}

    public static final MarketingConstants INSTANCE = new MarketingConstants();

    //region Sale Names

    /* Sale Names */
    public static final String FLASH_PULSE_SALES_APRIL_2019 = "Pulse 40% Discount";
    //endregion
}
