package app.country;

/**
 * Mutable holder of a name, code, priority and sort order. It defines no equals or hashCode, so
 * instances compare by identity.
 */
public class CodeEntry {

    private String name;
    private String code;
    private int priority;
    private int sortOrder;

    public CodeEntry(String name, String code, int priority, int sortOrder) {
        this.name = name;
        this.code = code;
        this.priority = priority;
        this.sortOrder = sortOrder;
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the sortOrder
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param sortOrder the sortOrder to set
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String toString() {
        // Code comes first, then name, priority and sort order. For example, code "44", name "UK",
        // priority 1, sort order 3 gives {44, UK, 1, 3}.
        String nameValue = "{" + code + ", " + name + ", " + priority + ", "
                + sortOrder + "}";

        return nameValue;
    }

}
