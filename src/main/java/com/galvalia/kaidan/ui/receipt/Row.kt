/*
 * Holds one KnockOff with its checked flag and an amount kept as text.
 */
package com.galvalia.kaidan.ui.receipt

import com.galvalia.kaidan.data.model.KnockOff

internal data class Row(val k: KnockOff, val checked: Boolean = false, val amount: String = "")
