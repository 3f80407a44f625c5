/*
 * Captures the Android SDK level and release, the CPU ABIs, the manufacturer and the default
 * display size in pixels, and writes or reads them as one block inside the segment and zip read
 * records. The Build values are set at construction. Width and height stay 0 when the window
 * service is missing or the lookup throws. serialize and deserialize must keep the same order:
 * width, height, sdkInt, then the four strings.
 */
package core.meta.metaapp.streaming;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.serialize.item.ByteArray;

public class DeviceInfo {
    private int sdkInt = Build.VERSION.SDK_INT;
    private String release = Build.VERSION.RELEASE;
    private String cpuAbi = Build.CPU_ABI;
    private String cpuAbi2 = Build.CPU_ABI2;
    private String manufacturer = Build.MANUFACTURER;
    private int width;
    private int height;

    /**
     * Package-private and built as a field default by RequiredSegmentsInfo and ZipReadInfo;
     * deserialize overwrites every field when a saved record is loaded.
     */
    DeviceInfo() {
        try {
            WindowManager wm = (WindowManager) MetaCore.get().getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
        } catch (Throwable ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    public void deserialize(ByteArray byteArray) {
        this.width = byteArray.readInt();
        this.height = byteArray.readInt();
        this.sdkInt = byteArray.readInt();
        this.release = byteArray.readString();
        this.cpuAbi = byteArray.readString();
        this.cpuAbi2 = byteArray.readString();
        this.manufacturer = byteArray.readString();
    }

    public void serialize(ByteArray byteArray) {
        byteArray.write(this.width);
        byteArray.write(this.height);
        byteArray.write(this.sdkInt);
        byteArray.write(this.release);
        byteArray.write(this.cpuAbi);
        byteArray.write(this.cpuAbi2);
        byteArray.write(this.manufacturer);
    }
}
