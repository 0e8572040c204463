package com.ralvenex.uniteidentityprovider;

/**
 * This class specifies common constants used in other common services classes.
 */
public class Constants {

    /**
     * Common services content provider package name. Standard Java package naming conventions are used.
     */
    public final static String PROVIDER_NAME = "com.ralvenex.unitecommonappservices.provider";

    /**
     * UPA Personal Alarm common services content provider package name. Standard Java package naming conventions are used.
     */
    public final static String UPA_PROVIDER_NAME = "com.ralvenex.personalalarm.provider";

    /**
     * Prefix for {@link Uri} which represents this content provider.
     */
    public final static String CONTENT = "content://";

    /**
     * The separator used in composing {@link Uri}.
     */
    public final static String SLASH = "/";

    /**
     * {@link Uri} part value part which represents application features list resource.
     */
    public final static String URI_APPLICATION_FEATURES = "applicationFeatures";

    /**
     * {@link Uri} part value part which represents application parameters list resource.
     */
    public final static String URI_APPLICATION_PARAMETERS = "applicationParameters";

    /**
     * {@link Uri} part value part which represents AXESS parameters list resource.
     */
    public final static String URI_AXESS_PARAMETERS = "axessParameters";

    /**
     * {@link Uri} part value part which represents AXESS user resource.
     */
    public final static String URI_AXESS_USER = "axessUser";

    /**
     * {@link Uri} part value part which represents list of all available user's applications.
     */
    public final static String URI_UNITE_APPLICATIONS = "applications";

    /**
     * {@link Uri} part value part which represents user instance.
     */
    public final static String URI_USER = "user";

    /**
     * {@link Uri} part value part which represents user's pin.
     */
    public final static String URI_USER_PIN = "userPin";

    /**
     * {@link Uri} part value part which represents list of UniteAm servers.
     */
    public final static String URI_SERVERS = "servers";

    /**
     * {@link Uri} part value part which represents user and servers.
     */
    public final static String URI_USER_AND_SERVERS = "userServers";

    /**
     * {@link Uri} part value part which is user for getting array for BLE locations.
     */
    public final static String URI_GET_BLE_LOCATIONS = "getBleLocations";

    /**
     * {@link Uri} part value part which is user for getting the availability status.
     */
    public final static String URI_GET_AVAILABILITY_STATUS = "getAvailabilityStatus";

    /**
     * {@link Uri} part value part which is user for getting array with users claims.
     */
    public final static String URI_GET_CLAIMS = "checkClaim";

    /**
     * {@link Uri} part value part which is user for getting array for groups list.
     */
    public final static String URI_GET_MESSAGING_GROUPS = "getMessagingGroups";

    /**
     * {@link Uri} part value part which is user for getting the test mode status.
     */
    public final static String URI_GET_TEST_MODE_STATUS_FROM_PERSONAL_ALARM_APP = "getTestModeStatus";

    /**
     * {@link Uri} part value part which is user for updating the test mode status.
     */
    public final static String URI_UPDATE_TEST_MODE_STATUS_FROM_PERSONAL_ALARM_APP = "updateTestModeStatus";

    /**
     * List of all Unite applications identifier.
     */
    public final static String UNITE_APPLICATIONS = "applications";

    /**
     * Common services content provider list of application features identifier.
     */
    public final static int APPLICATION_FEATURES_PROVIDER_ID = 6;

    /**
     * Common services content provider AXESS parameters table identifier.
     */
    public final static int AXESS_PARAMETERS = 4;

    /**
     * Common services content provider AXESS user identifier.
     */
    public final static int AXESS_USER_ID = 5;

    /**
     * Common services content provider list of UniteAm servers table identifier.
     */
    public final static int SERVERS = 1;

    /**
     * Common services content provider user table identifier.
     */
    public final static int USER = 2;

    /**
     * Common services content provider user and server  table identifier.
     */
    public final static int USER_AND_SERVERS = 3;

    /**
     * Common services content provider application parameters list table identifier.
     */
    public final static int APPLICATION_PARAMETERS_PROVIDER_ID = 7;

    /**
     * Common services content provider get the BLE locations identifier.
     */
    public final static int GET_BLE_LOCATIONS = 18;

    /**
     * Common services content provider get the availability status identifier.
     */
    public final static int GET_AVAILABILITY_STATUS = 19;

    /**
     * Common services content provider get user's claims identifier.
     */
    public final static int GET_CLAIMS = 8;

    /**
     * Common services content provider get user's user pin identifier.
     */
    public final static int GET_USER_PIN = 11;

    /**
     * Common services content provider get user's messaging groups identifier
     */
    public final static int GET_MESSAGING_GROUPS = 22;

    /**
     * Common services content provider get the test mode status information from PMA.
     */
    public final static int GET_TEST_MODE_STATUS_FROM_PERSONAL_ALARM_APP = 20;

    /**
     * Common services content provider update the test mode status information from PMA.
     */
    public final static int UPDATE_TEST_MODE_STATUS_FROM_PERSONAL_ALARM_APP = 21;

    /**
     * A shared preference parameter representing user's user id.
     */
    public final static String USER_ID = "id";

    /**
     * A shared preference parameter representing user's name.
     */
    public final static String USER_NAME = "userName";

    /**
     * A shared preference parameter representing user's user last name.
     */
    public final static String USER_LAST_NAME = "lastName";

    /**
     * A shared preference parameter representing user's user first name.
     */
    public final static String USER_FIRST_NAME = "firstName";

    /**
     * A shared preference parameter representing user's user pin.
     */
    public final static String USER_PIN = "userPin";

    /**
     * A shared preference parameter representing user's user external prefix.
     */
    public final static String USER_EXTERNAL_PREFIX = "userExternalPrefix";

    /**
     * A shared preference parameter representing user's profile picture
     */
    public final static String USER_PROFILE_PICTURE = "userProfilePicture";

    /**
     * A shared preference parameter representing user's user availability status.
     */
    public final static String AVAILABILITY_STATUS = "availabilityStatus";

    /**
     * A shared preference parameter representing user's user availability timestamp.
     */
    public final static String AVAILABILITY_TIMESTAMP = "availabilityTimestamp";

    /**
     * A shared preference parameter representing user's user availability allow chats.
     */
    public final static String AVAILABILITY_ALLOW_CHATS = "availabilityAllowChats";

    /**
     * A shared preference parameter representing user's user unite am sessionID.
     */
    public final static String USER_SESSION_ID = "sessionId";

    /**
     * A shared preference parameter representing user's user unite am sessionValidTo.
     */
    public final static String USER_SESSION_VALID_TO = "userSessionValidTo";

    /**
     * A shared preference parameter representing user's user unite am sessionToken.
     */
    public final static String USER_UNITE_AM_SESSION_TOKEN = "sessionToken";

    /**
     * A shared preference parameter representing user's user callId.
     */
    public final static String USER_CALL_ID = "callId";

    /**
     * A shared preference parameter representing user's indicator is service enabled.
     */
    public final static String USER_IS_SERVICE_ENABLED = "userIsServiceEnable";

    /**
     * A shared preference parameter representing user's indicator is "Remember me" option set.
     */
    public final static String USER_REMEMBER_ME = "userRememberMe";

    /**
     * A shared preference parameter representing claims package.
     */
    public final static String USERS_CLAIM = "user_claim";

    /**
     * String value representing a true condition.
     */
    public final static String TRUE_STRING_CONDITION = "true";

    /**
     * A shared preference parameter representing user's user initials.
     */
    public final static String USER_INITIALS = "initials";

    /**
     * Shared preference parameter for storing the axess login data.
     */
    public final static String AXESS_LOGIN_DATA = "axessLoginData";

    /**
     * Shared preference parameter for storing the BLE beacon UUID.
     */
    public final static String BLE_BEACON_UUID = "bleBeaconUUID";

    /**
     * Shared preference parameter for storing the BLE beacon id.
     */
    public final static String BLE_BEACON_ID = "bleBeaconId";

    /**
     * Shared preference parameter for storing the BLE beacon time.
     */
    public final static String BLE_BEACON_TIME = "bleBeaconTime";

    /**
     * Shared preference parameter for storing whether the BLE location is a special location.
     */
    public final static String BLE_IS_SPECIAL_LOCATION = "bleIsSpecialLocation";

    /**
     * Shared preference parameter for storing the user's messaging capabilities.
     */
    public final static String USER_MESSAGING_CAPABILITIES = "userMessagingCapabilities";

    /**
     * Shared preference parameter for storing the application feature id.
     */
    public final static String FEATURE_ID = "featureId";

    /**
     * Shared preference parameter for storing the application feature primary key.
     */
    public final static String FEATURE_PRIMARY_KEY = "featurePrimaryKey";

    /**
     * Shared preference parameter for storing the application feature is or not licensed.
     */
    public final static String FEATURE_LICENSED = "featureLicensed";

    /**
     * Shared preference parameter for storing the application feature receiver.
     */
    public final static String FEATURE_RECEIVER = "featureReceiver";

    /**
     * Shared preference parameter for storing the indicator for the used test environment.
     */
    public final static String AXESS_TEST_ENVIRONMENT = "testEnvironment";

    /**
     * Shared preference parameter for storing the indicator for the user messaging group id.
     */
    public final static String MESSAGING_GROUP_ID = "messagingGroupId";

    /**
     * Shared preference parameter for storing the indicator for the user messaging group name.
     */
    public final static String MESSAGING_GROUP_NAME = "messagingGroupName";

    /**
     * Shared preference parameter for storing the indicator for axess server endpoint property.
     */
    public final static String AXESS_SERVER = "axess";

    /**
     * Shared preference parameter for storing the indicator for uniteAm server endpoint property.
     */
    public final static String UNITE_AM_SERVER = "uniteAm";

    /**
     * Shared preference parameter for storing the indicator for axess server endpoint api version property.
     */
    public final static String AXESS_SERVER_API_VERSION = "axess_api_version";

    /**
     * Shared preference parameter for storing application parameter's key.
     */
    public final static String APP_PARAMETER_KEY = "appParameterKey";

    /**
     * Shared preference parameter for storing application parameter's values.
     */
    public final static String APP_PARAMETER_VALUE = "appParameterValue";

    /**
     * Shared preference parameter for storing system's error time.
     */
    public final static String SYSTEM_ERROR_TIME = "systemErrorTime";

    /**
     * Shared preference parameter for storing AXESS parameter's key.
     */
    public final static String AXESS_PARAMETER_KEY = "key";

    /**
     * Shared preference parameter for storing AXESS parameter's values.
     */
    public final static String AXESS_PARAMETER_VALUE = "value";

    /**
     * Shared preference parameter for storing AXESS parameter's type.
     */
    public final static String AXESS_PARAMETER_TYPE = "type";

    /**
     * Shared preference parameter for storing the user's preference to show the notification event's content.
     */
    public final static String USER_SHOW_NOTIFICATION_CONTENT = "user_show_notification_content";

    /**
     * Parameter for the test mode status.
     */
    public final static String TEST_MODE_STATUS = "testModeStatus";

    /**
     * Parameter for the test mode status of the UPA Personal Alarm application.
     */
    public final static String UPA_TEST_MODE_STATUS = "testModeStatus";

    /**
     * Intent extra parameter key for storing the axess parameters received from CSA.
     */
    public final static String AXESS_PARAMETERS_EXTRA = "axessParametersExtra";

    /**
     * Intent extra parameter key for storing the axess user received from CSA.
     */
    public final static String AXESS_USER = "axessUser";

    /**
     * Intent extra parameter key for storing the application parameters received from CSA.
     */
    public final static String APPLICATION_PARAMETERS_EXTRA = "applicationParametersExtra";

    /**
     * Intent extra parameter key for storing the application features received from CSA.
     */
    public final static String APPLICATION_FEATURES = "applicationFeaturesExtra";

    /**
     * Intent name for logout notification event.
     */
    public final static String LOGOUT_NOTIFICATION_EVENT = "com.ralvenex.unitecommonappservices.user_logout_notification_event";

    /**
     * Intent name for logout action event.
     */
    public final static String PERFORM_LOGOUT_ACTION = "com.ralvenex.unitecommonservicesapp.perform_logout_action";

    /**
     * Intent name for logged out action event.
     */
    public final static String BROADCAST_LOGGED_OUT = "com.ralvenex.unitecommonservicesapp.user_logged_out";

    /**
     * Intent name for CSA third party logout event.
     */
    public final static String THIRD_PARTY_LOGOUT = "com.ralvenex.unitecommonservicesapp.third_party_logout";

    /**
     * Intent name for Charger logout requested event.
     */
    public final static String CHARGER_SETTING_LOGOUT_REQUESTED = "com.ralvenex.unitecommonservicesapp.CHARGER_SETTING_LOGOUT_REQUESTED";

    /**
     * Intent extra key for open Staff Directory Screen to show.
     */
    public final static String OPEN_STAFF_DIRECTORY_SCREEN_TO_SHOW = "com.ralvenex.unitecommonservicesapp.open_staff_directory";

    /**
     * Intent extra key for open My Teams Screen to show.
     */
    public final static String OPEN_MY_TEAMS = "com.ralvenex.unitecommonservicesapp.open_my_teams";

    /**
     * Intent name for login action event.
     */
    public final static String BROADCAST_LOGIN = "com.ralvenex.unitecommonservicesapp.user_logIn";

    /**
     * Intent name for no connectivity action event.
     */
    public final static String NO_CONNECTIVITY = "com.ralvenex.unitecommonservicesapp.no_connectivity";

    /**
     * Intent name for no socket connectivity event.
     */
    public final static String NO_SOCKET_CONNECTIVITY = "com.ralvenex.unitecommonservicesapp.no_socket_connectivity";

    /**
     * Intent name for socket connectivity is on action event.
     */
    public final static String SOCKET_CONNECTIVITY_ACTIVE = "com.ralvenex.unitecommonservicesapp.socket_connectivity_active";

    /**
     * Intent name for message notifications event.
     */
    public final static String BROADCAST_NOTIFICATION_MESSAGE = "com.ralvenex.unitecommonservicesapp.message_details";

    /**
     * Intent extra name for message is received trough dect or not.
     */
    public final static String BROADCAST_NOTIFICATION_IS_RECEIVED_THROUGH_DECT = "com.ralvenex.unitecommonservicesapp.is_message_received_through_dect";

    /**
     * Intent name for broadcast message event.
     */
    public final static String BROADCAST_MESSAGE = "com.ralvenex.unitecommonservicesapp.message";

    /**
     * Intent name for broadcast refresh conversations event.
     */
    public final static String BROADCAST_REFRESH_CONVERSATIONS = "com.ralvenex.unitecommonservicesapp.refresh_conversations";

    /**
     * Intent name for only DECT connectivity.
     */
    public final static String ONLY_DECT_CONNECTIVITY = "com.ralvenex.unitecommonservicesapp.only_dect_connectivity";

    /**
     * Request code value used when calling CSA login activity with startActivityForResult.
     */
    public final static int CSA_LOGIN_REQUEST_CODE = 1;

    /**
     * Request code value used when calling CSA main activity with logout request.
     */
    public final static int CSA_LOGOUT_REQUEST_CODE = 2;

    /**
     * The name of the User and Third Party Applications Information Sharing feature related BroadcastReceiver.
     */
    public final static String CSA_DATA_SEND_BROADCAST_RECEIVER = "com.ralvenex.unitecommonservicesapp.receivers.DataSendBroadcastReceiver";

    /**
     * The name of the "Login" activity.
     */
    public final static String CSA_LOGIN_ACTIVITY = "com.ralvenex.unitecommonservicesapp.activities.LoginActivity";

    /**
     * The name of the "Main" activity.
     */
    public final static String CSA_MAIN_ACTIVITY = "com.ralvenex.unitecommonservicesapp.activities.MainActivity";

    /**
     * Package of the CSA.
     */
    public final static String CSA_PACKAGE = "com.ralvenex.unitecommonservicesapp";

    /**
     * Milliseconds in a second conversion
     */
    public final static int MS_PER_SECOND = 1000;

    /**
     * Intent action for sending data.
     */
    public final static String DATA_SEND_ACTION = "com.ralvenex.unitecommonservicesapp.data_send";

    /**
     * Intent name for package name of the application what sends the data.
     */
    public final static String DATA_SEND_FROM = "data_send_from_extra";

    /**
     * Intent name for getting the data while receiving it.
     */
    public final static String DATA_SEND_DATA = "data_send_data_extra";

    /**
     * Extra field name in the intent for listed applications created.
     */
    public static final String EXTRA_APP_URI = "app_uri";

    /**
     * Extra field name in the intent for the title of the share intent.
     */
    public static final String EXTRA_TITLE = "title_key";

    /**
     * Extra field name in the intent for the bundle used to append to the intent.
     */
    public static final String EXTRA_BUNDLE = "bundle_key";

    /**
     * Extra field name in the intent the component initializing CSA login activity.
     */
    public final static String EXTRA_CALLING_COMPONENT = "calling_component";

    /**
     * Extra field name in the intent for the activity result return.
     */
    public final static String EXTRA_ACTIVITY_RESULT = "activity_result";

    /**
     * Intent name for sharing alert action with external apps.
     */
    public static final String SHARE_ACTION = "com.ralvenex.collaboration.action.SHARE_ALERT";

    /**
     * MIME type of the shared image.
     */
    public static final String IMAGE_PNG = "image/png";

    /**
     * Minimum supported CSA app version for login with Zenvovo.
     */
    public static final int ZENVOVO_MINIMUM_SUPPORTED_VERSION = 25;

}
