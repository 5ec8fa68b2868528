// Stand-in for libwebrtc (org.webrtc), whose Maven package holds only Android native libraries:
// a PeerConnection that writes its offer from its transceivers and takes the remote tracks, their
// frame size (a=imageattr) and its connection state from the answer. No media crosses a network.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  public static class IceServer {}

  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics;
    public BundlePolicy bundlePolicy;
    public ContinualGatheringPolicy continualGatheringPolicy;

    /**
     * The ICE server list is dropped here, while libwebrtc's RTCConfiguration keeps it for
     * gathering.
     */
    public RTCConfiguration(List<IceServer> iceServers) {}
  }

  public interface Observer {
    void onSignalingChange(SignalingState state);
    void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel channel);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    void onConnectionChange(PeerConnectionState state);
  }

  private static final Pattern SIZE = Pattern.compile("a=imageattr:\\S+ send \\[x=(\\d+),y=(\\d+)\\]");

  private final Observer observer;
  private final List<MediaStreamTrack.MediaType> kinds = new ArrayList<>();
  private final List<RtpTransceiver.RtpTransceiverDirection> directions = new ArrayList<>();
  private final List<MediaStreamTrack> tracks = new CopyOnWriteArrayList<>();
  private SessionDescription local;
  private volatile IceGatheringState gathering = IceGatheringState.NEW;

  PeerConnection(Observer observer) { this.observer = observer; }

  public void addTransceiver(MediaStreamTrack.MediaType kind, RtpTransceiver.RtpTransceiverInit init) {
    kinds.add(kind);
    directions.add(init.direction);
  }

  public void createOffer(SdpObserver o, MediaConstraints constraints) {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int i = 0; i < kinds.size(); i++) {
      boolean video = kinds.get(i) == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
          .append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\n")
          .append("a=").append(directions.get(i).sdp()).append("\r\n")
          .append(video ? "a=rtpmap:96 H264/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
    }
    // The offer is delivered synchronously on the caller's thread; libwebrtc calls the SdpObserver
    // back asynchronously from its signaling thread.
    o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
  }

  /** Setting the offer gathers candidates; with no ICE servers that completes at once. */
  public void setLocalDescription(SdpObserver o, SessionDescription offer) {
    local = offer;
    // Gathering is marked complete at once, with no observer events, unlike libwebrtc, which
    // gathers host candidates asynchronously.
    gathering = IceGatheringState.COMPLETE;
    o.onSetSuccess();
  }

  public SessionDescription getLocalDescription() { return local; }

  public IceGatheringState iceGatheringState() { return gathering; }

  /** Each answered section that sends (and has a port) brings a remote track. */
  public void setRemoteDescription(SdpObserver o, SessionDescription answer) {
    String[] sections = answer.description.split("\r?\n(?=m=)");
    if (local == null || answer.type != SessionDescription.Type.ANSWER
        || !sections[0].startsWith("v=0") || sections.length - 1 != kinds.size()) {
      o.onSetFailure("answer does not match the offer");
      return;
    }
    o.onSetSuccess();
    for (int i = 1; i < sections.length; i++) {
      String m = sections[i];
      if (m.matches("m=\\w+ 0 [\\s\\S]*") || !(m.contains("a=sendonly") || m.contains("a=sendrecv"))) continue;
      Matcher size = SIZE.matcher(m);
      boolean hasSize = size.find();
      MediaStreamTrack t = kinds.get(i - 1) == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack()
          : new VideoTrack(hasSize ? Integer.parseInt(size.group(1)) : 0, hasSize ? Integer.parseInt(size.group(2)) : 0);
      tracks.add(t);
      observer.onAddTrack(new RtpReceiver(t), new MediaStream[0]);
    }
    // The state follows only from whether any track arrived, and at once; libwebrtc reports it
    // from ICE and DTLS progress, in steps.
    observer.onConnectionChange(tracks.isEmpty() ? PeerConnectionState.FAILED : PeerConnectionState.CONNECTED);
  }

  /** inbound-rtp entries for the video that was decoded. */
  public void getStats(RTCStatsCollectorCallback callback) {
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    for (MediaStreamTrack t : tracks) {
      if (!(t instanceof VideoTrack)) continue;
      VideoTrack v = (VideoTrack) t;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("kind", "video");
      m.put("framesDecoded", v.framesDecoded);
      m.put("frameWidth", (long) v.width);
      m.put("frameHeight", (long) v.height);
      stats.put("IT" + stats.size(), new RTCStats("inbound-rtp", m));
    }
    callback.onStatsDelivered(new RTCStatsReport(stats));
  }

  public void dispose() {
    for (MediaStreamTrack t : tracks) t.dispose();
    tracks.clear();
  }
}
