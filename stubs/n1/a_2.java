/*
 * Stand-in for the licence library that the app carried (here under the names the app calls):
 * the obfuscator of the cached licence answer. The stand-in caches nothing.
 */
package n1;

public class a_2 {
    /**
     * Ignores all three arguments; the library class derives its encryption key from them.
     */
    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
