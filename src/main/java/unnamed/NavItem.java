/*
 * Holds a navigation entry's title, subtitle and target uri, each set by the constructor.
 */
package unnamed;

import android.net.Uri;

public class NavItem {
    public String title;
    public String subtitle;
    public Uri uri;

    public NavItem(String title, String subtitle, Uri uri) {
        super();

        this.title = title;
        this.subtitle = subtitle;
        this.uri = uri;
    }
}
