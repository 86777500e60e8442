/*
 * Exposes only getters over one locale's promotion overlay text: title, subtitle, body and two
 * call-to-action button titles with their URL strings, plus a link back to the overlay prompt.
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("PromotionOverlayPromptLocalizedData")
public class PromotionOverlayPromptLocalizedData extends ParseObject {
    public PromotionOverlayPromptLocalizedData() {

    }

    public String getLocale() {
        return getString("locale");
    }

    public PromotionOverlayPrompt getOverlayPrompt() {
        return (PromotionOverlayPrompt) getParseObject("overlayPrompt");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getSubtitle() {
        return getString("subtitle");
    }

    public String getBodyText() {
        return getString("bodyText");
    }

    /**
     * PromotionOverlayPrompt needs this, the title and the first URL to be non-null before it
     * reports a loaded promotion.
     */
    public String getCtaButtonTitle1() {
        return getString("ctaButtonTitle1");
    }

    public String getCtaButtonURLString1() {
        return getString("ctaButtonURLString1");
    }

    public String getCtaButtonTitle2() {
        return getString("ctaButtonTitle2");
    }

    public String getCtaButtonURLString2() {
        return getString("ctaButtonURLString2");
    }

}
