/*
 * Converts a stream of samples from one rate to another by windowed-sinc interpolation, reading
 * and writing through the ChannelProcessor methods. The constructor reduces the rate pair, picks
 * either an exact polyphase path (generateByPhase) or a fixed-point fractional-time path
 * (generateByTime), and builds the shared one-sided filter with designFilter. process reads blocks
 * and hands them to resampleChunk, which appends them to inBuf after the kept history, runs the
 * chosen generator into outBuf, then shifts unconsumed input back to the front. With flush set,
 * zeros are fed until the history is drained.
 */
package app.audio;

final class SampleRateConverter extends ChannelProcessor {

    /**
     * Output rate divided by input rate; above 1 means upsampling.
     */
    private double factor;
    private double rolloff = 0.80;
    private double kaiserBeta = 16.0;
    /**
     * 0 selects linear tap interpolation, a positive value quadratic interpolation, and a negative
     * value the exact polyphase path.
     */
    private int mode = 0;
    private int zeroCrossings = 45;
    /**
     * Taps in one wing of the symmetric filter.
     */
    private int nWing;
    private int phases;
    private double[] filter;
    /**
     * Fractional read position in inBuf for the time path.
     */
    private double timePos;
    /**
     * Filter-table advance per input sample in 16.16 fixed point.
     */
    private int fracStep;
    private int inFactor;
    private int outFactor;
    /**
     * Read position for the polyphase path, in units of 1/outFactor input samples.
     */
    private int phaseAcc;
    /**
     * Input samples each wing reaches on either side of the read position.
     */
    private int xStep;
    /**
     * Samples kept on each side of the read position between chunks.
     */
    private int histLen;
    /**
     * Index in inBuf where the next input sample is stored.
     */
    private int fill;
    /**
     * Integer part of the read position in inBuf.
     */
    private int bufPos;
    private int maxIn;
    private int maxOut;
    private double[] inBuf;
    private double[] outBuf;

    /**
     * Euclid's algorithm; gcd(44100, 48000) is 300.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    SampleRateConverter(int inputRate, int outputRate) {
        // The quality string is fixed, so only the last branch runs: rolloff 0.94, quadratic mode
        // and 149 zero crossings.
        String q = "-ql";
        if (q.equals("-qs")) {
            this.mode = 1;
        } else if (q.equals("-q")) {
            this.rolloff = 0.8750;
            this.mode = 1;
            this.zeroCrossings = 75;
        } else if (q.equals("-ql")) {
            this.rolloff = 0.9400;
            this.mode = 1;
            this.zeroCrossings = 149;
        }
        if (this.rolloff <= 0.01 || this.rolloff >= 1.0) {
            throw new IllegalArgumentException(
                    new StringBuffer()
                            .append("resample: rolloff factor (")
                            .append(this.rolloff)
                            .append(") no good, should be 0.01<x<1.0")
                            .toString());
        }
        if (this.kaiserBeta <= 2)
            this.kaiserBeta = 0;
        int ib = inputRate;
        int ob = outputRate;
        if (ib == ob)
            throw new IllegalArgumentException("Input and output rates must be different");
        this.factor = (double) ob / (double) ib;
        int commonFactor = gcd(ib, ob);
        this.inFactor = ib / commonFactor;
        this.outFactor = ob / commonFactor;
        // For 44100 to 48000 the reduced pair is 147/160; 160 is not above 511, so the polyphase
        // path runs with 160 phases. For 48000 to 44100 the pair is 160/147, so the time path runs
        // with 128 phases.
        if ((this.inFactor > this.outFactor) || (this.outFactor > 511)) {
            this.phases = 128;
        } else {
            this.mode = -1;
            this.phases = this.outFactor;
        }
        // With 160 phases and 149 zero crossings this is 160 * 75 + 1 = 12001. The array gets two
        // extra slots because designFilter stores taps from index 1 and the interpolators read one
        // entry past the tap.
        this.nWing = this.phases * (this.zeroCrossings / 2 + 1) + 1;
        this.filter = new double[this.nWing + 2];
        int i = designFilter(this.filter, this.nWing, this.rolloff, this.kaiserBeta, this.phases);
        if (i <= 0)
            throw new IllegalArgumentException(
                    new StringBuffer()
                            .append("resample: Unable to make filter i=")
                            .append(i)
                            .append(" Nwing=")
                            .append(this.nWing)
                            .toString());
        // Polyphase: 12001 / 160 gives 75 input samples per wing.
        if (this.mode < 0)
            this.xStep = this.nWing / this.outFactor;
        else {
            // 8388608 shifted right by 16 is 128, one input sample per 128 table entries, matching
            // phases; downsampling shrinks the step by factor, so the filter spans more input
            // samples and its cutoff drops.
            this.fracStep = 8388608;
            if (this.factor < 1.0)
                this.fracStep = (int) (this.factor * 8388608.0 + 0.5);
            // For 48000 to 44100, fracStep is 7707034 and xStep is (9601 << 16) / 7707034 = 81.
            this.xStep = (this.nWing << 16) / this.fracStep;
        }
        this.histLen = this.xStep + 10;
        // Reading starts at histLen so the left wing first sees histLen zeroed samples.
        this.bufPos = this.fill = (int) (this.timePos = this.histLen);
        if (this.mode < 0)
            this.phaseAcc = this.histLen * this.phases;
        // For 44100 to 48000, histLen is 85, bufsize is 8022, maxIn is 170 + 8022 / 2.088 = 4011
        // and maxOut is 4181, splitting 8192 between input and output in proportion to factor.
        int bufsize = 8192 - 2 * this.histLen;
        if (bufsize < (this.factor + 1.0 / this.factor)) {
            throw new IllegalArgumentException("Factor is too small or large for BUFFSIZE");
        }
        this.maxIn = (int) (2 * this.histLen + bufsize / (1.0 + this.factor));
        this.maxOut = 8192 - (this.maxIn);
        this.inBuf = new double[8192];
        this.outBuf = new double[8192 - (this.maxIn)];
        for (i = 0; i < this.histLen; i++)
            inBuf[i] = 0.0;
    }

    /**
     * Returns to the constructor's start state and zeroes the history so earlier audio does not
     * leak into the next stream.
     */
    final void reset() {
        this.bufPos = this.fill = (int) (this.timePos = this.histLen);
        this.phaseAcc = 0;
        if (this.mode < 0)
            this.phaseAcc = this.histLen * this.phases;
        for (int i = 0; i < this.histLen; i++)
            inBuf[i] = 0.0;
    }

    final int getMaxIn() {
        return this.maxIn;
    }

    final int getMaxOut() {
        return this.maxOut;
    }

    /**
     * Each pass caps the read so its outputs fit maxOut: with factor 1.088 and maxOut 4181, at
     * most 3841 samples. New samples are read into the caller's input array at offset 0, resampled
     * into output, and the produced count is written. Always returns 0.
     */
    final int process(int[] input, int[] output, boolean flush) {
        int[] length = new int[2];
        while (remaining() > 0) {
            int last = this.maxIn - this.bufPos;
            int h = this.maxOut;
            if ((last * this.factor) >= h) {
                last = (int) (h / this.factor);
            }
            length[0] = read(input, last - this.fill);
            length[1] = output.length;
            resampleChunk(input, 0, output, 0, length);
            write(output, length[1]);
        }
        if (flush) {
            // drain the remaining history by feeding silence
            length[0] = output.length;
            int[] inbuf = null;
            int[] outbuf = output;
            int owidth = 0;
            SampleRateConverter target = this;
            int[] length2 = new int[2];
            int count2 = target.histLen;
            int owleft = length[0];
            // Each call offers the remaining count2 zeros; the loop ends when the history has been
            // pushed out or output is full.
            while (count2 > 0 && owleft > 0) {
                length2[0] = count2;
                length2[1] = owleft;
                target.resampleChunk(inbuf, 0, outbuf, owidth, length2);
                owidth += length2[1];
                owleft -= length2[1];
                count2 -= length2[0];
            }

            // length[0] becomes the number of drained samples written.
            length[0] -= owleft;
            // A non-zero count2 means output filled before the history was drained.
            if (count2 != 0 && AudioManager.log.isEnabled()) {
                AudioManager.log.trace(ResamplingCodec.tag,
                        "resample_drain",
                        new StringBuffer()
                                .append("overran obuf by ")
                                .append(count2)
                                .toString());
            }
            write(output, length[0]);
        }
        return 0;
    }

    /**
     * length is in-out: length[0] holds the input samples offered and returns those consumed;
     * length[1] holds output capacity and returns the samples produced.
     */
    private void resampleChunk(int[] in, int ioffset, int[] out, int ooffset, int[] length) {
        int result = this.maxIn - this.bufPos;
        int y = this.maxOut;
        if ((length[1]) < y)
            y = (length[1]);

        if (result * this.factor >= y) {
            result = (int) (y / this.factor);
        }
        // Room for new input after fill; when fill is already at the limit nothing can proceed, so
        // it throws.
        int xSize = result - this.fill;
        if (xSize <= 0) {
            throw new IllegalArgumentException(
                    new StringBuffer()
                            .append("resample: Can not handle this sample rate change. Nx not positive: ")
                            .append(xSize)
                            .toString());
        }
        if (xSize > (length[0])) {
            xSize = (length[0]);
        }
        // A null input appends zeros, which is how flush drains the history.
        if (in == null) {
            for (result = this.fill; result < xSize + this.fill; result++) {
                this.inBuf[result] = 0.0;
            }
        } else {
            for (result = this.fill; result < xSize + this.fill; result++) {
                // Input samples carry their 16-bit value in the top half of the int, so dividing
                // by 65536 brings them to 16-bit scale.
                this.inBuf[result] = ((double) in[ioffset] / 65536.0);
                ioffset++;
            }
        }
        // Samples available past the right-hand history; if none, input just accumulates and
        // nothing is produced.
        y = result - this.histLen - this.bufPos;
        if (y <= 0) {
            this.fill = result;
            length[1] = 0;
        } else {
            int produced;
            int shift;
            if (this.mode < 0) {
                produced = generateByPhase(y);
                // After y input samples were consumed, any whole samples the generator advanced
                // beyond that are moved into bufPos, so the read position returns to histLen
                // units.
                this.phaseAcc -= y * this.outFactor;
                this.bufPos += y;
                shift = (this.phaseAcc / this.outFactor - this.histLen);
                if (shift != 0) {
                    this.phaseAcc -= shift * this.outFactor;
                    this.bufPos += shift;
                }
            } else {
                produced = generateByTime(y);
                this.timePos -= y;
                this.bufPos += y;
                shift = (int) (this.timePos - this.histLen);
                if (shift != 0) {
                    this.timePos -= shift;
                    this.bufPos += shift;
                }
            }
            // move the unconsumed input, history included, to the front of the buffer
            int ti = this.bufPos - this.histLen;
            int xi;
            for (xi = 0; xi < result - ti; xi++) {
                this.inBuf[xi] = this.inBuf[xi + ti];
            }
            this.fill = xi;
            this.bufPos = this.histLen;
            // Scales back to the top-half int layout and clamps; values beyond the int range
            // saturate.
            for (xi = 0; xi < produced; xi++) {
                double v = this.outBuf[xi];
                v *= 65536.0;

                // clamp to the int range
                if (v > 2147483647.0) {
                    out[ooffset] = 2147483647;
                } else if (v < -2147483648.0) {
                    out[ooffset] = -2147483648;
                } else {
                    out[ooffset] = (int) v;
                }
                ooffset++;
            }
            length[0] = xSize;
            length[1] = produced;
        }
    }

    /**
     * Sums nmult taps walking from the outermost one inward; i is the table position in 16.16 and
     * the +1 skips the mirror slot at index 0. The tap value is a quadratic through the entries
     * before, at and after li, evaluated at fraction tt.
     */
    private static double dotQuadratic(
            double[] filter,
            double[] x,
            int off,
            int strideX,
            double frcNum,
            int frcDen,
            int nmult) {
        double v = 0;
        int i = (int) (frcNum * frcDen) + (nmult - 1) * frcDen;
        off += (nmult - 1) * strideX;
        do {
            int li = 1 + (i >> 16);
            double a = filter[li];
            double b = filter[li - 1];
            double d1 = a - b;
            double d2 = filter[li + 1] - a;
            double tt = (i & 0xFFFF) * (1.0 / 65536.0);
            v += (a + ((d2 - d1) * tt + (d2 + d1)) * tt * 0.5) * x[off];
            off -= strideX;
            i -= frcDen;
        } while (--nmult != 0);
        return v;
    }

    /**
     * Same walk as dotQuadratic but interpolates linearly between entries li and li + 1.
     */
    private static double dotLinear(
            double[] filter,
            double[] x,
            int off,
            int strideX,
            double frcNum,
            int frcDen,
            int nmult) {
        double v = 0;
        int i = (int) (frcNum * frcDen) + (nmult - 1) * frcDen;
        off += (nmult - 1) * strideX;
        do {
            int li = 1 + (i >> 16);
            v += (filter[li] + ((i & 0xFFFF) * (1.0 / 65536.0)) * (filter[li + 1] - filter[li])) * x[off];
            off -= strideX;
            i -= frcDen;
        } while (--nmult != 0);
        return v;
    }

    /**
     * Produces ceil(len * factor) outputs, so 100 inputs at factor 0.91875 give 92. The left wing
     * runs backward from xp with fraction frc and the right wing forward from xp + 1 with 1 - frc.
     */
    private int generateByTime(int len) {
        int len2 = 0;
        double factor = this.factor;
        double t = this.timePos;
        double dt = 1.0 / factor;
        double[] u = this.inBuf;
        double[] y = this.outBuf;
        int outCount = (int) Math.ceil(len / dt);
        while (outCount-- != 0) {
            double frc = t - Math.floor(t);
            int xp = (int) t;
            double t1;
            if (this.mode != 0) {
                t1 = dotQuadratic(this.filter, u, xp, -1, frc, this.fracStep, this.xStep);
                t1 += dotQuadratic(this.filter, u, xp + 1, 1, 1.0 - frc, this.fracStep, this.xStep);
            } else {
                t1 = dotLinear(this.filter, u, xp, -1, frc, this.fracStep, this.xStep);
                t1 += dotLinear(this.filter, u, xp + 1, +1, 1.0 - frc, this.fracStep, this.xStep);
            }
            // When downsampling the filter covers more input samples, so the sum is scaled by
            // factor to keep unity gain.
            if (factor < 1) {
                t1 *= factor;
            }
            y[len2] = t1;
            len2++;
            t += dt;
        }
        this.timePos = t;
        return len2;
    }

    /**
     * Uses exact table entries, one every strideF, starting from the outermost tap; the +1 skips
     * the mirror slot.
     */
    private static double dotPlain(
            double[] filter,
            double[] x,
            int offs,
            int strideX,
            int phase,
            int strideF,
            int nmult) {
        double v = 0;
        int f = phase + 1 + (nmult - 1) * strideF;
        int off = offs + (nmult - 1) * strideX;
        do {
            v += filter[f] * x[off];
            f -= strideF;
            off -= strideX;
        } while (--nmult != 0);
        return v;
    }

    /**
     * Produces ceil(len * outFactor / inFactor) outputs, so 147 inputs give 160. p picks the
     * filter phase and off the input sample; each output advances inFactor units, i.e. 1/factor
     * input samples.
     */
    private int generateByPhase(int len) {
        int len2 = 0;
        double factor = this.factor;
        int phaseAcc = this.phaseAcc;
        int inFactor = this.inFactor;
        int outFactor = this.outFactor;
        double[] Y = this.outBuf;
        double[] u = this.inBuf;
        int outCount = (len * outFactor + (inFactor - 1)) / inFactor;
        while (outCount-- != 0) {
            int p = phaseAcc % outFactor;
            int off = phaseAcc / outFactor;
            double t;
            t = dotPlain(this.filter, u, off, -1, p, outFactor, this.xStep);
            t += dotPlain(this.filter, u, off + 1, 1, outFactor - p, outFactor, this.xStep);
            if (factor < 1) {
                t *= factor;
            }
            Y[len2] = t;
            len2++;
            phaseAcc += inFactor;
        }
        this.phaseAcc = phaseAcc;
        return len2;
    }

    /**
     * Returns the filter length on success or a negative code: -1 too long, -2 cutoff out of
     * range, -4 zero length.
     */
    private static int designFilter(double[] h, int lh, double fc, double beta, int ld) {
        if (lh > 50000)
            return -1;
        if (((fc <= 0.0 ? 1 : 0) | (fc > 1.0 ? 1 : 0)) != 0)
            return -2;
        // Largest multiple of ld/fc not above lh, rounded: for lh 12001, ld 160, fc 0.94 this is
        // 70 * 170.21, giving 11915.
        int lp = (int) (Math.floor((lh / ((double) ld / fc))) * (ld / fc) + 0.5);
        if (lp == 0)
            return -4;
        double[] p = new double[lp];
        {
            int i = lp;

            p[0] = fc;
            for (int j = 1; j < i; j++) {
                // Sinc with ld table entries per input sample, scaled by fc to lower the cutoff.
                double arg = Math.PI * (j) / (ld);
                p[j] = Math.sin(arg * fc) / arg;
            }

            // windowing: Kaiser for a usable beta, otherwise a four-term cosine window
            if (beta > 2) {
                double izeroBeta = 1.0 / besselI0(beta);
                double x = 0;
                for (int j = 1; j < i; j++) {
                    x = (double) j / (double) i;
                    p[j] *= izeroBeta * besselI0(beta * Math.sqrt(1.0 - x * x));
                }
            } else {
                for (int j = 0; j < i; j++) {
                    double arg = (Math.PI * (j) / (i));
                    p[j] *= 0.36335819 + 0.4891775 * Math.cos(arg) + 0.1365995 * Math.cos(2 * arg)
                            + 0.0106411 * Math.cos(3 * arg);
                }
            }
            // normalize to unity gain
            double sum = 0;
            // Taps at multiples of ld are the ones that land on input samples; scaling so both
            // sides plus the centre sum to 1 gives unity DC gain.
            for (int j = ld; j < i; j += ld) {
                sum += p[j];
            }
            sum *= 2;
            sum += p[0];
            double one = 1.0 / sum;
            for (int k = 0; k < i; k++) {
                // Taps sit from index 1 and the rest up to lh + 1 is zeroed so interpolators
                // reading past the end see silence.
                h[k + 1] = p[k] * one;
            }
            for (int k = i; k <= lh; k++) {
                h[k + 1] = 0.0;
            }
            // Mirrors tap 1 into index 0 so interpolation around the centre sees the symmetric
            // neighbour.
            h[0] = h[2];
        }
        return lp;
    }

    /**
     * Power series of ((x/2)^k / k!)^2, summed until a term falls below 1e-21 of the total.
     */
    private static double besselI0(double x) {
        double term = 1;
        double sum = 1;
        int k = 1;
        x /= 2;
        do {
            double temp = x / k++;
            temp *= temp;
            sum += (term *= temp);
        } while (term >= (1e-21) * sum);
        return sum;
    }
}
