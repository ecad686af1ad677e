/*
 * Carries the context and action from StartSipServiceTask.start to onPostExecute.
 */
package app.sip;

import android.content.Context;

public class StartRequest {
	Context context;
	String action;
}
