/*
 * Stores one downscaled JPEG per item code in a given directory and loads it back through an
 * in-memory cache. save decodes the photo string via bytesOf, shrinks it to at most 320 pixels on
 * the longer side, flattens it onto white, and writes it next to a .key file holding the input's
 * length and hash. load reads the JPEG and caches it by file path; save evicts that path so the
 * next load decodes the new file.
 */
package com.galvalia.kaidan.data.local

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Base64
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Lokale Bildablage: je Artikel ein klein skaliertes JPEG "<code>.jpg"
 * plus eine ".key"-Datei, die erkennt, ob sich das Foto geändert hat.
 */
object ItemImages {
    private const val SIZE = 320
    /**
     * Holds up to 120 decoded bitmaps, keyed by file path.
     */
    private val cache = LruCache<String, ImageBitmap>(120)

    /**
     * Bereinigter Dateiname; der Hash des Original-Codes macht Codes,
     * die nur bei unerlaubten Zeichen verschieden sind, (fast) eindeutig.
     */
    private fun safe(code: String): String =
        code.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80) +
            "_" + Integer.toHexString(code.hashCode())

    /**
     * Example: code "A/B" becomes "A_B_" plus the hex of its hashCode, then ".jpg".
     */
    fun file(dir: File, code: String) = File(dir, "${safe(code)}.jpg")

    // Merkt sich Länge und Hash der zuletzt gespeicherten Bilddaten, damit
    // ein geändertes Foto bei gleichem Code erkannt wird.
    private fun keyFile(dir: File, code: String) = File(dir, "${safe(code)}.key")

    /** Foto-Bytes aus 0x-Hex, data:-URI oder Base64; null bei Fehler oder höchstens 16 Bytes. */
    fun bytesOf(data: String): ByteArray? = runCatching {
        val t = data.trim()
        when {
            // Each pair of hex digits after 0x becomes one byte; a non-hex digit throws, and
            // runCatching turns that into null.
            t.startsWith("0x", true) ->
                t.substring(2).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // Only the part after the comma of a data: URI is Base64-decoded.
            t.startsWith("data:", true) -> Base64.decode(t.substringAfter(","), Base64.DEFAULT)
            else -> Base64.decode(t, Base64.DEFAULT)
        }
    }.getOrNull()?.takeIf { it.size > 16 }

    /**
     * Speichert das übergebene Foto lokal als verkleinertes JPEG. Ein leerer
     * Wert löscht Bild und Schlüssel und meldet false.
     */
    fun save(dir: File, code: String, data: String?): Boolean {
        val f = file(dir, code)
        val k = keyFile(dir, code)
        if (data.isNullOrBlank()) {
            f.delete()
            k.delete()
            return false
        }
        // Change detection uses the raw string's length and hashCode, compared with the stored
        // .key text.
        val key = "${data.length}:${data.hashCode()}"
        // Unverändertes Foto: nichts neu zu schreiben.
        if (f.exists() && k.exists() && runCatching { k.readText() }.getOrNull() == key) return true

        val bytes = bytesOf(data) ?: return false

        // The first pass reads only the dimensions; outWidth stays non-positive when the bytes are
        // not a decodable image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0) return false
        // Doubles the sample size while both sides would stay at least 320. A 1280x960 photo gets
        // sample 2 and decodes at 640x480.
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= SIZE &&
            bounds.outHeight / (sample * 2) >= SIZE
        ) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return false
        // Continuing the example, scale is 320/640 = 0.5, giving 320x240; images already within
        // 320 keep scale 1 and are used as decoded.
        val scale = minOf(1f, SIZE / maxOf(bmp.width, bmp.height).toFloat())
        val out = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * scale).toInt().coerceAtLeast(1),
                (bmp.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else bmp
        // JPEG kennt kein Transparent: auf Weiß flatten statt schwarz.
        val flat = Bitmap.createBitmap(out.width, out.height, Bitmap.Config.ARGB_8888)
        Canvas(flat).apply {
            drawColor(android.graphics.Color.WHITE)
            drawBitmap(out, 0f, 0f, null)
        }
        dir.mkdirs()
        // Writes a quality-85 JPEG, replacing any earlier file for this code.
        FileOutputStream(f).use {
            flat.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }
        // Schlüssel erst nach dem Schreiben des Bildes festhalten.
        k.writeText(key)
        // Das cachierte Bitmap zeigt sonst bis zum Prozess-Neustart das
        // alte Foto obwohl die Datei schon wechselte.
        cache.remove(f.path)
        return true
    }

    /** Gecachtes Laden des gespeicherten Fotos; null, wenn keines vorhanden oder lesbar ist. */
    fun load(dir: File, code: String): ImageBitmap? {
        val f = file(dir, code)
        // A cache hit skips the disk. A failed decode yields null and is not cached, so it is
        // tried again on the next call.
        cache.get(f.path)?.let { return it }
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.path)?.asImageBitmap() }
            .getOrNull()
            ?.also { cache.put(f.path, it) }
    }
}
