package top.drarivan.carbonoffice.ui

/** Sorts a slide's animations by ascending order, for playback and for the overlay's badges. */
internal class SlideAnimationOrderComparator : Comparator<CarbonRustViewerActivity.SlideAnimationMeta> {
    override fun compare(a: CarbonRustViewerActivity.SlideAnimationMeta, b: CarbonRustViewerActivity.SlideAnimationMeta): Int =
        compareValues(a.order, b.order)
}
