package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.SalesDoc

private class CreatedAtComparatorOne : Comparator<SalesDoc> {
    /**
     * Sorts oldest first by createdAt.
     */
    override fun compare(a: SalesDoc, b: SalesDoc): Int = compareValues(a.createdAt, b.createdAt)
}
