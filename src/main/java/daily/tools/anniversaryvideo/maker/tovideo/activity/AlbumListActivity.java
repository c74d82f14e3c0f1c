/*
 * Shows the gallery's image buckets in a RecyclerView and opens the tapped one in
 * DisplayAlbumActivity for a result. When that result comes back, the rows are redrawn. The static
 * starters put a reveal point and "instaidx" in the intent. onCreate reads them back, sets up the
 * shared ImageLoader, and fills AppState.albums from MediaStore when needed. It then plays a
 * circular reveal from that point. Because the list lives in AppState, it is kept across launches
 * of this screen.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import daily.tools.anniversaryvideo.maker.R;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AlbumInfo;
import unnamed.AlbumListAdapter;
import unnamed.AppState;
import android.support.v7.app.AppCompatActivity;
import unnamed.GalleryPhoto;

/**
 * The gallery's image buckets. AppState.albums gets one AlbumInfo per bucket, filled only
 * while it is empty, so the selections made in DisplayAlbumActivity are kept on return. A row
 * opens that bucket in DisplayAlbumActivity.
 */
public class AlbumListActivity extends AppCompatActivity {

    /**
     * The request code for DisplayAlbumActivity. onActivityResult redraws the rows only for this
     * code.
     */
    static final int REQUEST_ALBUM = 1;

    ImageLoader imageLoader;
    AlbumListAdapter adapter;
    RecyclerView albumList;
    // Handed on as "instaidx" through DisplayAlbumActivity and SelectImageActivity to
    // VideoMakerActivity.
    int instaIndex;

    /** Opens the list with a circular reveal from the screen point from (x, y). */
    public static void startWithReveal(int[] from, Activity activity, int instaIndex) {
        activity.startActivity(buildIntent(from, activity, instaIndex));
    }

    /** The same as startWithReveal, for a result with the given request code. */
    public static void launch(int[] from, Activity activity, int request, int instaIndex) {
        activity.startActivityForResult(buildIntent(from, activity, instaIndex), request);
    }

    /**
     * Both starters use this intent. "revealfrom" holds a screen x and y, which onCreate passes to
     * reveal.
     */
    private static Intent buildIntent(int[] from, Activity activity, int instaIndex) {
        Intent intent = new Intent(activity, AlbumListActivity.class);
        intent.putExtra("revealfrom", from);
        intent.putExtra("instaidx", instaIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        // Defaults to 0 when the extra is absent.
        instaIndex = getIntent().getIntExtra("instaidx", 0);

        findViewById(R.id.ivAlbumListBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The loader must be initialised before the adapter uses it to show the covers.
        initImageLoader();
        if (AppState.albums.size() == 0) {
            loadAlbums();
        }
        albumList = (RecyclerView) findViewById(R.id.rvAlbumList);
        albumList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given the shared list itself, so a later notifyDataSetChanged shows its
        // current state.
        adapter = new AlbumListAdapter(this, imageLoader, AppState.albums);
        albumList.setAdapter(adapter);

        // DisplayAlbumActivity opens this screen without a point; it then just appears.
        int[] from = getIntent().getIntArrayExtra("revealfrom");
        if (from != null) {
            reveal(from);
        }
    }

    /**
     * Configures the process-wide ImageLoader singleton with a weak memory cache, memory and disk
     * caching, RGB_565 bitmaps (two bytes per pixel) and a 400 ms fade-in.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new FadeInBitmapDisplayer(400))
                                .build()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    // One AlbumInfo per bucket in the order the newest photo of each bucket comes; its cover is
    // that newest photo.
    private void loadAlbums() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        // Columns come back in projection order: index 0 is _ID, 1 is BUCKET_ID and 2 is
        // BUCKET_DISPLAY_NAME.
        Cursor cursor = getContentResolver().query(images, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The map finds a bucket's album in one lookup, while AppState.albums keeps the order in
        // which buckets first appear.
        HashMap<String, AlbumInfo> buckets = new HashMap<String, AlbumInfo>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String bucketId = cursor.getString(1);
            // The content URI of one image: the collection URI with its _ID appended.
            Uri uri = ContentUris.withAppendedId(images, id);
            AlbumInfo album = buckets.get(bucketId);
            // This is the first row of a bucket. Example: rows A1 and B1 in buckets X and Y, then
            // A2 in X, give album X with [A1, A2] and cover A1, then album Y with [B1] and cover
            // B1.
            if (album == null) {
                album = new AlbumInfo();
                album.albumId = bucketId;
                album.name = cursor.getString(2);
                album.uri = uri;
                album.photos = new ArrayList<GalleryPhoto>();
                buckets.put(bucketId, album);
                AppState.albums.add(album);
            }
            GalleryPhoto item = new GalleryPhoto();
            item.imageId = id;
            item.uri = uri;
            album.photos.add(item);
        }
        cursor.close();
    }

    private void reveal(final int[] from) {
        final View root = findViewById(R.id.llAlbumListRoot);
        // post defers the animation until the root has been laid out, so its size and screen
        // position are known.
        root.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                root.getLocationOnScreen(location);
                // The centre is the point converted from screen to root coordinates. The end
                // radius is the root's diagonal, so the circle covers the whole view from any
                // point inside it; for example, a 1080 x 1920 root gives about 2203.
                Animator animator = ViewAnimationUtils.createCircularReveal(root,
                        from[0] - location[0], from[1] - location[1], 0,
                        (float) Math.hypot(root.getWidth(), root.getHeight()));
                animator.setDuration(400);
                animator.start();
            }
        });
    }

    /**
     * The row position goes in "bucketid", not the bucket's MediaStore id.
     */
    public void openAlbum(int position) {
        Intent intent = new Intent(this, DisplayAlbumActivity.class);
        intent.putExtra("bucketid", position);
        intent.putExtra("instaidx", instaIndex);
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DisplayAlbumActivity has stored the bucket's selection count; redraw the badges.
        if (requestCode == REQUEST_ALBUM) {
            adapter.notifyDataSetChanged();
        }
    }
}
