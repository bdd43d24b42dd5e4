/*
 * Stand-in for the licence library that the app carried (here under the names the app calls):
 * the callback that a licence check answers.
 */
package n1;

public interface d_2 {
    /** Allows use: licensed. */
    void a(int reason);

    /** The check itself failed. */
    void b(int reason);

    /** Refuses use: 291 is a retry, anything else not licensed. */
    void c(int reason);
}
