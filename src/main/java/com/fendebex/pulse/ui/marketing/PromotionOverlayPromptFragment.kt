/*
 * Shows a promotion overlay dialog that displays text, up to two call-to-action buttons, a
 * stretched background image and an optional countdown. newInstance stores every value in plain
 * fields on a new fragment. onCreateView then inflates the layout, fills the text and wires the
 * buttons to the listener. onViewCreated scales the background after layout, starts the countdown
 * and counts a campaign impression. The fragment owns the CountDownTimer and drops both it and the
 * listener in onDestroy.
 */
package com.fendebex.pulse.ui.marketing

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obroro.ss.commons.util.visible
import com.fendebex.pulse.data.model.pojos.PromotionType
import com.fendebex.pulse.ui.base.BaseDialogFragment
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils
import com.fendebex.pulse.utilities.analytics.constants.PromotionCampaignCounters
import com.obroro.fendebex.R
import java.util.Date

class PromotionOverlayPromptFragment : BaseDialogFragment() {
	/**
	 * Receives the URL of whichever button is tapped; once this is null, taps do nothing.
	 */
	var mListener: PromotionOverlayDialogListener? = null
	/**
	 * Required, because when it is null onCreateView returns no view and onViewCreated exits
	 * early.
	 */
	var backgroundImage: Bitmap? = null

	private var title: String? = null
	private var subtitle: String? = null
	private var bodyText: String? = null
	/**
	 * Hex colour string, with or without a leading '#'; onCreateView writes back the prefixed
	 * form.
	 */
	private var textColor: String? = null
	private var expirationDate: Date? = null

	private var ctaButton1Title: String? = null
	private var ctaButton1Color: Int? = null
	var ctaButton1Url: String? = null

	private var ctaButton2Title: String? = null
	private var ctaButton2Color: String? = null
	var ctaButton2Url: String? = null

	/**
	 * Kept in a field so onDestroy and the timer's own onTick can cancel it.
	 */
	var countDownTimer: CountDownTimer? = null

	/**
	 * newInstance sets this to false; when it is true, onCreateView inflates no layout.
	 */
	private var hasVideo = false
	private var promotionType: PromotionType = PromotionType.UNKNOWN
	private var promotionCampaignId: String? = null

	/**
	 * Builds and returns a separate fragment, leaving the receiver's own fields untouched.
	 */
	fun newInstance(
		listener: PromotionOverlayDialogListener?,
		backgroundImage: Bitmap?,
		title: String?,
		subtitle: String?,
		bodyText: String?,
		textColor: String?,
		expirationDate: Date?,
		ctaButton1Title: String?,
		ctaButton1Color: Int?,
		ctaButton1Url: String?,
		ctaButton2Title: String?,
		ctaButton2Color: String?,
		ctaButton2Url: String?,
		promotionType: PromotionType,
		promotionCampaignId: String?
	): PromotionOverlayPromptFragment {
		val dialog = PromotionOverlayPromptFragment()
		dialog.hasVideo = false
		dialog.mListener = listener
		dialog.backgroundImage = backgroundImage
		dialog.title = title
		dialog.subtitle = subtitle
		dialog.bodyText = bodyText
		dialog.textColor = textColor
		dialog.expirationDate = expirationDate
		dialog.ctaButton1Title = ctaButton1Title
		dialog.ctaButton1Color = ctaButton1Color
		dialog.ctaButton1Url = ctaButton1Url
		dialog.ctaButton2Title = ctaButton2Title
		dialog.ctaButton2Color = ctaButton2Color
		dialog.ctaButton2Url = ctaButton2Url
		dialog.promotionType = promotionType
		dialog.promotionCampaignId = promotionCampaignId

		return dialog
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		if (backgroundImage == null) {
			return null
		}

		isCancelable = true

		// When no layout is inflated, every later lookup is a safe call on null and does nothing.
		val view = when {
			!hasVideo -> inflater.inflate(R.layout.dialog_promotion_overlay_prompt, container, false)
			else -> null
		}

		// Title
		val titleTextView: TextView? = view?.findViewById(R.id.titleTextView)
		titleTextView?.text = title

		// Subtitle
		val subTitleTextView: TextView? = view?.findViewById(R.id.subtitleTextView)
		subTitleTextView?.text= subtitle

		// Body Text
		val bodyTextView: TextView? = view?.findViewById(R.id.bodyTextView)
		bodyTextView?.text = bodyText

		// Body Text Color
		textColor?.let {
			// For example, "FF0000" becomes "#FF0000", while a value containing '#' anywhere is
			// used as is; Color.parseColor throws IllegalArgumentException on an unparseable
			// string.
			var colorValue = it
			if (!it.contains("#")) {
				colorValue = "#$it"
				textColor = colorValue
			}

			bodyTextView?.setTextColor(Color.parseColor(colorValue))
		}

		// CTA Button 1
		val ctaButton1: Button? = view?.findViewById(R.id.ctaButton1)

		ctaButton1?.text= ctaButton1Title
		// The URL is read when the button is tapped, so reassigning the public ctaButton1Url later
		// changes what is sent.
		ctaButton1?.setOnClickListener {
			mListener?.onCTAButtonClicked(ctaButton1Url)
		}

		val ctaButton2: Button? = view?.findViewById(R.id.ctaButton2)
		// With no usable second button, button 1 is centred and its side margins are cleared so it
		// stands alone in the row.
		if (ctaButton2Title.isNullOrBlank() || ctaButton2Url.isNullOrBlank()) {
			ctaButton2?.visibility = View.GONE
			ctaButton1?.gravity = Gravity.CENTER
			ctaButton1?.textAlignment = View.TEXT_ALIGNMENT_CENTER

			val layoutParams = ctaButton1?.layoutParams as ViewGroup.MarginLayoutParams?
			if (layoutParams != null) {
				layoutParams.leftMargin = 0
				layoutParams.rightMargin = 0
				// Reassigning layoutParams makes the button lay out again with the new margins.
				ctaButton1?.layoutParams = layoutParams
			}

		} else {
			ctaButton2?.text = ctaButton2Title
			ctaButton2?.setOnClickListener {
				mListener?.onCTAButtonClicked(ctaButton2Url)
			}
		}

		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		if (backgroundImage == null) {
			return
		}

		if (!hasVideo) {
			// Generate new background
			view.post {
				val matrix = Matrix()
				backgroundImage?.let {
					// FILL scales each axis independently, so a 1000x500 bitmap in a 500x500 view
					// is scaled by 0.5 horizontally and 1.0 vertically, which distorts the aspect
					// ratio.
					matrix.setRectToRect(
						RectF(0f, 0f, it.width.toFloat(), it.height.toFloat()),
						RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()),
						Matrix.ScaleToFit.FILL
					)
					// The result is a new bitmap at the view's size; passing false turns off
					// filtering when it is scaled.
					val resizedBitmap =
						Bitmap.createBitmap(
							it,
							0,
							0,
							it.width,
							it.height,
							matrix,
							false
						)
					val background = BitmapDrawable(context?.getResources(), resizedBitmap)
					val backgroundImageView: ImageView? = view.findViewById(R.id.backgroundImageView)
					backgroundImageView?.setImageDrawable(background)
				}
			}
		}

		// Handle Counter
		setupCounterView(view)

		// Only campaign promotions are counted, once each time a view is created.
		if (promotionType == PromotionType.CAMPAIGN) {
			SBAnalyticsUtils.trackPromotionCampaignImpression(
				promotionCampaignId,
				PromotionCampaignCounters.OVERLAY_PROMPT
			)
		}

	}

	private fun setupCounterView(view: View) {
		// Without an expiration date no timer is started and timerView keeps its layout
		// visibility.
		expirationDate?.let {
			val timerView: LinearLayout? = view.findViewById(R.id.timerView)
			timerView?.visible()

			val daysTextView: TextView? =  view.findViewById(R.id.daysTextView)
			val hoursTextView: TextView? =  view.findViewById(R.id.hoursTextView)
			val minuteTextView: TextView? =  view.findViewById(R.id.minutesTextView)
			val secondsTextView: TextView? =  view.findViewById(R.id.secondsTextView)

			// Runs until expirationDate and ticks once per second.
			this.countDownTimer = object : CountDownTimer(it.time - System.currentTimeMillis(), 1000) {
				override fun onTick(millisUntilFinished: Long) {
					// For example, 90,061,000 ms remaining gives 1 day, 1 hour, 1 minute and 1
					// second.
					var days = (millisUntilFinished / (24 * 60 * 60 * 1000L)).toInt()
					var hour = ((millisUntilFinished / (60 * 60 * 1000L)) % 24).toInt()
					var minute = ((millisUntilFinished / (60 * 1000L)) % 60).toInt()
					var second = ((millisUntilFinished / 1000L) % 60).toInt()

					// A negative day count clamps all four fields to zero and cancels the timer.
					if (days < 0) {
						days = 0
						hour = 0
						minute = 0
						second = 0

						this@PromotionOverlayPromptFragment.countDownTimer?.cancel()
					}

					daysTextView?.text = prefixZeroIfSingleDigit(days)
					hoursTextView?.text = prefixZeroIfSingleDigit(hour)
					minuteTextView?.text = prefixZeroIfSingleDigit(minute)
					secondsTextView?.text = prefixZeroIfSingleDigit(second)
				}

				override fun onFinish() {
					// getString needs an attached fragment, so this relies on onDestroy cancelling
					// the timer first.
					val doubleZero = getString(R.string.double_zero)
					daysTextView?.text = doubleZero
					hoursTextView?.text = doubleZero
					minuteTextView?.text = doubleZero
					secondsTextView?.text = doubleZero
				}

			}
			countDownTimer?.start()
		}
	}

	/**
	 * For example, 7 becomes "07" and 12 stays "12"; day counts above 99 keep all their digits.
	 */
	fun prefixZeroIfSingleDigit(value: Int): String {
		return if (value >= 10) value.toString() else "0$value"
	}

	override fun onDestroy() {
		// The listener is cleared before super so no callback reaches the host after destruction.
		mListener = null

		countDownTimer?.cancel()
		countDownTimer = null

		super.onDestroy()
	}

	/**
	 * Implemented by the host, which receives the possibly null URL that the dialog passes on.
	 */
	interface PromotionOverlayDialogListener {
		fun onCTAButtonClicked(url: String?)
		fun onVideoClicked(url: String?)
	}

}
