package com.galvalia.kaidan.data.local

import com.galvalia.kaidan.data.model.SalesDoc
import kotlinx.serialization.Serializable

/**
 * 手元に残す帳票ストア。
 */
@Serializable
data class LocalDocs(
    /** 種別→番号の採番カウンタ */
    val counters: Map<String, Int> = emptyMap(),
    /** 手元の帳票の最新版 */
    val docs: List<SalesDoc> = emptyList(),
    /** まだ同期していない帳票のキー */
    val unsynced: List<String> = emptyList(),
    /** 下書きの帳票 */
    val drafts: List<SalesDoc> = emptyList(),
    /** 消去基準の時刻（空=未設定） */
    val clearedBefore: String = "",
)
