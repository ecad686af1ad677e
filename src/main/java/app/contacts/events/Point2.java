/*
 * Row and column pair; row has package access only, while column is public.
 */
package app.contacts.events;

public class Point2 {
    int row;
    public int column;

    public Point2(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
