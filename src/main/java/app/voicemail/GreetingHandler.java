package app.voicemail;

import android.content.Context;

import app.log.SecureLog;
import com.sydera.branding.provider.VoicemailMessage;

import java.util.ArrayList;

/**
 * This class contains methods required to communicate with the Greeting Content Provider
 */
public class GreetingHandler {
	private String TAG = "GreetingsServerHandler";
	private Context context;
	private GreetingDatabase store;

	/**
	 * Lookups go through VoicemailMessage.loadWhere, while status and uid updates go through the
	 * GreetingDatabase built here.
	 */
	public GreetingHandler(Context ctx) {
		this.context = ctx;
		store = new GreetingDatabase(ctx);
	}
	
	/**
	 * Function to find active custom greeting as database item
	 * @param current_identity
	 * @return greeting item, or null if none was found
	 */
	public VoicemailMessage findActiveCustomGreeting(long current_identity) {
		// Matches an active row of type 2 for the identity. On a match the cursor is closed before
		// returning, so the caller need not close it.
		SecureLog.info(TAG, "current_identity is....:" + current_identity);
        VoicemailMessage greeting = new VoicemailMessage();
        if (greeting.loadWhere("identity=? AND active=? AND type=?", 
				new String[] {"" + current_identity, "1", "2"}, 
				null)) {
			// active greeting found
            greeting.closeCursor();
        } else {
            // no active greeting found
            greeting = null;
        }
        
		return greeting;
    }
	
	
	
	/**
	 * The type check repeats the query filter, so a non-null result always has type 2.
	 */
	public VoicemailMessage getActiveCustomGreeting(long identity) {
		VoicemailMessage greeting = null;
		
		greeting = findActiveCustomGreeting(identity);
		SecureLog.debug(TAG, "getActiveCustomGreeting()" + greeting);

		if(greeting != null) {
			if(greeting.getType() == 2) {
				SecureLog.debug("Found Active NG", "...");
				SecureLog.info(TAG, "current_identity is....:" + identity);
			} else {
				greeting = null;
			}
		}
		return greeting;
	}
	
	
	
	/**
	 * Find active standard greeting of Application
	 * @param current_identity, current identity is for client to set identity of Application
	 * @return greeting item of type 1 that is active, or null
	 */
	public VoicemailMessage findActiveGreeting(long current_identity) {
		// Same query shape as findActiveCustomGreeting, but for type 1.
		SecureLog.info(TAG, "current_identity is....:" + current_identity);
        VoicemailMessage greeting = null;
        greeting = new VoicemailMessage();
        
        String filter = "identity=? AND active=? AND type=?" ;
        String [] paramValues = {String.valueOf(current_identity), "1", "1"};
        SecureLog.info(TAG, "&& selection " + filter);
        if (greeting.loadWhere(filter, paramValues, null)) {
			// active greeting found
            greeting.closeCursor();
        } else {
            // no active greeting found
            greeting = null;
        }
		return greeting;
	}

	
	/**
	 * Build ArrayList of all greetings from database
	 * @param identity
	 * @return list of greetings, possibly empty
	 */
	public ArrayList<VoicemailMessage> listGreetings(long identity) {
		ArrayList<VoicemailMessage> greetings;
		greetings = new ArrayList<VoicemailMessage>();
		VoicemailMessage greeting = new VoicemailMessage();

		try {
			
			boolean found = greeting.loadWhere(
					"identity=? AND greeting_name IS NOT NULL",
					new String[] { String.valueOf(identity) }, null);

			// The same greeting object walks the cursor, so each row is copied into a new
			// VoicemailMessage before moveToNextAndLoad moves it on.
			while (found) {
				VoicemailMessage voiceMail = new VoicemailMessage(greeting);
				greetings.add(voiceMail);
				found = greeting.moveToNextAndLoad();
			}

		} catch (Exception ex) {
		} finally {
			// The cursor is closed on every path. Any exception ends the walk, and the rows read
			// so far are returned.
			greeting.closeCursor();
		}

		return greetings;
	}
	
	
	/**
	 * Retrieve custom greeting from GreetingContent Provider
	 * @param current_identity
	 * @return greeting item or null if it can't find that item
	 */
	public VoicemailMessage findCustomGreeting(long current_identity) {
		// Matches a type 2 row for the identity whether or not it is active.
		SecureLog.info(TAG, "current_identity is....:" + current_identity);
        VoicemailMessage greeting = null;
        greeting = new VoicemailMessage();
        
        String filter = "identity=? AND type=?" ;
        String [] paramValues = {String.valueOf(current_identity), "2"};
        if (greeting.loadWhere(filter, paramValues, null)) {
			// greeting found
            greeting.closeCursor();
        } else {
            // no greeting found
            greeting = null;
        }
		return greeting;
    }
	
	/**
	 * Returns a type 2 greeting, active or not, or null.
	 */
	public VoicemailMessage getCustomGreeting(long identity) {
		VoicemailMessage greeting = null;
		
		greeting = findCustomGreeting(identity);
		SecureLog.debug(TAG, "getActiveCustomGreeting()" + greeting);

		if(greeting != null) {
			if(greeting.getType() == 2) {
				SecureLog.debug("Found Active NG", "...");
				SecureLog.info(TAG, "current_identity is....:" + identity);
			} else {
				greeting = null;
			}
		}
		return greeting;
	}
	
    
    /**
	 * Retrieve voice greeting from GreetingContent Provider
	 * @param current_identity
	 * @return greeting item or null if it can't find that item
	 */
    public VoicemailMessage findVoiceGreeting(long current_identity) {
		// Matches a type 1 row for the identity whether or not it is active.
		SecureLog.info(TAG, "current_identity is....:" + current_identity);
        VoicemailMessage greeting = null;
        greeting = new VoicemailMessage();
        
        String filter = "identity=? AND type=?" ;
        String [] paramValues = {String.valueOf(current_identity), "1"};
        SecureLog.info(TAG, "&& selection " + filter);
        if (greeting.loadWhere(filter, paramValues, null)) {
			// greeting found
            greeting.closeCursor();
        } else {
            // no greeting found
            greeting = null;
        }
		return greeting;
    }
    
    /**
     * Get Voice Greeting
     * @param current_identity
     * @return null if identity doesn't have one, or the greeting item for that identity
     */
    public VoicemailMessage getVoiceGreeting(long current_identity) {
    	VoicemailMessage greeting = null;
    	greeting = findVoiceGreeting(current_identity);
    	if (greeting != null) {
    		// found voice greeting that requires greeting item
    		if (greeting.getType() == 1) {
    			SecureLog.debug("Found Active VG", "...");
    			SecureLog.info(TAG, "current_identity is....:" + current_identity);
			} else {
				greeting = null;
			}
    	}
		return greeting;
	}
    
    /**
     * Get ACTIVE ! voice Greeting
     * @param current_identity
     * @return null if identity doesn't have one, or the greeting item for that identity
     */
    public VoicemailMessage getActiveVoiceGreeting(long current_identity) {
    	VoicemailMessage greeting = null;
    	// Both type 1 and active=1 are already required by the query.
    	greeting = findActiveGreeting(current_identity);
    	if (greeting != null) {
    		// found voice greeting that requires greeting item
    		if (greeting.getType() == 1) {
    			SecureLog.debug("Found Active VG", "...");
    			SecureLog.info(TAG, "current_identity is....:" + current_identity);
			} else {
				greeting = null;
			}
    	}
		return greeting;
	}

    
    /**
     * @param id_of_greeting id of the greeting to activate
     * @return true if success to update greeting item
     */
	public boolean updateGreetingStatus(int id_of_greeting, long current_identity) {
		boolean updated = false;
		
		// The result comes from store.activateGreeting alone.
		updated = store.activateGreeting(id_of_greeting, current_identity);
		
		return updated;
	}
	
	public boolean deactivateGreeting(int greetingID, Boolean isStandardGreeting, long current_identity){
		boolean isUpdated = false;
		
		// An id of 0 asks for the current active custom greeting to be looked up here. If none is
		// found the id stays 0, and false is returned without touching the store.
		if (greetingID == 0) {
			if (findActiveCustomGreeting(current_identity) != null) {
				// The row id is narrowed to int, so ids beyond int range wrap.
				greetingID = (int) findActiveCustomGreeting(current_identity).getRowId();
			}
		}
		
		if (greetingID != 0) {
			isUpdated = store.deactivateGreeting(greetingID, isStandardGreeting, current_identity);
			SecureLog.info(TAG, "updateGreetingActiveStatusDeactive" + isUpdated);
		}
		
		return isUpdated;
	}

	/**
	 * Update Greeting Uid for an old greeting item to avoid to record new greeting every time
	 * @param id
	 * @param uid
	 * @param greetingName
	 * @param current_identity
	 * @return true if the update succeeded
	 */
	public boolean updateGreeting(int id, int uid, String greetingName, long current_identity) {
		// Zero is accepted. Only a negative uid is rejected before the store is called.
		if (uid < 0) {
			SecureLog.error("TAG", "Error, uid is negative!!");
			return false;
		}
		
		return store.updateGreetingUid(id, uid, greetingName, current_identity);
 	}
}
