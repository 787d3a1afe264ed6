/*
 * Gates app start behind a Google Play license check and then makes sure the expansion files are
 * present before the navigation data loads. onCreate derives a device fingerprint, mixes it into
 * the salt and builds a LicenseChecker. The callback result is posted back through mHandler:
 * allowed results start the downloader, and refused ones show a toast and finish the activity. The
 * downloader either reports that nothing is needed or drives a progress screen through
 * IDownloaderClient callbacks. Both paths end in startPrimo, which the mStartPrimoCalled flag lets
 * run only once.
 */
package com.cyvotor.igo.primo;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.googleplay.ExpansionFileDownloaderService;
import com.cyvotor.igo.javaclient.intentprocessers.GeoIntentProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.GoogleMapsAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.HTCContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.OldFormatContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;
import com.cyvotor.igo.javaclient.store.IgoStore;

import java.io.File;

public class PrimoActivityGooglePlay extends IgoActivity implements IDownloaderClient {
	private static final String Logname = "PrimoActivityGooglePlay";

	private ProgressDialog progressDialog = null;

	private boolean mStartPrimoCalled;

	private TextView mStatusTextView;

	private TextView mProgressFractionView;

	private TextView mProgressPercentView;

	private TextView mAverageSpeedView;

	private TextView mTimeRemainingView;

	private View mDashboardView;

	private View mCellMessageView;

	private Button mPauseButton;

	private Button mWiFiSettingsButton;

	private boolean mStatePaused;

	private int mState;

	private IDownloaderService mRemoteService;

	private IStub mDownloaderClientStub;

	private ProgressBar mPB;

	// GooglePlay Licensing IOT
	private Handler mHandler;

	// GooglePlay Licensing IOT

	/**
	 * Maps the license check result to starting the expansion file download or to finishing the activity.
	 */
	private class PlayLicenseCheckerCallback implements LicenseCheckerCallback {

		/**
		 * Treats RETRY like LICENSED, so a check that cannot reach the server still lets the app
		 * continue.
		 */
		@Override
		public void allow(int response) {
			if (response == Policy.LICENSED)
				playAllow();
			else if (response == Policy.RETRY)
				playAllow();
			else
				playDontAllow(UNKNOWN);
		}

		@Override
		public void dontAllow(int response) {
			// A RETRY refusal becomes CONNECT_TO_INTERNET, and any response other than
			// NOT_LICENSED or RETRY finishes the activity without a toast.
			if (response == Policy.NOT_LICENSED)
				playDontAllow(NOT_LICENSED);
			else if (response == Policy.RETRY)
				playDontAllow(CONNECT_TO_INTERNET);
			else
				playDontAllow(UNKNOWN);
		}

		@Override
		public void applicationError(int errorCode) {
			String result = "";

			switch (errorCode) {
			case ERROR_INVALID_PACKAGE_NAME:
				result = "ERROR_INVALID_PACKAGE_NAME";
				break;
			case ERROR_NON_MATCHING_UID:
				result = "ERROR_NON_MATCHING_UID";
				break;
			case ERROR_NOT_MARKET_MANAGED:
				result = "ERROR_NOT_MARKET_MANAGED";
				break;
			case ERROR_CHECK_IN_PROGRESS:
				result = "ERROR_CHECK_IN_PROGRESS";
				break;
			case ERROR_INVALID_PUBLIC_KEY:
				result = "ERROR_INVALID_PUBLIC_KEY";
				break;
			case ERROR_MISSING_PERMISSION:
				result = "ERROR_MISSING_PERMISSION";
				break;
			default:
				result = "unknown error";
				break;
			}

			// After logging the named code, every application error is handled as a NOT_LICENSED
			// refusal, which shows the not-licensed toast and finishes.
			Application.D5(Logname, String.format("response: application error %d: %s", errorCode, result));
			dontAllow(Policy.NOT_LICENSED);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The early return leaves mDownloaderClientStub null, which is why onStart and onStop
		// check it.
		if (isFinishing()) {
			return;
		}

		// When the sentinel check fails, the downloader's DownloadsDB is deleted before the client
		// stub is created, so any download state it recorded is discarded.
		if (!Application.sentinelMatch(Application.anApplication.getResources())) {
			clearDownloadDatabase();
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		addIntentProcesser(new ViewContactAddressProcesser(this));
		addIntentProcesser(new OldFormatContactAddressProcesser(this));
		addIntentProcesser(new HTCContactAddressProcesser(this));
		addIntentProcesser(new GeoIntentProcesser());
		addIntentProcesser(new GoogleMapsAddressProcesser());

		// Handle activity results:
		addActivityResultHandler(new ContactPickerResultHandler(this));
		addActivityResultHandler(new EditContactResultHandler(this, MailSmsContacts.INSTANCE));

		if (Config.inAppShopEnabled) {
			addActivityResultHandler(IgoStore.INSTANCE.getPurchaseActivityHandler());
		}

		// requestWindowFeature must come before any setContentView. The startup timeout cancelled
		// here is set again in startPrimo.
		Application.anApplication.cancelStartupTimeout();
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		mStartPrimoCalled = false;

		// device fingerprint

		String android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		String model_id = android.os.Build.MODEL;
		String manuf_id = android.os.Build.MANUFACTURER;

		// Model characters go in every second position and manufacturer characters every third,
		// wrapping by the current length. With an id of "abcd" and a model of "XY", X is inserted
		// at 0 to give "Xabcd", then Y at 2 % 5 = 2 to give "XaYbcd".
		StringBuilder id = new StringBuilder(android_id);
		for (int i = 0; i < model_id.length(); i++) {
			id.insert(i * 2 % id.length(), model_id.charAt(i));
		}
		for (int i = 0; i < manuf_id.length(); i++) {
			id.insert(i * 3 % id.length(), manuf_id.charAt(i));
		}

		// mSalt is an instance field, so each new activity instance starts from the same initial
		// bytes before the fingerprint is XORed in, cycling over the id.
		for (int i = 0; i < mSalt.length; i++) {
			mSalt[i] ^= (byte) id.charAt(i % id.length());
		}

		// playStorePublicKey is a shared static array, and XORing it twice would undo the change.
		// The flag is cleared afterwards so later activity instances in the same process skip this
		// step.
		if (Config.publicKeyDecodeNeeded) {
			byte[] mask = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
			for (int i = 0; i < mask.length; i++) {
				mask[i] *= 3;
				mask[i] += 7;
			}

			for (int i = 0; i < Config.playStorePublicKey.length; i++) {
				Config.playStorePublicKey[i] ^= mask[i % mask.length];
			}
			Config.publicKeyDecodeNeeded = false;
		}

		// Check access and download data if needed:
		mDownloadUiInitialised = false;

		// The stub is created here but only connected in onStart. Download callbacks arrive
		// through it after downloadExpansionFiles runs.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);

		// The handler is bound to the thread running onCreate, so the work that playAllow and
		// playDontAllow post runs there, whatever thread delivered the license result.
		mHandler = new Handler();
		mLicenseCheckerCallback = new PlayLicenseCheckerCallback();

		// The fingerprint is passed as the account id for the policy's AES helper, so the stored
		// license data is tied to this device as well as the package.
		setLicenseChecker(id.toString());
	}

	// GooglePlay Licensing IOT

	private LicenseChecker mLicenseChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Base salt bytes. onCreate changes them in place before setLicenseChecker hands the same
	 * array to the download service.
	 */
	byte[] mSalt = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

	/**
	 * Reason codes for playDontAllow. Only NOT_LICENSED and CONNECT_TO_INTERNET show a toast,
	 * while UNKNOWN just finishes.
	 */
	public static final int UNKNOWN = 0;
	public static final int NOT_LICENSED = 1;
	public static final int CONNECT_TO_INTERNET = 2;

	protected void setLicenseChecker(String serverAssignedAccountId) {
		// The salt and key are stored in static fields of the download service before the checker
		// is built. The checker and the policy's AES helper then use these same values.
		ExpansionFileDownloaderService.SALT = mSalt;
		ExpansionFileDownloaderService.BASE64_PUBLIC_KEY = new String(Config.playStorePublicKey);

		AESObfuscator obfuscator = new AESObfuscator(ExpansionFileDownloaderService.SALT, getPackageName(),
				serverAssignedAccountId);
		Policy policy = new ServerManagedPolicy(this, obfuscator);
		mLicenseChecker = new LicenseChecker(this, policy, ExpansionFileDownloaderService.BASE64_PUBLIC_KEY);
		// checkAccess returns right away, and the result arrives later through
		// mLicenseCheckerCallback.
		mLicenseChecker.checkAccess(mLicenseCheckerCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onLoadingFinished(boolean success) {
		// On failure the loading dialog is still dismissed, but the content view is left as it
		// was.
		Application.D5(Logname, "onLoadingFinished(" + success + ")");
		hideLoadAnimation();
		if (success)
			setMapViewAsContentView();
	}

	@Override
	protected void showLoadAnimation() {
		progressDialog = new ProgressDialog(this);
		// The message reads "installing" unless the sentinel matches the current resources, in
		// which case it reads "loading".
		int enStr = R.string.installing_motonav;
		if (Application.sentinelMatch(getResources()))
			enStr = R.string.loading_motonav;
		String loading = getResources().getString(enStr);
		Application.D5(Logname, "showLoadAnimation: " + loading);
		progressDialog.setMessage(loading);
		progressDialog.setIndeterminate(true);
		// The dialog cannot be cancelled, so it stays up until hideLoadAnimation dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void hideLoadAnimation() {
		// Clearing the field makes repeated calls harmless and lets showLoadAnimation create a
		// fresh dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void startPrimo() {
		Application.D5(Logname, "startPrimo()");
		// Both downloadExpansionFiles and STATE_COMPLETED can call this method, and the flag keeps
		// the loader thread and startup timeout from starting twice.
		if (!mStartPrimoCalled) {
			mStartPrimoCalled = true;
			runOnUiThread(new Runnable() {
				public void run() {
					showLoadAnimation();
					Application.anApplication.setStartupTimeout();

					startLoaderThread();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check covers an activity that finished early in onCreate. In that case the stub
		// was never created.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
	}

	private void setState(int newState) {
		// Only a real change updates the status text. mState starts at 0, so a first state equal
		// to 0 leaves the text unchanged.
		if (mState != newState) {
			mState = newState;
			mStatusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	private void setButtonPausedState(boolean paused) {
		mStatePaused = paused;
		// The label shows the action the next click will perform: resume while paused, pause while
		// running.
		int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
		mPauseButton.setText(stringResourceID);
	}

	private boolean mDownloadUiInitialised = false;

	private void initializeDownloadUI() {
		setContentView(R.layout.play_apkx_downloader);
		mPB = (ProgressBar) findViewById(R.id.progressBar);
		mStatusTextView = (TextView) findViewById(R.id.statusText);
		mProgressFractionView = (TextView) findViewById(R.id.progressAsFraction);
		mProgressPercentView = (TextView) findViewById(R.id.progressAsPercentage);
		mAverageSpeedView = (TextView) findViewById(R.id.progressAverageSpeed);
		mTimeRemainingView = (TextView) findViewById(R.id.progressTimeRemaining);
		mDashboardView = findViewById(R.id.downloaderDashboard);
		mCellMessageView = findViewById(R.id.approveCellular);
		mPauseButton = (Button) findViewById(R.id.pauseButton);
		mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

		// Clicks use mRemoteService, so they depend on onServiceConnected having run. The local
		// label flips right away, and later state callbacks set it again from the service's state.
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mStatePaused) {
					mRemoteService.requestContinueDownload();
				} else {
					mRemoteService.requestPauseDownload();
				}
				setButtonPausedState(!mStatePaused);
			}
		});

		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The cellular flag must be set before the continue request, or the service would
				// stay paused waiting for Wi-Fi.
				mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				mRemoteService.requestContinueDownload();
				mCellMessageView.setVisibility(View.GONE);
			}
		});

		// Until this flag is set, the state and progress callbacks return early because the view
		// fields are still null.
		mDownloadUiInitialised = true;
	}

	private void downloadExpansionFiles() {
		Application.D5(Logname, "downloadExpansionFiles()");
		try {
			Intent launchIntent = getIntent();
			// The notification's PendingIntent copies the launch action and categories, so tapping
			// it reopens this activity the way it was first started. FLAG_UPDATE_CURRENT replaces
			// the extras of an earlier PendingIntent with the same identity.
			Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
			intentToLaunchThisActivityFromNotification
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (launchIntent.getAction() != null) {
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
			}

			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			}

			PendingIntent mainIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification,
					PendingIntent.FLAG_UPDATE_CURRENT);

			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, mainIntent,
					ExpansionFileDownloaderService.class);

			// Any result other than NO_DOWNLOAD_REQUIRED means the service was started. The
			// progress screen is shown, and completion arrives later as STATE_COMPLETED.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				Application.D3(Logname, "downloadExpansionFiles(): starting download...");
				initializeDownloadUI();
			} else {
				Application.D3(Logname, "downloadExpansionFiles(): no download required");
				startPrimo();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The exception is only printed, so no download UI is shown and startPrimo is not
			// called.
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Application.D5(Logname, "onServiceConnected()");
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registering this client's messenger lets the service send state and progress to
		// onDownloadStateChanged and onDownloadProgress.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		if (!mDownloadUiInitialised) {
			Application.D3(Logname, String.format("onDownloadStateChanged(%d), ui not initialized, return", newState));
			return;
		}
		Application.D3(Logname, String.format("onDownloadStateChanged(%d)", newState));

		setState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			indeterminate = true;
			paused = false;
			break;
		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_FETCHING_URL:
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;

		// Completion skips the view updates below and goes straight to loading, since startPrimo
		// replaces the download screen with the load dialog.
		case IDownloaderClient.STATE_COMPLETED:
			startPrimo();
			return;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_CANCELED:
		case IDownloaderClient.STATE_FAILED:
			// Failures hide the dashboard and set the button to resume. The error itself is shown
			// only through the status text from setState.
			paused = true;
			showDashboard = false;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			paused = true;
			indeterminate = false;
			break;

		// Example: for STATE_PAUSED_NEED_CELLULAR_PERMISSION the dashboard is hidden, the cellular
		// prompt is shown, and the button reads resume, which leaves the resumeOverCellular button
		// as the way forward.
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;

		default:
			Application.D5(Logname, String.format("onDownloadStateChanged(): unknown state: %d", newState));
			showDashboard = true;
			paused = true;
			indeterminate = true;
			break;
		}

		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Visibility is written only when it differs from the view's current value.
		if (mDashboardView.getVisibility() != newDashboardVisibility) {
			mDashboardView.setVisibility(newDashboardVisibility);
		}

		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (mCellMessageView.getVisibility() != cellMessageVisibility) {
			mCellMessageView.setVisibility(cellMessageVisibility);
		}

		mPB.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		if (!mDownloadUiInitialised)
			return;
		mAverageSpeedView.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
		mTimeRemainingView.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Byte counts are shifted right by 8 (divided by 256) so they fit in an int for
		// ProgressBar. For example, a total of 1,073,741,824 bytes becomes a max of 4,194,304.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		// The percentage uses the unscaled long values. For example, 512 of 2048 bytes gives 51200
		// / 2048 = 25, shown as "25%".
		mProgressPercentView.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
		mProgressFractionView
				.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
	}

	private void playAllow() {
		// The download start is posted to mHandler so initializeDownloadUI and the other view work
		// run on the thread that created the handler in onCreate.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				downloadExpansionFiles();
			}
		});
	}

	private void playDontAllow(final int reason) {
		if (reason == NOT_LICENSED || reason == CONNECT_TO_INTERNET) {
			// The toast is shown through the application's current IgoActivity on its UI thread,
			// not directly through this instance.
			final IgoActivity activity = Application.getIgoActivity();

			final int string = (reason == NOT_LICENSED) ? R.string.not_licensed : R.string.connect_to_internet;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, string, Toast.LENGTH_LONG).show();

				}
			});
			try {
				// The five-second sleep blocks the calling thread and gives the toast time to be
				// seen before finish is posted. Interruption just cuts the wait short.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}

		// Every refusal path ends here, so the activity always finishes, with or without a toast.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
		return;
	}

	public void clearDownloadDatabase() {
		// The parent of the cache directory is the app's private data directory, and its
		// "databases" subfolder holds the downloader's DownloadsDB.
		File internalDir = getCacheDir().getParentFile();
		if (internalDir != null && internalDir.exists()) {
			File internalDbDir = new File(internalDir, "databases");
			if (internalDbDir.exists()) {
				File dbFile = new File(internalDbDir, "DownloadsDB");

				// delete returns false when the file is absent, so a missing database is skipped
				// silently and only an actual deletion is logged.
				if (dbFile.delete()) {
					Application.D3(Logname, "clearDownloadDatabase() " + internalDbDir.getAbsolutePath() + "/DownloadsDB deleted");
				}

				// The journal is removed as well so that no leftover transaction file stays beside
				// the deleted database.
				dbFile = new File(internalDbDir, "DownloadsDB-journal");
				if (dbFile.delete()) {
					Application.D3(Logname, "clearDownloadDatabase() " + internalDbDir.getAbsolutePath() + "/DownloadsDB-journal deleted");
				}
			}
		}
	}
}
