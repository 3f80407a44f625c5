/*
 * Holds an optional trigger callback: trigger does nothing until setTrigger supplies one, and
 * setTrigger(null) turns it off again.
 */
package core.meta.metaapp.common.progress;

import com.tencent.ados.Callbacks;

public class ProgressBinding {
    private Callbacks.Trigger trigger = null;

    public void trigger() {
        if (trigger == null) {
            return;
        }
        trigger.trigger();
    }

    public void setTrigger(Callbacks.Trigger t) {
        trigger = t;
    }
}
