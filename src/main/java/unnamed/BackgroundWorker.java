/*
 * Runs one background job per instance, chosen by kind, with target cast to the type that job
 * needs. The longer jobs are loops: one handles file requests from the native side until next
 * returns null, one pulls encoded H.264 output and writes it to a native session, and one reads
 * microphone PCM into a session. Both media loops poll a running flag owned by their target and
 * call its listener's onStopped when they end while still running. Shorter jobs send lifecycle
 * events, save a queue into preferences, finish a timed-out service intent or hand work to another
 * executor.
 */
package unnamed;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import app.obvatra.files.NativeFiles;
import app.obvatra.media.NativeSession;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public final class BackgroundWorker implements Runnable {
    /**
     * Selects the job in run; target must be of the type that branch casts to, or run throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;

    public BackgroundWorker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void drain() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any Throwable from a branch, checked ones included, is rethrown unchanged through
        // sneakyThrow.
        try {
            Object attempt;
            AudioRecord audioRecord;
            switch (this.kind) {
                case 0:
                    DocumentFileSystem documentFileSystem = (DocumentFileSystem) this.target;
                    while (true) {
                        // A null result ends the loop and with it the job.
                        String requestText = NativeFiles.INSTANCE.next();
                        if (requestText != null) {
                            try {
                                attempt = new JSONObject(requestText);
                            } catch (Throwable th) {
                                attempt = new Failure(th);
                            }
                            // Text that is not valid JSON is dropped without any reply.
                            if (attempt instanceof Failure) {
                                attempt = null;
                            }
                            JSONObject request = (JSONObject) attempt;
                            if (request != null) {
                                // This read is outside the inner try, so a request without a
                                // numeric id throws out of run instead of getting an error reply.
                                long id = request.getLong("id");
                                try {
                                    documentFileSystem.handleRequest(id, request);
                                } catch (Exception e) {
                                    Log.w("obvatra", "file request failed", e);
                                    String message = e.getMessage();
                                    if (message == null) {
                                        message = "That didn't work on the phone.";
                                    }
                                    // The error goes back under the same id, with a fixed fallback
                                    // text when the exception carries no message.
                                    DocumentFileSystem.replyError(id, message, false);
                                }
                            }
                        } else {
                            return;
                        }
                    }
                case 1:
                    ((AudioPipeline) this.target).host.bridge.prefetchDefaultFontManager();
                    return;
                case 2:
                    return;
                case 3:
                    H264Encoder h264Encoder = (H264Encoder) this.target;
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // codecConfig starts empty, so no key frame gets a prefix until the codec has
                    // emitted its config buffer.
                    byte[] codecConfig = new byte[0];
                    while (true) {
                        try {
                            if (h264Encoder.running) {
                                // The 10000 microsecond (10 ms) timeout lets the loop recheck
                                // running often; negative results such as try-again or
                                // format-changed are skipped and the loop polls again.
                                int outputIndex = h264Encoder.codec.dequeueOutputBuffer(bufferInfo, 10000L);
                                if (outputIndex >= 0) {
                                    ByteBuffer outputBuffer = h264Encoder.codec.getOutputBuffer(outputIndex);
                                    // The bytes are copied out before releaseOutputBuffer, because
                                    // the codec may reuse the buffer once it is released.
                                    byte[] frame = new byte[bufferInfo.size];
                                    if (outputBuffer != null) {
                                        ((Buffer) outputBuffer).position(bufferInfo.offset);
                                    }
                                    if (outputBuffer != null) {
                                        outputBuffer.get(frame, 0, bufferInfo.size);
                                    }
                                    h264Encoder.codec.releaseOutputBuffer(outputIndex, false);
                                    int flags = bufferInfo.flags;
                                    // Codec config is stored, not sent.
                                    if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        codecConfig = frame;
                                    } else {
                                        // Key frames without SPS get the codec config prepended.
                                        if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && codecConfig.length != 0) {
                                            // For example, a frame starting 00 00 00 01 65 has NAL
                                            // type 0x65 & 31 = 5, not 7 (SPS), so the config is
                                            // prepended; a frame already starting with an SPS is
                                            // sent as is, and one with no start code always gets
                                            // the config.
                                            if (frame.length > 4 && frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 1) {
                                                if ((frame[4] & 31) != 7) {
                                                    frame = IntSets.concat(codecConfig, frame);
                                                }
                                            } else if (frame.length > 3 && frame[0] == 0 && frame[1] == 0 && frame[2] == 1) {
                                                if ((frame[3] & 31) != 7) {
                                                    frame = IntSets.concat(codecConfig, frame);
                                                }
                                            } else {
                                                frame = IntSets.concat(codecConfig, frame);
                                            }
                                        }
                                        // Every access unit starts with an access unit delimiter.
                                        if (frame.length != 0) {
                                            boolean fourByteStart = frame.length > 4 && frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 1;
                                            boolean threeByteStart = frame.length > 3 && frame[0] == 0 && frame[1] == 0 && frame[2] == 1;
                                            // The low five bits of the first NAL header give its
                                            // type, and type 9 means a delimiter is already there:
                                            // 00 00 00 01 09 leaves the frame unchanged, while a
                                            // frame with no start code always gets a delimiter
                                            // prepended.
                                            if ((fourByteStart || threeByteStart) ? (frame[fourByteStart ? 4 : 3] & 31) != 9 : true) {
                                                frame = IntSets.concat(H264Encoder.ACCESS_UNIT_DELIMITER, frame);
                                            }
                                        }
                                        // A rejected write clears running, notifies the listener
                                        // once and ends the job.
                                        if (frame.length != 0 && !NativeSession.INSTANCE.write(h264Encoder.sessionHandle, frame)) {
                                            h264Encoder.running = false;
                                            h264Encoder.listener.onStopped();
                                            return;
                                        }
                                    }
                                }
                            } else {
                                return;
                            }
                        } catch (Exception e) {
                            // When running is already false the exception is dropped without
                            // logging or a second onStopped call; otherwise it counts as a
                            // failure.
                            if (!h264Encoder.running) {
                                return;
                            }
                            Log.w("obvatra", "encoder stopped", e);
                            h264Encoder.running = false;
                            h264Encoder.listener.onStopped();
                            return;
                        }
                    }
                case 4:
                    MicrophoneSource microphoneSource = (MicrophoneSource) this.target;
                    // 48 kHz mono 16-bit PCM is 96000 bytes per second; a result of zero or less
                    // signals an error, and then no recorder is tried.
                    int minBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (minBufferSize > 0) {
                        // Sources are tried in order: voice communication first, plain microphone
                        // second.
                        int[] sources = {MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC};
                        int i = 0;
                        audioRecord = null;
                        while (true) {
                            if (i < 2) {
                                int source = sources[i];
                                try {
                                    // The buffer is at least 3840 bytes, 40 ms at 96000 bytes per
                                    // second, or the platform minimum when that is larger.
                                    attempt = new AudioRecord(source, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 3840));
                                } catch (Throwable th) {
                                    attempt = new Failure(th);
                                }
                                if (attempt instanceof Failure) {
                                    attempt = null;
                                }
                                AudioRecord candidate = (AudioRecord) attempt;
                                if (candidate != null) {
                                    // A recorder that was built but not initialized is released
                                    // before the next source is tried, so only a usable recorder
                                    // leaves the loop.
                                    if (candidate.getState() == AudioRecord.STATE_INITIALIZED) {
                                        audioRecord = candidate;
                                        break;
                                    }
                                    candidate.release();
                                }
                                i++;
                            } else {
                                break;
                            }
                        }
                    } else {
                        audioRecord = null;
                    }
                    if (audioRecord == null) {
                        Log.w("obvatra", "no microphone");
                        // The listener is told here without checking running, since recording
                        // never started.
                        microphoneSource.listener.onStopped();
                        return;
                    }
                    // 960 bytes is 480 samples, 10 ms of audio; each write sends exactly one such
                    // chunk.
                    byte[] chunk = new byte[960];
                    try {
                        audioRecord.startRecording();
                        while (microphoneSource.running) {
                            int filled = 0;
                            int read;
                            // A read of zero or less stops filling, which leaves a short chunk and
                            // ends the outer loop.
                            while (microphoneSource.running && filled < 960 && (read = audioRecord.read(chunk, filled, 960 - filled)) > 0) {
                                filled += read;
                            }
                            // Only full chunks are sent; a short read, a stop or a failed write
                            // ends recording. The copy gives each write its own array because
                            // chunk is reused.
                            if (!microphoneSource.running || filled < 960 || !NativeSession.INSTANCE.write(microphoneSource.sessionHandle, Arrays.copyOf(chunk, 960))) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.w("obvatra", "microphone stopped", e);
                    } finally {
                        try {
                            // stop may throw if recording did not start, so its failure is ignored
                            // and release still runs.
                            audioRecord.stop();
                        } catch (Throwable ignored) {
                        }
                        audioRecord.release();
                    }
                    // A still-set running flag means the loop ended by a short read, failed write
                    // or exception rather than by a stop, so the listener is notified.
                    if (microphoneSource.running) {
                        microphoneSource.listener.onStopped();
                        return;
                    }
                    return;
                case 5:
                    ((ScreenSource) this.target).finish(false);
                    return;
                case 6:
                    LifecycleObserver lifecycleObserver = (LifecycleObserver) this.target;
                    LifecycleRegistry lifecycleRegistry = lifecycleObserver.registry;
                    // Zero counters mean nothing is resumed or started; pauseSent makes ON_STOP
                    // follow only after ON_PAUSE has been sent.
                    if (lifecycleObserver.resumedCounter == 0) {
                        lifecycleObserver.pauseSent = true;
                        lifecycleRegistry.handleEvent(LifecycleEvent.ON_PAUSE);
                    }
                    if (lifecycleObserver.startedCounter == 0 && lifecycleObserver.pauseSent) {
                        lifecycleRegistry.handleEvent(LifecycleEvent.ON_STOP);
                        lifecycleObserver.stopSent = true;
                        return;
                    }
                    return;
                case 7:
                    ((QrCameraScanner) this.target).startPreview();
                    return;
                case 8:
                    ComponentContainer componentContainer = (ComponentContainer) this.target;
                    // Locking the queue object excludes other code that synchronizes on it while
                    // the snapshot is built and saved.
                    synchronized ((ArrayDeque) componentContainer.queue) {
                        SharedPreferences.Editor editor = ((SharedPreferences) componentContainer.prefs).edit();
                        String key = (String) componentContainer.key;
                        StringBuilder sb = new StringBuilder();
                        Iterator it = ((ArrayDeque) componentContainer.queue).iterator();
                        while (it.hasNext()) {
                            // The separator follows every item, so items a and b with separator
                            // ";" are stored as "a;b;", and an empty queue as an empty string.
                            sb.append((String) it.next());
                            sb.append((String) componentContainer.separator);
                        }
                        // commit writes synchronously on this thread before the lock is released.
                        editor.putString(key, sb.toString()).commit();
                    }
                    return;
                case 9:
                    IntentServiceTimeout intentServiceTimeout = (IntentServiceTimeout) this.target;
                    Log.w("FirebaseMessaging", "Service took too long to process intent: " + intentServiceTimeout.intent.getAction() + " finishing.");
                    // The timeout is reported only as a warning; pending is then completed with
                    // null, not with an error.
                    intentServiceTimeout.pending.complete(null);
                    return;
                default:
                    TaskRunner taskRunner = (TaskRunner) this.target;
                    // This job only passes the runner to its store executor inside a kind 9
                    // TaskRunnable, so the actual work runs there.
                    taskRunner.store.execute(new TaskRunnable(9, taskRunner));
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
