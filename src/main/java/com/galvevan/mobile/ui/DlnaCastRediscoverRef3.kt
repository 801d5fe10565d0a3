package com.galvevan.mobile.ui

/**
 * Same target as DlnaCastRediscoverRef; receiver is typed Any and checked only when invoked.
 */
internal class DlnaCastRediscoverRef3(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as DlnaCastViewModel).rediscover()
    }
}
