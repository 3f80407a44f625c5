/*
 * Captures an activity start request so it can be parceled and replayed in another place. setup
 * records the intent, caller token, result key, request code and options, and finds where each
 * belongs in the parameter list of IActivityManager.startActivity as reflected through the mirror
 * classes; those positions travel in the parcel with the data. startActivity either starts
 * destIntent through the client context, when setDestIntent supplied one, or rebuilds the argument
 * array from the stored positions and invokes the system method. The static classLoader, set by
 * initClassLoader, is the loader readFromParcel uses to unparcel the intents and options.
 */
package core.meta.metaapp.clvoc.server.item;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.ados.ArgUtils;
import com.tencent.ados.AppContextHolder;
import com.tencent.ados.AppLog;
import com.tencent.ados.ParamUtils;

import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.common.serialize.base.ParcelableEx;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.hqyH.FMTool;

import meta.core.client.ClientDelegate;
import meta.core.client.core.ClientCore;

import mirror.android.app.ActivityManagerNative;
import mirror.android.app.ActivityThread;
import mirror.android.app.IActivityManager;
import mirror.android.app.IApplicationThread;

public class StartActivityImpl implements ParcelableEx {

    /**
     * Shared by every instance and every parcel read.
     */
    public static ClassLoader classLoader;

    /**
     * Parameter types of startActivity for the running platform, read once when the class is
     * initialized.
     */
    private static final Class<?>[] startActivityParams = IActivityManager.startActivity.paramList();
    private Intent intent = null;
    private Intent destIntent = null;
    private IBinder resultTo = null;
    private String resultWho = null;
    private int requestCode = 0;
    private Bundle options = null;

    /**
     * -1 means no position; startActivity skips the options slot when optionsId is still -1.
     */
    private int intentId = -1;
    private int resultToId = -1;
    private int optionsId = -1;
    private int resolvedTypeId = -1;
    private int resultWhoId = -1;
    private int requestCodeId = -1;

    /**
     * Does nothing once a loader is set. Under FLAG_HOST_LOADER it takes the client application's
     * loader, or null if there is no application yet; otherwise it takes the MetaCore context's
     * loader.
     */
    public static void initClassLoader() {
        if (classLoader != null) {
            return;
        }
        ClassLoader cl = null;
        if (AppContextHolder.AppSettings.hasFlag(AppContextHolder.AppSettings.FLAG_HOST_LOADER)) {
            Application app = ClientDelegate.get().getApplication();
            cl = app == null ? null : app.getClassLoader();
        }
        else {
            cl = MetaCore.get().getContext().getClassLoader();
        }
        classLoader = cl;
    }

    /**
     * Falls back to ClientDelegate's loader for info only when the plain lookup left classLoader
     * null, as when no client application exists yet under FLAG_HOST_LOADER.
     */
    public static void initClassLoader(ApplicationInfo info) {
        initClassLoader();
        if (classLoader != null) {
            return;
        }
        if (AppContextHolder.AppSettings.hasFlag(AppContextHolder.AppSettings.FLAG_HOST_LOADER)) {
            classLoader = ClientDelegate.get().getClassLoader(info);
        }
    }

    public static final Parcelable.Creator<StartActivityImpl> CREATOR = new Parcelable.Creator<StartActivityImpl>() {
        @Override
        public StartActivityImpl createFromParcel(Parcel in) {
            return new StartActivityImpl(in);
        }

        @Override
        public StartActivityImpl[] newArray(int len) {
            return new StartActivityImpl[len];
        }
    };

    public StartActivityImpl() {
    }

    private StartActivityImpl(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readFromParcel(Parcel p) {
        // Read order mirrors writeToParcel exactly: binder, two intents, result key, request code,
        // options, then the six positions.
        resultTo = p.readStrongBinder();

        intent = (Intent) p.readParcelable(classLoader);
        destIntent = (Intent) p.readParcelable(classLoader);
        resultWho = p.readString();
        requestCode = p.readInt();
        options = p.readBundle(classLoader);

        intentId = p.readInt();
        resultToId = p.readInt();
        optionsId = p.readInt();
        resolvedTypeId = p.readInt();
        resultWhoId = p.readInt();
        requestCodeId = p.readInt();

        logFields();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        logFields();

        dest.writeStrongBinder(resultTo);
        dest.writeParcelable(intent, flags);
        dest.writeParcelable(destIntent, flags);
        dest.writeString(resultWho);
        dest.writeInt(requestCode);
        dest.writeBundle(options);

        dest.writeInt(intentId);
        dest.writeInt(resultToId);
        dest.writeInt(optionsId);
        dest.writeInt(resolvedTypeId);
        dest.writeInt(resultWhoId);
        dest.writeInt(requestCodeId);

    }

    /**
     * A non-null destIntent makes startActivity take the context path and ignore the stored
     * positions; options serves both paths, so this replaces whatever setup stored.
     */
    public void setDestIntent(Intent dest, Bundle opts) {
        destIntent = dest;
        options = opts;
    }

    public void setup(IBinder resultTo, Intent intent, String resultWho, int requestCode, Bundle opt) {
        this.intent = intent;
        this.resultTo = resultTo;
        this.resultWho = resultWho;
        this.requestCode = requestCode;
        this.options = opt;

        // The other positions are offsets from these two: resolved type follows the intent, and
        // result key and request code follow the result token. Example: intentId 2 and resultToId
        // 4 give resolvedTypeId 3, resultWhoId 5 and requestCodeId 6.
        intentId = ParamUtils.indexOf(startActivityParams, Intent.class);
        resultToId = ParamUtils.indexOf(startActivityParams, IBinder.class, 2);
        optionsId = ParamUtils.indexOf(startActivityParams, Bundle.class);
        resolvedTypeId = intentId + 1;
        resultWhoId = resultToId + 1;
        requestCodeId = resultToId + 2;
    }

    public void logFields() {
        AndroidUtils.logIntent("StartActivityImpl", "intent", intent);
        AndroidUtils.logIntent("StartActivityImpl", "destIntent", destIntent);
        AppLog.log("StartActivityImpl", "resultTo", resultTo);
        AppLog.log("StartActivityImpl", "resultWho", resultWho);
        AppLog.log("StartActivityImpl", "requestCode", requestCode);
        AndroidUtils.logBundle("StartActivityImpl", "options", options);

        AppLog.log("StartActivityImpl", "intentId", intentId);
        AppLog.log("StartActivityImpl", "resultToId", resultToId);
        AppLog.log("StartActivityImpl", "optionsId", optionsId);
        AppLog.log("StartActivityImpl", "resolvedTypeId", resolvedTypeId);
        AppLog.log("StartActivityImpl", "resultWhoId", resultWhoId);
        AppLog.log("StartActivityImpl", "requestCodeId", requestCodeId);

    }

    /**
     * Returns 0 when the start was issued and -1 when the mirror call failed or answered null.
     */
    public int startActivity() {
        if (destIntent != null) {
            AppLog.log("Start Activity", "destIntent");
            FMTool.log("hi, this is another branch of startActivity from plugin-app");

            // The options overload of Context.startActivity exists from Jelly Bean on; on older
            // releases, or with no options, the plain overload is used.
            if (options != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ClientCore.get().getContext().startActivity(destIntent, options);
            }
            else {
                ClientCore.get().getContext().startActivity(destIntent);
            }
            return 0;
        }

        AppLog.log("Start Activity", "mirror call");
        Class<?>[] types = IActivityManager.startActivity.paramList();
        Object[] args = new Object[types.length];
        // When the first parameter is the caller's application thread, it is filled from the main
        // ActivityThread; otherwise that slot is left for the positions below.
        if (types[0] == IApplicationThread.TYPE) {
            args[0] = ActivityThread.getApplicationThread.call(ClientCore.mainThread());
        }

        // Slots not assigned here stay null; requestCode is boxed into an Integer.
        args[intentId] = intent;
        args[resultToId] = resultTo;
        args[resultWhoId] = resultWho;
        args[requestCodeId] = requestCode;
        if (optionsId != -1) {
            args[optionsId] = options;
        }
        // The intent's explicit MIME type fills the resolved-type slot, or null when none is set.
        args[resolvedTypeId] = intent.getType();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The calling package argument sits just before the intent
            args[intentId - 1] = ClientCore.get().getHostPkg();
        }
        ArgUtils.adjust(types, args);
        try {
            // The mirror call answers null, rather than throwing, when the system refuses the start.
            return IActivityManager.startActivity.call(ActivityManagerNative.getDefault.call(), args) == null ? -1 : 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }
}
