package app.mail.client.api.mime;

import app.mail.client.api.AttachmentSource;
import app.mail.client.api.BodyPart;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body part built for an upload, holding the data of an AttachmentSource under a MIME type.
 * The part is written in the transfer encoding that its Content-Transfer-Encoding header names.
 */
public class MimeBodyPart extends BodyPart {

    public MimeBodyPart(final AttachmentSource body, final String mimeType) {
        super(new jakarta.mail.internet.MimeBodyPart());
        DataSource source = new DataSource() {
            public InputStream getInputStream() throws IOException {
                return body.getInputStream();
            }

            public OutputStream getOutputStream() throws IOException {
                throw new IOException("read only");
            }

            public String getContentType() {
                return mimeType;
            }

            public String getName() {
                return null;
            }
        };
        try {
            part.setDataHandler(new DataHandler(source));
            part.setHeader("Content-Type", mimeType);
        } catch (jakarta.mail.MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    jakarta.mail.BodyPart getPart() {
        return part;
    }
}
