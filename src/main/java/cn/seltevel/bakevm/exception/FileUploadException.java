/*
 * Checked exception with an optional message and no extra state.
 */
package cn.seltevel.bakevm.exception;

public class FileUploadException extends Exception {

    public FileUploadException() {
    }

    public FileUploadException(String message) {
        super(message);
    }
}
