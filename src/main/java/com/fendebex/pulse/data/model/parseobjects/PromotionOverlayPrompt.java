/*
 * Loads what a promotion overlay needs and reports the result to a
 * PromotionManager.LoadPromotionListener. retrieveRequiredData fetches this object in the
 * background, then asks PromotionManager for localized text, passing this object as both prompt
 * and callback. onPromotionLocalizedDataLoaded stores that text and gives the listener either a
 * PromotionOverlayPromptLoadedData wrapper or null when required text is missing. Campaign type,
 * id and name are plain fields that must be set through setPromotionTypeAndCampaignData before
 * that callback, because the wrapper is built from them at that moment. getBackgroundImage decodes
 * a bundled drawable rather than the stored image file.
 */
package com.fendebex.pulse.data.model.parseobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.fendebex.pulse.data.model.pojos.PromotionOverlayPromptLoadedData;
import com.fendebex.pulse.data.model.pojos.PromotionType;
import com.fendebex.pulse.utilities.marketing.PromotionManager;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.BitmapUtils;
import com.obroro.ss.commons.util.SbLog;

import java.util.Date;

@ParseClassName("PromotionOverlayPrompt")
public class PromotionOverlayPrompt extends ParseObject implements
		PromotionManager.LoadPromotionOverlayPromptLocalizedDataListener {

	public static final String TAG = "PromotionOverlayPrompt";

	private ParseFile backgroundImageFile = null;
	/**
	 * Set by the localization callback or by setLocalizedData; containsRequiredData checks it
	 * before success is reported.
	 */
	private PromotionOverlayPromptLocalizedData localizedData = null;
	private Bitmap backgroundImage = null;
	private PromotionManager.LoadPromotionListener mListener = null;

	//PromotionLoadedData members
	private String promotionCampaignId = null;
	private String promotionCampaignName = null;
	/**
	 * Stays UNKNOWN, with the campaign strings null, unless setPromotionTypeAndCampaignData runs
	 * first.
	 */
	private com.fendebex.pulse.data.model.pojos.PromotionType promotionType = com.fendebex.pulse.data.model.pojos.PromotionType.UNKNOWN;


	public PromotionOverlayPromptLocalizedData getLocalizedData() {
		return localizedData;
	}

	public  PromotionOverlayPrompt() {
	}

	public Bitmap getBackgroundImage (Context context) {
		return retrieveBackgroundImageFromLocal(context);
	}

	public Date getExpirationDate() {
		return getDate("expirationDate");
	}

	public String getTextColorHexString() {
		return getString("textColor");
	}

	public com.fendebex.pulse.data.model.pojos.PromotionType getPromotionType() {
		return promotionType;
	}
	public String getPromotionCampaignId() {
		return promotionCampaignId;
	}


	public void setLocalizedData(PromotionOverlayPromptLocalizedData localizedData) {
		this.localizedData = localizedData;
	}
	public void setPromotionTypeAndCampaignData(com.fendebex.pulse.data.model.pojos.PromotionType promotionType,
			String promotionCampaignId, String promotionCampaignName) {
		this.promotionType = promotionType;
		this.promotionCampaignId = promotionCampaignId;
		this.promotionCampaignName = promotionCampaignName;
	}

	public void retrieveRequiredData(final PromotionManager.LoadPromotionListener listener) {
		// Kept for the later localization callback; the failure path below uses the parameter
		// directly.
		mListener = listener;
		// On a failed fetch a log line is written and the listener receives null.
		fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject object, ParseException e) {
				if (e == null && object != null) {
					// The fetch succeeded, so the chain goes on to the localized text lookup.
					retrieveLocalizedData();
				} else {
					SbLog.loge(TAG, "Could not fetch promotion overlay prompt in background");
					if (listener != null) {
						listener.onPromotionLoaded(null);
					}
				}
			}
		});
	}

	/**
	 * Caches the stored ParseFile on first use, then reads its bytes with the synchronous getData
	 * and decodes them into backgroundImage; a missing file, an IllegalStateException from the
	 * lookup, a ParseException from the read or null data is logged and leaves backgroundImage
	 * unchanged.
	 */
	private void retrieveBackgroundImage() {
		if (backgroundImageFile == null) {
			try {
				backgroundImageFile = (ParseFile) getParseFile("backgroundImageFile");
			} catch (IllegalStateException ex) {
				SbLog.loge(TAG, ex);
			}
		}
		if (backgroundImageFile == null) {
			SbLog.log(TAG, "backgroundImageFile is null");
			return;
		}

		//If image file exists; try to get the data
		byte[] data = null;
		try {
			data = backgroundImageFile.getData();
		} catch (ParseException e) {
			SbLog.logToCloudNonFatalIssue(TAG, e.getMessage());
		}
		if (data == null) {
			SbLog.log(TAG, "bitmap data is null");
			return;
		}
		//If was able to get the data; try to create a bitmap
		SbLog.log(TAG, "bitmap data size: " + data.length + "; data: " + data);
		try {
			backgroundImage = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (ArrayIndexOutOfBoundsException ex) {
			SbLog.logToCloudNonFatalIssue(TAG, ex.toString());
		}
	}

	private Bitmap retrieveBackgroundImageFromLocal(Context context) {
	    // Decodes the bundled april_promo drawable through BitmapUtils on every call and keeps the
	    // result in backgroundImage.
	    backgroundImage = BitmapUtils.INSTANCE.decodeSampledBitmapFromResource(
				context.getResources(), R.drawable.april_promo
		);
	    return backgroundImage;
	}

	private void retrieveLocalizedData() {
		PromotionManager.INSTANCE.retrieveLocalizedDataUsingCurrentLocaleWithFallback(
									PromotionOverlayPrompt.this,
									PromotionOverlayPrompt.this);
	}

	@Override
	/**
	 * Called when the localized data has been loaded
	 */
	public void onPromotionLocalizedDataLoaded(
			PromotionOverlayPromptLocalizedData localizedData) {
		this.localizedData = localizedData;
		// The localized data is stored even when no listener is waiting.
		if (mListener == null) {
			return;
		}
		if (containsRequiredData()) {
			mListener.onPromotionLoaded(new PromotionOverlayPromptLoadedData(
					PromotionOverlayPrompt.this, promotionType, promotionCampaignId, promotionCampaignName));
		} else {
			mListener.onPromotionLoaded(null);
		}
	}

	private boolean containsRequiredData() {
		// && binds tighter than ||, so each paired line is one condition: title, first button
		// title and first URL are required, while the second title and URL must be both set or
		// both null. For example, title2 set with URL2 null makes this false, so the listener gets
		// null.
		return  !(localizedData == null ||
				localizedData.getTitle() == null ||
				localizedData.getCtaButtonTitle1() == null ||
				localizedData.getCtaButtonURLString1() == null ||
				localizedData.getCtaButtonTitle2() != null && localizedData.getCtaButtonURLString2() == null ||
				localizedData.getCtaButtonURLString2() != null && localizedData.getCtaButtonTitle2() == null);

	}
}
