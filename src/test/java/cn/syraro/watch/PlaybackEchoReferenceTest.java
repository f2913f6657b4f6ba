/*
 * Checks that PlaybackEchoReference tells echo of the reply apart from near speech over it. The
 * same far-end PCM is written to a 16 kHz mono track and appended to the reference, 100 ms at a
 * time. Each chunk of a synthetic microphone signal is classified: it is a weak copy of the reply
 * for the first second and four times louder in the next.
 */
package cn.syraro.watch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEchoReferenceTest {
    /** 16-bit little-endian PCM whose loudness at each sample is given by the envelope. */
    private interface Envelope { double at(int sample); }

    /**
     * Alternating sign on every sample gives a square wave whose size follows the envelope. Here
     * the largest value is 4 × (500 + 31,999 × 0.1) ≈ 14,800, which fits in a short.
     */
    private static byte[] pcm(int samples, Envelope envelope) {
        byte[] out = new byte[samples * 2];
        for (int index = 0; index < samples; index++) {
            short value = (short) (envelope.at(index) * (index % 2 == 0 ? 1 : -1));
            out[2 * index] = (byte) value;
            out[2 * index + 1] = (byte) (value >> 8);
        }
        return out;
    }

    @Test
    public void echoOfThePlayedReplyIsToldFromNearSpeechOverIt() {
        AudioTrack track = new AudioTrack.Builder().setAudioFormat(new AudioFormat.Builder().setSampleRate(16000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(6400).build();
        PlaybackEchoReference reference = new PlaybackEchoReference();
        // Reset, then told of the track before it plays.
        reference.reset();
        reference.started(track);
        track.play();
        // A rising reply; the microphone hears its echo for a second, then a voice four times louder.
        byte[] far = pcm(32000, sample -> 500 + sample * 0.1);
        // Near input is 0.4 times the reply for the first 16,000 samples, then 4 times it.
        byte[] near = pcm(32000, sample -> (sample < 16000 ? 0.4 : 4) * (500 + sample * 0.1));
        PlaybackEchoReference.Decision decision = null;
        // 3200 bytes are 1600 samples, 100 ms; 64,000 bytes make 20 chunks, 2 s.
        for (int offset = 0; offset < far.length; offset += 3200) {
            track.write(far, offset, 3200);
            reference.append(far, offset, 3200);
            decision = reference.classify(Arrays.copyOfRange(near, offset, offset + 3200), 3200);
            // Half the buffer is 32,000 bytes, reached after the tenth chunk at the end of the
            // first second.
            if (offset + 3200 == far.length / 2) {
                assertTrue(decision.ready);
                assertTrue(decision.echo);
                assertTrue(decision.calibrated);
            }
        }
        // The last decision, made while the louder voice is heard.
        assertTrue(decision.ready);
        assertFalse(decision.echo);
        assertTrue(decision.nearExcess >= 1900);
    }
}
