/*
 * Builds a P-Access-Network-Info header value that describes the current access network. update()
 * reads the connection type from ConnectivityReceiver and refreshes the country code and UTC
 * offset. It then fills technology and cellId from either the Wi-Fi connection or the telephony
 * cell list. format() and toString() join these shared fields into a Wi-Fi or cellular string. The
 * fields persist between calls, so format() reflects the latest update() that filled them.
 */
package app.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.sydera.myids.app.MyIDsApplication;
import com.sydera.myids.service.receivers.ConnectivityReceiver;

import app.log.SecureLog;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the P-Access-Network-Info value from the current Wi-Fi or cell data. Call update() first,
 * because format() returns null until technology, cellId and timeZone are set.
 */
public class PaniHeader {
	private final static String TAG        = "PANIHeader";
	private final static String HEADER_NAME   = "P-Access-Network-Info";
	/**
	 * The leading space is kept in both formats, so toString gives "P-Access-Network-Info: value".
	 * The first placeholder receives getWifiStandard's result, so "11n" becomes "IEEE-802.11n".
	 */
	private final static String WLAN_FORMAT   =  " IEEE-802.%s;country=%s;i-wlan-node-id=%s;local-time-zone=UTC%s";
	/**
	 * Both prefix constants end with "=", so technology and cellId join directly, e.g. "
	 * 3GPP-GERAN;cgi-3gpp=3102601a2b00ff;local-time-zone=UTC+05:30".
	 */
	private final static String CELL_FORMAT   =  " %s%s;local-time-zone=UTC%s";
	private final static String GERAN_PREFIX = "3GPP-GERAN;cgi-3gpp=";
	private final static String EUTRAN_PREFIX = "3GPP-EUTRAN; utran-cellid-3gpp=";

	ConnectivityManager connectivityManager;
	/**
	 * format() needs technology, cellId and timeZone. update() overwrites technology and cellId
	 * only when a read succeeds and never resets them, so after a failed read the earlier values
	 * remain.
	 */
	String technology = null;
	String countryIso = null;
	String cellId = null;
	String timeZone = null;
	/**
	 * Holds the last connection type read by update(); format() produces output only for TYPE_WIFI
	 * and TYPE_MOBILE.
	 */
	int networkType = 0;

	/**
	 * Returns value HEADER_NAME
	 */
	public String getHeaderName() {
		return HEADER_NAME;
	}
	/**
	 * new Date() used to retrieve timezone of the phone.
	 *
	 */
	private void updateTimeZone() {
		// The "Z" pattern gives the default time zone's offset at the current instant as a sign
		// and four digits, such as "+0530", so daylight saving is reflected.
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("Z");
		String timeZo;
		Date currentDate = new Date(System.currentTimeMillis());
		timeZo = mSimpleDateFormat.format(currentDate);
		timeZone = timeZo;
		// Inserts a colon two characters from the end, so "+0530" becomes "+05:30". A string of
		// three or fewer characters is stored unchanged.
		if(timeZo != null && timeZo.length() > 3) {
			// String is expected to be "+hhmm" or "-hhmm". Insertion of ":" here
			timeZone = timeZo.substring(0, timeZo.length() - 2) + ":" + timeZo.substring(timeZo.length() - 2) ;
		}
	}

	/**
	 * Ignores every argument and stores a fixed twenty-character string of zeros, so every CDMA
	 * cell reports the same identifier.
	 */
	private void clearCellId(int networkId, int basestationId, int latitude, int longitude, int systemId)
	{
		cellId = "00000000000000000000";
	}

	private void setGsmCellId(int mcc, int mnc, int lac, int cellId)
	{
		// Decimal MCC and MNC followed by lowercase hex padded to 4 digits. For example, mcc 310,
		// mnc 260, lac 6699 and cid 255 give "3102601a2b00ff".
		this.cellId = String.format(Locale.US, "%03d%02d%04x%04x", mcc, mnc, lac, cellId);
	}

	private void setLteCellId(int mcc, int mnc, int tac, int cellId)
	{
		// Same layout as setGsmCellId, but the cell identity is padded to seven hex digits: mcc
		// 310, mnc 260, tac 6699 and ci 255 give "3102601a2b00000ff". Values wider than their
		// padding are written in full, so the length is not fixed.
		this.cellId = String.format(Locale.US, "%03d%02d%04x%07x", mcc, mnc, tac, cellId);

	}

	public String format()
	{
		String retVal = null;
		// A null in any of these three fields means update() has not yet filled them; countryIso
		// is checked only in the Wi-Fi case.
		if (technology == null || cellId == null || timeZone == null) {
			return retVal;
		}
		// Any connection type other than Wi-Fi or mobile leaves retVal null.
		switch(networkType) {
			case ConnectivityReceiver.TYPE_WIFI: // Wi-Fi
				// Without a network country code the Wi-Fi case yields null, even when technology
				// and cellId are set.
				if( countryIso != null)
					retVal = String.format(WLAN_FORMAT, technology, countryIso, cellId, timeZone);
				break;
			case ConnectivityReceiver.TYPE_MOBILE: // mobile
				retVal = String.format(CELL_FORMAT, technology, cellId, timeZone);
				break;
		}
		return retVal;
	}

	public String getWifiMacAddress() {
		String wifiMac = "";
		try {
			// Only the first interface named wlan0, compared without regard to case, is used. If
			// there is none, or listing throws, the empty string is returned.
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}
				StringBuilder res = new StringBuilder();

				for (byte b : macBytes) {
					// Masking with 0xFF maps signed bytes to 0 to 255, and a single digit gets a
					// leading zero, so bytes 0x0a and 0xff end as "0a:ff" once the trailing colon
					// is removed.
					String hexString = Integer.toHexString(b & 0xFF);
					if(hexString.length() == 1) hexString = '0' + hexString;
					res.append(hexString + ":");
				}

				if (res.length() > 0) {
					res.deleteCharAt(res.length() - 1);
				}
				return res.toString();
			}
		} catch (Exception ex) {

		}
		return wifiMac;
	}


	public boolean update()
	{
		boolean retval = false;
		// The country code and time zone are refreshed on every call, whatever the network type.
		Context context = MyIDsApplication.getContext();
		loadCountryIso(context);
		updateTimeZone();

		networkType = ConnectivityReceiver.getConnectionType(context);
		// Returns false for any type other than Wi-Fi or mobile, and technology and cellId keep
		// their earlier values.
		switch(networkType) {
			case ConnectivityReceiver.TYPE_WIFI: // Wi-Fi
				retval = readWifiInfo(context);
				break;
			case ConnectivityReceiver.TYPE_MOBILE: // mobile
				retval = readCellInfo(context);
				break;
		}
		return retval;
	}

	private boolean readCellInfo(Context context)
	{
		boolean retl = false;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// A SecurityException from this call is logged, and the method returns false with the
			// earlier fields left intact.
			List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
			if (cellInfoList != null) {
				for (final CellInfo info : cellInfoList) {
					// Unregistered cells are skipped unless the list holds exactly one entry. Each
					// matching entry overwrites the fields, so the last one in the list wins.
					if (!info.isRegistered() && cellInfoList.size() != 1) {
						continue;
					}
					if (info instanceof CellInfoGsm) {
						technology = GERAN_PREFIX;
						final CellIdentityGsm identityGsm = ((CellInfoGsm) info).getCellIdentity();
						setGsmCellId(identityGsm.getMcc(),
								identityGsm.getMnc(), identityGsm.getLac(),
								identityGsm.getCid());
						retl = true;
					} else if (info instanceof CellInfoCdma) {
						technology = GERAN_PREFIX;
						final CellIdentityCdma identityCdma = ((CellInfoCdma) info).getCellIdentity();
						clearCellId(
								identityCdma.getNetworkId(              ),
								identityCdma.getBasestationId(          ),
								identityCdma.getLatitude(               ),
								identityCdma.getLongitude(              ),
								identityCdma.getSystemId()
						);
						retl = true;
					} else if (info instanceof CellInfoWcdma) {
						technology = GERAN_PREFIX;
						final CellIdentityWcdma identityWcdma = ((CellInfoWcdma) info).getCellIdentity();
						setGsmCellId(
								identityWcdma.getMcc(    ),
								identityWcdma.getMnc(    ),
								identityWcdma.getLac(    ),
								identityWcdma.getCid()
						);
						retl = true;
					} else if (info instanceof CellInfoLte) {
						technology = EUTRAN_PREFIX;
						final CellIdentityLte identityLte = ((CellInfoLte) info).getCellIdentity();
						setLteCellId(identityLte.getMcc(), identityLte.getMnc(), identityLte.getTac(), identityLte.getCi());
						retl = true;
					}
				}
			}
		} catch(SecurityException e) {
			SecureLog.error(TAG, e.getMessage());
		}
		return retl;
	}

	private boolean readWifiInfo(Context context)
	{
		// Get WiFi network information
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wiFiInfo = wifiManager.getConnectionInfo();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Frequency in MHz divided by 100 selects the band, so 2437 becomes 24. Before
			// Lollipop the frequency is not read and plain "11" is used.
			technology = getWifiStandard(wiFiInfo.getFrequency() / 100, wiFiInfo.getLinkSpeed());
		} else {
			technology = "11";
		}

		// The node id is the wlan0 MAC from getWifiMacAddress, which may be empty; the method
		// returns true either way.
		cellId = getWifiMacAddress();

		return true;
	}


	private void loadCountryIso(Context context)
	{
		countryIso = null;
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tel) {
			// getNetworkCountryIso gives the lowercase ISO 3166-1 code of the registered network,
			// such as "us".
			countryIso = tel.getNetworkCountryIso();
		}
	}

	@Override
	public String toString() {
		// When format() returns null, this yields "P-Access-Network-Info:null".
		return getHeaderName() + ":" + format();
	}

	/**
	 * The channel argument is the frequency in MHz divided by 100. For example, 2437 gives 24,
	 * 5040 gives 50 and 5180 gives 51. A value outside 24, 37 and 50 to 59, or a link speed not listed
	 * for its band, leaves plain "11".
	 */
	String getWifiStandard(int channel, int linkSpeed) {

		StringBuilder wifiStandardBuilder = new StringBuilder();
		wifiStandardBuilder.append("11");
		switch(channel){

			case 24:// 2.4ghz
				if( linkSpeed == 1 || linkSpeed == 2 || linkSpeed == 5 || linkSpeed == 11 ){
					wifiStandardBuilder.append("b");
				}else if( linkSpeed == 6 || linkSpeed == 9 || linkSpeed == 12 || linkSpeed == 18 || linkSpeed == 24
						|| linkSpeed == 36 || linkSpeed == 48 || linkSpeed == 54){
					wifiStandardBuilder.append("g");
				} else if( linkSpeed > 54 ){
					wifiStandardBuilder.append("n");
				}
				break;
			// The 3.7 GHz band gives "11a" whatever the link speed.
			case 37:
				wifiStandardBuilder.append("a");
				break;
			case 50:// 5ghz
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				if( linkSpeed == 6 || linkSpeed == 9 || linkSpeed == 12 || linkSpeed == 18 || linkSpeed == 24
						|| linkSpeed == 36 || linkSpeed == 48 || linkSpeed == 54){
					wifiStandardBuilder.append("a");
				} else if(linkSpeed > 54 && linkSpeed <= 150) {
					wifiStandardBuilder.append("n");
				}
				break;
		}
		return wifiStandardBuilder.toString();
	}
}
