package DalmeTix.GPIO;

/**
 * Handler of GPIO events
 */
public interface GPIOEventHandler
{
	/**
	 * Occurs when the power of one of the channels changes
	 * @param channelNumber number of the channel
	 * @param isPowerOn true if power is on
	 */
	void OnPowerChange(int channelNumber, boolean isPowerOn);
}
