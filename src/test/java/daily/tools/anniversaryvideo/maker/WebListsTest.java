/*
 * Drives the theme, theme-tab and suggested-app screens under Robolectric against a local web
 * service, whose data folder each test gets from AppTestSupport.startHost and edits by copying or
 * deleting files. Each test builds activities, waits with AppTestSupport.idle, clicks views, then
 * checks list counts, card states, files in the Themes folder, toasts, results and started
 * intents. Static state is shared between tests (ThemeListActivity.themeList,
 * GiftThemeListActivity.themeNames, AppState fields), so some tests reset it first. Private fields
 * of SwipeRefreshLayout and LocalBroadcastManager are read by reflection, and one test points the
 * service address at a socket server that cuts replies short.
 */
package daily.tools.anniversaryvideo.maker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import daily.tools.anniversaryvideo.maker.tovideo.activity.AlbumListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.GiftAppsListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.GiftThemeListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.ThemeTabActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.firstActivity;
import unnamed.AppState;
import unnamed.ThemeListActivity;
import unnamed.ThemeItem;
import unnamed.ThemeListFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Theme, theme-tab and suggested-app lists from the web-service stand-in, through their screens.
 * ThemeListActivity and ThemeTabActivity are started by nothing in the app, so they are started
 * directly; the suggested apps open from the home screen's Apps button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebListsTest {

    /**
     * Themes folder under the app folder, where every screen writes downloaded thumbnails and full
     * images.
     */
    private File themes;

    /**
     * Runs before each test so the path follows the current app folder; it only builds the File,
     * so tests that need the folder call mkdirs themselves.
     */
    @Before
    public void themesFolder() {
        themes = new File(AppTestSupport.appFolder(), "Themes");
    }

    @Test
    public void giftThemesFromHomeMenuDownloadTheme() throws Exception {
        File data = AppTestSupport.startHost();
        // A copy of the love_1 thumbnail under the love_2 name gives the service a second theme to
        // list.
        copy(new File(data, "n_thumb_love_1.png"), new File(data, "n_thumb_love_2.png"));
        Activity home = Robolectric.buildActivity(firstActivity.class).setup().get();
        AppTestSupport.idle(300);
        // Opens the floating menu so its labelled entries are in the view tree.
        home.findViewById(R.id.label_list_sample_rfab).performClick();
        // The entry is found by its label text, and the clickable item is taken as the second
        // child of the label's parent, so a change to that row's layout breaks this step.
        View label = findText(home.getWindow().getDecorView(), "Theme");
        ((ViewGroup) label.getParent()).getChildAt(1).performClick();
        // startNext turns the activity the home screen just started into a running one.
        Activity gift = AppTestSupport.startNext(home);
        assertTrue(gift instanceof GiftThemeListActivity);
        AppTestSupport.idle(1500);

        // love_1, its hidden ad slot (every 10th name), love_2: two cards shown, each with its thumbnail
        RecyclerView list = gift.findViewById(R.id.rvAlubmPhotos);
        assertEquals(3, list.getAdapter().getItemCount());
        // countShown looks only at attached rows, so of the three rows two have a visible card and
        // the ad row's card is hidden.
        assertEquals(2, countShown(list, R.id.ll_card));
        ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.ivCard);
        // A BitmapDrawable means an image was decoded into the card's picture.
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        TextView button = (TextView) list.getChildAt(0).findViewById(R.id.tvCardDownload);
        assertEquals("DOWNLOAD", button.getText().toString());

        button.performClick();
        AppTestSupport.idle(1500);
        // Both the thumbnail and the full image must arrive byte for byte, so one tap downloads
        // two files.
        assertSameFile(new File(data, "n_thumb_love_1.png"), new File(themes, "n_thumb_love_1.png"));
        assertSameFile(new File(data, "n_love_1.png"), new File(themes, "n_love_1.png"));
        // installed cards sort last
        list.scrollToPosition(2);
        // The wait lets the list lay out the rows at the scrolled position before the screenshot
        // and the search.
        AppTestSupport.idle(300);
        AppTestSupport.screenshot(gift, "webl_gift_themes");
        // findText returns the first match in the list, or null, which fails here with an
        // exception rather than an assertion.
        assertFalse(findText(list, "INSTALLED").isEnabled());
    }

    @Test
    public void themesByCategoryTabsDownloadAndNext() throws Exception {
        File data = AppTestSupport.startHost();
        // A second p_ thumbnail gives the second tab two items, hence the middle count of 2 below.
        copy(new File(data, "p_thumb_love_1.png"), new File(data, "p_thumb_love_2.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeListActivity.class)
                .putExtra("message", "Create story with  Love themes");
        Activity activity = Robolectric.buildActivity(ThemeListActivity.class, intent).setup().get();
        AppTestSupport.idle(1500);
        ViewPager pager = activity.findViewById(R.id.viewpager);

        int[] tabs = {R.id.tvTabFirst, R.id.tvTabSecond, R.id.tvTabThird};
        int[] counts = {1, 2, 1};
        // Goes from the third tab to the first; each click must move the pager to that tab's index
        // and show a list with the expected count.
        for (int t = 2; t >= 0; t--) {
            activity.findViewById(tabs[t]).performClick();
            AppTestSupport.idle(500);
            assertEquals(t, pager.getCurrentItem());
            assertEquals(counts[t], currentList(pager).getAdapter().getItemCount());
        }
        activity.findViewById(R.id.tvTabSecond).performClick();
        AppTestSupport.idle(500);
        RecyclerView portrait = currentList(pager);
        View card = portrait.getChildAt(0);
        // On a theme not yet on the device the download button row is shown and Next is hidden.
        assertTrue(card.findViewById(R.id.llBtnCard).isShown());
        assertFalse(activity.findViewById(R.id.ivBtnNext).isShown());

        // undownloaded: a tap on the picture selects nothing; the button downloads both files
        card.findViewById(R.id.ivCard).performClick();
        assertFalse(activity.findViewById(R.id.ivBtnNext).isShown());
        // This button, not the picture, starts the download of both files.
        card.findViewById(R.id.ivBtnCard).performClick();
        AppTestSupport.idle(1500);
        assertSameFile(new File(data, "p_love_1.png"), new File(themes, "p_love_1.png"));
        assertTrue(new File(themes, "p_thumb_love_1.png").exists());
        // The row is read again after the download so the checks see its current state.
        card = portrait.getChildAt(0);
        assertFalse(card.findViewById(R.id.llBtnCard).isShown());

        card.findViewById(R.id.ivCard).performClick();
        AppTestSupport.idle(300);
        AppTestSupport.screenshot(activity, "webl_theme_category");
        // Once the card is downloaded a tap on its picture selects it, which shows Next.
        assertTrue(activity.findViewById(R.id.ivBtnNext).isShown());
        activity.findViewById(R.id.ivBtnNext).performClick();
        // Next starts the album list for a result, so the check reads the started-for-result
        // record.
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AlbumListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void closedThemePagesNoLongerHearDownloads() throws Exception {
        AppTestSupport.startHost();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeListActivity.class)
                .putExtra("message", "Create story with  Love themes");
        ActivityController<ThemeListActivity> controller = Robolectric.buildActivity(ThemeListActivity.class, intent).setup();
        AppTestSupport.idle(1500);
        // Destroying the screen must unregister its receivers before the broadcasts below.
        controller.pause().stop().destroy();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (String action : new String[]{"nrefreshadapter", "prefreshadapter"}) {
            // sendBroadcastSync delivers at once, so any receiver still registered would have set
            // a thumbnail path to "/closed" before the loop below runs.
            broadcasts.sendBroadcastSync(new Intent(action).putExtra("themeurl", "/closed"));
        }
        // themeList was filled by the screen before it closed; each entry's name serves as the
        // failure message.
        for (ThemeItem theme : ThemeListActivity.themeList) {
            assertFalse(theme.name, "/closed".equals(theme.thumbnailPath));
        }
    }

    @Test
    public void themeScreenRecreatedOnItsFirstAndThirdTabsStillShowsItsTabs() throws Exception {
        AppTestSupport.startHost();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeListActivity.class)
                .putExtra("message", "Create story with  Love themes");
        ActivityController<ThemeListActivity> controller = Robolectric.buildActivity(ThemeListActivity.class, intent).setup();
        AppTestSupport.idle(1500);
        // recreate rebuilds the activity and its fragments from saved state; the second tab must
        // still show its one item.
        controller.recreate();
        AppTestSupport.idle(1500);
        controller.get().findViewById(R.id.tvTabSecond).performClick();
        AppTestSupport.idle(500);
        assertEquals(1, currentList((ViewPager) controller.get().findViewById(R.id.viewpager)).getAdapter().getItemCount());
        // and once more on its third tab
        controller.get().findViewById(R.id.tvTabThird).performClick();
        AppTestSupport.idle(500);
        // Recreating while the third tab is current checks the restore from a tab other than the
        // first.
        controller.recreate();
        AppTestSupport.idle(1500);
        controller.get().findViewById(R.id.tvTabThird).performClick();
        AppTestSupport.idle(500);
        assertEquals(1, currentList((ViewPager) controller.get().findViewById(R.id.viewpager)).getAdapter().getItemCount());
    }

    @Test
    public void themeTabRefreshDownloadChooseAndBack() throws Exception {
        File data = AppTestSupport.startHost();
        themes.mkdirs();
        // The relative path resolves against the test's working directory, so this thumbnail from
        // the app's assets becomes a theme already on the device.
        copy(new File("src/main/assets/themes/n_thumb_anniversary_1.png"), new File(themes, "n_thumb_anniversary_1.png"));
        Activity activity = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        AppTestSupport.idle(1500);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // the local theme, then the service's one that is not on the device
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the local theme without a download button; row 1 is the service's theme with
        // one.
        assertFalse(list.getChildAt(0).findViewById(R.id.llBtnCard).isShown());
        assertTrue(list.getChildAt(1).findViewById(R.id.llBtnCard).isShown());

        // Adding love_2 to the service makes the refresh below find one more theme.
        copy(new File(data, "n_thumb_love_1.png"), new File(data, "n_thumb_love_2.png"));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // Only a swipe gesture would call the listener, so it is read from the private mListener
        // field and invoked directly; a renamed field makes getDeclaredField throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppTestSupport.idle(1500);
        // Three rows: the local theme plus love_1 and love_2 from the service, and the spinner
        // must be stopped.
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(refresh.isRefreshing());

        // On this screen a tap on an undownloaded card's picture downloads it, unlike the category
        // screen.
        list.getChildAt(1).findViewById(R.id.ivCard).performClick();
        AppTestSupport.idle(1500);
        assertSameFile(new File(data, "n_love_1.png"), new File(themes, "n_love_1.png"));
        assertTrue(new File(themes, "n_thumb_love_1.png").exists());
        assertFalse(list.getChildAt(1).findViewById(R.id.llBtnCard).isShown());
        AppTestSupport.screenshot(activity, "webl_theme_tab");

        list.getChildAt(1).findViewById(R.id.ivCard).performClick();
        assertEquals("file://" + new File(themes, "n_love_1.png").getPath(), AppState.themeFilePath);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // A fresh screen left with back must report CANCELED and finish.
        Activity again = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void themeTabCardShowsItsNameAndTheChoiceKeepsIt() throws Exception {
        AppTestSupport.startHost();
        // Clearing the field keeps a value left by an earlier test from passing the check below.
        AppState.themeFilePath = null;
        themes.mkdirs();
        copy(new File("src/main/assets/themes/n_thumb_anniversary_1.png"), new File(themes, "n_thumb_anniversary_1.png"));
        Activity activity = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        AppTestSupport.idle(1500);
        View card = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0);
        // The card shows the file n_thumb_anniversary_1.png under the name Anniversary_1.png.
        assertEquals("Anniversary_1.png", ((TextView) card.findViewById(R.id.tvCard)).getText().toString());
        card.findViewById(R.id.ivCard).performClick();
        // Choosing the card stores that same shown name in AppState.pendingUrl.
        assertEquals("Anniversary_1.png", AppState.pendingUrl);
    }

    @Test
    public void unlistableThemesFolderStillListsTheService() throws Exception {
        AppTestSupport.startHost();
        // Themes is there but gives no listing (as a folder without read permission does)
        themes.getParentFile().mkdirs();
        // createNewFile returns true only when nothing was there, so this also checks that Themes
        // did not already exist; as a plain file it lists nothing.
        assertTrue(themes.createNewFile());
        Activity tab = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        AppTestSupport.idle(1500);
        // The one row is the service's theme, so a failed local listing does not stop the
        // service's list.
        assertEquals(1, ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void suggestedAppsLessInstalledOnesTapOpensStoreAndCounts() throws Exception {
        File data = AppTestSupport.startHost();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.frames";
        // Installing this package makes the screen leave its suggestion out, so one of the
        // service's apps remains.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        Activity home = Robolectric.buildActivity(firstActivity.class).setup().get();
        home.findViewById(R.id.tvGiftApps).performClick();
        Activity activity = AppTestSupport.startNext(home);
        assertTrue(activity instanceof GiftAppsListActivity);
        AppTestSupport.idle(1500);
        AppTestSupport.screenshot(activity, "webl_gift_apps");

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Greeting Cards", ((TextView) row.findViewById(R.id.tvGiftAppLabel)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.ivGiftAppIcon)).getDrawable() instanceof BitmapDrawable);

        row.performClick();
        // A row tap opens the store page of that app's package through an ACTION_VIEW intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.cards", store.getDataString());
        // The wait lets the click report reach the service, which keeps a count per package in
        // clickcount.properties in its data folder.
        AppTestSupport.idle(1000);
        assertTrue(new String(Files.readAllBytes(new File(data, "clickcount.properties").toPath())).contains("com.example.cards=1"));
    }

    @Test
    public void withoutNetworkEachListSaysSoAndStillShows() throws Exception {
        AppTestSupport.startHost();
        themes.mkdirs();
        copy(new File("src/main/assets/themes/n_thumb_anniversary_1.png"), new File(themes, "n_thumb_anniversary_1.png"));
        // as in a new process: no list fetched yet
        GiftThemeListActivity.themeNames = null;
        ThemeListActivity.themeList = null;
        // Both network types report disconnected before any screen is built.
        setNetwork(false);

        GiftThemeListActivity gift = Robolectric.buildActivity(GiftThemeListActivity.class).setup().get();
        // The gift screen toasts during setup yet still gets a pager adapter.
        assertEquals("Please Connect to Internet...", ShadowToast.getTextOfLatestToast());
        assertNotNull(((ViewPager) gift.findViewById(R.id.viewpager)).getAdapter());
        ShadowToast.reset();
        // A download asked for while offline gives the same toast instead of a request.
        gift.downloadTheme("n_thumb_love_1", 0);
        assertEquals("Please Connect to Internet...", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Activity byCategory = Robolectric.buildActivity(ThemeListActivity.class).setup().get();
        assertEquals("Please Connect to Internet...", ShadowToast.getTextOfLatestToast());
        assertNotNull(((ViewPager) byCategory.findViewById(R.id.viewpager)).getAdapter());

        ShadowToast.reset();
        Activity tab = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        AppTestSupport.idle(300);
        // This screen's text has a lower-case "connect", unlike the others.
        assertEquals("Please connect to Internet...", ShadowToast.getTextOfLatestToast());
        // The tab still lists the local anniversary theme.
        assertEquals(1, ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        ShadowToast.reset();
        Activity apps = Robolectric.buildActivity(GiftAppsListActivity.class).setup().get();
        AppTestSupport.idle(300);
        assertEquals("Please Connect to Internet...", ShadowToast.getTextOfLatestToast());
        // The suggested-app list has no local source, so it stays empty.
        assertEquals(0, ((RecyclerView) apps.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // back online, a download in new screens reaches the offline screens' empty lists too
        setNetwork(true);
        // A new category screen fetches the list now that the network is back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeListActivity.class).putExtra("message", "Create story with love themes");
        byCategory = Robolectric.buildActivity(ThemeListActivity.class, intent).setup().get();
        AppTestSupport.idle(1000);
        currentList((ViewPager) byCategory.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.ivBtnCard).performClick();
        AppTestSupport.idle(1500);
        assertTrue(new File(themes, "n_love_1.png").exists());
        assertFalse(currentList((ViewPager) byCategory.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.llBtnCard).isShown());
        // Deleting the thumbnail makes love_1 count as not on the device again, so the gift screen
        // offers DOWNLOAD for it.
        new File(themes, "n_thumb_love_1.png").delete();
        gift = Robolectric.buildActivity(GiftThemeListActivity.class).setup().get();
        AppTestSupport.idle(1000);
        ((RecyclerView) gift.findViewById(R.id.rvAlubmPhotos)).getChildAt(0).findViewById(R.id.tvCardDownload).performClick();
        AppTestSupport.idle(1500);
        // The card that was downloaded now shows INSTALLED somewhere in the list.
        assertNotNull(findText(gift.findViewById(R.id.rvAlubmPhotos), "INSTALLED"));
    }

    /**
     * Sets the same state on the mobile and the wifi network so the app sees it whichever type it
     * asks about.
     */
    private static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // CONNECTED and DISCONNECTED are chosen together for the state and the detailed state so
        // the two agree.
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
    }

    @Test
    public void serviceFailingLeavesListsEmptyOrLocal() throws Exception {
        File data = AppTestSupport.startHost();
        // a listed theme whose full image is gone: the second pass fails and the card stays DOWNLOAD
        new File(data, "n_love_1.png").delete();
        Activity gift = Robolectric.buildActivity(GiftThemeListActivity.class).setup().get();
        AppTestSupport.idle(1500);
        RecyclerView list = gift.findViewById(R.id.rvAlubmPhotos);
        // The thumbnail loads, but fetching n_love_1.png fails because it was deleted above.
        list.getChildAt(0).findViewById(R.id.tvCardDownload).performClick();
        AppTestSupport.idle(1500);
        assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());
        // After the failure the card still offers DOWNLOAD.
        assertEquals("DOWNLOAD", ((TextView) list.getChildAt(0).findViewById(R.id.tvCardDownload)).getText().toString());

        // the service answers with faults once its data folder is gone
        for (File f : data.listFiles())
            f.delete();
        // File.delete removes only an empty folder, so the loop above empties it first; it does
        // not recurse, so this relies on the folder holding only files.
        data.delete();
        ShadowToast.reset();
        gift = Robolectric.buildActivity(GiftThemeListActivity.class).setup().get();
        AppTestSupport.idle(1000);
        assertEquals("Error in Downloading File...", ShadowToast.getTextOfLatestToast());
        // The list request now fails, so the gift list stays empty after its error toast.
        assertEquals(0, ((RecyclerView) gift.findViewById(R.id.rvAlubmPhotos)).getAdapter().getItemCount());

        ShadowToast.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeListActivity.class).putExtra("message", "Create story with love themes");
        Activity byCategory = Robolectric.buildActivity(ThemeListActivity.class, intent).setup().get();
        AppTestSupport.idle(1000);
        assertEquals("Error in Downloading File...", ShadowToast.getTextOfLatestToast());
        // The category screen's visible list is empty as well.
        assertEquals(0, currentList((ViewPager) byCategory.findViewById(R.id.viewpager)).getAdapter().getItemCount());

        ShadowToast.reset();
        Activity tab = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        AppTestSupport.idle(1000);
        // The tab gives its own message when the service fails.
        assertEquals("Please connect to internet for more Themes...", ShadowToast.getTextOfLatestToast());
        // the thumbnail downloaded above is still listed
        assertEquals(1, ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        Activity apps = Robolectric.buildActivity(GiftAppsListActivity.class).setup().get();
        AppTestSupport.idle(1000);
        // No toast is checked here; the suggested-app list just stays empty.
        assertEquals(0, ((RecyclerView) apps.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void themeNameLeavingThemesFolderIsNotWritten() throws Exception {
        File data = AppTestSupport.startHost();
        // served under the last part of any path, so only the folder check keeps it out
        copy(new File(data, "n_love_1.png"), new File(data, "escape.png"));
        // escape.png one level above Themes, where a name with ".." would resolve.
        File outside = new File(AppTestSupport.appFolder(), "escape.png");

        GiftThemeListActivity gift = Robolectric.buildActivity(GiftThemeListActivity.class).setup().get();
        AppTestSupport.idle(1000);
        // The gift screen takes the full file name, so "../escape" points at Themes/../escape, the
        // app folder, and must fail.
        gift.downloadTheme("../escape", 0);
        AppTestSupport.idle(1000);
        assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ThemeListActivity byCategory = Robolectric.buildActivity(ThemeListActivity.class).setup().get();
        AppTestSupport.idle(1000);
        // The category screen must refuse the same name in the same way.
        byCategory.downloadTheme("../escape", 0);
        AppTestSupport.idle(1000);
        assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ThemeTabActivity tab = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        AppTestSupport.idle(1000);
        ThemeListFragment fragment = (ThemeListFragment) tab.getSupportFragmentManager().getFragments().get(0);
        // the name's own folder exists, so only the check keeps the file in Themes
        new File(themes, "n_thumb_x").mkdirs();
        fragment.downloadTheme("x/../../escape", 0, new ArrayList<unnamed.ThemeItem>());
        AppTestSupport.idle(1000);
        assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());
        // None of the three attempts may have written the file outside Themes.
        assertFalse(outside.exists());
    }

    @Test
    public void downloadCutShortLeavesNoPartFile() throws Exception {
        AppTestSupport.startHost();
        ThemeListActivity byCategory = Robolectric.buildActivity(ThemeListActivity.class).setup().get();
        GiftThemeListActivity gift = Robolectric.buildActivity(GiftThemeListActivity.class).setup().get();
        ThemeTabActivity tab = Robolectric.buildActivity(ThemeTabActivity.class).setup().get();
        // All three screens are built and have loaded their lists from the normal service before
        // the address changes.
        AppTestSupport.idle(1500);
        ThemeListFragment fragment = (ThemeListFragment) tab.getSupportFragmentManager().getFragments().get(0);
        // Later downloads go to a server that stops each body after 1 KB.
        System.setProperty("webservice.url", dropsMidway());
        File thumb = new File(themes, "n_thumb_love_1.png");
        for (int i = 0; i < 3; i++) {
            ShadowToast.reset();
            // i selects the screen: 0 category, 1 gift, 2 the tab's fragment, whose name lacks the
            // n_thumb_ prefix.
            if (i == 0)
                byCategory.downloadTheme("n_thumb_love_1", 0);
            else if (i == 1)
                gift.downloadTheme("n_thumb_love_1", 0);
            else
                fragment.downloadTheme("love_1", 0, new ArrayList<unnamed.ThemeItem>());
            AppTestSupport.idle(1000);
            assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());
            // A download cut short must not leave a partial thumbnail behind.
            assertFalse(thumb.exists());
        }
    }

    /** A web service whose downloads break off after the first 1 KB (its address). */
    static String dropsMidway() throws IOException {
        // Port 0 lets the system pick a free port; the server listens only on loopback with a
        // backlog of 50.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread() {
            public void run() {
                while (true) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Reads and discards the request line and headers up to the blank line
                        // that ends them.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) ;
                        OutputStream out = s.getOutputStream();
                        // Chunked reply announcing a chunk of 0x400 bytes, that is 1024, followed
                        // by that many zero bytes.
                        out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                        out.write(new byte[1024]);
                        // The socket closes after this chunk without the final zero-length chunk,
                        // so clients see the body end early.
                        out.write("\r\n".getBytes());
                    } catch (IOException e) {
                        // An IOException, for example from accept, ends the thread.
                        return;
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM running after the tests end.
        thread.setDaemon(true);
        thread.start();
        // The returned address is what the test sets as webservice.url.
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    @Test
    public void themeListsLetGoOfTheirReceivers() throws Exception {
        AppTestSupport.startHost();
        // Counts before the test are kept, so receivers left by earlier tests do not change the
        // checks.
        int gifts = receivers("refreshadapter"), landscapes = receivers("lrefreshadapter");
        ActivityController<GiftThemeListActivity> gift = Robolectric.buildActivity(GiftThemeListActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeListActivity.class).putExtra("message", "Create story with love themes");
        Activity byCategory = Robolectric.buildActivity(ThemeListActivity.class, intent).setup().get();
        AppTestSupport.idle(1500);
        // the landscape tab is left and opened again: one page, one receiver
        for (int tab : new int[]{R.id.tvTabThird, R.id.tvTabFirst, R.id.tvTabThird}) {
            byCategory.findViewById(tab).performClick();
            AppTestSupport.idle(500);
        }
        assertEquals(landscapes + 1, receivers("lrefreshadapter"));
        assertEquals(gifts + 1, receivers("refreshadapter"));
        // Destroying the gift screen must bring its action back to the earlier count.
        gift.pause().stop().destroy();
        assertEquals(gifts, receivers("refreshadapter"));
    }

    /** How many receivers the app's local broadcasts of an action reach. */
    private static int receivers(String action) throws Exception {
        // Reads LocalBroadcastManager's private mActions map, which holds one list of
        // registrations per action; an action never registered has no list and counts as 0.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> list = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        return list == null ? 0 : list.size();
    }

    /** The list of the page the pager shows. */
    private static RecyclerView currentList(ViewPager pager) {
        // The pager keeps pages next to the current one as children, so the page with a visible
        // area on screen is taken as the current one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getGlobalVisibleRect(new Rect()))
                return (RecyclerView) page.findViewById(R.id.rvAlubmPhotos);
        }
        // No visible page fails the test rather than returning null.
        throw new AssertionError("no page on screen");
    }

    /**
     * Counts list rows whose view with this id is shown; only rows attached as children are seen,
     * not every adapter item.
     */
    private static int countShown(ViewGroup list, int id) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(id).isShown())
                n++;
        return n;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null; contentEquals compares styled text by its characters.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Files.copy without options throws if the target exists, so targets must be new.
     */
    private static void copy(File from, File to) throws Exception {
        Files.copy(from.toPath(), to.toPath());
    }

    /**
     * Reads both files whole; a missing file throws and fails the test.
     */
    private static void assertSameFile(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
