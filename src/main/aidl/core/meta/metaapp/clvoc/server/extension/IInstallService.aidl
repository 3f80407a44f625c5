package core.meta.metaapp.clvoc.server.extension;

import android.content.pm.Signature;

/**
 * Registers an APK already placed in the package directory as installed.
 */
interface IInstallService {
    boolean accept(String packageName, in Signature[] signatures);
}
