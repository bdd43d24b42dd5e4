/*
 * Stand-in for the licence library that the app carried (here under the names the app calls):
 * the licence checker. There is no licensing server on this machine, so like a server that
 * always refuses, every check answers c(561), not licensed, through the main thread's queue.
 * The public key is not used.
 */
package n1;

import android.content.Context;
import android.os.Handler;

public class c_2 {
    private static final int NOT_LICENSED = 561;

    private final Handler handler;

    /**
     * The policy is dropped, so no stored answer is consulted.
     */
    public c_2(Context context, k_2 policy, String encodedPublicKey) {
        handler = new Handler(context.getMainLooper());
    }

    public void f(final d_2 callback) {
        // Posts to the main looper, so the answer arrives once the test idles it; the library
        // checker answers on its own background thread.
        handler.post(() -> callback.c(NOT_LICENSED));
    }
}
