/*
 * Copies the core's current calls into a new modifiable list, so callers can change the list
 * without touching the core's array.
 */
package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LinphoneUtils {
    private LinphoneUtils() {
    }

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        return new ArrayList<>(Arrays.asList(lc.getCalls()));
    }
}
