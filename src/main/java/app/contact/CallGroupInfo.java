/*
 * Holds one group's descriptive fields parsed from strings, plus a flagged mark that starts false
 * and changes only through setFlagged.
 */
package app.contact;

public class CallGroupInfo {

    private long id;
    private int number;
    private String name;
    private String code;
    private boolean active;
    private String url;
    private boolean flagged;

    /**
     * id and number must be numeric strings, or parsing throws NumberFormatException. active is
     * true only for the string 1, and a null active throws. name, code and url are kept as given.
     */
    public CallGroupInfo(String id, String number, String name, String code, String active, String url)
    {
        long groupid = Long.parseLong(id);

        this.id = groupid;
        this.number = Integer.parseInt(number);
        this.name = name;
        this.code = code;
        this.active = active.equalsIgnoreCase("1");
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isActive() {
        return active;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
