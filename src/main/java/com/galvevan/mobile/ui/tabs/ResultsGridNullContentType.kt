package com.galvevan.mobile.ui.tabs

// Default content type: no item declares one.
object ResultsGridNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all grid cells share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
