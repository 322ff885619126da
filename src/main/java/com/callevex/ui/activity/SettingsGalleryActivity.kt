/*
 * Shows gallery settings: clearing the media cache, the ignore-no-media option and choosing
 * folders to ignore. Changing either of the last two sets gallerySettingsChanged. Leaving through
 * either back path then returns RESULT_OK with a need_restart extra. Ignored-folder saves run on
 * an io thread and return to the main thread to refresh the summary text.
 */
package com.callevex.ui.activity

import android.app.Activity
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.mad.video.R
import com.callevex.data.VideoManager
import com.callevex.data.entity.GalleryDir
import com.callevex.ui.dialog.GalleryIgnoreDialog

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import tv.danmaku.ijk.Settings

class SettingsGalleryActivity : AppCompatActivity() {

    lateinit var settings: Settings
    var ignorePicker: GalleryIgnoreDialog? = null
    val videoManager = VideoManager()
    /**
     * Holds every folder-update subscription so that onDestroy can dispose of them together.
     */
    var disposables = CompositeDisposable()
    /**
     * This flag is set by either setting change and never cleared. It decides whether leaving
     * reports need_restart.
     */
    var gallerySettingsChanged = false

    /**
     * Matches the on-screen back button so both exits report the same result. With no change, the
     * default back handling runs and no result is set here.
     */
    override fun onBackPressed() {
        if (gallerySettingsChanged) {
            intent.putExtra("need_restart", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_settings_gallery)
        settings = Settings(this)
        findViewById<RelativeLayout>(R.id.clear_media_cache_container).setOnClickListener {
            videoManager.clearMediaCache(this)
            Toast.makeText(this, R.string.media_cache_cache_cleared, Toast.LENGTH_SHORT).show()
        }

        val check = findViewById<CheckBox>(R.id.ignore_no_media_check)
        // The box is filled before the listener is attached, so loading the stored value does not
        // mark the settings as changed.
        check.isChecked = settings.ignoreNoMedia
        check.setOnCheckedChangeListener { _, isChecked ->
            settings.ignoreNoMedia = isChecked
            gallerySettingsChanged = true
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            if (gallerySettingsChanged) {
                intent.putExtra("need_restart", true)
                setResult(Activity.RESULT_OK, intent)
            }
            finish()
        }

        // The description is set from this list; each opening of the dialog reads the folders
        // again, so it shows the saved state.
        val folders = videoManager.getGalleryFolders(settings.foldersSortId)
        updateFolderDescription(folders)
        findViewById<RelativeLayout>(R.id.ignore_container).setOnClickListener {
            ignorePicker = GalleryIgnoreDialog(this)
            ignorePicker?.setList(videoManager.getGalleryFolders(settings.foldersSortId), object : GalleryIgnoreDialog.ItemSelectionListener {
                override fun ignore(list: List<GalleryDir>) {
                    gallerySettingsChanged = true
                    // Saves the chosen folders and reads the list back on an io thread, then
                    // updates the summary on the main thread. Any failure goes to emitter.onError
                    // and is printed by ErrorPrinter.
                    disposables.add(Observable.create(ObservableOnSubscribe<List<GalleryDir>> { emitter ->
                        try {
                            videoManager.updateIgnoredFolders(list)
                            emitter.onNext(videoManager.getGalleryFolders(settings.foldersSortId))
                            emitter.onComplete()
                        } catch (e: Throwable) {
                            emitter.onError(e)
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<GalleryDir>> { updated -> updateFolderDescription(updated) }, ErrorPrinter.instance))
                }
            })
            ignorePicker?.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops delivery of any folder update still in progress, so its result is not
        // applied to this activity's views.
        disposables.dispose()
    }

    /**
     * Builds the summary from the titles of ignored folders, each followed by a semicolon and a
     * space. For example, ignored Camera and Music give "Camera; Music; ". If no folder is
     * ignored, the field is cleared.
     */
    fun updateFolderDescription(list: List<GalleryDir>) {
        var text = ""
        for (d in list) {
            if (d.ignored) {
                text += d.title + "; "
            }
        }
        val folders = findViewById<TextView>(R.id.ignored_folders_value)
        folders.text = text
    }
}
