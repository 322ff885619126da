/*
 * Shows video folders in a RecyclerView as a grid or a list, filled first from VideoManager's
 * stored folders and then, when asked, by a background VideoScanner pass. onViewCreated reads
 * Settings, builds the adapter and calls switchToList, which installs the layout manager, the
 * adapter and the pull-to-refresh listener. startSdScanning then runs with the ARG_NEED_SCAN flag
 * set by createInstance. Scan results reach the main thread and are added one at a time, and the
 * list is reloaded from VideoManager when the scan completes. isScanning blocks overlapping scans,
 * and disposables is disposed in onDestroyView so scan callbacks stop once the view is gone.
 */
package com.callevex.ui.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mad.video.R
import com.callevex.adapter.LibraryFolderAdapter
import com.callevex.data.VideoManager
import com.callevex.data.VideoScanner
import com.callevex.data.entity.GalleryDir
import com.callevex.ui.activity.ActivityController
import com.callevex.util.FileUtil
import com.callevex.util.UiUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import tv.danmaku.ijk.Settings

class LibraryFragment : Fragment() {
    var fragmentController: ActivityController? = null

    var isGridMode = true
    var isScanning = false
    lateinit var folderAdapter: LibraryFolderAdapter
    val videoManager = VideoManager()
    lateinit var galleryLayoutManager: RecyclerView.LayoutManager
    lateinit var paddingTopFoldersDecorator: RecyclerView.ItemDecoration
    lateinit var settings: Settings

    var disposables: CompositeDisposable = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not an ActivityController makes this cast throw.
        fragmentController = context as ActivityController?
    }

    /**
     * Sets the top offset of every item to verticalPadding pixels.
     */
    class PaddingTopDecorator(val verticalPadding: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.top = verticalPadding

        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateGridColumns(newConfig.orientation)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_foldergrid, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.dispose()
    }

    override fun onDetach() {
        super.onDetach()
        fragmentController = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settings = Settings(activity)
        isScanning = false
        // a list mode of 0 means grid display
        isGridMode = settings.galleryListMode == 0
        // A disposed CompositeDisposable disposes anything added to it at once, so a recreated
        // view needs a new one after onDestroyView.
        disposables = CompositeDisposable()
        folderAdapter = LibraryFolderAdapter(activity)
        paddingTopFoldersDecorator = PaddingTopDecorator(UiUtils.dipToPx(activity, 20))

        // Must follow the adapter's creation, because switchToList sets the adapter's grid flag
        // and attaches it.
        switchToList(!isGridMode)



        folderAdapter.folderClickListener = object : LibraryFolderAdapter.IFolderItemListener {
            override fun onFolderClicked(folder: GalleryDir) {
                fragmentController?.openVideoListPage(folder.folderFilePath, folder.title)
            }

        }

        // Without arguments nothing is loaded, not even the stored folders.
        arguments?.let {
            startSdScanning(it.getBoolean(ARG_NEED_SCAN))
        }

        activity?.let { act ->
            fragmentController?.let { ac ->
                ac.updateToolbar(false, act.getString(R.string.local_files))
            }
        }

    }


    fun startSdScanning(needScan: Boolean) {
        // Shows the folders VideoManager already holds, sorted by foldersSortId, before any scan
        // starts.
        folderAdapter.setFolders(videoManager.getGalleryFolders(settings.foldersSortId))

        if (!needScan) {
            return
        }

        isScanning = true
        fragmentController?.showProgress(true)
        // Scans the external storage directory and the path from FileUtil on an io thread and
        // delivers each found directory on the main thread.
        disposables.add(VideoScanner().scanObservable(settings.ignoreNoMedia, Environment.getExternalStorageDirectory(), File(FileUtil.getStoragePath(activity, true)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer { dir -> folderAdapter.addFolder(dir) },
                        Consumer<Throwable> {
                            // On failure the progress is hidden and isScanning is cleared so a
                            // later pull can retry, but the list keeps whatever was added so far.
                            it.printStackTrace()
                            isScanning = false
                            fragmentController?.showProgress(false)
                        },
                        Action {
                            isScanning = false
                            fragmentController?.showProgress(false)
                            // Replaces the folders added during the scan with VideoManager's
                            // sorted list.
                            folderAdapter.setFolders(videoManager.getGalleryFolders(settings.foldersSortId))
                            fragmentController?.onScanningCompleted()

                        }
                ))
    }

    fun switchToList(toList: Boolean) {
        isGridMode = !toList
        if (isGridMode) {
            // The span of 2 is replaced at once by updateGridColumns.
            galleryLayoutManager = GridLayoutManager(activity, 2)
            updateGridColumns(activity!!.resources.configuration.orientation)

        } else {
            galleryLayoutManager = LinearLayoutManager(activity)

        }

        // The pull-to-refresh listener below is set again on each call, replacing the old one.
        requireView().findViewById<RecyclerView>(R.id.galleryView).layoutManager = galleryLayoutManager

        folderAdapter.isGridMode = isGridMode
        requireView().findViewById<RecyclerView>(R.id.galleryView).adapter = folderAdapter

        // SwipeRefreshLayout
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            // The swipe spinner is hidden at once; scan progress is shown through
            // fragmentController instead.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false

            // Pulls made while a scan runs are ignored.
            if (!isScanning) {
                startSdScanning(true)
            }
        }
    }

    /**
     * Only a grid layout is changed: landscape gives 4 columns, any other orientation 3; a list
     * layout is left as it is.
     */
    fun updateGridColumns(orientation: Int) {
        if (galleryLayoutManager is GridLayoutManager) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                (galleryLayoutManager as GridLayoutManager).spanCount = 4
            } else {
                (galleryLayoutManager as GridLayoutManager).spanCount = 3
            }
            // Sets the same manager on the RecyclerView again after its span count changes.
            requireView().findViewById<RecyclerView>(R.id.galleryView).layoutManager = galleryLayoutManager
        }
    }

    companion object {
        val ARG_NEED_SCAN = "ARG_NEED_SCAN"

        /**
         * Stores needScan in the arguments, which onViewCreated reads to decide whether to scan.
         */
        fun createInstance(needScan: Boolean): LibraryFragment {
            val instance = LibraryFragment()
            instance.arguments = Bundle().also {
                it.putBoolean(ARG_NEED_SCAN, needScan)
            }
            return instance
        }
    }
}
