/*
 * Deletes pins by unpinning their content on the node and then removing their rows.
 */
package threads.server.services;

import android.content.Context;

import androidx.annotation.NonNull;

import threads.server.core.threads.PinRepository;
import threads.server.manager.PinManager;

public class PinActions {

    public static void deletePin(@NonNull Context context, long idx) {
        // Wraps one index in an array.
        deletePins(context, new long[]{idx});
    }

    // unpins the content first, so that it leaves the node with the rows
    public static void deletePins(@NonNull Context context, @NonNull long[] idxs) {
        // Unpinning looks each row up by idx, so it must run before the rows are deleted. If it
        // throws, no rows are deleted.
        PinManager.getInstance(context).unpinContents(idxs);
        PinRepository.getStore(context).deletePins(idxs);
    }
}
