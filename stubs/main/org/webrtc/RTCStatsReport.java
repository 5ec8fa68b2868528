// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// the stats of one PeerConnection, by id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {

  private final Map<String, RTCStats> stats;

  RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }

  public Map<String, RTCStats> getStatsMap() { return stats; }
}
