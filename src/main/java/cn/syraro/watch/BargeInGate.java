/*
 * Two gates decide whether sound heard during speech playback counts as the user talking.
 * BargeInGate ignores audio until an echo tail has passed, then confirms after 120 ms of
 * continuous voiced time or rejects at a 400 ms observation deadline. Candidate instead counts
 * voiced PCM bytes and needs 300 ms on the fast path or 600 ms on the weak path.
 */
package cn.syraro.watch;

/** Confirms sustained user speech while local TTS may still be echoing through the microphone. */
final class BargeInGate {
  static final int WAIT = 0;
  static final int CONFIRM = 1;
  static final int REJECT = 2;
  private static final long ECHO_TAIL_MS = 180;
  private static final long OBSERVE_MS = 400;
  private static final long CONFIRM_MS = 120;

  private boolean probing;
  private long quietUntil;
  private long deadline;
  private long voicedMs;

  void begin(long now, long renderTail) {
    probing = true; voicedMs = 0;
    // Negative render tails count as zero; begin(1000, 200) gives quietUntil 1380 and deadline
    // 1780.
    quietUntil = now + ECHO_TAIL_MS + Math.max(0, renderTail);
    deadline = quietUntil + OBSERVE_MS;
  }

  boolean probing() { return probing; }

  int observe(long previous, long now, boolean voiced) {
    if (!probing) return WAIT;
    // Only time after quietUntil counts, and an unvoiced frame resets the run, so voicing has to
    // be continuous.
    long elapsed = now - Math.max(previous, quietUntil);
    if (elapsed > 0) voicedMs = voiced ? voicedMs + elapsed : 0;
    if (voicedMs >= CONFIRM_MS) { probing = false; return CONFIRM; }
    if (now >= deadline) { probing = false; return REJECT; }
    return WAIT;
  }

  static final class Candidate {
    private static final int FAST = 1;
    private static final int WEAK = 2;
    /**
     * 16 kHz with 2-byte samples gives 32 bytes per ms, so 300 ms needs 9600 bytes.
     */
    private static final int BYTES_PER_MS = 16_000 * 2 / 1_000;
    private int path;
    private int pcmBytes;

    boolean observe(int byteCount, boolean voiced, boolean referenceReady,
        boolean calibrated, boolean echo, int nearExcess, int correlation, int residual) {
      // Unvoiced, echo-flagged, empty or odd-length input drops the accumulated run.
      if (!voiced || referenceReady && echo || byteCount <= 0 || (byteCount & 1) != 0) {
        reset(); return false;
      }
      int next = referenceReady && calibrated
          && (nearExcess < 1_900 || correlation >= 800 && residual <= 600) ? WEAK : FAST;
      // A path switch restarts the count, and the sum is capped at the required size so it cannot
      // overflow.
      if (next != path) { pcmBytes = 0; path = next; }
      pcmBytes = (int) Math.min((long) requiredMs() * BYTES_PER_MS, pcmBytes + (long) byteCount);
      return pcmBytes >= requiredMs() * BYTES_PER_MS;
    }

    int durationMs() { return pcmBytes / BYTES_PER_MS; }
    int requiredMs() { return path == WEAK ? 600 : 300; }
    String path() { return path == WEAK ? "weak" : "fast"; }
    void reset() { path = 0; pcmBytes = 0; }
  }
}
