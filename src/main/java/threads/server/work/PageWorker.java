/*
 * Builds an HTML index of the host's pins, adds it to the node as content and publishes the
 * resulting Cid, running as background work. publish schedules the worker under one unique name,
 * so at most one such job waits at a time.
 */
package threads.server.work;

import android.content.Context;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.nio.charset.StandardCharsets;

import threads.server.core.threads.PinItem;
import threads.server.core.threads.PinRepository;
import threads.server.node.NodeManager;

// publishes this host's page: a link to each of its pinned pins
public class PageWorker extends Worker {
    private static final String TAG = PageWorker.class.getSimpleName();

    public PageWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * With replace true, a pending or running page job is replaced by this one, so changes made
     * meanwhile are included. With false, an already pending job is kept and this request is
     * dropped.
     */
    public static void publish(@NonNull Context context, boolean replace) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PageWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork(TAG,
                replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        NodeManager nodeManager = NodeManager.getInstance(getApplicationContext());
        // Example: one pin named a&b with hash h adds the line <a href="/ipfs/h">a&amp;b</a><br>
        // inside the body. Pins lacking an IPFS link or content are left out, so with none the
        // body is empty.
        StringBuilder page = new StringBuilder("<html><body>\n");
        for (PinItem pin : PinRepository.getStore(getApplicationContext()).getPins(nodeManager.getHost())) {
            if (pin.hasIpfsLink() && pin.getContent() != null) {
                page.append("<a href=\"/ipfs/").append(pin.getContent().getHash()).append("\">")
                        .append(Html.escapeHtml(pin.getName())).append("</a><br>\n");
            }
        }
        page.append("</body></html>\n");
        // The page is stored as UTF-8 bytes, and the Cid that addContent returns is what publish
        // receives.
        nodeManager.publish(nodeManager.addContent(page.toString().getBytes(StandardCharsets.UTF_8)));
        return Result.success();
    }
}
