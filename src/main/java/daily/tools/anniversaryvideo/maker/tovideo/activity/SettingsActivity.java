/*
 * Settings screen that shows the stored Instagram and Dropbox user names, saves a black or white
 * background colour and opens ImagePagerActivity when online. Dropbox login clears the stored
 * credentials, sets awaitingDropboxAuth and starts OAuth2. The next onResume finishes that login,
 * stores the token and runs DropboxAccountTask to save and show the account name. Instagram login
 * clears the stored token and starts an InstagramSession, whose listener saves the new token on
 * success.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.images.tovideo.slider.ImagePagerActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import unnamed.AppState;
import unnamed.InstagramSession;

public class SettingsActivity extends Activity {

	Context context;

	/**
	 * Static, so it outlives this activity instance. onResume reads it only after
	 * dropboxLoginListener has assigned it and set awaitingDropboxAuth.
	 */
	static DropboxAPI<AndroidAuthSession> dropboxApi;
	private final static Session.AccessType dropboxAccessType = Session.AccessType.DROPBOX;
	private boolean dropboxAuthStarted;
	/**
	 * Set when leaving for Dropbox authentication and cleared in onResume whether or not that
	 * worked, so only the first resume after a login tap tries to finish it.
	 */
	boolean awaitingDropboxAuth = false;
	boolean dropboxChecked = false;

	ImageButton backButton;
	ImageButton nextButton;
	CustomTextView titleView;

	LinearLayout instagramLoginLayout;
	LinearLayout dropboxLoginLayout;

	TextView instagramUserNameView;
	TextView dropboxUserNameView;
	
	Toolbar toolbar;
	
	RadioGroup colorGroup;
	RadioButton blackButton, whiteButton;


	OnClickListener galleryClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (AppState.isNetworkAvailable(SettingsActivity.this))
				startActivity(new Intent(SettingsActivity.this,
						ImagePagerActivity.class));
			else
				Toast.makeText(getApplicationContext(),
						"Please Connect to Internet...", Toast.LENGTH_SHORT).show();
		}
	};

	private void initViews() {

		titleView = (CustomTextView) findViewById(R.id.toolbar_title);
		titleView.setText(getResources().getString(R.string.action_settings));

		backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backClickListener);

		nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
		nextButton.setVisibility(View.GONE);

		instagramLoginLayout = (LinearLayout) findViewById(R.id.llLoginInstagram);
		instagramLoginLayout.setOnClickListener(instagramLoginListener);

		instagramUserNameView = (CustomTextView) findViewById(R.id.tvInstaUserName);
		instagramUserNameView.setText(PreferenceManager.getInstagramUserName());

		dropboxLoginLayout = (LinearLayout) findViewById(R.id.llLoginDropbox);
		dropboxLoginLayout.setOnClickListener(dropboxLoginListener);

		dropboxUserNameView = (CustomTextView) findViewById(R.id.tvDropboxUserName);
		dropboxUserNameView.setText(PreferenceManager.getDropboxUserName());

		findViewById(R.id.llGallery).setOnClickListener(galleryClickListener);
		
		blackButton = (RadioButton) findViewById(R.id.radiobtnBlack);
		whiteButton = (RadioButton) findViewById(R.id.radiobtnWhite);
		colorGroup = (RadioGroup) findViewById(R.id.radiobgColor);

		// Saves the choice as soon as it changes. The setChecked call in onCreate also fires this
		// listener.
		colorGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				
				case R.id.radiobtnBlack:

					PreferenceManager.setBackgroundColor(Color.BLACK);

					break;
					
				case R.id.radiobtnWhite:

					PreferenceManager.setBackgroundColor(Color.WHITE);

					break;

				default:
					break;

				}

			}
		});

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed(){
		// Clears the keep-screen-on flag before leaving; onDestroy clears it again.
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onBackPressed();
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_settings);

		context = SettingsActivity.this;
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		initViews();
		
		// Any stored colour other than black checks the white button, and the listener then saves
		// Color.WHITE. For example, a stored grey becomes white.
		if(PreferenceManager.getBackgroundColor() == Color.BLACK)
			blackButton.setChecked(true);
		else
			whiteButton.setChecked(true);
	}


	@Override
	protected void onDestroy() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	OnClickListener backClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};


	/**
	 * On success it copies the token from the instagramSession field, which is set before
	 * setListener, and then refreshes the name view. On failure it closes the settings screen.
	 */
	InstagramSession.Listener instagramListener = new InstagramSession.Listener() {

		@Override
		public void onSuccess() {

			PreferenceManager.setInstagramAccessToken(instagramSession
					.getAccessToken());
			instagramUserNameView.setText(PreferenceManager.getInstagramUserName());
		}

		@Override
		public void onFailure(String error) {

			finish();

		}
	};

	public static String instagramRedirectUrl = "instagram://connect";

	OnClickListener instagramLoginListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Clearing the token first means a failed login leaves no old token behind.
			PreferenceManager.setInstagramAccessToken( "");

			instagramSession = new InstagramSession(
					SettingsActivity.this, "YOUR_INSTAGRAM_CLIENT_ID",
					"YOUR_INSTAGRAM_CLIENT_SECRET", instagramRedirectUrl, true, 0L,
					0L, false);

			instagramSession.setListener(instagramListener);
			instagramSession.start();
			instagramSession.stop();

		}
	};

	private InstagramSession instagramSession;
	OnClickListener dropboxLoginListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Logged-in flag, token and name are cleared and the empty name is shown before the
			// login starts, so an abandoned login leaves Dropbox logged out.
			PreferenceManager.setDropboxLoggedIn( false);
			PreferenceManager.setDropboxAccessToken( "");
			PreferenceManager.setDropboxUserName( "");	

			dropboxUserNameView.setText(PreferenceManager.getDropboxUserName());

			awaitingDropboxAuth = true;

			AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY",
					"YOUR_DROPBOX_APP_SECRET");
			AndroidAuthSession session = new AndroidAuthSession(appKeys, dropboxAccessType);

			dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
			if (!dropboxAuthStarted) {
				if (PreferenceManager.isDropboxLoggedIn()) {
					session.setOAuth2AccessToken(PreferenceManager.getDropboxAccessToken());
				} else {

					// Sends the user to Dropbox to authorise; returning to this activity triggers
					// onResume, where awaitingDropboxAuth is checked.
					dropboxApi.getSession().startOAuth2Authentication(
							SettingsActivity.this);
				}
			}
		} 
	};

	@Override
	protected void onResume() {
		super.onResume();

		if (awaitingDropboxAuth) {

			// Only a successful authorisation is finished and stored; the IllegalStateException
			// catch shows a toast instead of crashing.
			if (dropboxApi.getSession().authenticationSuccessful()) {
				try {

					dropboxApi.getSession().finishAuthentication();
					String accessToken = dropboxApi.getSession()
							.getOAuth2AccessToken();


					PreferenceManager.setDropboxAccessToken(accessToken);
					PreferenceManager.setDropboxLoggedIn( true);

					// accountInfo is a network call, which Android does not allow on the main
					// thread, so it runs in a background task.
					new DropboxAccountTask().execute();

				} catch (IllegalStateException e) {

					Toast.makeText(this, "Authentication Error",
							Toast.LENGTH_SHORT).show();
				}
			}
			awaitingDropboxAuth = false;
		}
	}

	class DropboxAccountTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Stays empty when the lookup fails, so an empty name is then saved and shown.
		 */
		String accountName = "";
		@Override
		protected Boolean doInBackground(Void... params) {

			return fetchDropboxAccount(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			onAccountLoaded(result);
		}

		protected Boolean fetchDropboxAccount(Void... params) {
			try {

				accountName = dropboxApi.accountInfo()
						.displayName.toString();

			} catch (DropboxException e) {
				e.printStackTrace();

			}
			return null;
		}

		/**
		 * Runs on the UI thread; it saves and displays accountName whether or not the lookup
		 * worked.
		 */
		protected void onAccountLoaded(Boolean result) {
			super.onPostExecute(result);

			PreferenceManager.setDropboxUserName( accountName);
			dropboxUserNameView.setText(PreferenceManager.getDropboxUserName());
		}			
	}

}
