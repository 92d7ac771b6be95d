package com.pelnono.platform.audio;

import com.pelnono.platform.util.Env;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains the Java code necessary to control the audio volume and balance.
 */
public class AudioMixer {

	FloatControl volCtrl = null;

	FloatControl balCtrl = null;
	
	BooleanControl muteCtrl = null;

	static final String ALSA_PORT_MIXER = "Port " + "audio [hw:0]";

	static final String MASTER_PORT = "Master " + "target port";

	static final String WINDOWS_PORT_MIXER = "Port " + "SoundMAX Digital Audio";

    static final String SPEAKER_PORT = "SPEAKER target port";

	static final String JAVASOUND_MIXER = "Java " + "Sound Audio Engine";

	static final String JAVASOUND_PORT = "interface " + "SourceDataLine";

	private static AudioMixer audioMixer = null;

	private static Log log = LogFactory.getLog("com.pelnono.platform.audio");


    private AudioMixer() {
        boolean init = false;
        // Pad2 counts as initialized without looking up any control, so every supports method
        // returns false there. Other platforms also end with null controls.
        if (Env.isPad3()) {
            // first we need the alsa port mixer controls
            init = initWithALSA();
        }
        else if (Env.isPad2()) {
            init = true;
        }
        else if (Env.isWindows())
            init = initWinNative();

        if (!init)
            log.error("Mixer did not initialize");
	}


	/**
     * Gets the AudioMixer singleton instance.
     * @return The singleton instance of AudioMixer
     */
	public static synchronized AudioMixer getInstance() {
		if (audioMixer == null) {
			audioMixer = new AudioMixer();
		}
		return audioMixer;
	}

	boolean initWithALSA() {
		Line theLine = null;
		Mixer.Info theMixerInfo = null;
		String master_port = null;
        try {
            Mixer.Info[] mi = AudioSystem.getMixerInfo();
			// The first mixer whose name matches exactly wins. If none matches, the lookup
			// continues with a null mixer info and a null port name, and every path then returns
			// false.
			for (int i = 0; i < mi.length; i++) {
				String mixerName = mi[i].getName();
				log.debug("Mixer: " + mixerName);
				if (mixerName.equals(ALSA_PORT_MIXER)) {
					theMixerInfo = mi[i];
					master_port = MASTER_PORT;
					break;
				}
			}
            Mixer mixer = AudioSystem.getMixer(theMixerInfo);
			log.info("Got a mixer: " + mixer.getMixerInfo());
			theLine = getLineFromMixer(mixer, master_port, true);
			if (theLine != null) {
				theLine.open();
				Control[] controls = theLine.getControls();
				// The port exposes one compound control whose members must be volume, balance and
				// mute in that order. An empty control array throws, and the catch below returns
				// false.
				if (controls[0] instanceof javax.sound.sampled.CompoundControl) {
					log.debug("Got a cc: " + controls.length);
					controls = ((CompoundControl)controls[0]).getMemberControls();
					if (controls.length != 3) {
						log.error("Wrong number of member controls");
						theLine.close();
						return false;
					}
					volCtrl = (FloatControl)controls[0];
					balCtrl = (FloatControl)controls[1];
					muteCtrl = (BooleanControl)controls[2];
					return true;
				} else {
					log.error("No controls");
					return false;
				}
			} else {
				log.error("No line");
				return false;
			}
        } catch (Exception e) {
			log.error("Failed getting controls: exception = " + e);
			if (theLine != null) theLine.close();
			volCtrl = null;
			balCtrl = null;
        }
		return false;
	}

	boolean initWinNative() {
		Line theLine = null;
		Mixer.Info theMixerInfo = null;
		String master_port = null;
        try {
            Mixer.Info[] mi = AudioSystem.getMixerInfo();
			// There is no break here, so the last matching mixer is used.
			for (int i = 0; i < mi.length; i++) {
				String mixerName = mi[i].getName();
				log.debug("Mixer: " + mixerName);
				if (mixerName.equals(WINDOWS_PORT_MIXER)) {
					theMixerInfo = mi[i];
                    master_port = SPEAKER_PORT;
				}
			}
            Mixer mixer = AudioSystem.getMixer(theMixerInfo);
            // The port name is set unconditionally, even when no mixer name matched.
            master_port = SPEAKER_PORT;
			log.info("Got a mixer: " + mixer.getMixerInfo());
			theLine = getLineFromMixer(mixer, master_port, true);
			if (theLine != null) {
				theLine.open();
				Control[] controls = theLine.getControls();
				log.debug("Got controls: " + controls.length);
				// Only this path checks for an empty control array. A non-float first control
				// still returns true, leaving volCtrl null so supportsVolume reports false.
				if (controls.length == 0) {
					log.error("No controls");
					return false;
				}
				if (controls[0] instanceof javax.sound.sampled.FloatControl) {
					log.debug("Got a float: " + controls.length);
					volCtrl = (FloatControl)controls[0];
				}
				return true;
			} else {
				log.error("No line");
				return false;
			}
        } catch (Exception e) {
			log.error("Failed getting controls: exception = " + e);
        }
		return false;
	}

	boolean initWithJS() {
		Line theLine = null;
		Mixer.Info theMixerInfo = null;
		String master_port = null;
        try {
            Mixer.Info[] mi = AudioSystem.getMixerInfo();
			for (int i = 0; i < mi.length; i++) {
				String mixerName = mi[i].getName();
				log.debug("Mixer: " + mixerName);
				if (mixerName.equals(JAVASOUND_MIXER)) {
					theMixerInfo = mi[i];
					master_port = JAVASOUND_PORT;
					break;
				}
			}
            Mixer mixer = AudioSystem.getMixer(theMixerInfo);
			log.info("Got a mixer: " + mixer.getMixerInfo());
			theLine = getLineFromMixer(mixer, master_port, false);
			if (theLine != null) {
				theLine.open();
				Control[] controls = theLine.getControls();
				// This engine orders its controls volume, mute, balance, unlike the ALSA order. A
				// wrong type throws ClassCastException and ends in returning false.
				if (controls[0] instanceof javax.sound.sampled.FloatControl) {
					log.debug("Got a float: " + controls.length);
					volCtrl = (FloatControl)controls[0];
					muteCtrl = (BooleanControl)controls[1];
					balCtrl = (FloatControl)controls[2];
					return true;
				} else {
					log.error("No controls");
					return false;
				}
			} else {
				log.error("No line");
				return false;
			}
        } catch (Exception e) {
			log.error("Failed getting controls: exception = " + e);
        }
		return false;
	}

	Line getLineFromMixer(Mixer mixer, String portName, boolean target) {
		Line.Info[] li;
		Line theLine = null;
		// Port mixers expose their controls on target lines, while the Java Sound engine uses
		// source lines.
		if (target) li = mixer.getTargetLineInfo();
		else li = mixer.getSourceLineInfo();
		try {
			for (int i = 0; i < li.length; i++) {
				String portStr = li[i].toString();
				log.debug("Looking for: " + portName);
				log.debug("Line: " + portStr);
				// Matches on a prefix of the line info text, and the first match is returned.
				if (portStr.startsWith(portName)) {
					theLine = mixer.getLine(li[i]);
					log.debug("Got our line");
					return theLine;
				}
			}
		}
		catch (javax.sound.sampled.LineUnavailableException lue) {}
		return theLine;
	}

	/**
     * Checks to determine if the current mixer supports changing the volume.
     * @return True if the mixer supports changing the volume, false
     * otherwise.
     */
    public boolean supportsVolume() {
		if (volCtrl == null) return false;
		return true;
	}

	/**
     * Gets the mixer's minimum volume level.
     * @return Minimum level the mixer can have its volume set to.
     */
	public float getMinimum() {
		// Needs supportsVolume() to be true; with a null control this and the other volume methods
		// throw NullPointerException.
		return volCtrl.getMinimum();
	}

	/**
     * Gets the mixer's maximum volume level.
     * @return Maximum level the mixer can have its volume set to.
     */
	public float getMaximum() {
		return volCtrl.getMaximum();
	}

	/**
     * Gets the mixer's current volume level.
     * @return Current level the mixer is set to.
     */
	public float getVolume() {
		return volCtrl.getValue();
	}

	/**
     * Sets volume level for the mixer.  The passed value is the volume level
	 * to set the mixer to. This value must be between the value returned by
	 * getMinimum() and getMaximum().
     *
     * @param level New volume level to set the mixer to.
     */
    public void setVolume(float level) {
        // FloatControl rejects values outside getMinimum()..getMaximum() with
        // IllegalArgumentException.
        volCtrl.setValue(level);
	}

    /**
     * Checks to determine if the current mixer supports changing the balance.
     * @return True if the mixer supports changing the balance, false
     * otherwise.
     */
	public boolean supportsBalance() {
		if (balCtrl == null) return false;
		return true;
	}

	/**
     * Gets the mixer's current balance level.
     * @return Current level the mixer is set to.
     */
	public float getBalance() {
		// Needs supportsBalance() to be true; the balance methods use balCtrl without a null
		// check.
		return balCtrl.getValue();
	}

	/**
     * Gets the mixer's minimum balance level.
     * @return Minimum level the mixer can have its balance set to.
     */
	public float getBalMinimum() {
		return balCtrl.getMinimum();
	}

	/**
     * Gets the mixer's maximum balance level.
     * @return Maximum level the mixer can have its balance set to.
     */
	public float getBalMaximum() {
		return balCtrl.getMaximum();
	}

	/**
     * Sets balance level for the mixer.  The passed value is the balance level
	 * to set the mixer to. This value must be between the value returned by
	 * getBalMinimum() and getBalMaximum().
     *
     * @param level New balance level to set the mixer to, between
     * getBalMinimum() and getBalMaximim().
     */
	public void setBalance(int level) {
		// The int is widened to float, so 1 is set as 1.0f.
		setBalance((float)level);
	}

	/**
     * Sets balance level for the mixer.  The passed value is the balance level
	 * to set the mixer to. This value must be between the value returned by
	 * getBalMinimum() and getBalMaximum().
     *
     * @param value New level to set the mixer to, between
     * getBalMinimum() and getBalMaximim().
     */
    public void setBalance(float value) {
		log.debug("Setting balance to " + value);
		balCtrl.setValue(value);
	}

	/**
     * Checks to determine if the current mixer supports muting.
     * @return True if the mixer supports muting, false otherwise.
     */
	public boolean supportsMute() {
		if (muteCtrl == null) return false;
		return true;
	}

	/**
	 * Toggles the state of PEPPER's sound system.
	 */
	public void mute() {
		// This toggles rather than sets: a call while unmuted mutes, and the next call unmutes.
		// Reading and then writing is not atomic.
		boolean mute = getMute();
		log.debug("Muting: " + mute);
		muteCtrl.setValue(!mute);
    }

	/**
	 * Gets the current state for the audio mute. True indicates the audio is
	 * currently muted.
	 * @return True if currently muted, false otherwise.
	 */
    public boolean getMute() {
        return muteCtrl.getValue();
    }
}
