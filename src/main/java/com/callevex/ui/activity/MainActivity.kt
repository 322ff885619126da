/*
 * Hosts the main library screen, swapping LibraryFragment and a LibraryVideoFragment opened for
 * one folder path in a single container, and tracks which one is shown through videoDetailsMode.
 * onCreate wires the toolbar buttons, the casting button, the settings popup and the ads, then
 * asks for storage permission before the first LibraryFragment is shown. scheduledScanning records
 * whether a scan is still owed: it is set when settings ask for a restart while the video list is
 * open and cleared by onScanningCompleted, so the next return to the library decides whether to
 * scan. The grid/list choice is stored in Settings.galleryListMode and pushed to whichever
 * fragment is current.
 */
package com.callevex.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.mad.video.R
import com.callevex.KiwiApp
import com.callevex.component.casting.CastVideoController
import com.callevex.data.ads.Ad
import com.callevex.data.ads.AdManager
import com.callevex.ui.dialog.OpenVideoStreamDialog
import com.callevex.ui.dialog.SimpleAlertDialog
import com.callevex.ui.fragment.LibraryFragment
import com.callevex.ui.fragment.LibraryVideoFragment
import com.callevex.ui.view.SettingsGalleryPopupView
import com.callevex.util.UiUtils

import kotlinx.android.synthetic.main.act_main.*

import tv.danmaku.ijk.Settings

class MainActivity : AppCompatActivity(), ActivityController {

    /**
     * These hold the most recently created instances and are replaced on every show call, so they
     * can point at a detached fragment; callers check isDetached before use.
     */
    private var libraryVideoFragment: LibraryVideoFragment? = null
    private var libraryFragment: LibraryFragment? = null

    /**
     * True while LibraryVideoFragment is the shown fragment; back handling, the grid toggle and
     * settings results branch on it.
     */
    var videoDetailsMode = false

    lateinit var castController: CastVideoController

    /**
     * Created in onCreate before any ad call, and destroyed only when the activity is finishing.
     */
    private lateinit var ad: Ad
    /**
     * Set after a button ad has been shown so that onResume loads a new one; loadButtonAd clears
     * it again.
     */
    var reloadButtonAd = false
    lateinit var settings: Settings
    /**
     * Matched in onRequestPermissionsResult to pick out the storage permission request.
     */
    private val permissionRequestCode = 625

    /**
     * Starts true so the first LibraryFragment scans; onScanningCompleted clears it, and a
     * settings restart while the video list is showing sets it again.
     */
    var scheduledScanning = true

    /**
     * The reload flag is cleared before loading, so an onResume during a pending load does not
     * start a second one; the button appears only after a successful load and is hidden on
     * failure.
     */
    private fun loadButtonAd() {
        reloadButtonAd = false
        ad.loadButtonAd(object : Ad.AdLoadListener {
            override fun onFail() {
                adButton.hide()
            }

            override fun onLoad() {
                adButton.show()
            }

        })
    }

    override val gridSwitchView: View
        get() = grid_list

    override val menuView: View
        get() = menu

    /**
     * The new mode goes only to the fragment that matches videoDetailsMode; a missing or detached
     * fragment is skipped.
     */
    private fun switchCurrentFragmentList(switchToList: Boolean) {
        if (videoDetailsMode) {
            libraryVideoFragment?.takeIf { !it.isDetached }?.switchToList(switchToList)
        } else {
            libraryFragment?.takeIf { !it.isDetached }?.switchToList(switchToList)
        }
    }

    /**
     * Request code 33 is the one used to start MainSettingsActivity. A restart request triggers a
     * scan at once while the library is shown; while the video list is shown the scan is deferred
     * through scheduledScanning and runs when showLibraryFragment is next called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            val needRestart = data?.getBooleanExtra("need_restart", false) ?: false
            if (needRestart) {
                if (videoDetailsMode) {
                    scheduledScanning = true
                } else {
                    libraryFragment?.takeIf { !it.isDetached }?.startSdScanning(true)
                }
            }
        }
    }

    /**
     * In the video list, back returns to a new LibraryFragment instead of leaving, and scans only
     * if a scan is still owed.
     */
    override fun onBackPressed() {
        if (videoDetailsMode) {
            videoDetailsMode = false
            showLibraryFragment(scheduledScanning)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main)
        // Init ad
        ad = AdManager.createPrimaryInstance(this)
        ad.init(true)

        // Reset on each creation so the first library shown after the activity is recreated scans
        // again.
        scheduledScanning = true
        // cast state initialization
        castController = CastVideoController(main_content)
        castController.setCastStateListener(object : CastVideoController.ICastStateListener {
            // The button is shown only if castController.isCasting is still true when this
            // callback runs.
            override fun onStartCasting() {
                showCastingNowButton(castController.isCasting)
            }

            override fun onStopCasting() {
                showCastingNowButton(false)
            }
        })

        casting.setOnClickListener {
            castController.openCastActivity()
        }

        settings = Settings(this)

        menu.setOnClickListener {
            val popup = SettingsGalleryPopupView(this)
            popup.show(menu, object : SettingsGalleryPopupView.SettingsListener {
                override fun onOpenStream() {
                    popup.dismiss()
                    OpenVideoStreamDialog(this@MainActivity, false).show()
                }

                override fun onSettings() {
                    popup.dismiss()
                    // The result comes back to onActivityResult under code 33.
                    startActivityForResult(Intent(this@MainActivity, MainSettingsActivity::class.java), 33)
                }

                override fun onDismiss() {
                }

            })
        }
        updateGridSwitchIcon()
        // The stored setting is flipped first, then the icon is redrawn from it, then the fragment
        // is switched. For example, a stored 1 becomes 0 and the fragment receives false. Any
        // value other than 1 counts as grid mode and becomes 1.
        grid_list.setOnClickListener {
            // 1 is list mode, 0 is grid mode
            var listMode = settings.galleryListMode == 1
            if (listMode) {
                settings.galleryListMode = 0
                listMode = false
            } else {
                settings.galleryListMode = 1
                listMode = true
            }
            updateGridSwitchIcon()
            switchCurrentFragmentList(listMode)
        }

        // Matches the system back in video mode, but does nothing in library mode instead of
        // closing the activity.
        back.setOnClickListener {
            if (videoDetailsMode) {
                videoDetailsMode = false
                showLibraryFragment(scheduledScanning)
            }
        }

        // The library is shown here only when permission is already held; otherwise
        // onRequestPermissionsResult shows it after a grant.
        if (!isPermissionsGranted(this)) {
            requestPermission(permissionRequestCode)
        } else {
            showLibraryFragment(true)
        }
        showCastingNowButton(false)
        ad.loadAndShowBanner(banner_container)
        loadButtonAd()
        adButton.setOnClickListener {
            // The button is hidden and a reload flagged only when showButtonAd returns true; a
            // false return leaves the button unchanged.
            if (ad.showButtonAd()) {
                adButton.hide()
                reloadButtonAd = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adButton.hide()
        castController.setCastStateListener(null)
        // Ads are destroyed only when the activity is really finishing, not when it is torn down
        // for recreation.
        if (isFinishing) {
            ad.destroy()
        }
    }

    /**
     * The icon is always reset. The button becomes visible only when isCasting and
     * UiUtils.isCastAvailable are both true. The progress indicator is anchored beside the casting
     * button when it is visible and beside grid_list otherwise. START_OF needs API 17
     * (JELLY_BEAN_MR1), so only LEFT_OF is added below it. Assigning layoutParams back at the end
     * makes the new rules take effect.
     */
    fun showCastingNowButton(isCasting: Boolean) {
        val progressParams = progress.layoutParams as RelativeLayout.LayoutParams
        casting.setImageResource(R.drawable.ic_cast_video_item)
        if (isCasting && UiUtils.isCastAvailable(KiwiApp.appContext)) {
            casting.visibility = View.VISIBLE
            casting.enableCasting(true)
            progressParams.addRule(RelativeLayout.LEFT_OF, com.kiwi.video.player.R.id.casting)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                progressParams.addRule(RelativeLayout.START_OF, com.kiwi.video.player.R.id.casting)
            }
        } else {
            casting.visibility = View.INVISIBLE
            casting.enableCasting(false)
            progressParams.addRule(RelativeLayout.LEFT_OF, com.kiwi.video.player.R.id.grid_list)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                progressParams.addRule(RelativeLayout.START_OF, com.kiwi.video.player.R.id.grid_list)
            }
        }
        progress.layoutParams = progressParams
    }

    override fun onRequestPermissionsResult(permsRequestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permsRequestCode == permissionRequestCode) {
            // Only one permission is requested, so only the first result is read; an empty result,
            // as from a cancelled request, counts as a denial and shows the alert.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showLibraryFragment(true)
            } else {
                showPermissionAlert()
            }
        }
    }

    private fun isPermissionsGranted(context: Context): Boolean {
        // Below API 23 (M) permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission(code: Int) {
        ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), code)
    }

    /**
     * The dialog cannot be dismissed, so the user must choose: cancel finishes the activity, and
     * the other button requests again, which leads back here on another denial.
     */
    private fun showPermissionAlert() {
        val dialog = SimpleAlertDialog(this)
        dialog.setMessage(getString(R.string.permission_local_alert))
        dialog.setPositiveButton(R.string.cancel, DialogInterface.OnClickListener { _, _ -> finish() })
        dialog.setNegativeButton(R.string.grand_permission, DialogInterface.OnClickListener { _, _ -> requestPermission(permissionRequestCode) })
        dialog.setCancelable(false)
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        if (reloadButtonAd) {
            loadButtonAd()
        }
    }

    /**
     * A null folderPath does nothing. from_player is read from the intent that started this
     * activity. commitAllowingStateLoss lets the replace go through even after the state is saved.
     */
    override fun openVideoListPage(folderPath: String?, title: String?) {
        folderPath?.let {
            val fromPlayer = intent.getBooleanExtra("from_player", false)
            val fragment = LibraryVideoFragment.createInstance(it, fromPlayer, title)
            libraryVideoFragment = fragment
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.frgmContainer, fragment)
            fragmentTransaction.commitAllowingStateLoss()
            videoDetailsMode = true
            showProgress(false)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's space in the layout.
     */
    override fun showProgress(show: Boolean) {
        if (show) {
            progress.visibility = View.VISIBLE
        } else {
            progress.visibility = View.INVISIBLE
        }
    }

    override fun updateToolbar(showBack: Boolean, title: String) {
        toolbarTitle.text = title
        if (showBack) {
            back.visibility = View.VISIBLE
        } else {
            back.visibility = View.GONE
        }
    }

    /**
     * Leaves videoDetailsMode unchanged, so callers that leave the video list reset it themselves.
     */
    private fun showLibraryFragment(scan: Boolean) {
        val fragment = LibraryFragment.createInstance(scan)
        libraryFragment = fragment
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frgmContainer, fragment)
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Reported through ActivityController; afterwards a return from the video list does not rescan
     * unless settings request it again.
     */
    override fun onScanningCompleted() {
        scheduledScanning = false
    }

    private fun updateGridSwitchIcon() {
        // 0 shows the switch-to-list icon, and any other value shows the switch-to-grid icon.
        if (settings.galleryListMode == 0) {
            grid_list.setImageResource(R.drawable.ic_switch_to_list)
        } else {
            grid_list.setImageResource(R.drawable.ic_switch_to_grid)
        }
    }

}
