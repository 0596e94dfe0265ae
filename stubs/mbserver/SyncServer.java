/*
 * Stand-in for the app's cloud sync server, which can't be had here. Written from the app's own
 * side of the protocol (the comment at the top of synch.SynchManager and its callers): HTTPS
 * through the JDK's com.sun.net.httpserver with a self-signed key made at start (BouncyCastle;
 * its certificate is written to the data folder as server.crt, for devices to trust),
 * accounts from a small settings file or start arguments, each account's records kept per table
 * and server id as the devices send them, document numbers handed out in the numbers phase, the
 * changes since a time given back as the data file the app reads (H::/D:: lines), the uploaded
 * database kept and read back (sqlite-jdbc), roles listed and switched. Every account is on the
 * free, unpaid plan (5 of each transaction type, the app's own free-version text) unless a test
 * calls setPlan. Records live in memory; uploaded files in the data folder.
 * Its other services: the document service (doc/pdf/tnx, pay, stmt) renders the HTML the app
 * uploads to PDF with openhtmltopdf (jsoup reads the HTML); the company logo (LOGO_UPLOAD keeps
 * it and puts its names and sizes into the company record, doc/logo serves it); the
 * account's cloud files (files/dblist, csvlist, download, upload/csv, upload/templates); and the
 * template store (store/themes/list, view, download), which offers the print styles uploaded to
 * any account and those of the folder the server is started with (setting templates).
 *
 * Start: java -cp <class path> mbserver.SyncServer [settings file] [port=N] [user=...]
 * Settings (properties): port, path (first URL segment, default mb), data (folder), templates
 * (a folder of print styles, each with its template.xml, offered by the store), and
 * user.N=ACCOUNT,email,password,role[+role...] with roles owner, manager or employee.
 */
package mbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One instance serves every request: the handlers made in start pass each exchange to route or
 * store, and those reach the shared accounts, sessions and download counts mostly through
 * synchronized methods (synch, session, logo, themes, stamp). Because synch holds the lock for its
 * whole run, sign-in, numbering, change uploads and database uploads never overlap, while PDF
 * rendering and file transfers run outside the lock. Records live only in memory; files go under
 * dataDir, one folder per account code.
 */
public class SyncServer {

    /** Role types, as the app compares them (synch.DeviceHashes). */
    static final String OWNER = "abdc43218c92b0ee46b4a81cb4a1dba1";
    static final String MANAGER = "c3cf8a1e814f79535012ff961f9dcec3";
    static final String EMPLOYEE = "cac6b78d0a343ce1d605bf9ae4c087e6";

    /** The free plan: 5 documents of each transaction type, no other limit. */
    static final int FREE_TRANSACTIONS = 5;

    /** Synced table -> its server id column (the app's import keys). */
    static final Map<String, String> SIDS = new LinkedHashMap<String, String>();

    static {
        // Pairs are read two at a time as table name, then that table's server id column. The map
        // keeps this order, so uploadDatabase loads tables in it. A table that is missing here is
        // skipped by changes and uploadDatabase, and resolve reads each matching row's id through
        // this map.
        String[] pairs = {"cf", "cf_sid", "company", "co_sid", "cat", "ca_sid", "cac", "cac_sid",
                "category", "cat_sid", "prefs", "p_sid", "taxcode", "tax_sid", "pricelevel", "pl_sid",
                "status", "stat_sid", "paymethod", "pay_sid", "trannumbers", "tranno_sid", "terms", "t_sid",
                "report", "rpt_sid", "emailtemplate", "et_sid", "entity", "entity_sid", "item", "item_sid",
                "project", "pr_sid", "transactions", "tran_sid", "transactionlines", "line_sid",
                "notes", "note_sid", "attachments", "at_sid", "memorize", "mem_sid", "memorizelog", "meml_sid"};
        for (int i = 0; i < pairs.length; i += 2) SIDS.put(pairs[i], pairs[i + 1]);
    }

    /** Reference columns -> the table they point at (others are searched in every table). */
    static final Map<String, String> REFS = new HashMap<String, String>();

    static {
        // Pairs are read as column name, then the table resolve searches first for a reference in
        // that column; for example "linkid" is looked up in "transactions". Columns ending in
        // "company" or "_co" bypass this map and go to the company table.
        String[] pairs = {"entity", "entity", "linkid", "transactions", "linelinkid", "transactions",
                "parent", "transactions", "tranterms", "terms", "terms", "terms", "paymethod", "paymethod",
                "linepaymethod", "paymethod", "tranproject", "project", "transtatus", "status",
                "linestatus", "status", "taxcode", "taxcode", "co_tax_1", "taxcode", "co_tax_2", "taxcode",
                "item", "item", "itemprice", "pricelevel", "category", "category"};
        for (int i = 0; i < pairs.length; i += 2) REFS.put(pairs[i], pairs[i + 1]);
    }

    /**
     * A stored record: values maps column names to strings, the server id column included, and
     * stamp is the stamp() of its last change. dataFileReply compares stamp with a device's last
     * sync time.
     */
    static final class Row {
        final Map<String, String> values = new LinkedHashMap<String, String>();
        long stamp;
    }

    /**
     * number is the user's 1-based place in the account's user list. role() sends it as the role's
     * "sid".
     */
    static final class User {
        String email, password;
        List<String> roles;
        int number;
    }

    /**
     * epoch starts at -1, so a new device counts as behind any account. dataFileReply sets synced
     * and copies the account's epoch; synch and login compare the two to tell a device to reset or
     * download everything.
     */
    static final class Device {
        int epoch = -1;
        boolean synced;
    }

    /**
     * role holds a role id such as "owner", and company holds the chosen company's server id.
     * CHANGE_ROLE changes both.
     */
    static final class Session {
        Account account;
        User user;
        String device, role, company;
    }

    /** One company account: its users, plan, records, devices and files. */
    static final class Account {
        final String code;
        final List<User> users = new ArrayList<User>();
        /**
         * A null limit means no limit. Only maxTransactions starts at the free plan's 5, and login
         * reports "paid" exactly when it is null.
         */
        Integer maxCustomers, maxCompanies, maxTransactions = FREE_TRANSACTIONS;
        /**
         * Maps table name to (server id to row) and is filled on demand by table(). The insertion
         * order sets the order of sections in every data file.
         */
        final Map<String, Map<String, Row>> tables = new LinkedHashMap<String, Map<String, Row>>();
        final Map<String, Integer> nextSid = new HashMap<String, Integer>();
        /**
         * Keyed "companySid|trantype", or "name:companyName|trantype" when the company has no id
         * yet. Each value is the last document number handed out for that key.
         */
        final Map<String, Long> numbers = new HashMap<String, Long>();
        final Map<String, Device> devices = new HashMap<String, Device>();
        /**
         * Maps a data file's name, which a data-file reply sends as "file", to the file.
         * synch/file serves from this map.
         */
        final Map<String, File> dataFiles = new HashMap<String, File>();
        /**
         * Raised once by each database upload. A device whose epoch is lower has stale data.
         */
        int epoch;
        final File dir;

        Account(String code, File root) {
            this.code = code;
            this.dir = new File(root, code);
            dir.mkdirs();
        }

        /**
         * Creates the table on first access, even on a read. live() and resolve can therefore add
         * empty tables; dataFileReply skips tables with no rows.
         */
        Map<String, Row> table(String name) {
            Map<String, Row> t = tables.get(name);
            if (t == null) {
                t = new LinkedHashMap<String, Row>();
                tables.put(name, t);
            }
            return t;
        }

        /**
         * Ids are counted per table, starting at 1. For example, the first call for "item" returns
         * "1" and stores 2, and the next call returns "2".
         */
        String newSid(String table) {
            Integer next = nextSid.get(table);
            int sid = (next == null) ? 1 : next;
            nextSid.put(table, sid + 1);
            return String.valueOf(sid);
        }

        Device device(String id) {
            Device d = devices.get(id);
            if (d == null) {
                d = new Device();
                devices.put(id, d);
            }
            return d;
        }

        /** Rows of a table that are not deleted. */
        List<Row> live(String table) {
            List<Row> out = new ArrayList<Row>();
            for (Row r : table(table).values()) {
                // Only a "del" value of exactly "1" marks a row deleted. A missing or other value
                // counts as live.
                if (!"1".equals(r.values.get("del"))) out.add(r);
            }
            return out;
        }
    }

    /**
     * Keyed by account code in creation order; login scans accounts in this order.
     */
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /**
     * Maps a token to its session. The shown code only ever adds entries, at login.
     */
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final String path;
    final File dataDir;
    private final int wantedPort;
    private HttpsServer http;
    private X509Certificate certificate;
    /** Print styles the store offers besides those uploaded to the accounts (may be null). */
    public File storeTemplates;
    /**
     * Counts downloads per store theme id. themeInfo reports the count, and store updates it while
     * holding the lock.
     */
    final Map<String, Integer> downloads = new HashMap<String, Integer>();
    /**
     * Last value returned by stamp(), which keeps stamps strictly increasing.
     */
    private long lastStamp;

    /**
     * Only records the settings and makes the data folder. Nothing listens until start() is
     * called.
     */
    public SyncServer(int port, String path, File dataDir) {
        this.wantedPort = port;
        this.path = path;
        this.dataDir = dataDir;
        dataDir.mkdirs();
    }

    /** Starts the server from a settings file and/or key=value arguments (see the top comment). */
    public static void main(String[] args) throws Exception {
        // Any argument with '=' after its first character is one setting; every other argument is
        // read as a properties file. A setting that appears later overrides an earlier one, so
        // "port=0" given after a settings file wins over the file's port.
        Properties settings = new Properties();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                InputStream in = new FileInputStream(arg);
                settings.load(in);
                in.close();
            }
        }
        String data = settings.getProperty("data");
        // Without a data setting, the server uses a fresh temporary folder, so nothing carries
        // over between runs.
        File dir = (data != null) ? new File(data) : Files.createTempDirectory("mbserver").toFile();
        SyncServer server = new SyncServer(Integer.parseInt(settings.getProperty("port", "8443")),
                settings.getProperty("path", "mb"), dir);
        if (settings.getProperty("templates") != null) server.storeTemplates = new File(settings.getProperty("templates"));
        // Keys are sorted as text, and any key starting with "user" counts as a user spec. User
        // numbers follow this order, so user.10 is added before user.2 and gets the lower number.
        for (String key : new java.util.TreeSet<String>(settings.stringPropertyNames())) {
            if (key.startsWith("user")) server.addUser(settings.getProperty(key));
        }
        int port = server.start();
        System.out.println("Sync server on https://127.0.0.1:" + port + "/" + server.path + " (data in " + dir + ")");
    }

    /** Adds a user from "ACCOUNT,email,password,role[+role...]". */
    public synchronized void addUser(String spec) {
        // With "X1,EMAIL,PASS,owner+manager" the user joins account X1, which is made on first
        // mention, and gets roles [owner, manager]. The first role is the default at login.
        // Without a fourth field the role is owner. A spec with fewer than three fields fails with
        // ArrayIndexOutOfBoundsException.
        String[] f = spec.split(",");
        Account a = accounts.get(f[0].trim());
        if (a == null) {
            a = new Account(f[0].trim(), dataDir);
            accounts.put(a.code, a);
        }
        User u = new User();
        u.email = f[1].trim();
        u.password = f[2].trim();
        u.roles = Arrays.asList((f.length > 3 ? f[3].trim() : "owner").split("\\+"));
        u.number = a.users.size() + 1;
        a.users.add(u);
    }

    /** Sets an account's plan (record limits; null for none). Only a test's own call does this. */
    public synchronized void setPlan(String account, Integer customers, Integer transactions, Integer companies) {
        // An unknown account code gives a NullPointerException. Passing null for a limit removes
        // it; a null transaction limit makes login report a paid plan.
        Account a = accounts.get(account);
        a.maxCustomers = customers;
        a.maxTransactions = transactions;
        a.maxCompanies = companies;
    }

    /** The stored records of an account's table, each with its server id column. */
    public synchronized List<Map<String, String>> rows(String account, String table) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        // Each row's map is copied, so callers cannot change stored rows. Deleted rows are
        // included, in insertion order.
        for (Row r : accounts.get(account).table(table).values()) out.add(new HashMap<String, String>(r.values));
        return out;
    }

    /** Opens the HTTPS port on 127.0.0.1 (0 for a free one) and returns it. */
    public int start() throws Exception {
        // Binds to the loopback address only; a wanted port of 0 lets the system choose one. The
        // backlog of 0 takes the system default.
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        // The context matches every path under "/mb/" (for the default path). The substring drops
        // that prefix plus both slashes, leaving for example "synch/file". An exception becomes an
        // "error" status reply, and the finally block always closes the exchange.
        http.createContext("/" + path + "/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex, ex.getRequestURI().getPath().substring(path.length() + 2));
                } catch (Exception e) {
                    e.printStackTrace();
                    sendJson(ex, status("error", String.valueOf(e)));
                } finally {
                    ex.close();
                }
            }
        });
        // The store lives at the server root, outside the configured path, so it needs no session.
        http.createContext("/store/themes/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    store(ex, ex.getRequestURI().getPath().substring("/store/themes/".length()));
                } catch (Exception e) {
                    e.printStackTrace();
                    sendJson(ex, status("error", String.valueOf(e)));
                } finally {
                    ex.close();
                }
            }
        });
        http.start();
        // Returns the port actually bound, which differs from wantedPort when that was 0.
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** The server's self-signed certificate (made at start), for a device that is to trust it. */
    public X509Certificate certificate() {
        return certificate;
    }

    /** A key pair and a self-signed certificate for 127.0.0.1 and localhost, made now. */
    private SSLContext selfSigned() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                        new Date(now + 3650L * 86400000L), name, pair.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        certificate = cert;
        // Writes PEM text: the DER bytes in MIME Base64 (76-character lines) between the
        // certificate markers.
        Files.write(new File(dataDir, "server.crt").toPath(), ("-----BEGIN CERTIFICATE-----\n"
                + java.util.Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        // The fixed password only ties setKeyEntry to kmf.init for this in-memory key store, which
        // is never saved.
        char[] pass = "stand-in".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", pair.getPrivate(), pass, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness select the defaults; only the key managers carry
        // the server's key.
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // ---------------------------------------------------------------- requests

    /** Handles one request to https://host/path/{sub}. */
    void route(HttpExchange ex, String sub) throws Exception {
        // The body is parsed before any dispatch because tokens, device ids and request types
        // travel as form fields, not headers.
        Map<String, Part> form = Part.parse(ex);
        if ("synch".equals(sub)) {
            sendJson(ex, synch(form));
        } else if ("synch/file".equals(sub)) {
            Session s = session(form);
            // The "id" is a file name from a data-file reply. A missing session, or a name this
            // account never produced, gets no file.
            File file = (s == null) ? null : s.account.dataFiles.get(Part.text(form, "id"));
            // Without a session the reply is 401 with mb_status [Unauthorized]; an unknown file
            // gives 404 with [Error].
            sendFile(ex, file, s == null ? "[Unauthorized]" : "[Error]", "text/plain");
        } else if (sub.startsWith("doc/pdf/")) {
            pdf(ex, form);
        } else if (sub.startsWith("doc/logo/")) {
            // Logo requests carry their token in the path, not in the form, so the PDF renderer
            // can fetch them by URL.
            sendFile(ex, logo(sub), "[Error]", "image/jpeg");
        } else if (sub.startsWith("files/")) {
            files(ex, sub.substring(6), form);
        } else {
            sendJson(ex, status("error", "unknown service " + sub));
        }
    }

    /** The session of a request's token and device, or null. */
    synchronized Session session(Map<String, Part> form) {
        // The token must exist and must have been issued to the same device id. The same token
        // sent with another device id gives null.
        Session s = sessions.get(Part.text(form, "authtoken"));
        return (s != null && s.device.equals(Part.text(form, "device"))) ? s : null;
    }

    /**
     * LOGIN_AND_SYNCH needs no session. Every other type needs one, and each successful reply ends
     * with the session's current role object.
     */
    synchronized JSONObject synch(Map<String, Part> form) throws Exception {
        String type = Part.text(form, "requesttype");
        if ("LOGIN_AND_SYNCH".equals(type)) return login(form);
        Session s = session(form);
        if (s == null) return status("unauthorized", "Please sign in again.");
        Account a = s.account;
        Device d = a.device(s.device);
        JSONObject reply;
        if ("SYNCH_ALL_CHANGES".equals(type) || "SYNCHIN_THENRESET".equals(type)) {
            // A device that has synced before but whose epoch is behind, because a database was
            // uploaded since, gets "reset" before any numbers or changes are handled.
            if (d.synced && d.epoch < a.epoch) return status("reset", "The cloud data was reset.");
            // The same request types serve both phases: "numbers" hands out document numbers, and
            // any other phase stores and returns changes. SYNCHIN_THENRESET sends back everything.
            reply = "numbers".equals(Part.text(form, "phase")) ? numbers(a, form)
                    : changes(a, d, form, "SYNCHIN_THENRESET".equals(type));
        } else if ("DOWNLOAD_ALL".equals(type) || "DOWNLOAD_FILES".equals(type)) {
            reply = dataFileReply(a, d, 0);
        } else if ("DATAFILE_UPLOAD".equals(type)) {
            reply = uploadDatabase(a, d, form.get("file"));
        } else if ("LOGO_UPLOAD".equals(type)) {
            Part file = form.get("file");
            if (file == null) return status("error", "No logo.");
            // The logo and its caption are stored per company server id. logo() later finds the
            // image through the same name, "logo-{company}.jpg".
            file.save(new File(a.dir, "logo-" + Part.text(form, "company") + ".jpg"));
            Files.write(new File(a.dir, "logo-" + Part.text(form, "company") + ".json").toPath(),
                    Part.text(form, "extrajson").getBytes(StandardCharsets.UTF_8));
            applyLogo(a, Part.text(form, "company"), (JSONObject) JSONValue.parse(Part.text(form, "extrajson")));
            reply = status("ok", "");
        } else if ("GET_ROLES".equals(type) || "INVENTORY_ADD".equals(type)) {
            reply = status("ok", "");
            reply.put("roles", roles(s, Part.text(form, "company")));
        } else if ("CHANGE_ROLE".equals(type)) {
            // A role can only be switched to one of the user's own role ids. The company is taken
            // as sent, without a check.
            if (!s.user.roles.contains(Part.text(form, "role"))) return status("error", "No such role.");
            s.role = Part.text(form, "role");
            s.company = Part.text(form, "company");
            reply = status("ok", "");
        } else {
            reply = other(s, type, form);
        }
        // Only "ok" replies get the role; "limit", "reset" and "error" replies leave it out.
        if ("ok".equals(reply.get("status"))) reply.put("role", role(s, s.role, s.company));
        return reply;
    }

    /**
     * Puts the uploaded logo's names and sizes (the upload's caption) into the company record with
     * that server id, so the next sync hands them to the devices.
     */
    void applyLogo(Account a, String company, JSONObject caption) {
        // company is the company's server id (co_sid), the key of the company table. Each caption
        // key is copied to its column; for example "lg_url" fills co_lgurl, and a missing key
        // stores "". The fresh stamp makes the next changes reply include the updated row.
        Row row = a.table("company").get(company);
        if (row == null || caption == null) return;
        String[][] cols = {{"lg_url", "co_lgurl"}, {"lg_sdcard", "co_lglocal"}, {"w_url", "co_lgurlwidth"},
                {"h_url", "co_lgurlheight"}, {"w_sdcard", "co_lglocalwidth"}, {"h_sdcard", "co_lglocalheight"}};
        for (String[] col : cols) row.values.put(col[1], str(caption.get(col[0])));
        row.stamp = stamp();
    }

    /** REMOVE_TEMPLATE drops an uploaded print style ({"id","folder"}); other types are unknown. */
    JSONObject other(Session s, String type, Map<String, Part> form) throws Exception {
        if (!"REMOVE_TEMPLATE".equals(type)) return status("error", "Unknown request " + type);
        JSONObject which = (JSONObject) JSONValue.parse(Part.text(form, "extrajson"));
        // Only the last segment of the given folder is used, so "x/y/blue" removes templates/blue
        // inside the account folder.
        File folder = new File(new File(s.account.dir, "templates"), new File(str(which.get("folder"))).getName());
        if (!folder.isDirectory()) return status("error", "No such template.");
        delete(folder);
        return status("ok", "");
    }

    /** Signs a device in: checks the account, e-mail and password, and tells it what to do next. */
    JSONObject login(Map<String, Part> form) {
        // When acct is given, only the account with that code (ignoring case) is searched.
        // Otherwise every account is searched by e-mail, ignoring case, and the last matching user
        // wins. With acct given but no matching user, a still names that account, so the reply is
        // "invalid" rather than "nocompany". With no acct and no match, the reply is "invalid".
        String code = Part.text(form, "acct");
        String email = Part.text(form, "email");
        Account a = null;
        User user = null;
        for (Account each : accounts.values()) {
            if (code.length() > 0 && !each.code.equalsIgnoreCase(code)) continue;
            for (User u : each.users) {
                if (u.email.equalsIgnoreCase(email)) {
                    a = each;
                    user = u;
                }
            }
            if (a == null && code.length() > 0) a = each;
        }
        if (a == null) return status(code.length() > 0 ? "nocompany" : "invalid", "");
        if (user == null || !user.password.equals(Part.text(form, "pwd"))) return status("invalid", "");
        Session s = new Session();
        s.account = a;
        s.user = user;
        s.device = Part.text(form, "device");
        // Each sign-in starts in the user's first listed role and the first live company (company
        // "" when there is none).
        s.role = user.roles.get(0);
        List<Row> companies = a.live("company");
        s.company = companies.isEmpty() ? "" : companies.get(0).values.get("co_sid");
        // A random UUID without dashes: a 32-character hex token, mapped to this session.
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, s);
        Device d = a.device(s.device);
        JSONObject reply = status("ok", "");
        reply.put("authtoken", token);
        reply.put("acct", a.code);
        reply.put("role", role(s, s.role, s.company));
        reply.put("permissions", "");
        reply.put("company", companies.isEmpty() ? "" : companies.get(0).values.get("co_name"));
        reply.put("companyhasdb", !companies.isEmpty());
        reply.put("producttype", a.maxTransactions == null ? "paid" : "free");
        // Tells the app what to do next: "setup" when the account has no live company, "download"
        // when this device has never synced or is behind an uploaded database, otherwise "sync".
        reply.put("next", companies.isEmpty() ? "setup" : (!d.synced || d.epoch < a.epoch) ? "download" : "sync");
        return reply;
    }

    /** A role as the app keeps it: id, type, company, name and the user's employee number. */
    static JSONObject role(Session s, String id, String company) {
        JSONObject r = new JSONObject();
        r.put("id", id);
        // Only "owner" and "manager" get their own type; any other id is an employee. The name
        // capitalises the id, so "manager" becomes "Manager".
        r.put("type", "owner".equals(id) ? OWNER : "manager".equals(id) ? MANAGER : EMPLOYEE);
        r.put("co", company == null ? "" : company);
        r.put("name", id.substring(0, 1).toUpperCase() + id.substring(1));
        r.put("sid", String.valueOf(s.user.number));
        return r;
    }

    /** The user's roles in each company of the account (or the asking company when none is stored). */
    static JSONArray roles(Session s, String asking) {
        // One role object per company and user role, in company order and then role order. For
        // example, two companies and roles owner+manager give four entries. With no stored
        // company, the asking company is used.
        JSONArray out = new JSONArray();
        List<String> companies = new ArrayList<String>();
        for (Row c : s.account.live("company")) companies.add(c.values.get("co_sid"));
        if (companies.isEmpty()) companies.add(asking);
        for (String co : companies) {
            for (String id : s.user.roles) out.add(role(s, id, co));
        }
        return out;
    }

    /** Numbers phase: gives each pending document the next number of its company and type. */
    JSONObject numbers(Account a, Map<String, Part> form) {
        // pending is {"tnxs":[...]}. A transaction without co_sid is matched by name against the
        // live companies, and the last match wins. last starts from numbers given earlier in this
        // request, then stored numbers, then 0, and rises to the highest stored tranno of that
        // company and type, deleted rows included. For example, stored numbers 3 and 7 give 8 and
        // then 9.
        JSONObject pending = (JSONObject) JSONValue.parse(Part.text(form, "pending"));
        JSONArray tnxs = (JSONArray) pending.get("tnxs");
        JSONArray trannos = new JSONArray();
        Map<String, Integer> added = new HashMap<String, Integer>();
        Map<String, Long> given = new HashMap<String, Long>();
        for (int i = 0; tnxs != null && i < tnxs.size(); i++) {
            JSONObject t = (JSONObject) tnxs.get(i);
            String type = str(t.get("trantype"));
            String company = str(t.get("co_sid"));
            if (company.length() == 0) {
                for (Row c : a.live("company")) {
                    if (str(t.get("co_name")).equals(c.values.get("co_name"))) company = c.values.get("co_sid");
                }
            }
            String key = (company.length() == 0 ? "name:" + str(t.get("co_name")) : company) + "|" + type;
            long last = given.containsKey(key) ? given.get(key) : a.numbers.containsKey(key) ? a.numbers.get(key) : 0;
            // count holds live stored documents of this company and type plus those numbered
            // earlier in this request. With the free limit of 5 and four stored documents, the
            // first pending one gets a number and the second triggers the limit.
            int count = added.containsKey(key) ? added.get(key) : 0;
            for (Row r : a.table("transactions").values()) {
                if (company.equals(r.values.get("trancompany")) && type.equals(r.values.get("trantype"))) {
                    last = Math.max(last, parseLong(r.values.get("tranno")));
                    if (!"1".equals(r.values.get("del"))) count++;
                }
            }
            // The check comes before this transaction is numbered, and the whole reply becomes
            // "limit" with overlimit 2; numbers given earlier in the request are dropped with it.
            if (a.maxTransactions != null && count >= a.maxTransactions) {
                JSONObject reply = status("limit", "");
                reply.put("overlimit", 2);
                reply.put("limits", limits(a, count));
                return reply;
            }
            added.put(key, (added.containsKey(key) ? added.get(key) : 0) + 1);
            given.put(key, last + 1);
            JSONObject no = new JSONObject();
            no.put("_id", t.get("_id"));
            no.put("tranno", last + 1);
            no.put("trantype", type);
            trannos.add(no);
        }
        // Stored numbers change only after every pending transaction has been numbered, so a limit
        // reply leaves them as they were.
        a.numbers.putAll(given);
        JSONObject reply = status("ok", "");
        reply.put("trannos", trannos);
        return reply;
    }

    /**
     * Changes phase: keeps the rows the device sends (new ones get a server id; references sent as
     * [server id, [natural key]] are resolved to server ids), then returns the changes since the
     * device's last sync (or everything) as a data file.
     */
    JSONObject changes(Account a, Device d, Map<String, Part> form, boolean reset) throws IOException {
        // lastsynch is the "synchto" of this device's previous data-file reply; empty means the
        // device wants everything.
        String last = Part.text(form, "lastsynch");
        // Without a "changes" field nothing is stored and the reply only carries the rows changed
        // since lastsynch.
        JSONArray sections = form.containsKey("changes") ? (JSONArray) JSONValue.parse(Part.text(form, "changes")) : new JSONArray();
        // The plan is checked before anything is stored, so a limit reply keeps none of the sent
        // rows.
        int[] over = overLimit(a, sections);
        if (over != null) {
            JSONObject reply = status("limit", "");
            reply.put("overlimit", over[0]);
            reply.put("limits", limits(a, 0));
            return reply;
        }
        // All rows of this request share one stamp, which is later than the device's lastsynch.
        // The reply below therefore sends them back, which is how the device learns the server ids
        // given to its new rows.
        long now = stamp();
        for (Object o : sections) {
            JSONObject section = (JSONObject) o;
            String table = str(section.get("table"));
            String sidCol = SIDS.get(table);
            if (sidCol == null) continue;
            JSONArray cols = (JSONArray) section.get("cols");
            for (Object r : (JSONArray) section.get("rows")) {
                JSONArray values = (JSONArray) r;
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (int i = 0; i < cols.size(); i++) {
                    // Plain values become strings and null stays null. [sid, [key]] lists become
                    // server ids through resolve.
                    row.put(str(cols.get(i)), resolve(a, str(cols.get(i)), values.get(i)));
                }
                String sid = row.get(sidCol);
                if (sid == null || sid.length() == 0) sid = a.newSid(table);
                row.put(sidCol, sid);
                // Company rows also keep their server id in _id; applyLogo and roles look
                // companies up by co_sid.
                if ("company".equals(table)) row.put("_id", sid);
                Row stored = a.table(table).get(sid);
                if (stored == null) {
                    stored = new Row();
                    a.table(table).put(sid, stored);
                }
                // The sent columns are merged into the stored row, so columns the device leaves
                // out keep their old values.
                stored.values.putAll(row);
                stored.stamp = now;
            }
        }
        // A reset or a missing lastsynch sends the whole data (since 0); otherwise only rows
        // stamped after lastsynch.
        return dataFileReply(a, d, (reset || last.length() == 0) ? 0 : parseLong(last));
    }

    /** The first limit of the plan that the uploaded rows would pass: {1 customer | 3 company}, or null. */
    static int[] overLimit(Account a, JSONArray sections) {
        // Each check pairs a table and its id column with the code it reports: 1 for customers, 3
        // for companies. The count is the live rows plus the uploaded rows without a server id,
        // which are new; rows with an id are updates. For example, a maximum of 3 customers, 2
        // live and 2 new gives 4 > 3, so {1}.
        String[][] checks = {{"entity", "entity_sid", "1"}, {"company", "co_sid", "3"}};
        for (String[] check : checks) {
            Integer max = "1".equals(check[2]) ? a.maxCustomers : a.maxCompanies;
            if (max == null) continue;
            int count = a.live(check[0]).size();
            for (Object o : sections) {
                JSONObject section = (JSONObject) o;
                if (!check[0].equals(section.get("table"))) continue;
                int idx = ((JSONArray) section.get("cols")).indexOf(check[1]);
                for (Object r : (JSONArray) section.get("rows")) {
                    // When the id column was not sent at all, every row of the section counts as
                    // new.
                    if (idx < 0 || str(((JSONArray) r).get(idx)).length() == 0) count++;
                }
            }
            if (count > max) return new int[]{Integer.parseInt(check[2])};
        }
        return null;
    }

    /** The plan's limits with the account's counts ("transaction" counts the fullest type). */
    static JSONObject limits(Account a, int transactions) {
        // The argument is a floor. The result is the largest live count of any one company and
        // type; for example, 3 invoices and 1 quote give 3.
        Map<String, Integer> perType = new HashMap<String, Integer>();
        for (Row r : a.live("transactions")) {
            String key = r.values.get("trancompany") + "|" + r.values.get("trantype");
            perType.put(key, (perType.containsKey(key) ? perType.get(key) : 0) + 1);
            transactions = Math.max(transactions, perType.get(key));
        }
        JSONObject limits = new JSONObject();
        limits.put("customer", limit(a.maxCustomers, a.live("entity").size()));
        limits.put("transaction", limit(a.maxTransactions, transactions));
        limits.put("company", limit(a.maxCompanies, a.live("company").size()));
        return limits;
    }

    /**
     * max is sent as "" when there is no limit. isover uses >=, so 5 of 5 already reports over,
     * while overLimit only refuses counts above the maximum.
     */
    static JSONObject limit(Integer max, int count) {
        JSONObject l = new JSONObject();
        l.put("max", max == null ? "" : String.valueOf(max));
        l.put("count", count);
        l.put("isover", max != null && count >= max);
        return l;
    }

    /** Resolves a reference sent as [server id, [natural key values]] to a server id. */
    static String resolve(Account a, String col, Object value) {
        // A non-list value is sent back as its string. A list reference with a non-empty server id
        // returns that id, and a malformed list gives null. Otherwise the natural key's non-null
        // values are looked for: the hinted table is searched first, then, if any key value is
        // non-blank, every table in creation order. The first row whose values contain all of them
        // supplies its table's server id; for example column "entity" with ["", ["K1"]] returns
        // the entity_sid of the entity row that holds "K1".
        if (!(value instanceof List)) return value == null ? null : String.valueOf(value);
        List<?> ref = (List<?>) value;
        String sid = str(ref.get(0));
        if (sid.length() > 0 || ref.size() < 2 || !(ref.get(1) instanceof List)) return sid.length() > 0 ? sid : null;
        List<String> key = new ArrayList<String>();
        boolean named = false;
        for (Object k : (List<?>) ref.get(1)) {
            if (k != null) key.add(str(k));
            named |= str(k).length() > 0;
        }
        String hinted = col.endsWith("company") || col.endsWith("_co") ? "company" : REFS.get(col);
        // A key of blank values (a company not named yet) is looked up in the named table only.
        if (key.isEmpty() || (!named && hinted == null)) return null;
        List<String> order = new ArrayList<String>();
        if (hinted != null) order.add(hinted);
        if (named) order.addAll(a.tables.keySet());
        for (String table : order) {
            for (Row r : a.table(table).values()) {
                if (r.values.values().containsAll(key)) return r.values.get(SIDS.get(table));
            }
        }
        return null;
    }

    /** Writes the rows changed after since as a data file and names it in an ok reply. */
    JSONObject dataFileReply(Account a, Device d, long since) throws IOException {
        // to is taken before writing and sent as synchto. Rows stamped later are newer than it and
        // come in the device's next reply.
        long to = stamp();
        // Each reply writes a new file with a random name. It stays on disk and in dataFiles,
        // where synch/file finds it.
        File file = new File(a.dir, "data-" + UUID.randomUUID() + ".txt");
        PrintWriter out = new PrintWriter(file, "UTF-8");
        for (Map.Entry<String, Map<String, Row>> table : a.tables.entrySet()) {
            String sidCol = SIDS.get(table.getKey());
            // Every section lists _id, the server id column and del first, then the other columns
            // of the included rows in first-seen order. A row lacking a column sends null.
            LinkedHashSet<String> cols = new LinkedHashSet<String>(Arrays.asList("_id", sidCol, "del"));
            List<Row> rows = new ArrayList<Row>();
            for (Row r : table.getValue().values()) {
                if (r.stamp > since) {
                    rows.add(r);
                    cols.addAll(r.values.keySet());
                }
            }
            if (rows.isEmpty()) continue;
            JSONObject head = new JSONObject();
            head.put("t", table.getKey());
            JSONArray names = new JSONArray();
            names.addAll(cols);
            head.put("c", names);
            // Each table with changed rows becomes one H:: line, {"t":table,"c":[columns]},
            // followed by one D:: JSON array per row aligned with "c".
            out.println("H::" + head.toJSONString(net.minidev.json.JSONStyle.NO_COMPRESS));
            for (Row r : rows) {
                JSONArray line = new JSONArray();
                for (String c : cols) {
                    // _id always carries the server id, and a missing del is sent as "0", so every
                    // row reaches the device with both.
                    String v = "_id".equals(c) ? r.values.get(sidCol) : r.values.get(c);
                    line.add("del".equals(c) && v == null ? "0" : v);
                }
                out.println("D::" + line.toJSONString(net.minidev.json.JSONStyle.NO_COMPRESS));
            }
        }
        out.close();
        String id = file.getName();
        a.dataFiles.put(id, file);
        // Any data file brings the device up to the account's epoch, so a later synch no longer
        // asks it to reset.
        d.synced = true;
        d.epoch = a.epoch;
        JSONObject reply = status("ok", "");
        reply.put("file", id);
        reply.put("synchto", to);
        reply.put("full", since == 0);
        reply.put("limits", limits(a, 0));
        return reply;
    }

    /**
     * Replaces the account's records with those of an uploaded database (server id = row id),
     * keeps the file, and sends the whole data back.
     */
    JSONObject uploadDatabase(Account a, Device d, Part file) throws Exception {
        if (file == null) return status("error", "No database.");
        File dbDir = new File(a.dir, "db");
        // The upload is kept under db with its own file name, which files/dblist then lists and
        // files/download serves.
        File db = new File(dbDir, file.filename);
        file.save(db);
        // Both maps are emptied first, so the database replaces every record. Tables missing from
        // the file end up empty.
        a.tables.clear();
        a.nextSid.clear();
        long now = stamp();
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try {
            Statement st = conn.createStatement();
            for (String table : SIDS.keySet()) {
                // Checking sqlite_master first lets a database that lacks one of the synced tables
                // load the rest instead of failing on the select.
                ResultSet exists = st.executeQuery("select count(*) from sqlite_master where type='table' and name='" + table + "'");
                boolean present = exists.next() && exists.getInt(1) > 0;
                exists.close();
                if (!present) continue;
                ResultSet rs = st.executeQuery("select * from " + table);
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Row row = new Row();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.values.put(meta.getColumnName(i), rs.getString(i));
                    }
                    // The database's _id becomes the server id; the sid column is overwritten with
                    // it.
                    String sid = row.values.get("_id");
                    row.values.put(SIDS.get(table), sid);
                    row.stamp = now;
                    a.table(table).put(sid, row);
                    // nextSid becomes the highest id plus one; for example, ids 1, 4 and 9 leave
                    // 10. An id that does not parse counts as 0.
                    int next = (int) parseLong(sid) + 1;
                    if (!a.nextSid.containsKey(table) || a.nextSid.get(table) < next) a.nextSid.put(table, next);
                }
                rs.close();
            }
            st.close();
        } finally {
            conn.close();
        }
        // The epoch rises before the reply, so this device is marked current by dataFileReply.
        // Every other device that synced earlier gets "reset" on its next sync, or "download" at
        // sign-in.
        a.epoch++;
        return dataFileReply(a, d, 0);
    }

    // ---------------------------------------------------------------- documents and files

    /** The page sizes of the page options screen, width and height in millimetres. */
    static final Map<String, double[]> PAGE_SIZES = new HashMap<String, double[]>();
    static {
        // Width and height in millimetres, portrait. Landscape swaps them in pdf().
        PAGE_SIZES.put("a4", new double[]{210, 297});
        PAGE_SIZES.put("letter", new double[]{215.9, 279.4});
        PAGE_SIZES.put("legal", new double[]{215.9, 355.6});
        PAGE_SIZES.put("folio", new double[]{215.9, 330.2});
        PAGE_SIZES.put("executive", new double[]{184.15, 266.7});
    }

    /**
     * The document service: renders the uploaded HTML (with the signature image in place of its
     * key, the watermark text and the page size and orientation) to a PDF. A request without a session gets [Unauthorized].
     */
    void pdf(HttpExchange ex, Map<String, Part> form) throws IOException {
        Session s = session(form);
        if (s == null) {
            sendFile(ex, null, "[Unauthorized]", null);
            return;
        }
        String html = Part.text(form, "data");
        String key = Part.text(form, "signkey");
        // When signkey is set, every occurrence of that key in the HTML becomes an img holding the
        // uploaded userfile as Base64 JPEG, sized by sign_width and sign_height. Without a
        // userfile the key is removed.
        if (key.length() > 0) {
            Part sign = form.get("userfile");
            String img = (sign == null) ? "" : "<img src=\"data:image/jpeg;base64,"
                    + java.util.Base64.getEncoder().encodeToString(sign.data) + "\" width=\"" + Part.text(form, "sign_width")
                    + "\" height=\"" + Part.text(form, "sign_height") + "\"/>";
            html = html.replace(key, img);
        }
        org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(html);
        String mark = Part.text(form, "wmtext");
        if (mark.length() > 0) {
            // The watermark is a large light-grey centred div placed first in the body, positioned
            // absolutely.
            doc.body().prependElement("div").attr("style", "position:absolute;top:300px;width:100%;"
                    + "text-align:center;font-size:60px;color:#cccccc").text(mark);
        }
        // the page option, as the page options screen stores it: a size, "-L" after it for landscape
        String[] format = Part.text(form, "format").split("-");
        // "A4-L" splits into ["A4", "L"], giving a4 in landscape and "@page { size: 297.0mm
        // 210.0mm; }". Any text after a dash counts as landscape. An unknown size adds no @page
        // rule, so the renderer's default applies.
        double[] size = PAGE_SIZES.get(format[0].toLowerCase(java.util.Locale.US));
        if (size != null) {
            boolean landscape = format.length > 1;
            doc.head().appendElement("style").text("@page { size: " + size[landscape ? 1 : 0] + "mm "
                    + size[landscape ? 0 : 1] + "mm; }");
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        com.openhtmltopdf.pdfboxout.PdfRendererBuilder builder = new com.openhtmltopdf.pdfboxout.PdfRendererBuilder();
        builder.useFastMode();
        // Relative URLs in the HTML resolve against this base, so "doc/logo/..." links reach the
        // stream factory below.
        builder.withW3cDocument(new org.jsoup.helper.W3CDom().fromJsoup(doc), "https://127.0.0.1/" + path + "/");
        builder.useProtocolsStreamImplementation(new com.openhtmltopdf.extend.FSStreamFactory() {
            public com.openhtmltopdf.extend.FSStream getUrl(final String url) {
                return new com.openhtmltopdf.extend.FSStream() {
                    public InputStream getStream() {
                        int at = url.indexOf("/" + path + "/doc/logo/");
                        File file = (at < 0) ? null : logo(url.substring(at + path.length() + 2));
                        try {
                            return (file != null && file.isFile()) ? new FileInputStream(file) : null;
                        } catch (IOException e) {
                            return null;
                        }
                    }

                    public java.io.Reader getReader() {
                        InputStream in = getStream();
                        return (in == null) ? null : new java.io.InputStreamReader(in, StandardCharsets.UTF_8);
                    }
                };
            }
        }, "https", "http");
        builder.toStream(pdf);
        builder.run();
        byte[] body = pdf.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The logo file named by doc/logo/{company}/{account}/{device}/{token}, when the token is valid. */
    synchronized File logo(String sub) {
        // The split gives [doc, logo, company, account, device, token]. Only the company, account
        // and token segments are read, and the token's session must belong to that account.
        String[] p = sub.split("/");
        if (p.length < 6) return null;
        Session s = sessions.get(p[5]);
        if (s == null || !s.account.code.equals(p[3])) return null;
        return new File(s.account.dir, "logo-" + p[2] + ".jpg");
    }

    /** The account's cloud files: lists, download and uploads. */
    void files(HttpExchange ex, String what, Map<String, Part> form) throws IOException {
        Session s = session(form);
        if (s == null) {
            // Downloads report a missing session through the mb_status header with 401; the list
            // and upload services answer with JSON.
            if ("download".equals(what)) sendFile(ex, null, "[Unauthorized]", null);
            else sendJson(ex, status("unauthorized", ""));
            return;
        }
        File dir = s.account.dir;
        if ("dblist".equals(what) || "csvlist".equals(what)) {
            JSONArray names = new JSONArray();
            // dblist reads the db subfolder and csvlist reads csv. A missing folder gives an empty
            // list, and the names are sorted.
            File[] files = new File(dir, "dblist".equals(what) ? "db" : "csv").listFiles();
            for (int i = 0; files != null && i < files.length; i++) names.add(files[i].getName());
            java.util.Collections.sort((List) names);
            JSONObject reply = status("ok", "");
            reply.put("files", names);
            sendJson(ex, reply);
        } else if ("download".equals(what)) {
            String type = Part.text(form, "type");
            File file;
            // Type "2" zips the whole templates folder into a temporary file under the entry
            // prefix "styles/". Type "1" serves a kept database and any other type a CSV file;
            // getName keeps only the last segment of the requested name.
            if ("2".equals(type)) {
                file = File.createTempFile("templates", ".zip", dir);
                zip(new File(dir, "templates"), "styles/", file);
            } else {
                file = new File(new File(dir, "1".equals(type) ? "db" : "csv"), new File(Part.text(form, "name")).getName());
            }
            sendFile(ex, file, "[Error]", "application/octet-stream");
        } else if ("upload/csv".equals(what) || "upload/templates".equals(what)) {
            Part file = form.get("file");
            if (file == null) {
                sendJson(ex, status("error", "No file."));
                return;
            }
            if ("upload/csv".equals(what)) {
                file.save(new File(new File(dir, "csv"), new File(file.filename).getName()));
            } else {
                // Template uploads are zip archives unpacked into templates, replacing files of
                // the same name.
                unzip(file.data, new File(dir, "templates"));
            }
            sendJson(ex, status("ok", ""));
        } else {
            sendJson(ex, status("error", "unknown service files/" + what));
        }
    }

    /** The template store: list/{query}, view/{id} and download/{id}. */
    void store(HttpExchange ex, String sub) throws Exception {
        // The body is read and dropped so that the request is consumed before replying; the store
        // takes its arguments from the path.
        Part.parse(ex);
        Map<String, File> themes = themes();
        int slash = sub.indexOf('/');
        String verb = slash < 0 ? sub : sub.substring(0, slash);
        // The part after the first slash is URL-decoded, so "list/blue%20sky" searches for "blue
        // sky". Without a slash the argument is "".
        String arg = slash < 0 ? "" : java.net.URLDecoder.decode(sub.substring(slash + 1), "UTF-8");
        if ("list".equals(verb)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, File> theme : themes.entrySet()) {
                JSONObject t = themeInfo(theme.getKey(), theme.getValue());
                // An empty query lists every theme; otherwise titles are matched
                // case-insensitively as substrings.
                if (arg.length() == 0 || String.valueOf(t.get("title")).toLowerCase().contains(arg.toLowerCase())) list.add(t);
            }
            byte[] body = list.toJSONString(net.minidev.json.JSONStyle.NO_COMPRESS).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            // The stream is not closed here; the handler made in start closes the exchange
            // afterwards.
            ex.getResponseBody().write(body);
        } else if ("view".equals(verb) && themes.containsKey(arg)) {
            sendJson(ex, themeInfo(arg, themes.get(arg)));
        } else if ("download".equals(verb) && themes.containsKey(arg)) {
            // Each download builds a fresh zip with entries relative to the style folder and
            // deletes it after sending. The count is updated under the lock because store itself
            // is not synchronized.
            File file = File.createTempFile("theme", ".zip", dataDir);
            zip(themes.get(arg), "", file);
            synchronized (this) {
                downloads.put(arg, (downloads.containsKey(arg) ? downloads.get(arg) : 0) + 1);
            }
            sendFile(ex, file, "[Error]", "application/zip");
            file.delete();
        } else {
            // An unknown verb or theme id gets 404 with mb_status [Error].
            sendFile(ex, null, "[Error]", null);
        }
    }

    /** The store's print styles by id: the start folder's, then each account's uploads. */
    synchronized Map<String, File> themes() {
        // Only folders holding a template.xml count. The id is its id attribute, or the folder
        // name when that is blank. Later roots replace earlier ones with the same id, so account
        // uploads override the start folder and later accounts override earlier ones.
        Map<String, File> themes = new LinkedHashMap<String, File>();
        List<File> roots = new ArrayList<File>();
        if (storeTemplates != null) roots.add(storeTemplates);
        for (Account a : accounts.values()) roots.add(new File(a.dir, "templates"));
        for (File root : roots) {
            File[] styles = root.listFiles();
            for (int i = 0; styles != null && i < styles.length; i++) {
                if (new File(styles[i], "template.xml").isFile()) {
                    String id = templateAttribute(styles[i], "id");
                    themes.put(id.length() > 0 ? id : styles[i].getName(), styles[i]);
                }
            }
        }
        return themes;
    }

    /** What the store tells of a print style, from its template.xml. */
    JSONObject themeInfo(String id, File style) {
        // Rating and screens are fixed. The date comes from the lastupdated attribute, and the
        // title falls back to the folder name.
        JSONObject t = new JSONObject();
        t.put("uuid", id);
        String name = templateAttribute(style, "name");
        t.put("title", name.length() > 0 ? name : style.getName());
        t.put("author", templateAttribute(style, "author"));
        t.put("description", templateAttribute(style, "description"));
        t.put("datecreated", templateAttribute(style, "lastupdated"));
        t.put("downloads", String.valueOf(downloads.containsKey(id) ? downloads.get(id) : 0));
        t.put("rating", "0");
        t.put("screens", new JSONArray());
        return t;
    }

    /** An attribute of the template element of a style's template.xml, or "". */
    static String templateAttribute(File style, String name) {
        // Any failure, such as a missing file or XML that does not parse, gives "". A missing
        // attribute also gives "" through getAttribute.
        try {
            org.w3c.dom.Document xml = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(style, "template.xml"));
            return xml.getDocumentElement().getAttribute(name).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Entry names are the prefix plus the file's path relative to the folder, with "/" separators
     * from the URIs. For example, templates/blue/template.xml with prefix "styles/" becomes
     * "styles/blue/template.xml". Empty folders are left out, and a missing folder yields an empty
     * archive.
     */
    static void zip(File folder, String prefix, File to) throws IOException {
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(to));
        List<File> files = new ArrayList<File>();
        collect(folder, files);
        for (File f : files) {
            out.putNextEntry(new java.util.zip.ZipEntry(prefix + folder.toURI().relativize(f.toURI()).getPath()));
            Files.copy(f.toPath(), out);
            out.closeEntry();
        }
        out.close();
    }

    private static void collect(File folder, List<File> out) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) collect(files[i], out);
            else out.add(files[i]);
        }
    }

    /**
     * Directory entries are skipped, and so is any entry whose canonical path does not begin with
     * the target folder's. Parent folders are made as needed.
     */
    static void unzip(byte[] zip, File into) throws IOException {
        java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip));
        for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
            File f = new File(into, e.getName());
            if (e.isDirectory() || !f.getCanonicalPath().startsWith(into.getCanonicalPath())) continue;
            f.getParentFile().mkdirs();
            Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        in.close();
    }

    /**
     * Children are deleted first, since File.delete leaves a non-empty folder in place.
     */
    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        f.delete();
    }

    // ---------------------------------------------------------------- helpers

    private synchronized long stamp() {
        // Stamps never repeat or go back: two calls in the same millisecond 1000 return 1000 and
        // 1001.
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    static JSONObject status(String status, String message) {
        JSONObject o = new JSONObject();
        o.put("status", status);
        o.put("message", message);
        return o;
    }

    static String str(Object o) {
        // Null becomes "", and every other value is its string trimmed.
        return o == null ? "" : String.valueOf(o).trim();
    }

    /**
     * An empty or unparseable value gives 0; for example, a missing tranno counts as 0 in
     * numbers().
     */
    static long parseLong(String s) {
        try {
            return Long.parseLong(str(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void sendJson(HttpExchange ex, JSONObject reply) throws IOException {
        // NO_COMPRESS quotes every key and string, and the exact length is sent before the body is
        // written and closed.
        byte[] body = reply.toJSONString(net.minidev.json.JSONStyle.NO_COMPRESS).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Sends a file, or, when it is missing, an mb_status header with the given status. */
    static void sendFile(HttpExchange ex, File file, String failure, String type) throws IOException {
        // A missing file gives a header-only reply (length -1) whose mb_status carries the failure
        // text: 401 when it mentions Unauthorized, 404 otherwise.
        if (file == null || !file.isFile()) {
            ex.getResponseHeaders().set("mb_status", failure);
            ex.sendResponseHeaders(failure.contains("Unauthorized") ? 401 : 404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, file.length());
        OutputStream out = ex.getResponseBody();
        Files.copy(file.toPath(), out);
        out.close();
    }

    /** One field of a multipart/form-data or url-encoded request body. */
    static final class Part {
        /**
         * filename is null for url-encoded fields and for multipart fields without one; data holds
         * the raw bytes.
         */
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        void save(File to) throws IOException {
            to.getParentFile().mkdirs();
            Files.write(to.toPath(), data);
        }

        /**
         * A missing field reads as "", and present values are trimmed, so callers can test
         * length() without null checks.
         */
        static String text(Map<String, Part> form, String name) {
            Part p = form.get(name);
            return p == null ? "" : p.text().trim();
        }

        /**
         * The whole body is read into memory. Without a boundary in the Content-Type, which
         * includes a missing header (read as "null"), the body is treated as url-encoded: pairs
         * without '=' are skipped, URLDecoder turns '+' into a space, and a repeated name keeps
         * its last value.
         */
        static Map<String, Part> parse(HttpExchange ex) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
            byte[] body = buffer.toByteArray();
            Map<String, Part> form = new HashMap<String, Part>();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            int b = type.indexOf("boundary=");
            if (b < 0) {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) continue;
                    Part p = new Part();
                    p.data = java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8);
                    form.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), p);
                }
                return form;
            }
            // Quotes and any parameters after the boundary are dropped; each part then starts
            // after "--" plus the boundary.
            String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            // Each part's headers run to the blank line, and its data ends two bytes before the
            // next delimiter, dropping the CRLF in front of it. For
            // "--B\r\n...name=\"x\"\r\n\r\nhi\r\n--B--" the data is "hi". A delimiter followed by
            // "--" ends the body, and a part without a blank line or a following delimiter stops
            // parsing.
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Part p = new Part();
                p.data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attribute(head, "name");
                p.filename = attribute(head, "filename");
                if (name != null) form.put(name, p);
                pos = next;
            }
            return form;
        }

        private static String attribute(String head, String key) {
            // Searching for "; key=\"" keeps "name" from matching inside "filename". The start
            // skips "; ", '=' and the opening quote, which is the key length plus 4.
            int i = head.indexOf("; " + key + "=\"");
            if (i < 0) return null;
            int s = i + key.length() + 4;
            return head.substring(s, head.indexOf('"', s));
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (data[i + j] != what[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
