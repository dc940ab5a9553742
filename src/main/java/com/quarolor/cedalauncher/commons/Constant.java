/*
 * Holds the launcher's shared constants: server base addresses read from system properties, URL
 * templates built from them, and the request, result and status codes, preference keys and program
 * IDs. The URL fields are computed once when the class initializes, so changing the system
 * properties later does not affect them. Templates with placeholders are filled by callers with
 * String.format; GooglePlayUpdater, for example, passes cedalauncher into PROGRAM_UPDATE_URL.
 * Unlike the others, status and errorCount are not final and act as mutable shared state.
 */
package com.quarolor.cedalauncher.commons;

public class Constant {

    //IP Address, set by the system properties cedalauncher.ip_address and cedalauncher.update_ip_address
    public static final String IP_ADDRESS = System.getProperty("cedalauncher.ip_address", "https://www.learning-portal.example");

    /**
     * Script names are appended to this value with no separator added, so it must end with a
     * slash, as the default does.
     */
    public static final String UPDATE_IP_ADDRESS = System.getProperty("cedalauncher.update_ip_address", "https://www.version-server.example/");
    /**
     * PROGRAM VARIABLES
     * */
    public static final String PROGRAM_VERSION = IP_ADDRESS + "/~app_LOGIN/program_link/mobile_version.php";

    //Version lookup for the launcher
    public static final String PROGRAM_UPDATE_URL = UPDATE_IP_ADDRESS + "getmobileversion.php?code=%s";

    //APK download location
    public static final String PROGRAM_APK_UPDATE = IP_ADDRESS + "/downloads/MOBILE/";

    /**
     * Callers fill the two placeholders in order: member id first, then password.
     */
    public static final String PROGRAM_LOGIN = IP_ADDRESS + "/m/login_check.php?mb_id=%s&mb_password=%s";
    public static final String PROGRAM_USER_AUTHENTICATE = IP_ADDRESS + "/m/userauthentication.php?mb_id=%s";

    /**
     * Request code List
     */
    public static final int REQUEST_LAUNCHER = 12;

    /**
     * Result code List
     */
    public static final int RESULT_LOGOUT = 14;
    public static final int RESULT_EXIT = 19;

    /**
     * Status Code
     */
    public static final int STATUS_LOGGEDIN = 15;
    public static final int STATUS_LOGGEDOUT = 16;

    /**
     * Not final, so any class can change it; it starts as STATUS_LOGGEDIN.
     */
    public static int status = STATUS_LOGGEDIN;

    /**
     * Share preference variables
     */
    public static final String SHARED_USER_INFO    = "user_info";
    /**
     * Keys into the SHARED_USER_INFO preferences. Program.launch reads KEY_USER and KEY_USER_TYPE
     * with getInt and the name keys with getString, so values must be stored with those types.
     */
    public static final String KEY_USER            = "user_id";
    public static final String KEY_SERVER_LOGID    = "server_log_id";
    public static final String KEY_USER_NAME       = "user_name";
    public static final String KEY_STUDENT_NAME    = "student_name";
    public static final String KEY_CENTER_NAME     = "center_name";
    public static final String KEY_USER_TYPE       = "user_type";
    public static final String KEY_NAME			   = "NAME";

    /**
     * Program IDs
     */
    public static final int PROGRAM_LAUNCHER = 100;
    /**
     * Program.launch opens this ID through a custom-scheme URI rather than the package's launch
     * intent, and CedaProgram logs the user out after installing PROGRAM_LAUNCHER.
     */
    public static final int PROGRAM_PHONICS = 108;

    //error data
    public static int errorCount = 0;


    /**
     * Status variables
     * */
    public static final int NO_ENTRY = 1;
    public static final int NOT_A_MEMBER_OR_PASSWORD_MISMATCH = 2;
    public static final int NO_AUTHENTICATION = 3;
    public static final int GUEST = 3;
    public static final int NO_AFFILIATION = 4;
    public static final int SUSPENDED = 5;
    public static final int NO_MOBILE_PACKAGE = 6;



}
