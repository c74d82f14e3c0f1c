/*
 * Edits a list of selected photos one at a time: touch gestures pan, pinch-zoom and rotate the
 * photo through a Matrix, a color filter applies brightness, contrast and saturation, a drawing
 * layer holds freehand paths, and movable text views sit above it. Per-photo settings live in
 * AppState.stickerItems, whose indexes match AppState.selectedPhotos; editState is a working copy
 * filled by loadEditState and written back by saveEditState when the user moves between photos.
 * The draw, adjustment and text panels open inside inflateView, and onBackPressed closes whichever
 * one is open and applies its result, or finishes with the current position. When viewSaveMode is
 * not 0, the done and navigation actions first render the canvas to a bitmap, write it as a JPEG
 * after a short delay, and then let pendingAction pick the next step.
 */
package daily.tools.anniversaryvideo.maker.images.editpack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;
import daily.tools.anniversaryvideo.maker.tovideo.view.SizedFrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.AdListener;
import unnamed.AdRequest;
import unnamed.AdjustmentPanel;
import unnamed.AppState;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.DrawPanel;
import unnamed.DrawPath;
import unnamed.DrawingView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.InterstitialAd;
import unnamed.MovableTextView;
import unnamed.StickerItem;
import unnamed.TextPanel;
import unnamed.TextState;
import unnamed.TextViewCallback;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Serves as the touch listener for the photo view and as the callback target for the movable text
 * views.
 */
@SuppressLint({ "NewApi" })
public class PhotoEditorActivity extends AppCompatActivity implements View.OnTouchListener, TextViewCallback {

	LinearLayout bottomView;
	LinearLayout editMenu;
	LinearLayout inflateView;
	RelativeLayout titleBar;
	
	// Non-null only while the adjustment panel is showing. onBackPressed checks drawPanel, then
	// this field, then textPanel to decide which panel to close.
	AdjustmentPanel adjustmentPanel = null;
	private float startRotation = 0f;
	DrawPanel drawPanel = null;
	// Used by captureCanvas to post the delayed SaveBitmapRunnable on the UI thread.
	Handler handler = new Handler();
	// Holds both pointers' coordinates from the second-finger down event and is cleared on any up
	// event. Rotation is computed during a move only while it is non-null.
	private float[] lastEvent = null;
	// The live matrix on photoView. Every touch event copies it into editState.matrix.
	private Matrix imageMatrix = new Matrix();
	ArrayList<Matrix> matrixHistory = new ArrayList<Matrix>();
	// Midpoint of the two fingers at pinch start, used as the pivot for scaling.
	private PointF mid = new PointF();
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	// Set to DRAG on the first finger and to ZOOM when a second finger lands far enough away. It
	// goes back to NONE on any finger lifting, which stops all movement until the next down event.
	private int mode = NONE;
	private float rotation = 0f;
	// Finger spacing at the start of a pinch. Each move scales by newDist / oldDist.
	private float oldDist = 1f;
	CustomTextView toolbarTitle;
    ImageButton backButton;
    ImageButton nextButton;
    SizedFrameLayout canvasLayout;
    ImageView photoView;
    CustomTextView photoCounterText;
    private ImageLoader imageLoader;        // handles loading the photoview's bitmap in the background
	FrameLayout textContainer;
	DrawingView drawView;

	// Working copy of the current photo's settings, replaced by a new StickerItem in
	// loadEditState. Its changes reach AppState only through saveEditState.
	StickerItem editState;
	
	ImageButton previousPhotoButton;
	ImageButton nextPhotoButton;
	// Hides the title bar and edit menu so the panel takes their place. onBackPressed shows them
	// again.
	View.OnClickListener adjustClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			openAdjustPanel();
		}
	};
	View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	View.OnClickListener drawClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			openDrawPanel();
		}
	};
	// In mode 0 the state is saved in memory and the editor closes right away. Otherwise
	// pendingAction 0 makes saveBitmapToFile save the state and close once the rendered image is
	// written.
	View.OnClickListener nextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(viewSaveMode==0){
				saveEditState(currentPosition);
				onBackPressed();
			}else{
				pendingAction=0;
				captureCanvas();
			}
		}
	};
	// When an ad is ready, the move to the next photo is deferred to onAdClosed and a fresh ad is
	// requested. Otherwise the move happens at once. pendingAction 2 means "next" after the canvas
	// is saved.
	View.OnClickListener nextPhotoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.setAdListener(new AdListener() {
				    @Override
				    public void onAdClosed() {
				        super.onAdClosed();
				        loadInterstitialAd();
				        if(viewSaveMode==0){
							showNextPhoto();
						}else{
							pendingAction=2;
							captureCanvas();
						}
				    }
				});
				interstitialAd.show();
			}else{
				if(viewSaveMode==0){
					showNextPhoto();
				}else{
					pendingAction=2;
					captureCanvas();
				}
			}
		}
	};
	// pendingAction 1 tells saveBitmapToFile to show the previous photo after writing.
	View.OnClickListener previousPhotoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(viewSaveMode==0){
				showPreviousPhoto();
			}else{
				pendingAction=1;
				captureCanvas();
			}
		}
	};
	
	// Each tap adds another placeholder text view, and it starts unselected.
	View.OnClickListener textClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			openTextPanel();
			addDefaultTextView();
		}
	};
	ImageButton textButton;
	ImageButton drawButton;
	ImageButton adjustmentButton;
	
	// Set from AppState.selectedPhotos in onCreate. It is the upper bound that showNextPhoto
	// checks.
	int photoCount ;
	int currentPosition = 0;
	
	// Snapshot of imageMatrix taken when a gesture starts. Every move rebuilds from it, so
	// per-event changes do not compound.
	private Matrix savedMatrix = new Matrix();
	// Both dimensions come from PreferenceManager.getCanvasSize in findViews, so the canvas is
	// square. They serve as the decode target and the fit size.
	int canvasWidth;
	int canvasHeight;
	
	
	MovableTextView currentTextView = null;
	private PointF start = new PointF();
    TextPanel textPanel = null;
    
    // Read from the "viewsave" intent extra. A value of 0 keeps edits in memory only, and any
    // other value renders and writes each photo before moving on.
    int viewSaveMode=0;
    // 0 means save and leave, 1 means previous photo, 2 means next photo. It is read later by
    // saveBitmapToFile, after the delayed write.
    int pendingAction=0;
	// Replaces the drawing view's paths with editState.paths. That field stays null for a photo
	// with no saved paths.
	private void applyDrawState(){
		if(drawView!=null){
			drawView.clearPaths();
			drawView.setPathArr(editState.paths);
		}
	}
	
	// Built with postConcat, so brightness is applied first, then contrast, then saturation. For
	// the defaults from initEditStates (0, 0, 256), each matrix is an identity, and the photo
	// shows unchanged.
	private void applyColorFilter(){
		ColorMatrix brightnessMatrix = getBrightnessMatrix(editState.brightness);
		// A contrast of 150 passes 1.5, and 50 passes 0.5.
		ColorMatrix contrastMatrix = getContrastMatrix(editState.contrast / 100f);	
		ColorMatrix saturationMatrix = getSaturationMatrix(editState.saturation);
		brightnessMatrix.postConcat(contrastMatrix);
		brightnessMatrix.postConcat(saturationMatrix);
		photoView.setColorFilter(new ColorMatrixColorFilter(
				brightnessMatrix));
	}
	// Rebuilds the text overlays from editState.texts after clearing the container, so views from
	// the previously shown photo do not remain. An empty fontStyle keeps the default typeface, and
	// a font that fails to load is ignored the same way. Every restored view ends unselected with
	// its border hidden.
	private void restoreTextViews(){
		
		if(textContainer!=null){
			textContainer.removeAllViews();
			if(editState.texts!=null){
				int cnt = editState.texts.size();
				for(int i=0;i<cnt;i++){
					currentTextView = null;
					MovableTextView textView = new MovableTextView(PhotoEditorActivity.this, "Some Text Here...");
					textView.setControlIcons(R.drawable.ic_photo_tview_zoom,
							R.drawable.ic_photo_tview_delete,
							R.drawable.border_textview, AppState.dpToPx(24));
					textView.setTextString(editState.texts.get(i).text);
					textView.setTextColor(editState.texts.get(i).color);
					//fontpath
					String fpath = editState.texts.get(i).fontStyle;
					if(!fpath.equals("")){
						try{

							Typeface fontTypeFace = Typeface.createFromAsset(getAssets(),
		                 		 fpath);
		                 		 textView.setFont(fontTypeFace,fpath);
						}catch(Exception ex){
							
						}
					}
					
					textView.setParamsAndRotation(editState.texts.get(i).params,editState.texts.get(i).rotation);
					textContainer.addView(textView);
					currentTextView = null;
					textView.hideBorder();
				}
			}
		}
	}
	// Configures the shared ImageLoader singleton only once per activity instance. Images are
	// cached in memory and on disk as RGB_565 and faded in over 400 ms.
	private void initImageLoader(){
		if(imageLoader == null){
			  ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			    .memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
			    .cacheInMemory(true)
			    .cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(400))
			    .build())
				.build();
			  imageLoader = ImageLoader.getInstance();
			  imageLoader.init(config);
			  
			}
	}
	

    	
	
	// The new view is not made current. currentTextView changes only through the text-view
	// callbacks.
	private void addDefaultTextView(){
		MovableTextView textView = new MovableTextView(this, "Some Text Here...");
		textView.setControlIcons(R.drawable.ic_photo_tview_zoom,
				R.drawable.ic_photo_tview_delete,
				R.drawable.border_textview, AppState.dpToPx(24));
		textContainer.addView(textView);
	}
	
	// Writes the bitmap as a JPEG at quality 70 to a "QyzxcTmp" folder under the app folder in
	// external storage, named by position (for example, 3.jpg). Whether the write succeeds, fails
	// during compress, or fails when opening the file, the same pendingAction step follows
	// afterwards.
	void saveBitmapToFile(int position, Bitmap _bmp) {

		// Save image to file

		FileOutputStream out;
		try {
			out = new FileOutputStream(new File(
					Environment.getExternalStorageDirectory()
							.getPath() + "/"+this.getResources().getString(R.string.app_folder_name)+"/QyzxcTmp",
							position + ".jpg"));

			try {
				_bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
				
				if(pendingAction==1){
					showPreviousPhoto();
				}else{
					if(pendingAction==2){
						showNextPhoto();
					}else{
						saveEditState(currentPosition);
						onBackPressed();
					}
				}
				// The finally block still closes the stream before this return runs.
				return;
			} finally {
				out.close();
			}

		} catch (Exception ex) {
			// Reached when opening or closing the file throws. The pendingAction step still runs,
			// and any exception from it is swallowed.
			try{
				ex.printStackTrace();
				
				if(pendingAction==1){
					showPreviousPhoto();
				}else{
					if(pendingAction==2){
						showNextPhoto();
					}else{
						saveEditState(currentPosition);
						onBackPressed();
					}
				}
			}catch(Exception e ){
				
			}
			return;
		}
		
		// Success path: 1 goes to the previous photo, 2 to the next, and anything else stores the
		// state and leaves through onBackPressed.
		if(pendingAction==1){
			showPreviousPhoto();
		}else{
			if(pendingAction==2){
				showNextPhoto();
			}else{
				saveEditState(currentPosition);
				onBackPressed();
			}
		}
	}
	// Euclidean distance between pointers 0 and 1. For example, (0,0) and (30,40) give 50.
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	// Returns a power of two that keeps both halved dimensions above the request. For a 4000x3000
	// image and a 1080x1080 request, the halves are 2000x1500. Both exceed 1080 at a size of 1, so
	// the size becomes 2. Then 1000 is not above 1080, so 2 is returned and the image decodes at
	// 2000x1500.
	public static int calculateInSampleSize(

    	        BitmapFactory.Options options, int reqWidth, int reqHeight) {

    	    // Raw height and width of image

    	    final int height = options.outHeight;

    	    final int width = options.outWidth;

    	    int inSampleSize = 1;

    	    if (height > reqHeight || width > reqWidth) {

    	    	final int halfHeight = height / 2;
    	    	final int halfWidth = width / 2;

    		    // Double the sample size while both halved dimensions still exceed the requested size
    		    while (halfHeight / inSampleSize > reqHeight
    		    		&& halfWidth / inSampleSize > reqWidth) {
    		        inSampleSize *= 2;
    		    }

    	    }

    	    return inSampleSize;

    	}
	
	// Added to canvasLayout before the text container, so text views draw above the strokes. The
	// drawing cache lets canvasLayout.draw capture the strokes.
	private void initDrawView(int width,int height){
		drawView = new DrawingView(PhotoEditorActivity.this, 0, width,
				height);
		drawView.setDrawingCacheEnabled(true);
		canvasLayout.addView(drawView);
		setDrawViewState(0);
	}
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	// Angle of the vector from pointer 1 to pointer 0, in degrees from atan2, so it lies between
	// -180 and 180. onTouch rotates by the difference from the angle at pinch start.
	private float calculateAngle(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}
	
	// Sized to the canvas so text positions share the photo's coordinate space.
	private void initTextContainer(int width,int height){
		textContainer = new FrameLayout(PhotoEditorActivity.this);
		textContainer.setLayoutParams(new FrameLayout.LayoutParams(
				width,
				height));
		canvasLayout.addView(textContainer);
	}

	// Copies the working state into AppState at the given index. The path list is a new list that
	// holds the same DrawPath objects. If editState.paths is null, the stored paths are left as
	// they were. Texts are rebuilt from the live views in textContainer, not from editState.texts,
	// so this must run before restoreTextViews clears the container for another photo.
	private void saveEditState(int position){

		
		AppState.stickerItems.get(position).matrix = new Matrix(editState.matrix);
		if(editState.paths!=null){
			AppState.stickerItems.get(position).paths = new ArrayList<DrawPath>();
			AppState.stickerItems.get(position).paths.addAll(editState.paths);
		}
		
		AppState.stickerItems.get(position).brightness = editState.brightness;
		AppState.stickerItems.get(position).contrast = editState.contrast;
		AppState.stickerItems.get(position).saturation = editState.saturation;
		if(textContainer!=null){
			int cnt1 = textContainer.getChildCount();
			AppState.stickerItems.get(position).texts = new ArrayList<TextState>();
			for (int i = 0; i < cnt1; i++) {
				MovableTextView t1 = (MovableTextView) textContainer
						.getChildAt(i);
				
				TextState ts = new TextState();
				ts.params = t1.getTextParams();
				ts.rotation = t1.getTextRotation();
				ts.color = t1.getTextColor();
				ts.text = t1.getTextString();
				ts.fontStyle = t1.getTextFontStyle();
				
				AppState.stickerItems.get(position).texts.add(ts);
			}
		}
	}
	// Does nothing until initDrawView has created the view. State 1 is set only while the draw
	// panel is open.
	private void setDrawViewState(int state){
		if(drawView!=null){
			drawView.setViewState(state);
		}
	}
	// Replaces interstitialAd with a new instance and starts loading it. It is called at creation
	// and again after each ad closes.
	private void loadInterstitialAd(){
		interstitialAd = new InterstitialAd(this);

	    interstitialAd.setAdUnitId(getString(R.string.inst_placement));


	    // Request for Ads
	        AdRequest adRequest = new AdRequest.Builder()
	                .build();

	    interstitialAd.loadAd(adRequest);
	}
	// Values must be stored before onBackPressed, because that call closes the open adjustment
	// panel and applyColorFilter reads them from editState.
	public void applyAdjustment(int brightness, int contrast, int saturation) {
		editState.brightness = brightness;
		editState.contrast = contrast;
		editState.saturation = saturation;
		onBackPressed();
	}
	
	// When no bitmap is given, the photo at currentPosition is decoded directly, first reading
	// bounds only to pick a sample size. A content URI is opened twice because the bounds pass
	// consumes the first stream.
	void loadPhoto(Bitmap b,String imgPath) {
		if (b == null) {
			if(AppState.selectedPhotos.get(currentPosition).isFile){
				String imagePath = AppState.selectedPhotos.get(this.currentPosition).path;
				   
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(imagePath, o);
		        o.inSampleSize = calculateInSampleSize(o,
		                canvasWidth, canvasHeight);
		        o.inJustDecodeBounds = false;
		        b = BitmapFactory.decodeFile(imagePath, o);
			}else{
				String imagePath = AppState.selectedPhotos.get(this.currentPosition).path;
				   
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        o.inJustDecodeBounds = true;
		        try {
					InputStream in = getContentResolver().openInputStream(Uri.parse(imagePath));
					BitmapFactory.decodeStream(in, null, o);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        o.inSampleSize = calculateInSampleSize(o,
		                canvasWidth, canvasHeight);
		        o.inJustDecodeBounds = false;
				try {
					InputStream in = getContentResolver().openInputStream(Uri.parse(imagePath));
					b = BitmapFactory.decodeStream(in, null, o);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		photoView.setImageBitmap(b);
		// A missing matrix gets a center-crop fit. For a 1080 canvas and a 2000x1500 image, the
		// scale is max(0.54, 0.72) = 0.72, giving 1440x1080. moveX = 540 - 720 = -180 and moveY =
		// 0, so the sides are trimmed equally.
		if (editState.matrix == null) {	      
	        int imageWidth = photoView.getDrawable().getIntrinsicWidth();
	        int imageHeight = photoView.getDrawable().getIntrinsicHeight();
	        
	        float scale = (float) canvasWidth
					/ (float) imageWidth;
			float heightScale = (float) canvasHeight
					/ (float) imageHeight;
			// use the larger scale so the image fills the canvas
			if (!(scale >= heightScale)) {
				scale = heightScale;
			}
			int moveX = (int) (canvasWidth / 2 - (imageWidth * scale) / 2);
			int moveY = (int) (canvasHeight / 2 - (imageHeight * scale) / 2);
			
			Matrix mapMatrix = new Matrix();
			mapMatrix.postScale(scale, scale);
			mapMatrix.postTranslate(moveX, moveY);
			editState.matrix = new Matrix(mapMatrix);

			imageMatrix = new Matrix(editState.matrix);
			photoView.setImageMatrix(imageMatrix);
		}else{
			// A stored matrix is reused, so an earlier pan, zoom or rotation comes back unchanged.
			imageMatrix = new Matrix(editState.matrix);
			photoView.setImageMatrix(imageMatrix);
		}

		
	}
	
	// Sets a filter without touching editState. The next applyColorFilter replaces it with one
	// built from the stored values.
	public void setColorMatrix(ColorMatrix colorMatrix) {
		photoView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}
	
	public void setTextFont(Typeface typeFace,String fPath) {
		if(currentTextView!=null)
		currentTextView.setFont(typeFace,fPath);
	}

	@Override
	public void onLayoutParamsChanged(FrameLayout.LayoutParams _prms) {
		if (currentTextView != null) {
			currentTextView.setLayoutParamsExistView(_prms);
		}
	}



	@Override
	public void onTextViewSelected(MovableTextView tView) {
		currentTextView = tView;
	}
	
	
	// Loads the image asynchronously. On cancel or failure, loadPhoto(null, ...) decodes from
	// AppState.selectedPhotos at currentPosition rather than from this path.
	void loadPhotoFromPath(final String path){
		imageLoader.loadImage(path, new ImageLoadingListener() {
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				loadPhoto(null,path);
			}
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loadPhoto(loadedImage,path);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				loadPhoto(null,path);
			}
		});
	}
	
	// A null list leaves the stored paths untouched. onBackPressed then closes the draw panel and
	// applyDrawState pushes these paths to the view.
	public void setDrawPaths(ArrayList<DrawPath> paths) {
		if(paths!=null){
			editState.paths = new ArrayList<DrawPath>();
			editState.paths.addAll(paths);
		}
		onBackPressed();
	}

	// The texture resource is decoded on every call. A true value attaches it as a repeating
	// shader, and false removes the shader.
	public void setTextStyle(boolean value, boolean isBold) {
		if (currentTextView != null) {
			currentTextView.setTextStyle(value, isBold);
			Bitmap textureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.texture3);
			if(value){
				BitmapShader texturingShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT,
				            Shader.TileMode.REPEAT);
				currentTextView.setTextShader(texturingShader);
			}else{
				currentTextView.clearTextShader();
			}
			currentTextView.setTextured(value);
		}
	}

	// The argument is ignored. It returns true when the current text size is below 24.
	@Override
	public boolean isBelowMinTextSize(boolean value) {
		
		return (currentTextView.getTextSize() >= 24) ? false
				: true;

	}
	// Removes the selected view. If the text panel is open, it also closes the panel and shows the
	// edit menu again.
	@Override
	public void onTextViewDeleted() {

		if (currentTextView != null) {
			textContainer.removeView(currentTextView);
			currentTextView = null;
			if (textPanel != null) {
				editMenu.setVisibility(View.VISIBLE);
				closeTextPanel();

			}
		}

	}

	// Request code 12 is the one onActivityResult matches, and the current text is passed as
	// "stringtext".
	@Override
	public void onTextViewEdit() {
		Intent mIntent = new Intent(PhotoEditorActivity.this,
				 TEditTextActivity.class);
		String text = "";
		if (currentTextView != null) {
			text = currentTextView.getTextString();
		}
		mIntent.putExtra("stringtext", text);
		startActivityForResult(mIntent,
				12);
	}

	@Override
	public void onTextViewReleased() {

	}
	
	void loadCurrentPhoto(){
		String path = AppState.selectedPhotos.get(this.currentPosition).path;
		if(AppState.selectedPhotos.get(this.currentPosition).isFile){
			path = "file://"+path;
		}
		
		loadPhotoFromPath(path);
	}
	
	void updatePhotoCounter(){		
		photoCounterText.setText(""+(currentPosition+1)+" of "+photoCount);
	}

	InterstitialAd interstitialAd;
	void captureCanvas(){
		Bitmap bitmap = Bitmap.createBitmap( canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvasLayout.draw(canvas);
		handler.postDelayed(new SaveBitmapRunnable(bitmap), 100);
		
	}
	
	// The edited text and style come from static fields on TEditTextActivity. If the result is
	// empty, onBackPressed runs, and with the text panel open it removes the now-empty view.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK
				&& requestCode == 12) {
			if (currentTextView != null) {

				currentTextView.applyEditResult(
						TEditTextActivity.resultText
								.toString(),
						TEditTextActivity.resultStyle
								.toString());
				if (currentTextView.getTextString().equals("")) {
					onBackPressed();
				}
			}
		}
	}
	
	// Only one panel is handled per press, in the order draw, adjustment, text. Leaving the screen
	// does not call saveEditState, so callers that must keep edits, such as the done button in
	// mode 0, call it first. The result carries currentPosition under "position".
	@Override
	public void onBackPressed() {
		if (drawPanel != null) {
			titleBar.setVisibility(View.VISIBLE);
			closeDrawPanel();
			editMenu.setVisibility(View.VISIBLE);
			applyDrawState();
		} else if (adjustmentPanel != null) {
			titleBar.setVisibility(View.VISIBLE);
			closeAdjustPanel();
			editMenu.setVisibility(View.VISIBLE);
			applyColorFilter();
		} else if (textPanel != null) {
			// An emptied text view is dropped. Any other selected view is deselected and its
			// border hidden.
			titleBar.setVisibility(View.VISIBLE);
			//delete empty textView
			if (currentTextView != null) {
				if (currentTextView.getTextString().equals("")) {
					textContainer.removeView(currentTextView);
					currentTextView = null;
				} else {
					currentTextView.hideBorder();
					currentTextView = null;
				}
			}
			closeTextPanel();
			editMenu.setVisibility(View.VISIBLE);
		} else {
			Intent intent = new Intent();
			intent.putExtra("position", currentPosition);
			setResult(RESULT_OK,intent);
			finish();
		}
	}

	
	// findViews must come first. It sets the canvas size used when decoding and creates drawView
	// and textContainer, which the apply and restore steps need.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_editor);

		if(this.getIntent().getExtras()!=null){
			currentPosition = this.getIntent().getIntExtra("position", 0);
			viewSaveMode = this.getIntent().getIntExtra("viewsave", 0);
		}
		
		initImageLoader();
		findViews();
		
		loadInterstitialAd();
		
		photoCount = AppState.selectedPhotos.size();
		
		// Creates the per-photo states when none exist yet, so the block below can load them
		// whenever photos are selected.
		if(AppState.stickerItems.size()<=0){
			initEditStates();
		}
		if(AppState.stickerItems.size()>0){
			loadEditState(currentPosition);
			loadCurrentPhoto();
			applyDrawState();
			applyColorFilter();
			restoreTextViews(); 
		   
			
		}
		updatePhotoCounter();
	}

	// Recreates default states if the shared list was cleared or never set while the activity was
	// away.
	@Override
	protected void onResume() {
		super.onResume();
		if(AppState.stickerItems==null || AppState.stickerItems.size()<=0){
			initEditStates();	
		}
	}
    
	
	// Text taps are ignored while the draw or adjustment panel is open. The tapped view's
	// grandparent is taken as the text view. It becomes current with its border shown, the other
	// views' borders are hidden in place, and the text panel opens if it is not already open.
	@Override
	public void onTapListener(View v) {
		
		if(drawPanel==null&&adjustmentPanel==null){
			final MovableTextView tmpTxt = (MovableTextView) v.getParent().getParent();
			if (tmpTxt != currentTextView) {
				currentTextView = tmpTxt;
				currentTextView.showBorder(R.drawable.border_textview);

				new Runnable() {
					public void run() {
						final int N = PhotoEditorActivity.this.textContainer.getChildCount();
						for (int i = 0; i < N; ++i) {
							final MovableTextView textView = (MovableTextView) textContainer.getChildAt(i);
							if (textView != PhotoEditorActivity.this.currentTextView) {
								textView.hideBorder();
							}
						}
					}
				}.run();
			}
			if (textPanel == null) {

				editMenu.setVisibility(View.GONE);
				openTextPanel();
			}
		}
	}

	// Every event, including lifting a finger, reapplies imageMatrix to the view and stores a copy
	// in editState.matrix, so the latest gesture survives navigation.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(imageMatrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                lastEvent = null;
                break;
            // A pinch starts only if the fingers are more than 10 px apart. Closer fingers keep
            // mode DRAG, but the rotation start is still recorded.
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(imageMatrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                startRotation = calculateAngle(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                lastEvent = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        imageMatrix.set(savedMatrix);
                        // Scaling is relative to the pinch start. For example, fingers moving from
                        // 100 px to 150 px apart give 1.5 about mid, applied to savedMatrix.
                        float scale = newDist / oldDist;
                        imageMatrix.postScale(scale, scale, mid.x, mid.y);
                    }
                    if (lastEvent != null && event.getPointerCount() == 2) {
                        rotation = calculateAngle(event);
                        float rotation_angle = rotation - startRotation;
                        float[] values = new float[9];
                        imageMatrix.getValues(values);
                        
                        float trans_x = values[2];
                        float trans_y = values[5];
                        float scale_x = values[Matrix.MSCALE_X];
                        // The pivot is the matrix translation plus half the view size times the x
                        // scale, and it is rotated by the angle change since the pinch began.
                        imageMatrix.postRotate(rotation_angle,
                        		trans_x + view.getWidth() / 2
										* scale_x, trans_y
								+ (view.getHeight() / 2)
										* scale_x);
                        // A two-finger step ends here. Every other move falls through to below,
                        // where only a one-finger drag pans.
                        break;
                    }
                }
                // otherwise translate from the saved matrix, while one finger drags
                if (mode != DRAG)
                    break;
                // Pans by the finger's total offset from the down point, starting again from the
                // saved matrix.
                imageMatrix.set(savedMatrix);
                imageMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                
                break;
        }

        view.setImageMatrix(imageMatrix);
        
        editState.matrix = new Matrix(imageMatrix);
        
        
		return true;
	}

	
	//Photo Navigation
	
	void showPreviousPhoto(){
		// The index moves first and is checked second. At the first photo it drops to -1 and is
		// reset to 0. Otherwise the old index (currentPosition + 1) is saved before the new one is
		// loaded, and restoreTextViews runs last because saving reads the old text views.
		currentPosition--;
		if (currentPosition >= 0) {
			saveEditState(currentPosition + 1);
			loadEditState(currentPosition);

			String mediaPath = AppState.selectedPhotos.get(currentPosition).path;
			if (AppState.selectedPhotos.get(currentPosition).isFile) {
				mediaPath = "file://" + mediaPath;
			}

			loadPhotoFromPath(mediaPath);
			updatePhotoCounter();
			applyDrawState();
			applyColorFilter();
			restoreTextViews();
			
		} else {

			currentPosition = 0;
		}
	}
	
	void showNextPhoto(){
		// With photoCount 3, stepping from index 2 gives 3, which fails the check and is reset to
		// 2, so nothing is saved or reloaded.
		currentPosition++;
		if (currentPosition < photoCount) {
			saveEditState(currentPosition - 1);
			loadEditState(currentPosition);

			String mediaPath = AppState.selectedPhotos.get(currentPosition).path;
			if (AppState.selectedPhotos.get(currentPosition).isFile) {
				mediaPath = "file://" + mediaPath;
			}

			loadPhotoFromPath(mediaPath);
			updatePhotoCounter();
			applyDrawState();
			applyColorFilter();
			restoreTextViews();
		} else {

			currentPosition = photoCount - 1;
		}
	}
	
	// Snapshots the live text views into editState.texts and then runs onBackPressed, after the ad
	// closes if one was ready.
	public void confirmAndSave(){
		if (interstitialAd.isLoaded()) {
			interstitialAd.setAdListener(new AdListener() {
			    @Override
			    public void onAdClosed() {
			        super.onAdClosed();
			        loadInterstitialAd();
			        if (textContainer != null) {
						int cnt = textContainer.getChildCount();
						editState.texts = new ArrayList<TextState>();
						for (int i = 0; i < cnt; i++) {
							MovableTextView t = (MovableTextView) textContainer
									.getChildAt(i);
							TextState ts = new TextState();
							ts.params = t.getTextParams();
							ts.rotation = t.getTextRotation();
							ts.color = t.getTextColor();
							ts.text = t.getTextString();
							ts.fontStyle = t.getTextFontStyle();

							editState.texts.add(ts);
						}
					}
					onBackPressed();
			    }
			});
			interstitialAd.show();
		}else{
			if (textContainer != null) {
				int cnt = textContainer.getChildCount();
				editState.texts = new ArrayList<TextState>();
				for (int i = 0; i < cnt; i++) {
					MovableTextView t = (MovableTextView) textContainer
							.getChildAt(i);
					TextState ts = new TextState();
					ts.params = t.getTextParams();
					ts.rotation = t.getTextRotation();
					ts.color = t.getTextColor();
					ts.text = t.getTextString();
					ts.fontStyle = t.getTextFontStyle();

					editState.texts.add(ts);
				}
			}
			onBackPressed();
		}
	}
	
	// Gives DrawPanel the drawing view and the current index, and switches the view to state 1
	// while the panel is open.
	void openDrawPanel() {
		setDrawViewState(1);
		drawPanel = new DrawPanel(PhotoEditorActivity.this,
				drawView, currentPosition);
		inflateView.addView(drawPanel.getPanelView());
		inflateView.setVisibility(View.VISIBLE);
	}

	void closeDrawPanel() {
		setDrawViewState(0);
		inflateView.removeAllViews();
		drawPanel = null;
	}

	// Seeds the panel with the current photo's values.
	void openAdjustPanel() {
		adjustmentPanel = new AdjustmentPanel(PhotoEditorActivity.this);
		adjustmentPanel.setValues(editState.brightness, editState.contrast, editState.saturation);
		inflateView.addView(adjustmentPanel.getPanelView());
		inflateView.setVisibility(View.VISIBLE);
	}

	void closeAdjustPanel() {
		inflateView.removeAllViews();
		adjustmentPanel = null;
	}
	void openTextPanel() {
		textPanel = new TextPanel(PhotoEditorActivity.this);
		inflateView.addView(textPanel.getPanelView());
		inflateView.setVisibility(View.VISIBLE);
	}
	void closeTextPanel() {
		inflateView.removeAllViews();
		textPanel = null;
	}
	
	// Creates one item per entry in AppState.selectedPhotos, so the two lists share indexes.
	void initEditStates(){
		// A null matrix makes loadPhoto compute a fit. Brightness 0 and contrast 0 change nothing,
		// and saturation 256 maps to 1.0, which is also unchanged.
		AppState.stickerItems = new ArrayList<StickerItem>();
		int _cnt = AppState.selectedPhotos.size();
		for(int i=0;i<_cnt;i++){
			StickerItem sItem = new StickerItem();
			sItem.matrix = null;
			sItem.paths = null;
			sItem.brightness = 0;
			sItem.contrast = 0;
			sItem.saturation = 256;
			AppState.stickerItems.add(sItem);
		}
	}
	
	// Copies the matrix and both lists, so changes to editState stay out of AppState until
	// saveEditState. The list elements themselves are shared. A null matrix or null lists stay
	// null.
	void loadEditState(int position){
		editState = new StickerItem();
		editState.matrix = AppState.stickerItems.get(position).matrix == null ? null : new Matrix(AppState.stickerItems.get(position).matrix);
		
		editState.brightness = AppState.stickerItems.get(position).brightness;
		editState.contrast = AppState.stickerItems.get(position).contrast;
		editState.saturation = AppState.stickerItems.get(position).saturation;
		if(AppState.stickerItems.get(position).paths!=null){
			editState.paths = new ArrayList<DrawPath>();
			editState.paths.addAll(AppState.stickerItems.get(position).paths);
		}
		
		if(AppState.stickerItems.get(position).texts!=null){
			editState.texts = new ArrayList<TextState>();
			editState.texts.addAll(AppState.stickerItems.get(position).texts);
		}
		
	}
	
	// Holds the captured bitmap. run writes it under currentPosition as it stands when the
	// runnable executes, which is before any pending navigation.
	class SaveBitmapRunnable implements Runnable {
		Bitmap bitmap;
		
		SaveBitmapRunnable(Bitmap bmp) {
			bitmap = bmp;
		}

		@Override
		public void run() {
			handler.removeCallbacks(this);
			saveBitmapToFile(currentPosition, bitmap);
		}
	}
	
	// Adds the value to the red, green and blue offsets on the 0 to 255 scale and leaves alpha
	// alone. For example, 30 raises each channel by 30.
	public static ColorMatrix getBrightnessMatrix(int brightness) {
	    float[] array = {
	            1, 0, 0, 0, brightness * 1,
	            0, 1, 0, 0, brightness * 1,
	            0, 0, 1, 0, brightness * 1,
	            0, 0, 0, 1, 0
	    };
	    return new ColorMatrix(array);
	}
	// Scales channels about 127.5. For a contrast of 0.5, the scale is 1.5 and the offset is
	// (-0.75 + 0.5) * 255 = -63.75, so 127.5 stays at 127.5 and 200 becomes 236.25.
	public static ColorMatrix getContrastMatrix(float contrast) {
	    final float scale = contrast + 1.f;
	    final float offset = (-0.5f * scale + 0.5f) * 255.f;
	    float[] array = {
	            scale, 0, 0, 0, offset,
	            0, scale, 0, 0, offset,
	            0, 0, scale, 0, offset,
	            0, 0, 0, 1, 0
	    };
	    return new ColorMatrix(array);
	}
	// Divides by 256, so 256 leaves colors unchanged, 0 gives grayscale and 512 doubles
	// saturation.
	public static ColorMatrix getSaturationMatrix(int saturation) {
	    ColorMatrix saturationMatrix = new ColorMatrix();
	    saturationMatrix.setSaturation(saturation/256f);
	    return saturationMatrix;
	}

	public void setTextColor(int color) {
		if (currentTextView != null) {
			currentTextView.setTextColor(color);
		}

	}
	// The canvas size is read before the drawing view and text container are built at that size.
	// The grid rectangle reaches 32 px past the canvas on each side, starting at -32 because these
	// params have no margins.
	private void findViews() {
		titleBar = (RelativeLayout)findViewById(R.id.ll_title_bar);
		toolbarTitle = (CustomTextView)findViewById(R.id.toolbar_title);
		setTitle();
		backButton = (ImageButton)findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backClickListener);
		nextButton = (ImageButton)findViewById(R.id.ivBtnNext);
		nextButton.setOnClickListener(nextClickListener);
		nextButton.setImageResource(R.drawable.ic_done);
		canvasLayout = (SizedFrameLayout)findViewById(R.id.fl_view);
		IGridLines grids = (IGridLines)findViewById(R.id.gridlines);
		photoView = (ImageView)findViewById(R.id.iv_matrix);
		photoView.setOnTouchListener(this);
		previousPhotoButton = (ImageButton)findViewById(R.id.ivbtn_previous_photo);
		previousPhotoButton.setOnClickListener(previousPhotoClickListener);
		nextPhotoButton = (ImageButton)findViewById(R.id.ivbtn_next_photo);
		nextPhotoButton.setOnClickListener(nextPhotoClickListener);
		photoCounterText = (CustomTextView)findViewById(R.id.tv_no_photos);
		canvasWidth = PreferenceManager.getCanvasSize();
		canvasHeight = PreferenceManager.getCanvasSize();
		FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
				canvasWidth, canvasHeight, Gravity.CENTER);
		canvasLayout.setLayoutParams(parms);
		grids.setLayoutParams(parms);
		grids.setGridRect(new RectF(parms.leftMargin-32, parms.topMargin-32, parms.width+32, parms.height+32));
		
		initDrawView(parms.width, parms.height);
		initTextContainer(parms.width,parms.height);
		
		bottomView = (LinearLayout)findViewById(R.id.ll_bottom_view);
		editMenu = (LinearLayout)findViewById(R.id.ll_edit_menu);
		inflateView = (LinearLayout)findViewById(R.id.ll_inflate_view);
        textButton = (ImageButton)findViewById(R.id.ivbtn_text);
        textButton.setOnClickListener(textClickListener);
        drawButton = (ImageButton)findViewById(R.id.ivbtn_draw);
        drawButton.setOnClickListener(drawClickListener);
        adjustmentButton = (ImageButton)findViewById(R.id.ivbtn_adjustment);
        adjustmentButton.setOnClickListener(adjustClickListener);
	}
	// Has no parameters, so it is separate from the activity's setTitle overloads. findViews calls
	// it to label the toolbar.
	public void setTitle() {
		toolbarTitle.setText("Edit Photo");
	}
}
