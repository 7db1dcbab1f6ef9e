package com.galvalia.kaidan.print

/** Why the paired Bluetooth printers could not be listed. */
sealed interface PrintError {
    data object NoBluetooth : PrintError
    data object BtOff : PrintError
    data object PermissionDenied : PrintError
    data object NoPairedDevices : PrintError
}

data class PairedDevices(val devices: List<BtDevice>, val error: PrintError?)
