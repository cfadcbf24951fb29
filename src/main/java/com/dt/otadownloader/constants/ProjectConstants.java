/*
 * Gathers constants shared across the app: request codes stored under REQUEST_KEY in work input
 * data, intent actions and extra keys, system-property names, server paths and query fragments,
 * response and error codes, failure-reason texts and analytics codes. Every field is static final.
 * The string and int literals are compile-time constants that Java copies into the classes using
 * them, so changing one means recompiling those classes. MODEL and URI_CDSN are computed when the
 * class loads instead.
 */
package com.dt.otadownloader.constants;

import android.net.Uri;
import android.os.Build;

public class ProjectConstants
{
  /**
   * A package name kept as a plain literal, so it is inlined wherever it is used.
   */
  public static final String LAUNCHER_APP_PACKAGE_NAME = "net.mbcplus.tv";
  /**
   * START_REQUEST equals MANUAL_CHECK_UPDATE_FLAG (both 1), but they belong to different sets, so
   * compare each only with constants from its own group.
   */
  public static final int START_REQUEST = 1;
  /**
   * Check-update flags: 0 normal, 1 manual, 2 notification.
   */
  public static final int MANUAL_CHECK_UPDATE_FLAG = 1;
  public static final int NORMAL_CHECK_UPDATE_FLAG = 0;
  public static final int NOTIFICATION_CHECK_UPDATE_FLAG = 2;
  public static final String CALLED_BY_NOTIFICATION = "called_by_notification";
  /**
   * Request codes for REQUEST_KEY. The wake-up receiver sends BOOT_REQUEST, and the alarm receiver
   * sends ALARM_REBOOT_REQUEST or THREE_AM_FW_UPDATE_REQUEST. With START_REQUEST, RMA_REQUEST and
   * the codes declared further down, each value from 0 to 10 is used exactly once, so a new code
   * must lie outside that range to stay unique.
   */
  public static final int BOOT_REQUEST = 0;
  public static final int ALARM_REBOOT_REQUEST = 2;
  /**
   * Both receivers store the request code under this key, so whatever reads the work input must
   * use the same string.
   */
  public static final String REQUEST_KEY = "req123";
  /**
   * Field-name keys. Their exact spelling matters wherever they are matched against incoming or
   * outgoing data.
   */
  public static final String UUID = "UUID";
  public static final String STATUS = "Status";
  public static final String LOCATION = "Location";
  public static final int RMA_REQUEST = 3;
  public static final String PACKAGE = "PackageName";
  public static final String VERSION_NAME = "Version";
  public static final String REASON = "Reason";
  public static final String TYPE = "Type";

  /**
   * Outcome words used as status values.
   */
  public static final String SUCCESS = "Success";
  public static final String FAILED = "Failed";
  public static final String REJECTED = "Rejected";
  public static final String ACCEPTED = "Accepted";

  /**
   * Every error string here equals its constant's name, e.g. UNKNOWN_ERROR is "UNKNOWN_ERROR", so
   * a name read as text maps straight back to its constant.
   */
  public static final String ERROR = "ERROR";
  public static final String UPDATED_BUT_NOT_ACTIVE = "UPDATED_BUT_NOT_ACTIVE";
  public static final String DOWNLOAD_TRANSFER_ERROR = "DOWNLOAD_TRANSFER_ERROR";
  public static final String DOWNLOAD_PAYLOAD_VERIFICATION_ERROR = "DOWNLOAD_PAYLOAD_VERIFICATION_ERROR";
  public static final String PAYLOAD_HASH_MISMATCH_ERROR = "PAYLOAD_HASH_MISMATCH_ERROR";
  public static final String PAYLOAD_MISMATCHED_TYPE_ERROR = "PAYLOAD_MISMATCHED_TYPE_ERROR";
  public static final String FILESYSTEM_COPIER_ERROR = "FILESYSTEM_COPIER_ERROR";
  public static final String POST_INSTALL_RUNNER_ERROR = "POST_INSTALL_RUNNER_ERROR";
  public static final String INSTALL_DEVICE_OPEN_ERROR = "INSTALL_DEVICE_OPEN_ERROR";
  public static final String KERNEL_DEVICE_OPEN_ERROR = "KERNEL_DEVICE_OPEN_ERROR";
  public static final String PAYLOAD_SIZE_MISMATCH_ERROR = "PAYLOAD_SIZE_MISMATCH_ERROR";
  public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";


  /**
   * Failure-reason texts. Equality checks against them depend on these exact strings, including
   * case and spacing.
   */
  public static final String FAILED_REASON_PARAMETER_MISSING = "Parameter missing";
  public static final String FAILED_REASON_METHOD_NOT_ALLOWED = "Method not allowed";
  public static final String FAILED_REASON_INVALID_DATA = "Invalid data";
  public static final String FAILED_REASON_INTERNAL_SERVER_ERROR = "Internal server error";
  public static final String FAILED_REASON_STB_REGISTRATION_FAILED = "STB registration failed";
  public static final String FAILED_REASON_LIST_OF_FIRMWARE_NULL = "List of firmware is null";
  public static final String FAILED_REASON_RESPONSE_NULL = "Update response is null";

  public static final String FAILED_REASON_DEVICE_NOT_SCHEDULED = "Device not scheduled";
  public static final String FAILED_REASON_NO_UPDATE_AVAILABLE= "NO update available";
  public static final String FAILED_REASON_UPDATE_HAS_BEEN_FAILED= "Update has been failed";
  public static final String FAILED_REASON_UPDATE_CANCELLED= "Update cancelled";
  public static final String FAILED_REASON_UPDATE_ALREADY_APPLIED= "An update already applied";
  public static final String FAILED_REASON_NETWORK_UNAVAILABLE= "Network not available";
  public static final String FAILED_REASON_FAILED_TO_BOOT_INTO_NEW_FW_VERSION= "Failed to boot into new  FW version";
  public static final String FAILED_REASON_INVALID_STB= "Invalid stb or authentication failed";
  public static final String FAILED_REASON_DEVICE_BLACKLISTED= "Device is blacklisted";
  public static final String FAILED_REASON_SOME_OTHER_REASON= "Some other reason";
  public static final String FAILED_REASON_UPDATE_DECLINED_BY_USER= "User declined to update";
  public static final String FAILED_REASON_FIRMWARE_UPDATER_UPGRADE_AVAILABLE= "Firmware Updater upgrade is available";
  public static final String FAILED_REASON_DOWNLOAD_IN_PROGRESS= "Download in progress";
  public static final String FAILED_REASON_DEAD_SYSTEM_EXCEPTION= "DeadSystemException occured";
  public static final String FAILED_REASON_REQUEST_REJECTED_MAINTENANCE_PERIOD= "Request rejected maintenance period";

  /**
   * Response codes are held as strings, so they are compared with equals and not numerically: a
   * code received as "200" matches SUCCESS_RESPONSE_CODE, while the number 200 would need
   * converting first.
   */
  public static final String SUCCESS_RESPONSE_CODE = "200";
  public static final String PARAMETER_MISSING_ERROR_CODE = "102";
  public static final String METHOD_NOT_ALLOWED_ERROR_CODE = "405";
  public static final String INVALID_DATA_SENT_CODE = "107";
  public static final String INTERNAL_SERVER_ERROR_CODE = "500";
  public static final String INVALID_STB_OR_AUTHENTICATION_FAILED_CODE = "103";
  public static final String DEVICE_BLACKLISTED_ERROR_CODE = "202";
  public static final String DEVICE_NOT_SCHEDULED_ERROR_CODE = "203";
  public static final String NO_UPDATES_AVAILABLE = "201";


  /**
   * These paths begin with '/' so they can follow a bare host; PSEUDONYMISATION_URL, further down,
   * has no leading slash.
   */
  public static final String REGISTRATION_URL = "/application/register";
  public static final String AUTHENTICATION_URL = "/authenticate";
  public static final String UTF_8_CALL_PARAMETER = "UTF-8";
  public static final String CHECK_UPDATE_URL = "/application/checkupdates";
  public static final String GCM_TOKEN_UPDATE_API = "/application/updateregisterid";
  /**
   * Names of system properties; those starting with "ro." are read-only properties set at build or
   * boot.
   */
  public static final String INCREMENTAL_VERSION_KEY = "ro.build.version.incremental";
  public static final String KEY_VERSION = "version";
  public static final String UPDATE_FCM_TOKEN_URL = "/application/updatefcmtoken";

  public static final String CONFIRMATION_URL = "/application/fwupdateconfirmation";
  public static final String PSEUDONYMISATION_URL = "dpms/device/pid";
  /**
   * Query fragments. MODEL_CALL_PARAMETER and SERIAL_NUMBER have no leading '&', so they can start
   * a query; the others carry '&' and must follow an existing parameter. For example,
   * MODEL_CALL_PARAMETER + model + SERIAL_NUMBER_CALL_PARAMETER + serial gives
   * "stbModel=<model>&serialNumber=<serial>".
   */
  public static final String TENANT_ID_CALL_PARAMETER = "&tenantId=";
  public static final String MAKE_CALL_PARAMETER = "&stbMake=";
  public static final String MODEL_CALL_PARAMETER = "stbModel=";
  public static final String SERIAL_NUMBER_CALL_PARAMETER = "&serialNumber=";
  public static final String SERIAL_NUMBER = "serialNumber=";

  public static final String CATEGORY_CALL_PARAMETER = "&category=";

  /**
   * Scheme prefix for building full addresses; no host is held in this class.
   */
  public static final String PROTOCOL = "https://";
  public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
  public static final String GCM_MSG_VERSION_KEY = "version";
  /**
   * Update-type codes, compared as strings: "1" for an application update and "2" for a firmware
   * update.
   */
  public static final String APPLICATION_UPDATE = "1";
  public static final String FIRMWARE_UPDATE = "2";
  public static final String SSCU = "special_scenario_check_update";

  /**
   * Flag keys. Their names and values are used as they stand.
   */
  public static final String IS_INSTALL_SUCCESS = "is_install_success";
  public static final String IS_HOOK_ACTIVITIES_APP = "is_hook_activities_app";
  public static final String IS_PAYLOAD_APPLIED = "payloadApplied";
  public static final String SERIAL_KEY = "ro.boot.serialno";
  public static final String MODEL_KEY = "ro.product.model";
  public static final String MAKE_KEY = "ro.product.manufacturer";
  /**
   * More request codes for REQUEST_KEY, continuing after RMA_REQUEST (3) and running up to 10.
   */
  public static final int FCM_REQUEST = 4;
  public static final int OWN_REQUEST = 5;
  public static final int FTI_REQUEST = 6;
  public static final int SELF_CARE_FW_UPDATE_REQUEST = 7;
  public static final int STANDBY_FW_UPDATE_REQUEST = 8;
  public static final int ON_UPGRADE_REQUEST = 9;
  public static final int THREE_AM_FW_UPDATE_REQUEST = 10;

  public static final String CATEGORY_SENTBYGCM = "category";
  /**
   * Broadcast action strings must match exactly between sender and receiver; for example,
   * WakeUpBroadcastReceiver compares FIRMWARE_UPDATE_WAKE_UP_ACTION with equals.
   */
  public static final String SEND_BROADCAST_TO_HOOK_END = "com.google.android.tvsetup.action.PARTNER_CUSTOMIZATION";

  public static final String UPDATE_MANAGER_ACTION = "com.DT.firmware.update";
  public static final String LAUNCHER_APP_DATA = "data";
public static final String FIRMWARE_UPDATER_PACKAGE_NAME="com.te.mbcfirmware.update";
  public static final String SEND_FIRMWARE_UPGRADE_TO_HOOK_END = "com.firmware.update.FIRMWARE_UPGRADE";
  public static final String FIRMWARE_UPDATE_WAKE_UP_ACTION = "com.firmware.update.WAKE_UP";

  /**
   * Keys for extras. Sender and receiver must use the same spelling.
   */
  public static final String IS_FW_UPDATE_AVAILABLE = "is_fw_update_available";
  public static final String EXTRA_STATUS = "extraSTATUS";
  public static final String EXTRA_REASON = "extraReason";
  public static final String EXTRA_VERSION = "extraVersion";
  public static final String EXTRA_VAL = "extraVal";

  /**
   * Plain int values with no unit in their names; 60000 is 60 times DOWNLOAD_PROGRESS_INTERVAL.
   */
  public static final int TIME_OUT_PERIOD = 60000;
  public static final int DOWNLOAD_PROGRESS_INTERVAL = 1000;

  /**
   * Setup-wizard hook actions, matched as exact strings.
   */
  public static final String ACTION_HOOK_BEGIN = "com.android.setupwizard.action.HOOK_BEGIN";
  public static final String ACTION_HOOK_END = "com.android.setupwizard.action.HOOK_END";
  public static final String COLUMN_TYPE_CDSN = "_value";
  /**
   * Parsed once at class load. Uri.parse only splits the string, so a missing provider shows up
   * only when the URI is queried.
   */
  public static final Uri URI_CDSN = Uri.parse("content://com.DT.tv.provider/customer/cdsn");

  /**
   * UI state codes -22 to -24 lie outside the listener's -1 to -11 error range, so the two sets
   * cannot collide. INVALID_STATE is the string "-1", not an int.
   */
  public static final int NORMAL_STATE = -22;
  public static final int CHECKING_STATE = -23;
  public static final int TO_BE_DOWNLOADED_STATE = -24;
  public static final String INVALID_STATE = "-1";
  public static final String FIRMWARE = "Firmware";

  /**
   * Analytics event codes are strings. They run consecutively from "1" to "15", and the
   * maintenance-period code jumps to "25".
   */
  public static final String ANALYTICS_DOWNLOAD_STARTED = "1";
  public static final String ANALYTICS_DOWNLOADING_COMPLETE = "2";
  public static final String ANALYTICS_SUCCUSSFULL_INSTALLATION = "3";
  public static final String ANALYTICS_DOWNLOAD_CANCELLED_MANUALLY_BY_USER = "4";
  public static final String ANALYTICS_STREAMING_FAILED_INVALID_URL = "5";
  public static final String ANALYTICS_STREAMING_FAILED_FILE_SYSTEM_COPIER_ERROR = "6";
  public static final String ANALYTICS_STREAMING_FAILED_KERNEL_DEVICE_OPEN_ERROR = "7";
  public static final String ANALYTICS_STREAMING_FAILED_DOWNLOAD_TRANSFER_ERROR = "8";
  public static final String ANALYTICS_STREAMING_FAILED_POST_INSTALL_RUNNER_ERROR = "9";
  public static final String ANALYTICS_STREAMING_FAILED_INSTALL_DEVICE_OPEN_ERROR = "10";
  public static final String ANALYTICS_STREAMING_FAILED_INVALID_PAYLOAD_HEADER_DETAILS = "11";
  public static final String ANALYTICS_STREAMING_FAILED_PAYLOAD_HASH_MISMATCH_ERROR = "12";
  public static final String ANALYTICS_STREAMING_FAILED_PAYLOAD_SIZE_MISMATCH_ERROR = "13";
  public static final String ANALYTICS_STREAMING_FAILED_PAYLOAD_VERIFICATION_ERROR = "14";
  public static final String ANALYTICS_STREAMING_FAILED_UNKNOWN_ERROR = "15";
  public static final String ANALYTICS_REQUEST_REJECTED_MAINTENANCE_PERIOD="25";

  /**
   * Action strings for firmware-updater upgrade broadcasts and their status replies; each must
   * match exactly on both sides.
   */
  public static final String PUSH_NOTIFICATION_LOCAL_ACTION = "push_notification_local_action";
  public static final String FIRMWARE_UPGRADE_REQUEST_ACTION = "com.firmware.update.upgradeFirmwareUpdater";
  public static final String FIRMWARE_UPGRADE_ACTION = "com.tataelxsi.icx.upgradeStatus";
  public static final String FIRMWARE_UPGRADE_RECEIVER_ACTION = "com.tataelxsi.icx.upgradeFirmware";
  public static final String FIRMWARE_OWN_UPGRADE_ACTION = "com.tataelxsi.icx.upgradeNotificationStatus";
  public static final String FIRMWARE_OWN_UPGRADE_RECEIVER_ACTION = "com.tataelxsi.icx.upgradeNotification";
  public static final String STOP_FIRMWARE_UPDATER_UPGRADE = "stop_firmware_updater_upgrade";
  public static final String STOP_FIRMWARE_UPDATER_HOOK_BEGIN_ACTION = "com.firmware.update.stopFirmwareUpdaterUpgrade";
  /**
   * Read from Build.MODEL when the class loads, so unlike the literals it is not inlined into the
   * classes that use it.
   */
  public static final String MODEL = Build.MODEL;
  public static final String STANDBY_SCREEN_MODE = "stand_by_screen_mode";
  /**
   * MODE_NORMAL is the string "0", so any comparison with it must be a string comparison.
   */
  public static final String MODE_NORMAL = "0";
  /**
   * Update-status words, compared as exact upper-case strings.
   */
  public static final String UPDATE_STATUS_YES = "YES";
  public static final String UPDATE_STATUS_PENDING = "PENDING";
  public static final String UPDATE_STATUS_NO = "NO";

  /**
   * Boolean extra key read by RebootDeviceAlarmReceiver: true selects THREE_AM_FW_UPDATE_REQUEST,
   * and false or a missing extra selects ALARM_REBOOT_REQUEST.
   */
  public static final String THREE_AM_UPDATE_INTENT = "3_am_update_intent";

  /**
   * Joined with TENANT_ID_CALL_PARAMETER it gives the query fragment "&tenantId=DE".
   */
  public static final String TENANT_ID = "DE";


}
