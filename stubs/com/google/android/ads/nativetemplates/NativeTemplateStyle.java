// Stand-in for the Google native-ads template's NativeTemplateStyle (not served).
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {
    public static class Builder {
        public Builder withMainBackgroundColor(ColorDrawable background) { return this; }
        public NativeTemplateStyle build() { return new NativeTemplateStyle(); }
    }
}
