package app.mail.client.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The data of a body part: the decoded bytes through getInputStream, and the bytes as they go on
 * the wire (in the part's transfer encoding) through writeTo.
 */
public interface AttachmentSource {

    InputStream getInputStream() throws IOException;

    void writeTo(OutputStream out) throws IOException;
}
