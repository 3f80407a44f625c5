package core.meta.metaapp.shares;

import android.content.Intent;

import core.meta.metaapp.clvoc.client.MetaCore;

/**
 * Reached by the host by name through CoreBridge ("ShareIntentHelper").
 */
public class ShareIntentHelper {
    /**
     * Takes a guest's share over: the host offers it to the apps outside in the system's chooser,
     * and true tells the guest's start to end there.
     */
    public static boolean filterShareIntent(Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            return false;
        }
        // A copy goes into the chooser, so the guest's intent is left as it was. NEW_TASK is
        // needed because the start comes from the application context, not an activity.
        Intent chooser = Intent.createChooser(new Intent(intent), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MetaCore.get().getContext().startActivity(chooser);
        return true;
    }
}
