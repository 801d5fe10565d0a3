/*
 * Adapts the view model's clear call into a no-argument callback object.
 */
package com.galvevan.mobile.ui.tabs

import com.galvevan.mobile.ui.SearchViewModel

internal class ClearSearchAction(
    private val viewModel: SearchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clear()
    }
}
