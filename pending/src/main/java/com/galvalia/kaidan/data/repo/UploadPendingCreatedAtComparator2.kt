/*
 * Compares SalesDoc elements by createdAt, ascending; any element that is not a SalesDoc throws on
 * the cast.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.SalesDoc

class UploadPendingCreatedAtComparator2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SalesDoc).createdAt, (b as SalesDoc).createdAt)
}
