/*
 * Lets a running copy of the app be told over broadcasts to report its version, install an upgrade
 * APK or restart itself. register() stores the package name and a hex suffix taken from the
 * application context. qualifyAction() appends both to every action, so the receiver only matches
 * actions built with the same two values. An upgrade request is handled on a new thread and
 * answered with an upgrade-result broadcast carrying a string array. A restart marks the launch
 * intent so that isUpdateRestart() can recognise it later.
 */
package core.meta.metaapp.clvoc.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tencent.ados.IntentExtrasHolder;
import com.tencent.ados.Task;

import core.meta.metaapp.hqyH.FMTool;

import java.io.File;
import java.util.Arrays;

/**
 * Receives upgrade broadcasts whose actions are qualified with the package name
 * and a short hex suffix of the application context.
 */
public class InstantUpgrader {

    /**
     * Registered by register(); each incoming action is compared against its qualified form, and
     * any exception, including one from a null intent, is swallowed so onReceive never throws.
     */
    private static BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                FMTool.log("InstantUpgrader: got broadcast " + intent);

                String action = intent.getAction();

                final String checkVersion = qualifyAction("com.metaapp.intent.action.checkversion");
                final String upgrade = qualifyAction("com.metaapp.intent.action.upgrade");
                final String upgradeRestart = qualifyAction("com.metaapp.intent.action.upgraderestart");

                if (upgradeRestart.equals(action)) {
                    restartApp(getCustomInfo(intent));

                } else if (upgrade.equals(action)) {

                    // preUpdate runs off the receiver's thread, and the result broadcast is sent
                    // from that thread once it finishes, whether it succeeded or threw.
                    Thread upgradeThread = new Thread(() -> {

                        // Default reply is {UnknownError class name, "", ""}; on a throw only slot
                        // 0 is replaced, so a missing path array (null from getCustomInfo, then
                        // indexed) gives {"java.lang.NullPointerException", "", ""}. If preUpdate
                        // returns null, putCustomInfo adds no extra to the reply.
                        String[] ret = new String[]{UnknownError.class.getName(), "", ""};
                        try {
                            FMTool.log("got custom info " + Arrays.toString(getCustomInfo(intent)));
                            // Slot 0 of the incoming custom info is taken as the path of the APK
                            // to apply.
                            File apkPath = new File(getCustomInfo(intent)[0]);

                            MetaCore core = MetaCore.get();
                            ret = core.preUpdate(apkPath);

                        } catch (Throwable e) {
                            ret[0] = e.getClass().getName();
                        }

                        Intent upgradeResult = new Intent(qualifyAction("com.metaapp.intent.action.upgraderesult"));
                        putCustomInfo(upgradeResult, ret);
                        MetaCore.get().getContext().sendBroadcast(upgradeResult);

                    });

                    upgradeThread.start();

                } else if (checkVersion.equals(action)) {
                    Intent versionIntent = new Intent(qualifyAction("com.metaapp.intent.action.checkversionreply"));
                    // The version reply carries only the int 1 under the custom-info key.
                    versionIntent.putExtra("_META_|IntentCustomInfo", 1);
                    MetaCore.get().getContext().sendBroadcast(versionIntent);

                }
            } catch (Throwable ignore) {
                // errors are ignored
            }
        }
    };

    /**
     * Keeps, in order, the hex-digit characters of obj.toString() and stops at 16 of them; any hex
     * letter counts, not only those after '@'. For the text "x.Ab@1f" the result is "Ab1f". An
     * empty result, or any throw such as from a null obj, gives "1".
     */
    private static String shortHex(Object obj) {
        int COUNT = 16;
        StringBuilder builder = new StringBuilder();
        try {
            String text = obj.toString();
            for (int i = 0; i < text.length(); ++i) {
                char x = text.charAt(i);

                if ((x >= '0' && x <= '9') || (x >= 'a' && x <= 'f') || (x >= 'A' && x <= 'F')) {
                    builder.append(text.charAt(i));
                }

                if (builder.length() >= COUNT) {
                    break;
                }
            }

            if (builder.length() > 0) {
                return builder.toString();
            } else {
                return "1";
            }

        } catch (Throwable ignore) {
        }

        return "1";
    }

    /**
     * Set by register(), which must run before any qualified action is built, registered or sent.
     */
    private static String packageName;
    private static String hashSuffix;

    public static void register(Context context) {

        IntentFilter intentFilter = new IntentFilter();
        // make only match specific intent
        Object applicationContext = context.getApplicationContext();

        // Both fields are set before the addAction calls below because qualifyAction() reads them.
        hashSuffix = shortHex(applicationContext);
        packageName = context.getPackageName();
        intentFilter.addAction(qualifyAction("com.metaapp.intent.action.upgrade"));
        intentFilter.addAction(qualifyAction("com.metaapp.intent.action.upgraderestart"));
        intentFilter.addAction(qualifyAction("com.metaapp.intent.action.checkversion"));

        // The upgrade carries an APK path, so only this app's own broadcasts may reach it, where
        // the system can tell them apart (Android 13 on).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(upgradeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(upgradeReceiver, intentFilter);
        }
        FMTool.log("InstantUpgrader registered some intent " + intentFilter
                + ", like " + qualifyAction("com.metaapp.intent.action.checkversion"));
    }

    /**
     * mark current 'startActivity' input intent as 'just restart'.
     *
     * @param intent the intent you used to startActivity
     */
    public static void markUpdateRestart(Intent intent) {
        intent.putExtra("_META_|updateRestart", true);
    }

    /**
     * A null array adds no extra, so getCustomInfo() on that intent returns null unless the key
     * was set earlier.
     */
    public static void putCustomInfo(Intent intent, String[] array) {
        if (array != null) {
            intent.putExtra("_META_|IntentCustomInfo", array);
        }
    }

    /**
     * Relaunches the package of the most recently active activity through its launch intent,
     * marked as an update restart; prepareToReborn() is called before startActivity(). Any
     * failure, such as no recent activity or no launch intent, is swallowed and nothing starts.
     */
    public static void restartApp(String[] args) {
        try {
            Context activity = MetaCore.get().getPluginActivityDelegate()
                    .getRecentActiveActivity();
            PackageManager pm = activity.getPackageManager();
            //restart
            Intent i = pm.getLaunchIntentForPackage(activity.getPackageName());
            InstantUpgrader.markUpdateRestart(i);
            MActivityManager mgr = MActivityManager.get();
            mgr.prepareToReborn();

            activity.startActivity(i);
        } catch (Throwable ignore) {
        }

    }

    /**
     * For example, "a.b" with package "p" and suffix "Ab1f" becomes "a.b.p.Ab1f".
     */
    private static String qualifyAction(String action) {
        return action + '.' + packageName + '.' + hashSuffix;
    }

    /**
     * The flag is read inside a Task handed to IntentExtrasHolder; the one-element array lets the
     * task pass its result out, and false is returned unless the task has set it by the time
     * execute() returns.
     */
    public static boolean isUpdateRestart(Intent intent) {
        IntentExtrasHolder holder = new IntentExtrasHolder();
        holder.setIntent(intent);

        final boolean[] restart = new boolean[]{false};
        holder.execute(new Task() {
            @Override
            public void run() {
                restart[0] = intent.getBooleanExtra("_META_|updateRestart", false);
            }
        });

        return restart[0];
    }

    /**
     * Returns null when the extra is absent or when reading it throws, as for a null intent.
     */
    public static String[] getCustomInfo(Intent intent) {
        try {
            return intent.getStringArrayExtra("_META_|IntentCustomInfo");
        } catch (Throwable ignore) {
            return null;
        }
    }
}
