/*
 * Caches one SSLSocketFactory together with the trustAll flag and the settings object it was
 * stored with, so a caller can reuse it when both match.
 */
package JalraTor;

import javax.net.ssl.SSLSocketFactory;

class SslSocketFactoryHolder {
    private SSLSocketFactory socketFactory = null;
    private Certificate2 settings = null;
    private boolean trustAll = false;

    public SslSocketFactoryHolder() {
    }

    public SSLSocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    /**
     * Returns false until a non-null factory is stored; settings are compared by reference, not by
     * equals.
     */
    public boolean matches(boolean trustAll, Certificate2 settings) {
        return this.socketFactory == null ? false : this.trustAll == trustAll && this.settings == settings;
    }

    public void store(SSLSocketFactory socketFactory, boolean trustAll, Certificate2 settings) throws CloneNotSupportedException {
        this.socketFactory = socketFactory;
        this.trustAll = trustAll;
        this.settings = settings;
    }
}
