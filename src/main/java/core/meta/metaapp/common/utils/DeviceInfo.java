/*
 * Gathers device facts: presence checks for a Bluetooth name, light sensor, GPS provider and
 * multitouch; the highest CPU frequency from sysfs; battery temperature and voltage; and a list of
 * installed packages. Two checks run shell commands through execCommand, which feeds one command
 * to sh and returns its whole output, or null on failure. getAppUserName turns the uid in
 * /proc/self/cgroup into a u0_aN user name, and isRunningInMultiProcess counts ps lines for that
 * user whose last column names an existing /data/data directory. Every method is static and there
 * are no fields.
 */
package core.meta.metaapp.common.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceInfo {
    /**
     * Reads until the end of the stream.
     */
    private static String readStream(BufferedInputStream stream) {
        if (stream == null)
            return "";
        int rs;
        byte[] buffer = new byte[512];
        StringBuilder buf = new StringBuilder();
        try {
            // Each 512-byte chunk is decoded with the platform default charset; if a read throws,
            // whatever was read before the failure is returned.
            do {
                rs = stream.read(buffer);
                if (rs > 0)
                    buf.append(new String(buffer, 0, rs));
            } while (rs != -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    public static boolean hasBluetoothName() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // No adapter gives false, as does an adapter whose name is null or empty.
        if (ba == null)
            return false;
        return !TextUtils.isEmpty(ba.getName());
    }

    public static boolean hasLightSensor(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service and a missing light sensor both give false.
        Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        return sensor != null;
    }

    public static boolean isNumeric(String str) {
        if (str == null)
            return false;
        // Only a non-empty string in which every char is a digit passes, so "-1", "1.5" and "" all
        // give false.
        if (str.length() == 0)
            return false;
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i)))
                return false;
        }
        return true;
    }

    public static int maxCpuFreq() {
        File dir = new File("/sys/devices/system/cpu");
        if (!dir.exists())
            return 0;
        // The pattern allows one digit only, so cpu0 to cpu9 are read and a directory named cpu10
        // is not.
        FileFilter filter = file -> Pattern.matches("cpu[0-9]", file.getName());
        File[] files = dir.listFiles(filter);
        if (files == null || files.length <= 0)
            return 0;

        List<Integer> values = new ArrayList<>();
        for (File f : files) {
            String baseDir = f.getAbsolutePath();
            try {
                // A missing file makes readFile return "", parseInt throws, and the catch below
                // skips that core.
                int min   = Integer.parseInt(FileUtils.readFile(baseDir + "/cpufreq/cpuinfo_min_freq"));
                int max   = Integer.parseInt(FileUtils.readFile(baseDir + "/cpufreq/cpuinfo_max_freq"));
                int fixed = Integer.parseInt(FileUtils.readFile(baseDir + "/cpufreq/scaling_cur_freq"));

                // Takes the largest of the three readings; with min 300000, max 1800000 and
                // current 1200000 the core reports 1800000.
                int freq = Math.max(Math.max(min, max), fixed);
                if (freq > 0) {
                    values.add(freq);
                }
            } catch (Throwable ignore) {
            }
        }
        if (values.isEmpty())
            return 0;
        // The last element after sorting is the maximum; values [1800000, 2400000] return 2400000.
        Collections.sort(values);
        return values.get(values.size() - 1);
    }

    public static String installedPackagesInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        StringBuilder touch = new StringBuilder();
        for (PackageInfo info : list) {
            String packageName = info.packageName;
            String versionName = info.versionName;
            // Produces name|version& per package, such as "a.b|1.0&"; a null versionName is
            // appended as "null" and an empty list gives "".
            touch.append(packageName).append("|").append(versionName).append("&");
        }
        return touch.toString();
    }

    private static String execCommand(String command) {
        Process process = null;
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // Starts a bare shell and sends the command on its stdin instead of passing it as an
            // exec argument. Any exception returns null, and finally closes both streams and
            // destroys the process in every case.
            process = Runtime.getRuntime().exec("sh");
            bufferedOutputStream = new BufferedOutputStream(process.getOutputStream());
            bufferedInputStream = new BufferedInputStream(process.getInputStream());
            bufferedOutputStream.write(command.getBytes());
            bufferedOutputStream.write('\n');
            bufferedOutputStream.flush();
            // Closing stdin ends the shell's input, so it exits after the single command and the
            // read below can reach end of stream.
            bufferedOutputStream.close();
            // Read before waiting, so output larger than the pipe cannot block the command.
            String output = readStream(bufferedInputStream);
            process.waitFor();
            return output;
        } catch (Exception ignore) {
        } finally {
            try {
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    public static boolean isRunningInMultiProcess() {
        // Returns false as soon as the user name, the ps output or its line list is null or empty.
        String uid = getAppUserName();
        if (uid == null)
            return false;
        if (uid.length() == 0)
            return false;
        String processes = execCommand("ps");
        if (processes == null)
            return false;
        if (processes.isEmpty())
            return false;
        String s = "\n";
        String[] touches = processes.split(s);
        if (touches.length <= 0)
            return false;
        int processTimes = 0;
        for (int i = 0; i < touches.length; i++) {
            // A line that contains the user name followed by a space is taken to belong to this
            // app user.
            if (touches[i].contains(uid + " ")) {
                // With no space, lastIndexOf gives -1; both -1 and 0 map to start 0, so the whole
                // line becomes the name.
                int show = touches[i].lastIndexOf(" ") <= 0 ? 0 : touches[i].lastIndexOf(" ") + 1;
                String name = touches[i].substring(show, touches[i].length());
                String pullPrivate = String.format("/data/data/%s", name, Locale.CHINA);
                // Only lines whose last column names an existing directory count; a line ending in
                // a.b counts when /data/data/a.b exists.
                if ((new File(pullPrivate)).exists()) {
                    processTimes++;
                }
            }
        }
        // Two or more counted processes give true; exactly one gives false.
        return processTimes > 1;

    }

    public static boolean hasGpsProvider(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;

        List<String> pros = locationManager.getAllProviders();
        if (pros == null)
            return false;
        // Looks for the provider named "gps" among all providers, enabled or not.
        return pros.contains("gps");
    }

    public static String getAppUserName() {
        // Parses the last "uid" in the cgroup text, up to the last "/pid" marker.
        String cgrroup = execCommand("cat /proc/self/cgroup");
        if (cgrroup != null) {
            if (cgrroup.length() == 0) {
                return null;
            }

            String uidSubFlag = "uid";
            String pidSubFlag = "/pid";
            int uidIndex = cgrroup.lastIndexOf(uidSubFlag);
            int pidIndex = cgrroup.lastIndexOf(pidSubFlag);

            if (uidIndex < 0)
                return null;
            // With no "/pid" marker, or one at index 0, the uid runs to the end of the text.
            int uidEndIndex = pidIndex <= 0 ? cgrroup.length() : pidIndex;
            // skip "uid" and the separator after it
            String uidTmp = cgrroup.substring(uidIndex + uidSubFlag.length() + 1, uidEndIndex);

            try {
                // Removing newlines lets a trailing line break still pass isNumeric.
                uidTmp = uidTmp.replaceAll("\n", "");
                if (isNumeric(uidTmp)) {
                    // A digit string too long for an int throws here and the catch returns null.
                    int tmp = Integer.valueOf(uidTmp);
                    // Android app uids start at 10000, so uid 10057 gives app id 57 and the name
                    // "u0_a57"; the user part is fixed at 0.
                    int appId = tmp - 10000;
                    return String.format("u0_a%d", appId);
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }

    public static boolean hasMultiTouch(Context context) {
        try {
            // Any exception from the package manager is printed and reported as false.
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getBatteryTemperature(Context context) {
        if (context == null) {
            return -1;
        }
        // Registering a null receiver for the sticky battery intent returns its last broadcast
        // without listening for new ones.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return -1;
        }
        // The value is in tenths of a degree Celsius, so 315 means 31.5 °C; -1 when the extra is
        // absent.
        return batteryStatus.getIntExtra("temperature", -1);
    }

    public static int getBatteryVoltage(Context context) {
        if (context == null) {
            return -1;
        }
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return -1;
        }
        // The value is in millivolts, such as 4200; -1 when the extra is absent.
        return batteryStatus.getIntExtra("voltage", -1);
    }
}
