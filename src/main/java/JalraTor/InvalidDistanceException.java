package JalraTor;

import java.io.IOException;

/**
 * Thrown when a back-reference points before the data already held in a sliding window.
 */
public class InvalidDistanceException extends IOException {

    public InvalidDistanceException() {
        super("Invalid distance: the match points outside the window.");
    }
}
