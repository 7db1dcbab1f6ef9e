package com.galvalia.kaidan.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** The receipt logo, kept as raw base64 PNG (no "data:" prefix). */
object LogoImage {

    fun decode(b64: String): Bitmap? = if (b64.isBlank()) null else runCatching {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    /** Reads a picked picture, scales it to at most 576 px wide (the 80mm head) and encodes it. */
    fun prepare(ctx: Context, uri: Uri): String? = runCatching {
        val src = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (src == null || src.width <= 0) return null
        val w = minOf(src.width, 576)
        val bmp = if (w == src.width) src else Bitmap.createScaledBitmap(src, w, maxOf(1, src.height * w / src.width), true)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()

    /** Scaled to [widthPx] in black and white: shades as dots (error diffusion) or a plain threshold. */
    fun forPrint(b64: String, widthPx: Int, dither: Boolean): Bitmap? {
        val src = decode(b64) ?: return null
        if (widthPx <= 0 || src.width <= 0) return null
        val h = maxOf(1, src.height * widthPx / src.width)
        val scaled = Bitmap.createScaledBitmap(src, widthPx, h, true)
        val px = IntArray(widthPx * h)
        scaled.getPixels(px, 0, widthPx, 0, 0, widthPx, h)
        // grey over white, so a transparent background prints as paper
        val g = FloatArray(px.size) {
            val p = px[it]; val a = Color.alpha(p) / 255f
            val luma = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000f
            luma * a + 255f * (1 - a)
        }
        for (y in 0 until h) for (x in 0 until widthPx) {
            val i = y * widthPx + x
            val v = if (g[i] < 128) 0f else 255f
            if (dither) {
                val err = g[i] - v
                if (x + 1 < widthPx) g[i + 1] += err * 7 / 16
                if (y + 1 < h) {
                    if (x > 0) g[i + widthPx - 1] += err * 3 / 16
                    g[i + widthPx] += err * 5 / 16
                    if (x + 1 < widthPx) g[i + widthPx + 1] += err * 1 / 16
                }
            }
            px[i] = if (v == 0f) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(px, widthPx, h, Bitmap.Config.ARGB_8888)
    }
}
