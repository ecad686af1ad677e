/*
 * Mutable holder for one contact's editable fields: title, position, email, phone, company, job
 * title, department, a string id, and photo and thumbnail URIs. Every field starts null, or 0 for
 * position, and each getter or setter reads or writes one field.
 */
package app.contact;

@SuppressWarnings("WeakerAccess")
public class ContactDraft {

    private String title;
    private int position;
    private String email;
    private String phone;
    private String company;
    private String jobTitle;
    private String department;
    private String id;
    private String photoUri;
    private String thumbUri;

    public ContactDraft() {

    }

    /**
     * Copies all ten fields from other. Strings are immutable, so the copy can be changed without
     * affecting the source. A null other throws NullPointerException.
     */
    public ContactDraft(ContactDraft other) {
        this.title = other.title;
        this.position = other.position;
        this.email = other.email;
        this.phone = other.phone;
        this.company = other.company;
        this.id = other.id;
        this.photoUri = other.photoUri;
        this.thumbUri = other.thumbUri;
        this.department = other.department;
        this.jobTitle = other.jobTitle;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public String getCompany() {
        return company;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public String getId() {
        return id;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getDepartment() {
        return department;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setThumbUri(String thumb) {
        this.thumbUri = thumb;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
