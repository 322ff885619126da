// View accessors for layout act_main, in the package the Kotlin Android Extensions plugin (gone in
// Kotlin 2) generated them in.
package kotlinx.android.synthetic.main.act_main

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.callevex.ui.view.CastingButton
import com.callevex.ui.view.FakeAdButton
import com.mad.video.R

/**
 * Each property calls findViewById on every read, with no cache, and the declared type picks the
 * generic cast, so a view of another class under that id fails on access.
 */
val Activity.adButton: FakeAdButton get() = findViewById(R.id.adButton)
val Activity.grid_list: ImageView get() = findViewById(R.id.grid_list)
val Activity.menu: View get() = findViewById(R.id.menu)
val Activity.main_content: ViewGroup get() = findViewById(R.id.main_content)
val Activity.casting: CastingButton get() = findViewById(R.id.casting)
val Activity.banner_container: ViewGroup get() = findViewById(R.id.banner_container)
val Activity.progress: View get() = findViewById(R.id.progress)
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
/**
 * back is also declared in the act_settings package, so a file importing both must alias one.
 */
val Activity.back: View get() = findViewById(R.id.back)
