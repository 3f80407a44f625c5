// Stand-in for the virtual-app runtime's directory layout: one directory per package under the Context's files dir.
package meta.core.os;

import com.tencent.ados.FileUtils2;

import java.io.File;

import core.meta.metaapp.clvoc.client.MetaCore;

public class AppDirs {
    /**
     * The runtime's own directory: the app directories, the registry and the runtime's state files.
     */
    public static File getBaseDir() {
        return rootDir().getParentFile();
    }

    /**
     * The parent of the app directories.
     */
    public static File rootDir() {
        return new File(MetaCore.get().getContext().getFilesDir(), "meta/app");
    }

    /**
     * The runtime's own data directory, beside the app directories.
     */
    public static File getDataDir() {
        return new File(getBaseDir(), "data");
    }

    /**
     * The app directory of a package: its base.apk and the files the runtime keeps beside it.
     */
    public static File getAppDir(String packageName) {
        return new File(rootDir(), packageName);
    }

    public static File getDir(String packageName) {
        return getAppDir(packageName);
    }

    /**
     * The private data directory of a package for a user.
     */
    public static File getDir(int userId, String packageName) {
        return new File(getBaseDir(), "data/user/" + userId + "/" + packageName);
    }

    /**
     * The oat file of a package's base.apk, named as the runtime's dalvik-cache names it.
     */
    public static File getOatDir(String packageName) {
        return new File(getBaseDir(), "dalvik-cache/data@app@" + packageName + "-1@base.apk@classes.dex");
    }

    /**
     * Lets the dex compiler, another process, read a file.
     */
    public static void prepare(File file) {
        file.setReadable(true, false);
    }

    /**
     * Creates the directory that holds a file.
     */
    public static void prepareDir(File file) {
        FileUtils2.mkdirs(file);
    }
}
