/*
 * Sets the JVM up for one loopback IMAPS session. The bundled PKCS12 store becomes GreenMail's
 * server key, passed through system properties, and also the only trust source of a new default
 * SSLContext. The server then starts and a user is created. Each instance must be followed by
 * stop, which puts the earlier default context back before stopping the server, because the
 * default context is shared by the whole process.
 */
package app.mail.client.api;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The voicemail IMAP server for the tests: GreenMail over IMAPS on loopback, with a mailbox user that has
 * Trash and Greetings folders. Its certificate (loopback-imaps.p12) names 127.0.0.1, the address the client
 * checks, and is trusted as the default SSL context until {@link #stop()}.
 */
public final class LoopbackImaps {
    public final GreenMail server;
    public final GreenMailUser user;
    private final SSLContext previousDefault;

    public LoopbackImaps(String login) throws Exception {
        // The keystore is copied from the classpath to a temp file because GreenMail is given it
        // as a file path in a system property.
        File keyStoreFile = File.createTempFile("loopback-imaps", ".p12");
        keyStoreFile.deleteOnExit();
        try (InputStream in = LoopbackImaps.class.getResourceAsStream("loopback-imaps.p12")) {
            Files.copy(in, keyStoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // These properties are set before the GreenMail server is constructed and started below.
        System.setProperty("greenmail.tls.keystore.file", keyStoreFile.getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keys.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // Saved so stop can restore it; otherwise later code in the process would trust only this
        // certificate.
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(context);

        // Port 0 with dynamicPort lets the server pick a free port, which callers read from
        // getImaps().getPort().
        server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort());
        server.start();
        user = server.setUser("vm@localhost", login, "secret");
        server.getManagers().getImapHostManager().createMailbox(user, "Trash");
        server.getManagers().getImapHostManager().createMailbox(user, "Greetings");
    }

    public void stop() {
        SSLContext.setDefault(previousDefault);
        server.stop();
    }
}
