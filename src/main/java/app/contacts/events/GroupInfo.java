/*
 * Group holder; selected starts false and members starts as an empty list per instance.
 */
package app.contacts.events;

import java.util.ArrayList;

/**
 * Contact group information.
 */
public class GroupInfo {
    public String name;
    public String id;
    public boolean selected = false;
    public ArrayList<String> members = new ArrayList<>();
}
