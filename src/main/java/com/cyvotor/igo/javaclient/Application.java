/*
 * Serves as the process-wide Android application object and keeps, in static fields, the current
 * activity, main service, map view and lazily built helpers such as text-to-speech, audio, HTTP
 * utilities, sensors and satellite data. Most of these references are guarded by shortLock, which
 * is held only for short reads and writes, while mainServiceLock, createMapViewLock, the surface
 * lock and the application's own monitor each cover one narrower task. Its public methods are
 * registered with AndroidGo under string keys so that callers can reach them by name. onCreate
 * prepares the data directory and config, and onPermissionsGranted then starts logging and
 * services. Work that needs an activity is queued until setIgoActivity attaches one and is then
 * run on its UI thread.
 */
package com.cyvotor.igo.javaclient;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.activityresulthandler.TTSSupportedLangResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.receiver.NetworkStatusReceiver;
import com.cyvotor.igo.javaclient.receiver.PhoneIntentReceiver;
import com.cyvotor.igo.javaclient.receiver.SynctoolCommandReceiver;
import com.cyvotor.igo.javaclient.receiver.TimeReceiver;
import com.cyvotor.igo.javaclient.tts.TTSSpeaker;
import com.cyvotor.igo.javaclient.tts.TTSSpeakerFactory;
import com.cyvotor.igo.javaclient.utils.AntHttpUtility;
import com.cyvotor.igo.javaclient.utils.HttpUtility;
import com.cyvotor.igo.javaclient.utils.NotificationCreator;
import com.cyvotor.igo.javaclient.utils.SensorUtility;
import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.view.GLMapView;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.view.MapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one instance is expected: the constructor publishes it through anApplication, and the
 * static helpers below use that reference to reach Context services.
 */
public class Application extends android.app.Application {
    private static final String logname = "Application";

    public static final int APPICON_ID = R.drawable.appicon;

    /**
     * Static helpers dereference this without a null check, so they need the application to have
     * been constructed first.
     */
    public static Application anApplication = null;
    
    /**
     * Created in onCreate; onPermissionsGranted and exit use it, so both need onCreate to have
     * run.
     */
    public static ServiceRunner serviceRunner = null;

    /**
     * Set by exit() to its argument: true when the server is stopped, false when it is only
     * suspended.
     */
    public static boolean exitOnDestroy = false;

    /**
     * Notification ID under which showSDNotification posts and cancels the missing-storage notice.
     */
    public static final int NOTIFY_ID_MISSING_SDCARD = 1;
    public static final int NOTIFY_ID_RUNNING_IN_BACKGROUND = 2;

    // indices into the satellite data records
    public static final int SAT_PRN = 0;
    public static final int SAT_USED = 1;
    public static final int SAT_SNR = 2;
    public static final int SAT_AZIMUTH = 3;
    public static final int SAT_ELEVATION = 4;
    /**
     * Number of fields in one satellite record, matching the indices above.
     */
    public static final int SAT_DATA_COUNT = 5;

	/**
	 * Read and written only through the class monitor: either in the synchronized static accessors
	 * or from showSDNotification, which checkForSDCard calls while holding that monitor.
	 */
	private static boolean hasPendingSDNotification = false;
   
    /**
     * A distinct String object, made with new, so no other code that shares an interned literal
     * can lock on it. It guards the static references below and must never be held while another
     * lock is taken.
     */
    private static final String shortLock = new String("shortLock: please DO NOT call any locking stuff under this lock!"); 

    private static IgoActivity theIgoActivity = null;
    private static MainService theMainService = null;
    /**
     * Monitor for the wait/notify hand-off between setMainService and registerInterfaces.
     */
    private static final String mainServiceLock = new String("mainServiceLock");
    
    private static IMapView theMapView = null;
    /**
     * Serializes createMapView so that two threads cannot each build a map view.
     */
    private static final String createMapViewLock = new String("createMapViewLock");

    private static TTSSpeaker mTtsSpeaker = null;
    private static AudioManager mAudioManager = null;
	/**
	 * Assigned on the UI thread by getASRRecognizer, without shortLock.
	 */
	private static ASRRecognizer mAsrRecognizer = null;
    private static HttpUtility httpUtility = null;
    private static AntHttpUtility antHttpUtility = null;
    private static InsertSDCard theInsertSDCard = null;
    /**
     * Holds -1 until setBootTime stores a value.
     */
    private static long bootTime = -1;
    private static SensorUtility theSensorUtility = null;
    
    /**
     * elapsedRealtime() taken when media scanning starts, and 0 while no scan is marked.
     */
    private static long mediascanning_timestamp = 0;
    /**
     * Waiters in waitMediaScanning block on this object, and setMediaScanning(false) wakes them.
     */
    private static final String mediascanning_event = new String("MEDIA_SCANNER_FINISHED");
    
    private static Geocoder theGeocoder = null;
    
    private static String savedOSLocale = null;
    /**
     * A null value means the language-code files have not been read yet; locale2LanguageKey loads
     * them on first use and reInit resets this to null.
     */
    private static String oslangcodes_ini_builtin = null;
    /**
     * Holds the text of the ini file on external storage, or "" when that file was missing or
     * unreadable.
     */
    private static String oslangcodes_ini_content = "";
    
    /**
     * Stays null until setSatellites or clearSatellites runs; getSatellites reads its length, so
     * one of those two must run first.
     */
    private static int[] satellites = null;
    
    /**
     * Volatile so that a load completed on one thread is seen by others; it is checked before
     * NNG.reInit in onPermissionsGranted and locale2LanguageKey.
     */
    public static volatile boolean NNG_FullyLoaded = false;
    
    /**
     * exit() sets this back to true after it finishes the activity.
     */
    public static volatile boolean NNG_shouldMessageBoxOnRebuildDataDirFailure = true;

    public static volatile int[] bufferB_ARGB8888 = null;
    
    public Application() {
        // Publishes the instance before onCreate so that static helpers can use it from the start.
        anApplication = this;
    }
    
    public String getAndroidPackageName() {
        return getPackageName();
    }

    /**
     * Maps each string key to a method of this object by name, so renaming one of those methods
     * also means changing the string here. registerInterfaces calls this before it waits for the
     * main service.
     */
    public void registerApplicationFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        
        androidGo.registerFunctor("android.wantGpsListener", this, "uiWantGpsListener");
        androidGo.registerFunctor("android.getdisplaydensity", this, "getDisplayDensityDpi");
        androidGo.registerFunctor("android.display.get_multitouch_support", this, "getDisplayMultitouchSupport");
        androidGo.registerFunctor("android.activity.request_orientation", this, "requestActivityOrientation");
        androidGo.registerFunctor("android.getSurfaceSize", this, "getSurfaceSize");
        androidGo.registerFunctor("android.getDeviceDependentMaxMemory", this, "getDeviceDependentMaxMemory");
        androidGo.registerFunctor("android.onGuiSurfaceCreated", this, "onGuiSurfaceCreated");
        androidGo.registerFunctor("android.is_gles2_supported", this, "is_gles2_supported");
        androidGo.registerFunctor( "android.startInForeground", this, "startMainActivityInForeground");
        androidGo.registerFunctor("android.sendCurrentTimeZone", this, "sendCurrentTimeZone");
        androidGo.registerFunctor("android.getPackageName", this, "getAndroidPackageName");
        androidGo.registerFunctor("android.setSleepMode", this, "setSleepMode");
        androidGo.registerFunctor( "android.setShutdownBlock", this, "setShutdownBlock");
        androidGo.registerFunctor("android.generateHapticFeedback", this, "generateHapticFeedback");
    }

    @Override
    public void onCreate() {

        DebugLogger.D4(logname, "onCreate");

        // A mismatch is only logged; startup goes on with the real package name.
        if(!getPackageName().equals(Config.packageName)){
            DebugLogger.D1(logname, "Config.packageName is invalid. getPackageName():" + getPackageName() + " Config.packageName:" + Config.packageName, null);
        }

        RootPathDetector.detect();
        
        // The stored timestamp defaults to 0, so a first launch or a new build forces a full
        // rebuild. The new timestamp is saved before the rebuild runs.
        boolean shouldRebuildDataDir = !timeStampMatch();
        if (shouldRebuildDataDir) 
            saveBuildTimeStamp();
        
        try {
            DataInstaller.RebuildDataDir(getResources(), shouldRebuildDataDir);
            Config.reload(Config.RELOAD_AFTER_REBUILD_DATA);
        } catch (Exception e) {
        }
        
        serviceRunner = new ServiceRunner(anApplication);
        // Seeds lastSurfaceWidth/Height from the display so that getScreenSizes and
        // getDeviceDependentMaxMemory have values before any surface reports a size.
        resetScreenSizes();

        super.onCreate();
    }

    /**
     * Runs the start-up steps that need granted permissions: logging, config, services, and a
     * storage check. The check is made with notify false, so a missing card is only logged, while
     * a present card clears any old notice and closes InsertSDCard.
     */
    public void onPermissionsGranted() {
        DebugLogger.init();

        Config.initialize();
        
        serviceRunner.startServices();

        checkForSDCard(false);

        // Debug path: unpacks gdbserver, kills any running copy, loads the native part if needed,
        // and starts gdbserver attached to this process on port 1234. It then sleeps for the
        // configured time so the server can attach. Any failure is only logged.
        if (Config.getBool("debug", "gdb", false)) {
            try {
                DebugLogger.D3( logname, "trying to start gdb" );
                DataInstaller.unpackDebugger(getResources());
                killOldDebugger();

                DebugLogger.D4(logname, "native load start");
                if (!NNG_FullyLoaded)
                    NNG.reInit();
                DebugLogger.D4(logname, "native load done, waiting for debugger...");
                Runtime.getRuntime().exec(
                        new String[]{Config.serverFolder + "gdbserver",
                                ":1234", "--attach", "" + android.os.Process.myPid()});

                // wait until gdb server initializes
                Thread.sleep(Config.getInt("android", "wait_for_gdbserver", Config.def_wait_for_gdbserver));
                DebugLogger.D4(logname, "debugger wait done");

            } catch (Exception e) {
                DebugLogger.D3(logname, e.getMessage());
            }
        }
        
    }
    
    /**
     * Until this runs, surfaceSizeChanged and surfaceDestroyed only record state and forward
     * nothing; unregisterInterfaces clears the flag again.
     */
    public void onGuiSurfaceCreated() {
    	guiSurfaceCreated = true;
    }
    
    /**
     * Builds a GMT offset label and uses it for logging, and as the zone ID when no Olson ID has
     * this raw offset. Example: -330 gives sign '-', 5 hours and 30 minutes, so "GMT-05:30".
     */
    public void sendCurrentTimeZone(int offset_in_minutes){
        int sign_as_ascii = '+';
        if(offset_in_minutes < 0){
            sign_as_ascii = '-';
        }
        // Math.abs is applied before dividing, so -90 gives 1 hour and 30 minutes rather than -1
        // and -30.
        int offset_hours = Math.abs(offset_in_minutes) / 60;
        int offset_minutes = Math.abs(offset_in_minutes) % 60;
        String offsetString = String.format(Locale.US, "GMT%c%02d:%02d", 
                (char)sign_as_ascii, offset_hours, offset_minutes);
        // AlarmManager takes only Olson IDs from Android M on, so a zone with that raw offset is
        // set (60 gives "Africa/Algiers"); the GMT form is left only for an offset that has none.
        String[] zoneIds = TimeZone.getAvailableIDs(offset_in_minutes * 60 * 1000);
        String zoneId = zoneIds.length > 0 ? zoneIds[0] : offsetString;
        DebugLogger.D3(logname, "Setting timeZone to \"" + zoneId + "\" (" + offsetString + ")");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setTimeZone(zoneId);
    }
    
    /**
     * Has no effect when no activity is attached; unlike requestActivityOrientation, the request
     * is not queued.
     */
    public void setSleepMode(boolean allow_sleep){
    	IgoActivity app = getIgoActivity();
    	if ( app != null )
    	{
    		DebugLogger.D3( logname , "setSleepMode " + allow_sleep + " igo: " + app );
    		app.SetSleepMode( allow_sleep );
    	}
    }
    
    public void setShutdownBlock(boolean block) {
        DebugLogger.D3(logname, "setShutdownBlock " + block);
        ResumeHandler.INSTANCE.setShutdownBlock(block);
    }

	/**
	 * Tracks surface 0 only; other surfaces do not change it.
	 */
	private boolean mainSurfacePresent = false;
	/**
	 * Holds the size last reported for any surface index, not only the main one, or the display
	 * size set by resetScreenSizes.
	 */
	private int lastSurfaceWidth;
	private int lastSurfaceHeight;
	/**
	 * Gates forwarding of surface events to AndroidGo; set by onGuiSurfaceCreated and cleared by
	 * unregisterInterfaces.
	 */
	private boolean guiSurfaceCreated = false;
	/**
	 * Monitor that guards the surface fields and keeps the forwarded size-changed and destroyed
	 * calls in order.
	 */
	private String surfaceSizeTransferLockObj = "surfaceSizeTransferLockObj";
	
	/**
	 * Forwards the change to AndroidGo only after the GUI surface exists, but always records the
	 * size so that getSurfaceSize and getScreenSizes can report it later.
	 */
	public void surfaceSizeChanged(int surface, int surfaceWidth, int surfaceHeight) {
		synchronized (surfaceSizeTransferLockObj) {
			if (guiSurfaceCreated)
				AndroidGo.getInstance().callIgoSync("android.surface_size_changed",
					surface, surfaceWidth, surfaceHeight);
			lastSurfaceWidth = surfaceWidth;
			lastSurfaceHeight = surfaceHeight;
			// surface 0 is the main surface
			if (surface == 0)
				mainSurfacePresent = true;
		}
	}
	
	/**
	 * Leaves the last width and height in place; only presence of the main surface is cleared.
	 */
	public void surfaceDestroyed(int surface) {
		synchronized (surfaceSizeTransferLockObj) {
			if (surface == 0)
				mainSurfacePresent = false;
			if (guiSurfaceCreated)
				AndroidGo.getInstance().callIgoSync("android.surface_destroyed", surface);
		}
	}
	
    /**
     * Starts the alert activity by action, limited to this package. FLAG_ACTIVITY_NEW_TASK is
     * required because the start comes from the application context rather than from an activity,
     * and SINGLE_TOP reuses an instance already on top.
     */
    public void alert(String msg) {
        DebugLogger.D4(logname, "alert: "+msg);
        
        Intent lIntent = new Intent("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
        lIntent.setPackage(getPackageName());
        lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
        lIntent.putExtra(Intent.EXTRA_TEXT, msg);

        startActivity(lIntent);
        
    }

    /**
     * Same launch as the single-argument alert, with extras for the sender ID, a reaction string,
     * a timeout and up to three button labels.
     */
    public void alert(String msg, int sender, String reaction, int timeout, String... buttons) {
        DebugLogger.D4(logname, "alert: "+msg);

        Intent lIntent = new Intent("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT");
        lIntent.setPackage(getPackageName());
        lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
        lIntent.putExtra(Intent.EXTRA_TEXT, msg);
        lIntent.putExtra("ClientId", sender);
        lIntent.putExtra("Intent", reaction);
        lIntent.putExtra("Timeout", timeout);

        // at most three buttons, stopping at the first empty one
        int n = 0;
        for(String s: buttons) {
            if(s == null || s.equals("")) break;
            n++;
            lIntent.putExtra("Button"+n, s);
            if(n == 3) break;
        }
        lIntent.putExtra("NofUserButtons", n);

        startActivity(lIntent);

    }

    public void alert(int msgId) {
        alert(getResources().getString(msgId));
    }

    /** show or remove SD card notification depending on whether
     * Config.sdcardDir or the external storage is available */
    synchronized public static boolean checkForSDCard(boolean notify) {

    	boolean folder_exists = false;
    	try {
    		folder_exists = StreamUtility.isDirectory(Config.sdcardDir) 
    				|| Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	} catch (Exception e) {
    		DebugLogger.D2(logname, "checkForSDCard: unwanted exception", e);
    	}
    	if (!folder_exists) {
    		DebugLogger.D3(logname, "SD card missing: " + Config.sdcardDir);        	        	
        	if (notify)
        		showSDNotification(true);
    	} else {
    		showSDNotification(false);
    		// check if we are in insertsdcard activity, if so - finish it
    		InsertSDCard isd = getInsertSDCard();
    		if (isd != null) {
    			isd.finish();
    			setInsertSDCard(null);
    		}
    	}
    	return folder_exists;
    }

    /** make or delete SD card missing notification 
     * caller must provide synchronization for isThereSDNotification */
    private static void showSDNotification(boolean show) {
    	NotificationManager nm = (NotificationManager) anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    	if (isThereSDNotification() == show)
    		return; // nothing to do
    	if (show == true) {
	    	String msg = anApplication.getString(R.string.sdcard_missing);
			Intent intent = new Intent(InsertSDCard.ACTION_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP
					|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_FROM_BACKGROUND);
			// Both PendingIntents use request code 0, but their actions differ, so the system
			// keeps them as separate intents.
			PendingIntent pi = PendingIntent.getActivity(anApplication, 0,intent, 0);
            Notification notif = NotificationCreator.create(anApplication.getApplicationContext(), anApplication.getString(R.string.app_name), msg, pi);
			intent = new Intent(InsertSDCard.ACTION_CLEAR);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP
					|Intent.FLAG_FROM_BACKGROUND);                    				
			notif.deleteIntent = PendingIntent.getActivity(anApplication, 0, intent, 0);
			// 0 turns off the default sound, vibration and lights for this notice.
			notif.defaults = 0;
	    	nm.notify(NOTIFY_ID_MISSING_SDCARD, notif);
    	} else
	    	nm.cancel(NOTIFY_ID_MISSING_SDCARD);
    	hasPendingSDNotification = show;
    }

    /** self-synchronized */
    synchronized public static boolean isThereSDNotification() {
    	return hasPendingSDNotification;
    }
    
    /** self-synchronized */
    synchronized public static void setSDNotificationCleared(boolean isCleared) {
    	hasPendingSDNotification = !isCleared;
    }

	public void startMainActivityInForeground() {
		IgoActivity.startInForeground(0);
	}

	public void uiWantGpsListener(int wantListenerInt) {
		// Any nonzero value means the listener is wanted.
		boolean wantListener = wantListenerInt != 0;
		DebugLogger.D5(logname, "uiWantGpsListener: " + wantListenerInt);
		ServerRunner.uiWantGpsListener(wantListener);
	}
	
	/**
	 * Holds the first size pair (x, y) and the second pair (x2, y2), the second normally being the
	 * other orientation. A pair of zeros means the config entry gave no such size. Instances are
	 * made only by getScreenSizes.
	 */
	public final class ScreenSizes {
        public int mSize_x, mSize_y, mSize_x2, mSize_y2;
        boolean mOrientationIsFixed;

        private ScreenSizes() {
        }

        public boolean isOrientationFixed() {
            return mOrientationIsFixed;
        }
    }

    /**
     * Falls back to 800x480 when reading the default display throws. The annotation only affects
     * lint; the call runs on every API level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void resetScreenSizes() {
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Point res = new Point(800, 480);
        try {
            windowManager.getDefaultDisplay().getSize(res);

        } catch(Exception e) {
            DebugLogger.D1(logname, "Could not get screen sizes", e);
        }

        lastSurfaceWidth = res.x;
        lastSurfaceHeight = res.y;
    }

    /**
     * Derives the sizes the UI should use from the last surface size and the rawdisplay/screen_xy
     * setting. Every size taken from the surface is rounded up to an even number: 1079 becomes
     * 1080. In the fixed-table branch this may also overwrite Config.fullscreen.
     */
    public ScreenSizes getScreenSizes() {
    	int x = lastSurfaceWidth, y = lastSurfaceHeight;
    	
    	{
    		// screen sizes must be always divisable by 2
    		int x_tweak = x % 2 != 0 ? 2-x%2 : 0;
    		int y_tweak = y % 2 != 0 ? 2-y%2 : 0;
    		if ( x_tweak != 0 || y_tweak !=0 ) {
    			DebugLogger.D2(logname, "getScreenSizes: odd display size reported by getDisplayResolution(): "
    					+ "(" + x + "x" + y + "), correcting");
    		}
    		x += x_tweak;
    		y += y_tweak;
    	}

		DebugLogger.D3(logname, String.format("getScreenSizes: Display: width=%d height=%d", x, y));

    	String screen_xy_param = Config.getString( "rawdisplay", "screen_xy", "auto");
    	ScreenSizes sizes = new ScreenSizes();
    	int sel_x, sel_y, sel_x2, sel_y2;
    	
    	// Auto mode: the first pair is the last surface size and the second is its transpose, both
    	// made even. Example: 1080x1921 gives (1080,1922) and (1922,1080), and the orientation
    	// stays free unless the boot orientation is set.
    	if ( screen_xy_param.equalsIgnoreCase( "auto" ) )
    	{
    		// user wants to autodetect, sizes are taken from the last surface size

    		// screen sizes must be always divisable by 2
    		sel_x = lastSurfaceWidth;
    		sel_y = lastSurfaceHeight;
    		int x_tweak = sel_x % 2 != 0 ? 2-sel_x%2 : 0;
    		int y_tweak = sel_y % 2 != 0 ? 2-sel_y%2 : 0;
    		if ( x_tweak != 0 || y_tweak !=0 ) {
    			DebugLogger.D2(logname, "getScreenSizes: odd size reported by getAvailableScreenSize(true): "
    					+ "(" + sel_x + "x" + sel_y + "), correcting");
    		}
    		sel_x += x_tweak;
    		sel_y += y_tweak;
    		
    		// screen sizes must be always divisable by 2
    		sel_x2 = lastSurfaceHeight;
        	sel_y2 = lastSurfaceWidth;
        	x_tweak = sel_x2 % 2 != 0 ? 2-sel_x2%2 : 0;
    		y_tweak = sel_y2 % 2 != 0 ? 2-sel_y2%2 : 0;
    		if ( x_tweak != 0 || y_tweak !=0 ) {
	    		DebugLogger.D2(logname, "getScreenSizes: odd size reported by getAvailableScreenSize(false): "
	    				+ "(" + sel_x2 + "x" + sel_y2 + "), correcting");
    		}
    		sel_x2 += x_tweak;
            sel_y2 += y_tweak;
            sizes.mSize_x = sel_x;
            sizes.mSize_y = sel_y;
            sizes.mSize_x2 = sel_x2;
            sizes.mSize_y2 = sel_y2;
    	}
    	else 
    	{
            {
                // Table mode: a comma-separated list of entries
                // "minW_minH:W1xH1/W2xH2[:fullscreen]". Config.fullscreen is the starting value
                // and is kept when no entry matches.
                boolean fullscreen = Config.fullscreen;

                boolean swapped = false;

                // Normalizes the display to landscape (x >= y) with an XOR swap; swapped records
                // this so the chosen pairs can be switched back at the end.
                if (x < y) {
                    x = x ^ y;
                    y = x ^ y;
                    x = x ^ y;
                    swapped = true;
                }

                String[] entries = screen_xy_param.split(",");

                Pattern pattern = Pattern.compile("(\\d+)_(\\d+):(\\d+)x(\\d+)/(\\d+)x(\\d+)((:fullscreen)?)");

                long resolution = 0;
                sel_x = 0;
                sel_y = 0;
                sel_x2 = 0;
                sel_y2 = 0;
                for (String entry : entries) {
                    Matcher matcher = pattern.matcher(entry);
                    if (matcher.matches()) {
                        int reg_x = Integer.parseInt(matcher.group(1));
                        int reg_y = Integer.parseInt(matcher.group(2));
                        long res = (long)reg_x * (long)reg_y;

                        // Picks the entry that fits the display and has the largest minimum
                        // resolution, with a later entry winning a tie. Example: on 1280x720 with
                        // "800_480:…,1280_720:…", both entries fit and the second wins because
                        // 921600 > 384000.
                        if ((x >= reg_x) && (y >= reg_y) && (res >= resolution)) {
                            sel_x = Integer.parseInt(matcher.group(3));
                            sel_y = Integer.parseInt(matcher.group(4));

                            sel_x2 = Integer.parseInt(matcher.group(5));
                            sel_y2 = Integer.parseInt(matcher.group(6));

                            fullscreen = matcher.group(7).equals(":fullscreen");

                            resolution = res;
                        } else {
                            DebugLogger.D2(logname, String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)", x, y, sel_x, sel_y));
                            // When nothing has been chosen yet, a non-fitting entry is taken as a
                            // fallback. resolution stays 0, so any later entry that fits still
                            // replaces it.
                            if (sel_x == 0) {
                                DebugLogger.D2(logname, String.format("getScreenSizes: display was detected 0x0, choosing the first one"));
                                sel_x = Integer.parseInt(matcher.group(3));
                                sel_y = Integer.parseInt(matcher.group(4));

                                sel_x2 = Integer.parseInt(matcher.group(5));
                                sel_y2 = Integer.parseInt(matcher.group(6));

                                fullscreen = matcher.group(7).equals(":fullscreen");

                                DebugLogger.D2(logname, String.format("getScreenSizes: display (%dx%d) is smaller than required (%dx%d)", x, y, reg_x, reg_y));

                            }
                        }
                    } else {
                        // Entries that do not match the pattern are ignored apart from this log
                        // line.
                        DebugLogger.D2(logname, "getScreenSizes screen_xy entry: (" + entry + ")");
                    }
                }

                // On a portrait display the two pairs are exchanged, so the first pair describes
                // the current orientation.
                if (swapped) {
                    // exchange the first and the second size of the entry
                    sel_x = sel_x ^ sel_x2;
                    sel_x2 = sel_x ^ sel_x2;
                    sel_x = sel_x ^ sel_x2;

                    sel_y = sel_y ^ sel_y2;
                    sel_y2 = sel_y ^ sel_y2;
                    sel_y = sel_y ^ sel_y2;
                }

                // Writes the result back into global config, which other code reading
                // Config.fullscreen will see.
                Config.fullscreen = fullscreen;

                sizes.mSize_x = sel_x;
                sizes.mSize_y = sel_y;
                sizes.mSize_x2 = sel_x2;
                sizes.mSize_y2 = sel_y2;

                // orientation is fixed when only one of the two sizes is given and it is not square
                sizes.mOrientationIsFixed = (sel_x2 == 0 && sel_x != sel_y)
                        || (sel_x == 0 && sel_x2 != sel_y2);
            }
        }

        // override orientation restriction
        int boot_orientation = Config.getInt("rawdisplay", "orientation", -1);
        // -1 is the default meaning no configured orientation; any other value also fixes the
        // orientation, in either branch.
        sizes.mOrientationIsFixed |= boot_orientation != -1;

    	DebugLogger.D3(logname, String.format("getScreenSizes: %d,%d --> %d,%d %d,%d is_orientation_fixed: %b",
    			x, y, sel_x, sel_y, sel_x2, sel_y2, sizes.isOrientationFixed()));

        return sizes;
    }
    
    public int getDisplayDensityDpi() {
    	// Reads the density from the system resources rather than from this application's context.
    	return Resources.getSystem().getDisplayMetrics().densityDpi;
    }
    
    /**
     * The codes are returned as plain ints through AndroidGo, so changing a value changes the
     * answer callers receive.
     */
    enum MultitouchSupport {
    	None(0),
    	Basic(1),
    	Distinct(2),
    	JazzHand(3);
    	
    	public final int code;
    	MultitouchSupport(int code) {
    		this.code = code;
    	}
    }
    
    /**
     * Checks from the most capable feature down and stops at the first hit, so a jazzhand device
     * reports 3 even though it also has the lesser features.
     */
    public int getDisplayMultitouchSupport() {
    	int code;
    	PackageManager pm = getPackageManager();
    	if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND))
    		code = MultitouchSupport.JazzHand.code;
    	else if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
    		code = MultitouchSupport.Distinct.code;
    	else if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
    		code = MultitouchSupport.Basic.code;
    	else
    		code = MultitouchSupport.None.code;
    	return code;
    }

    /**
     * Work that needs an activity; it is always run on that activity's UI thread.
     */
    interface IActivityCommand {
        void run(IgoActivity ma);
    }

    /**
     * Commands waiting for an activity; guarded by the application's monitor through the
     * synchronized methods runActivityCommand and runActivityCommands.
     */
    private List<IActivityCommand> mActivityCommands = new ArrayList<IActivityCommand>();

    public OutArgs getSurfaceSize() {
        // Reads the surface fields without the surface lock, so the three values may come from
        // different updates.
        return new OutArgs(lastSurfaceWidth, lastSurfaceHeight, mainSurfacePresent);
    }

    /**
     * Estimates a memory budget from surface area and total device RAM. Example with defaults:
     * 800x480 is 384000 pixels, giving 16 MiB; 1 GiB total over 512 MiB gives 2 × 80 MiB = 160
     * MiB. The sum, 176 MiB, is under the 300 MiB cap.
     */
    public int getDeviceDependentMaxMemory() {
        float total_memory = maxMemory();
        float referenceResolution = Config.getInt("gtmc", "reference_resolution", 384000); 
        float referenceMemory = Config.getInt("gtmc", "reference_memory", 512 * 1024 * 1024);
        // -1 tells the caller no estimate could be made, because a size, the total memory or a
        // reference value is not positive.
        if (lastSurfaceWidth <= 0 || lastSurfaceHeight <= 0 || total_memory <= 0 || referenceResolution <= 0 || referenceMemory <= 0) return -1;
        /* memory grows with the surface resolution relative to the reference resolution
         * and with the total device memory relative to the reference memory,
         * capped by max_memory_limit */
        float memory_per_pixel_ratio = Config.getInt("gtmc", "memory_per_resolution_ratio", 16 * 1024 * 1024);
        float memory_per_max_memory_ratio = Config.getInt("gtmc", "memory_per_max_memory_ratio", 80 * 1024 * 1024);
        int result = (int)(memory_per_pixel_ratio * (lastSurfaceWidth * lastSurfaceHeight / referenceResolution) +
                memory_per_max_memory_ratio * (total_memory / referenceMemory));
        int limit = Config.getInt("gtmc", "max_memory_limit", 300 * 1024 * 1024);
        result = result < limit ? result : limit;
        return result;
    }

    public void generateHapticFeedback(boolean as_start_button_was_pressed) {
        // Needs a map view to exist already; getMapView returns whatever createMapView stored.
        View view = getMapView().asView();
        int virtual_key_code;
        if (as_start_button_was_pressed) {
            virtual_key_code = HapticFeedbackConstants.VIRTUAL_KEY;
        } else {
            virtual_key_code = HapticFeedbackConstants.VIRTUAL_KEY_RELEASE;
        }
        // FLAG_IGNORE_VIEW_SETTING makes the feedback happen even when the view has haptic
        // feedback turned off.
        view.performHapticFeedback(virtual_key_code, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    public boolean is_gles2_supported() {
    	ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);	
    	ConfigurationInfo info = manager.getDeviceConfigurationInfo();	
    	// reqGlEsVersion stores the major version in its upper 16 bits, so 0x20000 is OpenGL ES
    	// 2.0.
    	boolean supported = info.reqGlEsVersion >= 0x20000;
    	return supported;
    }

    /**
     * Reaches the activity through runActivityCommand, so the request is queued when no activity
     * is attached yet.
     */
    public void requestActivityOrientation(final int orientation) {
        runActivityCommand(new IActivityCommand() {
            @Override
            public void run(IgoActivity ma) {
                ma.requestOrientation(orientation);
            }
        });
    }

    /**
     * Stores the activity under shortLock, then flushes queued commands after releasing it. The
     * flush takes the application's monitor, and shortLock must not be held while another lock is
     * taken.
     */
    public static void setIgoActivity( IgoActivity ma , boolean runActivityCommands)  {
    	synchronized( shortLock ) {
    		theIgoActivity = ma;
    	}

        if (theIgoActivity != null && runActivityCommands) {
            anApplication.runActivityCommands();
        }
    }
    
    public static IgoActivity getIgoActivity () {
    	synchronized( shortLock ) {
    		return theIgoActivity;
    	}
    }

    /** synchronized */
    synchronized public void runActivityCommand(final IActivityCommand ac) {
        final IgoActivity ma = getIgoActivity();
        if (ma != null) {
            ma.runOnUiThread(new Runnable() {
                public void run() {
                    ac.run(ma);
                }
            });
        } else {
            mActivityCommands.add(ac);
        }
    }
    
    /** synchronized */
    synchronized private void runActivityCommands() {
        final IgoActivity ma = getIgoActivity();
        final List<IActivityCommand> commands = new ArrayList<Application.IActivityCommand>(mActivityCommands);
        mActivityCommands.clear();

        ma.runOnUiThread(new Runnable() {
            public void run() {
                for (Application.IActivityCommand ac : commands) {
                    ac.run(ma);
                }
            }
        });
    }
    
    /**
     * notify wakes the registerInterfaces call waiting for the service.
     */
    public static void setMainService (MainService ms) {
    	synchronized( mainServiceLock ) {
    		theMainService = ms;
    		mainServiceLock.notify();
    	}
    }
    
    public static void setMapView (IMapView mw) {
    	synchronized( shortLock ) {
            DebugLogger.D5(logname, (mw == null ? "setMapView NULL" : "setMapView VALID") );
    		theMapView = mw;
    	}
    }

    /**
     * Returns the existing map view or builds one with the application context. Examples: driver
     * "" or "gles2" (upper-cased to GLES2) give a GLMapView when GLES2 is supported; "SOFT" gives
     * a MapView.
     */
    public final IMapView createMapView () {
        synchronized(createMapViewLock) {
            IMapView mv = getMapView();
            if (mv == null) {
                Application anApp = Application.anApplication;
                // OpenGL is used only if the driver setting allows it and GLES2 is supported
                String driver = Config.getString("rawdisplay", "driver", "").toUpperCase();
                if ((driver.isEmpty() || driver.contains("GLES")) && anApp.is_gles2_supported())
                    mv = new GLMapView(anApp.getApplicationContext());
                else
                    mv = new MapView(anApp.getApplicationContext());
                setMapView(mv);
            }
            return mv;
        }
    }

    public static IMapView getMapView () {
    	synchronized( shortLock ) {
    		return theMapView;
    	}
    }
    
    static public int getSoundStream () {
    	synchronized( shortLock ) {
			return Sound.getInstance().mSoundStream;
    	}
    }
    
    /**
     * Created lazily. On first creation a language-check result handler is registered with the
     * activity, or queued until one is attached. That is done outside shortLock, since
     * runActivityCommand takes the application's monitor.
     */
    static public TTSSpeaker getTTSSpeaker () {
    	// A local copy lets the speaker be returned and captured after shortLock is released.
    	final TTSSpeaker speaker;
    	boolean created = false;
    	synchronized( shortLock ) {
    		if ( mTtsSpeaker == null ) {
    			mTtsSpeaker = TTSSpeakerFactory.newInstance();
    			created = true;
    		}
    		speaker = mTtsSpeaker;
    	}
    	if ( created ) {
    		anApplication.runActivityCommand(new IActivityCommand() {
    			public void run(IgoActivity ma) {
    				ma.addActivityResultHandler(new TTSSupportedLangResultHandler(speaker));
    			}
    		});
    	}
    	return speaker;
    }
    
    static public AudioManager getAudioManager () {
    	synchronized( shortLock ) {
    		// Fetched once from the system service and cached for later calls.
    		if ( mAudioManager == null ) {
    			mAudioManager = (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
    		}
    		return mAudioManager;
    	}
    }
    
    /**
     * Creation is posted to the UI thread, so a call from another thread gets null until that
     * runs. A call on the UI thread gets the new recognizer at once, and with no activity attached
     * it stays null.
     */
    static public ASRRecognizer getASRRecognizer () {
		if (mAsrRecognizer == null) {
			if (getIgoActivity() != null) {
				getIgoActivity().runOnUiThread(new Runnable() {
					public void run () {
						mAsrRecognizer = new ASRRecognizer(getIgoActivity());
					}
				});
			}
		}
		return mAsrRecognizer;
    }

    // result is treated as boolean
    // WARNING: do NOT call any locking stuff under TTS test
    static public int TTS_TestLanguageAndVoice( String language , String voice ) {
    	// Returns 1 or 0 rather than a boolean.
    	return getTTSSpeaker().testLanguageAndVoice(language, voice) ? 1 : 0;
    }
    
    public static HttpUtility getHttpUtility() {
    	synchronized( shortLock ) {
    		// Created lazily on first request and shared until dropHttpUtility.
    		if ( httpUtility == null ) {
    			httpUtility = new HttpUtility();
    		}
    		return httpUtility;
    	}
    }
    
    /**
     * Detaches the instance under shortLock and closes it outside the lock, so closing never runs
     * under shortLock. The next getHttpUtility builds a fresh one.
     */
    public static void dropHttpUtility() {
    	HttpUtility copy;
    	synchronized( shortLock ) {
    		copy = httpUtility;
    		httpUtility = null;
    	}
    	if ( copy != null )
    		copy.close();
    }
    
    public static AntHttpUtility getAntHttpUtility() {
    	synchronized( shortLock ) {
    		if ( antHttpUtility == null ) {
    			antHttpUtility = new AntHttpUtility();
    		}
    		return antHttpUtility;
    	}
    }
    
    /**
     * Same detach-then-close pattern as dropHttpUtility.
     */
    public static void dropAntHttpUtility() {
        AntHttpUtility copy;
    	synchronized( shortLock ) {
    		copy = antHttpUtility;
    		antHttpUtility = null;
    	}
    	if ( copy != null )
    		copy.close();
    }
    
    /**
     * The InsertSDCard activity currently open, or null; checkForSDCard finishes it once storage
     * is back.
     */
    public static void setInsertSDCard (InsertSDCard isd) {
    	synchronized( shortLock ) {
    		theInsertSDCard = isd;
    	}
    }
    
    public static InsertSDCard getInsertSDCard() {
    	synchronized( shortLock ) {
    		return theInsertSDCard;
    	}
    }
    
    public static void setBootTime (long time) {
    	synchronized( shortLock ) {
    		bootTime = time;
    	}
    }
    
    public static long getBootTime () {
    	synchronized( shortLock ) {
    		return bootTime;
    	}
    }
    
    /**
     * Free RAM in bytes from the MemFree line, capped at Integer.MAX_VALUE.
     */
    public static int freeMemory() {
		InputStream fr = null;
    	int mem = 0;
    	try {
    		if (!Config.silent_startup) DebugLogger.D4(logname, "Trying to open /proc/meminfo fd");
    		fr = new FileInputStream("/proc/meminfo");
    		byte[] buff = new byte[2000];
    		String meminfo = new String(StreamUtility.readInputStream(fr, buff.length));
    		// (?s) lets .* span lines. Example: "MemFree: 123456 kB" gives 123456 << 10 =
    		// 126418944 bytes; more than Integer.MAX_VALUE bytes answers Integer.MAX_VALUE. Without
    		// a MemFree line, parseLong throws and the JVM's free memory is returned instead.
    		meminfo = meminfo.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1");
    		// The shift by 10 turns kibibytes into bytes.
    		mem = (int) Math.min(Long.parseLong(meminfo) << 10, Integer.MAX_VALUE);
    	} catch (Exception e) {
    		DebugLogger.D2(logname, "/proc/meminfo", e);
            mem = (int)Runtime.getRuntime().freeMemory();
    	} finally {
    		if(fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					DebugLogger.D2(logname, "closing /proc/meminfo", e);
				}
			}
    	}
    	return mem;
    }

    /**
     * Total RAM in bytes from MemTotal, kept as a long with no cap. Example: "MemTotal: 2048000
     * kB" gives 2097152000. When the file cannot be read or parsed, it assumes 1 GiB.
     */
    public static long maxMemory() {
        InputStream fr = null;
        long mem = 0;
        try {
            if (!Config.silent_startup) DebugLogger.D4(logname, "Trying to open /proc/meminfo fd");
            fr = new FileInputStream("/proc/meminfo");
            byte[] buff = new byte[2000];
            String meminfo = new String(StreamUtility.readInputStream(fr, buff.length));
            meminfo = meminfo.replaceFirst("(?s).*MemTotal:\\s+(\\d+).*", "$1");
            mem = Long.parseLong(meminfo) << 10;
        } catch (Exception e) {
            DebugLogger.D2(logname, "/proc/meminfo; maxMemory set to 1 GB", e);
            mem = 1024 * 1024 * 1024;
        } finally {
            if(fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    DebugLogger.D2(logname, "closing /proc/meminfo", e);
                }
            }
        }
        return mem;
    }
    
    static public void startSensors () {
    	// Sensors start only when gps/sensors_on allows it; the helper is created on first start.
    	if ( Config.getBool("gps", "sensors_on", Config.def_sensors_on) )
    		getSensorUtility().startSensors();
    }
    
    /**
     * Takes the helper without creating one, so stopping before any start does nothing.
     */
    static public void stopSensors () {
    	SensorUtility copy;
    	synchronized( shortLock ) {
    		copy = theSensorUtility;
    	}
   		if ( copy != null )
   			copy.stopSensors();
    }
    
    static private SensorUtility getSensorUtility () {
    	synchronized( shortLock ) {
    		if ( theSensorUtility == null ) {
    			theSensorUtility = new SensorUtility();
    		}
    		return theSensorUtility;
    	}
    }

    /**
     * A start stamps the current time. A finish clears the stamp and wakes every waiter, so they
     * stop before their timeout.
     */
    static public void setMediaScanning (boolean scan_start) {
    	synchronized( shortLock ) {
    		mediascanning_timestamp = scan_start ? SystemClock.elapsedRealtime() : 0;
    	}
		// wake up waiters as soon as scanning has finished
   		if ( ! scan_start )
   			synchronized(mediascanning_event) { mediascanning_event.notifyAll(); }
    }
    
    /**
     * Waits while a scan is marked, for at most the configured timeout counted from the scan's
     * start. Example: start at 10000 ms, timeout 30000, now 25000 gives a wait of 15000 ms; past
     * 40000 the time is not positive and it returns at once.
     */
    static public void waitMediaScanning () {
    	long wait_time = -1;
    	// first check how long we may still wait
    	synchronized( shortLock ) {
    		long now = SystemClock.elapsedRealtime();
    		// go wait when the scanning marker has not timed out yet
    		wait_time = 0 < mediascanning_timestamp ?
    				(mediascanning_timestamp + Config.getInt("android", "mediascanning_timeout", Config.def_mediascanning_timeout)) - now : 0; 
    	}    	
    	if ( 0 < wait_time ) {
			synchronized(mediascanning_event) {
				// An interrupt simply ends the wait early.
				try { mediascanning_event.wait( wait_time ); } catch ( InterruptedException e ) {}
			} 
    	}
    }
    
    /**
     * Applies the Bluetooth SCO and speakerphone settings only when android/setup_audio_path is
     * on. bt_route supplies the defaults: 0x10 turns SCO on and the speaker off, and 0x2 turns the
     * speaker on.
     */
    static public void setupAudioPath (AudioManager au) {
		if (Config.getBool("android", "setup_audio_path", Config.def_setup_audio_path)) {
			int bt_route = Config.getInt("android", "bt_route", Config.def_bt_route);
			// bluetooth SCO (0x4) or A2DP (0x10) route bits
			boolean bt_sco_def_value = (bt_route & 0x14) != 0;
			boolean bt_sco = Config.getBool("android", "bt_sco_on", bt_sco_def_value);
			
			// speaker route bit
			boolean speaker_def_value = (bt_route & 0x2) != 0;
			boolean speaker = Config.getBool("android", "speakerphone_on", speaker_def_value);
			
			au.setMode(AudioManager.MODE_NORMAL);
			DebugLogger.D5(logname, "SCO BT before: "+au.isBluetoothScoOn());
			// SCO is started before it is flagged on, and flagged off before it is stopped.
			if (bt_sco)
				au.startBluetoothSco();
			au.setBluetoothScoOn(bt_sco);
			if (!bt_sco)
				au.stopBluetoothSco();
			DebugLogger.D5(logname, "SCO BT after: "+au.isBluetoothScoOn());
			
			// no start stop cycling for speaker
			DebugLogger.D5(logname, "Speakerphone before: "+au.isSpeakerphoneOn());
			au.setSpeakerphoneOn(speaker);
			DebugLogger.D5(logname, "Speakerphone after: "+au.isSpeakerphoneOn());
		}
    }
    
    static public Geocoder getGeocoder () {
    	// Created lazily without a lock.
    	if ( theGeocoder == null )
    		theGeocoder = new Geocoder(anApplication);
    	return theGeocoder;
    }
    
    static private final long BUILD_TIMESTAMP = BuildConfig.TIMESTAMP;
    /**
     * The stored value defaults to 0, so with no saved timestamp this returns false.
     */
    public boolean timeStampMatch() {
        SharedPreferences sp = getSharedPreferences(
                "PREVIOUS_TIMESTAMP", Context.MODE_PRIVATE);
        return sp.getLong("build_timestamp", 0) == BUILD_TIMESTAMP;
    }
    
    private void saveBuildTimeStamp() {
        SharedPreferences sp = getSharedPreferences(
                "PREVIOUS_TIMESTAMP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("build_timestamp", BUILD_TIMESTAMP);
        // apply() writes in the background, so the new timestamp is in memory at once but may not
        // yet be on disk.
        editor.apply();
    }
    
    /** return true if locale has been changed since saveCurrentLocale */
    public static boolean localeHasBeenChanged () {
    	// False until saveCurrentLocale has stored a locale.
    	return savedOSLocale != null && !savedOSLocale.equals(getOSLocale());
    }
    
    /** comma separated language key(s) matching the OS locale */
    public static String getOSLanguageKeys() {
    	// Android language + country, the mandatory one
    	// language
    	
    	String androidAll = getOSLocale();
    	
    	String langMain = locale2LanguageKey(androidAll);
    	
    	String langOnly = null;
    	int underscore = androidAll.indexOf('_');
    	if (underscore >= 0) {
			langOnly = androidAll.substring(0,underscore);
			langOnly = locale2LanguageKey(langOnly);
    	}        	
    	 	
    	if (langMain != null) {
    		if (langOnly != null) {
    			langMain += "," + langOnly;
    		}
    	} else if (langOnly != null) {
    		langMain = langOnly;
    	} else {
    		// fall back to US english
    		langMain = "english US";
    	}
    	DebugLogger.D5(logname, "getOSLanguageKeys: " + androidAll + " => " + langMain);
    	return langMain;
    }

    /** sets current locale as last seen one, always returns true */
    public static boolean saveCurrentLocale() {
    	// Returns true on every call.
    	savedOSLocale = getOSLocale();
		return true;
    }
    
    public static String getOSLocale() {
    	// Used when the configuration cannot be read, for example before anApplication exists.
    	// Otherwise Locale.toString gives forms like "de_AT".
    	String locale = "en_US";
    	try {
    		Configuration conf = anApplication.getResources().getConfiguration();
    		locale = conf.locale.toString();
    	} catch (Exception e) {
    		DebugLogger.D2(logname, "Locale is not available, returning default");
    	}
		DebugLogger.D5(logname, "getOSLocale: " + locale);
    	return locale;
    }

    /** get language key for platform locale to be supplied to web services
     * note that result depends on files accessed through Config.sdcardDir too */
    private static String locale2LanguageKey(String locale) {
   	
    	// defer ini files reading until needed,
    	// SD card might appear later
    	if (oslangcodes_ini_builtin == null) {
	    	if(!NNG_FullyLoaded) {
	    		NNG.reInit();
	    	}
            try {
		    	oslangcodes_ini_builtin = StreamUtility.readFile(anApplication, R.raw.oslangcodes);      	
            }
            catch (Exception e) {
            	DebugLogger.D1(logname, "locale2LanguageKey", e);
            }
            
            try {
		       	// Reset before reading so a failed read leaves an empty text and the built-in
		       	// table is used.
		       	oslangcodes_ini_content = "";
        		oslangcodes_ini_content = StreamUtility.readFile(Config.sdcardDir + "content/config/oslangcodes.ini");
        	} catch (Exception e) {
        		DebugLogger.D5(logname, 
        				"locale2LanguageKey: content/config/oslangcodes.ini not found, using defaults");
        	}
	    }

    	// quote the locale, then escape backslashes for the replacement string
    	String quotedLocale = Pattern.quote(locale).replace("\\","\\\\");
    	String expression = 
    		"^\\s*aLanguage\\s*=\\s*(\"?)([^\"]*)\\1".replaceFirst("aLanguage", quotedLocale);
    	Pattern matchPattern = Pattern.compile( expression, Pattern.MULTILINE );

    	String value = null;
    	Matcher matcher = matchPattern.matcher( oslangcodes_ini_content );
    	if (matcher.find()) {
    		value = matcher.group(2);
    	} else {
    		matcher = matchPattern.matcher( oslangcodes_ini_builtin );
    		if (matcher.find())
    			value = matcher.group(2);
    	}
    	DebugLogger.D5(logname, "locale2LanguageKey: " + locale + " = " + value);
    	return value;
    }

    /**
     * Stores the caller's array as given, without a copy, and notifies ServerRunner outside
     * shortLock.
     */
    public static void setSatellites(int[] sats) {
        synchronized( shortLock ) {
            satellites = sats;
        }
        ServerRunner.onSatellitesChanged();
    }

    public static void clearSatellites() {
        synchronized( shortLock ) {
            // An empty array rather than null, so getSatellites returns an empty copy.
            satellites = new int[0];
        }
        ServerRunner.onSatellitesChanged();
    }

    /** returns a copy of the satellite data */
    public static int[] getSatellites() {
        synchronized( shortLock ) {
            // Copying under shortLock lets callers change the result without affecting the stored
            // array.
            int[] copy = new int[satellites.length];
            System.arraycopy(satellites, 0, copy, 0, satellites.length);
            return copy;
        }
    }

    public static void logBuild() {
        DebugLogger.D3("Application:logBuild", "BOARD = " + Build.BOARD);
        DebugLogger.D3("Application:logBuild", "BRAND = " + Build.BRAND);
        DebugLogger.D3("Application:logBuild", "DEVICE = " + Build.DEVICE);
        DebugLogger.D3("Application:logBuild", "DISPLAY = " + Build.DISPLAY);
        DebugLogger.D3("Application:logBuild", "FINGERPRINT = " + Build.FINGERPRINT);
        DebugLogger.D3("Application:logBuild", "HOST = " + Build.HOST);
        DebugLogger.D3("Application:logBuild", "ID = " + Build.ID);
        DebugLogger.D3("Application:logBuild", "MODEL = " + Build.MODEL);
        DebugLogger.D3("Application:logBuild", "PRODUCT = " + Build.PRODUCT);
        // Build.SERIAL exists only from Gingerbread on, so older platforms skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            DebugLogger.D3("Application:logBuild", "SERIAL = " + Build.SERIAL);
        }
        DebugLogger.D3("Application:logBuild", "TAGS = " + Build.TAGS);
        DebugLogger.D3("Application:logBuild", "TIME = " + Build.TIME);
        DebugLogger.D3("Application:logBuild", "TYPE = " + Build.TYPE);
        DebugLogger.D3("Application:logBuild", "USER = " + Build.USER);
        DebugLogger.D3("Application:logBuild", "VERSION.INCREMENTAL = " + Build.VERSION.INCREMENTAL);
        DebugLogger.D3("Application:logBuild", "VERSION.RELEASE = " + Build.VERSION.RELEASE);
        DebugLogger.D3("Application:logBuild", "VERSION.SDK = " + Build.VERSION.SDK_INT);
    }

    /**
     * Clears the cached language-code texts so the next lookup rereads both files, then reloads
     * config and reinitializes NNG.
     */
    public static void reInit() {
    	oslangcodes_ini_builtin = null;
    	oslangcodes_ini_content = "";

        Config.reload(Config.RELOAD_AT_REINIT);
        NNG.reInit();
    }

    /**
     * Stops the server or only suspends it, depending on exit, then finishes any attached activity
     * on its UI thread. Services are stopped only once a main service has been registered.
     */
    public static void exit(boolean exit) {
        Application.exitOnDestroy = exit;
        if (exit)
            ServerRunner.stopServer();
        else
            ServerRunner.suspendServer();
        final IgoActivity ma = getIgoActivity();
        if (ma != null) {
            ma.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ma.finish();
                    NNG_shouldMessageBoxOnRebuildDataDirFailure = true;
                }
            } );
        }
        if(theMainService != null) {
            serviceRunner.stopServices();
        }
    }

    /**
     * Calls exit and then blocks until ServerRunner reports ENGINE_STATUS_EXITED; an interrupt
     * only ends the block and is logged.
     */
    public static void blockWhileExit(boolean exit) {
        DebugLogger.D3(logname, "Exiting iGO...");
        exit(exit);
        try {
            DebugLogger.D3(logname, "Blocking system shutdown until iGO has successfully exited.");
            ServerRunner.waitForEngineStatus(ServerRunner.ENGINE_STATUS_EXITED, 0L);
            DebugLogger.D3(logname, "iGO closed successfully.");
        }
        catch(InterruptedException e) {
            DebugLogger.D3(logname, "Block interrupted.");
            e.printStackTrace();
        }
    }

    /** Drop services which may hold resources (the HTTP utilities).
     * With queue set the drop is done on a separate thread. */
    public static void dropServices(boolean queue) {
        if (queue) {
            Runnable queueDropServices = new Runnable() {
                public void run() {
                    dropServices(false);
                }
            };
            DebugLogger.D5(logname, "dropServices: request queued");
            new Thread(queueDropServices, "dropServices").start();
        } else {
            DebugLogger.D5(logname, "dropServices: dropHttpUtility");
            dropHttpUtility();
            DebugLogger.D5(logname, "dropServices: dropAntHttpUtility");
            dropAntHttpUtility();
        }
    }

    /** kill any running gdbserver process found in /proc */
    private void killOldDebugger() {
        new File("/proc").listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                try {
                    int pid = Integer.parseInt(name);
                    File status = new File(dir, name);
                    status = new File(status, "cmdline");
                    String line = StreamUtility.readFile(status.getPath());
                    int null_char = line.indexOf(0);
                    if (null_char < 0) return false;
                    line = line.substring(0, null_char);
                    if (!line.endsWith("gdbserver")) return false;
                    DebugLogger.D2(logname, "killing old debugger. pid = " + pid);
                    android.os.Process.killProcess(pid);
                } catch (Exception e) {}
                return false;
            }
        });
    }

    public static void debugSleep( int sec )
    {
    }

    /**
     * Registers this object's functors, then blocks until setMainService publishes a service. The
     * wait has a one-second timeout and rechecks, so a missed notify only delays it, and
     * interrupts are ignored. Only then does the service register its own interfaces.
     */
    public final void registerInterfaces() {
        DebugLogger.D4(logname, "registerInterfaces()");
        registerApplicationFunctors();
        synchronized(mainServiceLock) {
            while(theMainService == null) {
                try {
                    DebugLogger.D3(logname, "registerInterfaces(): waiting for MainService");
                    mainServiceLock.wait(1000L);
                }
                catch(InterruptedException e) {
                }
            }
            DebugLogger.D3(logname, "registerInterfaces(): MainService created");
        }
        if(theMainService != null) {
            theMainService.registerInterfaces();
        }
    }

    /**
     * Clears guiSurfaceCreated first so surface events stop being forwarded, then unregisters
     * observers and receivers and destroys the AndroidGo instance.
     */
    public final void unregisterInterfaces() {
        DebugLogger.D3(logname, "unregisterInterfaces()");
        guiSurfaceCreated = false;
        unregisterObservers(false);
        unregisterReceivers(false);
        unregisterFunctorCollections();
    }

    private List<IObserver> mContentObservers = new ArrayList<IObserver>();

    /**
     * Keeps the observer in the list so that unregisterObservers can later remove it from the same
     * ContentResolver.
     */
    public final void registerObserver(IObserver ob) {
        ContentResolver cr = getContentResolver();
        mContentObservers.add(ob);
        ob.registerContentObserver(cr);
    }

    public final void unregisterObservers(boolean allOnThisProcess) {
        ContentResolver cr = getContentResolver();
        for (IObserver o : mContentObservers) {
            o.unregisterContentObserver(cr);
        }
    }

    private List<IReceiver> mReceivers = new ArrayList<IReceiver>();

    /**
     * Registers the receiver and keeps it so that unregisterReceivers can remove it.
     */
    public final void registerReceiver(IReceiver rec) {
        mReceivers.add(rec);
        rec.register();
    }

    /**
     * An IllegalArgumentException from a receiver that is already unregistered is ignored. The
     * list is then emptied, so a later registration starts fresh.
     */
    public final void unregisterReceivers(boolean allOnThisProcess) {
        for (IReceiver r : mReceivers) {
            try {
                r.unregister();
            } catch (IllegalArgumentException e) {
                // already unregistered
            }

        }
        mReceivers.clear();
    }

    public final void registerCommonReceivers() {
        // The network receiver is registered only when android/notify_network_status is on; the
        // other receivers are always registered.
        boolean notifyNetworkStatus = Config.getBool("android", "notify_network_status", Config.def_notify_network_status);
        if (notifyNetworkStatus) {
            registerReceiver(NetworkStatusReceiver.instance);
        }

        registerReceiver(PhoneIntentReceiver.instance);
        // Processes the current phone state right after registration, so a state that began before
        // the receiver existed is still handled.
        PhoneIntentReceiver.processState(PhoneIntentReceiver.getState());
        registerReceiver(TimeReceiver.instance);

        registerReceiver(Sound.getInstance());
        registerReceiver(BatteryStatusReceiver.INSTANCE);
        registerReceiver(AndroidOSEventsBridge.instance);
        registerReceiver(SynctoolCommandReceiver.instance);
    }

    public final void registerFunctorCollection(IFunctorCollection c) {
        c.registerFunctors();
    }

    /**
     * Destroys the whole AndroidGo instance rather than unregistering each collection separately.
     */
    public final void unregisterFunctorCollections() {
        AndroidGo.destroy();
    }
}
