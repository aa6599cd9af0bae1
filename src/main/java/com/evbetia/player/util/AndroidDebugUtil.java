/*
 * Formats Java and native heap figures into debug text and decides, once per process, whether the
 * app is a debuggable build. Byte counts are divided by MB and printed with exactly three decimals
 * through the shared formatter. printMemoryInfo assembles Java heap, native heap, process memory
 * totals and a total estimate with a headroom marker. isDebuggable caches its answer in a static
 * field: it returns false whenever the shared store's debug flag is off, and otherwise checks
 * whether any signing certificate carries the Android debug subject.
 */
package com.evbetia.player.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.SharedStore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

public class AndroidDebugUtil {

    public static final float MB = (1024f * 1024f); // 1024 * 1024 = 1M in base 2


    public static DecimalFormat df = new DecimalFormat();

    static {
        // Fixes the output at three decimals, e.g. 1.5 prints as 1.500 and 2.34567 as 2.346.
        df.setMaximumFractionDigits(3);
        df.setMinimumFractionDigits(3);
    }

    public static String getNativeHeapText() {
        // Reports allocated, free and total native heap; e.g. 10485760 bytes prints as 10.000.
        return df.format(Debug.getNativeHeapAllocatedSize() / MB) + " Alloc"
                + " / " + df.format(Debug.getNativeHeapFreeSize() / MB) + " Free"
                + " /" + df.format(Debug.getNativeHeapSize() / MB) + " Max (Mb)";
    }


    public static String getHeapText() {
        // Used memory is the current Java heap size minus its free part, shown against the current
        // heap size and the maximum the runtime allows.
        return df.format((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MB) + " Used"
                + " / " + df.format(Runtime.getRuntime().totalMemory() / MB) + " Alloc"
                + " / " + df.format(Runtime.getRuntime().maxMemory() / MB) + " Max (Mb)";
    }

    public static void printMemoryInfo(StringBuilder debugText) {
        debugText.append("Java heap: ");
        debugText.append(getHeapText());
        debugText.append("\n");

        debugText.append("Native heap: ");
        debugText.append(getNativeHeapText());
        debugText.append("\n");

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // Debug.MemoryInfo totals are in kilobytes, so dividing by 1024.0 gives megabytes, e.g.
        // 20480 kB prints as 20.00 MB.
        String memMessage = String.format(Locale.getDefault(), "Pss=%.2f MB, Priv=%.2f MB, Shr=%.2f MB", (memoryInfo.getTotalPss() / 1024.0), (memoryInfo.getTotalPrivateDirty() / 1024.0), (memoryInfo.getTotalSharedDirty() / 1024.0));
        debugText.append(memMessage);
        debugText.append("\n");

        debugText.append("Total estimate: ");
        debugText.append(getTotalHeapText());
        // Appends "!!" when less than 2 MB separates the maximum Java heap from the estimated
        // total, e.g. a 256 MB maximum with a 255 MB estimate, and " v" otherwise.
        if (Runtime.getRuntime().maxMemory() - getTotalHeap() < MB * 2) {
            debugText.append(" !!");
        } else {
            debugText.append(" v");
        }
    }

    public static String getTotalHeapText() {
        // The maximum is cast to long, so 255.9 MB is printed as 255.
        return df.format(getTotalHeap() / MB) + " / " + (long)(Runtime.getRuntime().maxMemory() / MB) + " MB ";
    }

    public static long getTotalHeap() {
        // Sum in bytes of the current Java heap size and the native heap size.
        return Runtime.getRuntime().totalMemory() + Debug.getNativeHeapSize();
    }

    /**
     * Null until the first isDebuggable call, which fixes the value for the rest of the process.
     */
    public static Boolean isDebuggable = null;
    public static final X500Principal DEBUG_DN = new X500Principal(
            "CN=Android Debug,O=Android,C=US");

    public static boolean isDebuggable(Context ctx) {
        if (isDebuggable == null) {
            SharedStore sharedStore = AppContext.sharedStore();
            // With the debug flag off, signatures are never read and false is cached.
            if (!sharedStore.isDebug()) {
                isDebuggable = false;
                return isDebuggable;
            }
            boolean debuggable = false;
            try {
                PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature signatures[] = pinfo.signatures;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Stops at the first certificate whose subject equals the debug name.
                for (int i = 0; i < signatures.length && !debuggable; i++) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                    debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                }
            } catch (PackageManager.NameNotFoundException | CertificateException e) {
                //debuggable variable will remain false
            }
            // Cached whatever the outcome, so a failed package lookup or certificate parse is not
            // retried.
            isDebuggable = debuggable;
        }
        return isDebuggable;
    }

}
