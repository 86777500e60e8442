/*
 * A Parse object for a promotion whose overlayPrompt field links to the PromotionOverlayPrompt.
 */
package com.fendebex.pulse.data.model.parseobjects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Promotion")
public class Promotion extends ParseObject {

	public PromotionOverlayPrompt getOverlayPrompt() {
		return (PromotionOverlayPrompt) getParseObject("overlayPrompt");
	}
}
