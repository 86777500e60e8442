/*
 * Predicate over addresses: true when the manager's newSync map gives null for that address, as it
 * does when there is no entry.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

class SyncToAllFilter(private val gattManager: GattManager, private val beat: Int): (String) -> Boolean  {
    override fun invoke(it: String): Boolean {
        return gattManager.devices.newSync[it] == null
    }
}
