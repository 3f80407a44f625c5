/*
 * Parses an APK with the platform package parser and converts the result into a VPackage,
 * returning null on interruption or any failure. Parsing is timed through PerformanceService, and
 * errors go to the given ErrorCollector. The one-argument overload uses a shared collector and an
 * interrupt check that is never set.
 */
package com.tencent.ados;

import android.content.pm.PackageParser;

import core.meta.metaapp.clvoc.server.extension.PerformanceService;
import core.meta.metaapp.common.progress.interfaces.IInterrupt;
import core.meta.metaapp.common.utils.ErrorCollector;

import java.io.File;

import meta.core.server.pm.parser.PackageParser2;
import meta.core.server.pm.parser.VPackage;

/**
 * 从apk文件创建VPackage
 */
public class VPackageCreator {

    /**
     * Shared by every call of the one-argument create.
     */
    private static final ErrorCollector ERRORS = new ErrorCollector("VPkg");

    private static final IInterrupt NEVER_INTERRUPT = new IInterrupt() {
        @Override
        public boolean isInterrupt() {
            return false;
        }
    };


    public static VPackage create(File apkFile) {
        return create(apkFile, NEVER_INTERRUPT, ERRORS);
    }

    /**
     * 解析apk并生成VPackage
     *
     * @return VPackage，失败时为null
     */
    public static VPackage create(File apkFile, IInterrupt interrupt, ErrorCollector errors) {
        // Interruption is checked once, before parsing; a later interrupt does not stop it.
        if (interrupt.isInterrupt()) {
            return null;
        }

        PackageParser.Package packageParserPackage = null;
        try {
            PerformanceService.get().actionBegin("InstallPerformance|PARSE_APK");
            PackageParser packageParser = ApkParser.createParser(apkFile);
            packageParserPackage = ApkParser.parsePackage(packageParser, apkFile, 0);
            PerformanceService.get().actionEnd("InstallPerformance|PARSE_APK");
        } catch (Throwable e) {
            errors.record(VPackageCreator.class, "createVPackage", e.toString());
            PerformanceService.get().actionFailed("InstallPerformance|PARSE_APK", e);
            e.printStackTrace();
        }

        // A parse exception also reaches here with the package still null, so it is recorded both
        // as the exception and as this message.
        if (packageParserPackage == null) {
            errors.record(VPackageCreator.class, "createVPackage", "got PackageParser.Package pkg null");
            AppLog.info("VPkg", "createVPackage got PackageParser.Package pkg null");
            return null;
        }

        VPackage vPackage = null;
        try {
            vPackage = PackageParser2.toVPackage(packageParserPackage);
            return vPackage;
        } catch (Throwable e) {
            errors.record(VPackageCreator.class, "createVPackage", "PackageParserEx.buildPackageCache", e.toString());
        }

        return vPackage;
    }
}
