package top.drarivan.carbonoffice.ui

/** コンパレータ */
internal class ActiveAnimationsForSlideComparator<T> : Comparator<T> {
    /**
     * Unchecked cast: non-SlideAnimationMeta elements throw ClassCastException. Sorts by ascending
     * order.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as CarbonRustViewerActivity.SlideAnimationMeta).order, (b as CarbonRustViewerActivity.SlideAnimationMeta).order)
}
