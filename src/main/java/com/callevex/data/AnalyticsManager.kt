/*
 * Sends named analytics events to FlurryAgent, either bare or with string parameters collected
 * into a HashMap. Every overload catches any Exception and passes it to MadLogger, so the caller
 * carries on as if the event was sent.
 */
package com.callevex.data

import com.flurry.android.FlurryAgent
import com.callevex.util.MadLogger

class AnalyticsManager {

    companion object {
        val ACTION_AD_BUTTON_CLICK = "ACTION_AD_BUTTON_CLICK"
        val ACTION_AD_BUTTON_LOAD = "ACTION_AD_BUTTON_LOAD"
        val ACTION_AD_PLAYER_RECT_LOAD = "ACTION_AD_PLAYER_RECT_LOAD"
        val ACTION_SUBTITLE_LOCAL_SELECTED = "ACTION_SUBTITLE_LOCAL_SELECTED"
        val ACTION_SUBTITLE_SEARCH_SELECTED = "ACTION_SUBTITLE_SEARCH_SELECTED"
        val ACTION_VIDEO_PAGE_OPENED = "ACTION_VIDEO_PAGE_OPENED"
        val ACTION_VIDEO_START_CAST = "ACTION_VIDEO_START_CAST"

        fun trackEvent(eventName: String) {
            try {
                FlurryAgent.logEvent(eventName);
            } catch (e: Exception) {
                MadLogger.log(e)
            }
        }

        /**
         * Sends one parameter: actionName becomes the only key. For example, ("VIDEO", "source",
         * "local") logs VIDEO with {source=local}.
         */
        fun trackEvent(eventName: String, actionName: String, actionValue: String) {
            try {
                val param = HashMap<String, String>();
                param[actionName] = actionValue
                FlurryAgent.logEvent(eventName, param);
            } catch (e: Exception) {
                MadLogger.log(e)
            }
        }

        /**
         * Names and values are paired by index and a repeated name keeps its last value. If
         * actionValues is shorter, the index error is caught and nothing is logged.
         */
        fun trackEvent(eventName: String, actionNames: Array<String>, actionValues: Array<String>) {
            try {
                val param = HashMap<String, String>();
                // The loop is bounded by actionNames, so any extra entries in actionValues are
                // ignored.
                val size = actionNames.size
                for (i in 0 until size) {
                    // Building the whole map before logging means a failure part way through sends
                    // nothing at all.
                    param[actionNames[i]] = actionValues[i]
                }
                FlurryAgent.logEvent(eventName, param)
            } catch (e: Exception) {
                MadLogger.log(e)
            }
        }
    }


}
