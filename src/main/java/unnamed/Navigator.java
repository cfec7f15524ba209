/*
 * Implementers open screens or launch Intents from a Context, set a display level and record
 * events.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public interface Navigator {

    void openScreen(Context from);

    void launchIntent(Context from, Intent intent);

    void setDisplayLevel(int level);

    void trackEvent(String screen, String event);

}
