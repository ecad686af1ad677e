/*
 * Sends a broadcast Intent as one explicit broadcast per resolved receiver package, and throws
 * IntentResolveException when no receiver resolves it. queryResolveInfos builds the receiver list,
 * and broadcastIntent copies the intent once for each receiver. sendBadgeBroadcast tries a
 * badge-count variant first, then falls back to the caller's intent.
 */
package app.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.branding.error.IntentResolveException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class IntentHelper {
    /**
     * Queries with flags 0 through the MAMPackageManagement wrapper. A null result becomes an
     * empty list, so callers test size and need no null check.
     */
    public static List<ResolveInfo> queryResolveInfos(Context context, Intent intent){
        List<ResolveInfo> ri;
        ri = com.microsoft.intune.mam.client.content.pm.MAMPackageManagement.queryBroadcastReceivers(context.getPackageManager(), intent, 0);
        if(ri==null){
            return Collections.emptyList();
        }
        return ri;
    }
    public static void sendBadgeBroadcast(Context context, Intent intent) throws IntentResolveException {
        boolean bDulivered = false;
        // On API 26+ try the badge-count action first; fall back to the original intent if nothing resolves it
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Copying leaves the caller's intent untouched, so the fallback below still sends its
            // original action.
            Intent badgeIntent = new Intent(intent);
            badgeIntent.setAction("android.intent.action.BADGE_COUNT_UPDATE");
            try{
                broadcastIntent(context, badgeIntent);
                bDulivered = true;
            } catch (IntentResolveException e){
                bDulivered = false;
            }
        }
        if(bDulivered==true){
            return;
        }
        // Reached below API 26, or when the badge variant resolved no receiver. An
        // IntentResolveException thrown here goes to the caller.
        broadcastIntent(context, intent);
        return;
    }
    public static void broadcastIntent(Context context, Intent intent) throws IntentResolveException {
        List<ResolveInfo> ri = queryResolveInfos(context, intent);
        if(ri.size()==0){
            throw new IntentResolveException("unable to resolve intent: "+intent.toString());
        }
        Iterator<ResolveInfo> iri = ri.iterator();
        while(iri.hasNext()){
            ResolveInfo rinfo = iri.next();
            Intent resolvedIntent = new Intent(intent);
            if(rinfo!=null){
                // Pinning each copy to one package makes the send explicit. If two ResolveInfo
                // entries share a package, that package gets the intent twice.
                resolvedIntent.setPackage(rinfo.activityInfo.packageName);
                context.sendBroadcast(resolvedIntent);
            }
        }
    }
}
