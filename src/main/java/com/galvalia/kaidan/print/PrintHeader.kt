package com.galvalia.kaidan.print

/** Company name, header lines (address, phone…) and footer printed around a document. */
data class PrintHeader(val company: String, val lines: String, val footer: String)
