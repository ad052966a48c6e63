// Stand-in for the EasyFonts library (com.vstechlab.easyfonts): Roboto Typefaces loaded from the app's
// assets under fonts/ (copies of this machine's DejaVu fonts saved under Roboto names).
package com.vstechlab.easyfonts;

import android.content.Context;
import android.graphics.Typeface;

public final class EasyFonts {

    private EasyFonts() {
    }

    public static Typeface robotoRegular(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public static Typeface robotoBold(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    public static Typeface robotoBlack(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
    }
}
