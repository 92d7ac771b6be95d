package com.pelnono.platform.wifi;

/**
 * Holds level, noise and quality exactly as given, with no range checks. The values are never
 * changed after construction.
 */
public class SignalMetrics {
	
	private int level = 0;
    private int noise = 0;
    private int quality = 0;
    
    /**
     * Creates a SignalMetrics object which encapsulates level, noise and quality information.
     * 
     * @param level
     * 		The signal level.
     * @param noise
     * 		The noise level.
     * @param quality
     * 		The signal quality.
     */
	public SignalMetrics(int level, int noise, int quality) {
		this.level = level;
		this.noise = noise;
		this.quality = quality;
	}
    
	private SignalMetrics() {
	}
	
	/**
	 * The signal level.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * The noise level.
	 */
	public int getNoise() {
		return noise;
	}

	/**
	 * The signal quality.
	 */
	public int getQuality() {
		return quality;
	}

}
