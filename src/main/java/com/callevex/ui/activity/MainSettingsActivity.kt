/*
 * Acts as a settings hub that opens each sub-screen with request code 33 and gathers their
 * need_restart and need_recreate flags. Leaving by either the system back or the toolbar back
 * writes the combined flags into this activity's own intent and returns it with RESULT_OK, which
 * MainActivity reads in onActivityResult.
 */
package com.callevex.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.mad.video.R

import kotlinx.android.synthetic.main.act_settings.*

import tv.danmaku.ijk.Settings

class MainSettingsActivity : AppCompatActivity(){

    lateinit var settings: Settings

    /**
     * Returned to the caller as need_restart.
     */
    var isChanged = false
    /**
     * Returned to the caller as need_recreate.
     */
    var needRecreate = false
    var isPlaying = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 33 && resultCode == Activity.RESULT_OK) {
            // A flag that one sub-screen set stays set for the visit.
            data?.let {
                isChanged = isChanged || it.getBooleanExtra("need_restart", false)
                needRecreate = needRecreate || it.getBooleanExtra("need_recreate", false)
            }
        }
    }

    /**
     * Always returns RESULT_OK, even when no sub-screen changed anything; in that case both flags
     * are false.
     */
    override fun onBackPressed() {
        intent.putExtra("need_restart", isChanged)
        intent.putExtra("need_recreate", needRecreate)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_settings)

        settings = Settings(this)

        player_container.setOnClickListener {
            startActivityForResult(Intent(this, SettingsPlayerActivity::class.java), 33)
        }
        subtitles_container.setOnClickListener {
            startActivityForResult(Intent(this, SettingsSubtitleActivity::class.java), 33)
        }

        gallery_container.setOnClickListener {
            startActivityForResult(Intent(this, SettingsGalleryActivity::class.java), 33)
        }

        // Returns the same result as onBackPressed.
        back.setOnClickListener {
            intent.putExtra("need_restart", isChanged)
            intent.putExtra("need_recreate", needRecreate)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        casting_container.setOnClickListener {
            startActivityForResult(Intent(this, SettingsCastActivity::class.java), 33)
        }
    }

}
