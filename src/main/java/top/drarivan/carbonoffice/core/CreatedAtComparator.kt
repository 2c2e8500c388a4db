package top.drarivan.carbonoffice.core

// Orders pending items by creation time, oldest first.
internal class CreatedAtComparator : Comparator<PendingBugSampleQueue.PendingItem> {
    /**
     * Equal timestamps compare as 0, with no further tie-break.
     */
    override fun compare(o1: PendingBugSampleQueue.PendingItem, o2: PendingBugSampleQueue.PendingItem): Int =
        compareValues(o1.createdAtMs, o2.createdAtMs)
}
