/*
 * Static predicates that decide whether asynchronous work may still be applied: exact identity
 * match, live target, status handling, matching session and a newer SOS sequence.
 */
package cn.syraro.watch;

/** Small predicates for delivering asynchronous work only to the exact target that started it. */
public final class AsyncResultPolicy {
  private AsyncResultPolicy() {}

  public static boolean sameIdentity(long first, long second, String firstToken, String secondToken) {
    return first == second && firstToken != null && firstToken.equals(secondToken);
  }

  public static boolean mayDeliver(boolean alive, boolean current, boolean terminalCleanup) {
    return alive && (current || terminalCleanup);
  }

  /**
   * Only 4xx codes other than 408, 425 and 429 return true, so 404 gives true while 429 and 500
   * give false.
   */
  public static boolean clearsPendingAfterDirectError(int statusCode) {
    return statusCode >= 400 && statusCode < 500
        && statusCode != 408 && statusCode != 425 && statusCode != 429;
  }

  public static boolean mayApplySession(String response, String active) {
    return response != null && !response.isEmpty() && response.equals(active);
  }

  /**
   * Base 3, sequence 4, latest 7 and serverLatest 9 gives true; serverLatest 7 would give false.
   */
  public static boolean mayMergeSos(long base, long sequence, long latest, long serverLatest) {
    return base >= 0 && sequence > base && serverLatest > 0 && serverLatest > latest;
  }
}
