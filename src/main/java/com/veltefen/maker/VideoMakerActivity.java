/*
 * Builds a photo slideshow video. The screen previews the selected photos in a pager and lets the
 * user set seconds per slide, music, a filter, a theme overlay and stickers through a swappable
 * sub-menu. It also plays a timed preview driven by a Timer, a MediaPlayer and chained view
 * animations. On save, a name dialog sets storyDir, and createVideo starts FrameExporter.
 * FrameExporter reads numbered JPEGs from the temp frames folder one at a time through ImageLoader
 * callbacks, draws the photo, then the stickers, then the theme, and writes frame_NNNNN.jpg files.
 * VideoEncodeTask then passes an argument array to BirthVideoMaker, cleans up, scans the MP4 and
 * opens the viewer. Most state lives in shared fields (secondsPerImage, totalSeconds, position,
 * duration, framesDir, storyDir) and in static AppState values.
 */
package com.veltefen.maker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.TypefaceTextView;
import daily.tools.anniversaryvideo.maker.images.editpack.PhotoEditorActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.AudioSelectActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.SelectImageActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.StickerActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.VideoViewActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.firstActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;
import daily.tools.anniversaryvideo.maker.video.sticker.SingleFingerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import unnamed.AdListener;
import unnamed.AdRequest;
import unnamed.AppState;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.FilterPickerController;
import unnamed.InterstitialAd;
import unnamed.ImageFilter;
import android.support.v4.content.ContextCompat;
import unnamed.MusicPreviewController;
import unnamed.PreviewPagerAdapter;
import unnamed.SlideTimeChooser;
import unnamed.StickerHolder;
import unnamed.StickerItem;
import unnamed.ThemePickerController;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class VideoMakerActivity extends AppCompatActivity {
	/**
	 * Loaded by initAds, and loaded again after each close. The save dialog swaps its listener so
	 * that closing the ad starts createVideo instead.
	 */
	private InterstitialAd adManager;
	/**
	 * Set from the "instaidx" intent extra in onCreate, or 0 when the extra is absent; static, so
	 * its value belongs to the class rather than to one instance.
	 */
	public static int selectedIndex=0;
	/**
	 * The frame currently loaded for preview. loadPreviewFrame sets it, loadFrame sets it to null
	 * past the last photo (which ends the preview), and stopPreview and finishSaving recycle it.
	 */
	Bitmap previewBitmap;
	ViewPager pager;
	/**
	 * Width and height both come from PreferenceManager.getPreviewSize, so the preview is square.
	 * The pager, preview layout, sticker layout and every exported frame use this size.
	 */
	int previewHeight;
	int previewWidth;
	ProgressDialog progressDialog;
	/**
	 * Folder holding the source images, named by photo index (0.jpg, 1.jpg, ...). The preview and
	 * the export both read from it.
	 */
	String framesDir;
	/**
	 * Holds storyDir briefly in createVideo, then the full "<storyDir>/<name>.mp4" path. That path
	 * is the encoder's last argument and the extra passed to the viewer.
	 */
	String outputPath;
	Toolbar toolbar;
	LinearLayout editMenu;
	LinearLayout subMenu;
	ImageView previewImage;
	ImageButton playButton;
	ImageButton minimizeButton;
	MusicPreviewController musicPanel;
	FrameLayout previewLayout;
	ImageView themeImage;
	/**
	 * Only the first showMusicMenu call tries to load the default love1 track.
	 */
	boolean firstAudioLoad = true;
	/**
	 * True between startPreview and stopPreview; the click handlers and onBackPressed branch on
	 * it.
	 */
	boolean previewing = false;
	/**
	 * Index of the slide being animated. stopPreview sets it to -1 so pending animation callbacks
	 * stop chaining to the next slide.
	 */
	int animIndex = -1;
	String audioName = null;
	FrameLayout stickerLayout;
	/**
	 * Photo count captured when the export starts; the export chain finishes once savedFrameCount
	 * reaches it.
	 */
	int imageCount = 0;
	MediaPlayer mediaPlayer = null;
	/**
	 * Audio length in ms from the prepared listener. encodeVideo overwrites it with the length
	 * left after position.
	 */
	int duration;
	Timer timer;
	String audioPath = null;
	/**
	 * Audio start offset in ms, set through setPosition. The preview seeks there, and the encoder
	 * passes position/1000 whole seconds as the audio -ss value.
	 */
	int position;
	private ImageLoader imageLoader = null;
	SeekBar seekBar;
	CustomTextView seekTimeText;
	Context context;
	/**
	 * Slide length and total preview length in seconds, kept in step by setPreviewDuration; for
	 * example, 2 s per image with 5 photos gives 10 s.
	 */
	float secondsPerImage;
	float totalSeconds;
	
	/**
	 * App folder on external storage. It is assigned only when the save dialog accepts a name, so
	 * createVideo, FrameExporter, the first-frame copy, the encoder and the cleanup all depend on
	 * that having happened first.
	 */
	String storyDir;
	/**
	 * Static, and emptied in onCreate, so only this screen's stickers are kept. composeFrame draws
	 * every entry into each exported frame.
	 */
	public static ArrayList<StickerHolder> stickers = new ArrayList<StickerHolder>();
	/**
	 * initViews must run before initViewPager, which sizes previewLayout and stickerLayout.
	 * initImageLoader must also run first, because initViewPager hands imageLoader to the adapter.
	 * Clearing the static sticker list keeps stickers from an earlier instance out of this one's
	 * frames.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_movie);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.yellow));
        selectedIndex=getIntent().getIntExtra("instaidx",0);
		stickers.clear();
		context = this;
		initViews();
		initImageLoader();
		initViewPager();
		initAds();

		// Landscape layouts never show the minimize button; the other handlers repeat this check
		// after changing its visibility.
		if (PreferenceManager.getOrientation().equals("landscape"))
			minimizeButton.setVisibility(View.GONE);

		String themePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ getResources().getString(R.string.app_folder_name)
				+ "/Themes/n_anniversary_1.png";

		// The default theme is used only if its file exists; otherwise AppState.themeFilePath
		// keeps whatever value it already had.
		if (new File(themePath).exists())
			AppState.themeFilePath = "file://" + themePath;
		// Default of 2 seconds per slide; for example, 4 photos give totalSeconds 8, shown as
		// "00:08" with a seek bar max of 8000.
		secondsPerImage = 2;
		totalSeconds = secondsPerImage * AppState.selectedPhotos.size();
		setPreviewDuration(secondsPerImage, totalSeconds, 0);

		String audioFilePath = Environment.getExternalStorageDirectory()
				.getPath()
				+ "/"
				+ getResources().getString(R.string.app_folder_name)
				+ "/music/anniversary1.mp3";

		// setAudio also marks audio as selected in PreferenceManager, so the encoder adds the
		// track only when this file or a later choice loaded successfully.
		if (new File(audioFilePath).exists()) {
			setAudio(audioFilePath, "Anniversary1");
		}
	}
	/**
	 * Frees the ImageLoader singleton's memory cache and shuts it down when the screen goes away.
	 */
	protected void onDestroy() {
		if (imageLoader != null) {
			imageLoader.clearMemoryCache();

			imageLoader.clearMemoryCache();

			imageLoader.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Looks up the views and wires every button. The toolbar's next button shows a photo icon but
	 * opens the save dialog.
	 */
	private void initViews() {
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ImageButton ivBtnBack=(ImageButton)findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(backClickListener);
		
		ImageButton ivBtnNext=(ImageButton)findViewById(R.id.ivBtnNext);
		ivBtnNext.setImageResource(R.drawable.ic_select_photo);
		ivBtnNext.setOnClickListener(saveClickListener);

		TypefaceTextView toolbarTitle = (TypefaceTextView) findViewById(R.id.toolbar_title);
		toolbarTitle.setText("Preview (" + AppState.selectedPhotos.size() + ")");
		previewLayout = (FrameLayout) findViewById(R.id.fl_preview);
		previewImage = (ImageView) findViewById(R.id.iv_preview);
		themeImage = (ImageView) findViewById(R.id.iv_preview_theme);
		seekBar = (SeekBar) findViewById(R.id.seekbar_player);
		// Consuming every touch keeps the user from dragging the seek bar; only the preview timer
		// and the code move it.
		seekBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		seekTimeText = (CustomTextView) findViewById(R.id.tv_seek_player);
		editMenu = (LinearLayout) findViewById(R.id.ll_edit_menu);

		subMenu = (LinearLayout) findViewById(R.id.ll_sub_menu);
		minimizeButton = (ImageButton) findViewById(R.id.ivbtn_minimize);
		minimizeButton.setOnClickListener(minimizeClickListener);
		ImageButton btnTime = (ImageButton) findViewById(R.id.ivbtn_preview_time);
		btnTime.setOnClickListener(timeClickListener);
		ImageButton btnMusic = (ImageButton) findViewById(R.id.ivbtn_preview_music);
		btnMusic.setOnClickListener(musicClickListener);
		ImageButton btnFilter = (ImageButton) findViewById(R.id.ivbtn_preview_filter);
		btnFilter.setOnClickListener(filterClickListener);
		ImageButton btnTheme = (ImageButton) findViewById(R.id.ivbtn_preview_theme);
		btnTheme.setOnClickListener(themeClickListener);
		ImageButton btnSticker = (ImageButton) findViewById(R.id.ivbtn_preview_sticker);
		btnSticker.setOnClickListener(stickerClickListener);
		playButton = (ImageButton) findViewById(R.id.ivbtn_preview);
		playButton.setOnClickListener(previewClickListener);
		stickerLayout = (FrameLayout) findViewById(R.id.fl_sticker);
	}

	/**
	 * Stopping here cancels the timer and pauses the music, so neither keeps running while the
	 * screen is hidden.
	 */
	protected void onPause() {
		super.onPause();
		if (previewing)
			stopPreview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One empty edit state per selected image.
		if (AppState.stickerItems.size() <= 0)
			initEditStates();

		// With no photos left, the user goes back to firstActivity; the method still goes on to
		// rebuild the pager.
		if (AppState.selectedPhotos.size() <= 0) {
			Intent intent = new Intent(this, firstActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// A fresh adapter is set on every resume, so the pages are built again after returning
		// from the editor or other screens.
		if (pager != null)
			pager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
	}

	/**
	 * Same pager rebuild as onResume, callable from outside this class.
	 */
	public void refreshPager() {
		if (pager != null)
			pager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
	}

	/**
	 * Sizes the pager and overlays to the square preview size, and makes a tap on the pager toggle
	 * the slideshow in the same way as the play button.
	 */
	void initViewPager() {
		pager = (ViewPager) findViewById(R.id.pager);
		previewWidth = PreferenceManager.getPreviewSize();
		previewHeight = PreferenceManager.getPreviewSize();
		pager.setLayoutParams(new LayoutParams(previewWidth, previewHeight,
				Gravity.CENTER_HORIZONTAL));
		pager.setAdapter(new PreviewPagerAdapter(this, imageLoader));

		pager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (previewing) {
					stopPreview();
					subMenu.setVisibility(View.GONE);
					editMenu.setVisibility(View.VISIBLE);
					minimizeButton
							.setImageResource(R.drawable.ic_preview_menuminimize);
				} else {
					startPreview();
					subMenu.setVisibility(View.GONE);
					editMenu.setVisibility(View.GONE);
					minimizeButton
							.setImageResource(R.drawable.ic_preview_menuminimize);
				}
			}
		});

		// Treat a touch that ends without moving as a click on the pager.
		pager.setOnTouchListener(new OnTouchListener() {
			// Reset on each ACTION_DOWN; any ACTION_MOVE marks the gesture as a swipe rather than
			// a tap.
			private boolean moved;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moved = false;
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moved = true;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!moved)
						v.performClick();
				}
				// Returning false leaves the event to the ViewPager, so paging by swipe keeps
				// working.
				return false;
			}
		});

		// The preview layout gets its size here but stays hidden until showPreviewFrame has a
		// bitmap to show.
		previewLayout.setVisibility(View.VISIBLE);
		previewLayout.setLayoutParams(new LayoutParams(previewWidth,
				previewHeight, Gravity.CENTER));
		previewLayout.setVisibility(View.GONE);
		// Stickers sit at top-centre while editing; startPreview recentres them over the preview
		// and stopPreview puts them back.
		stickerLayout.setLayoutParams(new LayoutParams(previewWidth,
				previewHeight, Gravity.CENTER_HORIZONTAL));
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request. For a
	 * 2000x1500 image and a 500x500 request, the halves are 1000x750: 1000/1>500 and 750/1>500
	 * give 2, then 1000/2=500 is not >500, so the result is 2. An image already within bounds
	 * gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Formats ms as minutes and leftover seconds; for example, 75000 ms gives 1 minute and
	 * 75-60=15 seconds, so "01:15". Minutes are not capped, so 6000000 ms gives "100:00".
	 */
	public static String formatTime(long timeInMils) {
		return String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(timeInMils),
				TimeUnit.MILLISECONDS.toSeconds(timeInMils)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(timeInMils)));
	}

	/**
	 * Sets up the shared ImageLoader singleton with a weak-reference memory cache, disk caching,
	 * RGB_565 bitmaps and a 400 ms fade-in. It does nothing when the field is already set.
	 */
	private void initImageLoader() {
		if (imageLoader == null) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.displayer(new FadeInBitmapDisplayer(400)).build()).build();
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config);
		}
	}

	/**
	 * Each call loads a fresh ad; the close listener calls this again, so a new ad is requested
	 * after every one shown.
	 */
	private void initAds() {
		adManager = new InterstitialAd(VideoMakerActivity.this);
		adManager.setAdUnitId(getString(R.string.inst_placement));
		AdRequest adRequest = new AdRequest.Builder().build();
		adManager.loadAd(adRequest);
		adManager.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				initAds();
				super.onAdClosed();
			}
		});
	}

	/**
	 * Stops any preview first. If a sub-menu is open (menuState 1), it closes to the edit menu;
	 * the sub-menu's views stay in place, only hidden. Otherwise it toggles the edit menu and
	 * swaps the icon between minimize and maximize.
	 */
	OnClickListener minimizeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (previewing)
				stopPreview();

			if (menuState == 1) {
				menuState = 0;
				subMenu.setVisibility(View.GONE);
				editMenu.setVisibility(View.VISIBLE);
				minimizeButton
						.setImageResource(R.drawable.ic_preview_menuminimize);
				if (PreferenceManager.getOrientation().equals("landscape"))
					minimizeButton.setVisibility(View.GONE);

			} else {

				if (PreferenceManager.getOrientation().equals("landscape"))
					minimizeButton.setVisibility(View.GONE);

				if (editMenu.getVisibility() == View.GONE) {
					editMenu.setVisibility(View.VISIBLE);
					minimizeButton
							.setImageResource(R.drawable.ic_preview_menuminimize);
				} else {
					editMenu.setVisibility(View.GONE);
					minimizeButton
							.setImageResource(R.drawable.ic_preview_menumaximize);
				}
			}
		}
	};

	OnClickListener backClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * The preview is stopped before the dialog opens, so the timer and music are not running while
	 * the user types.
	 */
	OnClickListener saveClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (previewing)
				stopPreview();
			showSaveDialog();
		}
	};

	/**
	 * Asks for the video name, checks it, and sets storyDir, which createVideo and the whole
	 * export depend on.
	 */
	private void showSaveDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.drawable.dialog_holo_light_frame);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		dialog.setContentView(R.layout.dialog_story_caption);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		params.copyFrom(window.getAttributes());
		// Screens at least 720 px wide get a fixed 320 dp dialog. Narrower ones use full width
		// with an 8 dp margin expressed as a fraction of screen width; for example, 24 px on a 600
		// px screen gives 0.04.
		if (AppState.getScreenWidth() >= 720) {
			params.width = AppState.dpToPx(320);
		} else {
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.horizontalMargin = (float) AppState.dpToPx(8) / AppState.getScreenWidth();
		}
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);

		final EditText storyName = (EditText) dialog.findViewById(R.id.edStoryName);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Spaces separate the time fields, so the default name contains no colons. The month name
		// follows the default locale.
		storyName.setText("Anniversary Video "
				+ new SimpleDateFormat("MMM dd yyyy HH mm ss").format(calendar.getTime()));
		storyName.selectAll();
		storyName.requestFocus();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		ImageView storyThumb = (ImageView) dialog.findViewById(R.id.ivStoryThumb);
		String thumbUrl = AppState.selectedPhotos.get(0).isFile ? "file://"
				+ AppState.selectedPhotos.get(0).path : AppState.selectedPhotos.get(0).path;
		imageLoader.displayImage(thumbUrl, storyThumb);

		CustomTextView tvSave = (CustomTextView) dialog.findViewById(R.id.tvSave);
		CustomTextView tvCancel = (CustomTextView) dialog.findViewById(R.id.tvCancel);
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		tvSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean valid = false;
				final String name = String.valueOf(storyName.getText());
				// An empty name is rejected with a toast. A name whose .mp4 already exists in the
				// app folder is also rejected, so an earlier video is never overwritten.
				if (name.equals("")) {
					Toast.makeText(context, "Please Enter Story Name.",
							Toast.LENGTH_SHORT).show();
					storyName.setFocusable(true);
					storyName.setSelected(true);
				} else {
					storyDir = Environment.getExternalStorageDirectory()
							.getPath()
							+ "/"
							+ getResources().getString(R.string.app_folder_name);
					if (new File(storyDir, name + ".mp4").exists()) {
						Toast.makeText(context, "Story Name Already Exist.",
								Toast.LENGTH_SHORT).show();
						storyName.setFocusable(true);
						storyName.setSelected(true);
					} else {
						valid = true;
					}
				}

				if (valid) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					dialog.dismiss();
					// Show the interstitial first when one is ready, then create the video.
					if (adManager.isLoaded()) {
						// Replacing the listener means closing this ad starts the export and no
						// longer triggers the reload in initAds.
						adManager.setAdListener(new AdListener() {

							@Override
							public void onAdClosed() {
								createVideo(name);
							}
						});
						adManager.show();
					} else {
						createVideo(name);
					}
				}
			}
		});
		dialog.show();
	}

	OnClickListener musicClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			minimizeButton.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showMusicMenu();
		}
	};

	/**
	 * Releases any earlier player, then prepares the new file synchronously. If any exception
	 * occurs, resetAudio clears the path, name and player and marks audio as unselected. The
	 * selected flag is set to true before that check, so its final value reflects whether
	 * preparation succeeded.
	 */
	public void setAudio(final String path, final String name) {
		audioPath = path;
		audioName = name;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
		boolean prepared = false;
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			prepared = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Records the track length and resets the start offset to 0, then refreshes the
				// music panel if one is showing.
				duration = mediaPlayer.getDuration();
				position = 0;
				if (musicPanel != null)
					musicPanel.showMusic(path, name, position, duration);
			}
		});
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end of the track the player goes back to the chosen start offset; nothing
				// here restarts playback.
				mediaPlayer.seekTo(position);
			}
		});
		PreferenceManager.setAudioSelected(true);
		if (!prepared)
			resetAudio();
	}

	/**
	 * Returns the audio state to "none", so encodeVideo builds the silent-video arguments.
	 */
	public void resetAudio() {
		audioPath = null;
		audioName = null;
		position = 0;
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = null;
		PreferenceManager.setAudioSelected(false);
	}

	/**
	 * Request code 97; onActivityResult passes the returned "audiopath" and "audioname" to
	 * setAudio.
	 */
	public void openAudioSelect(int mode) {
		Intent intent = new Intent(this, AudioSelectActivity.class);
		intent.putExtra("mindex", mode);
		startActivityForResult(intent, 97);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Request code 96; onActivityResult decodes the chosen asset and adds it as a sticker.
	 */
	OnClickListener stickerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, StickerActivity.class);
			startActivityForResult(intent, 96);
		}
	};

	OnClickListener filterClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			minimizeButton.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showFilterMenu();
		}
	};

	OnClickListener themeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			minimizeButton.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showThemeMenu();
		}
	};

	OnClickListener timeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			minimizeButton.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showTimeMenu();
		}
	};

	/**
	 * Removes the sub-menu's views and shows the edit menu again; callers reset menuState
	 * themselves.
	 */
	void hideSubMenu() {
		subMenu.removeAllViews();
		editMenu.setVisibility(View.VISIBLE);
		subMenu.setVisibility(View.GONE);
	}

	/**
	 * Each show*Menu method sets menuState to 1, hides the edit menu and replaces the sub-menu
	 * contents with a freshly built controller view.
	 */
	void showFilterMenu() {
		menuState = 1;
		editMenu.setVisibility(View.GONE);
		subMenu.setVisibility(View.VISIBLE);

		subMenu.removeAllViews();
		FilterPickerController controller = new FilterPickerController(
				VideoMakerActivity.this);
		View view = controller.createView();
		subMenu.addView(view);
	}

	void showThemeMenu() {
		menuState = 1;
		editMenu.setVisibility(View.GONE);
		subMenu.setVisibility(View.VISIBLE);

		subMenu.removeAllViews();
		ThemePickerController controller = new ThemePickerController(
				VideoMakerActivity.this, VideoMakerActivity.this);
		View view = controller.createView();
		subMenu.addView(view);
	}

	/**
	 * The chooser is given the current slide and total times after its view is attached, so it
	 * opens showing the present values.
	 */
	void showTimeMenu() {
		menuState = 1;
		editMenu.setVisibility(View.GONE);
		subMenu.setVisibility(View.VISIBLE);

		SlideTimeChooser controller = new SlideTimeChooser(
				VideoMakerActivity.this);
		View view = controller.createPreviewView();
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		subMenu.removeAllViews();
		subMenu.addView(view);
		controller.selectTime(secondsPerImage, totalSeconds);
	}

	/**
	 * Request code 99; onActivityResult rebuilds the pager and jumps to the "position" the editor
	 * returns.
	 */
	public void openPhotoEditor(int index) {
		Intent intent = new Intent(context, PhotoEditorActivity.class);
		intent.putExtra("position", index);
		intent.putExtra("viewsave", 1);
		startActivityForResult(intent, 99);
	}

	/**
	 * The panel is kept in a field so setAudio's prepared listener can update it. If audio is
	 * already loaded, its path, name, offset and length are shown at once.
	 */
	void showMusicMenu() {
		menuState = 1;
		editMenu.setVisibility(View.GONE);
		subMenu.setVisibility(View.VISIBLE);

		subMenu.removeAllViews();
		musicPanel = new MusicPreviewController(VideoMakerActivity.this);
		View view = musicPanel.createView();
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		if (audioPath != null)
			musicPanel.showMusic(audioPath, audioName, position, duration);

		// Only on the first opening, the default love1 track is loaded when its file exists.
		if (firstAudioLoad) {
			firstAudioLoad = false;
			String audioFilePath = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ getResources().getString(R.string.app_folder_name)
					+ "/music/love1.mp3";

			if (new File(audioFilePath).exists()) {
				setAudio(audioFilePath, "Love1");
			}
		}

		subMenu.addView(view);
	}

	/**
	 * progress is the seek position in ms during preview. menuState is 0 while the edit menu shows
	 * and 1 while a sub-menu is open. frameNumber is the next output frame number, starting at 1.
	 * savedFrameCount is how many source images have been handled, whether written or skipped.
	 */
	int progress = 0;
	int menuState = 0;
	int frameNumber = 1;
	int savedFrameCount = 0;

	/**
	 * Scales the source to width x height first, then rotates it by angle degrees about the
	 * origin. Bitmap.createBitmap returns the rotated bounding box, so a 100x50 scale turned 90
	 * degrees comes back 50x100.
	 */
	public Bitmap rotateBitmap(Bitmap source, int angle, int width, int height) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap rotatedBitmap = Bitmap.createScaledBitmap(source, width, height,
				true);
		return Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);

	}

	/**
	 * Turns each source image into one output frame through a callback chain: loadNextFrame, then
	 * loadFrameAt(savedFrameCount), then ImageLoader, then composeFrame, then saveCurrentFrame.
	 * saveCurrentFrame loops back or starts FirstFrameSaveTask. Only one image is in flight at a
	 * time.
	 */
	public class FrameExporter {
		Bitmap composedFrame = null;
		Bitmap backgroundBitmap = null;

		public FrameExporter() {
			// Resets the shared counters so each export starts from source 0 and output frame 1.
			imageCount = AppState.selectedPhotos.size();
			frameNumber = 1;
			savedFrameCount = 0;
			framesDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/"
					+ getResources().getString(R.string.app_folder_name)
					+ "/QyzxcTmp";

			// The theme is decoded once at reduced size, filtered if a filter is chosen, then
			// scaled exactly to the preview size. The same bitmap is drawn over every frame.
			if (AppState.themeFilePath != null) {
				final BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(
						AppState.themeFilePath.replace("file://", ""), op);
				op.inSampleSize = calculateInSampleSize(op, previewWidth,
						previewHeight);
				op.inJustDecodeBounds = false;
				backgroundBitmap = BitmapFactory.decodeFile(
						AppState.themeFilePath.replace("file://", ""), op);

				if (AppState.selectedPosition != -1) {
					ImageFilter filter = new ImageFilter(
							VideoMakerActivity.this, backgroundBitmap);
					Bitmap outputBit = filter.apply(
							AppState.selectedPosition,false);
					backgroundBitmap = Bitmap.createScaledBitmap(
							outputBit, previewWidth, previewHeight, false);
				} else
					backgroundBitmap = Bitmap.createScaledBitmap(
							backgroundBitmap, previewWidth, previewHeight,
							false);
			}
		}

		void loadNextFrame() {
			loadFrameAt(savedFrameCount);
		}

		/**
		 * Every outcome of the asynchronous load goes to composeFrame. Failed or cancelled loads
		 * pass null, so composeFrame retries with a direct decode.
		 */
		public void loadFrameAt(final int index) {
			imageLoader.loadImage("file://" + framesDir + "/" + index
					+ ".jpg", new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String s, View view) {

				}

				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					composeFrame(bitmap, index);
				}

				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {
					composeFrame(null, index);
				}

				@Override
				public void onLoadingCancelled(String s, View view) {
					composeFrame(null, index);
				}

			});
		}

		/**
		 * Draws the photo at 0,0 at its decoded size, then each sticker, then the theme on top of
		 * both. Sticker positions and sizes come from stickerLayout, which has the same size as
		 * the frame, so view pixels map 1:1 onto frame pixels. If no bitmap can be produced,
		 * composedFrame is set to null and the source is skipped.
		 */
		public void composeFrame(Bitmap bit, int index) {
			String url = "file://" + framesDir + "/" + index + ".jpg";
			Bitmap bitmap = bit;
			if (bitmap == null) {
				final BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(url.replace("file://", ""), op);
				op.inSampleSize = calculateInSampleSize(op, previewWidth,
						previewHeight);
				op.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(url.replace("file://", ""),
						op);
			}

			if (AppState.selectedPosition != -1) {
				ImageFilter filter = new ImageFilter(
						VideoMakerActivity.this, bitmap);
				bitmap = filter.apply(AppState.selectedPosition, false);
			}

			if (bitmap != null) {
				composedFrame = Bitmap.createBitmap(previewWidth,
						previewHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(composedFrame);
				canvas.drawBitmap(bitmap, 0, 0, null);
				if (stickers.size() != 0) {
					for (int i = 0; i < stickers.size(); i++) {
						SingleFingerView sfv = stickers.get(i).stickerView;
						int x = (int) sfv.getImageX();
						int y = (int) sfv.getImageY();
						int w = sfv.getImageWidth();
						int h = sfv.getImageHeight();
						int rotation = (int) sfv.getRotation();
						BitmapDrawable bmd = (BitmapDrawable) sfv
								.getBitmapDrawable();
						// A sticker whose drawable holds no bitmap is skipped; the others are
						// scaled to their on-screen size and rotated before drawing.
						if (bmd.getBitmap() != null)
							canvas.drawBitmap(
									rotateBitmap(bmd.getBitmap(), rotation, w,
											h), x, y, null);
					}
				}

				if (backgroundBitmap != null)
					canvas.drawBitmap(backgroundBitmap, 0, 0, null);
			} else
				composedFrame = null;
			saveCurrentFrame();
		}

		/**
		 * Runs the first-frame copy off the UI thread, then on completion clears the per-photo
		 * edit states, frees preview memory and ImageLoader, and starts VideoEncodeTask.
		 */
		class FirstFrameSaveTask extends
				AsyncTask<Void, Void, Boolean> {

			@Override
			protected Boolean doInBackground(Void... params) {
				return saveFirstFrame(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				finishSaving(result);
			}

			// Copies frame_00001 to frame_00000 in the story folder.
			protected Boolean saveFirstFrame(Void... params) {
				try {
					File dir = new File(storyDir);
					File file = null;
					// If storyDir does not exist, file stays null; the FileOutputStream
					// constructor then throws, the inner catch logs it, and the method still
					// returns true.
					if (dir.exists()) {
						file = new File(dir, "frame_"
								+ String.format(Locale.US, "%05d", 0) + ".jpg");
					}

					try {
						FileOutputStream out = new FileOutputStream(file);
						try {
							// A missing frame_00001.jpg makes decodeFile return null. The
							// resulting exception is logged, and the finally block still closes
							// the stream.
							BitmapFactory.decodeFile(storyDir + "/frame_00001.jpg")
									.compress(Bitmap.CompressFormat.JPEG, 70, out);
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();

						} finally {
							out.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			/**
			 * Runs on the UI thread after the copy. The ImageLoader is shut down here, which is
			 * why no further frame loading can follow.
			 */
			protected void finishSaving(Boolean result) {
				super.onPostExecute(result);
				AppState.stickerItems.clear();
				if (previewBitmap != null)
					previewBitmap.recycle();

				if (imageLoader != null) {
					imageLoader.clearMemoryCache();
					imageLoader.destroy();
				}
				new VideoEncodeTask().execute();
			}

		}

		/**
		 * Writes composedFrame, or skips it when null, then advances savedFrameCount and either
		 * loads the next source or starts FirstFrameSaveTask. For 3 photos where the second fails
		 * to decode, frames 1 and 2 come from photos 0 and 2, and the count reaches 3.
		 */
		private void saveCurrentFrame() {
			if (composedFrame == null) {
				savedFrameCount++;
				if (savedFrameCount < imageCount) {
					loadNextFrame();
				} else {
					new FirstFrameSaveTask().execute();
				}
			} else {

				File dir = new File(storyDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Locale.US keeps the digits ASCII; for example, frameNumber 12 gives
				// frame_00012.jpg. The number is taken and incremented before the write is
				// attempted.
				File file = new File(dir, "frame_"
						+ String.format(Locale.US, "%05d", frameNumber)
						+ ".jpg");
				frameNumber++;
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						// JPEG quality 70; the same value is used for the frame-0 copy.
						composedFrame.compress(Bitmap.CompressFormat.JPEG, 70,
								out);
						out.flush();
					} catch (Exception e) {
						e.printStackTrace();
						savedFrameCount++;
						if (savedFrameCount >= imageCount) {
							new FirstFrameSaveTask().execute();
						} else {
							loadNextFrame();
						}
						return;
					} finally {
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					savedFrameCount++;
					if (savedFrameCount < imageCount) {
						loadNextFrame();
					} else {
						new FirstFrameSaveTask().execute();
					}
					return;
				}

				savedFrameCount++;
				if (savedFrameCount < imageCount) {
					loadNextFrame();
				} else {
					new FirstFrameSaveTask().execute();
				}
			}
		}
	}

	/**
	 * Shows a non-cancellable progress dialog, builds the encoder arguments on a background
	 * thread, then cleans up and schedules the viewer on the UI thread. encodeVideo returns true
	 * in every branch.
	 */
	class VideoEncodeTask extends AsyncTask<Void, Void, Boolean> {
		String[] args = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			return encodeVideo(params);
		}

		protected Boolean encodeVideo(Void... params) {
			BirthVideoMaker maker = new BirthVideoMaker();

			if (PreferenceManager.isAudioSelected()) {
				// The arguments follow ffmpeg's command-line form: frames enter at
				// 1/secondsPerImage fps (2 s gives "1/2.0"), and the output is 2 fps H.264. For 10
				// s total and a 30000 ms track started at 5000 ms, 25000 remaining is not less
				// than 10000, so -shortest is added to end at the video's length.
				int audioLength = Math.round(totalSeconds) * 1000;
				duration = duration - position;
				if (duration < audioLength) {

					// Remaining audio is shorter than the video, so -shortest is left out and the
					// output keeps the full length of the frames.
					args = new String[] { "ve", "-y", "-r", "1/"
							+ secondsPerImage, "-i",
							storyDir + "/frame_%5d.jpg", "-ss",
							String.valueOf(position / 1000), "-i", audioPath,
							"-map", "0:0", "-map", "1:0", "-vcodec", "libx264",
							"-acodec", "aac", "-r", "2", "-pix_fmt",
							"yuv420p", "-strict", "experimental", "-preset",
							"ultrafast", outputPath };
					maker.makeBirthVid(args);
				} else {
					args = new String[] { "ve", "-y", "-r", "1/"
							+ secondsPerImage, "-i",
							storyDir + "/frame_%5d.jpg", "-ss",
							String.valueOf(position / 1000), "-i", audioPath,
							"-map", "0:0", "-map", "1:0", "-vcodec", "libx264",
							"-acodec", "aac", "-r", "2", "-pix_fmt",
							"yuv420p", "-strict", "experimental", "-shortest",
							"-preset", "ultrafast", outputPath };
					maker.makeBirthVid(args);
				}
			} else {
				// Without selected audio, only the frame sequence is encoded, with no audio map or
				// audio codec.
				args = new String[] { "ve", "-y", "-r", "1/" + secondsPerImage,
						"-i", storyDir + "/frame_%5d.jpg", "-vcodec",
						"libx264", "-r", "2", "-pix_fmt", "yuv420p",
						"-preset", "ultrafast", outputPath };
				maker.makeBirthVid(args);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		/**
		 * Removes the frame images and the temp frames folder, and resets the story state. It then
		 * asks the media scanner to index the new MP4 so it appears to other apps, and opens the
		 * viewer after 2000 ms.
		 */
		protected void handleResult(Boolean result) {
			super.onPostExecute(result);
			deleteFrameImages(storyDir);
			deleteTempFolder();

			PreferenceManager.setStoryState(0);

			MediaScannerConnection.scanFile(context, new String[] { outputPath },
					new String[] { "mp4" }, null);

			handler.postDelayed(startVideoRunnable, 2000);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(VideoMakerActivity.this.context,
					R.style.AppDialogTheme);
			progressDialog.setMessage("Creating Anniversary Video ");
			progressDialog
					.getWindow()
					.setBackgroundDrawableResource(
							android.R.drawable.dialog_holo_light_frame);
			progressDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	Handler handler = new Handler();
	/**
	 * Dismisses the export dialog and opens VideoViewActivity with the output path and the
	 * "vmaker" source marker.
	 */
	Runnable startVideoRunnable = new Runnable() {

		@Override
		public void run() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			handler.removeCallbacks(startVideoRunnable);
			Intent intent = new Intent(context, VideoViewActivity.class);
			intent.putExtra("videourl", outputPath);
			intent.putExtra("fromactivity","vmaker");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Ends the whole process right after starting the viewer. Static state such as
			// stickers and AppState does not survive.
			System.exit(0);
		}
	};

	/**
	 * Same start/stop toggle as the play button and the pager tap.
	 */
	public void mClick(View view) {
		if (previewing) {
			stopPreview();
			subMenu.setVisibility(View.GONE);
			editMenu.setVisibility(View.VISIBLE);
			minimizeButton
					.setImageResource(R.drawable.ic_preview_menuminimize);
		} else {
			startPreview();
			subMenu.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			minimizeButton
					.setImageResource(R.drawable.ic_preview_menuminimize);

		}
	}

	OnClickListener previewClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (previewing) {
				stopPreview();
				subMenu.setVisibility(View.GONE);
				editMenu.setVisibility(View.VISIBLE);
				minimizeButton
						.setImageResource(R.drawable.ic_preview_menuminimize);
			} else {
				startPreview();
				subMenu.setVisibility(View.GONE);
				editMenu.setVisibility(View.GONE);
				minimizeButton
						.setImageResource(R.drawable.ic_preview_menuminimize);

			}
		}
	};

	/**
	 * Builds one neutral edit record per selected photo, with no matrix or paths, brightness and
	 * contrast 0 and saturation 256, in the same order as AppState.selectedPhotos.
	 */
	void initEditStates() {
		AppState.stickerItems = new ArrayList<StickerItem>();
		for (int i = 0; i < AppState.selectedPhotos.size(); i++) {
			StickerItem item = new StickerItem();
			item.matrix = null;
			item.paths = null;
			item.brightness = 0;
			item.contrast = 0;
			item.saturation = 256;
			AppState.stickerItems.add(item);
		}
	}

	/**
	 * Hides the toolbar and editing controls, clears the pager's pages, and centres the sticker
	 * layer over the preview. loadFrame(0) starts the slide chain. A player still at 0 is first
	 * moved to the chosen offset; otherwise it resumes where it is.
	 */
	void startPreview() {
		toolbar.setVisibility(View.GONE);

		pager.removeAllViews();

		minimizeButton.setVisibility(View.GONE);
		playButton.setBackgroundResource(R.drawable.preview_stop);
		framesDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/"
				+ getResources().getString(R.string.app_folder_name)
				+ "/QyzxcTmp";

		stickerLayout.setLayoutParams(new LayoutParams(previewWidth,
				previewHeight, Gravity.CENTER));

		loadFrame(0);
		if (mediaPlayer != null) {
			if (mediaPlayer.getCurrentPosition() == 0)
				mediaPlayer.seekTo(position);
			mediaPlayer.start();
		}

		// Advance the seek bar every 100 ms until the preview length is reached.
		final int maxProgress = Math.round(totalSeconds * 1000);
		int updateInterval = 100;
		// For 10 s total, maxProgress is 10000, stepCount is 100 and progressStep is 100, so the
		// bar reaches its end after 100 ticks.
		int stepCount = maxProgress / updateInterval;
		progressStep = maxProgress / stepCount;
		seekBar.setMax(maxProgress);
		progress = 0;
		seekBar.setProgress(0);
		previewing = true;

		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Timer runs on its own thread, and Android views may only be changed on the UI
				// thread, hence runOnUiThread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress += progressStep;
						seekBar.setProgress(progress);
						// The timer is cancelled only when progress lands exactly on maxProgress.
						if (progress == maxProgress) {
							seekBar.setProgress(seekBar.getMax());
							if (timer != null)
								timer.cancel();
						}

					}
				});
			}
		}, 100, 100);
	}

	/**
	 * Restores the editing UI and sets animIndex to -1 so animation callbacks stop chaining. It
	 * pauses the music and moves it back to the chosen offset, cancels the timer, and rebuilds the
	 * pager that startPreview emptied.
	 */
	void stopPreview() {
		toolbar.setVisibility(View.VISIBLE);
		stickerLayout.setLayoutParams(new LayoutParams(previewWidth,
				previewHeight, Gravity.CENTER_HORIZONTAL));
		if (!PreferenceManager.getOrientation().equals("landscape"))
			minimizeButton.setVisibility(View.VISIBLE);
		subMenu.setVisibility(View.GONE);
		editMenu.setVisibility(View.VISIBLE);
		previewing = false;
		seekBar.setProgress(seekBar.getMax());
		previewLayout.setVisibility(View.GONE);
		playButton.setBackgroundResource(R.drawable.preview_play);
		animIndex = -1;

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(position);
		}
		if (timer != null)
			timer.cancel();

		seekBar.setProgress(0);
		pager.setAdapter(new PreviewPagerAdapter(VideoMakerActivity.this,
				imageLoader));
		
		if (previewBitmap != null)
			previewBitmap.recycle();
	}

	/**
	 * The Runnable runs at once on the caller's thread. An index past the last photo sets
	 * previewBitmap to null, which makes the next showPreviewFrame end the slideshow.
	 */
	void loadFrame(final int index) {
		new Runnable() {
			@Override
			public void run() {
				if (index >= AppState.selectedPhotos.size()) {
					previewBitmap = null;
					return;
				}
				String url = "file://" + framesDir + "/" + index + ".jpg";
				imageLoader.loadImage(url, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String s, View view) {

					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						loadPreviewFrame(bitmap, index);
					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
						loadPreviewFrame(null, index);
					}

					@Override
					public void onLoadingCancelled(String s, View view) {
						loadPreviewFrame(null, index);
					}
				});
			}
		}.run();
	}

	/**
	 * The label casts totalSeconds to long before multiplying, so 7.5 s shows "00:07", while the
	 * seek bar max is rounded from 7500 ms.
	 */
	public void setPreviewDuration(float duration, float total, int size) {
		secondsPerImage = duration;
		totalSeconds = total;
		seekTimeText.setText(formatTime((long) totalSeconds * 1000));

		seekBar.setMax(Math.round(totalSeconds * 1000));
	}

	/**
	 * Decodes and filters one slide into previewBitmap. Only index 0 also loads the theme overlay
	 * and shows the slide directly. Later slides are just stored here and displayed by
	 * animateFrame's end callback.
	 */
	void loadPreviewFrame(Bitmap bit, int index) {

		String url = "file://" + framesDir + "/" + index + ".jpg";
		Bitmap bitmap = bit;
		if (bitmap == null) {
			final BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(url.replace("file://", ""), op);
			op.inSampleSize = calculateInSampleSize(op, previewWidth,
					previewHeight);
			op.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(url.replace("file://", ""), op);
		}

		previewBitmap = bitmap;

		if (AppState.selectedPosition != -1) {
			ImageFilter filter = new ImageFilter(
					VideoMakerActivity.this, bitmap);
			previewBitmap = filter.apply(
					AppState.selectedPosition,false);
		}

		if (index == 0) {
			if (AppState.themeFilePath != null) {
				final BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(
						AppState.themeFilePath.replace("file://", ""), op);
				op.inSampleSize = calculateInSampleSize(op, previewWidth,
						previewHeight);
				op.inJustDecodeBounds = false;
				Bitmap backgroundBitmap = BitmapFactory.decodeFile(
						AppState.themeFilePath.replace("file://", ""), op);

				if (AppState.selectedPosition != -1) {
					ImageFilter filter = new ImageFilter(
							VideoMakerActivity.this, backgroundBitmap);
					Bitmap outputBit = filter.apply(
							AppState.selectedPosition,false);
					backgroundBitmap = Bitmap.createScaledBitmap(outputBit,
							previewWidth, previewHeight, false);
				} else
					backgroundBitmap = Bitmap.createScaledBitmap(
							backgroundBitmap, previewWidth, previewHeight, false);

				themeImage.setImageBitmap(backgroundBitmap);
			} else
				themeImage.setImageBitmap(null);

			showPreviewFrame(0);
		}

	}

	/**
	 * A null bitmap means the slides have run out or failed to decode. The preview is then
	 * stopped, and the sub-menu is shown again if one was open.
	 */
	void showPreviewFrame(int index) {
		if (previewBitmap == null) {
			previewLayout.setVisibility(View.GONE);
			stopPreview();
			if (menuState == 1)
				subMenu.setVisibility(View.VISIBLE);
			else
				editMenu.setVisibility(View.VISIBLE);
		} else {
			previewLayout.setVisibility(View.VISIBLE);
			previewImage.setImageBitmap(previewBitmap);
			animateFrame(previewImage, index, true);
		}
	}

	int progressStep;

	/**
	 * Shows a slide at once and starts a 1 ms fade-out after secondsPerImage*1000 ms; for example,
	 * 2 s per image keeps each slide up for about 2000 ms. The start callback preloads the next
	 * slide, and the end callback shows it, forming the slideshow loop.
	 */
	private void animateFrame(ImageView view, int index, final boolean showNext) {
		int duration = (int) (secondsPerImage * 1000);
		int startingTime = 0;
		final int frameNumber = index;
		animIndex = frameNumber;
		Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		fadeInAnimation.setDuration(0);
		Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimation.setStartOffset(duration + startingTime);
		fadeOutAnimation.setDuration(1);

		AnimationSet fadeInOutAnimationSet = new AnimationSet(false);
		fadeInOutAnimationSet.addAnimation(fadeInAnimation);
		fadeInOutAnimationSet.addAnimation(fadeOutAnimation);
		fadeInOutAnimationSet.setRepeatCount(1);
		view.setAnimation(fadeInOutAnimationSet);
		fadeInOutAnimationSet.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (animIndex != -1)
					loadFrame(frameNumber + 1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animIndex != -1)
					showPreviewFrame(frameNumber + 1);
			}
		});
	}

	/**
	 * Needs storyDir from the save dialog; a name "Trip" gives "<storyDir>/Trip.mp4". The player
	 * is released before export. This dialog closes as soon as the asynchronous export is started,
	 * and VideoEncodeTask later shows its own.
	 */
	private void createVideo(String name) {
		progressDialog = new ProgressDialog(VideoMakerActivity.this.context,
				R.style.AppDialogTheme);
		progressDialog.setMessage("Creating Anniversary Video ");
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.drawable.dialog_holo_light_frame);
		progressDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		progressDialog.setCancelable(false);
		progressDialog.show();

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		outputPath = storyDir;
		final File storyDirFile = new File(outputPath);
		if (!storyDirFile.exists())
			storyDirFile.mkdirs();
		outputPath = storyDirFile.getAbsolutePath() + "/" + name
				+ ".mp4";

		new FrameExporter().loadNextFrame();

		progressDialog.dismiss();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 99 and 98 rebuild the pager (99 also restores the page), 97 applies the chosen audio,
		// and 96 adds a sticker.
		if (requestCode == 99) {
			if (pager != null) {
				pager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
				pager.setCurrentItem(data.getIntExtra("position", 0));
			}
		} else if (requestCode == 98) {
			if (pager != null) {
				pager.setAdapter(new PreviewPagerAdapter(this, imageLoader));
			}
		} else if (requestCode == 97) {
			if (resultCode == RESULT_OK) {
				setAudio(data.getStringExtra("audiopath"),
						data.getStringExtra("audioname"));
			}
		} else if (requestCode == 96) {
			if (resultCode == RESULT_OK) {

				android.content.res.AssetManager assetManager = getAssets();
				InputStream inputStream;
				String filePath = data.getStringExtra("sticker");
				filePath = filePath.replace("assets://", "");
				try {
					inputStream = assetManager.open(filePath);
					Bitmap image = BitmapFactory.decodeStream(inputStream);
					inputStream.close();

					LayoutInflater inflater = LayoutInflater
							.from(VideoMakerActivity.this);
					FrameLayout sticLayout = (FrameLayout) inflater
							.inflate(R.layout.raw_image_sticker, stickerLayout);

					SingleFingerView sfv = (SingleFingerView) sticLayout
							.getChildAt(sticLayout.getChildCount() - 1);
					// The tag is the sticker's index in stickers, taken before it is added.
					sfv.setTag("" + stickers.size());
					sfv.setViewTag("" + stickers.size());
					stickers.add(new StickerHolder(sfv, stickers
							.size()));
					sfv.setDrawable(new BitmapDrawable(image));

					// Only the newly added sticker keeps its on-screen controls.
					for (int i = 0; i < stickers.size(); i++) {
						SingleFingerView sticker = stickers.get(i).stickerView;
						sticker.hideControls();
					}
					sfv.showControls();

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Removes the temp frames folder and everything inside it.
	 */
	private void deleteTempFolder() {
		String tempDir = Environment.getExternalStorageDirectory().getPath()
				+ "/" + getResources().getString(R.string.app_folder_name)
				+ "/QyzxcTmp";
		deleteRecursive(new File(tempDir));
	}

	/**
	 * Deletes depth first, children before their folder. The first child that cannot be deleted
	 * ends the walk and returns false, leaving the remaining entries.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean result = false;
		if (fileOrDirectory.isDirectory())
			for (String child : fileOrDirectory.list()) {
				boolean val = deleteRecursive(new File(fileOrDirectory, child));
				if (!val) {
					return result;
				}
			}
		result = fileOrDirectory.delete();
		return result;
	}

	/**
	 * Deletes every top-level file ending in .jpg or .png, which covers the frame_NNNNN images;
	 * subfolders and the .mp4 stay.
	 */
	private void deleteFrameImages(String finalResultPath) {
		File rootFile = new File(finalResultPath);
		if (rootFile.exists()) {
			File[] files = rootFile.listFiles();
			if (files != null)
				for (File file : files) {
					if (file.getName().endsWith(".jpg")
							|| file.getName().endsWith(".png"))
						file.delete();
				}
		}
	}

	/**
	 * Back works in three steps: it stops a running preview, otherwise closes an open sub-menu,
	 * otherwise clears the theme, deletes the temp frames and returns to SelectImageActivity.
	 */
	@Override
	public void onBackPressed() {
		if (previewing) {
			stopPreview();
			subMenu.setVisibility(View.GONE);
			subMenu.removeAllViews();
			editMenu.setVisibility(View.VISIBLE);
			if (PreferenceManager.getOrientation().equals("landscape")) {
				minimizeButton.setVisibility(View.GONE);
			}
			minimizeButton
					.setImageResource(R.drawable.ic_preview_menuminimize);

		} else {
			if (menuState == 1) {
				hideSubMenu();
				if (PreferenceManager.getOrientation().equals("landscape"))
					minimizeButton.setVisibility(View.GONE);
				minimizeButton
						.setImageResource(R.drawable.ic_preview_menuminimize);
				menuState = 0;
				if (musicPanel != null) {
					// Dropping the panel keeps setAudio's prepared listener from updating a view
					// that is no longer shown.
					musicPanel = null;
				}
			} else {
				AppState.themeFilePath = null;
				deleteTempFolder();
				Intent intent = new Intent(VideoMakerActivity.this,
						SelectImageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		}
	}
}
