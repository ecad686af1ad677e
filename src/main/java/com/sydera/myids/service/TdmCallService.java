package com.sydera.myids.service;

/**
 * Keeps the app in the foreground while a cellular (TDM) call rings or is up; TdmCallReceiver
 * starts and stops it.
 */
public class TdmCallService extends ForegroundBaseService {
}
