// Plain stand-in for the media engine's version helper.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
    public static boolean sdkAboveOrEqual(int value) {
        return Build.VERSION.SDK_INT >= value;
    }
}
