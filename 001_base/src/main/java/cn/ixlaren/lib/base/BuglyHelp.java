/*
 * Wraps the Bugly SDK for crash reporting and for checking, downloading and silently installing
 * app upgrades. init checks the app id, sets the Beta upgrade fields, optionally registers an
 * upgrade state listener and a dialog listener, and then starts Bugly. A found upgrade is either
 * installed straight from disk or downloaded and installed when the download completes. Every
 * install first compares the package's signatures with the installed app's, and skips the install
 * on a mismatch.
 */
package cn.ixlaren.lib.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadTask;
import com.tencent.bugly.beta.ui.UILifecycleListener;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Arrays;

public class BuglyHelp {
    private static final String TAG = BuglyHelp.class.getSimpleName();

    /**
     * A null or blank appId throws before anything is configured. The Beta fields are assigned
     * before Bugly.init so that they are already set when the SDK starts.
     */
    public static void init(Context context, String appId, boolean autoInstall, boolean isDebug) {
        if (appId == null || appId.trim().length() == 0) {
            throw new RuntimeException("AppId 不能为空，请登录 https://bugly.qq.com/ 进行查看！");
        }

        initBeta();     // 初始化Beta配置
        // When autoInstall is false, no listener is registered and Beta.autoInstallApk keeps
        // whatever value it already had.
        if (autoInstall) {
            initAutoInstall(context);   // 初始化自动安装配置
        }
        Bugly.init(context, appId, isDebug);
    }

    /**
     * Turns on auto install, and turns on debug mode exactly when BaseUtils.isAppDebug reports a
     * debuggable app.
     */
    public static void init(Context context, String appId) {
        init(context, appId, true, BaseUtils.isAppDebug(context));
    }

    /**
     * The result of this manual check reaches the state listener only if init ran with
     * autoInstall.
     */
    public static void checkUpgrade() {
        Beta.checkUpgrade();
    }

    public static void testJavaCrash() {
        CrashReport.testJavaCrash();
    }

    /**
     * 初始化Beta配置
     */
    private static void initBeta() {
        // 设置自动初始化升级模块
        Beta.autoInit = true;

        // 设置自动检查更新策略
        Beta.autoCheckUpgrade = true;

        // 设置自动检查更新的时间间隔
        Beta.upgradeCheckPeriod = 60 * 1000;

        // 设置自动检查更新的延迟时间（ms）
        Beta.initDelay = 5000;

        // 设置有更新弹窗时的中断策略
        Beta.showInterruptedStrategy = true;
    }

    /**
     * 初始化自动安装配置
     */
    private static void initAutoInstall(final Context context) {
        // 关闭SDK自带的自动安装，改由本类自行安装
        Beta.autoInstallApk = false;

        // 设置即将自动安装apk的按钮文字
        Beta.strUpgradeDialogInstallBtn = "自动安装中...";

        // The listener keeps the context passed to init and uses it for every toast and install,
        // so that context stays referenced while the listener is set.
        Beta.upgradeStateListener = new UpgradeStateListener() {
            @Override
            public void onUpgradeSuccess(boolean b) {
                // COMPLETE means the package is already on disk, so it is installed at once.
                // Otherwise a download starts, and onDownloadCompleted does the install.
                DownloadTask task = Beta.getStrategyTask();
                log("Status: " + task.getStatus());
                // 状态为1时安装包已下载完成
                if(task.getStatus() == DownloadTask.COMPLETE) {
                    installUpdate(context, Beta.getStrategyTask().getSaveFile());
                } else {
                    Beta.startDownload();
                }
            }

            @Override
            public void onUpgradeFailed(boolean b) {
                showToast(context, "检查新版本失败，请稍后重试");
            }

            @Override
            public void onUpgrading(boolean b) {
                showToast(context, "正在检查，请稍候...");
            }

            @Override
            public void onDownloadCompleted(boolean b) {
                // Installs from the strategy task's save file. installUpdate rejects a null or
                // missing file through its signature check.
                installUpdate(context, Beta.getStrategyTask().getSaveFile());
            }

            @Override
            public void onUpgradeNoVersion(boolean b) {
                showToast(context, "你已经是最新版了");
            }
        };

        // Only onResume does any work; the other lifecycle callbacks are empty.
        Beta.upgradeDialogLifecycleListener = new UILifecycleListener<UpgradeInfo>() {
            @Override
            public void onCreate(Context context, View view, UpgradeInfo upgradeInfo) {
            }

            @Override
            public void onStart(Context context, View view, UpgradeInfo upgradeInfo) {
            }

            @Override
            public void onResume(Context context, View view, UpgradeInfo upgradeInfo) {
                // After 100 ms the confirm button is disabled in every state. Its text only
                // changes when the status is COMPLETE.
                final DownloadTask task = Beta.getStrategyTask();
                final TextView confirm = view.findViewWithTag("beta_confirm_button");
                // The status is read when the runnable runs, 100 ms after onResume. Any status
                // other than COMPLETE leaves the button text as the SDK set it.
                confirm.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirm.setEnabled(false);
                        switch (task.getStatus()) {
                            case DownloadTask.COMPLETE:
                                confirm.setText("自动安装中...");
                                break;
                        }
                    }
                }, 100);
            }

            @Override
            public void onPause(Context context, View view, UpgradeInfo upgradeInfo) {
            }

            @Override
            public void onStop(Context context, View view, UpgradeInfo upgradeInfo) {
            }

            @Override
            public void onDestroy(Context context, View view, UpgradeInfo upgradeInfo) {
            }
        };
    }

    private static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the file to BaseUtils as is; installUpdate, the only caller, has already checked the
     * signature.
     */
    private static void installApk(File file) {
        BaseUtils.silentInstallApkByIxlaren(file);
    }

    /**
     * A missing file or a signature mismatch only writes a log entry; no toast is shown and
     * nothing is installed.
     */
    private static void installUpdate(Context context, File file) {
        if (!hasAppSignature(context, file)) {
            log("Signature of downloaded apk does not match the installed app");
            return;
        }
        showToast(context, "开始安装应用，请等待...");
        installApk(file);
    }

    /**
     * Arrays.equals needs equal lengths and the same order. An archive signed with one certificate
     * matches only an installed app whose array holds that same single certificate. Two
     * certificates in swapped order do not match.
     */
    private static boolean hasAppSignature(Context context, File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed == null || installed.signatures == null) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Entries are written at debug level and tagged with the simple class name, BuglyHelp.
     */
    private static void log(String log) {
        Log.d(TAG, log);
    }
}
