package com.sydera.myids.service.actions;

/**
 * Runs callNumberBackground2 with the arguments held by the callback.
 */
class RetryCallRunnable implements Runnable {

    final SipReachabilityCallback callback;

    RetryCallRunnable(SipReachabilityCallback callback){
        this.callback = callback;
    }

    public void run() {
        CallNumberAction.callNumberBackground2(callback.identityId, callback.number, callback.contactId);
    }
}
