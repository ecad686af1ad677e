/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. The library keeps its state (created, initialised, running), its transports,
 * accounts and calls, and plays a registrar and a peer on loopback: each callback the app overrides is called on
 * the main thread, in the order those would cause it. There is no network traffic and no sound. */
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Endpoint {
    static final int STATE_NULL = 0, STATE_CREATED = 1, STATE_INIT = 2, STATE_RUNNING = 4;

    private static Endpoint current;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private int state = STATE_NULL;
    private final AudDevManager audDevManager = new AudDevManager();
    private final Map<Integer, TransportConfig> transports = new LinkedHashMap<>();
    private int nextTransportId;
    final Map<Integer, Call> calls = new LinkedHashMap<>();
    private int nextCallId;

    public Endpoint() {
        current = this;
    }

    static Endpoint running() {
        Endpoint ep = current;
        if (ep == null || ep.state != STATE_RUNNING) throw new IllegalStateException("pjsua is not running");
        return ep;
    }

    static void post(Runnable r) {
        MAIN.post(r);
    }

    synchronized int newCallId() {
        return nextCallId++;
    }

    public void libCreate() {
        if (state != STATE_NULL) throw new IllegalStateException("pjsua already created");
        state = STATE_CREATED;
    }

    public void libInit(EpConfig config) {
        if (state != STATE_CREATED) throw new IllegalStateException("pjsua not created");
        state = STATE_INIT;
    }

    public void libStart() {
        if (state != STATE_INIT) throw new IllegalStateException("pjsua not initialised");
        state = STATE_RUNNING;
    }

    public int libGetState() {
        return state;
    }

    public void libDestroy() {
        hangupAllCalls();
        transports.clear();
        state = STATE_NULL;
        if (current == this) current = null;
    }

    /** Native memory in the real library; nothing to free here. */
    public void delete() {}

    public synchronized int transportCreate(int type, TransportConfig config) {
        if (state < STATE_INIT) throw new IllegalStateException("pjsua not initialised");
        int id = nextTransportId++;
        transports.put(id, config);
        return id;
    }

    public synchronized IntVector transportEnum() {
        IntVector ids = new IntVector();
        for (Integer id : transports.keySet()) ids.add(id);
        return ids;
    }

    public synchronized void transportClose(int id) {
        if (transports.remove(id) == null) throw new IllegalArgumentException("no transport " + id);
    }

    /** The handle names no transport of this stand-in: nothing to shut down. */
    public void transportShutdown(SWIGTYPE_p_void transport) {}

    public void hangupAllCalls() {
        List<Call> all;
        synchronized (this) { all = new ArrayList<>(calls.values()); }
        for (Call call : all) call.end(0);
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void onTransportState(OnTransportStateParam prm) {}

    public void onNatCheckStunServersComplete(OnNatCheckStunServersCompleteParam prm) {}

    /** A response as the registrar or peer on loopback would send it. */
    static String response(int code, String reason, String method, String from, String to, String extraHeaders) {
        return "SIP/2.0 " + code + " " + reason + "\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5060;rport;branch=z9hG4bK" + Integer.toHexString(from.hashCode()) + "\r\n"
                + "From: <" + from + ">\r\n"
                + "To: <" + to + ">\r\n"
                + "Call-ID: " + Integer.toHexString((from + to + method).hashCode()) + "@127.0.0.1\r\n"
                + "CSeq: 1 " + method + "\r\n"
                + extraHeaders
                + "Content-Length: 0\r\n\r\n";
    }
}
