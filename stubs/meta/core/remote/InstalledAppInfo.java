// Stand-in for the virtual-app runtime's record of an installed app, with the one field its callers read.
package meta.core.remote;

public class InstalledAppInfo {
    public final String packageName;

    public InstalledAppInfo(String packageName) {
        this.packageName = packageName;
    }
}
