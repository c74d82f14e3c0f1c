/*
 * Lists gift themes in a pager and downloads a chosen theme into a folder on external storage.
 * When the network is up, onCreate shows a blocking dialog while ThemeListTask asks a SOAP service
 * for theme names and adds them to the static themeNames list. The pager is built when that task
 * ends, whether it worked or not, or at once when offline. downloadTheme starts ThemeDownloadTask,
 * which runs two passes in a row through the shared downloadStep: first for the given name, then
 * for that name with "thumb_" removed. After both passes succeed it broadcasts "refreshadapter"
 * with the page position.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AppState;
import unnamed.Decryptor;
import unnamed.ThemePagerAdapter;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.IoUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GiftThemeListActivity extends AppCompatActivity {


	ThemePagerAdapter pagerAdapter;
	ViewPager viewPager;

	Context context;
	ImageLoader imageLoader;
	ProgressDialog progressDialog;

	Toolbar toolbar;

	/**
	 * Passed to ThemePagerAdapter as its page count; the shown code never changes it from 1.
	 */
	int pageCount = 1;
	boolean fromDrawer = false;

	/**
	 * Filled on ThemeListTask's background thread and reachable from other classes without a
	 * reference to this activity; each online onCreate replaces it with a new empty list, so names
	 * from an earlier visit are dropped.
	 */
	public static ArrayList<String> themeNames;

	ImageButton backButton;

	OnClickListener backClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private void initBackButton() {
		backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backClickListener);
	}

	/**
	 * Needs context and imageLoader set first. It is reached either from the offline branch or
	 * from onThemeListLoaded, so the adapter is only created once the list is loaded or known to
	 * be unavailable.
	 */
	private void initViewPager() {

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new ThemePagerAdapter(getSupportFragmentManager(), pageCount, context, imageLoader);
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_gifttheme_list);

		context = GiftThemeListActivity.this;

		if (imageLoader == null)
			initImageLoader();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		initBackButton();

		// The launch extra goes into the shared AppState flag, not into the local fromDrawer
		// field.
		AppState.isFromDrawer = getIntent().getBooleanExtra("ifFromDrawer", false);

		if (AppState.isNetworkAvailable(context)) {
			// The dialog can't be cancelled, so the screen waits for the list; onThemeListLoaded
			// dismisses it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			// Must exist before the task runs, because fetchThemeList appends to it.
			themeNames = new ArrayList<String>();

			new ThemeListTask().execute();

		} else {
			initViewPager();
			Toast.makeText(context, "Please Connect to Internet...",
					Toast.LENGTH_SHORT).show();
		}

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ImageLoader.getInstance returns the process-wide loader, so stop and clearMemoryCache
		// act on that shared instance as a whole.
		if (imageLoader != null) {
			imageLoader.stop();
			imageLoader.clearMemoryCache();
			imageLoader = null;
		}
	}



	/**
	 * WeakMemoryCache lets the garbage collector reclaim cached bitmaps. RGB_565 uses 2 bytes per
	 * pixel instead of 4, so a 400x400 image takes 320,000 bytes rather than 640,000. Images fade
	 * in over 400 ms.
	 */
	private void initImageLoader() {

		ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.memoryCache(new WeakMemoryCache())
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.displayer(new FadeInBitmapDisplayer(400))
						.build())
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(imageLoaderConfiguration);
	}

	/**
	 * Selects the pass that ThemeDownloadTask runs: 0 fetches "<name>.png", 1 fetches the name
	 * without "thumb_". It is reset to 0 by downloadTheme and after the second pass, and every
	 * task of this activity shares it.
	 */
	int downloadStep = 0;

	class ThemeListTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchThemeList(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			onThemeListLoaded(result);
		}
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Sends a SOAP 1.1 request with name="anniversary" and SOAPAction
		 * "ns_songlist/get_videoappsthemeslist". It appends each response property to themeNames.
		 * Any fault, timeout, I/O or parse error returns false, and names already added stay in
		 * the list.
		 */
		protected Boolean fetchThemeList(Void... params)
		{
			String NAMESPACE = "ns_songlist";


			String METHOD_NAME = "get_videoappsthemeslist";

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			PropertyInfo propInfo = new PropertyInfo();
			propInfo.setName("name");
			propInfo.setValue("anniversary");
			propInfo.setType(String.class);

			request.addProperty(propInfo);


			envelope.setOutputSoapObject(request);
			// Makes ksoap2 encode the request in the form .NET web services expect.
			envelope.dotNet = true;

			try {

				// The endpoint is stored encrypted and decoded by Decryptor only at call time.
				String URL = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B1FB10A3E9CFDAFE961BE1E86FA70DA4FEAE8A515268E0A2513E56DD8D255B36E");

				HttpTransportSE httpTransport = new HttpTransportSE(URL);
				httpTransport
						.call(NAMESPACE + '/' + METHOD_NAME, envelope);

				try {

					// If the response isn't a SoapObject, the cast throws and the generic catch
					// returns false.
					SoapObject response = (SoapObject) envelope.getResponse();

					if (response == null)
						return false;

					// Names keep the response order. An empty response returns true and leaves the
					// list empty.
					for (int i = 0; i < response.getPropertyCount(); i++) {

						themeNames.add(response.getProperty(i).toString());
					}

					return true;

				} catch (SoapFault e) {
					return false;
				} catch (Exception e) {
					return false;
				}

			} catch (SocketTimeoutException e) {
				return false;
			} catch (IOException e) {
				return false;
			} catch (XmlPullParserException e) {
				return false;
			}

		}

		/**
		 * Runs on the UI thread. The pager is built even after a failure, so the screen still
		 * opens with whatever names the list holds.
		 */
		protected void onThemeListLoaded(Boolean result)
		{
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if(!result)
				Toast.makeText(context, "Error in Downloading File...", Toast.LENGTH_SHORT).show();

			initViewPager();
		}
	}

	public void downloadTheme(String themeName, int position)
	{

		if (AppState.isNetworkAvailable(context))
		{
			// Resetting here makes every new request start with the first pass, even if an earlier
			// download failed partway.
			downloadStep = 0;
			new ThemeDownloadTask(themeName, position).execute();
		}
		else

			Toast.makeText(context, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Downloads one theme in two passes, each on its own task. The same progress dialog and
	 * downloadStep are used across both passes.
	 */
	class ThemeDownloadTask extends AsyncTask<Void, Integer, Boolean>
	{
		int position;
		/**
		 * Each pass creates its own dialog in onPreExecute; this field hides the activity's
		 * list-loading dialog.
		 */
		ProgressDialog progressDialog = null;
		String themeName;

		public ThemeDownloadTask(String themeName, int position)
		{
			// Lower-cased for both URL and file name; for example "Thumb_Rose" becomes
			// "thumb_rose", and pass 1 then uses "rose".
			this.themeName = themeName.toLowerCase() ;
			this.position = position;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			return downloadFile(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			onFileDownloaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Downloading Themes..");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		protected Boolean downloadFile(Void... params) {

			// Resolves to <external storage>/<app_folder_name>/Themes.
			String themePath = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ context.getResources().getString(R.string.app_folder_name) + "/Themes";

			String themeUrl = "";
			String path = null;

			switch (downloadStep) {

			case 0:
				File file = new File(themePath);

				// The folder is only made in pass 0, which always runs before pass 1. The .nomedia
				// file keeps the media scanner out of the folder, and if it can't be created the
				// download still continues.
				if (!file.exists()) {
					file.mkdirs();
					try {
						new File(themePath, ".nomedia").createNewFile();
					} catch (IOException e) {
					}
				}

				// Example: themeName "thumb_rose" is fetched from the decoded base plus
				// "thumb_rose.png" and saved as Themes/thumb_rose.png.
				themeUrl = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7") + themeName + ".png";

				path = themePath + "/" + themeName + ".png";

				break;

			case 1:
				// Every "thumb_" in the name is removed, so "thumb_rose" gives rose.png for both
				// the URL and the saved file.
				themeUrl = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7") + themeName.replace("thumb_", "") + ".png";
				Log.i("DT", themeUrl);
				path = themePath + "/" + themeName.replace("thumb_", "") + ".png";
				break;

			}

			InputStream input = null;
			OutputStream output = null;
			try {

				// Rejects any file that resolves outside the Themes folder. For example, name
				// "../x" gives Themes/../x.png, whose canonical path is in the parent folder, so
				// the task returns false. The trailing separator stops a sibling such as
				// "ThemesOld" from matching the prefix.
				File themeDir = new File(themePath).getCanonicalFile();
				File target = new File(path).getCanonicalFile();
				if (!target.getPath().startsWith(themeDir.getPath() + File.separator))
					return false;

				URL url = new URL(themeUrl);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int fileLength = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(connection.getInputStream());
				output = new FileOutputStream(path);

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				// Copies in 1 KB chunks. Because total is a long, total*100 can't overflow; for
				// example 51,200 of 204,800 bytes publishes 25.
				while ((count = input.read(data)) != -1) {
					total += count;
					if (fileLength > 0) // -1 when the server sends no length
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				output.flush();

				return true;

			} catch (Exception e) {
				// A download cut short leaves no part file that the list would take as installed.
				if (output != null)
					new File(path).delete();
				return false;
			} finally {
				// Runs on every exit, including the early return and the failure path.
				IoUtils.closeSilently(input);
				IoUtils.closeSilently(output);
			}

		}
		/**
		 * On success it dismisses this pass's dialog. After pass 0 it starts pass 1; after pass 1
		 * it resets downloadStep and broadcasts the position. On failure it shows an error;
		 * downloadStep stays as is until the next downloadTheme resets it.
		 */
		protected void onFileDownloaded(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
			{
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				if (downloadStep < 1) {
					downloadStep++;

					// A new task is needed because an AsyncTask instance can only be executed
					// once.
					new ThemeDownloadTask(themeName, position).execute();
				}
				else {
					downloadStep = 0;
					Intent intentReceive = new Intent("refreshadapter");
					intentReceive.putExtra("pos", position);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intentReceive);

				}

			}
			else
			{
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Receives the percentage from publishProgress, 0 to 100, matching the horizontal dialog's
		 * default maximum of 100.
		 */
		protected void updateProgress(Integer... progress)
		{
			if (progressDialog != null)
				progressDialog.setProgress(progress[0]);
		}
	}


}
