/*
 * Read-only binder view of the virtual package registry: it lists installed package names and
 * hands out a wrapped package by name. Both reads lock the registry's own map, which is shared by
 * reference with PackageSettingsRegistry rather than copied.
 */
package core.meta.metaapp.clvoc.server.extension;

import com.tencent.ados.SingletonHolder;

import core.meta.metaapp.clvoc.server.override.MPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import meta.core.server.pm.PackageSettingsRegistry;
import meta.core.server.pm.parser.VPackage;

/**
 * 包管理相关的接口.
 */
public class PackageService extends IPackageService.Stub {
    /**
     * 实现单例模式.
     */
    private static final SingletonHolder<PackageService> SINGLETON =
            new SingletonHolder<PackageService>() {
                @Override
                protected PackageService create() {
                    return new PackageService();
                }
            };

    /**
     * 获取单例.
     */
    public static PackageService getInstance() {
        return SINGLETON.get();
    }

    /**
     * 已安装的包, 同时用作锁.
     */
    private final Map<String, VPackage> packages = PackageSettingsRegistry.packages;

    @Override
    public List<String> getInstalledPackageNames() {
        // The names are copied out under the lock, so the caller can iterate the list without
        // holding the registry lock.
        List<String> list = new ArrayList<>();
        synchronized (packages) {
            for (VPackage vPackage : packages.values()) {
                list.add(vPackage.packageName);
            }
        }
        return list;
    }

    @Override
    public MPackage getVPackage(String packageName) {
        synchronized (packages) {
            // Gives null for an unknown name; otherwise the registry entry is converted by
            // MPackage.from inside the lock.
            return packages.containsKey(packageName) ? MPackage.from(packages.get(packageName)) : null;
        }
    }

    @Override
    public boolean mergeAdsManifest(String xmlContent) {
        // Does nothing with the XML and always reports false.
        return false;
    }
}
