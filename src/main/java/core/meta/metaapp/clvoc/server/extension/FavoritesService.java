/*
 * Keeps a list of launched packages, ordered from least to most recently launched and capped at 32
 * entries, in a file under the app data directory. The constructor loads the file, and launchOnce
 * moves or appends an entry and then saves. Each query first drops packages that are no longer
 * installed, saving only when something was removed. uninstallUseless uses the same ordering to
 * uninstall the least recently launched packages beyond a kept count.
 */
package core.meta.metaapp.clvoc.server.extension;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.ados.AppLog;
import com.tencent.ados.FileIo;
import com.tencent.ados.Singleton;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.server.item.PackageLaunchInfo;
import core.meta.metaapp.common.serialize.base.ParcelableEx;
import core.meta.metaapp.common.utils.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import meta.core.os.AppDirs;

public class FavoritesService extends IFavoritesService.Stub implements ParcelableEx {
    protected static final Singleton<FavoritesService> holder = new Singleton<FavoritesService>() {
        @Override
        protected FavoritesService create() {
            return new FavoritesService();
        }
    };
    /**
     * Read once by the constructor and rewritten in full by every save.
     */
    private static final File FAVORITES_FILE = new File(AppDirs.getDataDir(), "favorites.pcl");

    /**
     * Index 0 is the least recently launched package and the last index is the most recent.
     */
    private List<PackageLaunchInfo> launchInfos = new ArrayList<>();

    private FavoritesService() {
        load(FAVORITES_FILE);
    }

    public static FavoritesService get() {
        return holder.get();
    }

    @Override
    public synchronized void uninstallUseless(int reservedCount) {
        removeUninstalled();
        int uselessCount = launchInfos.size() - reservedCount;
        if(uselessCount <= 0) return;
        for (PackageLaunchInfo info : getFirstLaunchedInfo(uselessCount) ) {
            AppLog.print("uninstall :",info.getPackageName());
            MetaCore.get().uninstallPackage(info.getPackageName());
        }
    }

    @Override
    public synchronized PackageLaunchInfo[] getLastLaunchedInfo(int limitNum) {
        removeUninstalled();
        int size = launchInfos.size();
        if(limitNum > size) limitNum = size;
        PackageLaunchInfo[] infos = new PackageLaunchInfo[limitNum];
        for (int i = 0; i < limitNum; i++) {
            int index = size - i - 1;
            infos[i] = launchInfos.get(index);
        }
        return infos;
    }

    @Override
    public synchronized PackageLaunchInfo[] getFirstLaunchedInfo(int limitNum) {
        removeUninstalled();
        int size = launchInfos.size();
        if(limitNum > size) limitNum = size;
        PackageLaunchInfo[] infos = new PackageLaunchInfo[limitNum];
        for (int i = 0; i < limitNum; i++) {
            PackageLaunchInfo info = launchInfos.get(i);
            infos[i] = info;
        }
        return infos;
    }

    @Override
    public synchronized void launchOnce(String pkg) {
        for (int i = 0; i < launchInfos.size(); ++i) {
            PackageLaunchInfo info = launchInfos.get(i);
            if(info.getPackageName().equals(pkg)) {
                launchInfos.remove(i);
                info.recordLaunch();
                launchInfos.add(info);
                save(FAVORITES_FILE);
                return;
            }
        }
        if(launchInfos.size() >= 32) launchInfos.remove(0);
        PackageLaunchInfo info = new PackageLaunchInfo(pkg);
        info.recordLaunch();
        launchInfos.add(info);
        save(FAVORITES_FILE);
    }

    private void removeUninstalled() {
        // Saving happens only when removeIf reports that at least one entry was removed.
        if(AndroidUtils.removeIf(launchInfos, info -> !MetaCore.get().isAppInstalled(info.getPackageName())))
            save(FAVORITES_FILE);
    }

    public void save(File file) {
        FileIo.writeParcelable(file, this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(launchInfos.size());
        for (int i = 0; i < launchInfos.size(); i++) {
            PackageLaunchInfo info = launchInfos.get(i);
            info.writeToParcel(dest, flags);
        }
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        // Clearing first makes a load replace the list instead of appending to it.
        launchInfos.clear();
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            PackageLaunchInfo info = new PackageLaunchInfo(parcel);
            launchInfos.add(info);
        }
    }

    /**
     * Builds a separate instance from a parcel, not the shared instance that get() returns.
     */
    public static final Parcelable.Creator<FavoritesService> CREATOR = new Parcelable.Creator<FavoritesService>() {
        @Override
        public FavoritesService createFromParcel(Parcel source) {
            return new FavoritesService(source);
        }

        @Override
        public FavoritesService[] newArray(int size) {
            return new FavoritesService[size];
        }
    };

    public void load(File file) {
        FileIo.readParcelable(file, this);
    }

    private FavoritesService(Parcel parcel) {
        readFromParcel(parcel);
    }
}
