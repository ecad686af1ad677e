package com.sydera.adkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the provisioning (ADK) server that the app's WebRequest talks to (the paths that
 * ServiceEndpoints registers). A small HTTP server on the loopback address, written from the
 * app's requests and from what its actions read back; every answer comes from the state that
 * earlier requests stored: organizations and their free numbers, devices (known by the device
 * number that the app signed up with as well as by their SIP user name) and their identities,
 * each identity's settings (forwarding, do not disturb, allow ANI, data channel, schedules, block
 * list, broadcast-call extensions), relationships, E911 subscribers and status, message threads,
 * VVM registration, call transfers, and the data usage counted from what it served. The
 * organization's lines come with what the operator allows (VVM enabled, custom greetings and spoken
 * name, contacts, caller ID restriction, picture messages up to max_mms_size); a new device's
 * getpwd gives the server data with its PIN; a PIN that substitutedevice took stays valid for the
 * free numbers until createidentity adds the first line to the device it made. Billing (plan change, split-billing CDRs) answers as
 * an account without a paid subscription.
 *
 * The app reaches it through its own server-address setting: host "localhost" (a name: the app
 * treats an IP address there as unset) with plain http, which the app sends to port 8020; the terms
 * pages, which the app asks for without a port, are answered on the host's default HTTP port (80) too.
 */
public class AdkServer {

    public static final int HTTP_PORT = 8020;
    /** Where the app asks for the terms pages: it leaves the port out of their address. */
    public static final int DEFAULT_HTTP_PORT = 80;

    static final int RET_OK = 0;
    static final int RET_FAILED = -1;
    static final int RET_AUTH = -2;
    static final int RET_NOT_FOUND = -3;
    static final int RET_UNPAID = -4;
    static final int RET_NO_NUMBER = 23009;

    // a transfer target's channel state, as the app reads it
    static final String RINGING = "Ringing";
    static final String UP = "Up";
    static final String DOWN = "Down";

    // ---- state ----

    static class Org {
        String marketCode;
        String orgId;
        String name;
        final Deque<String> freeNumbers = new ArrayDeque<>();
        long nextRelationNumber;
        boolean smsOnly = false;
        boolean e911Support = true;
        boolean gdprCompliant = false;
        String terms = "";
        String e911Terms = "";
    }

    static class Device {
        String number;
        String password;
        String token;
        String orgId;
        String email;
        String deviceType;
        boolean smsCapable;
        boolean vvmRegistered;
        long bytesServed;
        String e911Status = "0";
        String e911StatusUpdatedAt = "";
        String e911LastCalled = "";
        final List<String> lines = new ArrayList<>();
    }

    static class Line {
        String number;
        String name;
        String orgId;
        Device owner;
        final Map<String, String> settings = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final List<String> extensions = new ArrayList<>();
        final List<String[]> schedules = new ArrayList<>();
        long relationStart;
        long relationEnd;
        long bytesServed;
    }

    static class Relation {
        String line;
        String guest;
        String number;
        String device;
    }

    static class Message {
        String id;
        String from;
        String body;
        long ts;
        int seq;
        boolean read;
    }

    static class Transfer {
        String channel;
        String transferer;
        String transferTo;
        String status;
        boolean done;
    }

    static class MessageThread {
        String id;
        String line;
        final List<String> parties = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        long created;
        long readTime;
    }

    private final Map<String, Org> orgsByCode = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final List<Relation> relations = new ArrayList<>();
    private final Map<String, MessageThread> threads = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, Device> substituted = new HashMap<>(); // by the user whose code substitutedevice took
    private final Map<String, String> e911Subscribers = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    private final List<Map<String, String>> pushes = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private final Random random = new Random();
    private int counter = 1;

    private HttpServer server;
    private final List<HttpServer> extraServers = new ArrayList<>();

    // ---- life cycle ----

    /**
     * Starts on the loopback address; port 0 picks a free one. It answers on the default HTTP port too.
     */
    public synchronized AdkServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return alsoListen(DEFAULT_HTTP_PORT);
    }

    /**
     * Answers on one more loopback port too: the app asks for its terms pages without a port.
     */
    public synchronized AdkServer alsoListen(int port) throws IOException {
        HttpServer extra = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        extra.createContext("/", this::handle);
        extra.start();
        extraServers.add(extra);
        return this;
    }

    /** Stops outside the lock: a request in progress waits for it, and stopping waits for that request. */
    public void stop() {
        List<HttpServer> running;
        synchronized (this) {
            running = new ArrayList<>(extraServers);
            if (server != null) {
                running.add(server);
                server = null;
            }
            extraServers.clear();
        }
        for (HttpServer each : running) {
            each.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The address the app is given for this server (and for the servers the replies name).
     */
    public String getHost() {
        return "localhost";
    }

    // ---- set-up by the start or a test (what the operator provisions) ----

    /**
     * An organization that users join with its market code, with the numbers it can hand out.
     */
    public synchronized void addOrganization(String marketCode, String orgId, String name, String... freeNumbers) {
        Org org = new Org();
        org.marketCode = marketCode.toUpperCase();
        org.orgId = orgId;
        org.name = name;
        for (String number : freeNumbers) {
            org.freeNumbers.add(digits(number));
        }
        org.nextRelationNumber = freeNumbers.length > 0 ? Long.parseLong(digits(freeNumbers[0])) + 5000 : 15550150000L;
        org.terms = "<html><body><h1>" + XmlReply.escape(name) + "</h1><p>Terms of service</p></body></html>";
        org.e911Terms = "<html><body><h1>" + XmlReply.escape(name) + "</h1><p>E911 terms</p></body></html>";
        orgsByCode.put(org.marketCode, org);
    }

    /**
     * The code the server sent by e-mail or SMS to that address, as the user would read it.
     */
    public synchronized String getOtpFor(String target) {
        return otps.get(target);
    }

    /**
     * A message from another party arriving for one of the identities.
     */
    public synchronized String deliverMessage(String lineNumber, String from, String body) {
        MessageThread thread = threadFor(digits(lineNumber), digits(from));
        Message message = new Message();
        message.id = "m" + (counter++);
        message.from = digits(from);
        message.body = body;
        message.ts = System.currentTimeMillis();
        message.seq = thread.messages.size() + 1;
        thread.messages.add(message);
        return message.id;
    }

    /**
     * An emergency call that the call server placed for this device (the SIP side is not here):
     * kept as the device's last emergency call (get_e911_last_called) and pushed as "E911".
     */
    public synchronized void emergencyCalled(String deviceNumber, long epochSeconds) {
        Device device = devices.get(digits(deviceNumber));
        device.e911LastCalled = String.valueOf(epochSeconds);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("device_number", device.number);
        push.put("message", "E911");
        push.put("type", "E911");
        pushes.add(push);
    }

    /**
     * The push messages the server has sent since the last call (each with the device number,
     * the "message" and "type" data fields), for the start or a test to hand to the app's
     * messaging service as the push service would.
     */
    public synchronized List<Map<String, String>> takePushes() {
        List<Map<String, String>> sent = new ArrayList<>(pushes);
        pushes.clear();
        return sent;
    }

    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    public synchronized Set<String> getLineNumbers() {
        return new LinkedHashSet<>(lines.keySet());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, params);
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
        RawReply reply;
        synchronized (this) {
            requestLog.add(path);
            Object answer = dispatch(path, params);
            reply = answer instanceof XmlReply ? new RawReply("text/xml; charset=utf-8", ((XmlReply) answer).toXml()) : (RawReply) answer;
            if (reply != null) {
                countServed(params, reply.body.getBytes(StandardCharsets.UTF_8).length);
            }
        }
        if (reply == null) {
            send(exchange, 404, "text/plain", "not found");
        } else {
            send(exchange, 200, reply.contentType, reply.body);
        }
    }

    /**
     * The data usage counters: the bytes of each reply to a device's request, for the device and for
     * the identity the request names.
     */
    private void countServed(Map<String, String> p, long bytes) {
        Device device = device(p);
        if (device != null) {
            device.bytesServed += bytes;
            Line line = line(device, p);
            if (line != null) {
                line.bytesServed += bytes;
            }
        }
    }

    static class RawReply {
        final String contentType;
        final String body;

        RawReply(String contentType, String body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    /**
     * Text parts become parameters; the file part is kept under "file".
     */
    private void parseMultipart(byte[] body, String contentType, Map<String, String> params) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"?([^\";\r\n]+)\"?").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                params.put("file", value);
            } else {
                params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    // ---- helpers ----

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private Org orgById(String orgId) {
        for (Org org : orgsByCode.values()) {
            if (org.orgId.equalsIgnoreCase(orgId == null ? "" : orgId.trim())) {
                return org;
            }
        }
        return null;
    }

    private Org orgFor(Map<String, String> p) {
        String code = p.get("market_code");
        if (code != null && orgsByCode.containsKey(code.toUpperCase())) {
            return orgsByCode.get(code.toUpperCase());
        }
        for (String key : new String[]{"organization", "orgid", "organization_id"}) {
            Org org = orgById(p.get(key));
            if (org == null && p.get(key) != null) {
                org = orgsByCode.get(p.get(key).toUpperCase());
            }
            if (org != null) {
                return org;
            }
        }
        return null;
    }

    /**
     * The device that the request names, when its password matches.
     */
    private Device device(Map<String, String> p) {
        Device device = devices.get(digits(p.get("device_number")));
        if (device == null) {
            device = devices.get(p.get("device_number"));
        }
        if (device == null) {
            return null;
        }
        String password = p.containsKey("sip_password") ? p.get("sip_password") : p.get("password");
        return device.password.equals(password) ? device : null;
    }

    /**
     * The app names its device by the device number (the number the sign-up's PIN went to) as well
     * as by the SIP user name: the device is known under both.
     */
    private void fileUnderDeviceNumber(Device device, Map<String, String> p) {
        String deviceNumber = digits(p.get("device_number"));
        if (!deviceNumber.isEmpty() && !devices.containsKey(deviceNumber)) {
            devices.put(deviceNumber, device);
        }
    }

    private Line line(Device device, Map<String, String> p) {
        Line line = lines.get(digits(p.get("identity")));
        return line != null && line.owner == device ? line : null;
    }

    private static XmlReply denied() {
        return XmlReply.error(RET_AUTH, "Invalid device number or password");
    }

    private static XmlReply noLine() {
        return XmlReply.error(RET_NOT_FOUND, "Unknown identity");
    }

    private String newSecret() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            out.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        return out.toString();
    }

    /**
     * The server address that replies name (adk, auth): a host name, since the app adds its own
     * port to it.
     */
    private String serverAddress() {
        return getHost();
    }

    private MessageThread threadFor(String lineNumber, String party) {
        for (MessageThread thread : threads.values()) {
            if (thread.line.equals(lineNumber) && thread.parties.size() == 1 && thread.parties.get(0).equals(party)) {
                return thread;
            }
        }
        MessageThread thread = new MessageThread();
        thread.id = "t" + (counter++);
        thread.line = lineNumber;
        thread.parties.add(party);
        thread.created = System.currentTimeMillis();
        threads.put(thread.id, thread);
        return thread;
    }

    // ---- dispatch ----

    private Object dispatch(String path, Map<String, String> p) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (path) {
            case "/login/tandc":
            case "/login/e911_tandc": {
                Org org = orgFor(p);
                if (org == null && !orgsByCode.isEmpty()) {
                    org = orgsByCode.values().iterator().next();
                }
                if (org == null) {
                    return null;
                }
                return new RawReply("text/html; charset=utf-8", name.equals("tandc") ? org.terms : org.e911Terms);
            }
            default:
                break;
        }
        switch (name) {
            case "getorgdetails":
                return orgDetails(p);
            case "verifyinfo":
                return verifyInfo(p);
            case "send_email_sms_with_template":
                return sendOtp(p);
            case "verifypin":
                return verifyPin(p);
            case "get_sls_numbers":
                return slsNumbers(p);
            case "createidentity":
                return createIdentity(p);
            case "getidentities":
                return identities(p);
            case "deleteidentity":
                return deleteIdentity(p);
            case "getpwd":
                return password(p);
            case "updateuserdevice":
            case "adduserdevice":
                return updateDevice(p);
            case "subscribe":
                return subscribe(p);
            case "addressassignments":
                return addresses(p);
            case "substitutedevice":
                return substituteDevice(p);
            case "setslsforward":
                return setLineValue(p, "forwarding_number", p.get("number"));
            case "getslsforward":
                return getLineValue(p, "forwarding_number", "number[1]");
            case "setdonotdisturb":
                return setLineValue(p, "dnd", p.get("value"));
            case "getdonotdisturb":
                return getLineValue(p, "dnd", "value[1]");
            case "set_allow_ani":
                return setLineValue(p, "allow_ani", p.get("value"));
            case "get_allow_ani":
                return getLineValue(p, "allow_ani", "value[1]");
            case "setdatachannel":
                return setLineValue(p, "data_channel", p.get("value"));
            case "getdatachannel":
                return getLineValue(p, "data_channel", "value[1]");
            case "set_tdm_sms_enable":
                return setLineValue(p, "tdm_sms_enable", p.get("value"));
            case "get_tdm_sms_enable":
                return getLineValue(p, "tdm_sms_enable", "value[1]");
            case "update":
                return setLineValue(p, "parallel", p.get("parallel"));
            case "read":
                return getLineValue(p, "parallel", "parallel[1]");
            case "gdpr":
                return setLineValue(p, "gdpr_suspended", p.get("gdpr_suspended"));
            case "message_acknowledged":
                return setLineValue(p, "popup_ack", p.get("message"));
            case "setuserdevice":
                return setSchedule(p);
            case "getuserdevice":
                return getSchedule(p);
            case "setblocklist":
                return setBlockList(p);
            case "getblocklist":
                return getBlockList(p);
            case "addnativeuserdevice":
            case "delnativeuserdevice":
            case "listnativeuserdevice":
            case "sortnativeuserdevices":
                return extensions(name, p);
            case "getrelationrange":
                return relationRange(p);
            case "getrelation":
                return relation(p);
            case "getguest":
                return guest(p);
            case "syncrelations":
            case "get_relationship_numbers":
                return relationList(p);
            case "prunerelations":
            case "prune_relationships":
            case "deleterelation":
                return pruneRelations(p);
            case "verify_address":
            case "add_subscriber":
            case "lookup_subscriber":
            case "delete_subscriber":
                return e911Subscriber(name, p);
            case "set_e911_status":
            case "get_e911_status":
            case "get_e911_last_called":
                return e911Status(name, p);
            case "get_threads":
                return threadList(p);
            case "get_messages":
                return messageList(p);
            case "set_read_status":
                return readStatus(p);
            case "create_whatsapp_thread":
                return createThread(p);
            case "upload_mms":
                return uploadImage(p);
            case "download_mms":
                return downloadImage(p);
            case "registerVVM":
                return registerVvm(p);
            case "transfer_call_via_ami":
            case "transfer_call_status":
            case "createcall":
            case "pushtest":
            case "bridge":
                return callService(name, p);
            case "cycle_usage":
                return cycleUsage(p);
            case "changeplan":
            case "logcdr":
                return device(p) == null ? denied() : XmlReply.error(RET_UNPAID, "No paid subscription on this account");
            default:
                return null;
        }
    }

    // ---- onboarding and identities ----

    private XmlReply orgDetails(Map<String, String> p) {
        Org org = orgFor(p);
        if (org == null) {
            return XmlReply.error(RET_NOT_FOUND, "Unknown market code");
        }
        return XmlReply.ok()
                .put("organization_id[1]", org.orgId)
                .put("orgid[1]", org.orgId)
                .put("sms_only[1]", org.smsOnly)
                .put("e911_support_enable[1]", org.e911Support)
                .put("gdpr_compliant[1]", org.gdprCompliant)
                .put("tdm_sms_enable[1]", false)
                .put("internal_myid_provision[1]", true)
                .put("myid_auth_req_reg[1]", false)
                .put("hide_terms_privacy_policy[1]", false)
                .put("call_forwarding_required_while_onboard[1]", false);
    }

    /**
     * Sends a one-time code to the user's e-mail or phone; getOtpFor reads it.
     */
    private XmlReply sendOtp(Map<String, String> p) {
        String target = p.containsKey("email_id") ? p.get("email_id") : p.containsKey("email") ? p.get("email")
                : p.containsKey("user_name") ? p.get("user_name") : digits(p.get("device_number"));
        if (target == null || target.isEmpty()) {
            return XmlReply.error(RET_FAILED, "No e-mail address or phone number");
        }
        return otpTo(target);
    }

    /**
     * Sends the user (e-mail or user name, or the user whose client token a QR code carries) a
     * one-time code, with the organization's details and the next step: a known user signs in with
     * that code ("getotp"), a new one is asked for the device number.
     */
    private XmlReply verifyInfo(Map<String, String> p) {
        String user = p.containsKey("email_id") ? p.get("email_id") : p.get("user_name");
        Device known = null;
        for (Device device : devices.values()) {
            if (p.containsKey("cltoken") ? device.token.equals(p.get("cltoken"))
                    : device.email != null && device.email.equalsIgnoreCase(user)) {
                known = device;
            }
        }
        if (p.containsKey("cltoken")) {
            if (known == null) {
                return denied();
            }
            user = known.email != null ? known.email : known.number;
        }
        Org org = known != null ? orgById(known.orgId) : orgFor(p);
        if (org == null && p.containsKey("market_code")) {
            return XmlReply.error(RET_NOT_FOUND, "Unknown organization");
        }
        if (user == null || user.isEmpty()) {
            return XmlReply.error(RET_FAILED, "No e-mail address or phone number");
        }
        XmlReply reply = otpTo(user).put("nstep[1]", known != null ? "getotp" : "getdn");
        if (org == null) {
            return reply;
        }
        String prefix = "orgdetails[1].";
        return reply.put(prefix + "organization_id[1]", org.orgId)
                .put(prefix + "orgid[1]", org.orgId)
                .put(prefix + "sms_only[1]", org.smsOnly)
                .put(prefix + "e911_support_enable[1]", org.e911Support)
                .put(prefix + "gdpr_compliant[1]", org.gdprCompliant)
                .put(prefix + "internal_myid_provision[1]", true)
                .put(prefix + "myid_auth_req_reg[1]", false)
                .put(prefix + "call_forwarding_required_while_onboard[1]", false)
                .put("getpwd[1].adk_address[1]", serverAddress())
                .put("getpwd[1].sip_address[1]", getHost())
                .put("getpwd[1].stun_address[1]", getHost())
                .put("getpwd[1].imap_address[1]", getHost())
                .put("first_name[1]", org.name);
    }

    private XmlReply otpTo(String target) {
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(target, otp);
        return XmlReply.ok().put("masked_otp[1]", "******");
    }

    private String otpUser(Map<String, String> p) {
        String otp = p.get("otp");
        if (otp == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : otps.entrySet()) {
            if (entry.getValue().equals(otp)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private XmlReply verifyPin(Map<String, String> p) {
        return otpUser(p) == null ? XmlReply.error(RET_AUTH, "Invalid code") : XmlReply.ok();
    }

    private XmlReply slsNumbers(Map<String, String> p) {
        Org org = orgFor(p);
        if (org == null) {
            return XmlReply.error(RET_NOT_FOUND, "Unknown organization");
        }
        if (otpUser(p) == null && device(p) == null) {
            return denied();
        }
        XmlReply reply = XmlReply.ok();
        int i = 1;
        for (String number : org.freeNumbers) {
            reply.put("sl_number[" + (i++) + "]", number);
        }
        reply.put("packages[1].name[1]", "Free");
        return reply;
    }

    /**
     * Creates the identity from the organization's free numbers; the first one also creates the
     * device (SIP user name and password) that later requests sign in with.
     */
    private XmlReply createIdentity(Map<String, String> p) {
        Device device = device(p);
        String otpUser = otpUser(p);
        if (device == null && otpUser == null) {
            return denied();
        }
        if (device == null && substituted.containsKey(otpUser)) {
            device = substituted.remove(otpUser); // the device that substitutedevice made with this code
            otps.remove(otpUser);
        }
        Org org = orgFor(p);
        if (org == null && device != null) {
            org = orgById(device.orgId);
        }
        if (org == null) {
            return XmlReply.error(RET_NOT_FOUND, "Unknown organization");
        }
        String number = digits(p.get("identity"));
        if (number.isEmpty()) {
            number = org.freeNumbers.isEmpty() ? "" : org.freeNumbers.peekFirst();
        }
        if (!org.freeNumbers.remove(number)) {
            return XmlReply.error(RET_NO_NUMBER, "Number is not available");
        }
        if (device == null) {
            device = new Device();
            device.number = "7" + number;
            device.password = newSecret();
            device.token = newSecret();
            device.orgId = org.orgId;
            device.email = otpUser;
            devices.put(device.number, device);
            otps.remove(otpUser);
        }
        fileUnderDeviceNumber(device, p);
        device.deviceType = p.get("device_type");
        device.smsCapable = "true".equals(p.get("sms_capable"));
        Line line = new Line();
        line.number = number;
        line.name = "ID " + number.substring(Math.max(0, number.length() - 4));
        line.orgId = org.orgId;
        line.owner = device;
        line.settings.put("sls_enable", "true");
        line.settings.put("data_channel", "data-channel".equals(p.get("data_channel")) ? "1" : "0");
        line.relationStart = org.nextRelationNumber;
        line.relationEnd = org.nextRelationNumber + 99;
        org.nextRelationNumber += 100;
        lines.put(number, line);
        device.lines.add(number);
        XmlReply reply = XmlReply.ok();
        putDevice(reply, device);
        putLine(reply, 1, line);
        return reply;
    }

    private void putDevice(XmlReply reply, Device device) {
        reply.put("device_data[1].sip_username[1]", device.number)
                .put("device_data[1].sip_password[1]", device.password)
                .put("device_data[1].sip_reg_interval[1]", 3600)
                .put("device_data[1].myid_token[1]", device.token)
                .put("device_data[1].sip_address[1]", getHost())
                .put("device_data[1].stun_address[1]", getHost())
                .put("device_data[1].adk_address[1]", serverAddress())
                .put("device_data[1].auth_address[1]", serverAddress())
                .put("device_data[1].imap_address[1]", getHost())
                .put("device_data[1].sms_capable[1]", device.smsCapable)
                .put("device_data[1].device_type[1]", device.deviceType == null ? "android" : device.deviceType)
                .put("device_data[1].capabilities[1].wifi-only[1]", false)
                .put("device_data[1].capabilities[1].diagnostics[1]", true)
                .put("device_data[1].capabilities[1].pending-events[1]", false)
                .put("device_data[1].capabilities[1].minimum_client_version[1]", "")
                .put("device_data[1].capabilities[1].allowed_application_names[1]", "")
                .put("number_of_ids_allowed[1]", 5)
                .put("max_mms_size[1]", 5) // MB
                .put("current_time[1]", System.currentTimeMillis() / 1000);
    }

    private void putLine(XmlReply reply, int i, Line line) {
        String prefix = "sls_num_data[" + i + "].";
        reply.put(prefix + "sls_number[1]", line.number)
                .put(prefix + "name[1]", line.name)
                .put(prefix + "orgid[1]", line.orgId)
                .put(prefix + "sls_enable[1]", !"1".equals(line.settings.get("dnd")))
                .put(prefix + "sls_sms_enabled[1]", true)
                .put(prefix + "forwarding_number[1]", line.settings.getOrDefault("forwarding_number", ""))
                .put(prefix + "voicemail_allowed[1]", true)
                .put(prefix + "vvm_enabled[1]", true)
                .put(prefix + "vvm_allow_custom_greeting_recording[1]", true)
                .put(prefix + "vvm_allow_spoken_name_recording[1]", true)
                .put(prefix + "contacts_allow_use_native[1]", true)
                .put(prefix + "contacts_allow_import_native[1]", true)
                .put(prefix + "contacts_allow_exchange[1]", true)
                .put(prefix + "allow_cli_restriction[1]", true)
                .put(prefix + "e911_support_enable[1]", true)
                .put(prefix + "allow_call_forwarding[1]", true)
                .put(prefix + "allow_time_of_day_scheduling[1]", true)
                .put(prefix + "allow_blacklist[1]", true)
                .put(prefix + "allow_broadcast_calling[1]", true)
                .put(prefix + "allow_call_transfer[1]", true)
                .put(prefix + "allow_line_name_change[1]", true)
                .put(prefix + "inbound_calls_allow_data[1]", true)
                .put(prefix + "outbound_calls_allow_data[1]", true)
                .put(prefix + "default_inbound_calling[1]", "data")
                .put(prefix + "default_outbound_calling[1]", "data")
                .put(prefix + "suspended[1]", false)
                .put(prefix + "enable_picture_message[1]", true)
                .put(prefix + "enable_group_message[1]", true);
    }

    private XmlReply identities(Map<String, String> p) {
        Device device = device(p);
        String otpUser = device == null ? otpUser(p) : null;
        if (otpUser != null) {
            // Signing in again on a new install with the e-mailed code.
            for (Device known : devices.values()) {
                if (otpUser.equals(known.email)) {
                    device = known;
                    otps.remove(otpUser);
                }
            }
        }
        if (device == null) {
            return denied();
        }
        XmlReply reply = XmlReply.ok();
        putDevice(reply, device);
        int i = 1;
        for (String number : device.lines) {
            putLine(reply, i++, lines.get(number));
        }
        return reply;
    }

    /**
     * The number goes back to the organization's free numbers, with its settings, block list,
     * relationships and threads.
     */
    private XmlReply deleteIdentity(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        lines.remove(line.number);
        device.lines.remove(line.number);
        relations.removeIf(r -> r.line.equals(line.number));
        threads.values().removeIf(t -> t.line.equals(line.number));
        Org org = orgById(line.orgId);
        if (org != null) {
            org.freeNumbers.addLast(line.number);
        }
        return XmlReply.ok();
    }

    private XmlReply password(Map<String, String> p) {
        Org org = orgFor(p);
        Device found = null;
        for (Device device : devices.values()) {
            if (device.email != null && device.email.equals(p.get("email_id"))) {
                found = device;
            }
        }
        if (found == null && !digits(p.get("device_number")).isEmpty() && !p.containsKey("cltoken")) {
            otpTo(digits(p.get("device_number"))); // a new device: the PIN goes to the device number by SMS
        } else if (found == null || (p.containsKey("cltoken") && !found.token.equals(p.get("cltoken")))) {
            return denied();
        }
        return XmlReply.ok()
                .put("adk_address[1]", serverAddress())
                .put("sip_address[1]", getHost())
                .put("stun_address[1]", getHost())
                .put("imap_address[1]", getHost())
                .put("secure_enabled[1]", false)
                .put("auth_required[1]", false)
                .put("e911_support_enable[1]", org == null || org.e911Support)
                .put("number_of_ids_allowed[1]", 5)
                .put("pl_wifi_only[1]", false)
                .put("minimum_client_version[1]", "")
                .put("allowed_application_names[1]", "");
    }

    private XmlReply updateDevice(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        if (p.containsKey("sms_capable")) {
            device.smsCapable = "true".equals(p.get("sms_capable"));
        }
        if ("true".equals(p.get("reset_password"))) {
            device.password = newSecret();
        }
        return XmlReply.ok()
                .put("device_data[1].sip_username[1]", device.number)
                .put("device_data[1].sip_password[1]", device.password);
    }

    private XmlReply subscribe(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        return XmlReply.ok().put("myid_token[1]", device.token);
    }

    private XmlReply addresses(Map<String, String> p) {
        return device(p) == null ? denied() : XmlReply.ok()
                .put("adk_address[1]", serverAddress())
                .put("sip_address[1]", getHost())
                .put("stun_address[1]", getHost());
    }

    /**
     * Moves the account to this phone: signed in with the device's SIP password, or with the code
     * sent to the user (the new device gets its SIP account then; the code stays valid until
     * createidentity adds the first line to that device).
     */
    private XmlReply substituteDevice(Map<String, String> p) {
        Device device = device(p);
        String otpUser = device == null ? otpUser(p) : null;
        if (otpUser != null) {
            for (Device known : devices.values()) {
                if (otpUser.equals(known.email) || otpUser.equals(known.number)) {
                    device = known;
                }
            }
            if (device == null) {
                device = new Device();
                device.number = "7" + otpUser;
                device.token = newSecret();
                devices.put(device.number, device);
            }
            substituted.put(otpUser, device); // the code stays valid for the set-up's free numbers and first line
        }
        if (device == null) {
            return denied();
        }
        fileUnderDeviceNumber(device, p);
        device.password = newSecret();
        XmlReply reply = XmlReply.ok();
        putDevice(reply, device);
        return reply;
    }

    // ---- identity settings ----

    private XmlReply setLineValue(Map<String, String> p, String key, String value) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        if (value == null) {
            return XmlReply.error(RET_FAILED, "Missing value");
        }
        line.settings.put(key, value);
        return XmlReply.ok();
    }

    private XmlReply getLineValue(Map<String, String> p, String key, String replyKey) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        return XmlReply.ok().put(replyKey, line.settings.getOrDefault(key, ""));
    }

    private XmlReply setSchedule(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        line.schedules.clear();
        line.schedules.add(new String[]{p.get("date"), p.getOrDefault("description", ""), p.getOrDefault("day", ""),
                p.getOrDefault("time", ""), p.getOrDefault("tzoneinfo", "")});
        return XmlReply.ok();
    }

    private XmlReply getSchedule(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        if (line.schedules.isEmpty()) {
            return XmlReply.error(RET_NOT_FOUND, "No schedule");
        }
        String[] schedule = line.schedules.get(0);
        // The app sends its weekly ranges as "date" and reads them back as "time".
        return XmlReply.ok().put("date[1]", schedule[0]).put("description[1]", schedule[1])
                .put("day[1]", schedule[2]).put("time[1]", schedule[3].isEmpty() ? schedule[0] : schedule[3])
                .put("tzoneinfo[1]", schedule[4]);
    }

    private XmlReply setBlockList(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        String type = p.getOrDefault("type", "block");
        for (String number : p.getOrDefault("value", "").split("[,|]")) {
            if (digits(number).isEmpty()) {
                continue;
            }
            if (type.equalsIgnoreCase("unblock") || type.equalsIgnoreCase("remove") || type.equalsIgnoreCase("delete")) {
                line.blocked.remove(digits(number));
            } else {
                line.blocked.add(digits(number));
            }
        }
        return XmlReply.ok();
    }

    private XmlReply getBlockList(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        return XmlReply.ok().put("black_lists[1]", String.join(",", line.blocked));
    }

    private XmlReply extensions(String name, Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        switch (name) {
            case "addnativeuserdevice": {
                String number = digits(p.get("add_device_number"));
                if (number.isEmpty() || line.extensions.contains(number)) {
                    return XmlReply.error(RET_FAILED, "Number missing or already added");
                }
                line.extensions.add(number);
                return XmlReply.ok();
            }
            case "delnativeuserdevice": {
                String number = digits(p.get("remove_device_number"));
                if (!line.extensions.remove(number)) {
                    return XmlReply.error(RET_NOT_FOUND, "Number not found");
                }
                return XmlReply.ok().put("remove_device_number[1]", number);
            }
            case "sortnativeuserdevices": {
                List<String> order = new ArrayList<>();
                for (String number : p.getOrDefault("devices", p.getOrDefault("order", "")).split(",")) {
                    if (line.extensions.contains(digits(number)) && !order.contains(digits(number))) {
                        order.add(digits(number));
                    }
                }
                for (String number : line.extensions) {
                    if (!order.contains(number)) {
                        order.add(number);
                    }
                }
                line.extensions.clear();
                line.extensions.addAll(order);
                return XmlReply.ok();
            }
            default:
                return XmlReply.ok().put("devices[1]", String.join(",", line.extensions));
        }
    }

    // ---- relationships ----

    private XmlReply relationRange(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        long used = relations.stream().filter(r -> r.line.equals(line.number)).count();
        return XmlReply.ok()
                .put("relationship_start[1]", line.relationStart)
                .put("relationship_end[1]", line.relationEnd)
                .put("reserved_count[1]", used)
                .put("full_indicator[1]", used > line.relationEnd - line.relationStart ? 1 : 0);
    }

    /**
     * The relationship number for a guest of the identity, handed out from the identity's range
     * the first time.
     */
    private XmlReply relation(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null) {
            return noLine();
        }
        String guest = digits(p.get("guest"));
        if (guest.isEmpty()) {
            return XmlReply.error(RET_FAILED, "Missing guest number");
        }
        for (Relation relation : relations) {
            if (relation.line.equals(line.number) && relation.guest.equals(guest)) {
                return XmlReply.ok().put("sls_relationship[1]", relation.number).put("guest[1]", guest);
            }
        }
        for (long n = line.relationStart; n <= line.relationEnd; n++) {
            String candidate = String.valueOf(n);
            boolean taken = relations.stream().anyMatch(r -> r.number.equals(candidate));
            if (!taken) {
                Relation relation = new Relation();
                relation.line = line.number;
                relation.guest = guest;
                relation.number = candidate;
                relation.device = device.number;
                relations.add(relation);
                return XmlReply.ok().put("sls_relationship[1]", relation.number).put("guest[1]", guest);
            }
        }
        return XmlReply.error(RET_FAILED, "Relationship range is full");
    }

    private XmlReply guest(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        String number = digits(p.containsKey("relation_num") ? p.get("relation_num") : p.get("relationship"));
        for (Relation relation : relations) {
            if (relation.number.equals(number)) {
                return XmlReply.ok().put("guest[1]", relation.guest).put("identity[1]", relation.line);
            }
        }
        return XmlReply.error(RET_NOT_FOUND, "Unknown relationship number");
    }

    private XmlReply relationList(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        XmlReply reply = XmlReply.ok();
        int i = 1;
        long low = Long.MAX_VALUE;
        long high = 0;
        for (Relation relation : relations) {
            if (!device.lines.contains(relation.line)) {
                continue;
            }
            reply.put("relationship[" + i + "].number[1]", relation.guest)
                    .put("relationship[" + i + "].identity[1]", relation.line)
                    .put("relationship[" + i + "].device[1]", relation.device)
                    .put("relationship[" + i + "].relation[1]", relation.number);
            i++;
            low = Math.min(low, Long.parseLong(relation.number));
            high = Math.max(high, Long.parseLong(relation.number));
        }
        if (i > 1) {
            reply.put("low_water_mark[1]", low).put("high_water_mark[1]", high);
        }
        return reply;
    }

    private XmlReply pruneRelations(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        String line = digits(p.containsKey("identity") ? p.get("identity") : p.get("identity_number"));
        String guest = digits(p.containsKey("guest") ? p.get("guest") : p.get("guest_num"));
        String number = digits(p.get("relation_num"));
        relations.removeIf(r -> device.lines.contains(r.line)
                && (line.isEmpty() || r.line.equals(line))
                && (guest.isEmpty() || r.guest.equals(guest))
                && (number.isEmpty() || r.number.equals(number)));
        return XmlReply.ok();
    }

    // ---- E911 ----

    private static RawReply e911Body(int returnCode, String inner) {
        return new RawReply("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><root><return>"
                + returnCode + "</return><desc><prov:Response>" + inner + "</prov:Response></desc></root>");
    }

    /**
     * E911 replies carry the provisioning answer inside desc, as one XML document (the app parses
     * desc on its own). An address is valid when it names a house number, road, city and postal code.
     */
    private Object e911Subscriber(String name, Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return e911Body(RET_AUTH, "<prov:Message>Invalid device number or password</prov:Message>");
        }
        String userId = digits(p.get("userid"));
        String userInfo = p.getOrDefault("user_info", "");
        switch (name) {
            case "verify_address":
            case "add_subscriber": {
                boolean valid = hasTag(userInfo, "HNO") && hasTag(userInfo, "RD") && hasTag(userInfo, "A3", "PCN") && hasTag(userInfo, "PC");
                if (!valid) {
                    return e911Body(RET_OK, "<prov:VDBinvalid/><prov:Message>Address could not be validated</prov:Message>");
                }
                if (name.equals("add_subscriber")) {
                    e911Subscribers.put(userId, userInfo);
                }
                return e911Body(RET_OK, "<prov:VDBvalid/><prov:SubscriberID>" + userId + "</prov:SubscriberID>" + userInfo);
            }
            case "lookup_subscriber": {
                String stored = e911Subscribers.get(userId);
                if (stored == null) {
                    return e911Body(RET_NOT_FOUND, "<prov:Message>Subscriber not found</prov:Message>");
                }
                return e911Body(RET_OK, "<prov:SubscriberID>" + userId + "</prov:SubscriberID>" + stored);
            }
            default:
                if (e911Subscribers.remove(userId) == null) {
                    return e911Body(RET_NOT_FOUND, "<prov:Message>Subscriber not found</prov:Message>");
                }
                return e911Body(RET_OK, "<prov:Message>Subscriber deleted</prov:Message>");
        }
    }

    private static boolean hasTag(String xml, String... names) {
        for (String tag : names) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(\\w+:)?" + tag + ">\\s*([^<]+)</").matcher(xml);
            if (m.find() && !m.group(2).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private XmlReply e911Status(String name, Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        switch (name) {
            case "set_e911_status":
                if (p.get("e911_status") == null) {
                    return XmlReply.error(RET_FAILED, "Missing status");
                }
                device.e911Status = p.get("e911_status");
                device.e911StatusUpdatedAt = p.getOrDefault("e911_status_updated_at", String.valueOf(System.currentTimeMillis() / 1000));
                return XmlReply.ok().put("e911_status[1]", device.e911Status).put("e911_status_updated_at[1]", device.e911StatusUpdatedAt);
            case "get_e911_status":
                return XmlReply.ok().put("e911_status[1]", device.e911Status).put("e911_status_updated_at[1]", device.e911StatusUpdatedAt);
            default:
                return XmlReply.ok().put("e911_last_called[1]", device.e911LastCalled)
                        .put("current_time[1]", System.currentTimeMillis() / 1000);
        }
    }

    // ---- messaging (JSON bodies) ----

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String jsonMessage(Message m) {
        return "{\"id\":" + json(m.id) + ",\"ts\":" + json(String.valueOf(m.ts)) + ",\"from\":" + json(m.from)
                + ",\"body\":" + json(m.body) + ",\"seq\":" + m.seq + ",\"stype\":0}";
    }

    private static String jsonThread(MessageThread t, int lastMessages) {
        StringBuilder parties = new StringBuilder("[");
        for (String party : t.parties) {
            parties.append(parties.length() > 1 ? "," : "").append(json(party));
        }
        parties.append(']');
        long last = t.messages.isEmpty() ? t.created : t.messages.get(t.messages.size() - 1).ts;
        StringBuilder messages = new StringBuilder("[");
        for (int i = Math.max(0, t.messages.size() - lastMessages); i < t.messages.size(); i++) {
            messages.append(messages.length() > 1 ? "," : "").append(jsonMessage(t.messages.get(i)));
        }
        messages.append(']');
        return "{\"id\":" + json(t.id) + ",\"parties\":" + parties + ",\"parties_list\":" + json(String.join(",", t.parties))
                + ",\"seq\":" + json(String.valueOf(t.messages.size())) + ",\"t_created\":" + json(String.valueOf(t.created))
                + ",\"t_joined\":" + json(String.valueOf(t.created)) + ",\"t_last_msg\":" + json(String.valueOf(last))
                + ",\"t_read\":" + json(String.valueOf(t.readTime)) + ",\"messages\":" + messages + "}";
    }

    private static RawReply jsonReply(String body) {
        return new RawReply("application/json; charset=utf-8", body);
    }

    private static RawReply jsonError(int code, String message) {
        return jsonReply("{\"return\":" + code + ",\"desc\":" + json(message) + ",\"error\":{\"error_code\":" + code
                + ",\"error_message\":" + json(message) + "}}");
    }

    private Object threadList(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return jsonError(RET_AUTH, "Invalid device number or password");
        }
        Line line = line(device, p);
        int last = 10;
        try {
            last = Integer.parseInt(p.getOrDefault("lastmsg", "10"));
        } catch (NumberFormatException e) {
            // keeps 10
        }
        StringBuilder list = new StringBuilder("[");
        for (MessageThread t : threads.values()) {
            if ((line != null && t.line.equals(line.number)) || (line == null && device.lines.contains(t.line))) {
                if (!"false".equals(p.get("dumpempty")) || !t.messages.isEmpty()) {
                    list.append(list.length() > 1 ? "," : "").append(jsonThread(t, last));
                }
            }
        }
        return jsonReply("{\"return\":0,\"desc\":\"Success\",\"threads\":" + list + "]}");
    }

    private Object messageList(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return jsonError(RET_AUTH, "Invalid device number or password");
        }
        MessageThread t = threads.get(p.get("thread"));
        if (t == null || !device.lines.contains(t.line)) {
            return jsonError(RET_NOT_FOUND, "Unknown thread");
        }
        int fromSeq = 0;
        try {
            fromSeq = Integer.parseInt(p.getOrDefault("from_seq", "0"));
        } catch (NumberFormatException e) {
            // all messages
        }
        StringBuilder list = new StringBuilder("[");
        for (Message m : t.messages) {
            if (m.seq > fromSeq) {
                list.append(list.length() > 1 ? "," : "").append(jsonMessage(m));
            }
        }
        return jsonReply("{\"return\":0,\"desc\":\"Success\",\"thread\":" + jsonThread(t, 0) + ",\"messages\":" + list + "]}");
    }

    /**
     * Marks the message (and those before it in its thread) read.
     */
    private XmlReply readStatus(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        String messageId = p.get("message");
        for (MessageThread t : threads.values()) {
            if (!device.lines.contains(t.line)) {
                continue;
            }
            for (Message m : t.messages) {
                if (m.id.equals(messageId)) {
                    long now = System.currentTimeMillis();
                    for (Message earlier : t.messages) {
                        if (earlier.seq <= m.seq) {
                            earlier.read = true;
                        }
                    }
                    t.readTime = now;
                    return XmlReply.ok().put("uuid[1]", m.id).put("cp[1]", p.getOrDefault("cp", ""))
                            .put("read_seq[1]", m.seq).put("t_read[1]", now);
                }
            }
        }
        return XmlReply.error(RET_NOT_FOUND, "Unknown message");
    }

    private Object createThread(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return jsonError(RET_AUTH, "Invalid device number or password");
        }
        Line line = line(device, p);
        if (line == null) {
            return jsonError(RET_NOT_FOUND, "Unknown identity");
        }
        String party = digits(p.containsKey("to") ? p.get("to") : p.get("cp"));
        if (party.isEmpty()) {
            return jsonError(RET_FAILED, "Missing party");
        }
        MessageThread t = threadFor(line.number, party);
        return jsonReply("{\"return\":0,\"desc\":\"Success\",\"thread\":" + jsonThread(t, 0) + "}");
    }

    private XmlReply uploadImage(Map<String, String> p) {
        if (device(p) == null) {
            return denied();
        }
        String id = "img" + (counter++);
        images.put(id, p.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1));
        return XmlReply.ok().put("id[1]", id).put("size[1]", images.get(id).length);
    }

    private XmlReply downloadImage(Map<String, String> p) {
        if (device(p) == null) {
            return denied();
        }
        String id = p.get("mms_id");
        byte[] image = images.get(id);
        if (image == null) {
            return XmlReply.error(RET_NOT_FOUND, "Unknown image");
        }
        return XmlReply.ok().put("multimedia_id[1]", id)
                .put("data[1]", java.util.Base64.getEncoder().encodeToString(image));
    }

    /**
     * This cycle's usage of the identity, or of the device when none is named: the data it was
     * served and the messages of its threads (no call goes through this server). No limits.
     */
    private XmlReply cycleUsage(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        Line line = line(device, p);
        if (line == null && !digits(p.get("identity")).isEmpty()) {
            return noLine();
        }
        long messages = 0;
        for (MessageThread t : threads.values()) {
            if (line != null ? t.line.equals(line.number) : device.lines.contains(t.line)) {
                messages += t.messages.size();
            }
        }
        return XmlReply.ok().put("voice-minutes[1]", 0).put("messages[1]", messages)
                .put("data[1]", line != null ? line.bytesServed : device.bytesServed);
    }

    // ---- VVM and calls ----

    private XmlReply registerVvm(Map<String, String> p) {
        Device device = device(p);
        if (device == null) {
            return denied();
        }
        String cmd = p.getOrDefault("cmd", "register");
        device.vvmRegistered = !cmd.toLowerCase().startsWith("unreg") && !cmd.toLowerCase().startsWith("dereg");
        return XmlReply.ok().put("port[1]", device.vvmRegistered ? 143 : 0);
    }

    /**
     * The call server's hang-up of the transferring leg, as the phone's SIP stack (the pjsua2
     * stand-in, whose running endpoint and calls are read here) hears it: its established call
     * ends, the one with active audio where others are held (that stand-in keeps no remote party
     * to pick it by).
     */
    @SuppressWarnings("unchecked")
    private static void endTransferringCall() {
        try {
            java.lang.reflect.Field current = Endpoint.class.getDeclaredField("current");
            java.lang.reflect.Field calls = Endpoint.class.getDeclaredField("calls");
            current.setAccessible(true);
            calls.setAccessible(true);
            Endpoint endpoint = (Endpoint) current.get(null);
            if (endpoint == null) {
                return;
            }
            List<Call> established = new ArrayList<>();
            synchronized (endpoint) {
                for (Call call : ((Map<Integer, Call>) calls.get(endpoint)).values()) {
                    if (call.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                        established.add(call);
                    }
                }
            }
            for (Call call : established) {
                CallMediaInfoVector media = call.getInfo().getMedia();
                if (established.size() == 1
                        || (media.size() > 0 && media.get(0).getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)) {
                    call.peerHangup();
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            // no SIP stack to reach
        }
    }

    private boolean knownParty(String number) {
        String n = digits(number);
        return !n.isEmpty() && (lines.containsKey(n) || devices.containsKey(n));
    }

    /**
     * Transfers go through the call server (AMI): a transfer gets a channel, a soft one rings
     * and is answered until it is confirmed or aborted, a blind one completes at once; a blind one,
     * or a soft one once confirmed, ends the transferring call (a transfer to the transferring line's
     * own number is refused: the call is on that line); its status is read back by the number it
     * was transferred to, in the
     * channel states the app reads ("Ringing", "Up", "Down"): the target answers once its ringing
     * has been read.
     */
    private XmlReply callService(String name, Map<String, String> p) {
        switch (name) {
            case "transfer_call_status": {
                String to = digits(p.get("transfer_to"));
                Transfer found = null;
                for (Transfer transfer : transfers.values()) {
                    if (transfer.transferTo.equals(to)) {
                        found = transfer;
                    }
                }
                if (found == null) {
                    return XmlReply.error(RET_NOT_FOUND, "No transfer to this number");
                }
                String status = found.status;
                if (!found.done && status.equals(RINGING)) {
                    found.status = UP;
                }
                return XmlReply.ok().put("status[1]", status);
            }
            case "createcall":
            case "pushtest": {
                Device device = device(p);
                if (device == null) {
                    return denied();
                }
                if (name.equals("pushtest")) {
                    Map<String, String> push = new LinkedHashMap<>();
                    push.put("device_number", device.number);
                    push.put("message", "PUSHTEST");
                    push.put("type", "PUSHTEST");
                    pushes.add(push);
                }
                return XmlReply.ok().put("value[1]", name.equals("pushtest"));
            }
            case "bridge":
                if (device(p) == null) {
                    return denied();
                }
                return knownParty(p.get("peer")) || !digits(p.get("peer")).isEmpty()
                        ? XmlReply.ok() : XmlReply.error(RET_FAILED, "Missing peer");
            default: {
                String action = p.getOrDefault("call_action", "");
                if (action.isEmpty()) {
                    if (!knownParty(p.get("transferer")) || digits(p.get("transfer_to")).isEmpty()) {
                        return XmlReply.error(RET_NOT_FOUND, "Transfer failed: no such call to transfer");
                    }
                    if (digits(p.get("transfer_to")).equals(digits(p.get("transferer")))) {
                        return XmlReply.error(RET_FAILED, "Transfer failed: the call is on this line");
                    }
                    Transfer transfer = new Transfer();
                    transfer.channel = "SIP/" + digits(p.get("transferer")) + "-" + (counter++);
                    transfer.transferer = digits(p.get("transferer"));
                    transfer.transferTo = digits(p.get("transfer_to"));
                    transfer.done = "1".equals(p.get("blind"));
                    transfer.status = transfer.done ? UP : RINGING;
                    transfers.put(transfer.channel, transfer);
                    if (transfer.done) {
                        endTransferringCall();
                    }
                    return XmlReply.ok().put("ami_host[1]", getHost()).put("channel[1]", transfer.channel);
                }
                Transfer transfer = transfers.get(p.get("channel"));
                if (transfer == null || !transfer.transferer.equals(digits(p.get("transferer")))) {
                    return XmlReply.error(RET_NOT_FOUND, "No such transfer").put("status[1]", "failed");
                }
                if (transfer.done && !action.equals("swap") && !action.equals("merge")) {
                    return XmlReply.error(RET_FAILED, "Transfer already ended").put("status[1]", transfer.status);
                }
                if (action.equals("abort")) {
                    transfer.status = DOWN;
                    transfer.done = true;
                } else if (action.equals("confirm") || action.equals("transfer")) {
                    transfer.status = UP;
                    transfer.done = true;
                    endTransferringCall();
                }
                return XmlReply.ok().put("status[1]", transfer.status);
            }
        }
    }
}
