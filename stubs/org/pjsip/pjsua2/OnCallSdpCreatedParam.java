/* Stand-in for PJSIP's pjsua2 Java API (org.pjsip.pjsua2, not served; a native SIP stack with an audio device),
 * written from this app's callers. A callback parameter. */
package org.pjsip.pjsua2;

public class OnCallSdpCreatedParam {
}
