/*
 * Robolectric tests of BuglyHelp, which sets up the Bugly crash report and its Beta upgrade part.
 * They check the Beta fields that init writes for each mix of flags, the toasts shown by
 * checkUpgrade's listener, and that auto install reaches pm only for a finished download signed
 * like the app. They also check that testJavaCrash throws. Beta's fields are static and outlive a
 * test, so setUp resets each field a test reads before every test. A successful install is seen as
 * app.apk appearing in the directory that the PM_DIR variable names.
 */
package cn.ixlaren.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.Button;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.download.DownloadTask;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BuglyHelpTest {
    /**
     * The app's own signature; the auto install test shows an archive installed only when it
     * carries this same signature.
     */
    private static final Signature APP_SIGNATURE = new Signature("0a0b0c");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * Its existence is how the tests see that an install ran.
     */
    private final File installed = new File(System.getenv("PM_DIR"), "app.apk");

    @Before
    public void setUp() throws Exception {
        // the SDK talks to this machine only; what it needs under Robolectric is set before init
        CrashReport.setServerUrl("http://127.0.0.1:9/rqd/async");
        // The fields set here are the ones the asserts read, so a value left by an earlier test or
        // by init can't make them pass.
        Beta.initProcessName = "0";
        Beta.enableNotification = false;
        Beta.storageDir = temp.newFolder("beta");
        Beta.upgradeStateListener = null;
        Beta.upgradeDialogLifecycleListener = null;
        // autoInstallApk true and a check period of 0 are values init must overwrite, so the
        // asserts can tell whether it did.
        Beta.autoInstallApk = true;
        Beta.upgradeCheckPeriod = 0;
        // Deleted so that an install from an earlier test can't satisfy installed.exists().
        installed.delete();
        // The app's package info gets APP_SIGNATURE, the side that a downloaded archive's
        // signature is compared with.
        PackageInfo info = packages.getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        info.signatures = new Signature[]{APP_SIGNATURE};
    }

    @Test
    public void blankAppIdThrowsBeforeAnyBetaSetting() {
        // A null id and a blank id must both throw, and the asserts show Beta's fields still hold
        // setUp's values, so the check comes before any field is written.
        for (String appId : new String[]{null, " "}) {
            try {
                BuglyHelp.init(app, appId, true, false);
                fail();
            } catch (RuntimeException expected) {
                assertEquals(0, Beta.upgradeCheckPeriod);
                assertNull(Beta.upgradeStateListener);
            }
        }
    }

    @Test
    public void initSetsUpgradesAndCheckUpgradeToastsEachOutcome() {
        // The two-argument init acts as auto install on: Beta's own install is switched off and
        // the dialog's install button gets the auto-installing text.
        BuglyHelp.init(app, "appid");
        assertTrue(Beta.autoInit && Beta.autoCheckUpgrade && Beta.showInterruptedStrategy);
        // 60 * 1000 ms, one minute between upgrade checks.
        assertEquals(60 * 1000, Beta.upgradeCheckPeriod);
        assertEquals(5000, Beta.initDelay);
        assertFalse(Beta.autoInstallApk);
        assertEquals("自动安装中...", Beta.strUpgradeDialogInstallBtn);

        BuglyHelp.checkUpgrade();
        // The toast is posted to the main looper, so the looper runs before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("正在检查，请稍候..."));
        // Each outcome is driven by calling the listener that init installed, with no server
        // answer needed.
        Beta.upgradeStateListener.onUpgradeFailed(false);
        assertEquals("检查新版本失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        Beta.upgradeStateListener.onUpgradeNoVersion(false);
        assertEquals("你已经是最新版了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAutoInstallTheSdkKeepsItsOwnInstall() {
        // With the third argument false, the listeners stay null and autoInstallApk keeps setUp's
        // true, while the check period is still set.
        BuglyHelp.init(app, "appid", false, true);
        assertEquals(60 * 1000, Beta.upgradeCheckPeriod);
        assertTrue(Beta.autoInstallApk);
        assertNull(Beta.upgradeStateListener);
        assertNull(Beta.upgradeDialogLifecycleListener);
    }

    @Test
    public void autoInstallInstallsOnlyADownloadedApkSignedAsTheApp() throws Exception {
        BuglyHelp.init(app, "appid");
        // A loopback server socket with a backlog of one gives the download URL a port that takes
        // one connection; it is closed at once, so the download fails.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // a new version, as the upgrade server would send it, to download from this machine
            Beta.onUpgradeReceived("title", 1, "feature", System.currentTimeMillis(), 1, 2, "2.0",
                    "https://127.0.0.1:" + server.getLocalPort() + "/app.apk", 3L, "0123456789abcdef0123456789abcdef",
                    "", 0, 1, 0L, "id", false, true, 0, "", 0L);
            // not downloaded: onUpgradeSuccess starts the download
            Beta.upgradeStateListener.onUpgradeSuccess(false);
            // accept waits at most ten seconds, and its return shows that onUpgradeSuccess started
            // a download.
            server.setSoTimeout(10000);
            server.accept().close();
        }
        // The SDK's task for the strategy received above, which the test then makes look finished.
        DownloadTask task = Beta.getStrategyTask();

        // downloaded (COMPLETE), as the SDK leaves it after a download, but signed otherwise
        File apk = new File(Beta.storageDir, "app.apk");
        // Three bytes, matching the 3L length in the upgrade message and the total length set
        // below.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // The field k is set by reflection to the written apk.
        Field saveFile = task.getClass().getDeclaredField("k");
        saveFile.setAccessible(true);
        saveFile.set(task, apk);
        task.setTotalLength(3);
        // Polls up to 100 times at 100 ms, ten seconds in all, for the task to report COMPLETE.
        for (int i = 0; i < 100 && task.getStatus() != DownloadTask.COMPLETE; i++) {
            Thread.sleep(100); // until the failed download above has ended
        }
        assertEquals(DownloadTask.COMPLETE, task.getStatus());
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{new Signature("0d0e0f")};
        // The package manager hands back this PackageInfo for the apk; its one signature differs
        // from APP_SIGNATURE.
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        Beta.upgradeStateListener.onUpgradeSuccess(false);
        Beta.upgradeStateListener.onDownloadCompleted(false);
        // With the wrong signature, neither the success callback nor the finished download
        // installs anything or shows a toast.
        assertFalse(installed.exists());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The same registered object is changed, so the archive now matches the app.
        archive.signatures = new Signature[]{APP_SIGNATURE};
        Beta.upgradeStateListener.onUpgradeSuccess(false);
        assertEquals("开始安装应用，请等待...", ShadowToast.getTextOfLatestToast());
        // onUpgradeSuccess already installs a COMPLETE task, so the file is deleted first to show
        // that onDownloadCompleted installs as well.
        assertTrue(installed.delete());
        Beta.upgradeStateListener.onDownloadCompleted(false);
        assertTrue(installed.exists());

        // the upgrade dialog's confirm button is disabled
        Activity dialog = Robolectric.buildActivity(Activity.class).setup().get();
        // The button is tagged beta_confirm_button and set as the content of a real activity
        // before onResume runs.
        Button confirm = new Button(dialog);
        confirm.setTag("beta_confirm_button");
        dialog.setContentView(confirm);
        Beta.upgradeDialogLifecycleListener.onResume(dialog, confirm, null);
        // The change to the button may be posted, so the main looper runs 100 ms of tasks before
        // the button is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertFalse(confirm.isEnabled());
        assertEquals("自动安装中...", confirm.getText().toString());
    }

    @Test
    public void testJavaCrashThrowsOnceBuglyRuns() {
        // Both flags off still start the SDK; the message must contain its test crash text.
        BuglyHelp.init(app, "appid", false, false);
        try {
            BuglyHelp.testJavaCrash();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Crash create for Test"));
        }
    }
}
