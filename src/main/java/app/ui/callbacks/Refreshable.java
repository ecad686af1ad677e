package app.ui.callbacks;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface Refreshable {

	/** Called when refresh is requested. */
	public void refresh();

}
