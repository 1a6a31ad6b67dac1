package unnamed;

import android.media.AudioManager;
import android.view.View;

import java.util.Arrays;

/**
 * The kind field picks both the target's type and what value means.
 */
public final class DispatchTask implements Runnable{
    public final int kind;
    public final Object target;
    public final int value;
    public DispatchTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0:
            {
                CallMonitor callMonitor = (CallMonitor) target;
                String state;
                // The audio mode: ringtone maps to "ringing", in call or in communication to
                // "active", anything else to "idle".
                if (value != AudioManager.MODE_RINGTONE) {
                    if (value != AudioManager.MODE_IN_CALL && value != AudioManager.MODE_IN_COMMUNICATION) {
                        state = "idle";
                    } else {
                        state = "active";
                    }
                } else {
                    state = "ringing";
                }

                // Emits only on a change. state holds the last state sent.
                if (!state.equals(callMonitor.state)) {
                    callMonitor.state = state;
                    callMonitor.listener.emit(state);
                }
                break;
            }
            case 1:
                CameraController camera = (CameraController) target;
                // The orientation must be stored before updateRotation reads it.
                camera.deviceOrientation = value;
                camera.updateRotation();
                break;
            default:
                SystemChannel systemChannel = ((PlatformHost) target).plugin.systemChannel;
                // TRUE is sent when the fullscreen flag is clear, FALSE when it is set.
                if ((value & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    ((ChannelBuilder) systemChannel.methodChannel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                } else {
                    ((ChannelBuilder) systemChannel.methodChannel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                }
                break;
        }
    }
}
