/*
 * Adapts a native VP8 encoder and decoder to the icelink VideoCodec interface. Raw frame planes go
 * out through encode and then packetize, and incoming RTP packets come back through depacketize
 * and then decode as BGR frames. The encoder and decoder are created on first use and released by
 * destroy. The shared padep object's sequence-numbering check gates decoding. RTCP feedback steers
 * the encoder: a PLI forces a keyframe, and loss reports step quality and bitrate down or up.
 */
package videochat.signaling;

import fm.Log;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoCodec;
import fm.icelink.webrtc.VideoFormat;
import fm.icelink.webrtc.VideoPlane;
import fm.icelink.webrtc.Vp8Padep;

import java.util.Locale;

import jvpx.Decoder;
import jvpx.Encoder;

public class Vp8Codec extends VideoCodec {
	
	private Vp8Padep padep = new Vp8Padep();
	
	private Encoder encoder;
	
	private Decoder decoder;
	
	/**
	 * A new encoder starts at quality 0.5 and bitrate 320, and only processRTCP changes those
	 * values later. Plane fields are copied into parallel arrays that are indexed like the plane
	 * array.
	 */
	public byte[] encode(VideoBuffer buffer) {
		if (encoder == null) {
			encoder = new Encoder();
			encoder.setQuality(0.5);
			encoder.setBitrate(320);
		}
		
		if (buffer.getResetKeyFrame())
			encoder.setForceKeyFrame(true);
		
		VideoPlane[] planes = buffer.getPlanes();
		byte[][] planeData = new byte[planes.length][];
		int[] planeStrides = new int[planes.length];
		int[] planeIndexes = new int[planes.length];
		int[] planeLengths = new int[planes.length];
		
		for (int i = 0; i < planes.length; i++) {
			VideoPlane plane = planes[i];
			planeData[i] = plane.getData();
			planeStrides[i] = plane.getStride();
			planeIndexes[i] = plane.getIndex();
			planeLengths[i] = plane.getLength();
		}
		
		return encoder.encode(
			buffer.getWidth(),
			buffer.getHeight(),
			buffer.getRotate(),
			planeData,
			planeStrides,
			planeIndexes,
			planeLengths,
			buffer.getFourCC());
	}
	
	/**
	 * Returns null when no frame comes out: after a sequence gap, after a failed decode, or when
	 * building the buffer throws.
	 */
	public VideoBuffer decode(byte[] data) {
		if (decoder == null)
			decoder = new Decoder();
		
		// A gap in RTP sequence numbers marks the decoder as needing a keyframe and drops this
		// payload without decoding it.
		if (padep.getSequenceNumberingViolated()) {
			decoder.setNeedsKeyFrame(true);
			return null;
		}
		
		// One-element arrays act as out-parameters. There is room for four planes, and only the
		// first numPlanes entries are read back.
		int[] width = new int[1];
		int[] height = new int[1];
		int[] numPlanes = new int[1];
		byte[][] planeData = new byte[4][];
		int[] planeStrides = new int[4];
		int[] planeLengths = new int[4];
		int[] planeIndexes = new int[4];
		
		if (!decoder.decode(data, width, height, numPlanes, planeData, planeIndexes, planeStrides, planeLengths, VideoBuffer.fourCCFromFormat(VideoFormat.BGR)))
			return null;
		
		VideoPlane[] planes = new VideoPlane[numPlanes[0]];
		for (int i = 0; i < planes.length; i++) {
			planes[i] = new VideoPlane(planeData[i], planeIndexes[i], planeStrides[i], planeLengths[i]);
		}
		
		try {
			return new VideoBuffer(width[0], height[0], planes, VideoFormat.BGR);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * False before the first decode creates a decoder, and false if the query throws
	 * Vp8CodecFailure.
	 */
	public boolean decoderNeedsKeyFrame() {
		try {
			if (decoder == null)
				return false;
			
			return decoder.getNeedsKeyFrame();
		} catch (Vp8CodecFailure e) {
			return false;
		}
	}
	
	public RTPPacket[] packetize(byte[] data) {
		try {
			return padep.packetize(data, getClockRate());			
		} catch (Vp8CodecFailure e) {
			return null;
		}
	}
	
	public byte[] depacketize(RTPPacket packet) {
		try {
			return padep.depacketize(packet);
		} catch (Vp8CodecFailure e) {
			return null;
		}
	}
	
	/**
	 * Counts of consecutive lossy and lossless report blocks. Each kind of block resets the other
	 * counter.
	 */
	private int lossyCount;
	private int losslessCount;
	
	public void processRTCP(RTCPPacket[] packets) {
		// No encoder exists before the first encode, so feedback that arrives earlier is ignored.
		if (encoder == null)
			return;
		
		for (int i = 0; i < packets.length; i++) {
			RTCPPacket packet = packets[i];
			if (packet instanceof RTCPPliPacket) {
				Log.debug("Pli received, forcing keyframe");
				encoder.setForceKeyFrame(true);
			} else if (packet instanceof RTCPReportPacket) {
				RTCPReportPacket report = (RTCPReportPacket)packet;
				RTCPReportBlock[] reportBlocks = report.getReportBlocks();
				
				for (RTCPReportBlock block : reportBlocks) {
					Log.debug(String.format(Locale.getDefault(), "VP8 report: %d%% packet loss (%d cumulative packets lost)", (int)(block.getPercentLost() * 100), block.getCumulativeNumberOfPacketsLost()));
					
					if (block.getPercentLost() > 0) {
						losslessCount = 0;
						lossyCount++;
						
						// Example: from quality 0.5 and bitrate 320, the sixth lossy block in a
						// row gives 0.4 and 256. The floors are 0 and 64.
						if (lossyCount > 5) {
							if (encoder.getQuality() > 0 || encoder.getBitrate() > 64) {
								// The counter restarts only when something can still be lowered,
								// so each further step needs another six lossy blocks.
								lossyCount = 0;
								
								if (encoder.getQuality() > 0) {
									encoder.setQuality(Math.max(0, encoder.getQuality() - 0.1));
									Log.info(String.format(Locale.getDefault(), "Decreasing VP8 encoder quality to %d%%.", (int)(encoder.getQuality() * 100)));
								}
								
								if (encoder.getBitrate() > 64) {
									encoder.setBitrate(Math.max(64, encoder.getBitrate() - 64));
									Log.info(String.format(Locale.getDefault(), "Decreasing VP8 encoder bitrate to %d.", encoder.getBitrate()));
								}
							}
						}
					} else {
						lossyCount = 0;
						losslessCount++;
						
						if (losslessCount > 5) {
							// Mirrors the lossy path with ceilings of 1.0 and 640, so six clean
							// blocks take a bitrate of 256 back to 320.
							if (encoder.getQuality() < 1.0 || encoder.getBitrate() < 640) {
								losslessCount = 0;
								
								if (encoder.getQuality() < 1.0) {
									encoder.setQuality(Math.min(1.0, encoder.getQuality() + 0.1));
									Log.info(String.format(Locale.getDefault(), "Increasing VP8 encoder quality to %d%%.", (int)(encoder.getQuality() * 100)));
								}
								
								if (encoder.getBitrate() < 640 && encoder.getBitrate() != 1) {
									encoder.setBitrate(Math.min(640, encoder.getBitrate() + 64));
									Log.info(String.format(Locale.getDefault(), "Increasing VP8 encoder bitrate to %d.", encoder.getBitrate()));
								}
							}
						}
					}
				}
			} else
				Log.debug("Other RTCP packet: " + packet.getClass().getName());
		}
	}

	/**
	 * Clearing the fields means a later encode or decode creates new instances, and a new encoder
	 * starts again at 0.5 and 320.
	 */
	public void destroy() {
		if (encoder != null) {
			encoder.destroy();
			encoder = null;
		}
		
		if (decoder != null) {
			decoder.destroy();
			decoder = null;
		}
	}
}
