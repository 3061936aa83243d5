// Stand-in for the ads SDK's banner handle. The stand-in shows no ad: the banner only owns its
// (empty) container and follows the host's lifecycle.
package ads;

import android.view.View;
import android.view.ViewGroup;

public class AdBanner {
    private ViewGroup container;

    AdBanner(ViewGroup container) {
        this.container = container;
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Releases the container; the banner can't be used afterwards.
     */
    public void destroy() {
        container = null;
    }

    /**
     * Takes the banner off the screen for good (premium users): the container is emptied and hidden.
     */
    public void remove() {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
        destroy();
    }
}
