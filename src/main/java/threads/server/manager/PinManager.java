/*
 * Singleton that ties the node to the pin table. pinFile reads a picked file fully into memory,
 * adds the bytes to the node and stores a pin row under the host's peer ID. Unpinning removes the
 * content from the node and clears the row's flag but keeps the row. The share link is the gateway
 * address plus the host's IPNS name. The application context, PinStore and NodeManager are all
 * taken once at construction.
 */
package threads.server.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import threads.server.core.threads.PinItem;
import threads.server.core.threads.PinRepository;
import threads.server.core.threads.PinStore;
import threads.server.node.Cid;
import threads.server.node.NodeManager;
import threads.server.services.GatewayUrls;

public class PinManager {
    private static volatile PinManager INSTANCE = null;
    private final Context context;
    private final PinStore pinStore;
    private final NodeManager nodeManager;

    private PinManager(@NonNull Context context) {
        // The application context is kept, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
        pinStore = PinRepository.getStore(context);
        nodeManager = NodeManager.getInstance(context);
    }

    public static PinManager getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            synchronized (PinManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PinManager(context);
                }
            }
        }
        return INSTANCE;
    }

    // the gateway link of this host's page
    @NonNull
    public Uri getShareUri() {
        // For a gateway string G and a host pid P this gives "G/ipns/P", since getIpnsName returns
        // the pid unchanged.
        return Uri.parse(GatewayUrls.getGateway(context) + "/ipns/" + getIpnsName());
    }

    @NonNull
    public String getIpnsName() {
        return nodeManager.getIpnsName(nodeManager.getHost());
    }

    public void setName(long idx, @NonNull String name) {
        pinStore.setName(idx, name);
    }

    // the content leaves the node, the pin stays, unpinned
    public void unpinContent(long idx) {
        // A missing idx gives null, and a row without content is skipped. Content leaves the node
        // before the flag is cleared, so if removal throws, the row still reads as pinned.
        PinItem pin = pinStore.getPin(idx);
        if (pin != null && pin.getContent() != null) {
            nodeManager.removeContent(pin.getContent());
            pinStore.setUnpinned(idx);
        }
    }

    public void unpinContents(@NonNull long[] idxs) {
        // An exception stops the loop, and the indexes before it stay unpinned.
        for (long idx : idxs) {
            unpinContent(idx);
        }
    }

    // reads the picked file, adds it to the node and stores it as a pin of this host
    public void pinFile(@NonNull Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The last path segment is the fallback name when the provider reports no display name.
        String name = uri.getLastPathSegment();
        // The cursor is closed by try-with-resources; the query may return null, which leaves the
        // fallback name.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The whole file is buffered in memory in 8 KiB reads, so memory use grows with file size.
        // A null stream from the resolver makes requireNonNull throw NullPointerException.
        try (InputStream input = resolver.openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
            // stops only at the end.
            for (int read; (read = Objects.requireNonNull(input).read(buffer)) > 0; ) {
                data.write(buffer, 0, read);
            }
        }
        // Content goes to the node before the row is written; if adding throws, no row is
        // inserted.
        Cid cid = nodeManager.addContent(data.toByteArray());
        // idx 0 lets Room assign the index. The pin starts pinned with no work id. A null name,
        // from neither the display name nor the path, throws here after the content is already on
        // the node.
        pinStore.insertPin(new PinItem(0, nodeManager.getHost(), Objects.requireNonNull(name), cid,
                true, System.currentTimeMillis(), null));
    }
}
