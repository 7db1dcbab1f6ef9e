package com.galvalia.kaidan

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Screenshot of the activity window under Robolectric NATIVE graphics (used by RunApp only).
 * PixelCopy is called directly: Compose's captureToImage() waits for a frame callback that
 * Robolectric never delivers.
 */
fun Activity.captureWindow(): Bitmap {
    val root = window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    var rc = -1
    PixelCopy.request(window, bmp, { rc = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(rc == PixelCopy.SUCCESS) { "PixelCopy failed: $rc" }
    return bmp
}

/** Saves a bitmap as PNG (through java.awt, so it does not depend on Bitmap.compress). */
fun Bitmap.savePng(path: String): File {
    val px = IntArray(width * height)
    getPixels(px, 0, width, 0, 0, width, height)
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    img.setRGB(0, 0, width, height, px, 0, width)
    val f = File(path).absoluteFile
    f.parentFile.mkdirs()
    ImageIO.write(img, "png", f)
    return f
}
