// Stand-in for the host app's app-info store, which ForceUpdateChecker reaches by name to hand on a plugin's new APK
// URL: one bean per package, kept in memory for the process's life.
package com.meta.xyx.dao;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInfoDaoUtil {
    private static final Map<String, AppInfoDataBean> BEANS = new HashMap<>();

    public static class AppInfoDataBean {
        public String packageName;
        public String apkUrl;
    }

    public AppInfoDaoUtil(Context context) {
    }

    /**
     * A copy of the package's stored bean: a change to it is kept only through updateAppInfoDataBean.
     */
    public List<AppInfoDataBean> queryAppInfoDataBeanByPackageName(String packageName) {
        synchronized (BEANS) {
            AppInfoDataBean stored = BEANS.get(packageName);
            if (stored == null) {
                return Collections.emptyList();
            }
            AppInfoDataBean bean = new AppInfoDataBean();
            bean.packageName = stored.packageName;
            bean.apkUrl = stored.apkUrl;
            return Collections.singletonList(bean);
        }
    }

    public void updateAppInfoDataBean(AppInfoDataBean bean) {
        synchronized (BEANS) {
            BEANS.put(bean.packageName, bean);
        }
    }
}
