/*
 * String constants naming image files under pics/video: three button backgrounds for idle, pressed
 * and hover states, several button icons, one loading animation and one blocked-video picture.
 */
package videochat;

public interface VideoChatResources {

	/**
	 * Fields of an interface are implicitly final, so these paths cannot be reassigned even though
	 * only public static is written.
	 */
	public static String VIDEOBUTTON_IDLE_BACKGROUND       = "pics/video/videobutton_button.png";
	public static String VIDEOBUTTON_PRESSED_BACKGROUND    = "pics/video/videobutton_button_press.png";
	public static String VIDEOBUTTON_HOVER_BACKGROUND      = "pics/video/videobutton_button_hover.png";

	public static String VIDEOBUTTON_PLAY                  = "pics/video/videobutton_play.png";
	public static String VIDEOBUTTON_PERSON                = "pics/video/videobutton_person.png";
	public static String VIDEOBUTTON_NOSOUND               = "pics/video/videobutton_nosound.png";
	public static String VIDEOBUTTON_SOUND                 = "pics/video/videobutton_sound.png";
	public static String VIDEOBUTTON_BLOCK                 = "pics/video/videobutton_block.png";
	public static String VIDEOBUTTON_STARTCAM              = "pics/video/videobutton_startcam.png";
	/**
	 * The only GIF here; every other path names a PNG.
	 */
	public static String VIDEO_LOADING_INDICATOR           = "pics/video/loading-indicator.gif";
	public static String VIDEO_BLOCKED                     = "pics/video/video_blocked.png";
	public static String VIDEOBUTTON_STOP                  = "pics/video/videobutton_stop.png";

}
