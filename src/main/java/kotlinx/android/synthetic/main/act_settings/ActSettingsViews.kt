// View accessors for layout act_settings, in the package the Kotlin Android Extensions plugin (gone
// in Kotlin 2) generated them in.
package kotlinx.android.synthetic.main.act_settings

import android.app.Activity
import android.view.View
import com.mad.video.R

val Activity.player_container: View get() = findViewById(R.id.player_container)
val Activity.subtitles_container: View get() = findViewById(R.id.subtitles_container)
val Activity.gallery_container: View get() = findViewById(R.id.gallery_container)
val Activity.casting_container: View get() = findViewById(R.id.casting_container)
val Activity.back: View get() = findViewById(R.id.back)
