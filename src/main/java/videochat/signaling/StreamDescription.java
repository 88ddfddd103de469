/*
 * Holds the description of one published or subscribed media stream (id, data/audio/video/screen
 * flags, nick and free-form attributes) and drives the IceLink links that carry its media.
 * parseJson builds an instance from a server message, and toJson and toJsonOffer serialize it
 * back. Each new link goes through prepareLink for logging, packet-loss tracking and the up
 * notification. It is then initialized with local media and either creates an offer, whose SDP
 * goes to a StreamSender or Callback, or waits for a remote offer, which processSignalingForLink
 * accepts and answers. Once setLocalMedia has been called, the instance keeps one link per remote
 * peer in mPeerLinks; otherwise every signaling message targets the single mLink.
 */
package videochat.signaling;

import fm.Log;
import fm.NullableInteger;
import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.AcceptArgs;
import fm.icelink.AcceptCompleteArgs;
import fm.icelink.AcceptFailureArgs;
import fm.icelink.AcceptSuccessArgs;
import fm.icelink.Candidate;
import fm.icelink.CandidateMode;
import fm.icelink.CreateArgs;
import fm.icelink.CreateCompleteArgs;
import fm.icelink.CreateFailureArgs;
import fm.icelink.CreateSuccessArgs;
import fm.icelink.Link;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.OfferAnswer;
import fm.icelink.Stream;
import fm.icelink.UnhandledExceptionArgs;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.CreateVideoRenderProviderArgs;
import fm.icelink.webrtc.GetMediaArgs;
import fm.icelink.webrtc.GetMediaCompleteArgs;
import fm.icelink.webrtc.GetMediaFailureArgs;
import fm.icelink.webrtc.GetMediaSuccessArgs;
import fm.icelink.webrtc.LinkExtensions;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.MediaStream;
import fm.icelink.webrtc.UserMedia;
import fm.icelink.webrtc.VideoRenderProvider;
import fm.icelink.webrtc.VideoStream;

import io.socket.IOAcknowledge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import videochat.view.Callback;
import videochat.view.CustomVideoRenderProvider;
import videochat.view.LocalMedia;

public class StreamDescription implements StreamDescriptionInterface {

  /**
   * Host given as the only STUN entry to every Link.initialize call in this class.
   */
  private static final String STUN = "stun.t-online.de";

  /**
   * Each receiving link renders into a provider of its own, to which the module adds the panel.
   */
  private static final SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> RENDER_PROVIDER_FACTORY =
          new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {

    @Override
    public VideoRenderProvider invoke(CreateVideoRenderProviderArgs args) {
      return new CustomVideoRenderProvider();
    }

  };

  private String mId;
  private boolean mData;
  private boolean hasVideo;
  private boolean hasAudio;
  private boolean mScreen;
  /**
   * -1 means no RTCP report has been seen yet; these two counters sit on the instance, so every
   * link prepared by this object, peer links included, updates the same baseline.
   */
  private int previousAudioPacketsLost = -1;
  private int previousVideoPacketsLost = -1;
  /**
   * Changes only through onClosing, onDestroyed and onDisable; nothing here moves it back to
   * UNKNOWN.
   */
  private StreamState mState = StreamState.UNKNOWN;
  private String mNick;
  /**
   * Starts empty and is replaced by the constructor's attributes when they are non-null; toJson
   * and toJsonOffer write the nick into this same object.
   */
  private JSONObject mAttributes = new JSONObject();


  /**
   * Main link, reassigned by createConnection, createPeerReceptor and
   * createOffer(LocalMediaStream, ...); getLink, the mute methods and non-local signaling all use
   * it.
   */
  public Link mLink;
  public String peerSocket;
  /**
   * Keyed by remote peer id; entries are added by createPeerConnection and removed by
   * closePeerConnection.
   */
  private Map<String, Link> mPeerLinks = new HashMap<>();
  /**
   * Becomes true only in setLocalMedia; it gates setId and decides whether peer signaling looks up
   * mPeerLinks or uses mLink.
   */
  private boolean mLocal;

  /**
   * Both flags start true, so remote audio and video play until one of the setters turns them off.
   */
  private boolean mAudioActive = true;
  private boolean videoActive = true;
  private StreamObserver mObserver = null;
  private LocalMedia localMedia;

  /**
   * Receives link-up, local answer SDP and locally found ICE candidates for this stream; callers
   * of it in this class check for null, except the candidate handler in
   * createOffer(LocalMediaStream, ...).
   */
  public interface StreamObserver {
    void onStreamAvailable(StreamDescription streamDescription);
    void onStreamAnswerReady(StreamDescription streamDescription, Object answer);
    void onStreamCandidateFound(StreamDescription streamDescription, Candidate candidate);
  }

  /**
   * Each key is read in its own try block, so a missing or mistyped key leaves its default (null
   * or false) instead of aborting the parse. The id is read as a long and turned into text, e.g.
   * 42 becomes "42". The nick comes only from attributes.nick; if attributes exist without a nick,
   * the attributes are kept and the nick stays null.
   */
  public static StreamDescription parseJson(JSONObject streamMessage) {
    String sid = null;
    String snick = null;
    boolean sdata = false;
    boolean svideo = false;
    boolean saudio = false;
    boolean sscreen = false;
    JSONObject attributes = null;
    try {
      sid = String.valueOf(streamMessage.getLong("id"));
    } catch (JSONException e) {
    }
    try {
      sdata = streamMessage.getBoolean("data");
    } catch (JSONException e) {
    }
    try {
      svideo = streamMessage.getBoolean("video");
    } catch (JSONException e) {
    }
    try {
      saudio = streamMessage.getBoolean("audio");
    } catch (JSONException e) {
    }
    try {
      sscreen = streamMessage.getBoolean("screen");
    } catch (JSONException e) {
    }
    try {
      attributes = streamMessage.getJSONObject("attributes");
      if (attributes != null) {
        snick = attributes.getString("nick");
      }
    } catch (JSONException e) {
    }

    return new StreamDescription(sid, sdata, svideo, saudio, sscreen, attributes, snick);
  }

  /**
   * The new instance is non-local; a null jattr keeps the empty default attributes.
   */
  public StreamDescription(String id, boolean data, boolean video, boolean audio, boolean screen, JSONObject jattr, String nick) {
    mId = id;
    mData = data;

    hasVideo = video;
    hasAudio = audio;
    mScreen = screen;
    if (jattr!=null) {
      mAttributes = jattr;
    }
    mNick = nick;
  }

  public void setObserver(StreamObserver observer) {
    mObserver = observer;
  }

  /**
   * Writes the nick into mAttributes on every call, so the object exposed in "attributes" is this
   * instance's own; with a null nick, org.json's put removes the "nick" key instead of storing
   * null.
   */
  public JSONObject toJson() {
    JSONObject json_object = new JSONObject();
    try {
      json_object.put("streamId", mId);
      json_object.put("data", mData);
      json_object.put("video", hasVideo);
      json_object.put("audio", hasAudio);
      json_object.put("screen", mScreen);
      json_object.put("browser", "java-icelink");
      if (mAttributes==null) {
        mAttributes = new JSONObject();
      }
      mAttributes.put("nick", mNick);
      json_object.put("attributes", mAttributes);
    } catch (JSONException e) {
      Log.error("Error", e);
    }
    return json_object;
  }

  public String getId() {
    return mId;
  }

  /**
   * Allowed only after setLocalMedia has marked the stream local; remote ids come from parseJson
   * or the constructor.
   */
  public void setId(String id) {
    if (mLocal) {
      mId = id;
    } else {
      throw new UnsupportedOperationException("May not change id of a non-local stream!");
    }
  }

  public boolean isLocal() {
    return mLocal;
  }

  /**
   * For "p2p" the returned object carries the link type under "state". For any other type, an
   * offer is started on mLink with default CreateArgs, and its SDP is not placed in the returned
   * object. Any exception, e.g. from a null linktype or a null mLink, is logged, and the partly
   * filled object is returned.
   */
  public JSONObject toJsonOffer(String linktype) {
    JSONObject json_object = new JSONObject();
    try {
      json_object.put("data", mData);
      json_object.put("audio", hasAudio);
      json_object.put("video", hasVideo);
      json_object.put("browser", "java-icelink");
      if (mAttributes==null) {
        mAttributes = new JSONObject();
      }
      mAttributes.put("nick", mNick);
      json_object.put("attributes", mAttributes);
      if (linktype.equals("p2p")) {
          json_object.put("state", linktype);
      } else {
        CreateArgs ca = new CreateArgs();
        mLink.createOffer(ca);
      }
    } catch (Exception e) {
      Log.error("Error", e);
    }
    return json_object;
  }

  /**
   * The three state setters below only record the state; no link is closed or changed by them.
   */
  public void onClosing() {
    mState = StreamState.CLOSING;
  }

  public void onDestroyed() {
    mState = StreamState.DESTROYED;
  }

  public void onDisable() {
    mState = StreamState.BLOCKED;
  }

  public StreamState getState() {
    return mState;
  }

  public void detachRenderer() {
  }

  public void toggleAudio() {
    setAudioActive(!mAudioActive);
  }

  /**
   * The flag is stored before it is applied, so it keeps the requested value even when no link or
   * remote stream exists yet and nothing is muted now.
   */
  public void setAudioActive(boolean active) {
    mAudioActive = active;
    updateAudioMuteState();
  }

  /**
   * Mutet oder unmutet den empfangenen Strom entsprechend der Audio-Aktiv-Statusvariable.
   */
  private final void updateAudioMuteState() {
    final MediaStream stream;
    // Uses mLink only, so peer links in mPeerLinks are never muted here.
    if (this.getLink() == null) { return; }
    stream = LinkExtensions.getRemoteStream(this.getLink());
    if (stream == null) { return; }
    if (mAudioActive) {
      stream.unmuteAudio();
    } else {
      stream.muteAudio();
    }
  }

  public void setVideoActive(boolean active) {
    videoActive = active;
    updateVideoMuteState();
  }

  /**
   * Blendet Video des empfangenen Stroms ein oder aus. Die entsprechenden Informationen werden
   * dabei einer Statusvariable entnommen.
   */
  private final void updateVideoMuteState() {
    // Returns without change when there is no main link or it has no remote stream yet; otherwise
    // it looks the remote stream up again for the mute call.
    if (this.getLink() == null || LinkExtensions.getRemoteStream(this.getLink()) == null) { return; }
    if (videoActive) {
      LinkExtensions.getRemoteStream(this.getLink()).unmuteVideo();
    } else
    {
      LinkExtensions.getRemoteStream(getLink()).muteVideo();
    }
  }

  public boolean isAudioActive() {
    return mAudioActive;
  }

  /**
   * Prefers the nick field and falls back to attributes.nick; returns null when neither is
   * present.
   */
  public String getNick() {
    if (mNick==null) {
      if (mAttributes != null) {
        try {
          return mAttributes.getString("nick");
        } catch (JSONException e) {
          return null;
        }
      } else {
        return null;
      }
    } else {
      return mNick;
    }
  }

  /**
   * Returns 0 both when "uid" is absent and when it cannot be read as a long, so 0 cannot be told
   * apart from a real uid of 0.
   */
  public Long getUid() {
    if (mAttributes.has("uid") ) {
      try {
        return mAttributes.getLong("uid");
      } catch (JSONException e) {
          Log.error("Error", e);
      }
    }
    return 0L;
  }

  public boolean isClosing() {
    return mState == StreamState.CLOSING;
  }

  /**
   * The peer id joins the stream id and the current time in milliseconds, e.g. id "7" at time 1000
   * gives "7_1000", so repeated links for one stream get different ids.
   */
  private final void prepareLink(final Link link) {
    final String linkId = mId + "_" + System.currentTimeMillis();
    Log.debug("Setting link id to " + linkId);
    link.setPeerId(linkId);

    //1. unchecked exception

    link.addOnUnhandledException(new SingleAction<UnhandledExceptionArgs>() {
      @Override
      public void invoke(UnhandledExceptionArgs e) {
        Log.error("Unhandled exception in link", e.getException());
      }
    });

    //2. receive rtcp from remote peer
    link.addOnReceiveRTCP(new SingleAction<LinkReceiveRTCPArgs>() {
      @Override
      public void invoke(LinkReceiveRTCPArgs args) {
        // Index 0 is treated as the audio total and index 1 as the video total. The first report
        // sets the baselines, so nothing is logged for it. After that, a baseline moves only when
        // the total grows: with baseline 5, a report of 8 logs 3 lost packets and sets the
        // baseline to 8, and a second report of 8 logs nothing.
        int[] packetsLost = link.getInboundPacketsLostRTP();
        if (previousAudioPacketsLost == -1) {
          previousAudioPacketsLost = packetsLost[0];
        }
        if (previousVideoPacketsLost == -1) {
          previousVideoPacketsLost = packetsLost[1];
        }
        int audioLost = packetsLost[0] - previousAudioPacketsLost;
        if (audioLost > 0) {
          Log.info(getId() + " lost audio packets: " + audioLost);
          previousAudioPacketsLost = packetsLost[0];
        }
        int videoLost = packetsLost[1] - previousVideoPacketsLost;
        if (videoLost > 0) {
          Log.info(getId() + " lost video packets: " + videoLost);
          previousVideoPacketsLost = packetsLost[1];
        }
      }
    });

    // 3. CONNECT UP STATE
    link.addOnUp(new SingleAction<LinkUpArgs>() {
      // This is the only place onStreamAvailable is fired, so observers learn of a usable stream
      // only when the link comes up.
      @Override
      public void invoke(LinkUpArgs args) {
        Log.info("Link -> up: " + args.toJson());
        if (mObserver!=null) {
          mObserver.onStreamAvailable(StreamDescription.this);
        }
      }
    });

    // 4. CONNECT DOWN STATE
    link.addOnDown(new SingleAction<LinkDownArgs>() {
      // A link going down is only logged; state, observer and mPeerLinks are left unchanged.
      @Override
      public void invoke(LinkDownArgs args) {
        Log.info("Link -> down: " + args.getReason());
      }
    });

  }

  /**
   * Requests local media, initializes the link with it and sends the resulting offer through the sender.
   */
  private final void createLinkConnection(final Link link, final StreamSender sender) {
        // Fetches fresh local media, initializes the link with an audio and a video stream over
        // it, then creates an offer and sends it; each step starts only from the callback of the
        // one before.
        Log.debug("videochat.signaling.StreamDescription.createLinkConnection()");
      try {
        UserMedia.getMedia(new GetMediaArgs(false, false) {
          {
            setCreateVideoRenderProvider(RENDER_PROVIDER_FACTORY);
            setOnSuccess(new SingleAction<GetMediaSuccessArgs>() {
              @Override
              public void invoke(GetMediaSuccessArgs e) {
                Log.debug("GetUserMedia - success");
                final LocalMediaStream stream = e.getLocalStream();
                // Late candidate mode is used on this path, while the publish and answer paths
                // switch to Early.
                link.setCandidateMode(CandidateMode.Late);
                try {
                  Log.debug("Starting link initialize");

                  // Once initialization completes, the acknowledgement receives the offer SDP as
                  // its first argument and wraps it as {"sdp": ..., "type": "offer"} for the
                  // sender; failures here are printed, not passed to the caller.
                  link.initialize(new String[]{STUN}, new String[]{""}, new String[]{""}, new String[]{""},
                          new Stream[]{new AudioStream(stream), new VideoStream(stream)}, new SingleAction<Link>() {
                            @Override
                            public void invoke(Link link) {
                              Log.debug("Link initialize complete");
                              try {
                                Log.debug("Request create offer");
                                createOffer(link, new IOAcknowledge() {
                                  @Override
                                  public void ack(Object... objects) {
                                    JSONObject body = new JSONObject();
                                    try {
                                      body.put("sdp", objects[0]);
                                      body.put("type", "offer");
                                    } catch (JSONException e) {
                                      Log.error("Error", e);
                                    }
                                    sender.sendMessage(body);
                                  }
                                });
                              } catch (Exception ex) {
                                ex.printStackTrace();
                              }

                            }
                          });
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            });

            setOnComplete(new SingleAction<GetMediaCompleteArgs>() {
              @Override
              public void invoke(GetMediaCompleteArgs e) {
                Log.debug("GetUserMedia - complete ");
              }
            });

            // On media failure nothing is sent, so the remote side never receives an offer for
            // this link.
            setOnFailure(new SingleAction<GetMediaFailureArgs>() {
              @Override
              public void invoke(GetMediaFailureArgs e) {
                Log.error("GetUserMedia - failure ", e.getException());
              }
            });

          }
        });
      } catch (Exception e) {
        Log.error("Error", e);
      }
    }

    /**
     * Requires setLocalMedia to have been called first, since it reuses that shared local media
     * instead of requesting new media; the offer is sent through the sender in the same {"sdp",
     * "type": "offer"} form as createLinkConnection.
     */
    public void createPublishConnection(final Link link, final StreamSender sender) {
    LocalMediaStream stream = localMedia.getMedia();

    link.setCandidateMode(CandidateMode.Early);
    // Only logs candidates; the handler added inside createOffer(Link, ...) is the one that
    // forwards them to the observer.
    link.addOnCandidate(new SingleAction<LinkCandidateArgs>() {
      @Override
      public void invoke(LinkCandidateArgs arg) {
        Log.info("onCandidate send " + arg.toJson());
      }
    });

    try {
      link.initialize(new String[]{STUN}, new String[]{""}, new String[]{""}, new String[]{""},
              new Stream[]{new AudioStream(stream), new VideoStream(stream)}, new SingleAction<Link>() {
                @Override
                public void invoke(Link link) {
                  try {
                    createOffer(link, new IOAcknowledge() {
                      @Override
                      public void ack(Object... objects) {
                        JSONObject body = new JSONObject();
                        try {
                          body.put("sdp", objects[0]);
                          body.put("type", "offer");
                        } catch (JSONException e) {
                          Log.error("Error", e);
                        }
                        sender.sendMessage(body);
                      }
                    });
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds a fresh main link, replacing any earlier mLink reference, and starts the media request
   * and offer flow on it.
   */
  public void createConnection(final StreamSender sender) {
    Log.debug("videochat.signaling.StreamDescription.createConnection()");
    mLink = new Link();
    prepareLink(mLink);
    createLinkConnection(mLink, sender);
  }

  /**
   * Each call registers another onCandidate handler on the link. The acknowledgement is called
   * only on success, with the SDP message, while failure and completion are only logged.
   */
  public void createOffer(Link link, final IOAcknowledge ack) {
    CreateArgs ca = new CreateArgs();
    ca.setOnSuccess(new SingleAction<CreateSuccessArgs>() {
      @Override
      public void invoke(CreateSuccessArgs args) {
        ack.ack(args.getOfferAnswer().getSdpMessage());
        Log.info("createOffer - SUCCESS! " + args.toJson());
      }
    });

    ca.setOnFailure(new SingleAction<CreateFailureArgs>() {
      @Override
      public void invoke(CreateFailureArgs args) {
        Log.warn("createOffer - FAILURE! " + args.toJson());
      }
    });

    ca.setOnComplete(new SingleAction<CreateCompleteArgs>() {
      @Override
      public void invoke(CreateCompleteArgs arg) {
        Log.info("createOffer - COMPLETE! " + arg.toJson());
      }
    });

    link.addOnCandidate(new SingleAction<LinkCandidateArgs>() {
      @Override
      public void invoke(LinkCandidateArgs arg) {
        Log.info("createOffer - onCandidate:" + arg.toJson());
        if (mObserver != null) {
          mObserver.onStreamCandidateFound(StreamDescription.this, arg.getCandidate());
        }
      }
    });
    try {
      Log.debug("Starting create offer " + link.getEarlyCandidatesTimeout() + " ");
      link.createOffer(ca);
    } catch (Exception e) {
      Log.error("Error", e);
    }
  }

  /**
   * Requests local media for the answering side; only a success handler is set, so a media failure
   * goes no further than this request.
   */
  private final void prepareAnswer(final Link link, final OfferAnswer offer) {
    Log.debug("Prepare Answer");
    try {
      UserMedia.getMedia(new GetMediaArgs(false, false) {
        {
          setCreateVideoRenderProvider(RENDER_PROVIDER_FACTORY);
          setOnSuccess(new SingleAction<GetMediaSuccessArgs>() {
            @Override
            public void invoke(GetMediaSuccessArgs e) {
              try {
                initLink(link, offer, e.getLocalStream());
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          });
        }
      });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Early candidate mode is set before initialize, and once initialization completes, the captured
   * link (not the callback argument) is passed on to accept the offer.
   */
  private final void initLink(final Link link, final OfferAnswer offer, final LocalMediaStream localStream) throws Exception {
    Log.debug("Init Link");
    link.addOnCandidate(new SingleAction<LinkCandidateArgs>() {
      @Override
      public void invoke(LinkCandidateArgs args) {
        Log.debug("Link -> onCandidate -> " + args.toJson());
      }

    });

    link.setCandidateMode(CandidateMode.Early);

    link.initialize(new String[]{STUN}, new String[]{""}, new String[]{""}, new String[]{""},
            new Stream[]{
                    new AudioStream(localStream),
                    new VideoStream(localStream)},
            new SingleAction<Link>() {
              @Override
              public void invoke(final Link initializedLink) {
                try {

                  invokeLink(link, offer);

                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            });
  }

  /**
   * Accepts the remote offer. On success it creates an answer and hands it to the observer as
   * {"type": "answer", "sdp": ...}; with no observer set, the answer is created but not delivered.
   * A failed accept is only logged.
   */
  private final void invokeLink(final Link link, final OfferAnswer offer) throws Exception {
    Log.debug("Invoke Link");
    AcceptArgs aa = new AcceptArgs(offer);
    aa.setOnSuccess(new SingleAction<AcceptSuccessArgs>() {
      @Override
      public void invoke(AcceptSuccessArgs e) {
        CreateArgs ca = new CreateArgs();
        ca.setOnSuccess(new SingleAction<CreateSuccessArgs>() {
          @Override
          public void invoke(CreateSuccessArgs e) {
            Log.debug("createAnswer -> onSuccess " + e.toJson());
            if (mObserver!=null) {
              JSONObject answer = new JSONObject();
              try {
                answer.put("type", "answer");
                answer.put("sdp", e.getOfferAnswer().getSdpMessage());
              } catch (JSONException e1) {
                Log.error("Error", e1);
              }
              mObserver.onStreamAnswerReady(StreamDescription.this, answer);
            }
            super.invoke(e);
          }
        });
        ca.setOnComplete(new SingleAction<CreateCompleteArgs>() {
          @Override
          public void invoke(CreateCompleteArgs e) {
            Log.debug("createAnswer -> onComplete " + e.toJson());
            super.invoke(e);
          }
        });

        try {
          link.createAnswer(ca);
        } catch (Exception e1) {
          Log.error("Error",e1);
        }
      }
    });

    aa.setOnFailure(new SingleAction<AcceptFailureArgs>() {
      @Override
      public void invoke(AcceptFailureArgs e) {
        Log.error("Accepting remote SDP failed: " + e.toJson());
      }
    });

    aa.setOnComplete(new SingleAction<AcceptCompleteArgs>() {
      @Override
      public void invoke(AcceptCompleteArgs e) {
      }
    });

    link.accept(aa);
  }

  /**
   * Only JSONObject messages are handled; anything else is dropped without a log. The "type" field
   * picks among offer, answer and candidate, and both SDP kinds get tie-breaker "1". Any
   * exception, including from a null link or a missing key, is caught and logged.
   */
  private final void processSignalingForLink(Link link, Object msg) {
    if (msg instanceof JSONObject) {
      try {

        JSONObject myEvtData = (JSONObject) msg;
        String messageType = myEvtData.getString("type");
        Log.debug("Received signaling for link: " + messageType + " " + myEvtData.toString());
        if ("offer".equals(messageType)) {

          final OfferAnswer offer = new OfferAnswer();
          offer.setSdpMessage(myEvtData.getString("sdp"));
          offer.setIsOffer(true);
          offer.setTieBreaker("1");

          // An offer sets up the whole answering chain: media, then initialization, then accept,
          // then answer.
          prepareAnswer(link, offer);
        } else if ("answer".equals(messageType)) {

          OfferAnswer offer = new OfferAnswer();
          offer.setIsOffer(false);
          offer.setSdpMessage(myEvtData.getString("sdp"));
          offer.setTieBreaker("1");
          AcceptArgs aa = new AcceptArgs(offer);

          aa.setOnFailure(new SingleAction<AcceptFailureArgs>() {
            @Override
            public void invoke(AcceptFailureArgs arg_onFailure) {
              Log.error("Accepting remote SDP failed: " + arg_onFailure.toJson());
            }
          });

          aa.setOnSuccess(new SingleAction<AcceptSuccessArgs>() {
            @Override
            public void invoke(AcceptSuccessArgs arg_onSuccess) {
              Log.debug("Accepting remote SDP success: " + arg_onSuccess.toJson());
            }
          });

          aa.setOnComplete(new SingleAction<AcceptCompleteArgs>() {
            @Override
            public void invoke(AcceptCompleteArgs arg_onComplete) {
              Log.debug("Accepting remote SDP complete: " + arg_onComplete.toJson());
            }
          });
          // An answer is accepted into the link that made the offer, with callbacks that only log.
          link.accept(aa);
        } else if ("candidate".equals(messageType)) {
          JSONObject candidate = (JSONObject) myEvtData.get("candidate");
          Candidate c = new Candidate();
          // The line index is read as text and parsed, e.g. "0" becomes media index 0; a
          // non-numeric value throws and is logged by the catch below.
          c.setSdpMediaIndex(new NullableInteger(Integer.parseInt(candidate.getString("sdpMLineIndex"))));
          c.setSdpCandidateAttribute(candidate.getString("candidate"));
          link.addRemoteCandidate(c);
        } else {
          Log.debug("Ignored signaling for link: " + messageType);
        }
      } catch (Exception ex) {
        Log.error("Error", ex);
      }
    }
  }

  public void processSignalingMessage(Object msg) {
    // Always targets mLink, whatever peer the message came from.
    processSignalingForLink(mLink, msg);
  }

  /**
   * A local stream looks up the per-peer link, where an unknown peerId yields null. A non-local
   * stream ignores peerId and uses mLink.
   */
  public void processSignalingMessagePeer(String peerId, Object msg) {
    Link link;
    if (mLocal) {
      link = mPeerLinks.get(peerId);
    } else {
      link = mLink;
    }
    Log.debug("Stream Description -> processSignalingMessagePeer(" + peerId + "," + msg.toString() + ")");
    processSignalingForLink(link, msg);
  }

  public Link getLink() {
    return mLink;
  }

  /**
   * The link is stored before it is set up, and reusing a peer id replaces the earlier entry
   * without closing it.
   */
  public void createPeerConnection(String targetPeerId, final StreamSender sender) {
    Link link = new Link();

    mPeerLinks.put(targetPeerId, link);

    prepareLink(link);
    createPublishConnection(link, sender);
  }

  public void closePeerConnections() {
    // Iterates over a copy of the keys because closePeerConnection removes entries from the map
    // during the loop.
    new ArrayList<>(mPeerLinks.keySet()).forEach(this::closePeerConnection);
  }

  public Link getPeerLink(String peerId) {
    return mPeerLinks.get(peerId);
  }

  public void closePeerConnection(String peerId) {
    // The entry is removed before closing, so it is gone from the map even if close throws.
    Link link = mPeerLinks.remove(peerId);
    if (link != null) {
      try {
        link.close();
      } catch (Exception e) {
        Log.error("Error", e);
      }
    }
  }

  /**
   * The link is only prepared here; it is initialized later, when an offer arrives through
   * processSignalingMessage and prepareAnswer.
   */
  @Override
  public void createPeerReceptor() {
    mLink = new Link();
    prepareLink(mLink);
  }

  /**
   * Supplying local media is what marks this description as local.
   */
  public void setLocalMedia(LocalMedia localMedia) {
    mLocal = true;
    this.localMedia = localMedia;
  }

  /**
   * Replaces the observer, prepares a new main link in Late candidate mode with the caller's up
   * action and a candidate handler, initializes it with the given stream, and then creates the
   * offer.
   */
  public void createOffer(LocalMediaStream stream, Callback<String> sdpReady, SingleAction<LinkUpArgs> action, StreamObserver observer) {
    try {
      mObserver = observer;
      mLink = new Link();
      prepareLink(mLink);
      mLink.addOnUp(action);
      mLink.addOnCandidate(new SingleAction<LinkCandidateArgs>() {
        @Override
        public void invoke(LinkCandidateArgs args) {
          // The observer given to this method is called here without a null check, so it must be
          // non-null.
          mObserver.onStreamCandidateFound(StreamDescription.this, args.getCandidate());
        }
      });
      mLink.setCandidateMode(CandidateMode.Late);
      mLink.initialize(new String[]{STUN}, new String[]{""}, new String[]{""}, new String[]{""},
              new Stream[]{new AudioStream(stream), new VideoStream(stream)}, new SingleAction<Link>() {
                @Override
                public void invoke(Link link) {
                  try {
                    createOffer(link, os -> {
                      // The first acknowledgement argument is the offer SDP, passed on as a
                      // string.
                      sdpReady.call(os[0].toString());
                    });
                  } catch (Exception ex) {
                    ex.printStackTrace();
                  }

                }
              });
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  @Override
  public String toString() {
    // "a/v" is true only when the stream has both audio and video.
    return mId + " nick:" + mNick + " a/v:"+(hasAudio && hasVideo);
  }

}
