/*
 * Shows and edits the video player's settings, reading and writing each value through one Settings
 * object created in onCreate. The resume, orientation and notch rows show the current label and
 * open a PickerAlertDialog; tapping an item stores it at once, updates the row and closes the
 * dialog. The two checkboxes write their state straight into Settings. Only the notch picker sets
 * isChanged. When isChanged is set, both the system back action and the back icon finish with
 * RESULT_OK and the need_restart and need_recreate extras on the activity's own intent.
 */
package com.callevex.ui.activity

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mad.video.R
import com.callevex.component.float_player.FloatPlayerService
import com.callevex.ui.dialog.PickerAlertDialog

import tv.danmaku.ijk.Settings

class SettingsPlayerActivity : AppCompatActivity() {


    /**
     * Assigned in onCreate before any listener is attached; as lateinit, reading it earlier
     * throws.
     */
    lateinit var settings: Settings
    /**
     * Set only by the notch picker, so no other setting here adds the restart or recreate extras
     * to the result.
     */
    var isChanged = false
    override fun onBackPressed() {
        // When changed, the result is set and the activity finishes without calling super;
        // otherwise the default back handling runs and no result is set here.
        if (isChanged) {
            intent.putExtra("need_restart", true);
            intent.putExtra("need_recreate", true);
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_settings_player)

        settings = Settings(this)








        //////////// RESUME VIDEO MODE
        val resumeModes = arrayListOf(
            getString(R.string.resume_video_ask),
            getString(R.string.resume_resume),
            getString(R.string.resume_play_from_start)
        )


        val resume_value = findViewById<TextView>(R.id.resume_value)
        // resumeMode is used as an index into the three labels, so it must be 0, 1 or 2; for
        // example, 1 shows the resume_resume label.
        resume_value.text = resumeModes[settings.resumeMode]
        findViewById<RelativeLayout>(R.id.resume_container).setOnClickListener {


            val dialog = PickerAlertDialog(this)
            // The cancel button's handler is empty, so the dialog only closes this way or through
            // an item click.
            dialog.setPositiveButton(R.string.cancel) { dialog, which -> }
            dialog.setTitle(getString(R.string.resume_video))
            // settings.resumeMode is read on each click, so reopening the picker preselects the
            // last choice.
            dialog.setList(resumeModes, settings.resumeMode, object : PickerAlertDialog.IItemListener {
                override fun onItemClick(pos: Int) {
                    // Saved immediately; isChanged stays unchanged, so this choice adds no restart
                    // extras.
                    settings.resumeMode = pos
                    findViewById<TextView>(R.id.resume_value).text = resumeModes[settings.resumeMode]
                    dialog.dismiss()
                }
            })
            dialog.show()

        }



        //////////// ORIENTATION
        val oriModes = resources.getStringArray(R.array.orientations).toCollection(ArrayList())
        // This local copy is updated on each pick, so the next dialog preselects the newest choice
        // rather than the value loaded in onCreate.
        var oriMode = settings.orientationMode
        findViewById<TextView>(R.id.orientation_value).text = oriModes[oriMode]
        findViewById<RelativeLayout>(R.id.orientation_container).setOnClickListener {


            val dialog = PickerAlertDialog(this)
            dialog.setPositiveButton(R.string.cancel) { dialog, which -> }
            dialog.setTitle(getString(R.string.settings_orientation_mode))
            dialog.setList(oriModes, oriMode, object : PickerAlertDialog.IItemListener {
                override fun onItemClick(pos: Int) {
                    oriMode = pos
                    settings.orientationMode = pos
                    findViewById<TextView>(R.id.orientation_value).text = oriModes[pos]
                    dialog.dismiss()
                }
            })
            dialog.show()

        }




        //////////// NOTCH
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            findViewById<RelativeLayout>(R.id.notch_container).visibility = View.VISIBLE
            var notchVal = settings.notchMode
            val notchModes =
                resources.getStringArray(R.array.settings_notch_modes).toCollection(ArrayList())
            findViewById<TextView>(R.id.notch_value).text = notchModes[notchVal]


            findViewById<RelativeLayout>(R.id.notch_container).setOnClickListener {


                val dialog = PickerAlertDialog(this)
                dialog.setPositiveButton(R.string.cancel) { dialog, which -> }
                dialog.setTitle(getString(R.string.settings_notch_area_title))
                dialog.setList(notchModes, notchVal, object : PickerAlertDialog.IItemListener {
                    override fun onItemClick(pos: Int) {
                        // This is the only place that sets isChanged, so the notch mode is the
                        // only setting that makes the back actions return RESULT_OK with extras.
                        isChanged = true
                        notchVal = pos

                        settings.notchMode = pos
                        findViewById<TextView>(R.id.notch_value).text = notchModes[notchVal]
                        dialog.dismiss()
                    }
                })
                dialog.show()

            }



        } else {



            findViewById<RelativeLayout>(R.id.notch_container).visibility = View.GONE
        }









        // The checkbox is set before its listener is attached, so the initial value is not written
        // back to settings.
        findViewById<CheckBox>(R.id.double_tap_check).isChecked = settings.doubleBack
        findViewById<CheckBox>(R.id.double_tap_check).setOnCheckedChangeListener { buttonView, isChecked->
            settings.doubleBack = isChecked
        }


        findViewById<CheckBox>(R.id.float_keep_screen_check).isChecked = settings.keepScreenInFloat
        findViewById<CheckBox>(R.id.float_keep_screen_check).setOnCheckedChangeListener { buttonView, isChecked ->
            settings.keepScreenInFloat = isChecked
            // The new value is stored before FloatPlayerService.updateKeepSettings(this) is
            // called, so the call runs after the change is saved.
            FloatPlayerService.updateKeepSettings(this)
        }


        findViewById<ImageView>(R.id.back).setOnClickListener {
            // This repeats the onBackPressed result logic but always finishes; without a change,
            // no result is set.
            if (isChanged) {
                intent.putExtra("need_restart", true);
                intent.putExtra("need_recreate", true);
                setResult(Activity.RESULT_OK, intent)
            }
            finish()
        }

    }





}
