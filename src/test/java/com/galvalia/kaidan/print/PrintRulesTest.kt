/*
 * Covers two print rules. Receipt design files are accepted only when their type marker matches
 * and the text parses. BluetoothPrinter.getPairedDevices explains an empty result by permission,
 * adapter state or lack of bonded devices. The Bluetooth test steps through these cases in order
 * with Robolectric shadows, changing one condition at a time.
 */
package com.galvalia.kaidan.print

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PrintRulesTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun designFileOfAnotherKindOrBrokenIsRefused() {
        val file = ReceiptDesignFile(company = "A").encode()
        assertEquals("A", ReceiptDesignFile.parse(file.toByteArray())?.company)
        // Replacing the type marker makes parse return null, as does truncated input.
        assertNull(ReceiptDesignFile.parse(file.replace(ReceiptDesignFile.TYPE, "other").toByteArray()))
        assertNull(ReceiptDesignFile.parse("{".toByteArray()))
    }

    @Test fun pairedPrintersOrWhyNot() {
        // Without BLUETOOTH_CONNECT granted, the permission error comes before any adapter check.
        assertEquals(PrintError.PermissionDenied, BluetoothPrinter.getPairedDevices(ctx).error)
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(false)
        assertEquals(PrintError.BtOff, BluetoothPrinter.getPairedDevices(ctx).error)
        shadowOf(adapter).setEnabled(true)
        // The adapter is enabled but has no bonded devices yet.
        assertEquals(PrintError.NoPairedDevices, BluetoothPrinter.getPairedDevices(ctx).error)
        val dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Printer") }
        shadowOf(adapter).setBondedDevices(setOf(dev))
        // With one bonded device, the result lists its name and address and carries a null error.
        assertEquals(PairedDevices(listOf(BtDevice("Printer", "00:11:22:33:44:55")), null), BluetoothPrinter.getPairedDevices(ctx))
    }
}
