package com.galvevan.mobile.ui.tabs

// Default content type: no item declares one.
object IdleContentNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
