/*
 * Checks whether the app may update itself, downloads a new APK into the cache directory and
 * installs it with root through a shell script that also relaunches the startup activity. Callers
 * go through canInstallUpdates or notifyIfUnsupported, then downloadApk, then installApk.
 * getUnsupportedReason repeats the same three checks in the same order to name the first one that
 * fails. Every file written to the cache carries the nv-install_ prefix, so downloadApk can purge
 * older downloads by pattern. IS_UPGRADE_RESTART and UPGRADED_FROM_VERSION are written to the
 * runtime store just before the install, and clearIsUpgradeRestart reads them back on a later
 * start.
 */
package com.evbetia.player.app.upgrade;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evbetia.player.app.App;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppPropertyStoreHelper;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.FileUtil;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.shell.RootShellHelper;
import com.stericson.RootTools.RootTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class UpgradeHelper {
  private static final Object TAG = UpgradeHelper.class;
  private static final ObjectLogger logger = new ObjectLogger(AppContext.logger(), TAG);
  static final String NV_INSTALL_PREFIX = "nv-install_";
  /**
   * Any name that begins with the prefix matches; downloadApk passes this pattern, together with
   * the apk and aab extensions, to the cache cleanup.
   */
  static final Pattern NV_INSTALL_PATTERN = Pattern.compile(NV_INSTALL_PREFIX + ".*");
  public static final AppPropertyStoreHelper.AppBoolProperty IS_UPGRADE_RESTART = new AppPropertyStoreHelper.AppBoolProperty(
      IAndroidAppContext::getRuntimeStore, "isUpgradeRestart", UpgradeHelper.class.getSimpleName() + ".IS_UPGRADE_RESTART");
  static final AppPropertyStoreHelper.AppProperty<String> UPGRADED_FROM_VERSION = new AppPropertyStoreHelper.AppProperty<>(
      IAndroidAppContext::getRuntimeStore, "upgradedFromVersion",
      String.class, "", UpgradeHelper.class.getSimpleName() + ".UPGRADED_FROM_VERSION");
  private static final String INSTALLER_ADB = "adb";
  private static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT = "com.google.android.packageinstaller";
  private static final String INSTALLER_PACKAGE_INSTALLER_NOUGAT2 = "com.android.packageinstaller";
  /**
   * Captures a pm failure token such as INSTALL_FAILED_INVALID_APK anywhere in the script output,
   * in group 1; DOTALL lets the surrounding .* span newlines in multi-line output.
   */
  private static final Pattern INSTALL_FAILED_PATTERN = Pattern.compile(".*(INSTALL_[\\S]*FAILED[\\S]*).*", Pattern.DOTALL);

  /**
   * Treats the app as sideloaded when no installer is recorded, when the installer name starts
   * with the app's own package, or when the installer is adb or one of the two platform package
   * installers; any exception counts as not manual.
   */
  public static boolean isInstalledManually(Context context) {
    try {
      String appPackage = context.getPackageName();
      PackageManager packageManager = context.getPackageManager();
      String installerPackage = packageManager.getInstallerPackageName(appPackage);
      return StringUtils.isBlank(installerPackage)
          || installerPackage.startsWith(appPackage)
          || INSTALLER_ADB.equals(installerPackage)
          || INSTALLER_PACKAGE_INSTALLER_NOUGAT.equals(installerPackage)
          || INSTALLER_PACKAGE_INSTALLER_NOUGAT2.equals(installerPackage);
    }
    catch (Throwable ex) {
      return false;
    }
  }

  /**
   * Returns false whenever isInstalledManually is false.
   */
  public static boolean isAutoUpdateSupported(Context context) {
    final String brand = "evbetia";
    return isInstalledManually(context) && (brand.startsWith("evbetia") || brand.startsWith("signage"));
  }

  public static boolean canInstallUpdates(Context context) {
    return isAutoUpdateSupported(context)
      && canInstallAsRoot()
      && AndroidUtil.canBackgroundLaunch(context)
      ;
  }

  /**
   * Checks conditions in the same order as canInstallUpdates and returns the message for the first
   * one that fails, or "Supported" when all of them pass.
   */
  public static String getUnsupportedReason(Context context) {
    if (!isAutoUpdateSupported(context)) {
      return "Not supported on this build";
    }
    if (!canInstallAsRoot()) {
      return "Device is not rooted";
    }
    if (!AndroidUtil.canBackgroundLaunch(context)) {
      return "No background launch permission";
    }
    return "Supported";
  }

  @SuppressWarnings("RedundantIfStatement")
  private static boolean canInstallAsRoot() {
    if (!RootTools.isAccessGiven()) {
      return false;
    }
    return true;
  }

  /**
   * Returns true after showing a warning with the reason when updates cannot be installed; false
   * means the caller may go on to download.
   */
  public static boolean notifyIfUnsupported(IAndroidAppContext context) {
    Context androidContext = context.getContext();
    if (!canInstallUpdates(androidContext)) {
      MessageDisplay<?> messageDisplay = context.createMessageDisplay(androidContext, TAG);
      messageDisplay.warn.show("upgrade is ON but is not supported (" + getUnsupportedReason(context.getContext()) + ")");
      return true;
    }
    return false;
  }

  /**
   * Builds the target as cacheDir/nv-install_ plus the given name, so "player.apk" becomes
   * nv-install_player.apk. A previous download is reused only when it has exactly that path and
   * still exists; otherwise old prefixed apk/aab files are deleted, the URL is streamed into the
   * file, and its mode is set to 744 through the root shell.
   */
  public static File downloadApk(final String apkFileName, final String apkFileUrl, IAndroidAppContext context, File lastApkFile)
    throws DownloadException, IOException, InterruptedException
  {
    Context androidContext = context.getContext();
    File cacheDir = androidContext.getCacheDir();

    File apkFile = new File(cacheDir, NV_INSTALL_PREFIX + apkFileName);
    // The equals test comes first, so a null lastApkFile fails it and exists() is never called on
    // null.
    if (apkFile.equals(lastApkFile) && lastApkFile.exists()) {
      logger.debug("using existing upgrade " + apkFile);
    }
    else {
      if (lastApkFile != null) {
        logger.trace("last apk differs " + lastApkFile + " exists: " + lastApkFile.exists());
      } else {
        logger.trace("no last apk");
      }
      FileUtil.deleteFiles(cacheDir, new String[] { "apk", "aab" }, NV_INSTALL_PATTERN);
      logger.debug("downloading upgrade to " + apkFile);
      // Any failure, including a malformed URL or a failure to open the file, is rethrown as
      // DownloadException.
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(apkFile))) {
        Http.fetch(new URL(apkFileUrl), out, 20000);
      } catch (Exception ex) {
        throw new DownloadException(ex);
      }
      if (!apkFile.exists()) {
        throw new DownloadException("file does not exist after download");
      }
      RootShellHelper.chmod(logger, apkFile, "744");
    }
    return apkFile;
  }

  public static void installApk(File apkFile, IAndroidAppContext context) throws Exception {
    installApkAsRoot(context, apkFile);
  }

  /**
   * Always clears the flag first. Returns true when clear reports true, or when fast restart is
   * active while no source version is stored.
   */
  public static boolean clearIsUpgradeRestart(IAndroidAppContext context) {
    return IS_UPGRADE_RESTART.clear(context)
        || (context.getAppRuntimeProperties().isFastRestart() && StringUtils.isEmpty(UPGRADED_FROM_VERSION.get(context)));
  }

  /**
   * Writes a script that logs, runs pm install, logs again, then am start on the startup activity.
   * The steps are joined with &&, so a failed install skips the relaunch. The script is run
   * through the root shell.
   */
  private static void installApkAsRoot(IAndroidAppContext context, File apkFile) throws Exception {
    logger.info("installing as root");

    PackageManager pm = context.getContext().getPackageManager();
    PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
        PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
    String appPackage = packageInfo.packageName;

    File workDir = context.getContext().getCacheDir();
    File scriptFile = new File(workDir, NV_INSTALL_PREFIX + "invoke.sh");

    // With allowTest set, the command becomes "pm install -r -d -t <absolute apk path>".
    String parms = "-r -d"; // replace existing application, allow version code downgrade
    // optionally allow test packages
    if (AppContext.getInstance().getSharedStore().getEnvConf().getBool("upgrade.install.allowTest", false)) {
      parms += " -t";
    }

    String install = "pm install " + parms + " " + apkFile.getAbsolutePath();
    // Picks the first declared activity whose class name ends with the startup activity's simple
    // name; CollectionsKt.first throws when none matches, so the script is never written.
    ActivityInfo autostartActivityInfo = CollectionsKt.first(CollectionsKt.filter(Arrays.asList(packageInfo.activities),
        x -> x.name.endsWith(App.getStartupActivity().getSimpleName())));
    String start = "am start " + autostartActivityInfo.packageName + "/" + autostartActivityInfo.name;
    String cmd = String.format("log -t '%s' 'upgrade invoke %s'", appPackage, install)
        + " && " + install
        + String.format(" && log -t '%s' 'upgrade start %s'", appPackage, start)
        + " && " + start;
    FileUtils.writeStringToFile(scriptFile, cmd);
    if (!scriptFile.setExecutable(true, false)) {
      logger.warn("failed to set upgrade script as executable");
    }

    // Remembered so the finally block clears fast restart only when this method turned it on.
    boolean wasFastRestart = context.getAppRuntimeProperties().isFastRestart();
    // use fast restart if autostart is on or a player is running
    boolean fastRestart = context.getSharedStore().isAutoStart() || context.getCurrentPlayer() != null;
    try {
      Thread.sleep(1000);
      if (fastRestart) {
        context.getAppRuntimeProperties().setFastRestart();
      }
      // Both properties are written before the script runs, because a successful replace of this
      // package ends the current process and only the finally block would run afterwards.
      IS_UPGRADE_RESTART.set(context, true);
      UPGRADED_FROM_VERSION.set(context, AndroidUtil.getApplicationVersion(context.getContext()));
      Pair<Integer, String> processStatus = RootShellHelper.invokeCommand(logger, scriptFile.getAbsolutePath());
      Matcher matcher = INSTALL_FAILED_PATTERN.matcher(processStatus.second);
      boolean textFailed = matcher.matches();
      // A non-zero exit code or a failure token in the output produces a message containing the
      // token, or the full output when no token was captured.
      if (processStatus.first != 0 || textFailed) {
        throw new InstallException(String.format("Upgrade install has failed: code %d, %s", processStatus.first,
              textFailed && !StringUtils.isEmpty(matcher.group(1)) ? "error: " + matcher.group(1) : processStatus.second));
      } else {
        // Exit code 0 with no failure token still throws, so installApkAsRoot never returns
        // normally; callers see an InstallException whenever control comes back.
        throw new InstallException(String.format("Upgrade has failed to apply, code:%s, output: %s", processStatus.first + "", processStatus.second));
      }

    }
    finally {
      // UPGRADED_FROM_VERSION is left set here, while the upgrade flag is always cleared.
      if (fastRestart && !wasFastRestart) {
        context.getAppRuntimeProperties().clearFastRestart();
      }
      IS_UPGRADE_RESTART.clear(context);
    }
  }

  /**
   * Thrown by installApkAsRoot for every outcome that returns control to it.
   */
  public static class InstallException extends Exception {

    public InstallException(String msg) {
      super(msg);
    }

    public InstallException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Wraps any failure of the fetch, or reports a file that is missing after the download.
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
