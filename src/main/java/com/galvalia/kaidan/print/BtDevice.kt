/*
 * Holds a Bluetooth device's display name together with its hardware address.
 */
package com.galvalia.kaidan.print

data class BtDevice(val name: String, val address: String)
