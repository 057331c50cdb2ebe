// Stand-in for the device wake-word engine, which always refuses the access key.
package ai.picovoice.porcupine;

/**
 * Called with the index of the keyword heard.
 */
public interface PorcupineManagerCallback {

    void invoke(int keywordIndex);
}
