/*
 * Wraps SecureLog behind one fixed tag, optionally prefixing each message with a class's simple
 * name. Every level except error is sent through SecureLog.infoStrict, while error goes to
 * SecureLog.debug with its throwable.
 */
package app.voicemail;

import app.log.SecureLog;

public class VvmLogger {

	private final String prefix;
	private static final String TAG = "CorvaneVVM";
	
	private VvmLogger() {
		this.prefix = null;
	}
	
	private VvmLogger(String prefix) {
		this.prefix = prefix;
	}
	
	public static VvmLogger newInstance() {
		return new VvmLogger();
	}
	
	/**
	 * forClass(VoicemailFiles.class).info("done") logs "VoicemailFiles: done".
	 */
	public static VvmLogger forClass(Class<?> clazz) {
		String prefix = clazz.getSimpleName() + ": ";
    	return new VvmLogger(prefix);
    }
	
	/**
	 * A logger from newInstance has a null prefix, so its messages pass through unchanged.
	 */
	private String withPrefix(String message) {
		String outputMessage;
		
		if (prefix != null) {
			outputMessage = prefix + message;
		} else {
			outputMessage = message;
		}
		
		return outputMessage;
	}
	
	/**
	 * debug, info, verbose and notice make identical calls; the level name is not passed on to
	 * SecureLog.
	 */
	public void debug(String message) {
		String outputMessage = withPrefix(message);
    	SecureLog.infoStrict(TAG, outputMessage);
	}
	
	public void error(String message, Throwable throwable) {
		String outputMessage = withPrefix(message);
    	SecureLog.debug(TAG, outputMessage, throwable);
	}
	
	public void info(String message) {
		String outputMessage = withPrefix(message);
    	SecureLog.infoStrict(TAG, outputMessage);
	}
	
	/**
	 * warning, severe and alarm likewise make identical calls, each handing the throwable to
	 * SecureLog.infoStrict along with the message.
	 */
	public void warning(String message, Throwable throwable) {
		String outputMessage = withPrefix(message);
    	SecureLog.infoStrict(TAG, outputMessage, throwable);
	}
	
	public void verbose(String message) {
		String outputMessage = withPrefix(message);
    	SecureLog.infoStrict(TAG, outputMessage);
	}
	
	public void severe(String message, Throwable throwable) {
		String outputMessage = withPrefix(message);
    	SecureLog.infoStrict(TAG, outputMessage, throwable);
	}
	
	public void notice(String message) {
		String outputMessage = withPrefix(message);
    	SecureLog.infoStrict(TAG, outputMessage);
	}
	
	public void alarm(String message, Throwable throwable) {
		String outputMessage = withPrefix(message);
    	SecureLog.infoStrict(TAG, outputMessage, throwable);
	}
}
