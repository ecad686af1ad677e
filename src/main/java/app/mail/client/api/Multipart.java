package app.mail.client.api;

import jakarta.mail.MessagingException;

/**
 * The parts of a multipart message.
 */
public class Multipart {

    protected final jakarta.mail.Multipart multipart;

    protected Multipart(jakarta.mail.Multipart multipart) {
        this.multipart = multipart;
    }

    public int getCount() throws ImportTracker {
        try {
            return multipart.getCount();
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot count body parts", e);
        }
    }

    public BodyPart getBodyPart(int index) throws ImportTracker {
        try {
            return new BodyPart(multipart.getBodyPart(index));
        } catch (MessagingException e) {
            throw new ImportTracker("Cannot read body part " + index, e);
        }
    }

    public String getContentType() {
        return multipart.getContentType();
    }
}
