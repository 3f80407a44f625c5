package example;

import android.content.Context;
import android.content.Intent;

import bridge.core.KibanaHelper;
import bridge.core.XEventBroadcaster;

import core.meta.metaapp.clvoc.client.MetaCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertSame;

/**
 * The host's part, and no more: hand the core its two hooks, start it with the application context
 * and show that it is up.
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
        KibanaHelper.setImpl(HostExample.class.getMethod("upload", String.class, Map.class));
        XEventBroadcaster.setImpl(HostExample.class.getMethod("broadcast", String.class, Intent.class));
        Context app = RuntimeEnvironment.getApplication();

        MetaCore.get().startup(app);

        assertSame(app, MetaCore.get().getContext());
        System.out.println("host: core is up in " + MetaCore.get().getContext().getPackageName());
    }
}
