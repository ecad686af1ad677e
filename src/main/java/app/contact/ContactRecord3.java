/*
 * Holds one record's time, id, title, subtitle, description and priority as set in the
 * constructor. Only title and subtitle can change afterwards; the id is final and the other fields
 * have no setters, so they keep their constructed values for the object's lifetime.
 */
package app.contact;

public class ContactRecord3{
    private long time;
    private final long id;
    private String title;
    private String subtitle;
    private String description;
    private int priority;

    public ContactRecord3(long time, long id, String title, String subtitle,
                             String description, int priority) {
        this.time = time;
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.priority = priority;
    }

    public long getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
