// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// only the type is used here.
package org.webrtc;

public class MediaConstraints {}
