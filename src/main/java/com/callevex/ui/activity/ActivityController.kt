/*
 * Declares what an activity offers other UI code: two views, plus calls for scan completion,
 * navigation, progress and toolbar state.
 */
package com.callevex.ui.activity

import android.view.View

interface ActivityController {
    val menuView: View
    val gridSwitchView: View

    fun onScanningCompleted()
    fun openVideoListPage(folderPath: String?, title: String?)
    fun showProgress(show: Boolean)
    fun updateToolbar(showBack: Boolean, title: String)
}
