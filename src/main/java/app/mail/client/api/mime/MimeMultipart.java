package app.mail.client.api.mime;

import app.mail.client.api.BodyPart;
import app.mail.client.api.ImportTracker;
import app.mail.client.api.Multipart;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.ParseException;

/**
 * A multipart/mixed body built for an upload.
 */
public class MimeMultipart extends Multipart {

    public MimeMultipart() {
        super(new jakarta.mail.internet.MimeMultipart());
    }

    /** Parts built here (MimeBodyPart) are added; other parts are refused. */
    public void addBodyPart(BodyPart bodyPart) throws ImportTracker {
        if (!(bodyPart instanceof MimeBodyPart)) {
            throw new ImportTracker("Only a MimeBodyPart can be added", null);
        }
        try {
            multipart.addBodyPart(((MimeBodyPart) bodyPart).getPart());
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot add body part", e);
        }
    }

    /** The boundary that separates the parts when the multipart is written. */
    public String getBoundary() throws ImportTracker {
        try {
            return new ContentType(multipart.getContentType()).getParameter("boundary");
        } catch (ParseException e) {
            throw new ImportTracker("Cannot read boundary", e);
        }
    }

}
