/*
 * Turns request bundles into query strings, posts them to URLs looked up by fixed key in the
 * UrlRegistry singleton, and returns the response Bundle from the shared
 * BackProcessorService.webRequest client. Most endpoint methods run the same sequence: build the
 * query, resolve the URL, log, send, then pass the response's "exception[1]" entry to
 * setCertificateValidFlag. That method writes the certificate-not-valid setting held in the
 * application's main config. This setting is shared state that each non-null response overwrites,
 * so its value reflects the last such call. When a URL key resolves to null, most methods return
 * an empty Bundle without sending, while the messaging and upload methods return null instead.
 */
package com.sydera.myids.util.adk;

import android.os.Bundle;
import android.text.TextUtils;

import app.log.SecureLog;
import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.BackProcessorService;
import com.sydera.myids.util.DeviceUtil;
import com.sydera.webclientlibrary.UrlRegistry;

/**
 * Implements each BundleTransformer operation as one request to one registry key, so changing an
 * endpoint means changing the key string inside the matching method. The class keeps no
 * per-request state; the only shared state it touches is the certificate setting in
 * MyIDsApplication's main config.
 */
public class WebRequestAPI implements BundleTransformer
{
	/**
	 * Used as the tag for every log call in the class, whether it goes through infoStrict,
	 * infoRedacted or error.
	 */
	private final String logTag="WebRequestAPI";

	// The SSL handshake flag is only raised for the listed services; every other case clears it.
	private void setCertificateValidFlag(String exception, String service)
	{
		// Logs the raw exception text before classifying it, so the logged value is the one the
		// decision below is made on.
		SecureLog.infoRedacted(logTag, "setCertificateValidFlag value:"+exception);
		// Both conditions must hold: a null or empty exception string never reaches
		// DeviceUtil.isSslHandshakeError and goes straight to the final else branch.
		if(!TextUtils.isEmpty(exception) && DeviceUtil.isSslHandshakeError(exception))
		{
			SecureLog.infoRedacted(logTag, "Setting SSL_HANDSHAKE_EXCEPTION true");
			// Service names are compared ignoring case, so "get_identities" matches as well as
			// "GET_IDENTITIES". A null or empty service fails the isEmpty check first, so
			// equalsIgnoreCase is never called on null.
			if(!TextUtils.isEmpty(service) &&(service.equalsIgnoreCase
					("GET_ORG_DETAILS") || service.equalsIgnoreCase
					("GET_IDENTITIES") || service.equalsIgnoreCase
					("GET_DATA_CHANNEL")))
			{
				MyIDsApplication.getMainConfig().getSettings().setCertificateNotValid(true);
			}
			else
			{
				// An SSL handshake error on any service outside the three names clears the flag
				// instead of raising it, for example a VERIFY_INFO call.
				MyIDsApplication.getMainConfig().getSettings().setCertificateNotValid(false);
			}
		}
		else
		{
			// No SSL handshake error, including a response with no "exception[1]" entry, clears
			// the flag even if an earlier call had set it.
			MyIDsApplication.getMainConfig().getSettings().setCertificateNotValid(false);
		}
	}

	/**
	 * Passes a null service, so the service test in setCertificateValidFlag can never pass.
	 * Through this path the certificate flag is set to false whatever the exception text is. Only
	 * the calls that pass GET_ORG_DETAILS, GET_IDENTITIES or GET_DATA_CHANNEL directly can set it
	 * to true.
	 */
	private void handleCertificateException(String exception)
	{
		setCertificateValidFlag(exception, null);
	}

	/**
	 * Sends the bundle's query to the SET_DATA_CHANNEL endpoint with postXml. It returns the
	 * response bundle, which is null if postXml yields null, or an empty Bundle when the key has
	 * no URL.
	 */
	@Override
	public Bundle setDataChannel(Bundle bundle)
	{
		Bundle adkData =  null;
		
		// The query is built before the URL is known, so buildQuery runs even when the method then
		// returns an empty Bundle without sending.
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String setDataChannelAdkURL = UrlRegistry.getInstance().getUrl("SET_DATA_CHANNEL");
		
		// The URL is logged even when it is null, so a log showing "url: null" marks the
		// empty-Bundle return path.
		SecureLog.infoStrict(logTag, "url: " + setDataChannelAdkURL);
		if(setDataChannelAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling setDataChannel ADK *******");
			adkData = BackProcessorService.webRequest.postXml(setDataChannelAdkURL, adk_data, false);
			// Only a non-null response updates the certificate flag. A null response leaves
			// whatever value the previous call wrote.
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
		
			return adkData;
		}
		else
		{
			// A fresh empty Bundle rather than null lets callers read keys from the result without
			// a null check when the endpoint is not registered.
			return new Bundle();
		}
	}

	/**
	 * Posts to GET_RELATION_RANGE. The return rules match setDataChannel: the response bundle as
	 * received, or an empty Bundle when the URL key is missing.
	 */
	@Override
	public Bundle getRelationRange(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getRelationRangeAdkURL = UrlRegistry.getInstance().getUrl("GET_RELATION_RANGE");
		
		SecureLog.infoStrict(logTag, "url: " + getRelationRangeAdkURL);
		if(getRelationRangeAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getRelationRange ADK *******");
			// The false third argument is the one most methods here pass to postXml.
			// getTermsAndConditions and getE911TermsAndConditions are the exceptions and pass
			// true.
			adkData = BackProcessorService.webRequest.postXml(getRelationRangeAdkURL, adk_data, false);

			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to GET_FREE_NUMBER_PER_REGION. Any SSL error in the response ends in a
	 * cleared certificate flag, because the response goes through handleCertificateException.
	 */
	@Override
	public Bundle getFreeNumberPerRegion(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getFreeNumberPerRegionAdkURL = UrlRegistry.getInstance().getUrl("GET_FREE_NUMBER_PER_REGION");
		
		SecureLog.infoStrict(logTag, "url: " + getFreeNumberPerRegionAdkURL);
		if(getFreeNumberPerRegionAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling get_free_number_per_region ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getFreeNumberPerRegionAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to the TRANSFER_CALL_STATUS key. softHardTransfer, further down, posts to the separate
	 * TRANSFER_CALL key.
	 */
	@Override
	public Bundle transferCallStatus(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String softHardTransferAdkURL = UrlRegistry.getInstance().getUrl("TRANSFER_CALL_STATUS");
		
		SecureLog.infoStrict(logTag, "url: " + softHardTransferAdkURL);
		if(softHardTransferAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling transferCallStatus ADK *******");
			adkData = BackProcessorService.webRequest.postXml(softHardTransferAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Uses postXml2 rather than postXml. The E911 subscriber methods lookupE911Subscriber,
	 * addE911Subscriber and deleteE911Subscriber use the same variant, so a change to one of these
	 * senders affects all four.
	 */
	@Override
	public Bundle verifyE911Address(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String verifyE911AddressAdkURL = UrlRegistry.getInstance().getUrl("VERIFY_E911_ADDRESS");
		
		SecureLog.infoStrict(logTag, "url: " + verifyE911AddressAdkURL);
		if(verifyE911AddressAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling verifyE911Address ADK *******");
			adkData = BackProcessorService.webRequest.postXml2(verifyE911AddressAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Passes "GET_DATA_CHANNEL" as the service, so an SSL handshake error in this response sets
	 * the certificate flag to true instead of clearing it.
	 */
	@Override
	public Bundle getDataChannel(Bundle bundle)
	{
		Bundle adkData = null;
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getDataChannelAdkURL = UrlRegistry.getInstance().getUrl("GET_DATA_CHANNEL");
		
		// Unlike most methods, the URL is not logged here, so a missing key leaves no "url:" line
		// before the empty Bundle is returned.
		if(getDataChannelAdkURL != null)
		{
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			SecureLog.infoRedacted(logTag, "****** Calling getDataChannel ADK *******");

			adkData = BackProcessorService.webRequest.postXml(getDataChannelAdkURL, adk_data, false);

			if (adkData!=null)
			{
				// If the response carries an SSL handshake error, the flag becomes true. Any other
				// outcome, including an empty exception entry, sets it back to false.
				setCertificateValidFlag(adkData.getString("exception[1]"), "GET_DATA_CHANNEL");
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to the E911_LAST_CALL key and returns the response, or an empty Bundle when the key is
	 * unregistered.
	 */
	@Override
	public Bundle e911StatusCallUpdate(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String e911TerminateCallAdkURL = UrlRegistry.getInstance().getUrl("E911_LAST_CALL");
		
		if(e911TerminateCallAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling e911StatusCallUpdate ADK *******");
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );	
			adkData =  BackProcessorService.webRequest.postXml(e911TerminateCallAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Fetches the E911 status from GET_E911_STATUS. setE911Status writes to the separate
	 * SET_E911_STATUS key.
	 */
	@Override
	public Bundle getE911Status(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getE911SatusAdkURL = UrlRegistry.getInstance().getUrl("GET_E911_STATUS");
		
		SecureLog.infoStrict(logTag, "url: " + getE911SatusAdkURL);
		if(getE911SatusAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getE911Status ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getE911SatusAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Resolves the URL before building the query, so buildQuery runs only when
	 * CREATE_WHATSAPP_THREAD is registered. Unlike most methods here, a missing URL yields null
	 * rather than an empty Bundle.
	 */
	@Override
	public Bundle createWhatsappThread(Bundle bundle)
	{
		Bundle adkData =  null;
		String url = UrlRegistry.getInstance().getUrl("CREATE_WHATSAPP_THREAD");
		String data;
		
		if(url != null)
		{
			data = UrlRegistry.getInstance().buildQuery(bundle);
			SecureLog.infoStrict(logTag, "/adk Data = " + data );
	
			SecureLog.infoRedacted(logTag, "****** Calling Get_Messages ADK *******");	
			// postXmlData takes only the URL and body, with no boolean argument. This method,
			// getMessages and getThreads are the ones that use it.
			adkData = BackProcessorService.webRequest.postXmlData(url, data);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		// Callers must handle a null return from this method, unlike the methods that return new
		// Bundle() on a missing URL.
		return null;
	}

	/**
	 * Posts to the GETMESSAGES key through postXmlData. It returns null both when the key is
	 * unregistered and when postXmlData itself yields null.
	 */
	@Override
	public Bundle getMessages(Bundle bundle)
	{
		Bundle adkData =  null;
		String sms_adk_url = UrlRegistry.getInstance().getUrl("GETMESSAGES");
		String adk_data;
		
		if(sms_adk_url != null)
		{
			adk_data = UrlRegistry.getInstance().buildQuery(bundle);
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			SecureLog.infoRedacted(logTag, "****** Calling Get_Messages ADK *******");
			adkData = BackProcessorService.webRequest.postXmlData(sms_adk_url, adk_data);

			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		return null;
	}

	/**
	 * Writes the forwarding number through the SET_FORWARDING_NUMBER key. getSlsForwarding reads
	 * it back from GET_FORWARDING_NUMBER.
	 */
	@Override
	public Bundle setSlsForwarding(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String setSlsForwardingAdkURL = UrlRegistry.getInstance().getUrl("SET_FORWARDING_NUMBER");
		
		SecureLog.infoStrict(logTag, "url: " + setSlsForwardingAdkURL);
		if(setSlsForwardingAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling setSlsForwarding ADK *******");
			adkData = BackProcessorService.webRequest.postXml(setSlsForwardingAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Uses postXml2 for the LOOKUP_E911_SUBSCRIBER key. Without a URL it returns an empty Bundle
	 * before anything is logged.
	 */
	@Override
	public Bundle lookupE911Subscriber(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String lookupE911SubscriberAdkURL = UrlRegistry.getInstance().getUrl("LOOKUP_E911_SUBSCRIBER");
		
		if(lookupE911SubscriberAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling lookupE911Susbcriber ADK *******");	
			adkData = BackProcessorService.webRequest.postXml2(lookupE911SubscriberAdkURL,adk_data, false);

			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Sends an acknowledgement to the POPUP_ACK key. It writes no banner log line, only the query.
	 */
	@Override
	public Bundle popupAck(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String tdenPopUpAckADkURL = UrlRegistry.getInstance().getUrl("POPUP_ACK");
		if(tdenPopUpAckADkURL != null)
		{
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
	
			adkData = BackProcessorService.webRequest.postXml(tdenPopUpAckADkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
				
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to the GDPRSTATUS key and hands the response's exception entry to
	 * handleCertificateException.
	 */
	@Override
	public Bundle gdprStatusUpdate(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String gdprStatusAdkURL = UrlRegistry.getInstance().getUrl("GDPRSTATUS");
		if(gdprStatusAdkURL != null)
		{
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			SecureLog.infoRedacted(this.logTag, "****** Calling gdprStatusUpdate ADK *******");	
			adkData = BackProcessorService.webRequest.postXml(gdprStatusAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}	
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Adds an E911 subscriber via postXml2. A null response is returned as-is, while an
	 * unregistered ADD_E911_SUBSCRIBER key yields an empty Bundle.
	 */
	@Override
	public Bundle addE911Subscriber(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String addE911SubscriberAdkURL = UrlRegistry.getInstance().getUrl("ADD_E911_SUBSCRIBER");
		
		SecureLog.infoStrict(logTag, "url: " + addE911SubscriberAdkURL);
		if(addE911SubscriberAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling addE911Susbcriber ADK *******");	
			adkData = BackProcessorService.webRequest.postXml2(addE911SubscriberAdkURL, adk_data, false);

			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to SUBSTITUTE_DEVICE. This method logs the banner before the payload, the reverse of
	 * the order most methods use.
	 */
	@Override
	public Bundle substituteDevice(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String substituteDeviceAdkURL = UrlRegistry.getInstance().getUrl("SUBSTITUTE_DEVICE");
		if(substituteDeviceAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling SubstituteDevice ADK *******");	
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(substituteDeviceAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}	
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Writes the do-not-disturb setting through SET_DO_NOT_DISTURB. getDoNotDisturb reads it from
	 * GET_DO_NOT_DISTURB.
	 */
	@Override
	public Bundle setDoNotDisturb(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String setDoNotDisturbAdkURL = UrlRegistry.getInstance().getUrl("SET_DO_NOT_DISTURB");
		
		SecureLog.infoStrict(logTag, "url: " + setDoNotDisturbAdkURL);
		if(setDoNotDisturbAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling setDoNotDisturb ADK *******");	
			adkData = BackProcessorService.webRequest.postXml(setDoNotDisturbAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to ADD_BC_CALLING_EXT_NUMBER. deleteBroadcastCallingExtensionNumber posts to
	 * REMOVE_BC_CALLING_EXT_NUMBER and follows the same return rules.
	 */
	@Override
	public Bundle addBroadcastCallingExtensionNumber(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String addBroadcastCallingExtensionNumberAdkURL = UrlRegistry.getInstance().getUrl("ADD_BC_CALLING_EXT_NUMBER");
		
		SecureLog.infoStrict(logTag, "url: " + addBroadcastCallingExtensionNumberAdkURL);
		if(addBroadcastCallingExtensionNumberAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling addBroadcastCallingExtensionNumber ADK *******");	
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data );	
			adkData = BackProcessorService.webRequest.postXml(addBroadcastCallingExtensionNumberAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Builds the body with buildQueryWithToken, so any cltoken entry is removed from the caller's
	 * bundle, even when VERIFY_INFO has no URL and nothing is sent.
	 */
	@Override
	public Bundle verifyInfo(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = buildQueryWithToken(bundle);
		String verifyInfoAdkURL = UrlRegistry.getInstance().getUrl("VERIFY_INFO");
		
		SecureLog.infoStrict(logTag, "url: " + verifyInfoAdkURL);
		if(verifyInfoAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling VerifyInfo ADK *******");	
			// Masks the token before logging: "a=1&cltoken=xyz&b=2" is logged as
			// "a=1&cltoken=***&b=2". The pattern stops at the next "&", and String.valueOf turns a
			// null query into the text "null" instead of throwing.
			SecureLog.infoStrict(logTag, " /adk Data ="+String.valueOf(adk_data).replaceAll("cltoken=[^&]*", "cltoken=***"));	
			adkData = BackProcessorService.webRequest.postXml(verifyInfoAdkURL, adk_data, false);
			if(adkData!=null)
			{
				// "VERIFY_INFO" is not among the three names that setCertificateValidFlag checks,
				// so this response can only clear the certificate flag.
				setCertificateValidFlag(adkData.getString("exception[1]"), "VERIFY_INFO");
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to PRUNE_RELATIONS. pruneRelationNew is identical apart from its PRUNE_RELATIONS_NEW
	 * key and log text.
	 */
	@Override
	public Bundle pruneRelation(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String pruneRelationRngAdkURL = UrlRegistry.getInstance().getUrl("PRUNE_RELATIONS");
		
		SecureLog.infoStrict(logTag, "url: " + pruneRelationRngAdkURL);
		if(pruneRelationRngAdkURL != null)
		{
			SecureLog.infoStrict(logTag, "/adk Data =  "+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling pruneRelation ADK *******");	
			adkData = BackProcessorService.webRequest.postXml(pruneRelationRngAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Passes the bundle to buildUrl together with the key instead of building a separate query.
	 * The resulting URL is fetched with requestData and no body.
	 */
	@Override
	public Bundle getTdmSmsEnable(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String isTdmSmsEnabledAdkURL = UrlRegistry.getInstance().buildUrl("GET_TDM_SMS_ENABLE", bundle);
		SecureLog.infoStrict(logTag, "url: " + isTdmSmsEnabledAdkURL);
		// Any null result from buildUrl, whatever its cause, takes the empty-Bundle path.
		if(isTdmSmsEnabledAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling getTdmSmsEnable ADK *******");
			// requestData takes only the URL. The four schedule and TDM methods that call buildUrl
			// all use it.
			adkData = BackProcessorService.webRequest.requestData(isTdmSmsEnabledAdkURL);

			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to SYNC_RELATIONS and returns the raw response bundle.
	 */
	@Override
	public Bundle syncRelation(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String syncRelationRngAdkURL = UrlRegistry.getInstance().getUrl("SYNC_RELATIONS");
		
		SecureLog.infoStrict(logTag, "url: " + syncRelationRngAdkURL);
		if(syncRelationRngAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data =   "+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling syncRelation ADK *******");
			adkData = BackProcessorService.webRequest.postXml(syncRelationRngAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to ADDRESS_ASSIGNMENTS without logging the URL. Only the query and the banner appear
	 * in the log.
	 */
	@Override
	public Bundle addressAssignments(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String addressAssignmentsAdkURL = UrlRegistry.getInstance().getUrl("ADDRESS_ASSIGNMENTS");
		if(addressAssignmentsAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling addressAssignments ADK *******");
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(addressAssignmentsAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}	
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the new E911 status to SET_E911_STATUS. The return and certificate handling are the
	 * same as in getE911Status.
	 */
	@Override
	public Bundle setE911Status(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String setE911SatusAdkURL = UrlRegistry.getInstance().getUrl("SET_E911_STATUS");
		
		SecureLog.infoStrict(logTag, "url: " + setE911SatusAdkURL);
		if(setE911SatusAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling setE911Status ADK *******");
			adkData = BackProcessorService.webRequest.postXml(setE911SatusAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to the ABORT_TRANSFER_CALL key. confirmCallTransfer uses CONFIRM_TRANSFER_CALL with
	 * the same flow.
	 */
	@Override
	public Bundle abortCallTransfer(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String cancelCallTransferAdkURL = UrlRegistry.getInstance().getUrl("ABORT_TRANSFER_CALL");
		
		SecureLog.infoStrict(logTag, "url: " + cancelCallTransferAdkURL);
		if(cancelCallTransferAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling abortCallTransfer ADK *******");
			adkData = BackProcessorService.webRequest.postXml(cancelCallTransferAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Reads the schedule from GET_SCHEDULE. setSchedule writes to SET_SCHEDULE with identical
	 * return rules.
	 */
	@Override
	public Bundle getSchedule(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String get_list_of_days = UrlRegistry.getInstance().getUrl("GET_SCHEDULE");
		
		SecureLog.infoStrict(logTag, "url: " + get_list_of_days);
		if(get_list_of_days != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getSchedule ADK *******");
			adkData = BackProcessorService.webRequest.postXml(get_list_of_days, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Adds to the block list through the SET_BLOCK_LIST key. getBlockCallerList reads from
	 * GET_BLOCK_LIST.
	 */
	@Override
	public Bundle addToBlockCallerList(Bundle bundle)
	{
		
		Bundle adkData =  null;
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String addToBlockCallerListAdkURL = UrlRegistry.getInstance().getUrl("SET_BLOCK_LIST");
		
		SecureLog.infoStrict(logTag, "url: " + addToBlockCallerListAdkURL);
		if(addToBlockCallerListAdkURL != null)
		{			
			SecureLog.infoRedacted(this.logTag, "****** Calling addToBlockCallerList ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data =" + adk_data );
			adkData = BackProcessorService.webRequest.postXml(addToBlockCallerListAdkURL, adk_data, false);
			if (adkData != null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to REMOVE_BC_CALLING_EXT_NUMBER. Without a URL it returns an empty Bundle after
	 * logging "url: null".
	 */
	@Override
	public Bundle deleteBroadcastCallingExtensionNumber(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String deleteBroadcastCallingExtensionNumberAdkURL = UrlRegistry.getInstance().getUrl("REMOVE_BC_CALLING_EXT_NUMBER");

		SecureLog.infoStrict(logTag, "url: " + deleteBroadcastCallingExtensionNumberAdkURL);
		if(deleteBroadcastCallingExtensionNumberAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling deleteBroadcastCallingExtensionNumber ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(deleteBroadcastCallingExtensionNumberAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to GET_REGIONS_WITH_FREE_NUMBERS. It pairs with getFreeNumberPerRegion, which posts to
	 * GET_FREE_NUMBER_PER_REGION.
	 */
	@Override
	public Bundle getRegionsWithFreeNumbers(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getRegionsWithFreeNumberAdkURL = UrlRegistry.getInstance().getUrl("GET_REGIONS_WITH_FREE_NUMBERS");
		
		SecureLog.infoStrict(logTag, "url: " + getRegionsWithFreeNumberAdkURL);
		if(getRegionsWithFreeNumberAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling get_regions_with_free_numbers ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getRegionsWithFreeNumberAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Builds a full URL from the ADD_DEVICE__TO_SCHEDULE key and the bundle, then fetches it with
	 * requestData. The key as written contains a double underscore, so a lookup must match it
	 * exactly.
	 */
	@Override
	public Bundle addDeviceToSchedule(Bundle bundle)
	{
		Bundle adkData =  null;

		String addDeviceToScheduleURL = UrlRegistry.getInstance().buildUrl("ADD_DEVICE__TO_SCHEDULE", bundle);

		SecureLog.infoStrict(logTag, "url: " + addDeviceToScheduleURL);
		if (addDeviceToScheduleURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling setActionAddDeviceToSchedule ADK *******");
			adkData = BackProcessorService.webRequest.requestData(addDeviceToScheduleURL);

			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Passes true as postXml's third argument, unlike most endpoints here, which pass false.
	 * getE911TermsAndConditions does the same.
	 */
	@Override
	public Bundle getTermsAndConditions(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getTermsAndConditionAdkURL = UrlRegistry.getInstance().getUrl("GET_TERMS_AND_CONDITIONS");
		
		SecureLog.infoStrict(logTag, "url: " + getTermsAndConditionAdkURL);
		if(getTermsAndConditionAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getTermsandConditions ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getTermsAndConditionAdkURL, adk_data, true);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to SMSREPORT. Without a URL it returns an empty Bundle without logging anything.
	 */
	@Override
	public Bundle smsReport(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String smsReportURL = UrlRegistry.getInstance().getUrl("SMSREPORT");

		if(smsReportURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data );
			SecureLog.infoRedacted(this.logTag, "****** Calling smsReport ADK *******");
			adkData = BackProcessorService.webRequest.postXml(smsReportURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to CONFIRM_TRANSFER_CALL and returns the response, or an empty Bundle for an
	 * unregistered key.
	 */
	@Override
	public Bundle confirmCallTransfer(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String confirmCallTransferAdkURL = UrlRegistry.getInstance().getUrl("CONFIRM_TRANSFER_CALL");
		
		SecureLog.infoStrict(logTag, "url: " + confirmCallTransferAdkURL);
		if(confirmCallTransferAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling confirmCallTransfer ADK *******");
			adkData = BackProcessorService.webRequest.postXml(confirmCallTransferAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Reads the block list from GET_BLOCK_LIST. It logs the banner before the payload.
	 */
	@Override
	public Bundle getBlockCallerList(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getBlockCallerListAdkURL = UrlRegistry.getInstance().getUrl("GET_BLOCK_LIST");
		
		SecureLog.infoStrict(logTag, "url: " + getBlockCallerListAdkURL);
		if(getBlockCallerListAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling getBlockCallerList ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			adkData = BackProcessorService.webRequest.postXml(getBlockCallerListAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Reads the forwarding number from the GET_FORWARDING_NUMBER key.
	 */
	@Override
	public Bundle getSlsForwarding(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getSlsForwardingAdkURL = UrlRegistry.getInstance().getUrl("GET_FORWARDING_NUMBER");
		
		SecureLog.infoStrict(logTag, "url: " + getSlsForwardingAdkURL);
		if(getSlsForwardingAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getSlsForwarding ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getSlsForwardingAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Resolves the same GET_ORG_DETAILS URL as getOrgDetails but handles certificates differently.
	 * Here an SSL handshake error can set the flag to true, whereas getOrgDetails always clears
	 * it.
	 */
	@Override
	public Bundle evaluateMarketCode(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String evaluateMarketCodeAdkURL = UrlRegistry.getInstance().getUrl("GET_ORG_DETAILS");
		
		SecureLog.infoStrict(logTag, "url: " + evaluateMarketCodeAdkURL);
		if(evaluateMarketCodeAdkURL != null)
		{				
			// The query is not logged in this method, and the banner is written only after the
			// request returns.
			adkData = BackProcessorService.webRequest.postXml(evaluateMarketCodeAdkURL, adk_data, false);
			if(adkData!=null)
			{
				setCertificateValidFlag(adkData.getString("exception[1]"), "GET_ORG_DETAILS");
			}
			SecureLog.infoRedacted(this.logTag, "****** Calling evaluateMarketCode ADK *******");
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Reads the do-not-disturb setting from GET_DO_NOT_DISTURB. The method body ends with no
	 * statement after the if/else.
	 */
	@Override
	public Bundle getDoNotDisturb(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String adk_URL = UrlRegistry.getInstance().getUrl("GET_DO_NOT_DISTURB");
		
		SecureLog.infoStrict(logTag, "url: " + adk_URL);
		if(adk_URL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getDoNotDisturb ADK *******");
			adkData = BackProcessorService.webRequest.postXml(adk_URL, adk_data, false);	
					
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	
	}

	/**
	 * Wraps the whole upload in try/catch. Any exception is logged by its message and turns into a
	 * null return, the same result as an unregistered UPLOAD_MMS_PIC key. Callers cannot tell
	 * these two cases apart.
	 */
	@Override
	public Bundle uploadImage(Bundle bundle, String image)
	{
		Bundle adkData =  null;
		try
		{
			String upload_image_URL = UrlRegistry.getInstance().getUrl("UPLOAD_MMS_PIC");
			if(upload_image_URL != null)
			{
				SecureLog.infoRedacted(this.logTag, "****** Calling UploadImage ADK *******");
				// uploadFile receives the bundle itself and the image string, not a query built
				// from them, so encoding the fields is left to uploadFile.
				adkData = BackProcessorService.webRequest.uploadFile(upload_image_URL, bundle, image);
				if(adkData!=null)
				{
					handleCertificateException(adkData.getString("exception[1]"));
				}
				return adkData;
			}
		}
		catch(Exception ex)
		{
			// Only ex.getMessage() is logged, without the stack trace. An exception with no
			// message is logged as "null".
			SecureLog.error(this.logTag, "uploadImage exception : " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Resolves GETTHREADS before building the query and sends with postXmlData. It returns null,
	 * not an empty Bundle, when the key is unregistered.
	 */
	@Override
	public Bundle getThreads(Bundle bundle)
	{
		Bundle adkData =  null;
		String getThreadsURL = UrlRegistry.getInstance().getUrl("GETTHREADS");
		String data;
		if(getThreadsURL != null)
		{
			data = UrlRegistry.getInstance().buildQuery(bundle);
			SecureLog.infoStrict(logTag, "/adk Data = " + data );
			SecureLog.infoRedacted(logTag, "****** Calling Get_Threads ADK *******");
			adkData = BackProcessorService.webRequest.postXmlData(getThreadsURL, data);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		return null;
	}

	/**
	 * Uses buildQueryWithToken, so the token ends up last in the body and is removed from the
	 * caller's bundle before the URL check.
	 */
	@Override
	public Bundle getPwd(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = buildQueryWithToken(bundle);
		String getPasswordAdkURL = UrlRegistry.getInstance().getUrl("GET_PWD");
		
		SecureLog.infoStrict(logTag, "url: " + getPasswordAdkURL);
		if(getPasswordAdkURL != null)
		{
			// The same regex masks the token in the log line while the unmasked adk_data is what
			// gets posted.
			SecureLog.infoStrict(logTag, " /adk Data ="+String.valueOf(adk_data).replaceAll("cltoken=[^&]*", "cltoken=***"));
			SecureLog.infoRedacted(this.logTag, "****** Calling getPwd ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getPasswordAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to ADD_BROADCAST_CALL_EXTENSIONS. Despite the method's name, the key is an ADD key;
	 * the key string decides the endpoint.
	 */
	@Override
	public Bundle updateBroadcastCallExtension(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String updateBroadcastCallingExtensionNumberAdkURL = UrlRegistry.getInstance().getUrl("ADD_BROADCAST_CALL_EXTENSIONS");
		
		SecureLog.infoStrict(logTag, "url: " + updateBroadcastCallingExtensionNumberAdkURL);
		if(updateBroadcastCallingExtensionNumberAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling updateBroadcastCallExtension ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			adkData = BackProcessorService.webRequest.postXml(updateBroadcastCallingExtensionNumberAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Reads the broadcast extension status from GET_BROADCAST_CALL_EXTENSION.
	 */
	@Override
	public Bundle getBroadcastCallExtensionStatus(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getBroadcastCallExtensionStatusAdkURL = UrlRegistry.getInstance().getUrl("GET_BROADCAST_CALL_EXTENSION");
		
		SecureLog.infoStrict(logTag, "url: " + getBroadcastCallExtensionStatusAdkURL);
		if(getBroadcastCallExtensionStatusAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling getBroadcastCallExtensionStatus ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data);
			adkData = BackProcessorService.webRequest.postXml(getBroadcastCallExtensionStatusAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to REGISTER_VVM and passes any exception entry in the response to
	 * handleCertificateException.
	 */
	@Override
	public Bundle registerVvm(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String registerVvmAdkURL = UrlRegistry.getInstance().getUrl("REGISTER_VVM");
		
		SecureLog.infoStrict(logTag, "url: " + registerVvmAdkURL);
		if(registerVvmAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data =" + adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling registerVvm ADK *******");
			adkData = BackProcessorService.webRequest.postXml(registerVvmAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Writes through a POST to SET_TDM_SMS_ENABLE with a query body. getTdmSmsEnable instead reads
	 * with a GET-style requestData on a built URL.
	 */
	@Override
	public Bundle setTdmSmsEnable(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String setTdmSmsEnableAdkURL = UrlRegistry.getInstance().getUrl("SET_TDM_SMS_ENABLE");
		
		SecureLog.infoStrict(logTag, "url: " + setTdmSmsEnableAdkURL);
		if(setTdmSmsEnableAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling setTdmSmsEnable ADK *******");
			adkData = BackProcessorService.webRequest.postXml(setTdmSmsEnableAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to RUN_DIAGNOSTICS_CREATE_CALLS. runDiagnosticsPushTest uses
	 * RUN_DIAGNOSTICS_CREATE_PUSH_TEST with the same flow.
	 */
	@Override
	public Bundle runDiagnosticsCreateCall(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String runDiagnosticsCreateCallAdkURL = UrlRegistry.getInstance().getUrl("RUN_DIAGNOSTICS_CREATE_CALLS");
		
		SecureLog.infoStrict(logTag, "url: " + runDiagnosticsCreateCallAdkURL);
		if(runDiagnosticsCreateCallAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data =" + adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling runDiagnosticsCreateCall ADK *******");
			adkData = BackProcessorService.webRequest.postXml(runDiagnosticsCreateCallAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Forwards the caller's method string as a fourth postXml argument; it is not validated here.
	 * Unlike the other methods, adkData is never pre-assigned, since both paths return before it
	 * is read.
	 */
	@Override
	public Bundle bridgeCall(Bundle bundle, String method)
	{
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String bridgeCallServiceAdkURL = UrlRegistry.getInstance().getUrl("BRIDGE_CALL_SERVICE");
		Bundle adkData;

		if(bridgeCallServiceAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling Bridge call ADK *******");
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(bridgeCallServiceAdkURL, adk_data, false, method);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
	
		return new Bundle();
	}

	/**
	 * Shares the GET_ORG_DETAILS URL with evaluateMarketCode but goes through
	 * handleCertificateException, so a handshake error here clears the flag rather than setting
	 * it.
	 */
	@Override
	public Bundle getOrgDetails(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getOrgDetailsAdkURL = UrlRegistry.getInstance().getUrl("GET_ORG_DETAILS");
		
		SecureLog.infoStrict(logTag, "url: " + getOrgDetailsAdkURL);
		if(getOrgDetailsAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getOrgDetails ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getOrgDetailsAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Sends the cltoken last in the body via buildQueryWithToken, and the log line shows it as
	 * "cltoken=***".
	 */
	@Override
	public Bundle createIdentity(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = buildQueryWithToken(bundle);
		String createIdentityAdkURL = UrlRegistry.getInstance().getUrl("CREATE_IDENTITY");
		
		SecureLog.infoStrict(logTag, "url: " + createIdentityAdkURL);
		if(createIdentityAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+String.valueOf(adk_data).replaceAll("cltoken=[^&]*", "cltoken=***"));
			SecureLog.infoRedacted(this.logTag, "****** Calling createIdentity ADK *******");
			adkData = BackProcessorService.webRequest.postXml(createIdentityAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to DELETE_IDENTITY. A missing key yields an empty Bundle after logging "url:
	 * null".
	 */
	@Override
	public Bundle deleteIdentity(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String deleteIdentityAdkURL = UrlRegistry.getInstance().getUrl("DELETE_IDENTITY");
		
		SecureLog.infoStrict(logTag, "url: " + deleteIdentityAdkURL);
		if(deleteIdentityAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling deleteIdentity ADK *******");
			adkData = BackProcessorService.webRequest.postXml(deleteIdentityAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Passes "GET_IDENTITIES", one of the three services for which an SSL handshake error sets the
	 * certificate flag to true.
	 */
	@Override
	public Bundle getIdentities(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getIdentitiesAdkURL = UrlRegistry.getInstance().getUrl("GET_IDENTITIES");
		
		SecureLog.infoStrict(logTag, "url: " + getIdentitiesAdkURL);
		if(getIdentitiesAdkURL != null)
		{
			SecureLog.infoStrict(logTag, "/adk Data =" + adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getIdentities ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getIdentitiesAdkURL, adk_data, false);
			if(adkData!=null)
			{
				setCertificateValidFlag(adkData.getString("exception[1]"), "GET_IDENTITIES");
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to SET_READ_STATUS. Here the local variable named setReadStatus holds the URL, not a
	 * status value.
	 */
	@Override
	public Bundle setReadStatus(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String setReadStatus = UrlRegistry.getInstance().getUrl("SET_READ_STATUS");
		if(setReadStatus != null)
		{
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			SecureLog.infoRedacted(this.logTag, "****** Calling setReadStatus ADK *******");
			adkData = BackProcessorService.webRequest.postXml(setReadStatus, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to CREATE_CLIENT and returns the response bundle.
	 */
	@Override
	public Bundle createClient(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String createClientURL = UrlRegistry.getInstance().getUrl("CREATE_CLIENT");
		
		SecureLog.infoStrict(logTag, "url: " + createClientURL);
		if(createClientURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling create_client ADK *******");
			adkData = BackProcessorService.webRequest.postXml(createClientURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Uses buildQueryWithToken. As in every method that uses it, the cltoken is pulled from the
	 * caller's bundle before the GET_SLS_NUMBERS lookup, so it is gone even when nothing is sent.
	 */
	@Override
	public Bundle getSlsNumbers(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = buildQueryWithToken(bundle);
		String get_sls_numbersAdkURL = UrlRegistry.getInstance().getUrl("GET_SLS_NUMBERS");
		
		SecureLog.infoStrict(logTag, "url: " + get_sls_numbersAdkURL);
		if(get_sls_numbersAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data =" + String.valueOf(adk_data).replaceAll("cltoken=[^&]*", "cltoken=***"));
			SecureLog.infoRedacted(this.logTag, "****** Calling getSlsNumbers ADK *******");
			adkData = BackProcessorService.webRequest.postXml(get_sls_numbersAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to SEND_EMAIL_SMS_SERVICE. Without a URL it returns an empty Bundle silently.
	 */
	@Override
	public Bundle sendEmailSmsService(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String sendEmailSmsServiceAdkURL = UrlRegistry.getInstance().getUrl("SEND_EMAIL_SMS_SERVICE");
		
		if(sendEmailSmsServiceAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling SendEmailSmsService ADK *******");
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			adkData =  BackProcessorService.webRequest.postXml(sendEmailSmsServiceAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to RUN_DIAGNOSTICS_CREATE_PUSH_TEST and logs the query before sending.
	 */
	@Override
	public Bundle runDiagnosticsPushTest(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String runDiagnosticsPushTestAdkURL = UrlRegistry.getInstance().getUrl("RUN_DIAGNOSTICS_CREATE_PUSH_TEST");
		
		SecureLog.infoStrict(logTag, "url: " + runDiagnosticsPushTestAdkURL);
		if(runDiagnosticsPushTestAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling runDiagnosticsPushTest ADK *******");
			adkData = BackProcessorService.webRequest.postXml(runDiagnosticsPushTestAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Requests an image from DOWNLOAD_IMAGE through the same postXml call the text endpoints use.
	 * The image comes back inside the response Bundle.
	 */
	@Override
	public Bundle downloadImage(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String DownloadImageURL = UrlRegistry.getInstance().getUrl("DOWNLOAD_IMAGE");
        
		SecureLog.infoStrict(logTag, "url: " + DownloadImageURL);
		if(DownloadImageURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling DOWNLOAD_IMAGE ADK *******");
			adkData = BackProcessorService.webRequest.postXml(DownloadImageURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to VERIFY_PIN. The query, including any PIN field the bundle carries, is logged
	 * through infoStrict without masking.
	 */
	@Override
	public Bundle verifyPin(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String verifyPinAdkURL = UrlRegistry.getInstance().getUrl("VERIFY_PIN");
		if(verifyPinAdkURL != null)
		{
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			SecureLog.infoRedacted(this.logTag, "****** Calling orbicVerifyPin ADK *******");
			adkData = BackProcessorService.webRequest.postXml(verifyPinAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to GET_RELATIONSHIP_NUMBERS and returns the raw response.
	 */
	@Override
	public Bundle getRelationshipNumbers(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getRelationshipNumbersAdkURL = UrlRegistry.getInstance().getUrl("GET_RELATIONSHIP_NUMBERS");
		
		if(getRelationshipNumbersAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling new getRelationshipNumbers ADK *******");
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(getRelationshipNumbersAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			
			
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Takes an already built body string instead of a Bundle and posts it unchanged to
	 * CALL_CDR_SPLIT_BILLING.
	 */
	@Override
	public Bundle splitBillingWriteCdr(String adk_data)
	{
		Bundle adkData =  null;

		String splitBillingWriteCdrAdkURL = UrlRegistry.getInstance().getUrl("CALL_CDR_SPLIT_BILLING");

		SecureLog.infoStrict(logTag, "url: " + splitBillingWriteCdrAdkURL);
		if(splitBillingWriteCdrAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling splitBillingWriteCdr ADK *******");
			adkData = BackProcessorService.webRequest.postXml(splitBillingWriteCdrAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to the TRANSFER_CALL key. The status of a transfer is read through transferCallStatus,
	 * which uses TRANSFER_CALL_STATUS.
	 */
	@Override
	public Bundle softHardTransfer(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String transferCallAdkURL = UrlRegistry.getInstance().getUrl("TRANSFER_CALL");
		
		SecureLog.infoStrict(logTag, "url: " + transferCallAdkURL);
		if(transferCallAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling softHardTransfer ADK *******");
			adkData = BackProcessorService.webRequest.postXml(transferCallAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Does no URL lookup. It checks only that the body is non-null and delegates URL and transport
	 * to webRequest.postGetDataChannel, passing bodyType and action through unchanged.
	 */
	@Override
	public Bundle postGetDataChannel(String adk_data, String bodyType, int action)
	{
		Bundle adkData =  null;
		
		if( adk_data!= null)
		{
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			SecureLog.infoRedacted(this.logTag, "****** Calling postGetDataChannel ADK *******");
			adkData = BackProcessorService.webRequest.postGetDataChannel(adk_data, bodyType, action);
			if(adkData!=null)
			{
				// Tags the response as "GET_DATA_CHANNEL", so an SSL handshake error here sets the
				// certificate flag to true, as in getDataChannel.
				setCertificateValidFlag(adkData.getString("exception[1]"),"GET_DATA_CHANNEL");
			}
			return adkData;
		}
		else
		{
			// A null body returns an empty Bundle, which parallels the missing-URL case in the
			// other methods.
			return new Bundle();
		}
	}

	/**
	 * Reads a relation from GET_RELATION. getRelationRange queries GET_RELATION_RANGE.
	 */
	@Override
	public Bundle getRelation(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getRelationRngAdkURL = UrlRegistry.getInstance().getUrl("GET_RELATION");
		
		SecureLog.infoStrict(logTag, "url: " + getRelationRngAdkURL);
		if(getRelationRngAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling getRelation ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(getRelationRngAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts to CHANGE_SUBSCRIPTION_PLAN. Its banner log reuses the SendEmailSmsService text, so in
	 * logs this call looks like sendEmailSmsService.
	 */
	@Override
	public Bundle changeSubscriptionPlan(Bundle bundle)
	{
		Bundle adkData =  null;
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String changePlanAdkURL = UrlRegistry.getInstance().getUrl("CHANGE_SUBSCRIPTION_PLAN");
		if(changePlanAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling SendEmailSmsService ADK *******");
			SecureLog.infoStrict(logTag, "/adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(changePlanAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}

			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Builds the URL from DEL_DEVICE_SCHEDULE and the bundle, then fetches it with requestData.
	 * delDeviceFromSchedule does the same with the DEL_DEVICE_FROM_SCHEDULE key.
	 */
	@Override
	public Bundle delDeviceSchedule(Bundle bundle)
	{
		Bundle adkData =  null;

		String delteDeviceFromScheduleAdkURL = UrlRegistry.getInstance().buildUrl("DEL_DEVICE_SCHEDULE", bundle);

		SecureLog.infoStrict(logTag, "url: " + delteDeviceFromScheduleAdkURL);
		if(delteDeviceFromScheduleAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling setActionDelDeviceSchedule ADK *******");
			adkData = BackProcessorService.webRequest.requestData(delteDeviceFromScheduleAdkURL);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Writes the allow-ANI setting through SET_ALLOW_ANI. getAllowAni reads it from GET_ALLOW_ANI.
	 */
	@Override
	public Bundle setAllowAni(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String setAllowAniAdkURL = UrlRegistry.getInstance().getUrl("SET_ALLOW_ANI");
		
		SecureLog.infoStrict(logTag, "url: " + setAllowAniAdkURL);
		if(setAllowAniAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling setAllowAni ADK *******");
			adkData = BackProcessorService.webRequest.postXml(setAllowAniAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to SET_SCHEDULE.
	 */
	@Override
	public Bundle setSchedule(Bundle bundle)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String setScheduleAdkURL = UrlRegistry.getInstance().getUrl("SET_SCHEDULE");
		
		SecureLog.infoStrict(logTag, "url: " + setScheduleAdkURL);
		if(setScheduleAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling setSchedule ADK *******");
			adkData = BackProcessorService.webRequest.postXml(setScheduleAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Removes an E911 subscriber via postXml2, the variant shared with the other E911 subscriber
	 * and address calls.
	 */
	@Override
	public Bundle deleteE911Subscriber(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String deleteE911SubscriberAdkURL = UrlRegistry.getInstance().getUrl("DELETE_E911_SUBSCRIBER");
		
		SecureLog.infoStrict(logTag, "url: " + deleteE911SubscriberAdkURL);
		if(deleteE911SubscriberAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling deleteE911Susbcriber ADK *******");
			SecureLog.infoStrict(logTag,  " /adk Data ="+adk_data);
			adkData = BackProcessorService.webRequest.postXml2(deleteE911SubscriberAdkURL, adk_data, false);
					
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Same flow as pruneRelation but uses the PRUNE_RELATIONS_NEW key.
	 */
	@Override
	public Bundle pruneRelationNew(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String pruneRelationRngAdkURL = UrlRegistry.getInstance().getUrl("PRUNE_RELATIONS_NEW");
		
		SecureLog.infoStrict(logTag, "url: " + pruneRelationRngAdkURL);
		if(pruneRelationRngAdkURL != null)
		{
			SecureLog.infoStrict(logTag, "/adk Data =  "+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling New pruneRelation ADK *******");	
			adkData = BackProcessorService.webRequest.postXml(pruneRelationRngAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Appends the caller's extra string after "&" to the built query. For example, a query "a=1"
	 * and extra "order=3,1" give the body "a=1&order=3,1". A null extra is concatenated as the
	 * text "null".
	 */
	@Override
	public Bundle sortBroadcastCallExtensionNumbers(Bundle bundle, String adk_DataToCode)
	{
		Bundle adkData =  null;

		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		adk_data += "&" + adk_DataToCode;

		String updateBroadcastCallExtensionAdkURL = UrlRegistry.getInstance().getUrl("SORT_BROADCAST_CALL_EXT_NUMBERS");
		
		SecureLog.infoStrict(logTag, "url: " + updateBroadcastCallExtensionAdkURL);
		if(updateBroadcastCallExtensionAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling sortBroadcastCallExtensionNumber ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(updateBroadcastCallExtensionAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	@Override
	public Bundle getE911TermsAndConditions(Bundle bundle)
	{
		// Ignores the bundle and posts an empty body with postXml's third argument set to true.
		Bundle adkData =  null;
		
		String getE911TermsAndConditionAdkURL = UrlRegistry.getInstance().getUrl("GET_E911_TERMS_AND_CONDITIONS");
		
		SecureLog.infoStrict(logTag, "url: " + getE911TermsAndConditionAdkURL);
		if(getE911TermsAndConditionAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling getE911TermsandConditions ADK *******");	
			adkData = BackProcessorService.webRequest.postXml(getE911TermsAndConditionAdkURL, "", true);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to GET_CYCLE_USAGE and returns the response bundle.
	 */
	@Override
	public Bundle getCycleUsage(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getCycleUsageAdkURL = UrlRegistry.getInstance().getUrl("GET_CYCLE_USAGE");
		
		SecureLog.infoStrict(logTag, "url: " + getCycleUsageAdkURL);
		if(getCycleUsageAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data =" + adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getCycleUsage ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getCycleUsageAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Returns from a single statement after the if block instead of inside it. The result is the
	 * same: the response on a resolved URL, or an empty Bundle when UPDATE_USER_DEVICE is missing.
	 */
	@Override
	public Bundle updateUserDevice(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String update_user_device = UrlRegistry.getInstance().getUrl("UPDATE_USER_DEVICE");
		
		SecureLog.infoStrict(logTag, "url: " + update_user_device);
		if(update_user_device != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling updateUserDevice ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(update_user_device, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
		}
		else
		{
			return new Bundle();
		}	
		// Reached only after a request was sent, so this returns the postXml result, which may be
		// null.
		return adkData;
	}

	/**
	 * Reads the allow-ANI setting from the GET_ALLOW_ANI key.
	 */
	@Override
	public Bundle getAllowAni(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getAllowAniAdkURL = UrlRegistry.getInstance().getUrl("GET_ALLOW_ANI");
		
		SecureLog.infoStrict(logTag, "url: " + getAllowAniAdkURL);
		if(getAllowAniAdkURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data ="+adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getAllowAni ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getAllowAniAdkURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Posts the query to GET_GUEST and returns the response.
	 */
	@Override
	public Bundle getGuest(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getGuestURL = UrlRegistry.getInstance().getUrl("GET_GUEST");
		
		SecureLog.infoStrict(logTag, "url: " + getGuestURL);
		if(getGuestURL != null)
		{
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data);
			SecureLog.infoRedacted(this.logTag, "****** Calling getGuest ADK *******");
			adkData = BackProcessorService.webRequest.postXml(getGuestURL, adk_data, false);
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Fetches a URL that buildUrl builds from the bundle and the DEL_DEVICE_FROM_SCHEDULE key. No
	 * body is sent, because requestData takes only the URL.
	 */
	@Override
	public Bundle delDeviceFromSchedule(Bundle bundle)
	{
		Bundle adkData =  null;

		String delDeviceFromScheduleURL = UrlRegistry.getInstance().buildUrl("DEL_DEVICE_FROM_SCHEDULE", bundle);
		
		SecureLog.infoStrict(logTag, "url: " + delDeviceFromScheduleURL);
		if(delDeviceFromScheduleURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling setActionDelDeviceFromSchedule ADK *******");
			adkData = BackProcessorService.webRequest.requestData(delDeviceFromScheduleURL);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}

	/**
	 * Reads the broadcast extension numbers from GET_BROADCAST_CALL_EXT_NUMBERS.
	 * sortBroadcastCallExtensionNumbers reorders them through SORT_BROADCAST_CALL_EXT_NUMBERS.
	 */
	@Override
	public Bundle getBroadcastCallExtensionNumbers(Bundle bundle)
	{
		Bundle adkData =  null;
		
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		String getBroadcastCallExtensionNumberAdkURL = UrlRegistry.getInstance().getUrl("GET_BROADCAST_CALL_EXT_NUMBERS");
		
		SecureLog.infoStrict(logTag, "url: " + getBroadcastCallExtensionNumberAdkURL);
		if(getBroadcastCallExtensionNumberAdkURL != null)
		{
			SecureLog.infoRedacted(this.logTag, "****** Calling getBroadcastCallExtensionNumber ADK *******");
			SecureLog.infoStrict(logTag, " /adk Data = " + adk_data );
			adkData = BackProcessorService.webRequest.postXml(getBroadcastCallExtensionNumberAdkURL, adk_data, false);
			
			if(adkData!=null)
			{
				handleCertificateException(adkData.getString("exception[1]"));
			}
			return adkData;
		}
		else
		{
			return new Bundle();
		}
	}
	
	// Takes the cltoken entry out of the bundle and appends it to the end of the query.
	String buildQueryWithToken(Bundle bundle)
	{
		// Stays empty when the bundle has no cltoken key. In that case the result is exactly what
		// buildQuery returns.
		String token = "";
		// Iterates over an array copy of the key set because removing from the Bundle while
		// iterating its live keySet view would throw ConcurrentModificationException. A null
		// bundle throws NullPointerException here.
		for (String key : bundle.keySet().toArray(new String[0])) {
			String value = bundle.getString(key);
			// Key matching ignores case, so "CLTOKEN" and "ClToken" are both removed. If several
			// such keys exist, all are removed and the value of the last one iterated is kept.
			if(!TextUtils.isEmpty(key) && key.equalsIgnoreCase("cltoken"))
			{
				// Removing the entry changes the caller's bundle. The token no longer appears in
				// the query built below, and it is not in the bundle after this method returns.
				bundle.remove(key);
				token = value;
			}
		}
		String adk_data = UrlRegistry.getInstance().buildQuery(bundle);
		// The token is appended under the lowercase key "cltoken" whatever case it had in the
		// bundle. For example, {user=a, CLTOKEN=x} becomes the query for user=a followed by
		// "&cltoken=x".
		if (!TextUtils.isEmpty(token))
			adk_data = adk_data + "&cltoken=" + token;
		return adk_data;
	}

}
