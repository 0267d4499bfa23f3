/*
 * Stand-in for the SDK's game server: answers every /sdk/api/v1/... address the SDK's WebAPI
 * calls (on api-host.example and test.api-host.example, both served alike from one state), over
 * HTTPS on 127.0.0.1:443, for runs and tests on this machine.
 *
 * Written from what the SDK's own code sends (form POSTs, UTF-8) and reads back. Every answer is
 * computed from the request and the in-memory state: accounts, sessions, verification codes,
 * orders, customer-service conversations and a record of every request. Nothing is kept on disk.
 *
 * Answers are always HTTP 200 with JSON:
 *   success  {"code":0,"msg":"ok","data":{...}}
 *   refusal  {"code":n,"msg":"text","error":"text","data":{}}
 *
 * Settings come from stubs/server/server.properties (path relative to the working directory);
 * a missing file or key falls back to the same defaults built in below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an HTTPS form API inside the JVM. start() builds TLS from the trust store file and routes
 * every request to exchange, which reads the body, parses it with parseForm and passes the path
 * after the prefix to handle. handle, holding LOCK, records the form, checks an optional sign,
 * dispatches through endpoint's switch and wraps the result or a thrown Refusal in the JSON
 * envelope. Sign-in handlers open sessions with loginData, and handlers for a signed-in player
 * resolve the caller with sessionAccount. The public static methods let tests read codes and
 * recorded requests, reply as an agent and change settings, all under the same LOCK.
 */
public final class StandInServer {

    /**
     * Only paths under this prefix reach handle; the rest, e.g. "player/login", is both the key
     * endpoint switches on and the key recorded stores forms under.
     */
    private static final String PREFIX = "/sdk/api/v1/";
    private static final String SETTINGS_FILE = "stubs/server/server.properties";
    /**
     * Sent as receiverId on every agent message that message/query returns.
     */
    private static final long AGENT_ID = 9001;

    // refusal codes; the app has a string error_code_<n> for each
    private static final int WRONG_LOGIN = 1001;
    private static final int BAD_CODE = 1002;
    private static final int EMAIL_TAKEN = 1003;
    private static final int BOUND_ELSEWHERE = 1004;
    private static final int BAD_TOKEN = 1005;
    private static final int NO_EMAIL = 1006;
    private static final int BAD_SIGN = 1007;
    private static final int ORDER_REFUSED = 2001;
    private static final int PURCHASE_REFUSED = 2002;
    private static final int CONVERSATION_CLOSED = 3001;

    /** Guards every field below. */
    private static final Object LOCK = new Object();
    /**
     * Source of the six-digit verification codes and the 16-byte session tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Mutable at run time through setting(key, value); reads go through setting(), so a missing
     * key reads as "".
     */
    private static final Map<String, String> settings = loadSettings();
    /**
     * Searched by linear scan; userIds are unique because newAccount takes each one from
     * nextUserId.
     */
    private static final List<Account> accounts = new ArrayList<>();
    /**
     * Maps an access token to a userId. One account can hold several live tokens, since every
     * login adds one and only loginOut and changeAccount remove one.
     */
    private static final Map<String, Long> sessions = new HashMap<>();
    /**
     * E-mail to its latest code; sendCode replaces an earlier one and checkCode leaves it in
     * place, so the same code passes again until the next sendCode.
     */
    private static final Map<String, String> codes = new HashMap<>();
    /**
     * Keyed by orderId ("O1", "O2", …).
     */
    private static final Map<String, Order> orders = new HashMap<>();
    private static final Map<Long, Conversation> conversations = new HashMap<>();
    /**
     * Path to every form received there, in arrival order, each with Accept-Language added;
     * entries are never removed.
     */
    private static final Map<String, List<Map<String, String>>> recorded = new HashMap<>();
    /**
     * The first account made gets userId 10001.
     */
    private static long nextUserId = 10001;
    private static long nextOrder = 1;
    private static long nextContentId = 1;
    private static long nextMessageId = 1;

    /**
     * Set only after a successful start, so non-null means the server is running.
     */
    private static HttpsServer server;

    private StandInServer() {
    }

    /**
     * One player. Guests get deviceId; Facebook and Google sign-in or binding set the token
     * fields; register or an e-mail bind sets email and password. The bind flags go out as 0 or 1.
     */
    private static final class Account {
        long userId;
        String uuid;
        String nickname;
        String deviceId;
        String facebookToken;
        String googleToken;
        String email;
        String password;
        boolean bindFacebook;
        boolean bindGoogle;
        boolean bindEmail;
    }

    /**
     * form is a copy of the createOrder request, kept so validate can echo goodsName and amount;
     * paid is set by validate.
     */
    private static final class Order {
        String orderId;
        long userId;
        Map<String, String> form;
        String goodsId;
        String currencyCode;
        boolean paid;
    }

    /**
     * createTime is whole seconds since the epoch; fromAgent separates agent replies, the only
     * messages message/query returns, from the player's own.
     */
    private static final class Message {
        long id;
        boolean fromAgent;
        String content;
        int msgType;
        long createTime;
    }

    /**
     * unread is set by agentReply and cleared by message/query; open is cleared only by
     * closeConversation, after which message/send refuses with 3001.
     */
    private static final class Conversation {
        long contentId;
        long userId;
        boolean open = true;
        boolean unread;
        List<Message> messages = new ArrayList<>();
    }

    /** A refusal, thrown from deep inside a handler and turned into the refusal envelope. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The code put into the refusal envelope, one of the constants above.
         */
        final int code;

        Refusal(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- API for runs and tests

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        // Later calls return here, so each test can call start() without checking.
        if (server != null) {
            return;
        }
        try {
            // The file named as the JVM's trust store is also loaded below as the server's PKCS12
            // key store, with the same password.
            String path = System.getProperty("javax.net.ssl.trustStore");
            String password = System.getProperty("javax.net.ssl.trustStorePassword");
            if (path == null || password == null) {
                throw new IllegalStateException("javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword must be set");
            }
            // the JDK's own providers, whatever provider a test puts first
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(keyStore, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            // Null trust managers and random source take the provider defaults; the server's
            // identity comes only from the key managers.
            tls.init(keys.getKeyManagers(), null, null);

            // Loopback only, port 443; a bind failure surfaces as the IllegalStateException below.
            // Backlog 0 takes the system default.
            HttpsServer created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            created.setHttpsConfigurator(new HttpsConfigurator(tls));
            // Every path is routed to exchange, which answers paths outside the prefix with 404.
            created.createContext("/", StandInServer::exchange);
            // Four daemon threads, so the server never keeps the JVM alive; requests still run one
            // at a time inside handle because of LOCK.
            ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(executor);
            created.start();
            // Assigned only after start() succeeds, so a failed start can be tried again.
            server = created;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server could not start on 127.0.0.1:443", e);
        }
    }

    /** The last verification code made for that e-mail, or null. */
    public static String lastCode(String email) {
        // Tests read the code here, since sendCode's answer does not contain it.
        synchronized (LOCK) {
            return codes.get(email);
        }
    }

    /** Adds a service agent's message to a conversation and marks it unread for its player. */
    public static void agentReply(long contentId, String text) {
        synchronized (LOCK) {
            // Throws IllegalArgumentException for an unknown contentId; this is a test hook, so
            // there is no refusal envelope.
            Conversation conversation = conversation(contentId);
            // Agent messages take msgType 0 and the next message id, shared with all
            // conversations, so message/query returns them once maxId is below that id.
            addMessage(conversation, true, text, 0);
            conversation.unread = true;
        }
    }

    public static void closeConversation(long contentId) {
        synchronized (LOCK) {
            // Afterwards message/send refuses with 3001 and message/query reports closeFlag 1; an
            // unknown id throws.
            conversation(contentId).open = false;
        }
    }

    /** Overrides a settings value in memory, e.g. setting("update.need", "2"). */
    public static void setting(String key, String value) {
        synchronized (LOCK) {
            // setting() reads the map on each request, so the change applies to the next answer;
            // keys are those of loadSettings, e.g. "goods.1001" or "goodsType.1003".
            settings.put(key, value);
        }
    }

    /**
     * The recorded forms of the requests to a path such as "report/roleLogin", oldest first, each
     * with the request's Accept-Language header under that key.
     */
    public static List<Map<String, String>> requests(String path) {
        synchronized (LOCK) {
            List<Map<String, String>> copy = new ArrayList<>();
            // Each form is copied, so tests cannot change the record; a path never requested gives
            // an empty list.
            for (Map<String, String> form : recorded.getOrDefault(path, Collections.emptyList())) {
                copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(form)));
            }
            return copy;
        }
    }

    /** The form of the last request to that path, or null if none. */
    public static Map<String, String> lastRequest(String path) {
        List<Map<String, String>> all = requests(path);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    // ---------------------------------------------------------------- HTTP

    private static void exchange(HttpExchange exchange) throws IOException {
        // Stays 200 unless the path is unknown (404) or an unexpected exception occurs (500);
        // refusals from handlers still go out as 200.
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readAllBytes();
            }
            if (!path.startsWith(PREFIX)) {
                status = 404;
                body = refusal(404, "unknown path").toString();
            } else {
                // The body is taken as UTF-8 form data whatever its Content-Type; an empty body
                // gives an empty form.
                Map<String, String> form = parseForm(new String(raw, StandardCharsets.UTF_8));
                // The Accept-Language header, null when absent, is passed on only to be recorded.
                body = handle(path.substring(PREFIX.length()), form, exchange.getRequestHeaders().getFirst("Accept-Language"));
                // handle returns null only when endpoint has no case for the path.
                if (body == null) {
                    status = 404;
                    body = refusal(404, "unknown path").toString();
                }
            }
        } catch (Exception e) {
            // Any other failure, e.g. a JSONException, becomes this fixed 500 body; a Refusal
            // never reaches here because handle catches it.
            e.printStackTrace();
            status = 500;
            body = "{\"code\":500,\"msg\":\"server error\",\"error\":\"server error\",\"data\":{}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length given is the UTF-8 byte count, which differs from the string length when text
        // is not ASCII.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Splits on "&", then on the first "=": "a=b=c" gives a → "b=c" and a bare "flag" gives flag →
     * "". A repeated key keeps its last value. Decoding happens after splitting, so an encoded %26
     * or %3D stays inside its value.
     */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            // Skips empty pieces such as the one in "a=1&&b=2" or a leading "&".
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // Form decoding also turns "+" into a space.
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Records the request, checks its sign and runs the endpoint; null for an unknown path. */
    private static String handle(String path, Map<String, String> form, String language) throws JSONException {
        // LOCK is held for the whole request, so handlers read and change the shared maps one
        // request at a time.
        synchronized (LOCK) {
            // Recorded before the sign check, so refused and unknown-path requests also show up in
            // requests().
            Map<String, String> record = new LinkedHashMap<>(form);
            record.put("Accept-Language", language);
            recorded.computeIfAbsent(path, k -> new ArrayList<>()).add(record);
            try {
                // Checked only when the form carries a sign. E.g. {b=2, a=1, sign=s} passes only
                // when s equals md5("a=1&b=2" + appKey) in lowercase hex.
                if (form.containsKey("sign") && !form.get("sign").equals(sign(form))) {
                    throw new Refusal(BAD_SIGN, "bad sign");
                }
                Object data = endpoint(path, form);
                // Unknown path: the request stays recorded, but exchange answers 404.
                if (data == null) {
                    return null;
                }
                JSONObject answer = new JSONObject();
                answer.put("code", 0);
                answer.put("msg", "ok");
                // data is a JSONObject, or a JSONArray for getGoodsMapping.
                answer.put("data", data);
                return answer.toString();
            } catch (Refusal refusal) {
                // The refusal keeps HTTP status 200; only the envelope's code tells the client.
                return refusal(refusal.code, refusal.getMessage()).toString();
            }
        }
    }

    /**
     * msg and error carry the same text, and data is always an empty object.
     */
    private static JSONObject refusal(int code, String text) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", text);
        answer.put("error", text);
        answer.put("data", new JSONObject());
        return answer;
    }

    /** The data of a successful answer (a JSONObject, or a JSONArray); null for an unknown path. */
    private static Object endpoint(String path, Map<String, String> form) throws JSONException {
        // Handlers that need a signed-in player call sessionAccount first, so a missing or dead
        // accessToken gives 1005 before anything changes.
        switch (path) {
            case "player/login":
                return login(form);
            case "player/tokenLogin":
                return loginData(sessionAccount(form));
            case "player/register":
                return register(form);
            case "player/retrievePass":
                return retrievePass(form);
            case "email/sendCode":
                return sendCode(form);
            case "playerCenter/loginOut":
                // Checks the token (1005 if dead), then removes only that session; other tokens of
                // the same account stay live.
                sessionAccount(form);
                sessions.remove(field(form, "accessToken"));
                return new JSONObject();
            case "playerCenter/checkBind":
                return checkBind(form);
            case "playerCenter/checkEmail":
                // Needs a live session; refuses any address already held by an account, the
                // caller's own included.
                sessionAccount(form);
                if (byEmail(field(form, "email")) != null) {
                    throw new Refusal(EMAIL_TAKEN, "e-mail already registered");
                }
                return new JSONObject();
            case "playerCenter/bindAccount":
                return bindAccount(form);
            case "playerCenter/changeAccount":
                return changeAccount(form);
            case "pay/createOrder":
                return createOrder(form);
            case "pay/google/validate":
                return validate(form);
            // Reports are only recorded by handle and answered with empty data; tests read them
            // through requests().
            case "report/clientLog":
            case "report/createRole":
            case "report/roleLogin":
            case "report/roleLevel":
            case "report/gameStage":
            case "report/sdkStage":
            case "report/deviceModel":
                return new JSONObject();
            case "gameConfig/getState":
                // A setting that is not an integer is sent as 0.
                return new JSONObject().put("state", intSetting("state"));
            case "gameConfig/update":
                // Both values come from settings, so setting("update.need", "2") changes the next
                // answer.
                return new JSONObject().put("need", intSetting("update.need")).put("url", setting("update.url"));
            case "gameConfig/init":
                return new JSONObject()
                        .put("chatIntervalSecond", intSetting("chatIntervalSecond"))
                        .put("wsHeartbeatIntervalSecond", intSetting("wsHeartbeatIntervalSecond"))
                        .put("wsUrl", setting("wsUrl"));
            case "gameConfig/getGoodsMapping":
                return goodsMapping(form);
            case "gameConfig/getOrientation":
                return new JSONObject().put("orientation", intSetting("orientation"));
            case "playerCenter/message/personalData":
                return newConversation(form);
            case "playerCenter/message/send":
                return sendMessage(form);
            case "playerCenter/message/query":
                return queryMessages(form);
            case "playerCenter/chat/querySession":
                return querySession(form);
            default:
                // Null tells handle that the path is unknown.
                return null;
        }
    }

    // ---------------------------------------------------------------- accounts and sessions

    private static JSONObject login(Map<String, String> form) throws JSONException {
        // loginType 0 is a guest login with loginName as the device id; every other type goes to
        // signIn.
        String type = field(form, "loginType");
        if (type.equals("0")) {
            String deviceId = field(form, "loginName");
            if (deviceId.isEmpty()) {
                throw new Refusal(WRONG_LOGIN, "no such account");
            }
            Account account = null;
            // Each device id has at most one account, since a guest is made only when none
            // matches.
            for (Account a : accounts) {
                if (deviceId.equals(a.deviceId)) {
                    account = a;
                }
            }
            if (account == null) {
                // Nicknamed e.g. "Guest10001".
                account = newAccount("Guest");
                account.deviceId = deviceId;
            }
            return loginData(account);
        }
        // Every successful login opens a new session through loginData.
        return loginData(signIn(type, form));
    }

    /** Signs in with Facebook (6), Google (7) or e-mail (8), as player/login and changeAccount do. */
    private static Account signIn(String type, Map<String, String> form) {
        // code carries the Facebook or Google token. An unseen token makes a new account already
        // bound to it, so a first sign-in and later ones answer alike; e-mail sign-in never makes
        // an account.
        String code = field(form, "code");
        switch (type) {
            case "6": {
                // byFacebook refuses an empty token with 1001 before any account is made.
                Account account = byFacebook(code);
                if (account == null) {
                    account = newAccount("Facebook");
                    account.facebookToken = code;
                    account.bindFacebook = true;
                }
                return account;
            }
            case "7": {
                Account account = byGoogle(code);
                if (account == null) {
                    account = newAccount("Google");
                    account.googleToken = code;
                    account.bindGoogle = true;
                }
                return account;
            }
            case "8": {
                Account account = byEmail(field(form, "email"));
                // The password is compared as sent; an unknown address and a wrong password give
                // the same refusal.
                if (account == null || !field(form, "password").equals(account.password)) {
                    throw new Refusal(WRONG_LOGIN, "wrong e-mail or password");
                }
                return account;
            }
            default:
                throw new Refusal(WRONG_LOGIN, "no such account");
        }
    }

    /**
     * The code is checked before the address, so a taken address with a wrong code gives 1002, not
     * 1003.
     */
    private static Object register(Map<String, String> form) throws JSONException {
        String email = field(form, "email");
        checkCode(email, form);
        if (byEmail(email) != null) {
            throw new Refusal(EMAIL_TAKEN, "e-mail already registered");
        }
        int at = email.indexOf('@');
        Account account = newAccount(null);
        account.nickname = at < 0 ? email : email.substring(0, at);
        account.email = email;
        account.password = field(form, "password");
        account.bindEmail = true;
        return loginData(account);
    }

    private static Object retrievePass(Map<String, String> form) throws JSONException {
        String email = field(form, "email");
        // Code first, then the account: a correct code for an unregistered address gives 1006. On
        // success the password is replaced and a new session opened; older sessions stay live.
        checkCode(email, form);
        Account account = byEmail(email);
        if (account == null) {
            throw new Refusal(NO_EMAIL, "e-mail not registered");
        }
        account.password = field(form, "password");
        return loginData(account);
    }

    private static Object sendCode(Map<String, String> form) {
        String email = field(form, "email");
        if (email.isEmpty()) {
            throw new Refusal(NO_EMAIL, "empty e-mail");
        }
        // Six digits with leading zeros, e.g. 42 becomes "000042", replacing any earlier code for
        // that address; nothing is mailed.
        codes.put(email, String.format("%06d", RANDOM.nextInt(1_000_000)));
        return new JSONObject();
    }

    private static Object checkBind(Map<String, String> form) {
        Account self = sessionAccount(form);
        // loginType here uses the bind numbering (1, 2, 4), not signIn's 6, 7, 8; an empty
        // Facebook or Google code is refused with 1001 by the lookup, and an unknown type passes.
        Account owner = bindOwner(field(form, "loginType"), field(form, "code"));
        // A key already bound to the caller passes, so binding the same key again succeeds.
        if (owner != null && owner != self) {
            throw new Refusal(BOUND_ELSEWHERE, "already bound to another player");
        }
        return new JSONObject();
    }

    private static Object bindAccount(Map<String, String> form) throws JSONException {
        Account self = sessionAccount(form);
        String type = field(form, "loginType");
        String code = field(form, "code");
        String email = field(form, "email");
        // For e-mail binds the key is the email field; for Facebook and Google it is code.
        Account owner = bindOwner(type, type.equals("4") ? email : code);
        if (owner != null && owner != self) {
            throw new Refusal(BOUND_ELSEWHERE, "already bound to another player");
        }
        switch (type) {
            case "1":
                self.facebookToken = code;
                self.bindFacebook = true;
                break;
            case "2":
                self.googleToken = code;
                self.bindGoogle = true;
                break;
            case "4":
                // The code is checked after the ownership check, so an address held by another
                // player gives 1004 before any code check. A new address replaces the old one and
                // its password.
                checkCode(email, form);
                self.email = email;
                self.password = field(form, "password");
                self.bindEmail = true;
                break;
            default:
                // Unknown types pass the ownership check, since bindOwner gives null, and are
                // refused here.
                throw new Refusal(BOUND_ELSEWHERE, "unknown bind type");
        }
        // Answers only the flags; no new session is opened.
        return new JSONObject()
                .put("isBindFacebook", self.bindFacebook ? 1 : 0)
                .put("isBindGoogle", self.bindGoogle ? 1 : 0)
                .put("isBindEmail", self.bindEmail ? 1 : 0);
    }

    /** The account that holds a bind key (BIND_TYPE 1 Facebook, 2 Google, 4 e-mail), or null. */
    private static Account bindOwner(String type, String key) {
        switch (type) {
            case "1":
                return byFacebook(key);
            case "2":
                return byGoogle(key);
            case "4":
                return byEmail(key);
            default:
                return null;
        }
    }

    private static Object changeAccount(Map<String, String> form) throws JSONException {
        // signIn runs before the old token is removed, so a failed sign-in leaves the caller
        // signed in; on success the old token dies and loginData opens one for the account signed
        // into.
        sessionAccount(form);
        Account account = signIn(field(form, "loginType"), form);
        sessions.remove(field(form, "accessToken"));
        return loginData(account);
    }

    private static void checkCode(String email, Map<String, String> form) {
        String code = codes.get(email);
        // An address that never had a code sent always fails, as does a missing submitted code.
        if (code == null || !code.equals(field(form, "verificationCode"))) {
            throw new Refusal(BAD_CODE, "wrong verification code");
        }
    }

    private static Account newAccount(String nicknamePrefix) {
        Account account = new Account();
        account.userId = nextUserId++;
        account.uuid = UUID.randomUUID().toString();
        // A null prefix gives "", which register then overwrites; otherwise e.g. "Facebook10002".
        account.nickname = nicknamePrefix == null ? "" : nicknamePrefix + account.userId;
        accounts.add(account);
        return account;
    }

    /** The account of the form's accessToken, refused with 1005 when there is no live session. */
    private static Account sessionAccount(Map<String, String> form) {
        // An absent accessToken reads as "", which is never a session key, since tokens are 32 hex
        // characters.
        Long userId = sessions.get(field(form, "accessToken"));
        if (userId != null) {
            for (Account a : accounts) {
                if (a.userId == userId) {
                    return a;
                }
            }
        }
        throw new Refusal(BAD_TOKEN, "invalid or expired access token");
    }

    /** Opens a new session for the account and describes it. */
    private static JSONObject loginData(Account account) throws JSONException {
        // 16 random bytes give a 32-character lowercase hex token; sessions have no expiry.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String token = hex(bytes);
        sessions.put(token, account.userId);
        return new JSONObject()
                .put("userId", account.userId)
                .put("uuid", account.uuid)
                .put("nickname", account.nickname)
                .put("accessToken", token)
                .put("isBindFacebook", account.bindFacebook ? 1 : 0)
                .put("isBindGoogle", account.bindGoogle ? 1 : 0)
                .put("isBindEmail", account.bindEmail ? 1 : 0);
    }

    private static Account byFacebook(String token) {
        // An empty code can neither find nor create a Facebook account.
        if (token.isEmpty()) {
            throw new Refusal(WRONG_LOGIN, "no such account");
        }
        for (Account a : accounts) {
            if (token.equals(a.facebookToken)) {
                return a;
            }
        }
        return null;
    }

    private static Account byGoogle(String token) {
        // Same rule as byFacebook: an empty code can neither find nor create a Google account.
        if (token.isEmpty()) {
            throw new Refusal(WRONG_LOGIN, "no such account");
        }
        for (Account a : accounts) {
            if (token.equals(a.googleToken)) {
                return a;
            }
        }
        return null;
    }

    /**
     * An empty address matches nothing: email is null until register or an e-mail bind sets it,
     * and both need a code, which sendCode never makes for "". The match is case-sensitive.
     */
    private static Account byEmail(String email) {
        for (Account a : accounts) {
            if (email.equals(a.email)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- payments

    private static Object createOrder(Map<String, String> form) throws JSONException {
        // The amount must parse as a BigDecimal, e.g. "0.99", but is kept only in the form copy
        // for validate to echo.
        Account account = sessionAccount(form);
        String goodsId = field(form, "goodsId");
        if (goodsId.isEmpty()) {
            throw new Refusal(ORDER_REFUSED, "unknown goods");
        }
        try {
            new BigDecimal(field(form, "amount"));
        } catch (NumberFormatException e) {
            throw new Refusal(ORDER_REFUSED, "amount is not a number");
        }
        Order order = new Order();
        // Ids are shared by all players: "O1", "O2", ….
        order.orderId = "O" + nextOrder++;
        order.userId = account.userId;
        order.form = new LinkedHashMap<>(form);
        order.goodsId = goodsId;
        String currency = field(form, "currencyCode");
        // An empty currencyCode falls back to the currency setting, "USD" by default.
        order.currencyCode = currency.isEmpty() ? setting("currency") : currency;
        orders.put(order.orderId, order);

        JSONObject data = new JSONObject().put("orderId", order.orderId);
        // googleGoodsId is sent only when goods.<id> is set, e.g. goodsId 1001 maps to "gems_100"
        // by default.
        String mapped = setting("goods." + goodsId);
        if (!mapped.isEmpty()) {
            data.put("googleGoodsId", mapped);
        }
        // With the defaults, goods 1003 gets type 2 and every other goods type 1.
        int goodsType = 1;
        try {
            goodsType = Integer.parseInt(setting("goodsType." + goodsId).trim());
        } catch (NumberFormatException e) {
            // unset or not a number: a one-time purchase
        }
        data.put("googleGoodsType", goodsType);
        return data;
    }

    private static Object validate(Map<String, String> form) throws JSONException {
        // No accessToken is read here: the order id alone selects the order, and an order already
        // paid passes again.
        Order order = orders.get(field(form, "orderId"));
        String purchase = field(form, "signtureData");
        if (order == null) {
            throw new Refusal(PURCHASE_REFUSED, "unknown order");
        }
        // The product expected in the purchase JSON is the mapped store id, or the goodsId itself
        // when unmapped.
        String storeId = setting("goods." + order.goodsId);
        if (storeId.isEmpty()) {
            storeId = order.goodsId;
        }
        String productId;
        try {
            // Purchase data that is not JSON, or lacks productId, gives null, which never equals
            // storeId.
            productId = new JSONObject(purchase).optString("productId", null);
        } catch (JSONException e) {
            productId = null;
        }
        if (!storeId.equals(productId)) {
            throw new Refusal(PURCHASE_REFUSED, "purchase is for another product");
        }
        // The expected signature is Base64 of the SHA-256 of the purchase text exactly as
        // received, so the sender must digest the same UTF-8 bytes.
        String expected = Base64.getEncoder().encodeToString(digest("SHA-256", purchase));
        if (!expected.equals(field(form, "signture"))) {
            throw new Refusal(PURCHASE_REFUSED, "purchase signature does not match");
        }
        order.paid = true;
        return new JSONObject()
                .put("orderId", order.orderId)
                .put("goodsId", order.goodsId)
                .put("goodsName", field(order.form, "goodsName"))
                .put("goodsAmount", field(order.form, "amount"))
                .put("currencyCode", order.currencyCode);
    }

    private static Object goodsMapping(Map<String, String> form) {
        // goodsIds is JSON array text, e.g. ["1001","9"], which the defaults map to
        // ["gems_100","9"], unmapped ids passing through. Text that is not a JSON array gives an
        // empty array, not a refusal.
        JSONArray mapped = new JSONArray();
        JSONArray ids;
        try {
            ids = new JSONArray(field(form, "goodsIds"));
        } catch (JSONException e) {
            return mapped;
        }
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            String storeId = setting("goods." + id);
            mapped.put(storeId.isEmpty() ? id : storeId);
        }
        return mapped;
    }

    // ---------------------------------------------------------------- customer service

    private static Object newConversation(Map<String, String> form) throws JSONException {
        // The player's content becomes the first message; the contentId returned is what
        // agentReply, closeConversation and the message paths take.
        Account account = sessionAccount(form);
        Conversation conversation = new Conversation();
        conversation.contentId = nextContentId++;
        conversation.userId = account.userId;
        addMessage(conversation, false, field(form, "content"), 0);
        conversations.put(conversation.contentId, conversation);
        return new JSONObject().put("contentId", conversation.contentId);
    }

    private static Object sendMessage(Map<String, String> form) throws JSONException {
        Account account = sessionAccount(form);
        // A missing contentId reads as 0 and ids start at 1, so that case is refused as not found.
        Conversation conversation = conversations.get(longField(form, "contentId"));
        // Another player's conversation is refused the same way as a missing or closed one.
        if (conversation == null || conversation.userId != account.userId || !conversation.open) {
            throw new Refusal(CONVERSATION_CLOSED, "conversation closed or not found");
        }
        // Stored as sent; player messages are never returned by message/query.
        int msgType = (int) longField(form, "msgType");
        Message message = addMessage(conversation, false, field(form, "content"), msgType);
        return new JSONObject().put("id", message.id);
    }

    private static Object queryMessages(Map<String, String> form) throws JSONException {
        Account account = sessionAccount(form);
        // An unknown or foreign conversation gives an empty list with closeFlag 0, not a refusal.
        Conversation conversation = conversations.get(longField(form, "contentId"));
        JSONArray list = new JSONArray();
        int closeFlag = 0;
        if (conversation != null && conversation.userId == account.userId) {
            long maxId = longField(form, "maxId");
            for (Message message : conversation.messages) {
                // Only agent messages newer than maxId: with maxId 3 and agent messages 2 and 5,
                // only 5 is returned. Ids are shared across conversations, so gaps are normal.
                if (message.fromAgent && message.id > maxId) {
                    list.put(new JSONObject()
                            .put("id", message.id)
                            .put("contentId", conversation.contentId)
                            .put("content", message.content)
                            .put("msgType", message.msgType)
                            .put("receiverId", AGENT_ID)
                            .put("createTime", message.createTime));
                }
            }
            closeFlag = conversation.open ? 0 : 1;
            // Any query of the conversation marks it read, even one returning nothing new.
            conversation.unread = false;
        }
        return new JSONObject().put("list", list).put("closeFlag", closeFlag);
    }

    private static Object querySession(Map<String, String> form) throws JSONException {
        Account account = sessionAccount(form);
        // Starts at 1, meaning nothing unread, and drops to 0 if any of the player's conversations
        // has an agent reply not yet queried.
        int readFlag = 1;
        for (Conversation conversation : conversations.values()) {
            if (conversation.userId == account.userId && conversation.unread) {
                readFlag = 0;
            }
        }
        return new JSONObject().put("readFlag", readFlag);
    }

    private static Message addMessage(Conversation conversation, boolean fromAgent, String content, int msgType) {
        Message message = new Message();
        // One counter for all conversations.
        message.id = nextMessageId++;
        message.fromAgent = fromAgent;
        message.content = content;
        message.msgType = msgType;
        message.createTime = System.currentTimeMillis() / 1000;
        conversation.messages.add(message);
        return message;
    }

    private static Conversation conversation(long contentId) {
        Conversation conversation = conversations.get(contentId);
        if (conversation == null) {
            // Reached only from the test hooks; the exception goes straight to the test.
            throw new IllegalArgumentException("no conversation " + contentId);
        }
        return conversation;
    }

    // ---------------------------------------------------------------- helpers

    /** A form field, "" when absent. */
    private static String field(Map<String, String> form, String key) {
        // Mapping absent to "" lets handlers use equals and isEmpty without null checks.
        String value = form.get(key);
        return value == null ? "" : value;
    }

    /** A numeric form field, 0 when absent or not a number. */
    private static long longField(Map<String, String> form, String key) {
        try {
            // E.g. " 7" gives 7; "x" or "" gives 0.
            return Long.parseLong(field(form, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Lowercase hex MD5 of the fields other than sign, sorted by key, as key=value joined with
     * "&", followed directly by the app key.
     */
    private static String sign(Map<String, String> form) {
        // E.g. {b=2, a=1, sign=s} with appKey "k" hashes "a=1&b=2k". Values are the decoded ones,
        // and keys sort by String order, so "Z" comes before "a".
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(form).entrySet()) {
            if (entry.getKey().equals("sign")) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // Appended with no separator.
        text.append(setting("appKey"));
        return hex(digest("MD5", text.toString()));
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and SHA-256, the only names passed here.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // "& 0xff" stops negative bytes sign-extending, so each byte is exactly two digits.
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    private static String setting(String key) {
        // handle already holds LOCK when it calls this; Java monitors are re-entrant, so there is
        // no deadlock.
        synchronized (LOCK) {
            String value = settings.get(key);
            return value == null ? "" : value;
        }
    }

    private static int intSetting(String key) {
        try {
            // E.g. "2 " gives 2; "" or "yes" gives 0.
            return Integer.parseInt(setting(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The built-in defaults, overlaid with stubs/server/server.properties when it exists. */
    private static Map<String, String> loadSettings() {
        // Runs once during class initialisation; the file's keys override or add to these
        // defaults. Properties.load(InputStream) reads the file as ISO-8859-1.
        Map<String, String> values = new HashMap<>();
        values.put("appKey", "example-app-key");
        values.put("state", "1");
        values.put("update.need", "0");
        values.put("update.url", "https://play.google.com/store/apps/details?id=com.example.game");
        values.put("chatIntervalSecond", "5");
        values.put("wsHeartbeatIntervalSecond", "30");
        values.put("wsUrl", "");
        values.put("orientation", "1");
        values.put("currency", "USD");
        values.put("goods.1001", "gems_100");
        values.put("goods.1002", "gems_500");
        values.put("goods.1003", "vip_month");
        values.put("goods.1004", "starter_pack");
        // Only 1003 is type 2 by default; createOrder treats an unset type as 1.
        values.put("goodsType.1003", "2");
        Properties file = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
            file.load(in);
        } catch (IOException e) {
            // A missing or unreadable file leaves the defaults alone.
            return values;
        }
        for (String key : file.stringPropertyNames()) {
            values.put(key, file.getProperty(key));
        }
        return values;
    }
}
