/*
 * Sorts SalesDoc elements by createdAt in ascending order; a non-SalesDoc element fails the cast.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.SalesDoc

class UploadPendingCreatedAtComparator1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SalesDoc).createdAt, (b as SalesDoc).createdAt)
}
