// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// receives a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
