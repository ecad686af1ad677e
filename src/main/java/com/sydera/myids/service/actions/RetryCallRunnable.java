package com.sydera.myids.service.actions;

/**
 * Runs callNumberBackground with the arguments held by the callback.
 */
class RetryCallRunnable implements Runnable {

    final SipReachabilityCallback callback;

    RetryCallRunnable(SipReachabilityCallback callback){
        this.callback = callback;
    }

    public void run() {
        CallNumberAction.callNumberBackground(callback.identityId, callback.number, callback.contactId);
    }
}
