package cdata.sql;

/**
 * Application error behavior.
 */
public abstract class ErrorBehavior {
    /**
     * Retry requests after a wait period.
     */
    public static class Retry extends ErrorBehavior {
        /**
         * Maximum number of requests to retry.
         */
        public int maximumRequests = -1;

        /**
         * Milliseconds to wait before executing a retry.
         */
        public int retryWaitTimeMs = -1;

        /**
         * Ctor.
         */
        public Retry() {
        }

        /**
         * Ctor.
         */
        public Retry(int retryWaitMs) {
            // maximumRequests stays at -1 with this constructor.
            this.retryWaitTimeMs = retryWaitMs;
        }
    }

    /**
     * Refresh the active credential.
     */
    public static class RefreshCredential extends ErrorBehavior {
    }

    /**
     * Refresh the credential file.
     */
    public static class RefreshCredentialFile extends ErrorBehavior.RefreshCredential {
    }

    /**
     * Refresh the OAuth entry.
     */
    public static class RefreshOAuth extends ErrorBehavior.RefreshCredential {
    }
}
