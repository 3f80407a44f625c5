package com.tencent.ados;

import android.content.pm.PackageParser;

import java.io.File;

/**
 * Reads an APK's manifest through the framework's hidden PackageParser.
 */
public class ApkParser {
    /**
     * The apk argument is not used; the parser is the same for any file.
     */
    public static PackageParser createParser(File apk) {
        return new PackageParser();
    }

    public static PackageParser.Package parsePackage(PackageParser parser, File apk, int flags)
            throws PackageParser.PackageParserException {
        return parser.parsePackage(apk, flags);
    }
}
