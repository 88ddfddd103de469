/*
 * Immutable holder for a video stream token's id, host, secure flag, signature and duration.
 * fromString decodes Base64 text into UTF-8 JSON and fills these fields. toJson writes the five
 * fields back out.
 */
package videochat.signaling;

import java.io.IOException;

import org.java_websocket.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoStreamToken {
	private final String tokenId;
	private final String host;
	private final boolean secure;
	private final String signature;
	private final int duration;
	/**
	 * Keeps the whole parsed object, so keys beyond the five fields stay reachable.
	 */
	private final JSONObject sourceObject;

	public VideoStreamToken(final String tokenId,
							final String host,
							final boolean secure,
							final String signature,
							final int duration,
							final JSONObject sourceObject) {
		this.tokenId = tokenId;
		this.host = host;
		this.secure = secure;
		this.signature = signature;
		this.duration = duration;
		this.sourceObject = sourceObject;
	}

	public static VideoStreamToken fromString(final String tokenString) {
		try {
			// A null tokenString throws NullPointerException here, outside the catch below.
			final String decoded = new String(Base64.decode(tokenString.getBytes()), "UTF-8");
			// A missing tokenId, host, secure or signature key makes its getter throw
			// JSONException.
			final JSONObject jsonTokenData = new JSONObject(decoded);
			// a token without a duration falls back to a very large default
			return new VideoStreamToken(jsonTokenData.getString("tokenId"),
										jsonTokenData.getString("host"),
										jsonTokenData.getBoolean("secure"),
										jsonTokenData.getString("signature"),
										jsonTokenData.has("duration") ?
												jsonTokenData.getInt("duration"):
												99999999,
										jsonTokenData);
		} catch (IOException | JSONException e) {
			// Bad Base64, a bad charset and malformed or incomplete JSON all surface as this one
			// unchecked exception with the cause kept.
			throw new RuntimeException("Failed to decode video stream token",e);
		}
	}

	public String getTokenId() {
		return tokenId;
	}

	public String getHost() {
		return host;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getSignature() {
		return signature;
	}

	public int getDuration() {
		return this.duration;
	}

	/**
	 * Returns the stored instance itself, so a caller's changes show through this token.
	 */
	public JSONObject getSourceObject() {
		return sourceObject;
	}

	/**
	 * Leaves out sourceObject and gives plain JSON, not the Base64 text fromString reads.
	 */
	public JSONObject toJson() {
		try {
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("tokenId", this.tokenId);
			jsonObject.put("host", this.host);
			jsonObject.put("secure", this.secure);
			jsonObject.put("signature", this.signature);
			jsonObject.put("duration", this.duration);
			return jsonObject;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create json object from video stream token",e);
		}
	}
}
