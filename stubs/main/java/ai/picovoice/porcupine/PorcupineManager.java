// Stand-in for the device wake-word engine, which always refuses the access key.
package ai.picovoice.porcupine;

import android.content.Context;

import ai.picovoice.porcupine.exception.PorcupineException;

/**
 * Listens for the wake word; built only through Builder, whose build refuses every access key, so
 * no manager ever exists.
 */
public class PorcupineManager {

    private PorcupineManager() {
    }

    public void start() throws PorcupineException {
    }

    public void stop() throws PorcupineException {
    }

    public void delete() {
    }

    public static class Builder {
        private String accessKey;
        private String modelPath;
        private String keywordPath;

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setModelPath(String modelPath) {
            this.modelPath = modelPath;
            return this;
        }

        public Builder setKeywordPath(String keywordPath) {
            this.keywordPath = keywordPath;
            return this;
        }

        /**
         * The access key is checked against the engine maker's licence service, which this
         * stand-in cannot reach, so the key is always refused.
         */
        public PorcupineManager build(Context context, PorcupineManagerCallback callback) throws PorcupineException {
            throw new PorcupineException("The access key was refused: the wake-word engine is not licensed on this build.");
        }
    }
}
