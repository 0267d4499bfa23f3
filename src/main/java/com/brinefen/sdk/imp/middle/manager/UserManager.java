/*
 * Persists the current user session and two stage counters in SharedPreferences, and keeps an
 * in-memory JSON copy of the session. init opens both preference files, loads any saved game and
 * SDK stages into fields, and builds the session object from the LittleSDKUser file. Getters read
 * that object and fall back to "", 0 or -1 when a key is missing or user is null. Each save or
 * clear method updates the object and then commits the same keys to the LittleSDKUser file, so
 * memory and disk hold matching values. Username and password pass through the AES helper with KEY
 * when stored and are reversed when read.
 */
package com.brinefen.sdk.imp.middle.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinefen.sdk.utils.AES;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    /**
     * Fixed key for each AES helper built in aes_encode and aes_decode, so stored usernames and
     * passwords read back only through this same key.
     */
    final static String KEY = "AES_KEY_PLACEHOLDER";
    final static String LOG_TAG = "UserManager";

    /**
     * mKV is the LittleSDKAllUser file, which holds the stage counters and is the target of
     * remove. mUserKV is the LittleSDKUser file, which holds the session fields and the put()
     * entries.
     */
    private SharedPreferences mKV, mUserKV;
    /**
     * Each editor is created once in init and reused, so commit() flushes whatever was queued on
     * mEditor since the last commit.
     */
    private SharedPreferences.Editor mEditor, mUserEditor;
    private Context mContext;

    private static String allUserInfo = "LittleSDKAllUser";
    private static String shareUserInfo = "LittleSDKUser";
    private static UserManager sharedUserManager;

    private static final String GAME_STAGE = "GAME_STAGE";
    private static final String SDK_STAGE = "SDK_STAGE";

    /**
     * Cached copies of the stored stages; they stay 0 until init finds a saved value.
     */
    private int gameStage = 0;
    private int sdkStage = 0;

    /**
     * In-memory mirror of the session fields. It is null only before init, because getUserInfo
     * always returns an object.
     */
    private JSONObject user;

    /**
     * Builds a new AES helper on each call; nothing is cached between calls.
     */
    private String aes_encode(String src) {
        return (new AES(KEY)).Cipher(src);
    }

    private String aes_decode(String src) {
        return (new AES(KEY)).InvCipher(src);
    }

    /**
     * init must run before any method that uses mContext, mEditor or mUserEditor. Until then those
     * fields are null.
     */
    public static UserManager instance() {
        // Created lazily on the first call; the same object serves every later caller.
        if (sharedUserManager == null) {
            sharedUserManager = new UserManager();
        }
        return sharedUserManager;
    }

    public void init(Context context) {
        mContext = context;
        mKV = context.getSharedPreferences(allUserInfo, Context.MODE_PRIVATE);
        mEditor = mKV.edit();
        mUserKV = context.getSharedPreferences(shareUserInfo, Context.MODE_PRIVATE);
        mUserEditor = mUserKV.edit();

        // The Integer casts match setGameStage and setSdkStage, which store these keys with
        // putInt.
        Map<String, ?> allEntries = mKV.getAll();
        if (allEntries.containsKey(GAME_STAGE)) {
            gameStage = (Integer) allEntries.get(GAME_STAGE);
        }
        if (allEntries.containsKey(SDK_STAGE)) {
            sdkStage = (Integer) allEntries.get(SDK_STAGE);
        }

        // Loads the session once. Later saves update both this object and the file, so the two
        // stay in step without rereading.
        user = getUserInfo();
    }

    public String getDefaultUser() {
        try {
            // Usernames go through aes_encode when saved, so this getter reverses that. Before
            // init user is null and "" comes back without decoding.
            return user != null ? aes_decode(user.getString("username")) : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getPassword() {
        try {
            return user != null ? aes_decode(user.getString("password")) : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public long getLoginTime() {
        try {
            // Milliseconds since the epoch from the last saveUserInfo, or 0 when none was saved.
            return user != null ? user.getLong("logintime") : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getFToken() {
        try {
            return user != null ? user.getString("ftoken") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getGToken() {
        try {
            return user != null ? user.getString("gtoken") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getUid() {
        try {
            // A missing uid key makes getString throw JSONException, and the catch turns that into
            // "".
            return user != null ? user.getString("uid") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getNickname() {
        try {
            return user != null ? user.getString("nickname") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getGameStage() {
        return gameStage;
    }

    public int getSdkStage() {
        return sdkStage;
    }

    /**
     * Updates the cache first, then writes and commits the LittleSDKAllUser file synchronously
     * through commit().
     */
    public void setGameStage(int gameStage) {
        this.gameStage = gameStage;
        mEditor.putInt(GAME_STAGE, gameStage);
        commit();
    }

    public void setSdkStage(int sdkStage) {
        this.sdkStage = sdkStage;
        mEditor.putInt(SDK_STAGE, sdkStage);
        commit();
    }

    /**
     * Reads the LittleSDKUser file into a fresh object, using a default for each absent key: ""
     * for strings, 0 for logintime and -1 for logintype. It needs mContext, so it works only after
     * init has set it.
     */
    private JSONObject getUserInfo() {

        SharedPreferences shared = mContext.getSharedPreferences(shareUserInfo, Context.MODE_PRIVATE);

        JSONObject u = new JSONObject();
        try {
            u.put("username", shared.getString("username", ""));
            u.put("password", shared.getString("password", ""));
            u.put("logintime", shared.getLong("logintime", 0));
            u.put("nickname", shared.getString("nickname", ""));
            u.put("ftoken", shared.getString("ftoken", ""));
            u.put("gtoken", shared.getString("gtoken", ""));
            u.put("logintype", shared.getInt("logintype", -1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return u;
    }

    /**
     * Updates the same five fields in memory and then on disk, and leaves ftoken and gtoken as
     * they were. The mirror update is skipped while user is null, but the file write still needs
     * mContext from init.
     */
    public void saveUserInfo(String username, String password, String nickname, int loginType) {
        long ts = System.currentTimeMillis();

        if (user != null) {
            try {
                user.put("username", aes_encode(username));
                user.put("password", aes_encode(password));
                user.put("logintime", ts);
                user.put("logintype", loginType);
                user.put("nickname", nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        SharedPreferences shared = mContext.getSharedPreferences(shareUserInfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("username", aes_encode(username));
        editor.putString("password", aes_encode(password));
        editor.putLong("logintime", ts);
        editor.putInt("logintype", loginType);
        editor.putString("nickname", nickname);
        editor.commit();
    }

    /**
     * The two-argument form keeps the stored logintype and nickname and changes only the
     * credentials and the login time.
     */
    public void saveUserInfo(String username, String password) {
        long ts = System.currentTimeMillis();

        if (user != null) {
            try {
                user.put("username", aes_encode(username));
                user.put("password", aes_encode(password));
                user.put("logintime", ts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        SharedPreferences shared = mContext.getSharedPreferences(shareUserInfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("username", aes_encode(username));
        editor.putString("password", aes_encode(password));
        editor.putLong("logintime", ts);
        editor.commit();
    }

    /**
     * The token and nickname are stored as given, without aes_encode, unlike username and
     * password.
     */
    public void saveFToken(String token, int loginType, String nickname) {
        if (user != null) {
            try {
                user.put("ftoken", token);
                user.put("logintype", loginType);
                user.put("nickname", nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences shared = mContext.getSharedPreferences(shareUserInfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("ftoken", token);
        editor.putInt("logintype", loginType);
        editor.putString("nickname", nickname);
        editor.commit();
    }

    /**
     * Works like saveFToken but for the gtoken key. Both overwrite logintype and nickname, so
     * whichever runs last decides getLoginType.
     */
    public void saveGToken(String token, int loginType, String nickname) {
        if (user != null) {
            try {
                user.put("gtoken", token);
                user.put("logintype", loginType);
                user.put("nickname", nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences shared = mContext.getSharedPreferences(shareUserInfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("gtoken", token);
        editor.putInt("logintype", loginType);
        editor.putString("nickname", nickname);
        editor.commit();
    }

    public int getLoginType() {
        try {
            // -1 marks no active login: it is both the getUserInfo default and the value
            // clearSession writes.
            return user != null ? user.getInt("logintype") : -1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Resets every session field except logintime. Username and password get aes_encode(""), so
     * they stay in the encoded form the getters decode.
     */
    public void clearSession() {
        if (user != null) {
            try {
                user.put("logintype", -1);
                user.put("username", aes_encode(""));
                user.put("password", aes_encode(""));
                user.put("nickname", "");
                user.put("ftoken", "");
                user.put("gtoken", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences shared = mContext.getSharedPreferences(shareUserInfo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("logintype", -1);
        editor.putString("username", aes_encode(""));
        editor.putString("password", aes_encode(""));
        editor.putString("nickname", "");
        editor.putString("ftoken", "");
        editor.putString("gtoken", "");
        editor.commit();
    }

    /**
     * Acts on the LittleSDKAllUser file only. Removing GAME_STAGE or SDK_STAGE here leaves the
     * cached gameStage or sdkStage unchanged until the next init.
     */
    public void remove(String key) {
        mEditor.remove(key);
        mEditor.commit();
    }

    public void commit() {
        mEditor.commit();
    }

    /**
     * The local user shadows the field, so this writes a per-name entry without touching the
     * session mirror.
     */
    public void put(String name, String password) {
        long ts = System.currentTimeMillis();
        JSONObject user = new JSONObject();
        try {
            user.put("username", aes_encode(name));
            user.put("password", aes_encode(password));
            user.put("logintime", ts);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The entry is keyed by the raw name in the LittleSDKUser file, the same file as the
        // session fields. A name equal to one of those keys replaces that field, and a repeated
        // name overwrites its earlier entry.
        mUserEditor.putString(name, user.toString());
        mUserEditor.commit();
    }
}
