/*
 * Joins the four listener interfaces into the single type SipEndpoint holds as its observer.
 */
package sip.observer;

public interface SipObserver extends SipStateListener, TransportListener, CallListener, MessageListener
{

}
