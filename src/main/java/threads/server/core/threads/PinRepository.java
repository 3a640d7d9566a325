/*
 * Room database file "pins.db" holding the PinItem table. It is built once per process, and
 * getStore hands back its DAO directly.
 */
package threads.server.core.threads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Version 1 with no migrations, so any change to PinItem's or Cid's columns needs a new version
 * and a migration.
 */
@Database(entities = {PinItem.class}, version = 1, exportSchema = false)
public abstract class PinRepository extends RoomDatabase {
    private static volatile PinRepository INSTANCE = null;

    // main-thread queries are allowed: the fragments and dialogs call the store from the main thread
    @NonNull
    public static PinStore getStore(@NonNull Context context) {
        if (INSTANCE == null) {
            synchronized (PinRepository.class) {
                if (INSTANCE == null) {
                    // The application context is used, so the singleton never holds an activity.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            PinRepository.class, "pins.db").allowMainThreadQueries().build();
                }
            }
        }
        return INSTANCE.pinStore();
    }

    public abstract PinStore pinStore();
}
