/*
 * Each constant holds a resource id, not text; a caller turns it into the message with a Context.
 * The failure events that the tests wait for carry the text of these resources, read through
 * app.getString.
 */
package com.dt.otadownloader;

/**
 * Exposes the R.string ids that UpdateService reads, as ResourceIds does for the icon.
 */
public final class StringIds
{
  public static final int NOTIFICATION_TITLE = R.string.notification_title;
  public static final int SERVER_DIDNT_RESPOND = R.string.server_didnt_respond;
  public static final int NO_INTERNET = R.string.no_internet;
  public static final int INVALID_STB = R.string.invalid_stb;
  public static final int DEVICE_BLACKLISTED = R.string.device_blacklisted;
  public static final int INTERNAL_SERVER_ERROR = R.string.internal_server_error;
  public static final int DEVICE_NOT_SCHEDULED = R.string.device_not_scheduled;
  public static final int MANDATORY_PARAMS_MISSING = R.string.mandatory_params_missing;
  public static final int METHOD_NOT_ALLOWED = R.string.method_not_allowed;
  public static final int INVALID_DATA = R.string.invalid_data;
  public static final int COMMON_CHECK_UPDATE_ERROR = R.string.common_check_update_error;
  /**
   * The last ids cover registration, the upgrade notice and download or payload failures;
   * UpdateServiceTest expects the text of invalid_hash_values and payload_application_failed in
   * its initial events.
   */
  public static final int REGISTRATION_FAILED = R.string.registration_failed;
  public static final int FIRMWARE_UPDATER_UPGRADE_AVAILABLE = R.string.firmware_updater_upgrade_available;
  public static final int PAYLOAD_APPLICATION_FAILED = R.string.payload_application_failed;
  public static final int DOWNLOAD_TRANSFER_ERROR = R.string.download_transfer_error;
  public static final int INVALID_HASH_VALUES = R.string.invalid_hash_values;
}
