/*
 * Hooks package-manager and activity-manager binder calls made inside a virtualized app
 * environment. Each hook is a MethodProxy that names the method it intercepts and decides, call by
 * call, whether to answer from the virtual layer, rewrite arguments and forward to the real
 * service via method.invoke, or swallow the call. The PM pair merges the real installed-package
 * list with the virtual one. The AM pair routes startActivity and bindService either to
 * VActivityManager, for components resolved inside the environment, or to the system. The public
 * subclasses add filtering on top of the package-private bases and turn errors from the base call
 * into 0.
 */
package core.meta.metaapp.clvoc.proxies;

import ZTv0.n13.NSt56.l1char.ndk121;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ados.ApkParser;
import com.tencent.ados.ResultWrapper;
import com.tencent.ados.ArgumentFinder;
import com.tencent.ados.IntentRedirector;
import com.tencent.ados.FileUtils2;
import com.tencent.ados.VLog;
import com.tencent.ados.AppInfoFixer;
import com.tencent.ados.ExceptionReporter;
import com.tencent.ados.ProxyResults;
import com.tencent.ados.FeatureFlags;
import com.tencent.ados.PackageWhitelists;

import core.meta.metaapp.ads.Filter;
import core.meta.metaapp.ads.AdDisplay;
import core.meta.metaapp.clvoc.client.MetaCore;
import core.meta.metaapp.clvoc.client.StreamingAppClient;
import core.meta.metaapp.common.utils.AndroidUtils;
import core.meta.metaapp.hqyH.FMTool;
import core.meta.metaapp.shares.ShareIntentHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import meta.core.client.NativeEngine;
import meta.core.client.core.ClientCore;
import meta.core.client.hook.base.MethodProxy;
import meta.core.client.hook.secondary.ServiceConnectionDelegate;
import meta.core.client.ipc.VActivityManager;
import meta.core.client.ipc.VirtualPackageManager;
import meta.core.os.VUserHandle;
import meta.core.server.interfaces.IAppRequestListener;

import mirror.android.content.pm.ParceledListSlice;

@SuppressWarnings("unused")
public class MetaProxies {

    /**
     * True only for a non-null intent whose explicit package is exactly com.huawei.hwid;
     * BindService_VA answers such binds with 1 without contacting the system.
     */
    public static boolean isHuaWeiAdsService(Intent intent) {
        return intent != null && TextUtils.equals("com.huawei.hwid", intent.getPackage());
    }

    /**
     * Package-manager hooks exposed outside this class; the routing they extend lives in PM_VA.
     */
    public static class PM {


        /**
         * Starts from the real package list and lays the virtual list over it, the reverse of the
         * base class, which starts from the virtual list and appends filtered outside packages.
         */
        public static class GetInstalledPackages extends PM_VA.GetInstalledPackages_VA {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // The flags are an int before API 33 and a long from then on; a null there throws.
                int flags = ((Number) args[0]).intValue();
                // The user id is only used for the virtual query below.
                int userId = VUserHandle.myUserId();
                boolean isAppProcess = isAppProcess();
                // The unhooked manager is queried so this hook is not re-entered; invisible
                // outside packages are dropped before the merge.
                List<PackageInfo> packageList = ClientCore.get().getUnHookPackageManager().getInstalledPackages(flags);
                removeInvisiblePackages(packageList);
                // When FMTool.isFromNonFamilyX() is true the virtual packages are left out
                // entirely and only the filtered real list is returned.
                if (!FMTool.isFromNonFamilyX()) {
                    List<PackageInfo> virtualList = VirtualPackageManager.get().getInstalledPackages(flags, userId);
                    mergePackageList(packageList, virtualList);
                }
                // When the hooked method's declared return is a list slice, the plain list is
                // wrapped so the caller gets the type it expects.
                if (ResultWrapper.isListResult(method)) {
                    return ResultWrapper.wrap(packageList);
                }
                return packageList;
            }

            /**
             * Overlays patch on dest by package name: a name already in dest is replaced in place
             * and a new name is appended, so dest keeps its order and grows only by unseen names.
             * Example: dest [a, b] with patch [b', c] gives [a, b', c].
             */
            void mergePackageList(List<PackageInfo> dest, List<PackageInfo> patch) {
                HashMap<String, Integer> indices = new HashMap<>();
                // Walking backward means that when dest holds a name twice the lower index is
                // stored last and wins, e.g. [a, b, a] maps a to 0. Indices are not updated as
                // patch entries are appended, so a name repeated inside patch is appended each
                // time.
                for (int i = dest.size() - 1; i >= 0; --i) {
                    PackageInfo info = dest.get(i);
                    indices.put(info.packageName, i);
                }

                for (PackageInfo info : patch) {
                    Integer index = indices.get(info.packageName);
                    if (index != null) {
                        dest.set(index, info);
                    } else {
                        dest.add(info);
                    }
                }
            }

            /**
             * Removes in place every entry that MetaCore reports as an invisible outside package.
             */
            void removeInvisiblePackages(List<PackageInfo> dest) {
                // Counting down from size keeps each removal from shifting entries not yet
                // visited; an empty list skips the body.
                for (int i = dest.size(); --i >= 0; ) {
                    PackageInfo info = dest.get(i);
                    if (MetaCore.get().isOutsidePackageInvisible(info.packageName)) {
                        dest.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Base package-manager hooks, package-private and reached through PM.
     */
    static class PM_VA {

        /**
         * Answers getInstalledPackages with the virtual packages first, followed by the real
         * system's packages that are neither installed inside the environment nor hidden.
         */
        static class GetInstalledPackages_VA extends MethodProxy {
            @Override
            public String getMethodName() {
                return "getInstalledPackages";
            }

            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                boolean isList = ResultWrapper.isListResult(method);
                // Flags may arrive boxed as Integer or Long depending on platform level, so they
                // are read through Number.
                int flags = ((Number) args[0]).intValue();
                int userId = VUserHandle.myUserId();
                List<PackageInfo> virtualPackages = VirtualPackageManager.get().getInstalledPackages(flags, userId);
                // 外部真实安装的包,去掉内部已安装的和不可见的,追加到虚拟列表后面
                Object outsideResult = method.invoke(who, args);
                // The ParceledListSlice is unwrapped when the method returns one; otherwise the
                // result is already a list.
                List<PackageInfo> outsidePackages = (List<PackageInfo>) (isList ? ParceledListSlice.getList.call(outsideResult) : outsideResult);
                for (Iterator<PackageInfo> it = outsidePackages.iterator(); it.hasNext(); ) {
                    PackageInfo info = it.next();
                    // Iterator.remove drops entries while iterating without a
                    // ConcurrentModificationException.
                    if (ClientCore.get().isAppInstalled(info.packageName) || !isVisiblePackage(info.packageName)) {
                        it.remove();
                    }
                    // AppInfoFixer.fix runs on every visited entry's applicationInfo, whether or
                    // not the entry was removed just above.
                    AppInfoFixer.fix(info.applicationInfo);
                }
                // The combined result is the virtual list object itself, mutated in place.
                virtualPackages.addAll(outsidePackages);
                if (ResultWrapper.isListResult(method)) {
                    return ResultWrapper.wrap(virtualPackages);
                } else {
                    return virtualPackages;
                }
            }

            /**
             * Enabled only in app processes.
             */
            @Override
            public boolean isEnable() {
                return isAppProcess();
            }
        }
    }

    /**
     * Activity-manager hooks that add filtering on top of the AM_VA routing.
     */
    public static class AM {
        /**
         * Puts Google Play pass-through, share-intent filtering, class-name filtering and an
         * archive check in front of StartActivity_VA.
         */
        public static class StartActivity extends AM_VA.StartActivity_VA {

            /**
             * 返回true表示安装包就是宿主本身;否则把apk复制到Download目录并改写intent,返回false
             */
            private boolean checkInstall(Intent intent) {

                // Returns true only when the archive parses and its package name equals the host
                // package. Any other valid archive is copied into Download under the external
                // files directory, the intent is rewritten to point at the copy, and false is
                // returned. Unknown schemes, missing files, directories, unparseable archives and
                // any thrown error also give false.
                try {
                    Uri data = intent.getData();
                    //获取文件的真实路径
                    File packageArchive;
                    // A file URI maps straight to its path. A content URI goes through
                    // contentUriToFile, and a null result from it makes new File throw, which the
                    // outer catch turns into false.
                    if (SCHEME_FILE.equals(data.getScheme())) {
                        packageArchive = new File(data.getPath());
                    } else if (SCHEME_CONTENT.equals(data.getScheme())) {
                        packageArchive = new File(contentUriToFile(data));
                    } else {
                        return false;
                    }
                    if (!packageArchive.exists()) {
                        return false;
                    }

                    if (!packageArchive.isFile()) {
                        return false;
                    }
                    // Parse errors are only printed and leave pkg null, which is then treated as
                    // an invalid package.
                    PackageParser.Package pkg = null;
                    try {
                        PackageParser parser = ApkParser.createParser(packageArchive);
                        pkg = ApkParser.parsePackage(parser, packageArchive, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (pkg == null) {
                        // 安装包不合法
                        return false;
                    }
                    // 根据包名判断是否是宿主本身
                    FMTool.log("apk pkg name " + pkg.packageName + ", self " + StreamingAppClient.get().getHostPkg());
                    if (pkg.packageName.equals(StreamingAppClient.get().getHostPkg())) {
                        return true;
                    } else {
                        // 把apk复制到独立的Download目录下面,以"包名.原文件名"作为文件名
                        String fileName = pkg.packageName + "." + packageArchive.getName();
                        File target = new File(MetaCore.get().getContext().getExternalFilesDir(null), "Download/" + fileName);
                        // The mkdirs result is only logged, not checked.
                        if (!target.getParentFile().exists()) {
                            boolean result = target.getParentFile().mkdirs();
                            FMTool.log(target + " mkdir result " + result);

                        }
                        FileUtils2.copyFile(packageArchive, target);
                        FMTool.log("target " + target + ", length " + target.length());
                        // 替换intent里指向的数据为SD卡上面的地址
                        FMTool.log("original intent: " + intent);
                        // The new URI follows the original scheme: a file URI for file input, or a
                        // FileProvider URI for content input, in both cases keeping the original
                        // MIME type.
                        if (SCHEME_FILE.equals(data.getScheme())) {
                            Uri uri = Uri.fromFile(target);
                            String type = intent.getType();
                            intent.setDataAndType(uri, type);
                        } else if (SCHEME_CONTENT.equals(data.getScheme())) {
                            // The authority is the host package plus .fileprovider, which has to
                            // match a FileProvider declared by the host for getUriForFile to
                            // succeed.
                            data = FileProvider.getUriForFile(MetaCore.get().getContext(), getHostPkg()+".fileprovider", target);
                            String type = intent.getType();
                            intent.setDataAndType(data, type);
                        }
                        FMTool.log("new Intent uri "+intent.getData());
                        FMTool.log("new intent " + intent);

                    }
                } catch (Throwable throwable) {
                    FMTool.log("check install failure: " + throwable.toString());
                }
                return false;
            }

            /**
             * Opens the URI through the host content resolver and closes it at once, which only
             * confirms it is readable. The returned path comes from ndk121.messagesIwEF(), which
             * is called without the URI. Any failure is logged and gives null.
             */
            private String contentUriToFile( Uri uri ) {
                String res;
                try{
                    InputStream inputStream = StreamingAppClient.get().getHostContext().getContentResolver().openInputStream(uri);
                    inputStream.close();
                    res = ndk121.messagesIwEF();
                }catch (Throwable e){
                    FMTool.log("input uri "+uri  + " failure: " + e.toString());
                    return null;
                }
                return  res;
            }

            /**
             * Static switch read by isEnable. setStaticEnable changes it for every StartActivity
             * instance and echoes the new value back.
             */
            private static boolean staticEnable = true;
            public static boolean setStaticEnable(boolean status) {
                staticEnable = status;
                return status;
            }

            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // Only the first non-null Intent among the arguments is examined, because the loop
                // breaks after it. Any Throwable from here or from the base call is reported and
                // turned into a result of 0.
                try {
                    for (Object arg : args) {
                        if (arg == null) {
                            continue;
                        }
                        if (arg instanceof Intent) {
                            Intent intent = (Intent) arg;
                            // With the internal store disabled, intents whose data host is
                            // play.google.com go straight to the real service and are recorded
                            // through the app logger.
                            if (MetaCore.get().isInternalGStoreDisabled()) {
                                // Google Play链接直接交给外部处理
                                Uri uri = intent.getData();
                                if (uri != null && "play.google.com".equals(uri.getHost())) {
                                    FMTool.log("intent " + intent + " send to outside directly");
                                    MetaCore.get().callAppLogger("GooglePlayIntentTransferred");
                                    return method.invoke(who, args);
                                }
                            }
                            // A share intent that the helper filters is dropped with result 0.
                            if (ShareIntentHelper.filterShareIntent(intent)) {
                                return 0;
                            }
                            ComponentName comp = intent.getComponent();
                            // Class-name filtering applies only to explicit intents without a
                            // show_menu extra. When Filter.check accepts the class and either
                            // AdDisplay.CheckMe or AdDisplay.Show returns true, the launch is
                            // swallowed with 0.
                            if (intent.getStringExtra("show_menu")==null &&  comp != null) {
                                String clz = comp.getClassName();
                                Log.e("StartActivity", clz);
                                if (Filter.check(clz)) {
                                    Log.e("StartActivity", "call: Filter.check(compName)");
                                    if(AdDisplay.CheckMe()){
                                        return 0;
                                    }
                                    if(AdDisplay.Show()){
                                        return 0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // Every call not swallowed above goes through the base routing.
                    return super.call(who, method, args);
                } catch (Throwable e) {
                    e.printStackTrace();
                    ExceptionReporter.report(e, "MetaProxies.StartActivity");
                }
                return 0;
            }

            /**
             * The base install handling runs only when checkInstall returns true, that is, for an
             * archive of the host package. Otherwise false lets the base call carry on and launch
             * the rewritten intent.
             */
            @Override
            protected boolean handleInstallRequest(Intent intent) {
                if (!checkInstall(intent)) {
                    return false;
                }
                return super.handleInstallRequest(intent);
            }

            /**
             * Requires an app process, the base condition and the static switch all together.
             */
            @Override
            public boolean isEnable() {
                return isAppProcess() && super.isEnable() && staticEnable;
            }
        }

        /**
         * Wraps the base bindService routing so any thrown error is reported and answered with 0
         * instead of propagating.
         */
        public static class BindService extends AM_VA.BindService_VA {

            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                try {
                    return super.call(who, method, args);
                } catch (Throwable e) {
                    e.printStackTrace();
                    ExceptionReporter.report(e, "MetaProxies.BindService");
                }
                return 0;
            }
        }
    }


    /**
     * Base activity-manager hooks, package-private and reached through AM.
     */
    static class AM_VA {
        /**
         * Routes startActivity. Home intents, host intents, foreign-package intents and some
         * unresolvable outside intents go to the real service. Install and uninstall requests may
         * be intercepted, and intents resolved inside the environment are launched through
         * VActivityManager.
         */
        public static class StartActivity_VA extends MethodProxy {
            static final String SCHEME_FILE = "file";
            static final String SCHEME_CONTENT = "content";
            static final String SCHEME_PACKAGE = "package";

            @Override
            public String getMethodName() {
                return "startActivity";
            }

            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                int intentIndex = ArgumentFinder.indexOfArg(args, Intent.class, 1);   //在参数列表中寻找正确的Intent参数位置
                // When there is no Intent argument the call is answered with ProxyResults.DEFAULT
                // and never forwarded.
                if (intentIndex >= 0) {
                    int resultToIndex = ArgumentFinder.indexOfArg(args, IBinder.class, 2); //接收结果的Activity的Token位置
                    // The resolved type is taken from the slot right after the intent and written
                    // back with setDataAndType, because setType alone would clear the data.
                    String resolvedType = (String) args[intentIndex + 1];

                    Intent intent = (Intent) args[intentIndex];
                    intent.setDataAndType(intent.getData(), resolvedType);

                    IBinder resultTo = resultToIndex >= 0 ? (IBinder) args[resultToIndex] : null;  //本次启动Activity的Token可以为null
                    Bundle options = ArgumentFinder.findArg(args, Bundle.class);                //获取可能存在的options实例

                    String resultWho = null;
                    int requestCode = 0;
                    if (resultTo != null) {
                        // resultWho and requestCode come from the two slots after the result
                        // token. requestCode stays 0 when there is no token, which disables the
                        // cancel-result calls below.
                        resultWho = (String) args[resultToIndex + 1];
                        requestCode = (int) args[resultToIndex + 2];
                    }

                    int userId = VUserHandle.myUserId();
                    if (Intent.ACTION_MAIN.equals(intent.getAction())
                            && intent.hasCategory(Intent.CATEGORY_HOME)) {  //检查是否是回到主屏
                        // Home intents may be swapped by the config's redirect, but they are
                        // always forwarded to the real service.
                        Intent redirectedIntent = getConfig().redirect(intent);
                        if (redirectedIntent != null) {
                            args[intentIndex] = redirectedIntent;
                        }
                        return method.invoke(who, args);        //认为是打开外部APP
                    }
                    if (isHostIntent(intent)) {
                        return method.invoke(who, args);
                    }
                    // By operator precedence this matches any INSTALL_PACKAGE intent, or a VIEW
                    // intent whose type is the APK MIME type.
                    if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction()) || Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(intent.getType())) {
                        if (handleInstallRequest(intent)) {
                            // An intercepted install still completes a pending request by sending
                            // a cancel result when the caller asked for one with requestCode > 0.
                            if (resultTo != null && requestCode > 0) {
                                VActivityManager.get().sendCancelActivityResult(resultTo, resultWho, requestCode);
                            }
                            return 0;
                        }
                    } else if (Intent.ACTION_UNINSTALL_PACKAGE.equals(intent.getAction()) || Intent.ACTION_DELETE.equals(intent.getAction())) {
                        // Only package: URIs are considered, and handleUninstallRequest accepts
                        // only the host package, so uninstall intents for other packages fall
                        // through to the routing below.
                        if (SCHEME_PACKAGE.equals(intent.getScheme()) && handleUninstallRequest(intent)) {
                            // Intercept and don't launch
                            return 0;
                        }
                    }

                    String packageName = intent.getPackage();
                    // An explicit package that is not installed inside the environment goes to the
                    // real service unchanged.
                    if (packageName != null && !isAppPkg(packageName)) {
                        return method.invoke(who, args);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // The calling package is the first String parameter: right before the
                        // intent in IActivityManager, before the feature id in IActivityTaskManager.
                        args[Arrays.asList(method.getParameterTypes()).indexOf(String.class)] = getHostPkg();  //调用方包名替换为宿主包名
                    }
                    // Settings actions that carry a package URI are pointed at the host package.
                    if(intent.getScheme()!=null && intent.getScheme().equals(SCHEME_PACKAGE) && intent.getData()!=null && intent.getAction()!=null && intent.getAction().startsWith("android.settings.")){
                        intent.setData(Uri.parse("package:"+getHostPkg()));
                    }
                    //返回当前环境的activityInfo
                    ActivityInfo activityInfo = ClientCore.get().resolveActivityInfo(intent, userId);
                    // A virtual match is launched by VActivityManager. A nonzero result sends a
                    // cancel result when a request is pending, so the caller still receives a
                    // result.
                    if (activityInfo != null) {
                        int res = VActivityManager.get().startActivity(intent, activityInfo, resultTo, options, resultWho, requestCode, VUserHandle.myUserId());
                        if (res != 0 && resultTo != null && requestCode > 0) {
                            VActivityManager.get().sendCancelActivityResult(resultTo, resultWho, requestCode);
                        }
                        return res;
                    }
                    VLog.w("VActivityManager", "Unable to resolve activityInfo : %s", intent);
                    // An explicit package that is installed inside the environment but still fails
                    // to resolve is not forwarded.
                    if (intent.getPackage() != null && isAppPkg(intent.getPackage())) {
                        return ProxyResults.DEFAULT;
                    }
                    // The forwarded argument is replaced by IntentRedirector's version, while the
                    // real resolve below still uses the original intent.
                    args[intentIndex] = IntentRedirector.redirect(userId, ClientCore.get().is64BitEngine(), intent);
                    ResolveInfo resolveInfo = ClientCore.get().getUnHookPackageManager().resolveActivity(intent, 0);
                    // Unable to resolve the real ActivityInfo in our environment, maybe the Intent is outside.
                    // We need ensure the ActivityInfo is only available for the innermost environment.
                    if (resolveInfo == null || resolveInfo.activityInfo == null) {
                        ComponentName componentName = intent.getComponent();
                        // With FeatureFlags on, an unresolved explicit intent is still forwarded
                        // when its package is in PackageWhitelists.DEFAULT.
                        if (FeatureFlags.isEnabled() && componentName != null) {
                            if (PackageWhitelists.DEFAULT.contains(componentName.getPackageName())) {
                                return method.invoke(who, args);
                            }
                        }
                        return ProxyResults.DEFAULT;
                    }
                    // Non-VIEW intents that resolve to an outside package that is not visible are
                    // dropped; VIEW intents pass whatever the visibility.
                    if (!Intent.ACTION_VIEW.equals(intent.getAction())
                            && !isVisiblePackage(resolveInfo.activityInfo.applicationInfo)) {
                        // Outside package is not visible
                        return ProxyResults.DEFAULT;
                    }
                    return method.invoke(who, args);
                }
                return ProxyResults.DEFAULT;
            }

            /**
             * Hands install requests to the app request listener and returns false when there is
             * no listener or the scheme is neither file nor content, so the launch proceeds. A
             * file URI passes the redirected path of the source. A content URI is first copied
             * into the host cache directory.
             */
            protected boolean handleInstallRequest(Intent intent) {
                IAppRequestListener listener = ClientCore.get().getAppRequestListener();
                if (listener != null) {
                    Uri packageUri = intent.getData();
                    if (SCHEME_FILE.equals(packageUri.getScheme())) {
                        File sourceFile = new File(packageUri.getPath());
                        try {
                            listener.onRequestInstall(NativeEngine.getRedirectedPath(sourceFile.getAbsolutePath()));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    } else if (SCHEME_CONTENT.equals(packageUri.getScheme())) {
                        File cacheDir = getHostContext().getCacheDir();
                        // Only the file name of the last path segment is used, and the
                        // canonical-path check rejects any name that resolves outside the cache
                        // directory. Example: a segment of .. resolves to the cache directory's
                        // parent and gives false.
                        String fileName = new File(packageUri.getLastPathSegment()).getName();
                        File cacheFile = new File(cacheDir, fileName);
                        try {
                            if (!cacheFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                                return false;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                        InputStream is = null;
                        FileOutputStream os = null;
                        try {
                            is = getHostContext().getContentResolver().openInputStream(packageUri);
                            os = new FileOutputStream(cacheFile);
                            // Copies in 1 KB chunks and stops at the first read that returns 0 or
                            // less.
                            byte[] bytes = new byte[1024];
                            int len;
                            while ((len = is.read(bytes)) > 0) {
                                os.write(bytes, 0, len);
                            }
                            os.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        } finally {
                            AndroidUtils.closeQuietly(is);
                            AndroidUtils.closeQuietly(os);
                        }

                        try {
                            listener.onRequestInstall(cacheFile.getPath());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                }
                return false;
            }

            /**
             * Intercepts uninstall only when the package: URI names the host package, which is
             * passed to the listener. Any other package, a missing listener or a RemoteException
             * returns false.
             */
            private boolean handleUninstallRequest(Intent intent) {
                IAppRequestListener listener = ClientCore.get().getAppRequestListener();
                if (listener != null) {
                    Uri uri = intent.getData();
                    if (SCHEME_PACKAGE.equals(uri.getScheme())) {
                        String pkgName = uri.getSchemeSpecificPart();
                        try {
                            if (!pkgName.equals(StreamingAppClient.get().getHostPkg())) {
                                return false;
                            }
                            listener.onRequestUninstall(pkgName);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                }
                return false;
            }

            /**
             * Requires an app process as well as the base condition.
             */
            @Override
            public boolean isEnable() {
                return isAppProcess() && super.isEnable();
            }
        }

        /**
         * Routes bindService, whose intent, resolved type, connection and flags sit at argument
         * positions 2 to 5.
         */
        public static class BindService_VA extends MethodProxy {
            @Override
            public String getMethodName() {
                return "bindService";
            }

            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                Intent service = (Intent) args[2];
                // Binds to that package get a success value of 1 and never reach the system.
                if (isHuaWeiAdsService(service)) {
                    return 1;
                }
                String resolvedType = (String) args[3];
                IServiceConnection conn = (IServiceConnection) args[4];
                int flags = ((Number) args[5]).intValue();
                int userId = VUserHandle.myUserId();

                if (isHostIntent(service)) {
                    return method.invoke(who, args);
                }

                // In the server process the user id comes from an intent extra, with -10000 as the
                // default. When the extra is absent the call is forwarded unchanged.
                if (isServerProcess()) {
                    userId = service.getIntExtra("_META_|_user_id_", -10000);
                }
                if (userId == -10000) {
                    return method.invoke(who, args);
                }
                // A service resolved inside the environment is first bound through
                // VActivityManager, which returns the replacement intent. The real call then gets
                // that intent, the delegate connection and BIND_AUTO_CREATE in place of the
                // caller's flags. A null replacement answers 0.
                ServiceInfo serviceInfo = ClientCore.get().resolveServiceInfo(service, userId);
                if (serviceInfo != null) {
                    ComponentName componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                    ServiceConnectionDelegate delegate = ServiceConnectionDelegate.getOrCreateDelegate(conn, componentName);
                    service = VActivityManager.get().bindService(userId, service, serviceInfo, conn.asBinder(), flags);   //由框架先绑定内部服务,返回替换后的Intent
                    if (service == null) {
                        return 0;
                    }
                    args[2] = service;
                    args[4] = delegate;
                    args[5] = Context.BIND_AUTO_CREATE;
                    return method.invoke(who, args);
                } else {
                    // An outside service is forwarded only when it resolves and belongs to a
                    // visible package; otherwise 0 is returned without binding.
                    ResolveInfo resolveInfo = ClientCore.get().getUnHookPackageManager().resolveService(service, 0);
                    if (resolveInfo == null || !isVisiblePackage(resolveInfo.serviceInfo.applicationInfo)) {
                        return 0;
                    }
                    return method.invoke(who, args);
                }
            }

            /**
             * Enabled in both app and server processes, unlike the startActivity hook.
             */
            @Override
            public boolean isEnable() {
                return isAppProcess() || isServerProcess();
            }
        }
    }

}
