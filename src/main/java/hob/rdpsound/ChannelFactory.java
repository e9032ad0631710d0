package hob.rdpsound;

/**
 * Dynamic channel object factory.
 */
public interface ChannelFactory {
	/**
	 * Opening a dynamic channel.
	 * @param channelName the name of the channel
	 * @param status element 0 receives the creation status
	 * reported to the server
	 * @return channel instance or null on failure
	 */
	DynamicChannel openChannel(String channelName, int[] status);
}
