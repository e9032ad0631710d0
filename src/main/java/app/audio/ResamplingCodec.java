package app.audio;

/**
 * This resampling codec provides all combinations of sampling rate conversions
 * (i.e. upscaling to higher frequencies, downscaling to lower frequencies and
 * an un-resampled copy when the source and destination sampling rates are
 * equal).
 *
 * The codec makes use of InputReaders, ChannelProcessors and chooses
 * OutputWriters to work on the provided data.
 *
 * The ratio of input and output data is determined by the byte rates of
 * the input and output formats.
 */

public final class ResamplingCodec extends AudioCodec
{
    private int inChannels;
    private int outChannels;
    private ChannelProcessor[] resamplers;
    private InputReader[] inputs;
    private OutputWriter[] outputs;
    private int[] inBuf, outBuf;
    private int inFrameBytes, outFrameBytes;
    private double ratio;
    static String tag = "c_audiocodec_src";


    /**
     * Creates a new sample rate converting codec.
     * Depending on the input and output formats, various components will be
     * created to adapt to the intermediate sampling rate and to store the
     * samples.
     *
     * @param inputFormat format of input
     * @param outputFormat format of output
     */

    public ResamplingCodec(WaveFormat inputFormat, WaveFormat outputFormat)
    {
        super(inputFormat, outputFormat);

        int inFrequency = inputFormat.getSampleRate();
        int outFrequency = outputFormat.getSampleRate();

        int inChannels = inputFormat.getChannels();
        int outChannels = outputFormat.getChannels();

        int inBlockAlign = inputFormat.getBlockAlign();
        int outBlockAlign = outputFormat.getBlockAlign();

        if (inChannels != 1 && inChannels != 2) {
            throw new IllegalArgumentException("input not supported");
        }
        if (outChannels != 1 && outChannels != 2) {
            throw new IllegalArgumentException("output not supported");
        }

        this.inFrameBytes = inputFormat.getBitsPerSample() / 8;
        this.outFrameBytes = outputFormat.getBitsPerSample() / 8;

        this.inputs = new InputReader[inChannels];
        if (this.inFrameBytes == 1) {
            for (int i = 0; i < inChannels; i++) {
                this.inputs[i] = new Input8Reader();
                this.inputs[i].stride = inBlockAlign;
            }
        } else if (this.inFrameBytes == 2) {
            if (inputFormat.isVariableOutput()) {
                for (int i = 0; i < inChannels; i++) {
                    this.inputs[i] = new Input16Reader();
                    this.inputs[i].stride = inBlockAlign;
                }
            } else {
                for (int i = 0; i < inChannels; i++) {
                    this.inputs[i] = new Input16SwapReader();
                    this.inputs[i].stride = inBlockAlign;
                }
            }
        } else {
            throw new IllegalArgumentException("input not supported");
        }

        this.outputs = new OutputWriter[outChannels];
        if (this.outFrameBytes == 1) {
            for (int i = 0; i < outChannels; i++) {
                this.outputs[i] = new Output8Writer();
                this.outputs[i].stride = outBlockAlign;
            }
        } else if (this.outFrameBytes == 2) {
            if (outputFormat.isVariableOutput()) {
                for (int i = 0; i < outChannels; i++) {
                    this.outputs[i] = new Output16Writer();
                    this.outputs[i].stride = outBlockAlign;
                }
            } else {
                for (int i = 0; i < outChannels; i++) {
                    this.outputs[i] = new Output16SwapWriter();
                    this.outputs[i].stride = outBlockAlign;
                }
            }
        } else {
            throw new IllegalArgumentException("output not supported");
        }

        int common = Math.min(inChannels, outChannels);
        this.resamplers = new ChannelProcessor[common];
        for (int i = 0; i < common; i++) {
            if (inFrequency != outFrequency) {
                this.resamplers[i] = new SampleRateConverter(inFrequency, outFrequency);
            } else {
                this.resamplers[i] = new ChannelCopier();
            }
        }

        if (inChannels == outChannels) {
            for (int i = 0; i < common; i++) {
                this.resamplers[i].setInputs(this.inputs[i], null);
                this.resamplers[i].setOutputs(this.outputs[i], null);
            }
        } else if (inChannels < outChannels) {
               this.resamplers[0].setInputs(this.inputs[0], null);
               this.resamplers[0].setOutputs(this.outputs[0], this.outputs[1]);
        } else {
               this.resamplers[0].setInputs(this.inputs[0], this.inputs[1]);
               this.resamplers[0].setOutputs(this.outputs[0], null);
        }

        int inSize = 0, outSize = 0;
        for (int i = 0; i < this.resamplers.length; i++) {
            inSize = Math.max(inSize, this.resamplers[i].getMaxIn());
            outSize = Math.max(outSize, this.resamplers[i].getMaxOut());
        }
        this.inBuf = new int[inSize];
        this.outBuf = new int[outSize];

        this.inChannels = inChannels;
        this.outChannels = outChannels;

        this.ratio = (double) outputFormat.getAvgBytesPerSecond() / inputFormat.getAvgBytesPerSecond();
    }

    public final boolean open()
    {
        return true;
    }

    public final boolean close()
    {
        return true;
    }

    public final boolean reset()
    {
        for (int i = 0; i < this.resamplers.length; i++) {
            this.resamplers[i].reset();
        }
        return true;
    }


    /**
     * Resamples and converts one input buffer to one output buffer.
     * @param in input buffer
     * @param out output buffer
     * @return return flags
     */

    public final int combine(AudioBuffer in, AudioBuffer out)
    {
        byte[] inBuffer = in.data;
        int inOffset = in.offset;
        int inLength = in.length / inputFormat.getBlockAlign();
        boolean inFinal = in.isEndOfStream();

        byte[] outBuffer = out.data;

        int lim = (int) (ratio * in.length) + outBuf.length * outFrameBytes;
        // sink only grows
        if (outBuffer == null || outBuffer.length < lim) {
            outBuffer = new byte[lim];
            out.data = outBuffer;
        }
        int outLength = out.data.length / outputFormat.getBlockAlign();

        int offset = 0;
        for (int i = 0; i < inChannels; i++) {
            InputReader x;
            (x = inputs[i]).data = inBuffer;
            x.pos = inOffset + offset;
            x.remaining = inLength;
            offset += inFrameBytes;
        }
        offset = 0;
        for (int i = 0; i < outChannels; i++) {
            OutputWriter x;
            (x = outputs[i]).data = outBuffer;
            x.pos = offset;
            x.remaining = outLength;
            offset += outFrameBytes;
        }
        int written=0;
        for (int i = 0; i < resamplers.length; i++) {
            ChannelProcessor x;
            (x = resamplers[i]).process(inBuf, outBuf, inFinal);
            if (i == 0) {
                written = x.output.pos;
            }
        }

        // keep the trailing partial frame in the input buffer
        int size = inLength * inputFormat.getBlockAlign();
        int remaining = in.length - size;
        in.offset = inOffset + size;
        in.length = remaining;

        out.offset = 0;
        out.length = written;

        if (remaining > 0) {
            return 2;
        } else {
            return 0;
        }
    }

}
