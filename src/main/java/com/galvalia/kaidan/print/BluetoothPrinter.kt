/*
 * Lists bonded Bluetooth devices and prints a bitmap receipt to one of them over a classic RFCOMM
 * socket. paired and print check, in order, the connect permission, the adapter and whether
 * Bluetooth is on, and throw an IOException with a localized message at the first failure.
 * getPairedDevices reports the same checks as a PrintError instead. print turns the bitmap into
 * one-bit-per-pixel bytes with rasterBytes, connects, writes the bytes in throttled chunks for
 * each copy, and always closes the socket. The object keeps no mutable state; only the service
 * UUID is built lazily and shared.
 */
package com.galvalia.kaidan.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.core.content.ContextCompat
import com.galvalia.kaidan.util.tr
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 蓝牙直连打印：已配对设备列表 + 经典蓝牙（SPP / RFCOMM）写入位图。
 */
object BluetoothPrinter {

    // Read on first connect only, so the rest of the object works without it.
    private val SPP: UUID by lazy { UUID.fromString("") }

    /** 不同 Android 版本所需权限不同（<31 不需要该权限） */
    val permission: String? = if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_CONNECT else null

    /**
     * Below API 31 permission is null, so this is always true there; otherwise it checks the
     * runtime grant.
     */
    fun hasPermission(ctx: Context): Boolean =
        permission == null || ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * A missing BluetoothManager and a missing adapter both end up as the same IOException.
     */
    private fun adapter(ctx: Context): BluetoothAdapter =
        (ctx.getSystemService(BluetoothManager::class.java))?.adapter
            ?: throw IOException(tr("这台设备不支持蓝牙", "This device has no Bluetooth"))

    /** 已配对的设备 */
    @SuppressLint("MissingPermission")
    fun paired(ctx: Context): List<BtDevice> {
        if (!hasPermission(ctx)) throw IOException(tr("没有蓝牙权限", "Bluetooth permission not granted"))
        val a = adapter(ctx)
        if (!a.isEnabled) throw IOException(tr("", "Bluetooth is turned off"))
        // A null bonded set gives an empty list; unnamed devices are shown by address, and sorting
        // ignores case.
        return (a.bondedDevices ?: emptySet())
            .map { BtDevice(it.name ?: it.address, it.address) }
            .sortedBy { it.name.lowercase() }
    }

    /** [paired] with the reason as a [PrintError] instead of an exception. */
    fun getPairedDevices(ctx: Context): PairedDevices {
        // The checks run in the same order as in paired, so the first failing one wins;
        // NoPairedDevices is reported only when all checks passed and the list is empty.
        val error = when {
            !hasPermission(ctx) -> PrintError.PermissionDenied
            ctx.getSystemService(BluetoothManager::class.java)?.adapter == null -> PrintError.NoBluetooth
            !adapter(ctx).isEnabled -> PrintError.BtOff
            else -> null
        }
        val devices = if (error == null) paired(ctx) else emptyList()
        return PairedDevices(devices, error ?: PrintError.NoPairedDevices.takeIf { devices.isEmpty() })
    }

    /** 把一张小票位图发到指定设备打印 N 联。 */
    @SuppressLint("MissingPermission")
    suspend fun print(ctx: Context, address: String, receipt: Bitmap, copies: Int = 1) = withContext(Dispatchers.IO) {
        if (!hasPermission(ctx)) throw IOException(tr("没有蓝牙权限", "Bluetooth permission not granted"))
        val a = adapter(ctx)
        if (!a.isEnabled) throw IOException(tr("", "Bluetooth is turned off"))
        val dev = a.getRemoteDevice(address)
        // A failure to cancel discovery is ignored; a running scan is stopped so it does not
        // compete with the connection.
        runCatching { a.cancelDiscovery() }

        // The bitmap is rasterized once, before connecting, and reused for every copy.
        val data = rasterBytes(receipt)
        var sock: BluetoothSocket? = null
        try {
            sock = dev.createRfcommSocketToServiceRecord(SPP)
            try {
                sock.connect()
            } catch (e: IOException) {
                // The failed socket is closed before the second one is made; if the insecure
                // connect also fails, its IOException goes to the outer catch.
                runCatching { sock.close() }
                // 标准 SPP 连不上时回退到“非安全” RFCOMM
                sock = dev.createInsecureRfcommSocketToServiceRecord(SPP)
                sock.connect()
            }
            val out = sock.outputStream
            // Copies are clamped to 1..5, so 0 still prints one and 9 prints five.
            repeat(copies.coerceIn(1, 5)) {
                var i = 0
                while (i < data.size) {
                    // Writes go out in pieces of at most 2048 bytes; 5000 bytes are sent as 2048,
                    // 2048 and 904.
                    val n = minOf(2048, data.size - i)
                    out.write(data, i, n)
                    out.flush()
                    i += n
                    Thread.sleep(15)    // 每块之间稍作停顿
                }
            }
            // 等打印机把数据打完再关连接
            Thread.sleep(1200)
        } catch (e: IOException) {
            // Every IOException in the try, including write failures, is rethrown with the connect
            // message plus the original text.
            throw IOException(
                tr("无法连接打印机，请确认打印机已开机并已配对",
                   "Cannot connect to the printer. Make sure it is on and paired.") +
                    " (${e.message.orEmpty()})"
            )
        } finally {
            // Runs on success and on failure; a close error is swallowed so it cannot replace the
            // exception being thrown.
            runCatching { sock?.close() }
        }
    }

    // ===== 位图光栅 =====
    fun rasterBytes(bmp: Bitmap): ByteArray {
        val w = bmp.width
        val h = bmp.height
        // Rows round up to whole bytes: a 10-pixel row takes 2 bytes, and its last 6 bits stay
        // clear.
        val bw = (w + 7) / 8
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val out = ByteArrayOutputStream(bw * h + 64)
        out.write(byteArrayOf())
        var y0 = 0
        val chunk = 128
        while (y0 < h) {
            // Rows are handled in bands of up to 128; a 300-row image gives bands of 128, 128 and
            // 44.
            val bh = minOf(chunk, h - y0)
            out.write(byteArrayOf())
            for (y in y0 until y0 + bh) {
                for (bx in 0 until bw) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val x = bx * 8 + bit
                        if (x < w) {
                            val p = px[y * w + x]
                            // Integer luma with weights 299/587/114 ignores alpha; pure red gives
                            // 76, white gives 255, and a fully transparent pixel with zero RGB
                            // gives 0.
                            val luma = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                            // Values below 150 set the bit, with the leftmost pixel in the high
                            // bit, so red prints black and white stays blank.
                            if (luma < 150) b = b or (0x80 shr bit)   // 深色 = 打印黑点
                        }
                    }
                    out.write(b)
                }
            }
            y0 += bh
        }
        out.write(byteArrayOf())
        out.write(byteArrayOf())
        return out.toByteArray()
    }
}
