package unnamed;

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
                String s;
                // Value 1 maps to "ringing", 2 or 3 to "active", anything else to "idle".
                if (value != 1) {
                    if (value != 2 && value != 3) {
                        s = "idle";
                    } else {
                        s = "active";
                    }
                } else {
                    s = "ringing";
                }

                // Emits only on a change. name holds the last state sent.
                if (!s.equals(callMonitor.state)) {
                    callMonitor.state = s;
                    callMonitor.listener.emit(s);
                }
                break;
            }
            case 1:
                CameraController cameraSession = (CameraController) target;
                // The orientation must be stored before updateRotation reads it.
                cameraSession.deviceOrientation = value;
                cameraSession.updateRotation();
                break;
            default:
                SystemChannel systemChannel = ((PlatformHost) target).plugin.systemChannel;
                // TRUE is sent when bit 4 is clear, FALSE when it is set.
                if ((value & 4) == 0) {
                    ((ChannelBuilder) systemChannel.methodChannel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                } else {
                    ((ChannelBuilder) systemChannel.methodChannel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                }
                break;
        }
    }
}
