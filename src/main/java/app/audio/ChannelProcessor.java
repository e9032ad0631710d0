/*
 * Base for per-channel stages: subclasses pull samples through read and remaining and push results
 * through write. The stage holds a primary reader, an optional second reader summed into the same
 * buffer, a primary writer and an optional tap that receives a copy of every write; setInputs and
 * setOutputs must be called before process.
 */
package app.audio;

abstract class ChannelProcessor {

	protected OutputWriter output;

	private InputReader input;

	private InputReader mix_input;

	private OutputWriter tap_output;

	final void setInputs(InputReader in1, InputReader in2) {
		input = in1;
		// Marking the second reader as mixing makes it add into what the primary just read, since
		// read calls the primary first.
		if ((mix_input = in2) != null) {
			mix_input.mix = true;
		}
	}

	final void setOutputs(OutputWriter out1, OutputWriter out2) {
		output = out1;
		tap_output = out2;
	}

	final int remaining() {
		int out = input.remaining;
		// Both readers must stay in step; any count mismatch raises an Error.
		if ((mix_input != null) && (out != mix_input.remaining))
			throw new Error("Different stream input");
		return out;
	}

	final int read(int[] buffer, int length) {
		int out = input.readSamples(buffer, 0, length);
		if ((mix_input != null) && (out != mix_input.readSamples(buffer, 0, length)))
			throw new Error("Different stream input");
		return out;
	}

	final void write(int[] buffer, int length) {
		output.writeSamples(buffer, 0, length);
		if (tap_output != null) {
			tap_output.writeSamples(buffer, 0, length);
		}
	}

	abstract void reset();

	abstract int getMaxIn();

	abstract int getMaxOut();

	abstract int process(int[] input, int[] output, boolean flush);
}
