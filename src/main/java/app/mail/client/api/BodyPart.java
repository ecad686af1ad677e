package app.mail.client.api;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One part of a multipart message, read from the server or built for an upload.
 */
public class BodyPart {

    protected final jakarta.mail.BodyPart part;

    protected BodyPart(jakarta.mail.BodyPart part) {
        this.part = part;
    }

    /** The values of the header, or null when the part has no such header. */
    public String[] getHeader(String name) throws ImportTracker {
        try {
            return part.getHeader(name);
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot read header " + name, e);
        }
    }

    public String getContentType() throws ImportTracker {
        try {
            return part.getContentType();
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot read content type", e);
        }
    }

    /**
     * The part's data: the decoded bytes from getInputStream (read in full, so available() gives
     * their number), the part as written on the wire from writeTo.
     */
    public AttachmentSource getDataSource() {
        final Part source = part;
        return new AttachmentSource() {
            public InputStream getInputStream() throws IOException {
                try {
                    InputStream in = source.getInputStream();
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, n);
                        }
                        return new ByteArrayInputStream(bytes.toByteArray());
                    } finally {
                        in.close();
                    }
                } catch (MessagingException e) {
                    throw new IOException(e);
                }
            }

            public void writeTo(OutputStream out) throws IOException {
                try {
                    source.writeTo(out);
                } catch (MessagingException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    public void addHeader(String name, String value) throws ImportTracker {
        try {
            part.addHeader(name, value);
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot add header " + name, e);
        }
    }
}
