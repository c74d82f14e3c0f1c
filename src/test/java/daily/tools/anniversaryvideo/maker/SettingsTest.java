/*
 * Drives SettingsActivity under Robolectric through three paths. The black or white background
 * choice must persist through PreferenceManager and show again in a freshly built activity. The
 * Instagram and Dropbox rows must show stored user names while offline, and sign-in taps must
 * store tokens. The gallery row must start ImagePagerActivity only while the shadow
 * ConnectivityManager reports a network. Sign-in outcomes are chosen by static fields on
 * AndroidAuthSession, DropboxAPI and InstagramSession that a test sets before a tap, and the
 * @After method resets them so one test's grants never reach the next.
 */
package daily.tools.anniversaryvideo.maker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import daily.tools.anniversaryvideo.maker.images.tovideo.slider.ImagePagerActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.SettingsActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
import unnamed.AppState;
import unnamed.InstagramSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (started by nothing in the app, so started directly): background colour,
 * the gallery row and the Instagram and Dropbox sign-in rows, through their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Runs after every test; null is the value under which the Dropbox sign-in below is refused,
     * so each test starts from that case unless it sets a grant.
     */
    @After
    public void signOut() {
        AndroidAuthSession.grantedToken = null;
        DropboxAPI.signedInAs = null;
        InstagramSession.grantedToken = null;
    }

    @Test
    public void backgroundColourIsStoredAndShownAgain() throws Exception {
        // In a fresh Robolectric application no colour has been stored yet, and black is expected
        // to be checked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radiobtnBlack)).isChecked());

        settings.findViewById(R.id.radiobtnWhite).performClick();
        assertEquals(Color.WHITE, PreferenceManager.getBackgroundColor());
        // A new activity is built instead of reusing the clicked one, so the checked button must
        // come from the stored preference and not from the old view's state.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radiobtnWhite)).isChecked());

        // Switching back to black shows the stored value is overwritten in both directions, not
        // only set once.
        settings.findViewById(R.id.radiobtnBlack).performClick();
        assertEquals(Color.BLACK, PreferenceManager.getBackgroundColor());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radiobtnBlack)).isChecked());
    }

    @Test
    public void signInRowsWithoutNetworkShowStoredNames() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network info for both mobile and Wi-Fi makes AppState.isNetworkAvailable
        // report false, as asserted next; the rows are then checked in that offline state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(AppState.isNetworkAvailable(RuntimeEnvironment.getApplication()));
        // nothing in the app stores the Instagram name: it is put where PreferenceManager reads it
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("anniversary_video_prefs", Context.MODE_PRIVATE);
        // The file name and key must match what PreferenceManager reads, or tvInstaUserName stays
        // empty and the assertion below fails; commit writes synchronously before the activity is
        // built.
        prefs.edit().putString("instagram_user_name", "ann.insta").commit();
        // The Dropbox name, unlike the Instagram one, goes in through PreferenceManager's own
        // setter.
        PreferenceManager.setDropboxUserName("Old Name");

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        TextView dropboxName = settings.findViewById(R.id.tvDropboxUserName);
        assertEquals("ann.insta", ((TextView) settings.findViewById(R.id.tvInstaUserName)).getText().toString());
        assertEquals("Old Name", dropboxName.getText().toString());

        // Dropbox: a tap clears the stored login, and a refused sign-in leaves it cleared
        settings.findViewById(R.id.llLoginDropbox).performClick();
        // Pausing and resuming the controller plays the return from the sign-in flow; the outcome
        // is only checked after this resume and an AppTestSupport.idle.
        controller.pause().resume();
        AppTestSupport.idle(200);
        assertEquals("", dropboxName.getText().toString());
        assertFalse(PreferenceManager.isDropboxLoggedIn());

        // one that is granted stores the token and shows the account's name
        AndroidAuthSession.grantedToken = "dropbox-token";
        // Both fields are needed: the token makes the sign-in granted, and signedInAs is the name
        // expected in tvDropboxUserName afterwards.
        DropboxAPI.signedInAs = "Ann Dropbox";
        settings.findViewById(R.id.llLoginDropbox).performClick();
        controller.pause().resume();
        AppTestSupport.idle(500);
        assertTrue(PreferenceManager.isDropboxLoggedIn());
        assertEquals("dropbox-token", PreferenceManager.getDropboxAccessToken());
        assertEquals("Ann Dropbox", dropboxName.getText().toString());
        // Saves an image of the signed-in screen under the name settings_signed_in.
        AppTestSupport.screenshot(settings, "settings_signed_in");

        // Instagram: a granted sign-in stores its token; a refused one closes the screen
        InstagramSession.grantedToken = "insta-token";
        settings.findViewById(R.id.llLoginInstagram).performClick();
        // Read straight from the preferences file with no pause or resume, so the Instagram token
        // is expected to be stored during the click itself.
        assertEquals("insta-token", prefs.getString("instagram_access_token", null));
        assertFalse(settings.isFinishing());
        // With the grant cleared, the same tap is expected to finish the activity instead of
        // storing a token.
        InstagramSession.grantedToken = null;
        settings.findViewById(R.id.llLoginInstagram).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void galleryRowOpensGalleryOnlyWithNetwork() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.llGallery).performClick();
        // getNextStartedActivity also removes this intent from the queue, so the null check after
        // the offline tap sees only what that tap started.
        assertEquals(ImagePagerActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline now: the same row must show the connect toast and start nothing.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        settings.findViewById(R.id.llGallery).performClick();
        assertEquals("Please Connect to Internet...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
