/*
 * Each test starts an AdkServer on a free loopback port with one organization and points a
 * WebRequest at it. Posts look their paths up by action name in UrlRegistry and return a Bundle.
 * Its keys flatten the reply's XML into indexed paths such as "device_data[1].sip_username[1]",
 * with "return[1]" as the outcome code. A server refusal keeps its own code. An HTTP error comes
 * back as the negated status, so 404 becomes "-404". A refused connection gives "-1" plus the
 * exception's simple class name.
 */
package com.sydera.webclientlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.sydera.adkserver.AdkServer;
import com.sydera.myids.util.ServiceEndpoints;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.branding.AppConfig;

/**
 * The provisioning requests as the app's WebRequest sends them (form posts to the paths that
 * ServiceEndpoints registers) against the server stand-in on loopback, and how their replies
 * and failures come back as Bundles.
 */
@org.robolectric.annotation.Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class WebRequestTest {

    private AdkServer server;
    private WebRequest request;
    /**
     * A shared registry; getUrl finds an action's path only after registerEndpoints has run in
     * setUp.
     */
    private final UrlRegistry urls = UrlRegistry.getInstance();

    @Before
    public void setUp() throws Exception {
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication(), null);
        // Fills UrlRegistry with the paths that every post(...) call resolves by action name.
        ServiceEndpoints.registerEndpoints();
        // Port 0 lets the server bind any free port; getPort() then reports the real one to
        // WebRequest.
        server = new AdkServer().start(0);
        // The org's id "42" matches the "orgid" that createIdentity and the terms request send.
        server.addOrganization("ACME", "42", "Acme", "+15550100001", "+15550100002");
        request = new WebRequest("http", server.getHost(), "ACME", server.getPort());
    }

    @After
    public void tearDown() {
        // Stops the server so each test starts a fresh one on a new port.
        server.stop();
    }

    /**
     * keyValues alternate key and value, so post("A", "k", "v") sends k=v; an odd count throws
     * ArrayIndexOutOfBoundsException on keyValues[i + 1].
     */
    private Bundle post(String action, String... keyValues) {
        Bundle params = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.putString(keyValues[i], keyValues[i + 1]);
        }
        return request.postXml(urls.getUrl(action), urls.buildQuery(params), false);
    }

    /** Onboards with the e-mailed code and returns the device's credentials. */
    private String[] createIdentity(String number) {
        // Verification runs first so that getOtpFor has a code for this address.
        post("VERIFY_INFO", "email_id", "user@acme.example");
        Bundle created = post("CREATE_IDENTITY", "identity", number, "otp", server.getOtpFor("user@acme.example"),
                "orgid", "42", "device_type", "android");
        // "0" is the success code; the credentials come from the first device_data element.
        assertEquals("0", created.getString("return[1]"));
        return new String[]{created.getString("device_data[1].sip_username[1]"),
                created.getString("device_data[1].sip_password[1]")};
    }

    @Test
    public void createdIdentityIsListedWithItsNestedFieldsUntilDeleted() {
        String[] device = createIdentity("+15550100002");
        assertNotNull(device[0]);

        Bundle list = post("GET_IDENTITIES", "device_number", device[0], "sip_password", device[1]);
        assertEquals("0", list.getString("return[1]"));
        // The number is stored and listed without its leading '+'.
        assertEquals("15550100002", list.getString("sls_num_data[1].sls_number[1]"));
        assertEquals("42", list.getString("sls_num_data[1].orgid[1]"));
        assertEquals("3600", list.getString("device_data[1].sip_reg_interval[1]"));
        // No second sls_num_data element exists, so exactly one identity is listed.
        assertNull(list.getString("sls_num_data[2].sls_number[1]"));

        Bundle deleted = post("DELETE_IDENTITY", "device_number", device[0], "sip_password", device[1],
                "identity", "15550100002");
        assertEquals("0", deleted.getString("return[1]"));
        Bundle after = post("GET_IDENTITIES", "device_number", device[0], "sip_password", device[1]);
        // After deletion the key is absent altogether, not merely empty.
        assertFalse(after.containsKey("sls_num_data[1].sls_number[1]"));
    }

    @Test
    public void settingStoredByOneRequestIsReadByTheNext() {
        String[] device = createIdentity("+15550100001");
        post("SET_FORWARDING_NUMBER", "device_number", device[0], "sip_password", device[1],
                "identity", "15550100001", "number", "15550199999");
        Bundle forward = post("GET_FORWARDING_NUMBER", "device_number", device[0], "sip_password", device[1],
                "identity", "15550100001");
        assertEquals("15550199999", forward.getString("number[1]"));
    }

    @Test
    public void serverRefusalComesBackAsItsReturnCodeAndDescription() {
        // An unknown device with a wrong password gets the server's "-2" and a description. No
        // exception key is set, which tells a refusal apart from a transport failure.
        Bundle denied = post("GET_IDENTITIES", "device_number", "700", "sip_password", "wrong");
        assertEquals("-2", denied.getString("return[1]"));
        assertNotNull(denied.getString("desc[1]"));
        assertNull(denied.getString("exception[1]"));

        String[] device = createIdentity("+15550100001");
        Bundle plan = post("CHANGE_SUBSCRIPTION_PLAN", "device_number", device[0], "sip_password", device[1]);
        // Only checks that the request was not successful; the exact code is left open.
        assertFalse("0".equals(plan.getString("return[1]")));
    }

    @Test
    public void missingPathGivesTheNegatedHttpStatus() {
        // This path is not registered on the server, so its HTTP 404 comes back as "-404".
        Bundle result = request.postXml("/adk/services/messaging/nosuchservice", "a=1", false);
        assertEquals("-404", result.getString("return[1]"));
        assertNotNull(result.getString("desc[1]"));
    }

    @Test
    public void nonXmlReplyIsReturnedAsBody() {
        Bundle terms = request.postXml(urls.getUrl("GET_TERMS_AND_CONDITIONS"), "orgid=42", false);
        assertEquals("0", terms.getString("return[1]"));
        // A reply that is not XML is kept whole under "body", with return "0".
        assertTrue(terms.getString("body").contains("Acme"));
    }

    @Test
    public void e911ReplyKeepsTheRawResponseInDesc() {
        String[] device = createIdentity("+15550100001");
        String userInfo = "<AddSubscrRqst><Location><civicAddress><A1>CA</A1><RD>Main St</RD><HNO>1</HNO>"
                + "<PC>94000</PC><PCN>Town</PCN></civicAddress></Location></AddSubscrRqst>";
        Bundle params = new Bundle();
        params.putString("device_number", device[0]);
        params.putString("sip_password", device[1]);
        params.putString("userid", "15550100001");
        params.putString("user_info", userInfo);
        // postXml2 is used for E911. Its reply carries "-200", the negated HTTP status, with the
        // server's raw XML text kept in desc[1].
        Bundle result = request.postXml2(urls.getUrl("ADD_E911_SUBSCRIBER"), urls.buildQuery(params), false);
        assertEquals("-200", result.getString("return[1]"));
        assertTrue(result.getString("desc[1]").startsWith(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><root><return>0</return><desc>"));
        assertTrue(result.getString("desc[1]").contains("VDBvalid"));
    }

    @Test
    public void refusedConnectionIsReportedWithoutRetryPolicy() throws Exception {
        WebRequest offline = offline();
        Bundle result = offline.postXml(urls.getUrl("GET_IDENTITIES"), "a=1", false);
        assertEquals("-1", result.getString("return[1]"));
        // The exception is named by its simple class name, not its full name.
        assertEquals("ConnectException", result.getString("exception[1]"));
    }

    @Test
    public void refusedUploadIsReportedAsAFailure() throws Exception {
        File picture = File.createTempFile("sent", ".jpg");
        WebRequest offline = offline();
        // The empty temp file is enough, since the connection fails before any upload.
        Bundle result = offline.uploadFile(urls.getUrl("UPLOAD_MMS_PIC"), new Bundle(), picture.getPath());
        assertEquals("-1", result.getString("return[1]"));
        assertEquals("ConnectException", result.getString("exception[1]"));
    }

    @Test
    public void uploadToAMissingPathGivesTheNegatedHttpStatus() throws Exception {
        File picture = File.createTempFile("sent", ".jpg");
        // Uploads map an HTTP error to its negated status in the same way as postXml.
        Bundle result = request.uploadFile("/adk/services/messaging/nosuchservice", new Bundle(), picture.getPath());
        assertEquals("-404", result.getString("return[1]"));
    }

    /** A request to a loopback port that nothing listens on. */
    private static WebRequest offline() throws Exception {
        // ServerSocket(0) picks a free port, and try-with-resources closes it before the
        // WebRequest returns, so nothing listens there when the request is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            return new WebRequest("http", "localhost", "ACME", socket.getLocalPort());
        }
    }
}
