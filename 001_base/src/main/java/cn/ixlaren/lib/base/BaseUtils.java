/*
 * Two static helpers: one reads the debuggable bit from the app's info, the other runs the
 * device's pm install command on an apk and logs whether it worked, judged from the exit code and
 * the combined output.
 */
package cn.ixlaren.lib.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class BaseUtils {
    private static final String TAG = BaseUtils.class.getSimpleName();

    /**
     * Whether the app is built debuggable.
     */
    public static boolean isAppDebug(Context context) {
        // The flag is a single bit of flags, so masking and comparing with zero ignores every
        // other bit.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Installs the apk with no prompt through the device's package manager command, and logs how
     * it went.
     */
    public static void silentInstallApkByIxlaren(File file) {
        try {
            // -r lets pm replace a package that is already installed; error output is merged so
            // the reader below sees both streams.
            Process process = new ProcessBuilder("pm", "install", "-r", file.getAbsolutePath())
                    .redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The output is read to its end before waitFor, so the process never waits on a full
            // pipe.
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
            }
            // A zero exit code and the word Success in the output are both needed; either one
            // alone logs a failure with the whole output.
            if (process.waitFor() == 0 && output.toString().contains("Success")) {
                Log.d(TAG, "Installed " + file);
            } else {
                Log.w(TAG, "Install of " + file + " failed: " + output);
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Install of " + file + " failed", e);
        }
    }
}
