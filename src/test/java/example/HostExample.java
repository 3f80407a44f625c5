package example;

import android.content.Context;
import android.content.Intent;

import bridge.base.CoreBridge;
import bridge.core.KibanaHelper;
import bridge.core.XEventBroadcaster;

import core.meta.metaapp.clvoc.client.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertNotNull;

/**
 * The host's part, and no more: hand the core its two hooks, take the core by name, start it with
 * the application context and show that it is up with the services ServiceManager now resolves.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static void upload(String event, Map<String, Object> extra) {
        System.out.println("host: kibana " + event + " " + extra);
    }

    public static void broadcast(String action, Intent intent) {
        System.out.println("host: event " + action + " " + intent);
    }

    @Test
    public void startsTheCore() throws Exception {
        // Each hook is handed over as a reflected public static method, so the names and parameter
        // types looked up here must match the methods above, or getMethod throws.
        KibanaHelper.setImpl(HostExample.class.getMethod("upload", String.class, Map.class));
        XEventBroadcaster.setImpl(HostExample.class.getMethod("broadcast", String.class, Intent.class));
        Context app = RuntimeEnvironment.getApplication();

        Object core = CoreBridge.getTarget("MetaCore");
        core.getClass().getMethod("startup", Context.class).invoke(core, app);

        System.out.println("host: core is up in " + app.getPackageName());
        // getFields gives only public fields, and get(null) reads only static ones. A public
        // instance field here would throw. A holder counts as up only when get() is non-null.
        for (Field field : ServiceManager.class.getFields()) {
            Object service = field.get(null);
            if (service instanceof ServiceManager.ServiceHolder) {
                service = ((ServiceManager.ServiceHolder<?>) service).get();
            }
            assertNotNull(field.getName(), service);
            System.out.println("host: " + field.getName() + " -> " + service);
        }
    }
}
