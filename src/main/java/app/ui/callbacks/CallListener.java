/*
 * Reports call state as an idle flag, and a call start as a caller-info Bundle plus whether it is
 * INCOMING or ONGOING.
 */
package app.ui.callbacks;

import android.os.Bundle;

public interface CallListener {

    enum CallType {INCOMING, ONGOING}

    public void onCallStateChanged(boolean idle);

    public void onCallStarted(Bundle callerInfo, CallType type);
}
