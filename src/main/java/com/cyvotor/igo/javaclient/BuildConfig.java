package com.cyvotor.igo.javaclient;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cyvotor.igo.javaclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GPShopSGCOSDRCODND";
  public static final long TIMESTAMP = 1614163136443L;
  public static final String VERSION_NAME = "9.35.2.252374";
  public static final String FLAVOR_OSD = "OSD";
  public static final String FLAVOR_GP = "GP";
  public static final String FLAVOR_SGC = "SGC";
  public static final String FLAVOR_DND = "DND";
  public static final String FLAVOR_RCO = "RCO";
  public static final String FLAVOR_Shop = "Shop";
  public static final boolean DEBUG = false;
  public static final String appname = "iGO";
  public static final int VERSION_CODE = 100252374;
  public static final boolean is_toolbox = false;
  public static final boolean install_to_sd = true;
  public static final boolean destroy_with_activity = false;
  public static final boolean start_on_GCoor = true;
  public static final boolean load_systxt_from_sd = false;
  public static final boolean debug = false;
  public static final boolean gdb = false;
  public static final boolean def_start_on_boot = false;
  public static final String libName = "igo_jni";
  // placeholder: the real Play Store public key is supplied by the build
  public static final byte[] playStorePublicKey = new byte[] {0};
  public static final boolean enable_navigateto_processer = false;
  public static final boolean inAppShopEnabled = true;
  public static final boolean use_permission_contacts = true;
  public static final boolean use_permission_phone = false;
  public static final boolean use_permission_microphone = false;
  public static final boolean use_permission_storage = true;
  public static final boolean use_permission_location = true;
  public static final boolean permission_contacts_is_critical = false;
  public static final boolean permission_phone_is_critical = true;
  public static final boolean permission_microphone_is_critical = false;
  public static final boolean is_synctool = false;
  public static final boolean permission_storage_is_critical = true;
  public static final String licence_lock_hardcoded_to = "android_id";
  public static final int licencing_validity_period = 30;
  public static final boolean usingOsDownloader = true;
  public static final boolean useCustomLicensingPolicy = true;
  public static final boolean permission_location_is_critical = true;
  public static final boolean isGooglePlay = true;
}
