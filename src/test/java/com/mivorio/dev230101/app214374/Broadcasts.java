package com.mivorio.dev230101.app214374;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, in the order they arrive. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's every category must be in the filter, so this lets broadcasts that carry the
        // default category match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received, each cut to what follows its last dot. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Every intent here came through the action filter, so it has an action. For example,
            // "...FileDownloader.broadcast.ERROR" becomes "ERROR".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** The last broadcast whose action ends with that name, or null. */
    Intent last(String name) {
        // Scans from the newest, so a repeated action gives its latest broadcast.
        for (int i = received.size() - 1; i >= 0; i--) {
            // The leading dot keeps "ERROR" from matching an action that merely ends in those
            // letters.
            if (received.get(i).getAction().endsWith("." + name)) {
                return received.get(i);
            }
        }
        return null;
    }
}
