package listeners;

import android.net.Uri;

/** Receives the photo whose resize control was tapped in the photo list. */
public interface PickListener {
    void onImageSelected(int position, Uri uri);
}
