/*
 * Stand-in for the licence library that the app carried (here under the names the app calls):
 * the policy that keeps the licence answer. The stand-in keeps nothing.
 */
package n1;

import android.content.Context;

public class k_2 {
    /**
     * Ignores both arguments; the library policy stores licence answers in shared preferences.
     */
    public k_2(Context context, a_2 obfuscator) {
    }
}
