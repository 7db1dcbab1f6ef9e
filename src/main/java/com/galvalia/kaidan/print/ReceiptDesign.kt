/*
 * Holds a receipt's print layout (logo, text sizes, bold flags, alignments, which sections and QR
 * code appear) as a value that round-trips through JSON. encode writes the whole object with the
 * shared JSON setup. decode reads it back and returns the default design for null, blank or
 * unreadable input, so callers always get a usable object.
 */
package com.galvalia.kaidan.print

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Every property has a default, so JSON with a key missing still decodes and that property takes
 * its default.
 */
@Serializable
data class ReceiptDesign(
    val logo: String = "",
    val logoWidth: Int = 60,
    val logoAlign: String = "C",
    val logoDither: Boolean = true,
    val companySize: Int = 28,
    val companyBold: Boolean = true,
    val companyAlign: String = "C",
    val headerSize: Int = 18,
    val headerBold: Boolean = false,
    val headerAlign: String = "C",
    val bodySize: Int = 21,
    val footerSize: Int = 21,
    val footerBold: Boolean = false,
    val footerAlign: String = "C",
    val showTitle: Boolean = true,
    val showDocNo: Boolean = true,
    val showDate: Boolean = true,
    val showRef: Boolean = true,
    val showCustomer: Boolean = true,
    val showCustomerCode: Boolean = true,
    val showItemCode: Boolean = false,
    val showUom: Boolean = true,
    val showDiscount: Boolean = true,
    val showLineTax: Boolean = true,
    val showSerials: Boolean = true,
    val showSubtotal: Boolean = true,
    val showTax: Boolean = true,
    val showPayments: Boolean = true,
    val showRemark: Boolean = true,
    val showPrintedTime: Boolean = true,
    val showUser: Boolean = true,
    val showEInvoiceQr: Boolean = true,
    val qrSize: Int = 60
) {
    fun encode(): String = JSON.encodeToString(serializer(), this)

    companion object {
        const val MIN_SIZE = 12
        const val MAX_SIZE = 48

        val JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            // A JSON null for a non-nullable property takes that property's default instead of
            // failing.
            coerceInputValues = true
            prettyPrint = true
        }

        /** Falls back to the default design when the input is blank or cannot be parsed. */
        fun decode(s: String?): ReceiptDesign {
            if (s.isNullOrBlank()) return ReceiptDesign()
            // Any failure, such as malformed JSON or a wrong value type, drops the whole input and
            // gives all defaults, not a partial design.
            return runCatching { JSON.decodeFromString(serializer(), s) }
                .getOrElse { ReceiptDesign() }
        }
    }
}
