/*
 * Keeps the application's settings in public static fields and fills them from INI-style text:
 * sys.txt (a local copy under the application data directory if one exists, else the bundled raw
 * resource), a per-device ini and an alias table read from data.zip, and files pulled in by
 * !include lines. Every parsed key/value pair goes into one shared LayeredConfig under a priority
 * layer, and UpdateCache then copies selected entries back into the static fields, keeping each
 * field's current value when its key is absent. Class initialization loads sys.txt as soon as
 * Config is first used, so Application.anApplication must already be set by then. initialize() and
 * reload(int) then layer the device config and refresh the fields, while the get* accessors read
 * straight from the LayeredConfig. Two helpers stand apart: charset detection from a byte order
 * mark, and locating the EGL library from egl.cfg.
 */
package com.cyvotor.igo.javaclient;

import android.content.res.Resources;
import android.os.Build;

import com.cyvotor.igo.javaclient.utils.EncodingDetector;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Config {
	public static final String appname = "iGO";
	private static final String logname = "Config";
	private static final String sysTxtName = "sys.txt";
	private static final String aliases_ini = "!aliases.ini";
	public static final String libName = "igo_jni";

	public static final boolean debug = false;

	public static final boolean gdb = false;

	public static final boolean delete_old_solib = true;

	// parent of the application's files directory
	public static final String serverFolder =
			Application.anApplication.getFilesDir().getParent() + "/";

	public static final boolean isGooglePlay = true;

	// library file extension control
	public static final String[] extlist_license = { ".lic", ".lyc" };
	public static final String[] extlist_lang = { ".zip", ".gro" };
	public static final String[] extlist_voice = { ".zip", ".gro" };
	public static final String[] extlist_plugins = { ".zip" };

	public static final String[] assets_to_install = { "data.zip", "data.gro",
			"branding.zip", "branding.gro", };

	/**
	 * Read from [android] logcat_file_trigger by UpdateCache; stays null while no layer supplies
	 * it.
	 */
	public static String logcat_file_trigger = null;
	public static final int PLAY_EXP_INVALID_VERSION = 0;
	public static final String licensezip = "license.zip", resourceszip = "resources.zip", contentzip = "content.zip",
			pluginszip = "ui_plugins.zip";
	public static final String[] gravis71g_build_model_names =
			new String[] { "Gravis 71G", "C_701" };

	/**
	 * Base that translatePath prepends to relative names; it starts equal to serverFolder, which
	 * already ends in a slash, so names join without an added separator.
	 */
	public static String serverStartDir = serverFolder;

	public static final boolean use_permission_contacts = true, use_permission_location = true,
			use_permission_storage = true, use_permission_phone = false,
			use_permission_microphone = false;
	public static final boolean permission_location_is_critical = true,
			permission_storage_is_critical = true,
			permission_phone_is_critical = true,
			permission_microphone_is_critical = false,
			permission_contacts_is_critical = false;
	/**
	 * These logcat_* fields start with the values here and are overwritten by UpdateCache from the
	 * [android] section; a key absent from every layer leaves the field as it was.
	 */
	public static String logcat_file = null, logcat_tag = "cyvotor";
	/**
	 * logcat_max_file_size holds bytes, although its config key gives kilobytes; the conversion is
	 * done in UpdateCache.
	 */
	public static int logcat_level = 3, logcat_oslevel = 5, logcat_file_delay = 0,
			logcat_max_file_size = 0, logcat_max_file_count = 0;
	public static boolean logcat_date = true, logcat_thread = false;
	public static final boolean enable_navigateto_processer = false;
	/**
	 * Either ": " or " (<pid>): "; UpdateCache rebuilds it on each call from the [android]
	 * logcat_pid flag, whose default there is false rather than the current value.
	 */
	public static String logcat_pid = ": ";
	public static final String def_location_log_filename = "LocationManager";
	public static final boolean def_location_log_repeat = true;

	public static final boolean inAppShopEnabled = true;
	public static String def_generic_synctool_igo_package_name = "com.cyvotor.igo.javaclient";
	public static int def_generic_synctool_kill_igo_trycount = 3;
	public static int def_generic_synctool_waiting_time = 1000;
	public static String generic_synctool_update_media_root_path = "/mnt/sdcard/synctool/updates";
	public static String generic_synctool_update_media_checksum_path = "";
	public static String generic_synctool_update_media_update_checksum_md5 = "update_checksum.md5";
	/**
	 * UpdateCache refreshes this field and the postpone, zip extension and checksum flags below
	 * from the [update_media] section; the root path and checksum file names above are not read
	 * from config in this class.
	 */
	public static String generic_synctool_update_media_path_subfolder = "";
	public static boolean generic_synctool_use_update_checksum = true;
	public static boolean generic_synctool_postpone_mediapath_check = false;
	public static String generic_synctool_update_media_zip_extension = "sku";
	/**
	 * The SSL fields are refreshed from [android.ssl]; client key, password and cert stay null
	 * unless a layer supplies them.
	 */
	public static boolean android_ssl_pinning = false;
	/**
	 * Stays null until [android.ssl] trusted_cert.size is positive; UpdateCache then replaces it
	 * with a new array of that length.
	 */
	public static String [] android_ssl_trusted_certs = null;
	public static String android_ssl_client_cert = null, android_ssl_client_key = null, android_ssl_client_password = null;
	public static boolean select_eglconfig_zeroalpha = false;
	/**
	 * Parallel arrays: the pattern and server at index i come from [android.proxy] rule[i].pattern
	 * and rule[i].server, and both are replaced together when rule.size is positive.
	 */
	public static Pattern [] android_proxy_patterns = null;
	public static String [] android_proxy_servers = null;
	/**
	 * find_libEGL reads egl_cfg and returns egl_cfg_missing_fallback when that file cannot be
	 * read.
	 */
	private static final String egl_cfg = "/system/lib/egl/egl.cfg",
			egl_cfg_missing_fallback = "/system/lib/egl/libGLES_android.so";
	/**
	 * find_libEGL turns true into implementation type 1 and false into 2 when matching egl.cfg
	 * lines; egl_display_index is the display column it requires.
	 */
	private static final boolean egl_implementation_hardware = true;
	private static final int egl_display_index = 0;
	/**
	 * Each %s is replaced by the third column of a matching egl.cfg line; find_libEGL tries them
	 * in this order and returns the first file that exists.
	 */
	private static final String egl_variants[] = {
			"/system/lib/egl/libGLES_%s.so",
			"/system/lib/egl/libEGL_%s.so",
			"/system/lib/egl/libGLES_v1_CM_%s.so",
			"/system/lib/egl/libGLES_v2_%s.so", };

	@SuppressWarnings("unused") public static final boolean usingOsDownloader = true;
	public static final boolean destroy_with_activity = false;
	public static byte[] playStorePublicKey = BuildConfig.playStorePublicKey;
	public static boolean publicKeyDecodeNeeded = true;
	public static final boolean useCustomLicensingPolicy = true;
	/**
	 * Both expansion versions are refreshed from the [android] section by UpdateCache.
	 */
	public static int play_main_exp_version = 0;
	public static int play_patch_exp_version = 0;
	public static final String packageName =
			Application.anApplication.getApplicationContext().getPackageName();
	public static boolean ignore_spoofed_keys = true;

	public static final boolean googleaddressdecoder = false;
	public static final boolean install_to_sd = true;
	public static final String licence_lock_hardcoded_to = "android_id";
	public static final int licencing_validity_period = 30;
	public static final String link_to_sdcard_igo_dir = "android_linked_root";
	public static final String oslangcodes_ini = "content/config/oslangcodes.ini";

	/**
	 * Set from [folders] linked_root and null until configured. Code appends "data.zip" to it
	 * directly, so a configured value needs a trailing separator.
	 */
	public static String sdcardDir;
	public static String sdcardRoot;
	/**
	 * When [folders] secondary_root is absent, UpdateCache copies the freshly read sdcardDir into
	 * this field.
	 */
	public static String secondaryRootDir;

	/**
	 * Read by createSDCardDir; when false that method creates nothing.
	 */
	public static boolean create_sdcard_dir = true;

	public static boolean check_folders_after_rebuild = false;

	public static final String def_linked_root_list = null;
	public static String ux_plugin_folder = "ux";

	public static boolean location_gps = true, location_net = true,
			location_shiny = false, accuracy_workaround = false, location_log = false,
			location_nmea = false;
	public static final boolean def_use_last_known_position = false;
	/**
	 * NaN marks a coordinate as unset; useDefaultLocation requires both to be real numbers.
	 */
	public static double default_latitude = Double.NaN, default_longitude = Double.NaN;
	public static final boolean def_sensors_on = false, def_speakerphone_on = false,
			def_bt_sco_on = false, def_start_on_boot = false, def_setup_audio_path = false,
			def_register_functors = true, def_oldViewContactMethod = false;
	/**
	 * def_android_muting_device 2 has the same value as ANDROID_MUTING_DEVICE_AUDIOFOCUS declared
	 * below.
	 */
	public static final int def_bt_route = 16, def_android_muting_device = 2;

	public static final boolean def_show_background_notification = true,
			def_start_on_insert_sdcard = true, def_tablet = false;
	public static final int def_on_low_memory = 12000000;

	public static final String bipbip_filename = "audio/!bipbip.wav", def_factory_reset = null, def_imei = null;
	public static String def_locked_to = null;

	public static final boolean def_bipbip_during_call = true;
	public static final int def_bipbip_timeout = 1400, def_mediascanning_timeout = 20000;

	public static final int def_wait_for_sdcard_on_boot = 30000, def_cache_size = 20000000;
	public static final int gps_min_time = 999;
	public static final int gps_time_treshold = 1471228928;
	public static final int install_timeout = 60000;
	/**
	 * UpdateCache sets canvas_matrix_hack to one of these from the names none, null, identity,
	 * invert, invert-negoffset and invert-zerooffset.
	 */
	public static final int CANVAS_MATRIX_HACK_NONE = 0;
	public static final int CANVAS_MATRIX_HACK_NULL = 1;
	public static final int CANVAS_MATRIX_HACK_IDENTITY = 2;
	public static final int CANVAS_MATRIX_HACK_INVERT = 3;
	public static final int CANVAS_MATRIX_HACK_INVERT_NEGOFFSET = 4;
	public static final int CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET = 5;
	/**
	 * mouse_matrix_hack starts at 3, the value of MOUSE_MATRIX_HACK_INVERT;
	 * background_shutdown_distance is refreshed from [android].
	 */
	public static int canvas_matrix_hack = 0, mouse_matrix_hack = 3,
			background_shutdown_distance = 100;
	/**
	 * Read with getLong from [android] memorywatcher_timeout_background, so unlike the foreground
	 * timeout it is a long.
	 */
	public static long memorywatcher_timeout_background = -1L;
	public static final int MOUSE_MATRIX_HACK_NONE = 0;
	public static final int MOUSE_MATRIX_HACK_INVERT = 3;
	public static int navigation_audio_stream = 3;

	public static boolean def_notify_network_status = true;

	public static int dragprocesstime = 20;

	/**
	 * Read from the [gps] section, not [android], and logged after each refresh.
	 */
	public static int network_jelre_fanyalodunk_timeout = 0;

	public static int gps_lost_timeout = 30000;

	public static final boolean install_tuttifrutti = false,
			delete_tuttifrutti = true;
	public static final boolean install_tahoma = false, delete_tahoma = true;
	public static final boolean def_has_physical_home_button = true, load_systxt_from_sd = false,
			def_interface_vfont_enabled = false;

	public static boolean lock_to_external_sd = false;

	public static boolean enableInsertContactWithNewApi = false;

	public static final boolean is_synctool = false, is_toolbox = false;
	/**
	 * When [android] fourway_orientable_device is absent, UpdateCache sets this to whether
	 * [device] type equals moz, ignoring case.
	 */
	public static boolean fourway_orientable_device = false, upside_down_bug = false;
	public static final boolean sd_full_on_install_is_fatal = false;
	public static final int audio_mode = 0;
	public static final boolean sdcard_on_notification_bar = false;
	public static boolean def_no_zip_if_city_available = false,
			def_recheck_igo_folder_after_restart = false;

	public static boolean def_wait_for_closing_igo = false;
	public static boolean def_wait_for_engine_shutdown = true;
	public static final int def_wait_for_gdbserver = 60 * 1000;

	public static String def_customMissingContentMessage = "";
	public static final String def_additional_assets = "";
	public static final int def_getdeviceid_trycount = 5;
	public static final int def_startengine_timeout = 120 * 1000;
	public static final boolean def_disable_volume_changed_action = false;
	public static boolean def_callSystemExit = false;

	public static final boolean start_on_GCoor = true;
	public static boolean check_gps_timestamp = true;
	public static boolean def_background_navigation = false;
	public static int horizontal_accuracy_treshold = 100;
	public static boolean check_for_dead_links = false;
	public static int orientationchange_timeout = 4000;
	public static int def_paint_data_unavailable_timeout = 10;
	public static boolean fullscreen = false;
	public static int log_fps = 0;
	public static boolean useExternalNightModeManager = false;
	public static boolean androidNightModeChangeOnIntent = false;
	public static String android_muting_device_name = "android";
	public static String IMD_component = "", IMD_category = "", IMD_start_action = "", IMD_stop_action = "", IMD_exit_action = "";
	public static boolean IMD_app_mute = true;
	public static final int def_SOUND_TIMEOUT = 1500;
	public static boolean silent_startup = false;

	private static final boolean sd_config_allowed = false;

	public static int update_denied_timeout_foreground = 5000;

	public static int background_shutdown_timeout = 600000;

	public static boolean getdeviceid_gemini = false;
	public static int memorywatcher_timeout_foreground = 30000;

	/**
	 * Numeric muting device ids; def_android_muting_device refers to one of them by value.
	 */
	public static final int ANDROID_MUTING_DEVICE_EMPTY = 0, ANDROID_MUTING_DEVICE_ANDROID = 1, ANDROID_MUTING_DEVICE_AUDIOFOCUS = 2, ANDROID_MUTING_DEVICE_SPEAKER_ONLY = 3;

    /**
     * reload(int) uses these reasons only for logging and to pick the RELOAD_AT_INIT path.
     */
    public static final int RELOAD_AT_INIT = 0;
    public static final int RELOAD_AT_REINIT = 1;
    public static final int RELOAD_AT_BOOT_RECEIVE = 2;
    public static final int RELOAD_BEFORE_SD_READY = 3;
    public static final int RELOAD_ON_MEDIA_CHANGE = 4;
    public static final int RELOAD_AFTER_REBUILD_DATA = 5;
    public static final int RELOAD_BEFORE_MEDIA_SCANNING = 6;
    public static final int RELOAD_AFTER_MEDIA_SCANNING = 7;

	/**
	 * Created on the first loadConfig call and shared by every later load and every get* accessor.
	 * This null initializer must stay above the static block: class initialization runs
	 * initializers in text order, so one placed after the block would discard the layers the block
	 * just loaded.
	 */
	private static LayeredConfig mLayeredConfig = null;
	/**
	 * Set by initialize to whether sdcardDir was non-null before reload(RELOAD_AT_INIT) runs;
	 * returned by isLogFilePathSetup.
	 */
	private static boolean log_file_path_is_setup = false;

	// runs after all field initializers above
	static {
		DebugLogger.D5(logname, "static ctor");
		// This first load also creates mLayeredConfig; if sys.txt cannot be opened it stays null,
		// and the get* accessors, which dereference it, need a later successful load.
		loadConfigFromApk();
	}

	/**
	 * Example: location_gps, location_net and location_nmea all false with default_latitude 10.0
	 * and default_longitude 20.0 gives true; any enabled source, or either coordinate left NaN,
	 * gives false.
	 */
	public static boolean useDefaultLocation() {
		return !location_gps && !location_net && !location_nmea
				&& !Double.isNaN(default_latitude)
				&& !Double.isNaN(default_longitude);
	}

	// loads sys.txt, preferring a copy in the application data directory over the one in the apk
	private static void loadConfigFromApk() {
		// A sys.txt in the application data directory replaces the bundled raw resource entirely
		// for this first load.
		String localname = Config.serverFolder + sysTxtName;

		try {
			if (new File(localname).exists()) {
				loadConfig(localname, LayeredConfig.PRIO_SYSTXT);
			} else { // load from apk
				// The name is only a label, used in log lines and handed to LayeredConfig as the
				// source of each entry.
				loadConfig(appname + ".apk#" + sysTxtName,
						Application.anApplication.getResources()
								.openRawResource(R.raw.sys),
						LayeredConfig.PRIO_SYSTXT);
			}
		} catch (IOException e) {

			// Only IOException is caught, so class initialization still completes with the field
			// defaults and whatever was loaded before the failure.
			DebugLogger.D2(logname, "Exception when loading sys.txt",e);
		}
	}

	/**
	 * Loads config/devices/<deviceFile> from the data.zip under sdcardDir into the given layer;
	 * this serves !include lines. A missing data.zip throws FileNotFoundException to the caller,
	 * while an unopenable zip or an absent entry is only logged.
	 */
	private static void loadConfigFromDataZip(String deviceFile, int layer) throws IOException {
		// load device specific ini
		String filename = sdcardDir+"data.zip";
		InputStream is;
		String igozipname = "config/devices/"+deviceFile;
		File zf = new File(filename);
		if (zf.exists() == false) {
			throw new FileNotFoundException("Missing "+filename);
		}
		ZipFile zfile = null;
		try { zfile = new ZipFile(filename); }
		catch(Exception e) { DebugLogger.D1(logname,"failed to load data.zip: ",e); }
		if (zfile == null) {
			return;
		}

		ZipEntry entry = zfile.getEntry(igozipname);

		if(entry != null) {
			is = zfile.getInputStream(entry);
			// loadConfig closes the reader it builds on this stream, and closing zfile afterwards
			// releases the archive.
			loadConfig(deviceFile, is, layer);
		}
		else {
			DebugLogger.D3(logname,deviceFile+" device config not found");
		}
		zfile.close();
	}

  /**
   * Static synchronized, so it shares the Config class lock with reload(int) and the two cannot
   * run at the same time.
   */
  public static synchronized void reload() {
    loadConfigFromSd();
  }

	private static void loadConfigFromSd() {
  }

	/**
	 * Reads up to 32 leading bytes, picks a charset from a known byte order mark, then rewinds and
	 * skips exactly the mark so the caller's reader starts at the first real character. The stream
	 * must support mark/reset, which BufferedInputStream does. Returns default_charset when no
	 * mark matches or the named charset is unsupported.
	 */
	public static String detectCharsetFromBOM(BufferedInputStream in, String default_charset, boolean use_all_detectable_encodings)
			throws IOException {
		in.mark(32);

		byte[] bytes = new byte[32];
		// A single read; a short or empty stream (bytesRead of -1) matches fewer signatures and
		// falls through to the default.
		int bytesRead = in.read(bytes, 0, bytes.length);

		int bomsize = 0;
		String charset = default_charset;

		if (bytesRead >= 2) {
			// Example: FE FF 00 41 gives UTF-16BE with a 2-byte mark.
			if ((bytes[0] == (byte) 0xfe) && (bytes[1] == (byte) 0xff)) {
				charset = "UTF-16BE";
				bomsize = 2;
			} else if ((bytes[0] == (byte) 0xff) && (bytes[1] == (byte) 0xfe)
					&& !((bytesRead >= 4) && (bytes[2] == (byte) 0) && (bytes[3] == (byte) 0))) {
				// FF FE 00 00 is left to the UTF-32LE test below.
				charset = "UTF-16LE";
				bomsize = 2;
			} else if (bytesRead >= 3) {
				// Example: EF BB BF 61 gives UTF-8 with bomsize 3, so reading resumes at 61.
				if ((bytes[0] == (byte) 0xef) && (bytes[1] == (byte) 0xbb)
						&& (bytes[2] == (byte) 0xbf)) {
					charset = "UTF-8";
					bomsize = 3;
				} else if ((bytes[0] == (byte) 0xfb) && (bytes[1] == (byte) 0xee)
						&& (bytes[2] == 0x28)) {
					charset = "BOCU-1";
					bomsize = 3;
				} else if ((bytes[0] == (byte) 0x0e) && (bytes[1] == (byte) 0xfe)
						&& (bytes[2] == (byte) 0xff)) {
					charset = "SCSU";
					bomsize = 3;
				} else if (bytesRead >= 4) {
					// Four-byte marks are tested only when at least four bytes were read; FF FE 00
					// 00 reaches the UTF-32LE test because the UTF-16LE branch above excludes it.
					if ((bytes[0] == (byte) 0x0) && (bytes[1] == (byte) 0x0)
							&& (bytes[2] == (byte) 0xfe)
							&& (bytes[3] == (byte) 0xff)) {
						charset = "UTF-32BE";
						bomsize = 4;
					} else if ((bytes[0] == (byte) 0xff)
							&& (bytes[1] == (byte) 0xfe)
							&& (bytes[2] == (byte) 0) && (bytes[3] == (byte) 0)) {
						charset = "UTF-32LE";
						bomsize = 4;
					} else if ((bytes[0] == (byte) 0x84)
							&& (bytes[1] == (byte) 0x31)
							&& (bytes[2] == (byte) 0x95)
							&& (bytes[3] == (byte) 0x33)) {
						charset = "GB18030";
						bomsize = 4;
					} else if ((bytes[0] == (byte) 0x2b)
							&& (bytes[1] == (byte) 0x2f)
							&& (bytes[2] == (byte) 0x76)
							&& (bytes[3] == (byte) 0x38)) {
						charset = "UTF-7";
						// For UTF-7, 2B 2F 76 38 followed by 2D skips five bytes; without the 2D
						// only four are skipped.
						if ((bytesRead >= 5) && (bytes[4] == 0x2d))
							bomsize = 5;
						else
							bomsize = 4;
					} else if ((bytes[0] == (byte) 0x2b)
							&& (bytes[1] == (byte) 0x2f)
							&& (bytes[2] == (byte) 0x76)
							&& (bytes[3] == (byte) 0x39)) {
						charset = "UTF-7";
						bomsize = 4;
					} else if ((bytes[0] == (byte) 0x2b)
							&& (bytes[1] == (byte) 0x2f)
							&& (bytes[2] == (byte) 0x76)
							&& (bytes[3] == (byte) 0x2b)) {
						charset = "UTF-7";
						bomsize = 4;
					} else if ((bytes[0] == (byte) 0x2b)
							&& (bytes[1] == (byte) 0x2f)
							&& (bytes[2] == (byte) 0x76)
							&& (bytes[3] == (byte) 0x2f)) {
						charset = "UTF-7";
						bomsize = 4;
					}
				}
			}
		}

		// A detected charset that the runtime cannot decode falls back to the default with bomsize
		// 0, so the mark bytes stay in the stream.
		if (Charset.isSupported(charset) == false) {
			charset = default_charset;
			bomsize = 0;
		}

		// Only when no mark was recognised: each available charset encodes U+FEFF, and the first,
		// in the sorted order of availableCharsets(), whose encoding equals the same number of
		// leading bytes is chosen.
		if (use_all_detectable_encodings == true) {
			if (bomsize == 0) {
				for (String key : Charset.availableCharsets().keySet()) {
					Charset read_charset = Charset.forName(key);
					ByteBuffer buf = read_charset.encode("\uFEFF");
					int bomlength = buf.remaining();
					if(buf.compareTo(ByteBuffer.wrap(bytes, 0, bomlength)) == 0) {
						bomsize = bomlength;
						charset = key;
						break;
					}
				}
			}
		}

		// Rewinds to the mark set at the start; the mark is still valid because at most 32 bytes
		// were read.
		in.reset();

		// skip the BOM
		if (bomsize > 0)
			in.read(bytes, 0, bomsize);

		return charset;
	}

	/**
	 * Opens a file by path and hands it to the stream overload, which closes it; a missing file
	 * throws FileNotFoundException before anything is read.
	 */
	private static void loadConfig(String name, int group) throws IOException {
		InputStream is;
		File zs = new File(name);
		if (zs.exists() == false) {
			throw new FileNotFoundException("Missing "+name);
		}
		is = new FileInputStream(zs);
		loadConfig(name, is, group);
	}

	/**
	 * Detects the charset from a byte order mark with UTF-8 as default, then parses through a
	 * buffered reader holding 10000 characters. Closing that reader in finally also closes the
	 * stream passed in, even when parsing throws.
	 */
	private static void loadConfig(String name, InputStream stream, int group) throws IOException {
		BufferedInputStream is = new BufferedInputStream(stream);
		String charset = detectCharsetFromBOM(is, "UTF-8", false);
		DebugLogger.D5(logname,"Loading config; filename='"+name + ", charset='" + charset  + "'");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is, charset), 10000);
			loadConfig(name, br, group);
		} finally {
			if (br != null) {
				try { br.close(); }
				catch (IOException e) { }
			}
		}
	}

	/**
	 * Parses INI-style lines into mLayeredConfig under the given layer. Each line is tested in a
	 * fixed order: !include, comment or blank, [section], key=value; anything else is logged and
	 * skipped. Keys and section names are lowercased, values keep their case.
	 */
	private static void loadConfig(String name, BufferedReader br, int group) throws IOException {
		
		// Matches blank lines and lines whose first non-space character is ';'; a ';' after a
		// value is not treated as a comment.
		Pattern comment_empty_line = 	 Pattern.compile("^\\s*(?:;.*)?$");		
		// Example: '  Logcat_Level = "4"' gives key logcat_level and value 4. The key is
		// everything before the first '='. An unquoted value keeps trailing spaces, because [^"]*
		// consumes them before \s* is tried, and a value with a quote inside it does not match at
		// all.
		Pattern key_value_pair = 		  Pattern.compile("^\\s*([^=]*?)\\s*=\\s*\"?([^\"]*)\"?\\s*$");
		// Example: '[ Android ]' sets section_name to android until the next header.
		Pattern section_pair = 					 Pattern.compile("^\\s*\\[\\s*(.*?)\\s*\\]\\s*$");
		// Must start at column 0 with !include: and contain a slash or backslash; only the part
		// after the last separator is used. Example: '!include:devices/Foo.ini' loads
		// config/devices/foo.ini from data.zip, while '!include:foo.ini' fails every pattern and
		// is logged as a bad line.
		Pattern include_pair = 					 Pattern.compile("(^!include:)(\\S*[\\\\\\/])(\\S*\\.ini)$");
		
		// Keys that come before the first section header are stored with a null section.
		String section_name = null;
		int n = 0;
		
		if(mLayeredConfig == null) {
      mLayeredConfig = new LayeredConfig();
    }

		while (true) {
			String line = br.readLine();
			if (line == null) {
				break;
			}
			++n;

			Matcher includematcher = include_pair.matcher(line);
			if(includematcher.matches()) {
				String filename = includematcher.group(3).toLowerCase();
				// Included files go into the same layer as the including file; an IOException from
				// them, such as a missing data.zip, ends parsing of the rest of this file.
				loadConfigFromDataZip(filename,group);
				continue;
			}

			Matcher matcher;
			
			if((matcher = comment_empty_line.matcher(line)).matches()) {
				continue;
			}
						
			if((matcher = section_pair.matcher(line)).matches()) {
				section_name = matcher.group(1).toLowerCase();
				continue;
			}

			if((matcher = key_value_pair.matcher(line)).matches()) {
        // The lowercased key, the value and the source name go to LayeredConfig; the value is
        // passed without case changes.
        String key = matcher.group(1).toLowerCase();
        String value = matcher.group(2);
        mLayeredConfig.add(group, section_name, key, value, name);
				continue;
			}

			// n counts from 1 and includes blank, comment and include lines, so it matches the
			// line number in the file.
			DebugLogger.D2(logname, "bad line: " + name + ":" + n + ": "+line);
		}
	}
	
	/**
	 * Copies settings from mLayeredConfig into the static fields. Each read passes the field's
	 * current value as default, so a key absent from every layer leaves the field unchanged and
	 * values carry over across reloads. Does nothing before any config has been loaded.
	 */
	private static void UpdateCache() {
	  
	  if(mLayeredConfig == null) {
	    return;
    }
	  
	  location_gps =  getBool("gps", "location_gps", location_gps);
    location_net = getBool("gps", "location_net", location_net);
    location_log = getBool("gps", "location_log", location_log);
    default_latitude = getDouble("gps", "default_latitude", default_latitude);
    default_longitude = getDouble("gps", "default_longitude", default_longitude);
    location_nmea = getBool("gps", "location_nmea", location_nmea);
    location_shiny = getBool("gps", "location_shiny", location_shiny);
    accuracy_workaround = getBool("gps", "accuracy_workaround", accuracy_workaround);
    // accuracy_workaround overrides whatever location_nmea was configured to.
    if(accuracy_workaround) {
      location_nmea = true;
      DebugLogger.D3(logname, "Android accuracy_workaround enabled");
    } else {
      DebugLogger.D5(logname, "Android accuracy_workaround disabled");
    }
    network_jelre_fanyalodunk_timeout = getInt("gps", "network_jelre_fanyalodunk_timeout", network_jelre_fanyalodunk_timeout);
    DebugLogger.D5(logname, String.format("network_jelre_fanyalodunk_timeout = %d", network_jelre_fanyalodunk_timeout));

    // GPS
    check_gps_timestamp = getBool("gps", "check_gps_timestamp", check_gps_timestamp);

    // DEBUG
    log_fps = getInt("debug", "log_fps", log_fps);

    silent_startup = getBool("debug", "silent_startup", silent_startup);

    // ANDROID

    logcat_file = getString("android", "logcat_file", logcat_file);
    logcat_file_trigger = getString("android", "logcat_file_trigger",logcat_file_trigger);

    logcat_tag = getString("android", "logcat_tag", logcat_tag);

    lock_to_external_sd =
            getBool("android", "lock_to_external_sd", lock_to_external_sd);


    logcat_level = getInt("android", "logcat_level", logcat_level);
    logcat_oslevel = getInt("android", "logcat_oslevel", logcat_oslevel);

    logcat_date = getBool("android", "logcat_date", logcat_date);

    logcat_thread = getBool("android", "logcat_thread", logcat_thread);

    logcat_pid = getBool("android", "logcat_pid", false) ? " ("
            + android.os.Process.myPid() + "): " : ": ";

    logcat_file_delay =
            getInt("android", "logcat_file_delay", logcat_file_delay);

    // configured in kilobytes, stored in bytes
    logcat_max_file_size = getInt("android", "logcat_max_file_size_in_kilobytes", (logcat_max_file_size) / 1024) * 1024;

    logcat_max_file_count =
            getInt("android", "logcat_max_file_count", logcat_max_file_count);

    memorywatcher_timeout_foreground =
            getInt(	"android", "memorywatcher_timeout_foreground", memorywatcher_timeout_foreground);
    memorywatcher_timeout_background =
            getLong("android", "memorywatcher_timeout_background", memorywatcher_timeout_background);
    background_shutdown_timeout =
            getInt("android", "background_shutdown_timeout", background_shutdown_timeout);
    background_shutdown_distance =
            getInt("android", "background_shutdown_distance", background_shutdown_distance);

    String s;

    // The current number is passed as a string default, and only the listed names change it; a
    // numeric value such as 2 in the config, or no key at all, leaves canvas_matrix_hack as it
    // was.
    s = getString("android", "canvas_matrix_hack", "" + canvas_matrix_hack);
    if(s.equalsIgnoreCase("none")) {
      canvas_matrix_hack = CANVAS_MATRIX_HACK_NONE;
    }
    else if(s.equalsIgnoreCase("null")) {
      canvas_matrix_hack = CANVAS_MATRIX_HACK_NULL;
    }
    else if(s.equalsIgnoreCase("identity")) {
      canvas_matrix_hack = CANVAS_MATRIX_HACK_IDENTITY;
    }
    else if(s.equalsIgnoreCase("invert")) {
      canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT;
    }
    else if(s.equalsIgnoreCase("invert-negoffset")) {
      canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_NEGOFFSET;
    }
    else if(s.equalsIgnoreCase("invert-zerooffset")) {
      canvas_matrix_hack = CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET;
    }

    // Same scheme as above, with only none and invert recognised.
    s = getString("android", "mouse_matrix_hack", "" + mouse_matrix_hack);
    if(s.equalsIgnoreCase("none")) {
      mouse_matrix_hack = MOUSE_MATRIX_HACK_NONE;
    }
    else if(s.equalsIgnoreCase("invert")) {
      mouse_matrix_hack = MOUSE_MATRIX_HACK_INVERT;
    }

    navigation_audio_stream = getInt("android", "navigation_audio_stream", navigation_audio_stream);

    dragprocesstime =
            getInt("android", "dragprocesstime", dragprocesstime);

    upside_down_bug =
            getBool("android", "upside_down_bug",
                    upside_down_bug);

    fourway_orientable_device = getBool("android", "fourway_orientable_device",
            Config.getString("device", "type", "").equalsIgnoreCase("moz"));

    orientationchange_timeout =
            getInt("android", "orientationchange_timeout",
                    orientationchange_timeout);

    fullscreen = getBool("android", "fullscreen", fullscreen);

    update_denied_timeout_foreground = getInt("android", "update_denied_timeout_foreground", update_denied_timeout_foreground);

    getdeviceid_gemini = getBool("android", "getdeviceid_gemini", getdeviceid_gemini);

    check_for_dead_links = getBool("android", "check_for_dead_links", check_for_dead_links);

    create_sdcard_dir = getBool("android", "create_sdcard_dir", create_sdcard_dir);

    check_folders_after_rebuild = getBool("android", "check_folders_after_rebuild", check_folders_after_rebuild);

    play_main_exp_version = getInt("android", "play_main_exp_version", play_main_exp_version);

    play_patch_exp_version = getInt("android", "play_patch_exp_version", play_patch_exp_version);

    ignore_spoofed_keys = getBool("android", "ignore_spoofed_keys", ignore_spoofed_keys);

    // FOLDERS
    sdcardRoot = getString("folders", "sdcardpath", sdcardRoot);

    // sdcardRoot and sdcardDir stay null when no layer sets them; in reload(RELOAD_AT_INIT),
    // createSDCardDir and RootPathDetector.detect run after this refresh.
    sdcardDir = getString("folders", "linked_root", sdcardDir);

    secondaryRootDir = getString("folders", "secondary_root", sdcardDir);

    ux_plugin_folder = getString("folders", "ux_folder", ux_plugin_folder);

    // mkdirs=(dir)
    {
      // Creates the directory named by [folders] mkdirs, with parents, on any refresh where it
      // does not exist; an existing non-directory is logged and left alone.
      String mkdir = getString("folders", "mkdirs", "");
      if(mkdir.length() > 0) {
        File dir = new File(mkdir);
        if(dir.isDirectory() == false) {
          if(dir.exists()) {
            DebugLogger.D2(logname, "non-directory:mkdirs="+mkdir);
          } else {
            if(dir.mkdirs() == true)
              DebugLogger.D3(logname, "Directory created: "+mkdir);
          }
        }
      }
    }

        // SOUND
        android_muting_device_name = getString("sound", "android_muting_device_name", android_muting_device_name);

        // The intent_muting_device fields keep their empty-string defaults unless configured.
        IMD_component = getString("intent_muting_device", "component", IMD_component);
        IMD_category = getString("intent_muting_device", "category", IMD_category);
        IMD_start_action= getString("intent_muting_device", "start_action", IMD_start_action);
        IMD_stop_action= getString("intent_muting_device", "stop_action", IMD_stop_action);
        IMD_exit_action= getString("intent_muting_device", "exit_action", IMD_exit_action);
        IMD_app_mute= getBool("intent_muting_device","app_mute", IMD_app_mute);


        // UPDATE_MEDIA
          {
              generic_synctool_update_media_path_subfolder = getString("update_media", "update_subfolder", generic_synctool_update_media_path_subfolder);
              generic_synctool_postpone_mediapath_check = getBool("update_media", "postpone_mediapath_check", generic_synctool_postpone_mediapath_check);
              generic_synctool_update_media_zip_extension = getString("update_media", "zip_extension", generic_synctool_update_media_zip_extension);
              generic_synctool_use_update_checksum = getBool("update_media", "use_update_checksum", generic_synctool_use_update_checksum);
          }

        // ANDROID.SSL

        {
            android_ssl_pinning = getBool("android.ssl", "pinning_enabled", android_ssl_pinning);

            android_ssl_client_key = getString("android.ssl", "client_key", android_ssl_client_key);
            android_ssl_client_password = getString("android.ssl", "client_password", android_ssl_client_password);
            android_ssl_client_cert = getString("android.ssl", "client_cert", android_ssl_client_cert);

            {
                // Example: trusted_cert.size=2 reads trusted_cert[0] and trusted_cert[1]; because
                // the array is new, an index with no key stays null. A size of 0, or no size key,
                // keeps the previous array.
                int cert_count = getInt("android.ssl", "trusted_cert.size", 0);
                if(cert_count > 0) {
                    android_ssl_trusted_certs = new String[cert_count];
                    for(int i=0;i<cert_count;++i) {
                        android_ssl_trusted_certs[i] = getString("android.ssl", "trusted_cert["+i+"]", android_ssl_trusted_certs[i]);
                    }
                }
            }
        }


        // ANDROID.PROXY
        {
            {
                // Example: rule.size=1 with rule[0].pattern and rule[0].server fills one slot of
                // each array; a missing pattern compiles the empty regex, and a missing server
                // becomes the empty string.
                int rule_count = getInt("android.proxy", "rule.size", 0);

                if(rule_count > 0) {
                    android_proxy_patterns = new Pattern[rule_count];
                    android_proxy_servers = new String[rule_count];

                    for (int i=0;i<rule_count;++i) {
                        // Each pattern must be a valid regular expression, because Pattern.compile
                        // throws PatternSyntaxException otherwise and reload catches only
                        // IOException.
                        android_proxy_patterns[i] = Pattern.compile(getString("android.proxy", "rule["+i+"].pattern", ""), Pattern.CASE_INSENSITIVE);
                        android_proxy_servers[i] = getString("android.proxy", "rule["+i+"].server", "");
                    }
                }
            }
        }

        // RAWDISPLAY (eglconfig setup)
        select_eglconfig_zeroalpha = getBool("rawdisplay", "select_eglconfig_zeroalpha", select_eglconfig_zeroalpha);
	}

	/**
	 * Creates sdcardDir with its parents only when creation is enabled, the path is known and
	 * nothing exists there; a failed mkdirs is logged and ignored.
	 */
	private static void createSDCardDir() {
		if(create_sdcard_dir) {
			if(null != sdcardDir) {
				File sdcardfile = new File(sdcardDir);
				if(false == sdcardfile.exists()) {
					DebugLogger.D3(logname, "creating sdcardDir: " + sdcardDir);
					if(false == sdcardfile.mkdirs()) {
						DebugLogger.D3(logname, "failed to create sdcardDir: " + sdcardDir);
					}
				}
			}
		}
	}

	/**
	 * Example: "sys.txt" becomes serverStartDir + "sys.txt", while "/system/etc/x" is returned
	 * unchanged.
	 */
	public static String translatePath(String name) {
		return name.startsWith("/") ? name : serverStartDir + name;
	}
	
	/**
	 * Runs after class initialization has loaded sys.txt. It creates sdcardDir from the values
	 * known so far, runs RootPathDetector.detect, records whether sdcardDir is set, and then
	 * performs the full RELOAD_AT_INIT load.
	 */
	public static void initialize() {
		DebugLogger.D5(logname, "initialize");

    createSDCardDir();
    RootPathDetector.detect();
    loadConfigFromSd();
    log_file_path_is_setup = sdcardDir != null ? true : false;

    reload(RELOAD_AT_INIT);
        DebugLogger.D5(logname, "initialize done");
	}

	public static boolean isLogFilePathSetup() {
		return log_file_path_is_setup;
	}
	
	/**
	 * Returns a reader over config/devices/!aliases.ini in data.zip, using the copy under
	 * serverFolder when apk is true and the one under sdcardDir otherwise. Returns null when the
	 * archive or entry is absent or reading fails; the caller owns the returned reader and closes
	 * it.
	 */
	private static BufferedReader getAliasesIni(boolean apk) {
		InputStream is;
		BufferedReader br;
		String zipfile = (apk ? serverFolder : sdcardDir) + "data.zip";

		if (apk) {
			Resources res = Application.anApplication.getResources();
			File zf = new File(zipfile);
			if (!zf.exists()) {
				try {
					// In the apk case, a data.zip that does not exist is requested from
					// StreamUtility.unsplitAsset with the data_zip asset; the existence check
					// below decides whether that produced the file.
					StreamUtility.unsplitAsset(res, "data_zip", zipfile);
				} catch (IOException e) {
					return null;
				}
			}
		}
		// This check also covers the sdcardDir case, where nothing is produced and an absent
		// archive yields null.
		if (!(new File(zipfile)).exists()) {
			return null;
		}

		IOException ex = null;
		ZipFile zfile = null;
		br = null;
		is = null;
		try { zfile = new ZipFile(zipfile); }
		catch(Exception e) { DebugLogger.D1(logname,"failed to load data.zip: ",e); return null;}
		try
		{
			ZipEntry entry = zfile.getEntry("config/devices/!aliases.ini");

			if(entry != null)
			{
				byte[] buf = new byte[1024];
				int n;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				is = zfile.getInputStream(entry);

				BufferedInputStream bis = new BufferedInputStream(is);

				// detect the encoding, then buffer the whole entry so the zip can be closed
                String encodingName = EncodingDetector.detect(bis);

                DebugLogger.D3(logname, "getAliasesIni(): !aliases.ini detected encoding:" + encodingName);

                while((n = bis.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}

				byte[] buffer = bos.toByteArray();
				ByteArrayInputStream bis2 = new ByteArrayInputStream(buffer);

				InputStreamReader isr = new InputStreamReader(bis2, encodingName);
				br = new BufferedReader(isr);
			}
			else
			{
				DebugLogger.D3(logname,"getAliasesIni(): !aliases.ini not found");
			}

			// The finally block still runs after this return and closes the entry stream and the
			// zip.
			return br;
		}
		catch (Exception e)
		{
			// The failure is wrapped only so the finally block can log it; the caller sees null.
			ex = new IOException(e.getLocalizedMessage());
			return null;
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
				zfile.close();
			}
			catch (IOException e)
			{
				// close failures are only reported when the entry was missing
				if (br == null && ex == null)
					ex = e;
			}

			if (ex != null)
			{
				DebugLogger.D1(logname, "getAliasesIni(): ", ex);
			}
		}
	}
	
	/**
	 * Adds the alias table to the PRIO_DEVICE_CONFIG layer so getDeviceConfig can look up
	 * [aliases] entries right after. The name is only a source label; read errors are swallowed
	 * and the reader is closed here.
	 */
	private static void loadAliasesIni(boolean useapk) {
		BufferedReader br = null;
		try {
			br = getAliasesIni(useapk);
			if (br != null) {
				loadConfig((useapk ? appname + ".apk#" : sdcardDir + "config.zip#") + aliases_ini, br, LayeredConfig.PRIO_DEVICE_CONFIG);
			}
		} catch (IOException e) {
			// ignored
		} finally {
			if (br != null) {
				try { br.close(); } catch (IOException e) { DebugLogger.D1(logname,"",e); }
			}
		}
	}

	/**
	 * Returns config/devices/<key>.ini from the zip, or null; an empty key is not looked up. The
	 * key is used as given, so its case must match the entry name.
	 */
	private static ZipEntry checkDeviceIni(ZipFile zfile, String key) {
		ZipEntry entry = null;

		if(silent_startup == false)
			DebugLogger.D3(logname,"trying to use device config by "+key+".ini");
		if(key.length() > 0) {
			entry = zfile.getEntry("config/devices/"+key+".ini");
			if(entry != null) {
				DebugLogger.D3(logname,"using device config by : "+key);
			}
		}

		return entry;
	}

	/**
	 * Chooses one device ini from data.zip and returns a reader over it, or null. Lookup order:
	 * [device] type (default Build.DEVICE); the alias for Build.DEVICE; if [device]
	 * devtype_fallback_to_model is true, [device] type with Build.MODEL as default and then the
	 * alias for Build.MODEL; finally default_android. The first existing entry wins.
	 */
	private static BufferedReader getDeviceConfig(boolean useapk) {
		InputStream is;
		BufferedReader br;
        String zipfile = (useapk?serverFolder:sdcardDir)+"data.zip";

		if(useapk) {
			Resources res = Application.anApplication.getResources();
			File zf = new File(zipfile);
			if (zf.exists() == false) {
				DebugLogger.D3(logname,"creating data_zip");
				try { StreamUtility.unsplitAsset(res, "data_zip", zipfile); }
				catch (IOException e) { return null; }
			}
		}
		if((new File(zipfile)).exists() == false) {
			return null;
		}
		// load device specific ini
		String key;
		IOException ex = null;
		ZipFile zfile = null;
        br = null;
        is = null;
		try { zfile = new ZipFile(zipfile); }
		catch(Exception e) { DebugLogger.D1(logname,"failed to load data.zip: ",e); return null;}
		try {


			ZipEntry entry = null;

        // reload loads sys.txt before calling this, so a [device] type set there takes the place
        // of the build value.
        key = Config.getString("device","type", Build.DEVICE);
        entry = checkDeviceIni(zfile, key);

      if(entry == null) {
        // Aliases are loaded only when the direct lookup failed, and they are in mLayeredConfig
        // before the next line reads them.
        loadAliasesIni(useapk);
        // Alias keys were lowercased when parsed, so the build name is lowercased to match.
        // Example: Build.DEVICE "ABC" with alias abc=xyz tries config/devices/xyz.ini.
        key = Config.getString("aliases",Build.DEVICE.toLowerCase(),"");
        DebugLogger.D3(logname,"aliases loaded, Build.DEVICE:"+Build.DEVICE+" device:"+key);
        if(key.length()>0) {
          entry = checkDeviceIni(zfile, key);
        }
      }

			if(entry == null && getBool("device","devtype_fallback_to_model",false)) {
        // If [device] type is configured, this repeats the first key, so the model fallback only
        // adds a new candidate when type is unset.
        key = Config.getString("device","type", Build.MODEL);
        entry = checkDeviceIni(zfile, key);
        DebugLogger.D3(logname,"devtype_fallback_to_model enabled, Build.MODEL:"+Build.MODEL);

        if(entry == null) {
          key = Config.getString("aliases",Build.MODEL.toLowerCase(),"");
          if(key.length()>0) {
            entry = checkDeviceIni(zfile, key);
          }
        }
      }

			if(entry == null) {
				key = "default_android";
				entry = checkDeviceIni(zfile, key);
			}

			if(entry != null) {
				byte[] buf = new byte[1024];
				int n;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				is = zfile.getInputStream(entry);

				BufferedInputStream bis = new BufferedInputStream(is);
                // detect the encoding, then buffer the whole entry so the zip can be closed
                String encodingName = EncodingDetector.detect(bis);
                DebugLogger.D3(logname, "getDeviceConfig(): device ini detected encoding:" + encodingName);
                while((n = bis.read(buf))!= -1) {
					bos.write(buf,0,n);
				}

				byte[] buffer = bos.toByteArray();
				ByteArrayInputStream bis2 = new ByteArrayInputStream(buffer);

				InputStreamReader isr = new InputStreamReader(bis2, encodingName);
				br = new BufferedReader(isr);
			}
			else {
				DebugLogger.D3(logname,"getDeviceConfig(): device config not found");
			}
		}
		catch (Exception e) {
			ex = new IOException(e.getLocalizedMessage());
			return null;
		}
		finally {
			try {
				if (is != null)
					is.close();
				zfile.close();
			} catch (IOException e) {
				// close failures are only reported when no device config was found
				if (br == null && ex == null)
					ex = e;
			}
			if (ex != null) {
				DebugLogger.D1(logname,"getDeviceConfig(): ",ex);
			}
		}
		return br;
	}

    /**
     * Reloads layers and refreshes the static fields. The reason changes only the log line and
     * whether the bundled sys.txt and the device config are loaded; every reason rereads a local
     * sys.txt if present. Synchronized on the class, a lock shared with reload().
     */
    public static synchronized void reload(int reason) {
      switch (reason) {
        case RELOAD_AT_INIT:
          DebugLogger.D3(logname, "reloading configs AT_INIT");
          break;
        case RELOAD_AT_REINIT:
          DebugLogger.D3(logname, "reloading configs AT_REINIT");
          break;
        case RELOAD_AT_BOOT_RECEIVE:
          DebugLogger.D3(logname, "reloading configs AT_BOOT_RECEIVE");
          break;
        case RELOAD_BEFORE_SD_READY:
          DebugLogger.D3(logname, "reloading configs BEFORE_SD_READY");
          break;
        case RELOAD_ON_MEDIA_CHANGE:
          DebugLogger.D3(logname, "reloading configs ON_MEDIA_CHANGE");
          break;
        case RELOAD_AFTER_REBUILD_DATA:
          DebugLogger.D3(logname, "reloading configs AFTER_REBUILD_DATA");
          break;
        case RELOAD_BEFORE_MEDIA_SCANNING:
          DebugLogger.D3(logname, "reloading configs BEFORE_MEDIA_SCANNING");
          break;
        case RELOAD_AFTER_MEDIA_SCANNING:
          DebugLogger.D3(logname, "reloading configs AFTER_MEDIA_SCANNING");
          break;
        default:
          DebugLogger.D3(logname, "reloading configs DON'T KNOW WHY");
          break;
      }
      BufferedReader syscfg = null;
      BufferedReader devcfg = null;

      try {

        if(reason == RELOAD_AT_INIT) {
          InputStream stream =
                  Application
                          .anApplication
                          .getResources()
                          .openRawResource(
                                  R.raw.sys);
          // The bundled sys.txt is read with the platform default charset, or the one that its
          // byte order mark names; the mark itself is skipped.
          BufferedInputStream bomStream = new BufferedInputStream(stream);
          syscfg = new BufferedReader(new InputStreamReader(bomStream,
                  detectCharsetFromBOM(bomStream, Charset.defaultCharset().name(), false)), 10000);

          // sys.txt goes in first so that its [device] settings steer the device ini lookup in
          // getDeviceConfig.
          loadConfig(appname + ".apk#" + sysTxtName, syscfg, LayeredConfig.PRIO_SYSTXT);

          // the device config is always taken from the APK
          devcfg = getDeviceConfig(true);

          if (devcfg != null) {
            loadConfig(appname + ".apk#device.ini", devcfg, LayeredConfig.PRIO_DEVICE_CONFIG);
          }
        }

        // First refresh, so sdcardDir and the other folder fields from the new layers are set
        // before createSDCardDir and RootPathDetector.detect use them.
        UpdateCache();

        if(reason == RELOAD_AT_INIT) {

          createSDCardDir();

        }

        RootPathDetector.detect();

        {
          // A local sys.txt is loaded at PRIO_SYSTXT on every reload, after the bundled one in the
          // RELOAD_AT_INIT case.
          File f = new File(serverFolder + sysTxtName);

          if (f.exists()) {
            loadConfig(serverFolder + sysTxtName, LayeredConfig.PRIO_SYSTXT);
          }
        }

        loadConfigFromSd();
      } catch (IOException e) {
        // An IOException stops the remaining loads, but the readers are still closed and the final
        // refresh below still runs.
        DebugLogger.D1(logname, "reload: loading the configs stopped", e);
      } finally {

        if (syscfg != null) {
          try {
            syscfg.close();
          } catch (IOException e) {
            DebugLogger.D1(logname, "", e);
          }
        }
        if (devcfg != null) {
          try {
            devcfg.close();
          } catch (IOException e) {
            DebugLogger.D1(logname, "", e);
          }
        }
      }
      // Second refresh picks up entries loaded after the first one, such as those from the local
      // sys.txt.
      UpdateCache();
    }


  /**
   * Returns a path to the EGL library for display 0 with a hardware implementation, from egl.cfg
   * lines of the form '<display> <type> <name>'. Example: line '0 1 xyz' tries
   * /system/lib/egl/libGLES_xyz.so, then libEGL_xyz.so, libGLES_v1_CM_xyz.so and
   * libGLES_v2_xyz.so, and returns the first that exists. With no existing candidate it returns
   * libEGL.so; with egl.cfg unreadable it returns egl_cfg_missing_fallback.
   */
  public static String find_libEGL() {
    String libEGL = null;
    try {
      String egl_content = StreamUtility.readFile(egl_cfg);
      String[] lines = egl_content.split("(?s)\\n");
      // Trailing whitespace, including a carriage return, is accepted by \s*$; lines of any other
      // shape, such as comments, are only logged.
      Pattern pattern = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$");
      for(String line : lines) {
        Matcher matcher = pattern.matcher(line);
        if(!matcher.matches()) {
          DebugLogger.D5(logname, "find_libEGL: comment line:     " + line);
        } else {
          int display_index = Integer.parseInt(matcher.group(1));
          int implementation_type = Integer.parseInt(matcher.group(2));
          String variant_name = matcher.group(3);
          if(display_index == egl_display_index && implementation_type == (egl_implementation_hardware ? 1 : 2)) {
            for(String egl_variant : egl_variants) {
              File f = new File(String.format(egl_variant, variant_name));
              libEGL = f.getAbsolutePath();
              if(f.exists()) {
                DebugLogger.D5(logname, "find_libEGL: using line:        " + line);
                DebugLogger.D4(logname, "find_libEGL: using lib: " + libEGL);
                return libEGL;
              }
              DebugLogger.D5(logname, "find_libEGL: not found: " + libEGL);
            }
          } else {
            DebugLogger.D5(logname, "find_libEGL: non-matching line: " + line);
          }
        }
      }
      // Reached when no line matched or none of the candidate files existed; the path of the last
      // candidate that was not found is replaced.
      libEGL = "libEGL.so";
    } catch (IOException e) {
      DebugLogger.D2(logname, "find_libEGL:egl.cfg not found", e);
      libEGL = egl_cfg_missing_fallback;
    }
    DebugLogger.D2(logname, "find_libEGL: better then nothing: " + libEGL);
    return libEGL;
  }


  /**
   * The get* accessors pass straight to mLayeredConfig without a null check, so a config must have
   * been loaded first; default handling and value parsing are decided by LayeredConfig.
   */
  public static boolean getBool(String section, String name, boolean def) {
    return mLayeredConfig.getBool(section, name, def);
  }

  public static int getInt(String section, String name, int def) {
    return mLayeredConfig.getInt(section, name, def);
  }

  public static String getString(String section, String name, String def) {
    return mLayeredConfig.getString(section, name, def);
  }

  public static long getLong(String section, String name, long def) {
    return mLayeredConfig.getLong(section, name, def);
  }


  public static double getDouble(String section, String name, double def) {
    return mLayeredConfig.getDouble(section, name, def);
  }

}
