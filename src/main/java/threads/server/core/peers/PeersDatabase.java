/*
 * Room database file "peers.db" holding the PeerInfo table. It is built once per process and
 * exposes PeerStore.
 */
package threads.server.core.peers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Schema version 1 with no migrations registered, so any change to PeerInfo's columns needs a new
 * version and a migration.
 */
@Database(entities = {PeerInfo.class}, version = 1, exportSchema = false)
public abstract class PeersDatabase extends RoomDatabase {
    private static volatile PeersDatabase INSTANCE = null;

    // main-thread queries are allowed: the fragments call the store from the main thread
    static PeersDatabase getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            synchronized (PeersDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is used, so the singleton never keeps an activity
                    // alive.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            PeersDatabase.class, "peers.db").allowMainThreadQueries().build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract PeerStore peerStore();
}
