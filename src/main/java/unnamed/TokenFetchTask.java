package unnamed;

import app.obvatra.MainActivity;

import com.google.firebase.messaging.PushServer;

/**
 * Kind 1: asks the push server for this installation's token and answers the call with it on the
 * main thread.
 */
public final class TokenFetchTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Callback result;

    public TokenFetchTask(int kind, MainActivity activity, Callback result) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        String token = PushServer.token(activity);
        activity.runOnUiThread(() -> result.success(token));
    }
}
