package app.audio;

/**
 * Passes samples through unchanged in blocks of the buffer's length; no separate output buffer is
 * used, so getMaxOut returns 0.
 */
final class ChannelCopier extends ChannelProcessor {

	final void reset() {
	}

	final int getMaxIn() {
		return 1024;
	}

	final int getMaxOut() {
		return 0;
	}

	final int process(int[] buffer, int[] unused, boolean unused2) {
		while (remaining() > 0) {
			write(buffer, read(buffer, buffer.length));
		}
		return 0;
	}
}
