/*
 * Shows the videos of one folder in a RecyclerView laid out as a grid or a list, and opens the
 * player when an item is tapped. createInstance stores the folder path, the from-player flag and
 * the title in the arguments, and onViewCreated reads them back. That method reads the saved list
 * mode, builds the adapter, sets the layout, loads the folder's items from VideoManager and sets
 * the host's toolbar title. updateGridColumns picks the span count from device type and
 * orientation, and runs again on configuration changes.
 */
package com.callevex.ui.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mad.video.R
import com.callevex.adapter.GalleryVideoAdapter
import com.callevex.data.VideoManager
import com.callevex.data.entity.GalleryDir
import com.callevex.data.entity.GalleryVideoItem
import com.callevex.ui.activity.ActivityController
import com.callevex.ui.activity.PlayerActivity
import com.callevex.util.UiUtils

import java.io.File

import kotlinx.android.synthetic.main.fragment_videogrid.*

import tv.danmaku.ijk.Settings

class LibraryVideoFragment : Fragment() {


    companion object {
        val ARG_PATH = "ARG_PATH"
        val ARG_FROM_PLAYER = "ARG_FROM_PLAYER"
        val ARG_TITLE = "ARG_TITLE"

        /**
         * The title may be null; onViewCreated then shows an empty toolbar title.
         */
        fun createInstance(folderPath: String, fromPlayer: Boolean, title: String?): LibraryVideoFragment {
            val f = LibraryVideoFragment()
            val b = Bundle()
            b.putString(ARG_PATH, folderPath)
            b.putBoolean(ARG_FROM_PLAYER, fromPlayer)
            b.putString(ARG_TITLE, title)
            f.arguments = b
            return f
        }
    }

    var fragmentController: ActivityController? = null
    lateinit var settings: Settings

    lateinit var videoAdapter: GalleryVideoAdapter
    lateinit var paddingTopFoldersDecorator: RecyclerView.ItemDecoration
    var isGridMode = true
    lateinit var layoutManager: RecyclerView.LayoutManager
    val videoManager = VideoManager()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ActivityController, because this cast throws otherwise.
        fragmentController = context as ActivityController
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the span count when a rotation reaches the fragment without it being
        // recreated.
        updateGridColumns(newConfig.orientation)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_videogrid, null)

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter field outlives the view, so its disposables are cleared here.
        videoAdapter.clearDisposables()
    }

    override fun onDetach() {
        super.onDetach()
        fragmentController = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settings = Settings(activity)
        // A saved galleryListMode of 0 means grid, and any other value means list.
        isGridMode = settings.galleryListMode == 0

        videoAdapter = GalleryVideoAdapter(activity)
        paddingTopFoldersDecorator = PaddingTopDecorator(UiUtils.dipToPx(activity, 20))
        // This must run after videoAdapter is assigned, since switchToList attaches the adapter to
        // galleryView.
        switchToList(!isGridMode)

        videoAdapter.videoItemsListener = object : GalleryVideoAdapter.IVideoItemListener {
            override fun onPlayVideo(item: GalleryVideoItem, anchor: View) {
                val fromPlayer = arguments?.getBoolean(ARG_FROM_PLAYER)
                // The item's uri is treated as a file path and turned into a file Uri, and the
                // flag from createInstance is passed along.
                PlayerActivity.playVideo(activity, Uri.fromFile(File(item.uri)), fromPlayer!!)
            }
        }

        // Items load only when arguments exist; the path is wrapped in a GalleryDir and sorted by
        // settings.foldersSortId.
        arguments?.let {
            val item = GalleryDir()
            item.folderFilePath = it.getString(ARG_PATH)
            videoAdapter.setItems(videoManager.getGalleryItems(settings.foldersSortId, item))
        }

        if (activity != null && fragmentController != null) {
            val name = arguments?.getString(ARG_TITLE) ?: ""
            fragmentController!!.updateToolbar(true, name)
        }

    }

    /**
     * Builds a new layout manager on every call and keeps isGridMode and the adapter's grid flag
     * in step. In grid mode it starts at 2 spans and lets updateGridColumns correct that count.
     */
    fun switchToList(toList: Boolean) {
        isGridMode = !toList

        if (isGridMode) {
            layoutManager = GridLayoutManager(activity, 2)
            updateGridColumns(activity!!.resources.configuration.orientation)
        } else {
            layoutManager = LinearLayoutManager(activity)
        }
        galleryView.layoutManager = layoutManager
        videoAdapter.isGridMode = !toList
        galleryView.adapter = videoAdapter
    }

    /**
     * Phones get 3 columns in landscape and 2 in portrait, and other devices get 4 and 3. For
     * example, a tablet in landscape gives 4. With no activity the count stays 2, and in list mode
     * nothing changes.
     */
    fun updateGridColumns(orientation: Int) {
        var gridColumns = 2
        if (activity != null) {
            if (resources.getBoolean(R.bool.isPhone)) {
                gridColumns = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 3 else 2
            } else {
                gridColumns = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 3
            }
        }
        val l = layoutManager
        if (l is GridLayoutManager) {
            l.spanCount = gridColumns
            galleryView.layoutManager = l
        }
    }



    /**
     * Adds verticalPadding pixels above every item it decorates; onViewCreated builds it with 20
     * dp converted to pixels.
     */
    class PaddingTopDecorator : RecyclerView.ItemDecoration {
        val verticalPadding: Int

        constructor(padding: Int) {
            verticalPadding = padding
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            outRect.top = verticalPadding
        }
    }
}
