// View accessors for layout fragment_videogrid, in the package the Kotlin Android Extensions plugin
// (gone in Kotlin 2) generated them in.
package kotlinx.android.synthetic.main.fragment_videogrid

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mad.video.R

val Fragment.galleryView: RecyclerView get() = requireView().findViewById(R.id.galleryView)
