/*
 * Checked exception with an optional message and no extra state.
 */
package cn.seltevel.bakevm.exception;

public class SessionException extends Exception {

    public SessionException() {
    }

    public SessionException(String message) {
        super(message);
    }
}
