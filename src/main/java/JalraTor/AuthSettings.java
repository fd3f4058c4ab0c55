/*
 * Holds one set of authentication inputs: user name, password, tokens, client and URL values and a
 * certificate file path, plus an integer mechanism code. Each text value lives in its own
 * TextBuffer, which the getters and setters read and write through. The buffers are created once
 * per instance and are only cleared, never replaced. setAuthMechanism is the only setter that
 * validates its input, and clearAll returns every field to its initial state.
 */
package JalraTor;

public class AuthSettings implements Cloneable {
   private TextBuffer userName = new TextBuffer();
   private TextBuffer password = new TextBuffer();
   private TextBuffer accessToken = new TextBuffer();
   private TextBuffer tenantId = new TextBuffer();
   /**
    * Mechanism code, kept within 0 to 5 by setAuthMechanism; 0 is both the initial value and the
    * value clearAll restores.
    */
   private int authMechanism = 0;
   private TextBuffer clientId = new TextBuffer();
   private TextBuffer clientSecret = new TextBuffer();
   private TextBuffer redirectUri = new TextBuffer();
   private TextBuffer scope = new TextBuffer();
   private TextBuffer refreshToken = new TextBuffer();
   private TextBuffer authorizationUrl = new TextBuffer();
   private TextBuffer tokenUrl = new TextBuffer();
   private TextBuffer callbackUrl = new TextBuffer();
   private TextBuffer certificateFile = new TextBuffer();

   /**
    * Clears the existing buffers in place rather than allocating new ones, so a shallow clone made
    * earlier is emptied too; authMechanism, a plain int, is reset only on this instance.
    */
   public void clearAll() {
      this.userName.clear();
      this.password.clear();
      this.accessToken.clear();
      this.tenantId.clear();
      this.authMechanism = 0;
      this.clientId.clear();
      this.clientSecret.clear();
      this.redirectUri.clear();
      this.scope.clear();
      this.refreshToken.clear();
      this.authorizationUrl.clear();
      this.tokenUrl.clear();
      this.callbackUrl.clear();
      this.certificateFile.clear();
   }

   public String getUserName() {
      // Returns whatever the buffer currently holds; no default is substituted at this level.
      return this.userName.getValue();
   }

   public void setUserName(String value) {
      this.userName.setValue(value);
   }

   public String getPassword() {
      return this.password.getValue();
   }

   public void setPassword(String value) {
      this.password.setValue(value);
   }

   public String getAccessToken() {
      return this.accessToken.getValue();
   }

   public void setAccessToken(String value) {
      this.accessToken.setValue(value);
   }

   public String getTenantId() {
      return this.tenantId.getValue();
   }

   public void setTenantId(String value) {
      this.tenantId.setValue(value);
   }

   public int getAuthMechanism() {
      return this.authMechanism;
   }

   /**
    * Bounds are inclusive: 0 and 5 are stored, while 6 or -1 throws with code 202 and leaves the
    * previous mechanism in place.
    */
   public void setAuthMechanism(int mechanism) throws DriverException2 {
      if(mechanism >= 0 && mechanism <= 5) {
         this.authMechanism = mechanism;
      } else {
         throw new DriverException2(202, "Invalid AuthMechanism, must be 0, 1, 2, 3, 4, or 5.");
      }
   }

   public String getClientId() {
      return this.clientId.getValue();
   }

   public void setClientId(String value) {
      this.clientId.setValue(value);
   }

   public String getClientSecret() {
      return this.clientSecret.getValue();
   }

   public void setClientSecret(String value) {
      this.clientSecret.setValue(value);
   }

   public String getRedirectUri() {
      return this.redirectUri.getValue();
   }

   public void setRedirectUri(String value) {
      this.redirectUri.setValue(value);
   }

   public String getScope() {
      return this.scope.getValue();
   }

   public void setScope(String value) {
      this.scope.setValue(value);
   }

   public String getRefreshToken() {
      return this.refreshToken.getValue();
   }

   public void setRefreshToken(String value) {
      this.refreshToken.setValue(value);
   }

   public String getAuthorizationUrl() {
      return this.authorizationUrl.getValue();
   }

   public void setAuthorizationUrl(String value) {
      this.authorizationUrl.setValue(value);
   }

   public String getTokenUrl() {
      return this.tokenUrl.getValue();
   }

   public void setTokenUrl(String value) {
      this.tokenUrl.setValue(value);
   }

   public String getCallbackUrl() {
      return this.callbackUrl.getValue();
   }

   public void setCallbackUrl(String value) {
      this.callbackUrl.setValue(value);
   }

   public String getCertificateFile() {
      return this.certificateFile.getValue();
   }

   public void setCertificateFile(String value) {
      this.certificateFile.setValue(value);
   }

   /**
    * Shallow copy: the clone shares the same TextBuffer objects, so setting a value on one
    * changes the other.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      // Object.clone copies the int authMechanism by value, so changing the mechanism on the clone
      // does not affect the original.
      return super.clone();
   }
}
