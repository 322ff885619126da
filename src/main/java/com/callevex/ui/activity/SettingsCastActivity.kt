/*
 * Lets the user pick one of four cast modes, stored as a number in the castMode field of Settings.
 * Each row click writes its mode number and then redraws the check icons, so the screen matches
 * the stored value.
 */
package com.callevex.ui.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.mad.video.R

import tv.danmaku.ijk.Settings

class SettingsCastActivity : AppCompatActivity() {

    lateinit var settings: Settings

    /**
     * Turns all four icons off first, then turns on only the one for the current castMode. A value
     * outside 0 to 3 leaves every icon off. For example, castMode 2 lights only check_localcast.
     */
    private fun refreshCastIcons() {
        findViewById<ImageView>(R.id.check_chromecast).setImageResource(R.drawable.ic_cast_check_off)
        findViewById<ImageView>(R.id.check_allcast).setImageResource(R.drawable.ic_cast_check_off)
        findViewById<ImageView>(R.id.check_localcast).setImageResource(R.drawable.ic_cast_check_off)
        findViewById<ImageView>(R.id.check_xcast).setImageResource(R.drawable.ic_cast_check_off)
        when (settings.castMode) {
            0 -> findViewById<ImageView>(R.id.check_chromecast).setImageResource(R.drawable.ic_cast_check_on)
            1 -> findViewById<ImageView>(R.id.check_allcast).setImageResource(R.drawable.ic_cast_check_on)
            2 -> findViewById<ImageView>(R.id.check_localcast).setImageResource(R.drawable.ic_cast_check_on)
            3 -> findViewById<ImageView>(R.id.check_xcast).setImageResource(R.drawable.ic_cast_check_on)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_casting)
        // Settings must be created before refreshCastIcons runs, because that method reads the
        // lateinit settings field.
        settings = Settings(this)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.chromecast_item).setOnClickListener {
            settings.castMode = 0
            refreshCastIcons()
        }
        findViewById<LinearLayout>(R.id.allcast_item).setOnClickListener {
            settings.castMode = 1
            refreshCastIcons()
        }
        findViewById<LinearLayout>(R.id.localcast_item).setOnClickListener {
            settings.castMode = 2
            refreshCastIcons()
        }
        findViewById<LinearLayout>(R.id.xcast_item).setOnClickListener {
            settings.castMode = 3
            refreshCastIcons()
        }

        // Draws the starting state from the value already held in Settings, before any click.
        refreshCastIcons()

    }
}
