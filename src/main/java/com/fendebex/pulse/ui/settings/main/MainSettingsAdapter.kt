/*
 * Builds the main settings list as a RecyclerView adapter: an advertisement banner, the user row,
 * app settings, one row per PulseDevice when the user is registered, the add-device row, a
 * separator and the lower information rows. getItemViewType and onBindViewHolder both work out row
 * positions from the same base constants, the banner offset, positionsBeforeDeviceRows and the
 * device count, so they must change together. The fragment's update calls (deviceConnected,
 * updateDevices, colorChanged and others) edit the shared devices list in place and then notify
 * the matching row. Clicks go back to the fragment through Listener. DeviceViewHolder turns each
 * device state into a status text, colour, opacity and popup menu.
 */
package com.fendebex.pulse.ui.settings.main

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.fendebex.pulse.ui.common.views.SBPulseStatusView
import com.fendebex.pulse.utilities.MeasureUtils
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SharedPreferencesUtils

/**
 * The devices list passed in is used and changed directly, not copied, so the caller sees every
 * insert, replace and remove made here.
 */
class MainSettingsAdapter(
        mainSettingsFragment: MainSettingsFragment,
        private val devices: ArrayList<PulseDevice>
) : RecyclerView.Adapter<ViewHolder>() {
    private val TAG = javaClass.simpleName
    private val inflater: LayoutInflater
    private val context: Context
    private val appSettingsDrawable: Drawable
    /**
     * Set to the fragment itself in init, so the fragment must implement Listener.
     */
    private val mListener: Listener?
    private val tintColor: Int
    private val hideAdvertisementBanner = false
    /**
     * Filled from NAV_DRAWER_LABELS in init. Its size also counts toward getItemCount and the
     * lower-section position maths.
     */
    private var titles = emptyArray<String>()
    private var appSettingsText: String? = null
    private var addASBPText: String? = null
    private var emailCustomerSupportText: String? = null
    private var faqText: String? = null
    private var howToVideosText: String? = null
    private var shopText: String? = null
    private var rateTheAppText: String? = null
    private var aboutText: String? = null
    /**
     * Holds the devices whose state was 4 at construction time. Later state changes do not update
     * it.
     */
    var connectedDevices = ArrayList<PulseDevice>()
    /**
     * Set to 3 in init: the banner, user and app settings rows come before the first device row.
     */
    private val positionsBeforeDeviceRows: Int
    /**
     * The position is a devices-list index, so it is shifted by positionsBeforeDeviceRows to get
     * the adapter row.
     */
    fun deleteDevice(position: Int) {
        devices.removeAt(position)
        notifyItemRemoved(position + positionsBeforeDeviceRows)
    }

    /**
     * Marks the device as connected (state 4). It replaces the existing entry with the same
     * address, or appends the device as a new last device row if none matches.
     */
    fun deviceConnected(device: PulseDevice) {
        device.state = 4
        for (i in devices.indices) {
            val d = devices[i]
            if (d.address == device.address) {
                devices[i] = device
                notifyItemChanged(i + positionsBeforeDeviceRows)
                return
            }
        }
        device.state = 4
        devices.add(device)
        notifyItemInserted(devices.size - 1 + positionsBeforeDeviceRows)
    }

    /**
     * Checks every entry without stopping early, so every device with a matching address gets the
     * colour and a refresh.
     */
    fun colorChanged(deviceAddress: String, firstColor: Int) {
        for (i in devices.indices) {
            val d = devices[i]
            if (deviceAddress == d.address) {
                devices[i].firstColorCode = firstColor
                notifyItemChanged(i + positionsBeforeDeviceRows)
            }
        }
    }

    /**
     * Refreshes only adapter row 1, the user row. A logged-out call returns without notifying.
     */
    fun updateUser(loggedIn: Boolean) {
        if (!loggedIn) return
        notifyItemChanged(1)
    }

    /**
     * Row 0 is always the banner. The other rows come from their base constants plus the banner
     * offset. Rows after the device block are also shifted by the device count. Any row not
     * matched is a device row. Example with 2 devices while registered: user 1, app settings 2,
     * devices 3 and 4, add-device 5, separator 6, lower section 7 to 12.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return whatIsASBPType
        // Row 0 holds the advertisement banner, so every other row moves down by one
        val advertisementBannerOffset = 1
        var addASBPPositionOffset = addASBPPosition + advertisementBannerOffset
        var separatorPositionOffset = separatorPosition + advertisementBannerOffset
        var emailCustomerSupportPositionOffset = emailCustomerSupportPosition + advertisementBannerOffset
        var shopPositionOffset = shopPosition + advertisementBannerOffset
        var rateTheAppPositionOffset = rateTheAppPosition + advertisementBannerOffset
        var howToVideosPositionOffset = howToVideosPosition + advertisementBannerOffset
        var aboutPositionOffset = aboutPosition + advertisementBannerOffset
        var faqPositionOffset = faqPosition + advertisementBannerOffset
        // Device rows are shown only when the user is registered. Without registration the lower
        // rows keep their base positions even if devices is not empty, which matches getItemCount.
        if (!devices.isEmpty() && ParseUtilities.isRegistered()) {
            addASBPPositionOffset += devices.size
            separatorPositionOffset += devices.size
            emailCustomerSupportPositionOffset += devices.size
            shopPositionOffset += devices.size
            rateTheAppPositionOffset += devices.size
            howToVideosPositionOffset += devices.size
            aboutPositionOffset += devices.size
            faqPositionOffset += devices.size
        }
        if (position == userPosition + advertisementBannerOffset) {
            return userType
        } else if (position == appSettingsPosition + advertisementBannerOffset) {
            return appSettingsType
        } else if (position == addASBPPositionOffset) {
            return addASBPDeviceType
        } else if (position == separatorPositionOffset) {
            return separatorType
        } else if (position == shopPositionOffset ||
                position == rateTheAppPositionOffset ||
                position == howToVideosPositionOffset ||
                position == aboutPositionOffset ||
                position == emailCustomerSupportPositionOffset ||
                position == faqPositionOffset) {
            return lowerSectionType
        }
        // Positions 3 up to 3 + devices.size - 1 fall through to here. So do any positions not
        // covered above.
        return deviceSettingsType
    }

    override fun getItemCount(): Int {
        var deviceRowCount = 0
        if (ParseUtilities.isRegistered()) {
            deviceRowCount = devices.size
        }
        // With no registered devices this is 3 + titles.size. titles must have at least 8 entries,
        // because init reads indices 0 to 7.
        return positionsBeforeDeviceRows + titles.size + deviceRowCount
    }

    /**
     * Marks every matching device as reconnecting (state 5) under the given name.
     */
    fun setDeviceReconnecting(address: String, name: String) {
        for (i in devices.indices) {
            val d = devices[i]
            if (address == d.address) {
                devices[i].name = name
                devices[i].state = 5
                // The fixed 3 has the same value as positionsBeforeDeviceRows.
                notifyItemChanged(i + 3)
            }
        }
    }

    /**
     * Does nothing unless the user is registered. It works in two passes. The first pass appends
     * any unknown addresses from updatedDevices. The second pass replaces known devices with their
     * updated objects and marks devices missing from the update as offline. With a null list, the
     * first pass is skipped and every device is marked offline.
     */
    fun updateDevices(updatedDevices: List<PulseDevice>?) {
        if (!ParseUtilities.isRegistered()) return
        if (updatedDevices != null) {
            for (d in updatedDevices) {
                var found = false
                var index = 0
                var i = -1
                var u: PulseDevice? = null
                // Finds the first entry in devices with the same address. Later duplicates are
                // only counted for the index.
                for (a in devices) {
                    if (!found) {
                        found = a.address == d.address
                        if (found) {
                            i = index
                            u = a
                        }
                    }
                    index++
                }
                // Writes the matched existing entry back at its index and refreshes that row. The
                // updated object itself is swapped in by the second pass.
                if (found && u != null) {
                    devices[i] = u
                    notifyItemChanged(i + positionsBeforeDeviceRows)
                }
                // Appends only when neither the address nor an equal object is already present, so
                // repeated updates do not add duplicate rows.
                if (!found) {
                    if (!devices.contains(d)) {
                        devices.add(d)
                        notifyItemInserted(devices.size - 1 + positionsBeforeDeviceRows)
                    }
                }
            }
        }
        // i tracks the current index in devices during the for-in loop, so it can be turned into
        // an adapter row.
        var i = 0
        for (currentDevice in devices) {
            var i2 = -1
            var found = false
            var u: PulseDevice? = null
            // The first updated device with the same address wins.
            if (updatedDevices != null) {
                for (a in updatedDevices) {
                    if (!found) {
                        found = currentDevice.address == a.address
                        if (found) {
                            i2 = i
                            u = a
                        }
                    }
                }
            }
            // State 0 is drawn as offline by onBindViewHolder.
            if (!found) {
                currentDevice.state = 0
                notifyItemChanged(i + positionsBeforeDeviceRows)
            } else if (u != null) {
                // set by index is not a structural change to the ArrayList, so the for-in
                // iteration over devices can go on.
                devices[i2] = u
                notifyItemChanged(i2 + positionsBeforeDeviceRows)
            }
            i++
        }
    }

    /**
     * The add-device and app settings rows share the mainsettings_row_main layout. Unknown view
     * types also fall back to an app settings row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            lowerSectionType -> {
                val lowerSectionView = inflater.inflate(R.layout.mainsettings_row_lower_section, parent, false)
                InfoViewHolder(lowerSectionView)
            }

            separatorType -> {
                val separatorView = inflater.inflate(R.layout.mainsettings_row_separator, parent, false)
                SeparatorViewHolder(separatorView)
            }

            addASBPDeviceType -> {
                val addASBPDeviceView = LayoutInflater.from(parent.context).inflate(R.layout.mainsettings_row_main, parent, false)
                AddASBPViewHolder(addASBPDeviceView)
            }

            deviceSettingsType -> {
                val deviceView = LayoutInflater.from(parent.context).inflate(R.layout.mainsettings_row_device, parent, false)
                DeviceViewHolder(deviceView)
            }

            appSettingsType -> {
                val settingsView = LayoutInflater.from(parent.context).inflate(R.layout.mainsettings_row_main, parent, false)
                AppSettingsViewHolder(settingsView)
            }

            userType -> {
                val userView = inflater.inflate(R.layout.mainsettings_row_user, parent, false)
                UserViewHolder(userView)
            }

            whatIsASBPType -> {
                val advertisementBannerView = LayoutInflater.from(parent.context).inflate(R.layout.mainsettings_row_advertisement_banner, parent, false)
                AdvertisementBannerViewHolder(advertisementBannerView)
            }

            else -> {
                val settingsView = LayoutInflater.from(parent.context).inflate(R.layout.mainsettings_row_main, parent, false)
                AppSettingsViewHolder(settingsView)
            }
        }
    }

    /**
     * deviceRowsEnd is the first row after the device block. Example: 2 devices while registered
     * gives 5. With 8 titles the shop row is then 7 + 5 - 2 = 10, and email, FAQ, videos, shop,
     * rate and about land on 7 to 12, the same rows getItemViewType marks as the lower section.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val deviceRowsEnd = if (devices.isNotEmpty() && ParseUtilities.isRegistered()) {
            devices.size + positionsBeforeDeviceRows
        } else {
            positionsBeforeDeviceRows
        }
        // Position of the shop row; the other lower section rows are laid out around it
        val lowerSectionPositionOffset = titles.size - 1 + deviceRowsEnd - 2
        if (holder is UserViewHolder) {
            // The default icon is set first, so a recycled holder starts from the same state
            // before the registered or logged-out branch changes it.
            holder.imageView!!.setImageResource(R.drawable.ic_account_circle)
            if (ParseUtilities.isRegistered()) {
                holder.imageView!!.clearColorFilter()
                ParseUtilities.setUserImageToView(holder.imageView)
                holder.titleView!!.text = ParseUtilities.getUserCompleteName()
                holder.detailsView!!.text = ParseUtilities.getUserEmail()
                // The registered state uses the h2 size and the logged-out state the h4 size. Both
                // branches set the size, so a recycled row never keeps the other state's size.
                holder.detailsView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimension(R.dimen.h2_text_size))
            } else {
                holder.imageView!!.setColorFilter(tintColor)
                holder.titleView!!.text = context.resources.getString(R.string.MAIN_SETTINGS_MENU_ITEM_LOGIN_REGISTER)
                holder.detailsView!!.text = context.resources.getString(R.string.MAIN_SETTINGS_MENU_ITEM_LOGIN_REGISTER_SUBTITLE)
                holder.detailsView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimension(R.dimen.h4_text_size))
            }
            holder.itemView.setOnClickListener {
                mListener?.onUserInteraction()
            }
        } else if (holder is AppSettingsViewHolder) {
            holder.titleView!!.text = appSettingsText
            holder.imageView!!.setImageDrawable(appSettingsDrawable)
            holder.itemView.setOnClickListener {
                mListener?.onAppSettingsInteraction()
            }
        } else if (holder is AddASBPViewHolder) {
            // The padding is given in raw pixels, not dp.
            holder.imageView!!.setImageResource(R.drawable.ic_add)
            holder.imageView!!.setColorFilter(tintColor)
            holder.imageView!!.setPadding(10, 10, 10, 10)
            holder.titleView!!.text = context.resources.getString(R.string.MAIN_SETTINGS_MENU_ITEM_SET_UP_DEVICE)
            holder.itemView.setOnClickListener {
                mListener?.onAddASBPInteraction()
            }
        } else if (holder is AdvertisementBannerViewHolder) {
            // Clicking the whole banner or its button has the same effect.
            holder.itemView.setOnClickListener {
                mListener?.onAdvertisementBannerInteraction()
            }
            holder.buttonView!!.setOnClickListener {
                mListener?.onAdvertisementBannerInteraction()
            }
        } else if (holder is InfoViewHolder) {
            // Picks the row by comparing the adapter position with offsets around the shop row.
            // The numbers passed to onBottomSectionInteraction go to the fragment as fragment ids.
            var i = holder.getAdapterPosition()

            when (i) {
                lowerSectionPositionOffset - 3 -> {
                    holder.titleView!!.text = emailCustomerSupportText
                    holder.imageView!!.setImageResource(R.drawable.ic_email)
                    holder.itemView.setOnClickListener {
                        mListener?.onBottomSectionInteraction(51)
                    }
                }

                lowerSectionPositionOffset - 2 -> {
                    holder.titleView!!.text = faqText
                    holder.imageView!!.setImageResource(R.drawable.ic_question_answer)
                    holder.itemView.setOnClickListener {
                        mListener?.onBottomSectionInteraction(5)
                    }
                }

                lowerSectionPositionOffset - 1 -> {
                    holder.titleView!!.text = howToVideosText
                    holder.imageView!!.setImageResource(R.drawable.ic_video_library)
                    holder.itemView.setOnClickListener {
                        mListener?.onBottomSectionInteraction(47)
                    }
                }

                lowerSectionPositionOffset -> {
                    holder.titleView!!.text = shopText
                    holder.imageView!!.setImageResource(R.drawable.ic_local_grocery_store)
                    holder.itemView.setOnClickListener {
                        mListener?.onShopInteraction()
                    }
                }

                lowerSectionPositionOffset + 1 -> {
                    holder.titleView!!.text = rateTheAppText
                    holder.imageView!!.setImageResource(R.drawable.ic_rate_review)
                    holder.itemView.setOnClickListener {
                        mListener?.onBottomSectionInteraction(50)
                    }
                }

                else -> {
                    holder.titleView!!.text = aboutText
                    holder.imageView!!.setImageResource(R.drawable.ic_info)
                    holder.itemView.setOnClickListener {
                        mListener?.onBottomSectionInteraction(6)
                    }
                }
            }
        } else if (holder is DeviceViewHolder) {
            // Turns the adapter position into a devices index. This relies on device rows starting
            // right after the first three rows.
            val i = holder.getAdapterPosition() - positionsBeforeDeviceRows

            val device = devices[i]
            holder.deviceNameView.text = device.name
            // Values 1 to 6 choose a coloured icon. Any other value shows the white icon.
            when (device.firstColorCode) {
                1 -> {
                    holder.deviceImageView.setImageResource(R.drawable.ic_cell_device_green)
                }

                2 -> {
                    holder.deviceImageView.setImageResource(R.drawable.ic_cell_device_blue)
                }

                3 -> {
                    holder.deviceImageView.setImageResource(R.drawable.ic_cell_device_pink)
                }

                4 -> {
                    holder.deviceImageView.setImageResource(R.drawable.ic_cell_device_no_color)
                }

                5 -> {
                    holder.deviceImageView.setImageResource(R.drawable.ic_cell_device_azure)
                }

                6 -> {
                    holder.deviceImageView.setImageResource(R.drawable.ic_cell_device_orange)
                }

                else -> {
                    holder.deviceImageView.setImageResource(R.drawable.ic_cell_device_white)
                }
            }
            // PulseDevice states 0 to 5 map to offline, searching, connecting, setting up,
            // connected and reconnecting. Any other value leaves the holder's status views as they
            // were.
            when (device.state) {
                0 -> {
                    holder.setConnected(false, -1, false, false)
                }

                1 -> {
                    holder.setSearching()
                }

                2 -> {
                    holder.setConnecting()
                }

                3 -> {
                    holder.setSettingUp()
                }

                4 -> {
                    holder.setConnected(true, device.batteryPercentage,
                            device.isCharging, device.supportsRemotePowerOff())
                }

                5 -> {
                    holder.setReconnecting()
                }
            }
            // The listener captures this bound device, and a new one replaces the old one each
            // time the holder is bound.
            holder.setOnDeviceRowListener(object : DeviceViewHolder.DeviceRowListener {
                override fun onNavigation() {
                    mListener?.onDeviceInteraction(device, holder.getAdapterPosition())
                }

                override fun onDisconnectPressed() {
                    mListener?.onDeviceDisconnect(device)
                }

                override fun onConnectPressed() {
                    mListener?.onDeviceConnect(device)
                }

                override fun onPowerOffPressed() {
                    mListener?.onDevicePowerOff(device)
                }

                // Tells the listener to disconnect and then delete, then removes the device from
                // the shared list by equality.
                override fun onDeletePressed() {
                    mListener?.onDeviceDisconnect(device)
                    mListener?.onDeviceDelete(device)
                    // The position is read before the list changes, so the removal notice targets
                    // the row that was on screen.
                    val removedPosition = holder.getAdapterPosition()
                    devices.remove(device)
                    notifyItemRemoved(removedPosition)
                    // Rebinds from the removed row onward, covering 3 more rows than the remaining
                    // device count, so later device rows and the rows below them recompute their
                    // positions.
                    notifyItemRangeChanged(removedPosition, 3 + devices.size)
                }

                // Sets the device offline (state 0) and rebinds its row to show the disconnected
                // state.
                override fun onCancelConnectionPressed() {
                    mListener?.onDeviceDisconnect(device)
                    device.state = 0
                    notifyItemChanged(holder.getAdapterPosition())
                }
            })
        }
    }

    /**
     * Holds one device row. It keeps its own state value for row clicks and owns two popup menus,
     * one for connected devices and one for disconnected ones. Its state constants are numbered
     * separately from PulseDevice.state.
     */
    class DeviceViewHolder internal constructor(view: View) : ViewHolder(view) {
        private val connected: String
        private val searching: String
        private val connecting: String
        private val settingUp: String
        private val offline: String
        private val reconnecting: String
        private val tealColor: Int
        private val blueColor: Int
        private val redColor: Int
        private val grayColor: Int
        var deviceNameView: TextView
        private var connectionStateTextView: TextView
        var deviceImageView: ImageView
        var statusView: SBPulseStatusView
        /**
         * Set by the set* methods and read by the row click handler in init.
         */
        var state = 0
        var deviceRowListener: DeviceRowListener? = null
        private var rowView: View
        private var menuButton: ImageButton
        /**
         * Built again on every connected bind, because its menu items depend on remote power-off
         * support.
         */
        var connectedMenu: android.widget.PopupMenu? = null
        /**
         * Built once in init and shown for offline devices.
         */
        private val disconnectedMenu: android.widget.PopupMenu
        /**
         * The Gravity.END constructor is used only on API 19 and later. Older devices fall back to
         * the two-argument constructor.
         */
        private fun setupConnectedPopupMenu(supportRemotePowerOff: Boolean) {
            connectedMenu = if (Build.VERSION.SDK_INT >= 19) {
                android.widget.PopupMenu(this.itemView.context, menuButton, Gravity.END)
            } else {
                android.widget.PopupMenu(this.itemView.context, menuButton)
            }
            // Devices that support remote power-off get the menu resource with power-off. Other
            // devices get the legacy connected menu.
            val resourceId = if (supportRemotePowerOff) {
                R.menu.menu_mainsettings_device_connected_row
            } else {
                R.menu.menu_mainsettings_device_legacy_connected_row
            }
            connectedMenu?.getMenuInflater()?.inflate(resourceId, connectedMenu?.getMenu())
            connectedMenu?.setOnMenuItemClickListener(menuClickListener)
        }

        /**
         * Shared by both popup menus. It returns true for the four known item ids to mark the
         * click as handled, and false otherwise. It is a property initializer, so it is set before
         * the init block below runs.
         */
        private val menuClickListener =
                android.widget.PopupMenu.OnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.connect -> {
                            if (deviceRowListener != null) deviceRowListener!!.onConnectPressed()
                            true
                        }

                        R.id.disconnect -> {
                            if (deviceRowListener != null) deviceRowListener!!.onDisconnectPressed()
                            true
                        }

                        R.id.powerOff -> {
                            if (deviceRowListener != null) deviceRowListener!!.onPowerOffPressed()
                            true
                        }

                        R.id.remove -> {
                            if (deviceRowListener != null) deviceRowListener!!.onDeletePressed()
                            true
                        }

                        else -> false
                    }
                }

        /**
         * Needs menuClickListener to be initialized already. It is, because it is called from the
         * init block at the end of the class.
         */
        private fun setupDisconnectedPopupMenu() {
            disconnectedMenu.getMenuInflater().inflate(R.menu.menu_mainsettings_device_disconnected_row, disconnectedMenu.getMenu())
            disconnectedMenu.setOnMenuItemClickListener(menuClickListener)
        }

        /**
         * Stays empty until the first connected bind has created connectedMenu.
         */
        private val connectedClickListener = View.OnClickListener { if (connectedMenu != null) connectedMenu?.show() }

        private val disconnectedClickListener = View.OnClickListener { disconnectedMenu.show() }

        fun setOnDeviceRowListener(onDeviceRowListener: DeviceRowListener?) {
            deviceRowListener = onDeviceRowListener
        }

        private fun setDeviceRowAlpha(alpha: Float) {
            deviceImageView.alpha = alpha
            deviceNameView.alpha = alpha
            connectionStateTextView.alpha = alpha
        }

        /**
         * When connected is false, the battery and charging arguments are ignored and the status
         * view gets false, false and 0.
         */
        internal fun setConnected(
                connected: Boolean,
                batteryLevel: Int,
                charging: Boolean,
                supportsRemotePowerOff: Boolean
        ) {
            menuButton.visibility = View.VISIBLE
            if (connected) {
                state = CONNECTED
                connectionStateTextView.text = this.connected
                connectionStateTextView.setTextColor(tealColor)
                setDeviceRowAlpha(1.0f)
                // Builds the menu before attaching the click listener that shows it.
                setupConnectedPopupMenu(supportsRemotePowerOff)
                statusView.setConnected(true, charging, batteryLevel)
                menuButton.setOnClickListener(connectedClickListener)
            } else {
                state = OFFLINE
                connectionStateTextView.text = offline
                // Offline rows are drawn at half opacity and use the disconnected popup menu.
                menuButton.setOnClickListener(disconnectedClickListener)
                connectionStateTextView.setTextColor(grayColor)
                setDeviceRowAlpha(0.5f)
                statusView.setConnected(false, false, 0)
            }
        }

        /**
         * While connecting, reconnecting, searching or setting up, the menu button is hidden but
         * keeps its space. A row click in these states goes to onCancelConnectionPressed.
         */
        internal fun setConnecting() {
            state = CONNECTING
            connectionStateTextView.text = connecting
            connectionStateTextView.setTextColor(blueColor)
            setDeviceRowAlpha(1.0f)
            statusView.setConnecting()
            menuButton.visibility = View.INVISIBLE
        }

        internal fun setReconnecting() {
            state = RECONNECTING
            connectionStateTextView.text = reconnecting
            connectionStateTextView.setTextColor(blueColor)
            setDeviceRowAlpha(1.0f)
            statusView.setConnecting()
            menuButton.visibility = View.INVISIBLE
        }

        internal fun setSearching() {
            state = SEARCHING
            connectionStateTextView.text = searching
            connectionStateTextView.setTextColor(blueColor)
            setDeviceRowAlpha(1.0f)
            statusView.setSearching()
            menuButton.visibility = View.INVISIBLE
        }

        /**
         * Uses CONNECTING as the holder state, so a row click while setting up cancels the
         * connection like the connecting state does.
         */
        internal fun setSettingUp() {
            state = CONNECTING
            connectionStateTextView.text = settingUp
            connectionStateTextView.setTextColor(blueColor)
            setDeviceRowAlpha(1.0f)
            statusView.setConnecting()
            menuButton.visibility = View.INVISIBLE
        }

        /**
         * Slides the whole row 40 dp to the right over 500 ms. fillAfter keeps the row in its
         * moved place after the animation ends.
         */
        internal fun select(connected: Boolean) {
            val resources: Resources = itemView.context.resources
            val px = MeasureUtils.dpToPixels(resources.displayMetrics.density, 40).toFloat()
            val slide = TranslateAnimation(0f, px, 0f, 0f)
            slide.duration = 500
            slide.fillAfter = true
            itemView.startAnimation(slide)
        }

        interface DeviceRowListener {
            fun onNavigation()
            fun onDisconnectPressed()
            fun onConnectPressed()
            fun onPowerOffPressed()
            fun onDeletePressed()
            fun onCancelConnectionPressed()
        }

        /**
         * Holder row states. These are not the PulseDevice.state codes used in onBindViewHolder.
         */
        companion object {
            const val OFFLINE = 0
            const val CONNECTED = 1
            const val CONNECTING = 2
            const val SEARCHING = 3
            const val RECONNECTING = 4
        }

        /**
         * Runs after all property initializers, since it is the last member in the class.
         */
        init {
            deviceNameView = view.findViewById(R.id.titleTextView)
            connectionStateTextView = view.findViewById(R.id.connectionTextView)
            statusView = view.findViewById(R.id.statusView)
            rowView = view.findViewById(R.id.SBSettingsRowView)
            deviceImageView = view.findViewById(R.id.deviceImageView)
            menuButton = view.findViewById(R.id.menuButton)
            disconnectedMenu = if (Build.VERSION.SDK_INT >= 19) {
                android.widget.PopupMenu(view.context, menuButton, Gravity.END)
            } else {
                android.widget.PopupMenu(view.context, menuButton)
            }
            connected = view.context.resources.getString(R.string.DEVICE_STATUS_CONNECTED)
            searching = view.context.resources.getString(R.string.DEVICE_STATUS_SEARCHING)
            connecting = view.context.resources.getString(R.string.DEVICE_STATUS_CONNECTING)
            settingUp = view.context.resources.getString(R.string.DEVICE_STATUS_SETTING_UP)
            offline = view.context.resources.getString(R.string.DEVICE_STATUS_DISCONNECTED)
            reconnecting = view.context.resources.getString(R.string.DEVICE_STATUS_RECONNECTING)
            tealColor = ContextCompat.getColor(view.context, R.color.SBTeal)
            blueColor = ContextCompat.getColor(view.context, R.color.SBBlue)
            redColor = ContextCompat.getColor(view.context, R.color.SBRed)
            grayColor = ContextCompat.getColor(view.context, R.color.SBDividingGreyDark)
            menuButton.setImageResource(R.drawable.ic_more_vert_sbsecondarycolor_16dp)
            // The selector background is applied only on API 21 and later. Older devices use the
            // view's solid colour.
            if (Build.VERSION.SDK_INT >= 21) {
                menuButton.setBackgroundResource(R.drawable.selector_settings_popup_menu_button)
            } else {
                menuButton.setBackgroundColor(view.solidColor)
            }
            setupDisconnectedPopupMenu()
            // A row tap connects an offline device and opens details for a connected one. In every
            // other state it cancels the connection.
            rowView.setOnClickListener {
                when (state) {
                    OFFLINE -> {
                        if (deviceRowListener != null) deviceRowListener!!.onConnectPressed()
                    }

                    CONNECTED -> {
                        if (deviceRowListener != null) deviceRowListener!!.onNavigation()
                    }

                    else -> {
                        if (deviceRowListener != null) deviceRowListener!!.onCancelConnectionPressed()
                    }
                }
            }
        }
    }

    inner class SeparatorViewHolder internal constructor(view: View) : ViewHolder(view)
    inner class AdvertisementBannerViewHolder internal constructor(view: View) : ViewHolder(view) {
        var buttonView: Button

        init {
            buttonView = view.findViewById<Button>(R.id.advertisementBannerButton)!!
        }
    }

    inner class AppSettingsViewHolder internal constructor(view: View) : ViewHolder(view) {
        var titleView: TextView
        var imageView: ImageView

        init {
            titleView = view.findViewById<TextView>(R.id.titleView)!!
            imageView = view.findViewById<ImageView>(R.id.imageView)!!
        }
    }

    inner class InfoViewHolder internal constructor(view: View) : ViewHolder(view) {
        var titleView: TextView
        var imageView: ImageView

        init {
            titleView = view.findViewById<TextView>(R.id.titleView)!!
            imageView = view.findViewById<ImageView>(R.id.imageView)!!
        }
    }

    inner class AddASBPViewHolder internal constructor(view: View) : ViewHolder(view) {
        var titleView: TextView
        var imageView: ImageView

        init {
            titleView = view.findViewById<TextView>(R.id.titleView)!!
            imageView = view.findViewById<ImageView>(R.id.imageView)!!
        }
    }

    inner class UserViewHolder internal constructor(view: View) : ViewHolder(view) {
        var titleView: TextView
        var detailsView: TextView
        var imageView: ImageView
        var userButton: ConstraintLayout

        init {
            titleView = view.findViewById<TextView>(R.id.titleView)!!
            detailsView = view.findViewById<TextView>(R.id.detailsView)!!
            imageView = view.findViewById<ImageView>(R.id.imageView)!!
            userButton = view.findViewById<ConstraintLayout>(R.id.SBSettingsRowView)!!
        }
    }

    /**
     * Implemented by MainSettingsFragment, which receives every row click.
     */
    interface Listener {
        fun onUserInteraction()
        fun onDeviceInteraction(device: PulseDevice, position: Int)
        fun onDeviceConnect(device: PulseDevice)
        fun onDeviceDisconnect(device: PulseDevice)
        fun onDevicePowerOff(device: PulseDevice)
        fun onAddASBPInteraction()
        fun onDeviceDelete(device: PulseDevice)
        fun onBottomSectionInteraction(fragmentId: Int)
        fun onAppSettingsInteraction()
        fun onShopInteraction()
        fun onAdvertisementBannerInteraction()
    }

    /**
     * The view type constants are negative except the banner's, which is 0. The position constants
     * are base row indices before adding the banner offset and the device count.
     */
    companion object {
        private const val userType = -1
        private const val appSettingsType = -2
        private const val deviceSettingsType = -3
        private const val addASBPDeviceType = -4
        private const val separatorType = -5
        private const val lowerSectionType = -6
        private const val whatIsASBPType = 0
        private const val userPosition = 0
        private const val appSettingsPosition = 1
        private const val addASBPPosition = 2
        private const val separatorPosition = 3
        private const val emailCustomerSupportPosition = 4
        private const val faqPosition = 5
        private const val howToVideosPosition = 6
        private const val shopPosition = 7
        private const val rateTheAppPosition = 8
        private const val aboutPosition = 9
    }

    /**
     * Runs after the property initializers above, so connectedDevices already exists when it is
     * filled below.
     */
    init {
        positionsBeforeDeviceRows = 3
        // The fragment must be attached when the adapter is created, because its context is read
        // with !!.
        context = mainSettingsFragment.context!!
        inflater = LayoutInflater.from(context)
        mListener = mainSettingsFragment
        // Attribute index 0 is SBPrimaryColor, which is read below for tintColor.
        val attrs = context.obtainStyledAttributes(intArrayOf(R.attr.SBPrimaryColor, R.attr.device_drawable))
        // The light_theme preference, false by default, chooses between the light and dark
        // smartphone drawables.
        val useColorIcons = SharedPreferencesUtils.getBoolean(context, "light_theme", false)
        appSettingsDrawable = if (useColorIcons) ContextCompat.getDrawable(context, R.drawable.ic_smartphone_light)!! else ContextCompat.getDrawable(context, R.drawable.ic_smartphone_dark)!!
        tintColor = attrs.getColor(0, Color.BLACK)
        // The labels are read in a fixed order: index 0 is app settings and index 7 is about.
        titles = context.resources.getStringArray(R.array.NAV_DRAWER_LABELS)
        appSettingsText = titles[0]
        addASBPText = titles[1]
        emailCustomerSupportText = titles[2]
        faqText = titles[3]
        howToVideosText = titles[4]
        shopText = titles[5]
        rateTheAppText = titles[6]
        aboutText = titles[7]
        for (pd in devices) {
            if (pd.state == 4) connectedDevices.add(pd)
        }
        ParseUtilities.isRegistered()
        // The styled attributes are released after tintColor has been read from them.
        attrs.recycle()
    }
}
