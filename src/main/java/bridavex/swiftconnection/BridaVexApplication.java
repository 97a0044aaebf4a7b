/*
 * Application object that hands callers the DVR list provider's content URI.
 */
package bridavex.swiftconnection;

import android.app.Application;
import android.net.Uri;

public class BridaVexApplication extends Application {

    /**
     * @return the content URI of the local DVR list
     */
    public Uri getURI() {
        return DVRProvider.CONTENT_URI;
    }
}
