package com.galvalia.kaidan.print

import kotlinx.serialization.Serializable

/**
 * Design struk yang dibungkus dengan stempel file (type/version) + company/header/footer,
 * supaya bisa disimpan sebagai file JSON lalu dibaca kembali lewat [parse].
 */
@Serializable
data class ReceiptDesignFile(
    val type: String = TYPE,
    val version: Int = 1,
    val company: String = "",
    val header: String = "",
    val footer: String = "",
    val design: ReceiptDesign = ReceiptDesign(),
) {
    fun encode(): String = ReceiptDesign.JSON.encodeToString(serializer(), this)

    companion object {
        const val TYPE = "citspos-receipt-design"
        const val FILE_NAME = "citspos-receipt-design.json"

        /** null = bukan file desain struk yang kita kenali (type mismatch / JSON rusak). */
        fun parse(bytes: ByteArray): ReceiptDesignFile? = runCatching {
            val raw = String(bytes, Charsets.UTF_8).trimStart(*charArrayOf())
            val parsed = ReceiptDesign.JSON.decodeFromString(serializer(), raw)
            if (parsed.type != TYPE) null else parsed
        }.getOrNull()
    }
}
