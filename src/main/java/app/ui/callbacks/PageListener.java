/*
 * One hook that receives an int state when the page changes.
 */
package app.ui.callbacks;

public interface PageListener {
    public void onPageChanged(int state);
}
