/*
 * Binds one stock item to the edit view model so a card can fetch that item's photo by its code.
 */
package com.galvalia.kaidan.ui.docedit

import com.galvalia.kaidan.data.model.StockItem

import kotlinx.coroutines.CoroutineScope

/**
 * โหลดรูปของ [StockItem] หนึ่งรายการสำหรับการ์ดหนึ่งใบ ผ่าน [DocEditViewModel.itemPhoto]
 */
internal class ItemPhotoLoader(
    private val vm:   DocEditViewModel,
    private val item: StockItem,
) {
    /**
     * Callable only inside a coroutine with a CoroutineScope receiver; it returns whatever
     * itemPhoto yields for the code.
     */
    suspend fun CoroutineScope.load() = vm.itemPhoto(item.code)
}
