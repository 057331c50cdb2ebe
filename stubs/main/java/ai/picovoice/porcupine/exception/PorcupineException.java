// Stand-in for the device wake-word engine, which always refuses the access key.
package ai.picovoice.porcupine.exception;

/**
 * Thrown when the engine cannot be built or driven.
 */
public class PorcupineException extends Exception {

    public PorcupineException(String message) {
        super(message);
    }
}
