/*
 * Scans one barcode with Google Code Scanner and reports the outcome through callbacks, with
 * messages in the current language. A module-availability check runs first, and only when it
 * reports the module present does the scan start. Otherwise it requests the module download and
 * tells the caller to retry, and a failed check is reported as scanning being unavailable.
 */
package com.galvalia.kaidan.util

import android.content.Context
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Barcode camera scanner using Google Code Scanner. If the module isn't on the
 * device yet, asks for it to be downloaded and tells the operator to retry.
 */
fun scanBarcode(
    context: Context,
    onResult: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // Accepts every barcode format, with auto-zoom enabled.
    val scanner = GmsBarcodeScanning.getClient(
        context,
        GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .enableAutoZoom()
            .build(),
    )
    val installer = ModuleInstall.getClient(context)

    // The check is asynchronous, so the scan and the install request both start inside its success
    // listener.
    installer.areModulesAvailable(scanner)
        .addOnSuccessListener { response ->
            if (response.areModulesAvailable()) {
                scanner.startScan()
                    .addOnSuccessListener { barcode ->
                        val code = barcode.rawValue?.trim().orEmpty()
                        // A null or whitespace-only value trims to empty and is dropped, so
                        // neither onResult nor onError fires.
                        if (code.isNotEmpty()) onResult(code)
                    }
                    .addOnFailureListener { e ->
                        val msg = e.message ?: ""
                        onError(tr("扫码失败：$msg", "Scan failed: $msg"))
                    }
            } else {
                // Model not present yet — download it, then ask to retry.
                installer.installModules(
                    ModuleInstallRequest.newBuilder().addApi(scanner).build(),
                )
                // This fires right after requesting the install, without waiting for it to finish,
                // so the caller must rescan later.
                onError(
                    tr(
                        "正在下载扫码模块（首次使用），请约 1 分钟后再试",
                        "Downloading the scanner module (first use). Please try again in about a minute.",
                    ),
                )
            }
        }
        .addOnFailureListener { e ->
            val msg = e.message ?: ""
            onError(
                tr(
                    "此设备无法使用相机扫码（需要 Google Play 服务）：$msg",
                    "Camera scanning is not available on this device (requires Google Play services): $msg",
                ),
            )
        }
}
