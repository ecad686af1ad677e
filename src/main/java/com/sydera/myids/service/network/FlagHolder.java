/*
 * Wraps one mutable boolean, so a single flag can be shared and changed through a reference to the
 * holder.
 */
package com.sydera.myids.service.network;

public class FlagHolder {
    private boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
