/*
 * Holds the shared keys, server addresses, version text and numeric codes that the other SDK
 * classes read. HttpUtils reads YOFI_APPID and YOFI_CHANNEL as application meta-data names and
 * sends CLIENT_VERSION and SYSTEM_TYPE values as request headers. SQLFunction compares stored rows
 * against MESSAGE_CONTENT_TYPE.END. Each enum pairs a name with an int code read through getValue,
 * and that code is what is sent or stored.
 */
package com.brinefen.sdk.imp.middle.common;

public class Constants {
    public static final String YOFI_IS_DEBUG = "IS_DEBUG";//调试模式
    public static final String YOFI_IS_GUEST = "IS_SHOW_GUEST";//游客登录
    /**
     * HttpUtils reads this meta-data key for the clientId header; it trims the value and uses an
     * empty string when the key is absent.
     */
    public static final String YOFI_APPID = "YOFI_APPID";
    public static final String YOFI_PRIVATEKEY = "YOFI_PRIVATEKEY";
    public static final String YOFI_PACKAGENAME = "YOFI_PACKAGENAME";
    /**
     * HttpUtils reads this meta-data key with Bundle.getInt, so a missing entry or a non-integer
     * value is sent as channel 0.
     */
    public static final String YOFI_CHANNEL = "YOFI_CHANNEL";
    public static final String YOFI_IMEI = "YOFI_IMEI";
    public static final String YOFI_INITIALIZED = "YOFI_INITIALIZED";//初始化成功
    public static final String YOFI_APPKEY = "YOFI_APPKEY";

    public static final String YOFI_AF_DEV_KEY = "YOFI_AF_DEV_KEY";

    public static final String VERSION_V1 = "v1";
    public static final String VERSION_V2 = "v2";

    public static final String TAG = "YoFiSdk";
    public static final int RC_SIGN_IN = 100;

    /**
     * Both base addresses end with a slash, so a path joined onto either must not start with one,
     * or the URL gets a double slash.
     */
    public static final String DEBUG_SERVER_URL = "https://hwsdktest.gateway.yofijoy.com/";
    public static final String SERVER_URL = "https://hksdk.gateway.yofijoy.com/";

    /**
     * PostWithFromData and the form builder send this text unchanged as the yofiSdkVersion header.
     */
    public static final String CLIENT_VERSION = "1.0.24";

    public static final String SIGN_NAME = "sign";

    public static final String PAY_TYPE = "PAY_TYPE";
    public static final String APP_ORDER_ID = "APP_ORDER_ID";
    public static final String FUNCTION_CODE = "FUNCTION_CODE";
    public static final String LOGIN_TYPE_KEY = "LOGIN_TYPE";

    public static final String UPDATE_TYPE_KEY = "UPDATE_TYPE";
    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";

    public static final String CONTENT_CLOSED = "CONTENT_CLOSED";
    public static final String FORCE_AUTHEN = "FORCE_AUTHEN";
    public static final String BOTH_H5 = "BOTH_H5";

    /**
     * These function codes are plain ints with gaps: they jump from 6 to 17, and 1801 stands
     * apart. A switch over them must name each constant, because a numeric range would not match
     * them.
     */
    public static final int FUNC_CODE_SWITCH = 1;
    public static final int FUNC_CODE_MENU = 2;
    public static final int FUNC_CODE_BIND = 3;
    public static final int FUNC_CODE_CONTACT = 4;
    public static final int FUNC_CODE_CHAT = 5;
    public static final int FUNC_CODE_CHANGE_PASSWORD = 6;
    public static final int FUNC_CODE_CHECK_UPDATE = 17;
    public static final int FUNC_CODE_LOGIN = 18;
    public static final int FUNC_CODE_REGISTER = 19;
    public static final int FUNC_CODE_POP  = 20;
    public static final int FUNC_CODE_LOGING  = 21;
    public static final int FUNC_CODE_LOGING_NOTCANCEL  = 1801;

    public static final String MAIN_ACTIVITY = "YoFiGame.MainActivity.Path";



    /**
     * Fields in an interface are implicitly public static final, so each event name is a
     * compile-time constant that is inlined where it is used.
     */
    public interface YoFiEventName  {
        //purchase
        String Purchase = "Purchase";
        //completeNormal
        String CompleteNormal = "CompleteNormal";
        String CompleteElite = "CompleteElite";
        String Complete_Registration = "Complete_Registration";
        //首次启动
        String FirstOpen = "FirstOpen";
        //完成新手引导
        String Tutorial_Complete = "Tutorial_Complete";
        //开始新手引导
        String Tutorials_begin = "Tutorials_begin";
        String RoleUpgrade = "RoleUpgrade";
        String ResFinish = "ResFinish";
        String D2 = "D2";
        //7天留存
        String D7 = "D7";
    }

    /**
     * The codes do not follow declaration order (VISITOR 0, FACEBOOK 6, GOOGLE 7, EMAIL 8), so
     * send or store getValue() and never ordinal().
     */
    public enum LOGIN_TYPE {

        VISITOR(0), FACEBOOK(6), GOOGLE(7), EMAIL(8);

        private int value;

        LOGIN_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Each enum constant is a single shared instance, so this changes the code for every
         * caller for the rest of the process.
         */
        public void setValue(int value) {
            this.value = value;
        }

    }

    public enum MESSAGE_TYPE {

        SEND(0), RECEIVE(1), END(99);

        private int value;

        MESSAGE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    /**
     * SQLFunction.getReceiveId compares a stored message's msg type against END (99), and
     * queryChatPage filters out rows whose msg_type is 99.
     */
    public enum MESSAGE_CONTENT_TYPE {

        TEXT(0), PIC(1), END(99);

        private int value;

        MESSAGE_CONTENT_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    /**
     * Codes start at 1, not 0, so they differ from ordinal() by one.
     */
    public enum SUBMIT_TYPE {

        CREATE(1), LOGIN(2), LEVELUP(3);

        private int value;

        SUBMIT_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    /**
     * HttpUtils sends ANDROID's value 1 as the yofiSystem header text "1".
     */
    public enum SYSTEM_TYPE {

        ANDROID(1), IOS(2);

        private int value;

        SYSTEM_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    public enum UPDATE_TYPE {

        NONE(0), NOTPOSSIBLE(1), POSSIBLE(2);

        private int value;

        UPDATE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    /**
     * These codes differ from LOGIN_TYPE's for the same providers (GOOGLE is 2 here but 7 there),
     * so the two enums cannot stand in for each other.
     */
    public enum BIND_TYPE {

        FACEBOOK(1), GOOGLE(2), EMAIL(4);

        private int value;

        BIND_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

    public enum GOOGLE_PAY_TYPE {

        NORMAL(1), SUBSCRIBE(2);

        private int value;

        GOOGLE_PAY_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }

}
