/*
 * Abstract activity that, once permissions are granted, runs a Google Play license check and then
 * either downloads expansion files or starts the app's loader. onPermissionsGranted builds a
 * device-specific string, mixes it into the salt, decodes the stored public key once using the
 * subclass's getXorKey, creates the downloader stub and starts the asynchronous license check. The
 * license callback routes an allowed result to downloadExpansionFiles through mHandler, and a
 * refused one to a toast followed by finish. downloadExpansionFiles either shows the download UI,
 * which the service's state and progress callbacks keep updated until STATE_COMPLETED, or goes
 * straight to startPrimo, which runs its body once per grant.
 */
package com.cyvotor.igo.javaclient.googleplay;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.downloader.R;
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
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.ServerRunner;

import java.io.File;

public abstract class IgoActivityGooglePlay extends IgoActivity implements IDownloaderClient
{
    private final static String Logname = "IgoActivityGooglePlay";

    /**
     * Set by showLoadAnimation and dismissed and cleared by hideLoadAnimation, so null means no
     * dialog is showing.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Reason codes for playDontAllow; only NOT_LICENSED and CONNECT_TO_INTERNET show a message,
     * and UNKNOWN finishes the activity at once.
     */
    public final static int UNKNOWN = 0;
    public final static int NOT_LICENSED = 1;
    public final static int CONNECT_TO_INTERNET = 2;

    /**
     * Reset in onPermissionsGranted; startPrimo can be reached both from downloadExpansionFiles
     * and from STATE_COMPLETED, and this flag lets its body run once.
     */
    private boolean mStartPrimoCalled;

    // 20-byte salt, mixed with the device id before use
    byte[] mSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0 };
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mLicenseChecker;
    /**
     * Created in onPermissionsGranted on that thread's looper; playAllow and playDontAllow post
     * onto it so their work runs there rather than on the license callback's thread.
     */
    private Handler mHandler;

    private ProgressBar mPB;
    private TextView mStatusTextView;
    private TextView mProgressFractionView;
    private TextView mProgressPercentView;
    private TextView mAverageSpeedView;
    private TextView mTimeRemainingView;
    private View mDashboardView;
    private View mCellMessageView;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    /**
     * Last state shown by setState; it starts at 0, and setState rewrites the status text only
     * when the state differs.
     */
    private int mState;
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
    /**
     * Mirrors the pause button's label; the click handler reads it to choose between pausing and
     * continuing.
     */
    private boolean mStatePaused;
    /**
     * Becomes true only at the end of initializeDownloadUI; both download callbacks return early
     * while it is false, because the view fields are still null before then.
     */
    private boolean mDownloadUiInitialised = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If the superclass has already finished the activity, the window features are not
        // requested.
        if (isFinishing())
            return;

        // Android requires window features to be requested before content is added, so this must
        // precede the setContentView in initializeDownloadUI.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    protected void onPermissionsGranted()
    {
        super.onPermissionsGranted();

        if (isFinishing())
            return;

        // On a timestamp mismatch, the downloader's stored records are deleted before any
        // downloader stub is created below.
        if (!Application.anApplication.timeStampMatch())
        {
            clearDownloadDatabase();
        }

        // Allows startPrimo to run again for this grant.
        mStartPrimoCalled = false;

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final String model = android.os.Build.MODEL;
        final String manufacturer = android.os.Build.MANUFACTURER;

        StringBuilder built = new StringBuilder(deviceId);
        int charpos;
        char c;

        // mix model and manufacturer into the device id
        for (charpos = 0; charpos < model.length(); charpos++)
        {
            c = model.charAt(charpos);
            // The insert index wraps by the current length, which grows by one per insert.
            // Example: id "abcd" and model "XY" give X at 0 ("Xabcd"), then Y at 2 % 5 = 2
            // ("XaYbcd").
            built.insert(charpos * 2 % built.length(), c);
        }
        for (charpos = 0; charpos < manufacturer.length(); charpos++)
        {
            c = manufacturer.charAt(charpos);
            // Same interleaving with a stride of 3; continuing the example, a manufacturer "Z" is
            // inserted at 0 % 6 = 0, giving "ZXaYbcd".
            built.insert(charpos * 3 % built.length(), c);
        }

        int saltlen = mSalt.length;
        // mix the device id into the salt
        for (int pos = 0; pos < saltlen; pos++)
        {
            // Each salt byte is XORed with the low byte of a character of built, wrapping when
            // built is shorter than the salt. Example: with a 7-character string, salt bytes 7 to
            // 13 reuse characters 0 to 6.
            mSalt[pos] ^= (byte) built.charAt(pos % built.length());
        }

        // The key is decoded in place in a shared static array, so the flag is cleared afterwards;
        // a second pass would XOR the bytes back to their stored form.
        if (Config.publicKeyDecodeNeeded)
        {
            byte[] key = getXorKey();
            for (int i = 0; i < Config.playStorePublicKey.length; i++)
            {
                // Key bytes are applied cyclically, so getXorKey must return a non-empty array,
                // since its length is the modulus.
                Config.playStorePublicKey[i] = (byte) ((int) Config.playStorePublicKey[i] ^ (int) key[i % key.length]);
            }
            Config.publicKeyDecodeNeeded = false;
        }

        mDownloadUiInitialised = false;

        mHandler = new Handler();

        // ///// downloader related
        if (null == mDownloaderClientStub)
        {
            // The stub is created only once per instance and reused on later grants; onStart and
            // onStop connect and disconnect it.
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);
        }

        // ----- licence checker related

        mLicenseCheckerCallback = new PlayLicenseCheckerCallback();
        // The mixed device string serves as the device identifier for the policy's cipher.
        setLicenseChecker(built.toString());

        if (null != mDownloaderClientStub)
        {
            DebugLogger.D3(Logname, "onPermissionsGranted() mDownloaderClientStub != null");
            // Connecting leads to onServiceConnected, which sets mRemoteService for the download
            // UI's buttons.
            mDownloaderClientStub.connect(this);
        }

    }

    protected void setLicenseChecker(String builder)
    {
        // Published as statics on the service class so the downloader service uses the same salt
        // and key as this check.
        ExpansionFileDownloaderService.SALT = mSalt;
        // The decoded key bytes become the string form the license checker expects, using the
        // platform default charset.
        ExpansionFileDownloaderService.BASE64_PUBLIC_KEY = new String(Config.playStorePublicKey);

        // The policy's stored responses are encrypted with a cipher keyed by the salt, the package
        // name and the device string, so they are tied to this device.
        CustomLicencingPolicy policy = new CustomLicencingPolicy(this, new AESObfuscator(
                ExpansionFileDownloaderService.SALT, getPackageName(), builder));

        mLicenseChecker = new LicenseChecker(this, policy, ExpansionFileDownloaderService.BASE64_PUBLIC_KEY);

        // checkAccess returns at once; the result arrives later through mLicenseCheckerCallback.
        mLicenseChecker.checkAccess(mLicenseCheckerCallback);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Maps license results to the reason codes: RETRY counts as allowed when it comes through
     * allow, but as a connection problem when it comes through dontAllow.
     */
    private class PlayLicenseCheckerCallback implements LicenseCheckerCallback
    {
        @Override
        public void allow(int reason)
        {
            if (reason == Policy.LICENSED)
                playAllow();
            else if (reason == Policy.RETRY)
                playAllow();
            else
                playDontAllow(UNKNOWN);
        }

        @Override
        public void dontAllow(int reason)
        {
            if (reason == Policy.NOT_LICENSED)
                playDontAllow(NOT_LICENSED);
            else if (reason == Policy.RETRY)
                playDontAllow(CONNECT_TO_INTERNET);
            else
                playDontAllow(UNKNOWN);
        }

        @Override
        public void applicationError(int errorCode)
        {

            // Any code not listed below is logged as unknown error.
            String result = "unknown error";
            switch (errorCode)
            {
                case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
                    result = "ERROR_INVALID_PACKAGE_NAME";
                    break;
                case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
                    result = "ERROR_NON_MATCHING_UID";
                    break;
                case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
                    result = "ERROR_NOT_MARKET_MANAGED";
                    break;
                case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
                    result = "ERROR_CHECK_IN_PROGRESS";
                    break;
                case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
                    result = "ERROR_INVALID_PUBLIC_KEY";
                    break;
                case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
                    result = "ERROR_MISSING_PERMISSION";
                    break;
            }

            DebugLogger.D5(Logname, String.format("response: application error %d: %s", errorCode, result));
            // Every application error is handled as not licensed, so the user sees that message
            // and the activity finishes.
            dontAllow(Policy.NOT_LICENSED);
        }
    }

    @Override
    public void hideLoadAnimation()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    @Override
    protected void showLoadAnimation()
    {
        // No dialog is shown while the engine is already running.
        if (ServerRunner.isEngineRunning())
        {
            return;
        }
        progressDialog = new ProgressDialog(this);
        String text = getResources().getString(
                Application.anApplication.timeStampMatch() ? R.string.loading_motonav : R.string.installing_motonav);
        DebugLogger.D5(Logname, "showLoadAnimation: " + text);

        progressDialog.setMessage(text);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void startPrimo()
    {
        DebugLogger.D5(Logname, "startPrimo()");

        if (mStartPrimoCalled)
            return;

        mStartPrimoCalled = true;
        // Posted to the UI thread because startPrimo is reached from the handler and from the
        // download service's callbacks.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showLoadAnimation();
                startLoaderThread();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The stub is null until onPermissionsGranted runs, so a start before that connects
        // nothing.
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.connect(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.disconnect(this);
        }
    }

    // =============
    // ===== downloader related

    private void setState(int newState)
    {
        // The status text comes from the downloader library's mapping of states to string
        // resources.
        if (mState != newState)
        {
            mState = newState;
            mStatusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    private void setButtonPausedState(boolean paused)
    {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        mPauseButton.setText(stringResourceID);
    }

    private void initializeDownloadUI()
    {
        // Creates the stub if it is still missing, so the buttons below can talk to the service.
        if (null == mDownloaderClientStub)
        {
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFileDownloaderService.class);
        }
        // Replaces the activity's content with the download screen; the view lookups that follow
        // depend on this layout.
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

        mPauseButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both actions go through mRemoteService, which is set in onServiceConnected.
                if (mStatePaused)
                {
                    mRemoteService.requestContinueDownload();
                }
                else
                {
                    mRemoteService.requestPauseDownload();
                }
                // The label is flipped at once instead of waiting for the next state callback.
                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        ((Button) findViewById(R.id.resumeOverCellular)).setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Allows downloading over the cellular network, resumes, and hides the prompt
                // asking for that.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessageView.setVisibility(View.GONE);
            }
        });

        mDownloadUiInitialised = true;
    }

    private void downloadExpansionFiles()
    {
        DebugLogger.D5(Logname, "downloadExpansionFiles()");
        // Build an Intent to start this activity from the Notification

        Intent notifierIntent;

        try
        {
            notifierIntent = getIntent();
            // The launch intent copies the current intent's action and categories so that tapping
            // the notification reopens this activity the same way.
            Intent launchIntent = new Intent(this, getClass());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.setAction(notifierIntent.getAction());

            if (notifierIntent.getCategories() != null)
            {
                for (String category : notifierIntent.getCategories())
                {
                    launchIntent.addCategory(category);
                }
            }

            // Build PendingIntent used to open this activity when user
            // taps the notification.
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
                    ExpansionFileDownloaderService.class);

            // Either download is required or already in progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
            {
                DebugLogger.D3(Logname, "downloadExpansionFiles(): starting download...");

                // Display the download UI
                initializeDownloadUI();

            }
            else
            {
                DebugLogger.D3(Logname, "downloadExpansionFiles(): no download required");
                // Download is not required, tell the activity it can start
                startPrimo();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        DebugLogger.D5(Logname, "onServiceConnected()");
        // Wraps the service messenger in a proxy and sends it the stub's messenger, so state and
        // progress messages flow back to this activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {

        // Updates that arrive before the download layout exists are dropped.
        if (false == mDownloadUiInitialised)
        {
            DebugLogger.D3(Logname,
                    String.format("onDownloadStateChanged(%d), ui not initialized, return", newState));
            return;
        }

        DebugLogger.D3(Logname, String.format("onDownloadStateChanged(%d)", newState));

        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Failed states hide the dashboard; network-related pauses hide it and show the cellular
        // prompt; pauses by request, roaming or an unavailable card keep the dashboard and only
        // mark the button paused.
        switch (newState)
        {
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                indeterminate = true;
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

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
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
            case IDownloaderClient.STATE_COMPLETED:
                // Completion starts the loader and returns without touching the download views.
                startPrimo();
                return;
            default:
                // Unrecognised states show an indeterminate, paused dashboard.
                paused = true;
                indeterminate = true;
                showDashboard = true;
                DebugLogger.D5(Logname,
                        String.format("onDownloadStateChanged(): unknown state: %d", newState));
        }

        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is changed only when it differs from the current value.
        if (mDashboardView.getVisibility() != newDashboardVisibility)
        {
            mDashboardView.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessageView.getVisibility() != cellMessageVisibility)
        {
            mCellMessageView.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        if (false == mDownloadUiInitialised)
            return;

        mAverageSpeedView.setText(getString(R.string.kilobytes_per_second,
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemainingView.setText(getString(R.string.time_remaining,
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        progress.mOverallTotal = progress.mOverallTotal;
        // Shifting right by 8 divides byte counts by 256 so they fit the ProgressBar's int range.
        // Example: 3,000,000,000 bytes become a maximum of 11,718,750.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // Whole-number percentage from the unshifted counts, e.g. 750 of 1000 bytes shows 75%.
        mProgressPercentView.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        mProgressFractionView.setText(Helpers.getDownloadProgressString(progress.mOverallProgress,
                progress.mOverallTotal));
    }

    private void playAllow()
    {
        // Posted to mHandler because the license result may arrive on another thread.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                downloadExpansionFiles();
            }
        });
    }

    private void playDontAllow(int reason)
    {
        // NOT_LICENSED and CONNECT_TO_INTERNET show a long toast first; other reasons finish
        // straight away.
        if (reason == NOT_LICENSED || reason == CONNECT_TO_INTERNET)
        {
            // The toast is shown on the activity that Application returns, on that activity's UI
            // thread.
            final IgoActivity activity = Application.getIgoActivity();
            final int stringId = reason == NOT_LICENSED ? R.string.not_licensed : R.string.connect_to_internet;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(activity, stringId, Toast.LENGTH_LONG).show();
                }
            });

            try
            {
                // Blocks the calling thread for five seconds so the toast can be read before
                // finish is posted; an interrupt is ignored and finish is still posted.
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
            }
        }
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
    }

    public void clearDownloadDatabase()
    {
        // The cache directory's parent is the app's data directory, which holds the databases
        // folder.
        File parentDir = getCacheDir().getParentFile();
        if (parentDir != null && parentDir.exists())
        {
            File databasesDir = new File(parentDir, "databases");
            if (databasesDir.exists())
            {
                // File.delete returns false when the file is absent, so only actual deletions are
                // logged.
                if (new File(databasesDir, "DownloadsDB").delete())
                {
                    DebugLogger.D3(Logname,
                            "clearDownloadDatabase() " + databasesDir.getAbsolutePath() + "/DownloadsDB deleted");
                }
                if (new File(databasesDir, "DownloadsDB-journal").delete())
                {
                    DebugLogger.D3(Logname, "clearDownloadDatabase() " + databasesDir.getAbsolutePath()
                            + "/DownloadsDB-journal deleted");
                }
            }
        }
    }

    /**
     * Supplies the key bytes that decode Config.playStorePublicKey; the array must be non-empty
     * because its length is used as a modulus.
     */
    protected abstract byte[] getXorKey();

}
