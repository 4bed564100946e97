/*
 * Loops one media Player at an adjustable volume; player is assigned elsewhere, and stop closes it
 * and clears trackPath.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	Player player = null;
	public int volume;
	public String trackPath;
	private VolumeControl volumeControl = null;

	public final void applyVolume() {
		if (this.player != null) {
			this.volumeControl = (VolumeControl) this.player
					.getControl("VolumeControl");
			// Level is volume times 25, so 4 gives full 100.
			this.volumeControl.setLevel(this.volume * 25);
		}
	}

	public final void start() {
		if (this.volume <= 0) {
			stop();
		} else {
			try {
				// State 300 is PREFETCHED, so a started or closed player is left alone.
				if ((this.player != null)
						&& (this.player.getState() == 300)) {
					this.player.setLoopCount(-1);
					this.player.start();
				}
			} catch (Exception e) {
			}
		}
	}

	public final void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
			this.trackPath = null;
		}
	}
}
