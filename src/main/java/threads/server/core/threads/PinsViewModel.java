/*
 * ViewModel that hands out the live pin list for one host. Each call builds a new Room query, so
 * repeated calls return separate LiveData objects.
 */
package threads.server.core.threads;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class PinsViewModel extends AndroidViewModel {

    public PinsViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<PinItem>> getPins(@NonNull String host) {
        return PinRepository.getStore(getApplication()).getLivePins(host);
    }
}
