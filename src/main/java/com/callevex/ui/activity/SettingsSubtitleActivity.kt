/*
 * Lets the user adjust the subtitle size with minus and plus buttons. The on-screen TextView holds
 * the working value: each tap parses its text, changes it by one and writes it back. The value is
 * stored in Settings only in onPause, so any exit, including the back icon, saves it.
 */
package com.callevex.ui.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mad.video.R

import tv.danmaku.ijk.Settings

class SettingsSubtitleActivity : AppCompatActivity() {


    lateinit var settings: Settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_settings_subtitles)


        settings = Settings(this)
        // Later code parses this text back with toInt, so it must only ever hold an integer.
        findViewById<TextView>(R.id.subtitle_size_val).text = "${settings.subtitleSize}"

        findViewById<ImageView>(R.id.sub_dec).setOnClickListener {
            val previous = findViewById<TextView>(R.id.subtitle_size_val).text.toString().toInt()
            // The lower bound is 1: from 2 a tap gives 1, and from 1 nothing changes. The plus
            // button has no upper bound.
            if (previous <= 1) return@setOnClickListener
            findViewById<TextView>(R.id.subtitle_size_val).text = "${previous - 1}"
        }

        findViewById<ImageView>(R.id.sub_plus).setOnClickListener {
            val previous = findViewById<TextView>(R.id.subtitle_size_val).text.toString().toInt()
            findViewById<TextView>(R.id.subtitle_size_val).text = "${previous + 1}"
        }


        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // This runs on every pause, so whatever size is shown is saved without a separate save
        // step.
        settings.subtitleSize = findViewById<TextView>(R.id.subtitle_size_val).text.toString().toInt()
    }



}
