// Stand-in for the Google Cast SDK (not served).
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    private NotificationOptions notificationOptions;
    private String expandedControllerActivityClassName;

    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        /**
         * Nothing is checked here, whereas the Cast SDK throws IllegalArgumentException on null
         * actions.
         */
        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            options.expandedControllerActivityClassName = className;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a new one, so later setter calls on the
         * builder still change an options object that was already built.
         */
        public CastMediaOptions build() {
            return options;
        }
    }
}
