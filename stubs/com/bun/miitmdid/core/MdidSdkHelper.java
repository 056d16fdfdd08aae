// Stand-in for the MSA OAID SDK (a device identifier service, not served here). It answers the
// SDK's codes from what it was given: no cert, a device without an OAID, or the device's OAID,
// which only a test sets, either at once or later on the main thread as some devices give it.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    /** The device's OAID; null for a device that has none. */
    public static String deviceOaid;
    /** Whether the device gives its OAID later, on the main thread. */
    public static boolean answersLater;
    private static String cert;

    /**
     * Any non-empty text counts as a cert here; the MSA SDK checks it.
     */
    public static boolean InitCert(Context context, String certPem) {
        cert = certPem;
        return cert != null && !cert.isEmpty();
    }

    /**
     * 1008616: no cert; 1008612: the device has no OAID; 1008614: the listener gets the id later;
     * 1008610: the listener has the id.
     */
    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        if (cert == null || cert.isEmpty()) {
            return 1008616;
        }
        final String oaid = deviceOaid;
        if (oaid == null) {
            return 1008612;
        }
        if (answersLater) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSupport(() -> oaid));
            return 1008614;
        }
        listener.onSupport(() -> oaid);
        return 1008610;
    }
}
