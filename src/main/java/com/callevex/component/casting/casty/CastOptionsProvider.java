/*
 * Supplies the Cast framework's options. When Casty holds custom options they are returned as they
 * are; otherwise options are built with Casty's receiver id, a media notification with four
 * actions, and ExpandedControlsActivity as both the notification target and the expanded
 * controller. No additional session providers are offered.
 */
package com.callevex.component.casting.casty;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * Order matters: the compact indices in getCastOptions refer to positions in this list.
     */
    private List<String> createButtonActions() {
        String[] actionsStr = {
                "com.google.android.gms.cast.framework.action.REWIND",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.FORWARD",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"
        };

        return Arrays.asList(actionsStr);
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        CastOptions options = Casty.customCastOptions;
        if (options == null) {
            List<String> buttonActions = createButtonActions();
            // Picks TOGGLE_PLAYBACK at index 1 and STOP_CASTING at index 3 for the compact
            // notification view.
            int[] compatButtonActionsIndices = { 1, 3 };

            NotificationOptions notificationOptions = new NotificationOptions.Builder()
                    .setActions(buttonActions, compatButtonActionsIndices)
                    .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                    .build();

            CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                    .setNotificationOptions(notificationOptions)
                    .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                    .build();

            options = new CastOptions.Builder()
                    .setReceiverApplicationId(Casty.receiverId)
                    .setCastMediaOptions(mediaOptions)
                    .build();
        }
        return options;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null means no session providers beyond Cast are registered.
        return null;
    }

}
