/*
 * Installs a downloaded upgrade APK through a root shell and reports whether the device can do so.
 * The archive's signatures are checked against the installed app. Then a script is written to the
 * cache directory that logs, runs pm install, and starts the startup activity, and RootShellHelper
 * runs it. Before the script runs, the upgrade-restart flag and the version being upgraded from
 * are stored, and fast restart may be set; the finally block undoes only what this call set. The
 * script relaunches the app, so control coming back from it is always reported as a failure.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.NonNull;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.shell.RootShellHelper;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class RootUpgradeHelper extends UpgradeHelperBase {
    static final String NV_INSTALL_PREFIX = "nv-install_";
    static final Pattern NV_INSTALL_PATTERN = Pattern.compile(NV_INSTALL_PREFIX + ".*");
    /**
     * DOTALL lets the surrounding .* span newlines, so matches() succeeds when an INSTALL_…FAILED
     * token appears anywhere in multi-line shell output; group 1 holds that token up to the next
     * whitespace.
     */
    private final Pattern INSTALL_FAILED_PATTERN = Pattern.compile(".*(INSTALL_[\\S]*FAILED[\\S]*).*", Pattern.DOTALL);

    @Override
    public boolean canInstallUpdates(@NonNull Context context) {
        // All three conditions must hold; getUnsupportedReason tests the same ones in the same
        // order so its message names the first that fails, and the two must be changed together.
        return isAutoUpdateSupported(context) && canInstallAsRoot() && AndroidUtil.canBackgroundLaunch(context);
    }

    @Override
    @NonNull
    public String getUnsupportedReason(@NonNull Context context) {
        if (!isAutoUpdateSupported(context))
            return "Not supported on this build";
        else if (!canInstallAsRoot())
            return "Device is not rooted";
        else if (!AndroidUtil.canBackgroundLaunch(context))
            return "No background launch permission";
        else
            return "Supported";
    }

    private boolean canInstallAsRoot() {
        return RootTools.isAccessGiven();
    }

    @Override
    public void installApk(File apkFile, IAndroidAppContext appContext) throws Exception {
        installApkAsRoot(appContext, apkFile);
    }

    private void installApkAsRoot(IAndroidAppContext appContext, File apkFile) throws Exception {
        logger.info("installing as root");
        PackageManager pm = appContext.getContext().getPackageManager();
        // GET_ACTIVITIES is needed for pi.activities when the startup activity is looked up below,
        // and GET_SIGNATURES for the signature comparison.
        PackageInfo pi = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SIGNATURES);
        String packageName = pi.packageName;

        // The archive is compared with the running app's own package, not with the package name
        // read from the archive.
        PackageInfo installedInfo = pm.getPackageInfo(appContext.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
        if (!sameSignatures(pi.signatures, installedInfo.signatures))
            throw new InstallException("Upgrade package signature does not match the installed application");

        File cacheDir = appContext.getContext().getCacheDir();
        File scriptFile = new File(cacheDir, NV_INSTALL_PREFIX + "invoke.sh");

        // pm install flags: -r replaces the existing install and -d permits a lower version code;
        // -t, added only when the env setting is on, also accepts test-only packages.
        String installFlags = "-r -d";

        boolean allowTest = AppContext.getInstance().getSharedStore().getEnvConf().getBool("upgrade.install.allowTest", false);
        if (allowTest)
            installFlags += " -t";

        String invokeInstallCmd = "pm install " + installFlags + " " + apkFile.getAbsolutePath();

        // Keeps activities whose class name ends with the startup activity's simple name; Kotlin's
        // first() throws NoSuchElementException if none match, which aborts before any script is
        // written.
        final List<ActivityInfo> startupActivity = CollectionsKt.filter(Arrays.asList(pi.activities),
                (ActivityInfo info) -> info.name.endsWith(App.getStartupActivity().getSimpleName()));

        ActivityInfo startupActivityInfo = CollectionsKt.first(startupActivity);
        String invokeStartCmd = "am start " + startupActivityInfo.packageName + "/" + startupActivityInfo.name;

        String logInvokeKey = "upgrade invoke";
        String logStartKey = "upgrade start";
        // Steps are joined with && so each runs only if the one before succeeded; am start never
        // runs after a failed pm install. For example: log -t 'pkg' 'upgrade invoke pm install -r
        // -d /x.apk' && pm install -r -d /x.apk && log … && am start pkg/pkg.StartActivity.
        String scriptTxt =
                String.format("log -t '%s' '%s %s'", packageName, logInvokeKey, invokeInstallCmd) + " && " +
                        invokeInstallCmd + String.format(" && log -t '%s' '%s %s'", packageName, logStartKey, invokeStartCmd) + " && " +
                        invokeStartCmd;

        FileUtils.writeStringToFile(scriptFile, scriptTxt);
        // ownerOnly=false marks the script executable for every user; a failure is only logged,
        // and the root shell still tries to run it.
        if (!scriptFile.setExecutable(true, false))
            logger.warn("failed to set upgrade script as executable");

        // Remembered so the finally block does not clear a fast-restart flag that was set before
        // this call.
        boolean fastRestartIsAlreadySet = appContext.getAppRuntimeProperties().isFastRestart();
        boolean highChanceFastRestart = appContext.getSharedStore().isAutoStart() || appContext.getCurrentPlayer() != null;
        try {
            Thread.sleep(1000);
            if (highChanceFastRestart)
                appContext.getAppRuntimeProperties().setFastRestart(); //before invoking the killing script

            // Set before the script runs because the script may end this process, leaving the
            // flags for the restarted app; the finally block only clears them when control comes
            // back here.
            IS_UPGRADE_RESTART.set(appContext, true);
            UPGRADED_FROM_VERSION.set(appContext, AndroidUtil.getApplicationVersion(appContext.getContext()));

            // first is the exit code, second the captured output.
            Pair<Integer, String> invokeCode = RootShellHelper.invokeCommand(logger, scriptFile.getAbsolutePath());

            Matcher scripOutputMatcher = INSTALL_FAILED_PATTERN.matcher(invokeCode.second);
            boolean scripOutputFailed = scripOutputMatcher.matches();
            // Failure is detected either by a non-zero exit code or by an INSTALL_…FAILED token in
            // output that exited with 0; the message uses the token when non-empty, otherwise the
            // whole output.
            if (invokeCode.first != 0 || scripOutputFailed)
                throw new InstallException(String.format("Upgrade install has failed: code %d, %s", invokeCode.first, scripOutputFailed && !StringUtils.isEmpty(scripOutputMatcher.group(1)) ? "error: " + scripOutputMatcher.group(1) : invokeCode.second));

            //the script restarts the app, so getting here means the upgrade was not applied
            throw new InstallException(String.format("Upgrade has failed to apply, code:%s, output: %s", invokeCode.first, invokeCode.second));
        } finally {
            if (highChanceFastRestart && !fastRestartIsAlreadySet)
                appContext.getAppRuntimeProperties().clearFastRestart();

            IS_UPGRADE_RESTART.clear(appContext);
        }

    }

    /**
     * Order is ignored, and null, empty or different-length arrays give false. Duplicates collapse
     * in the sets, so [A,A,B] and [A,B,B] compare equal.
     */
    private static boolean sameSignatures(Signature[] archived, Signature[] installed) {
        if (archived == null || installed == null || archived.length == 0 || archived.length != installed.length)
            return false;
        return new HashSet<>(Arrays.asList(archived)).equals(new HashSet<>(Arrays.asList(installed)));
    }

    @Override
    public void changeFilePermission(@NonNull File file) throws IOException, InterruptedException {
        // 744 gives the owner read/write/execute and everyone else read-only.
        RootShellHelper.chmod(logger, file, "744");
    }

    @Override
    public boolean upgradeBootMustStart(@NonNull IAndroidAppContext appContext) {
        return false; //because invokeStartCmd is executed directly
    }
    /**
     * Nothing to clear, since upgradeBootMustStart never asks for a boot start.
     */
    @Override
    public void clearBootMustStart(@NonNull IAndroidAppContext appContext) {
    }

    /**
     * Thrown for a signature mismatch, an unsupported device and a failed or unapplied install.
     */
    public static class InstallException extends Exception {
        public InstallException(String msg) {
            super(msg);
        }
    }

    /**
     * UpgradeChecker catches this type separately from other failures to count consecutive
     * download errors and thin out their display.
     */
    public static class DownloadException extends Exception {
        public DownloadException(String message) {
            super(message);
        }

        public DownloadException(Throwable cause) {
            super(cause);
        }
    }
}
