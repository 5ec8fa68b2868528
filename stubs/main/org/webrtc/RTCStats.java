// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// one entry of a stats report.
package org.webrtc;

import java.util.Map;

public class RTCStats {

  private final String type;
  private final Map<String, Object> members;

  RTCStats(String type, Map<String, Object> members) {
    this.type = type;
    this.members = members;
  }

  public String getType() { return type; }

  public Map<String, Object> getMembers() { return members; }
}
