package unnamed;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.util.Log;

import app.obvatra.files.NativeFiles;
import app.obvatra.media.NativeSession;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Runs one of several jobs chosen by kind; target is cast to the type that job expects.
 */
public final class BackgroundWorker implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundWorker(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    private final void drain() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            Object obj;
            AudioRecord audioRecord;
            int i = this.kind;
            Object obj2 = this.target;
            switch (i) {
                case 0:
                    DocumentFileSystem documentFileSystem = (DocumentFileSystem) obj2;
                    // Drains NativeFiles on this thread until next() returns null.
                    while (true) {
                        NativeFiles nativeFiles = NativeFiles.INSTANCE;
                        String next = nativeFiles.next();
                        if (next != null) {
                            try {
                                obj = new JSONObject(next);
                            } catch (Throwable th) {
                                obj = new Failure(th);
                            }
                            // Text that does not parse as JSON is skipped without a reply.
                            if (obj instanceof Failure) {
                                obj = null;
                            }
                            JSONObject jSONObject = (JSONObject) obj;
                            if (jSONObject != null) {
                                // A missing or non-numeric id throws here, outside the inner try,
                                // so it ends the loop instead of producing an error reply.
                                long j = jSONObject.getLong("id");
                                try {
                                    documentFileSystem.handleRequest(j, jSONObject);
                                } catch (Exception e) {
                                    Log.w("obvatra", "file request failed", e);
                                    String message = e.getMessage();
                                    // An exception without a message still gets a reply, using the
                                    // fixed text below.
                                    if (message == null) {
                                        message = "That didn't work on the phone.";
                                    }
                                    DocumentFileSystem.replyError(j, message, false);
                                }
                            }
                        } else {
                            return;
                        }
                    }
                case 1:
                    AudioPipeline audioPipeline = (AudioPipeline) obj2;
                    audioPipeline.host.bridge.prefetchDefaultFontManager();
                    return;
                case 2:
                    return;
                case 3:
                    H264Encoder h264Encoder = (H264Encoder) obj2;
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Holds the last codec config buffer. While it is empty, key frames get
                    // nothing prepended.
                    byte[] bArr = new byte[0];
                    while (true) {
                        try {
                            if (h264Encoder.running) {
                                // Waits at most 10 ms (the timeout is in microseconds), so running
                                // is rechecked often. Negative results such as timeouts simply
                                // loop again.
                                int dequeueOutputBuffer = h264Encoder.codec.dequeueOutputBuffer(bufferInfo, 10000L);
                                if (dequeueOutputBuffer >= 0) {
                                    ByteBuffer outputBuffer = h264Encoder.codec.getOutputBuffer(dequeueOutputBuffer);
                                    // Data is copied out before releaseOutputBuffer hands the
                                    // buffer back to the codec.
                                    byte[] bArr2 = new byte[bufferInfo.size];
                                    if (outputBuffer != null) {
                                        ((Buffer) outputBuffer).position(bufferInfo.offset);
                                    }
                                    if (outputBuffer != null) {
                                        outputBuffer.get(bArr2, 0, bufferInfo.size);
                                    }
                                    h264Encoder.codec.releaseOutputBuffer(dequeueOutputBuffer, false);
                                    int i2 = bufferInfo.flags;
                                    // Flag 2 marks codec config, which is stored, not sent.
                                    if ((i2 & 2) != 0) {
                                        bArr = bArr2;
                                    } else {
                                        // Key frames without SPS get the codec config prepended.
                                        if ((i2 & 1) != 0 && bArr.length != 0) {
                                            // Checks for a 4-byte and then a 3-byte start code.
                                            // The NAL type is the low 5 bits of the next byte, and
                                            // type 7 means SPS is already present. Data with no
                                            // start code always gets the config prepended.
                                            if (bArr2.length > 4 && bArr2[0] == 0 && bArr2[1] == 0 && bArr2[2] == 0 && bArr2[3] == 1) {
                                                if ((bArr2[4] & 31) != 7) {
                                                    bArr2 = IntSets.concat(bArr, bArr2);
                                                }
                                            } else if (bArr2.length > 3 && bArr2[0] == 0 && bArr2[1] == 0 && bArr2[2] == 1) {
                                                if ((bArr2[3] & 31) != 7) {
                                                    bArr2 = IntSets.concat(bArr, bArr2);
                                                }
                                            } else {
                                                bArr2 = IntSets.concat(bArr, bArr2);
                                            }
                                        }
                                        // Every access unit starts with an access unit delimiter.
                                        if (bArr2.length != 0) {
                                            boolean z = bArr2.length > 4 && bArr2[0] == 0 && bArr2[1] == 0 && bArr2[2] == 0 && bArr2[3] == 1;
                                            boolean z2 = bArr2.length > 3 && bArr2[0] == 0 && bArr2[1] == 0 && bArr2[2] == 1;
                                            // The delimiter is prepended unless the first NAL is
                                            // already type 9; data without a start code always
                                            // gets one.
                                            if ((z || z2) ? (bArr2[z ? 4 : 3] & 31) != 9 : true) {
                                                bArr2 = IntSets.concat(H264Encoder.ACCESS_UNIT_DELIMITER, bArr2);
                                            }
                                        }
                                        // A failed write stops the encoder and notifies the
                                        // listener.
                                        if (bArr2.length != 0 && !NativeSession.INSTANCE.write(h264Encoder.sessionHandle, bArr2)) {
                                            h264Encoder.running = false;
                                            h264Encoder.listener.onStopped();
                                            return;
                                        }
                                    }
                                }
                            } else {
                                return;
                            }
                        } catch (Exception e2) {
                            // Exceptions after running was cleared are treated as shutdown and not
                            // reported.
                            if (!h264Encoder.running) {
                                return;
                            }
                            Log.w("obvatra", "encoder stopped", e2);
                            h264Encoder.running = false;
                            h264Encoder.listener.onStopped();
                            return;
                        }
                    }
                case 4:
                    MicrophoneSource microphoneSource = (MicrophoneSource) obj2;
                    // 48 kHz, mono, 16-bit PCM. A non-positive minimum means the format is
                    // unsupported, and no recorder is tried.
                    int minBufferSize = AudioRecord.getMinBufferSize(48000, 16, 2);
                    if (minBufferSize > 0) {
                        // Tries the voice communication source first, then the plain microphone. A
                        // recorder that constructs but does not initialize is released before the
                        // next try.
                        int[] iArr = {7, 1};
                        int i3 = 0;
                        audioRecord = null;
                        while (true) {
                            if (i3 < 2) {
                                int i4 = iArr[i3];
                                try {
                                    // The buffer is at least 3840 bytes, four 960-byte chunks.
                                    obj = new AudioRecord(i4, 48000, 16, 2, Math.max(minBufferSize, 3840));
                                } catch (Throwable th2) {
                                    obj = new Failure(th2);
                                }
                                if (obj instanceof Failure) {
                                    obj = null;
                                }
                                AudioRecord audioRecord2 = (AudioRecord) obj;
                                if (audioRecord2 != null) {
                                    if (audioRecord2.getState() == 1) {
                                        audioRecord = audioRecord2;
                                        break;
                                    }
                                    audioRecord2.release();
                                }
                                i3++;
                            } else {
                                break;
                            }
                        }
                    } else {
                        audioRecord = null;
                    }
                    if (audioRecord == null) {
                        Log.w("obvatra", "no microphone");
                        microphoneSource.listener.onStopped();
                        return;
                    }
                    // 960 bytes is 480 samples, which is 10 ms at 48 kHz mono 16-bit.
                    byte[] bArr3 = new byte[960];
                    try {
                        audioRecord.startRecording();
                        while (microphoneSource.running) {
                            int i5 = 0;
                            int read;
                            // Fills the whole chunk. A read of 0 or a negative error code ends the
                            // loop early.
                            while (microphoneSource.running && i5 < 960 && (read = audioRecord.read(bArr3, i5, 960 - i5)) > 0) {
                                i5 += read;
                            }
                            // Only full chunks are sent; a short read, a stop or a failed write
                            // ends recording. The copy gives each write its own array because
                            // bArr3 is reused.
                            if (!microphoneSource.running || i5 < 960 || !NativeSession.INSTANCE.write(microphoneSource.sessionHandle, Arrays.copyOf(bArr3, 960))) {
                                break;
                            }
                        }
                    } catch (Exception e3) {
                        Log.w("obvatra", "microphone stopped", e3);
                    } finally {
                        // Errors from stop are ignored so that release always runs.
                        try {
                            audioRecord.stop();
                        } catch (Throwable ignored) {
                        }
                        audioRecord.release();
                    }
                    // The listener hears only about stops it did not request, where running is
                    // still set.
                    if (microphoneSource.running) {
                        microphoneSource.listener.onStopped();
                        return;
                    }
                    return;
                case 5:
                    ((ScreenSource) obj2).finish(false);
                    return;
                case 6:
                    LifecycleObserver lifecycleObserver = (LifecycleObserver) obj2;
                    LifecycleRegistry lifecycleRegistry = lifecycleObserver.registry;
                    // Pause is sent only when the resumed count is zero. Stop follows only once a
                    // pause was sent and the started count is zero.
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
                    ((QrCameraScanner) obj2).startPreview();
                    return;
                case 8:
                    ComponentContainer componentContainer = (ComponentContainer) obj2;
                    // The queue lock is held while serializing so its entries cannot change
                    // mid-write. Entries a and b with separator "," are stored as "a,b,".
                    synchronized ((ArrayDeque) componentContainer.queue) {
                        SharedPreferences.Editor edit = ((SharedPreferences) componentContainer.prefs).edit();
                        String str = (String) componentContainer.key;
                        StringBuilder sb = new StringBuilder();
                        Iterator it = ((ArrayDeque) componentContainer.queue).iterator();
                        while (it.hasNext()) {
                            sb.append((String) it.next());
                            sb.append((String) componentContainer.separator);
                        }
                        edit.putString(str, sb.toString()).commit();
                    }
                    return;
                case 9:
                    IntentServiceTimeout intentServiceTimeout = (IntentServiceTimeout) obj2;
                    Log.w("FirebaseMessaging", "Service took too long to process intent: " + intentServiceTimeout.intent.getAction() + " finishing.");
                    intentServiceTimeout.pending.complete(null);
                    return;
                default:
                    TaskRunner taskRunner = (TaskRunner) obj2;
                    ((EventStore) taskRunner.store).execute(new TaskRunnable(9, taskRunner));
                    return;
            }
        } catch (Throwable thrown) {
            // The call throws by itself; the throw keyword only tells the compiler this path ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
