/*
 * Decides whether captured microphone audio is an echo of what an AudioTrack is playing by
 * comparing loudness envelopes. append cuts played 16-bit PCM into blocks of 240 samples, and
 * classify cuts microphone PCM into blocks of 160 samples. Each block is reduced to its mean
 * absolute amplitude and stored in a 256-slot ring together with its sequence id. started and
 * stopped set the track whose playback head classify reads to line the mic envelope up with the
 * far blocks actually played; classify then tries lags and reports the best correlation in a
 * Decision. echoGain, the learned mic-to-far level ratio, persists across calls until reset.
 */
package cn.syraro.watch;

import android.media.AudioTrack;

import java.util.Arrays;

final class PlaybackEchoReference {
    private static final int MIC_SAMPLES = 160;
    private static final int FAR_SAMPLES = 240;
    /**
     * Number of blocks in each correlation; classify also waits until this many mic blocks exist.
     */
    private static final int WINDOW = 18;
    /**
     * Must be a power of two because slots are taken with & (CAPACITY - 1), which makes the slot
     * equal to id mod 256.
     */
    private static final int CAPACITY = 256;

    private final double[] mic = new double[CAPACITY];
    private final double[] far = new double[CAPACITY];
    /**
     * The stored ids let a lookup tell whether a slot still holds the wanted block or one written
     * 256 blocks later.
     */
    private final long[] micIds = new long[CAPACITY];
    private final long[] farIds = new long[CAPACITY];
    private AudioTrack track;
    private boolean playing;
    private long micSum;
    private long farSum;
    private long micBlocks;
    private long farBlocks;
    /**
     * Count of samples summed into the unfinished block; it carries over between calls, so blocks
     * can span buffer boundaries.
     */
    private int micPartial;
    private int farPartial;
    /**
     * 0 means uncalibrated. Otherwise it is the smoothed mic mean / far mean ratio over frames
     * judged to be echo.
     */
    private double echoGain;

    /**
     * Reads length bytes from offset as low-byte-first signed 16-bit samples and ignores an odd
     * trailing byte. Example: bytes 0x10, 0xFF form (short) 0xFF10 = -240, which adds 240 to
     * farSum.
     */
    synchronized void append(byte[] bytes, int offset, int length) {
        int end = offset + length;
        for (int index = offset; index + 1 < end; index += 2) {
            short sample = (short) ((bytes[index] & 0xff) | (bytes[index + 1] << 8));
            farSum += Math.abs(sample);
            if (++farPartial == FAR_SAMPLES) {
                // The id is taken before the increment, so the slot records farBlocks - 1.
                int slot = (int) (farBlocks++ & (CAPACITY - 1));
                far[slot] = farSum / (double) FAR_SAMPLES;
                farIds[slot] = farBlocks - 1;
                farSum = 0;
                farPartial = 0;
            }
        }
    }

    synchronized void started(AudioTrack next) {
        track = next;
        playing = true;
    }

    synchronized void stopped() {
        playing = false;
        track = null;
    }

    /**
     * Filling the ids with -1 makes no slot match any real block id until it is rewritten; the
     * learned gain is cleared as well.
     */
    synchronized void reset() {
        playing = false;
        track = null;
        micSum = farSum = 0;
        micBlocks = farBlocks = 0;
        micPartial = farPartial = 0;
        echoGain = 0;
        Arrays.fill(micIds, -1);
        Arrays.fill(farIds, -1);
    }

    /**
     * Adds the mic blocks first, then returns notReady unless playback is on, a track is set and
     * at least 18 mic blocks exist.
     */
    synchronized Decision classify(byte[] bytes, int length) {
        for (int index = 0; index + 1 < length; index += 2) {
            short sample = (short) ((bytes[index] & 0xff) | (bytes[index + 1] << 8));
            micSum += Math.abs(sample);
            if (++micPartial == MIC_SAMPLES) {
                int slot = (int) (micBlocks++ & (CAPACITY - 1));
                mic[slot] = micSum / (double) MIC_SAMPLES;
                micIds[slot] = micBlocks - 1;
                micSum = 0;
                micPartial = 0;
            }
        }
        if (!playing || track == null || micBlocks < WINDOW) return notReady();
        long playedFrames;
        try {
            // The head position is read as an unsigned 32-bit frame count; dividing by 240 gives
            // the far blocks already played, e.g. 4800 frames give 20 blocks.
            playedFrames = track.getPlaybackHeadPosition() & 0xffffffffL;
        } catch (RuntimeException ignored) {
            return notReady();
        }
        long playedFarBlocks = playedFrames / FAR_SAMPLES;
        double bestCorrelation = -1;
        int bestLagMs = 0;
        double bestMicMean = 0;
        double bestFarMean = 0;
        //逐个 lag 算相关
        for (int lag = 0; lag <= 35; lag++) {
            // Lag 0 pairs the newest mic block with the last far block played, and each step moves
            // one far block back, reported as 10 ms. With 20 blocks played, lag 2 gives farEnd 17
            // and lag 3 stops the loop.
            long farEnd = playedFarBlocks - 1 - lag;
            if (farEnd < WINDOW - 1) break;
            double micSum = 0;
            double farSum = 0;
            double micSquares = 0;
            double farSquares = 0;
            double product = 0;
            boolean complete = true;
            for (int offset = 0; offset < WINDOW; offset++) {
                long micId = micBlocks - 1 - offset;
                long farId = farEnd - offset;
                int micSlot = (int) (micId & (CAPACITY - 1));
                int farSlot = (int) (farId & (CAPACITY - 1));
                // If a block on either side is missing or overwritten, the lag is skipped rather
                // than correlated against stale data.
                if (micIds[micSlot] != micId || farIds[farSlot] != farId) {
                    complete = false;
                    break;
                }
                double micValue = mic[micSlot];
                double farValue = far[farSlot];
                micSum += micValue;
                farSum += farValue;
                micSquares += micValue * micValue;
                farSquares += farValue * farValue;
                product += micValue * farValue;
            }
            if (!complete) continue;
            // These are unnormalized sums of squared deviations. Nearly flat envelopes (below 1)
            // are skipped, as is far audio whose mean amplitude is below 100.
            double micVariance = micSquares - micSum * micSum / WINDOW;
            double farVariance = farSquares - farSum * farSum / WINDOW;
            if (micVariance < 1.0 || farVariance < 1.0) continue;
            double micMean = micSum / WINDOW;
            double farMean = farSum / WINDOW;
            if (farMean < 100.0) continue;
            // Pearson correlation, in the range -1 to 1.
            double correlation = (product - micSum * farSum / WINDOW) / Math.sqrt(micVariance * farVariance);
            if (correlation > bestCorrelation) {
                bestCorrelation = correlation;
                bestLagMs = lag * 10;
                bestMicMean = micMean;
                bestFarMean = farMean;
            }
        }
        // Reached when no lag qualified or every valid lag correlated negatively, since
        // bestCorrelation starts at -1.
        if (bestCorrelation < 0) return notReady();
        int correlationPromille = (int) Math.max(0, Math.min(1000, bestCorrelation * 1000));
        // sqrt(1 - r²) scaled by 1000: r = 0.9 gives correlation 900 and residual 435.
        int residualPromille = (int) (Math.sqrt(Math.max(0, 1 - bestCorrelation * bestCorrelation)) * 1000);
        // Compares the mic level with the echo level expected from the far level. Example: gain
        // 0.5, mic mean 600, far mean 1000 give 1000*600/501 = 1197. Before calibration it is
        // fixed at 1000.
        int nearExcessPromille = echoGain > 0
                ? (int) Math.min(10000, 1000 * bestMicMean / (1 + echoGain * bestFarMean))
                : 1000;
        // Echo needs strong correlation, a small residual, and a mic level under 1.9 times the
        // predicted echo.
        boolean echo = correlationPromille >= 800 && residualPromille <= 600 && nearExcessPromille < 1900;
        if (echo) {
            double observedGain = bestMicMean / Math.max(1.0, bestFarMean);
            // The first echo sets the gain directly; later ones blend 85% old and 15% new, so 0.5
            // and 0.7 give 0.53.
            echoGain = echoGain == 0 ? observedGain : 0.85 * echoGain + 0.15 * observedGain;
        }
        return new Decision(true, echoGain > 0, echo, correlationPromille, bestLagMs, residualPromille, nearExcessPromille);
    }
    /**
     * Returns shared constants whose calibrated flag still shows whether a gain has been learned.
     */
    private Decision notReady() {
        return echoGain > 0 ? Decision.CALIBRATED_NOT_READY : Decision.NOT_READY;
    }

    /**
     * correlation, residual and nearExcess are in thousandths, and lagMs is the lag index times
     * 10.
     */
    static final class Decision {
        static final Decision NOT_READY = new Decision(false, false, false, 0, 0, 1000, 1000);
        private static final Decision CALIBRATED_NOT_READY = new Decision(false, true, false, 0, 0, 1000, 1000);
        final boolean ready;
        final boolean calibrated;
        final boolean echo;
        final int correlation;
        final int lagMs;
        final int residual;
        final int nearExcess;
        Decision(boolean ready, boolean calibrated, boolean echo, int correlation, int lagMs, int residual, int nearExcess) {
            this.ready = ready;
            this.calibrated = calibrated;
            this.echo = echo;
            this.correlation = correlation;
            this.lagMs = lagMs;
            this.residual = residual;
            this.nearExcess = nearExcess;
        }
    }
}
