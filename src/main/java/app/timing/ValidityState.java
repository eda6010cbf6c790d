/*
 * Outcome of a timing check: valid, not yet started, expired, or phone time invalid.
 */
package app.timing;

public enum ValidityState {
    VALID,
    NOT_STARTED,
    EXPIRED,
    PHONE_TIME_INVALID
}
