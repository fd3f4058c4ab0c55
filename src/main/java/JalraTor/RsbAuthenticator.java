/*
 * A script operation that logs a user in through the servlet container. It takes the request from
 * the session's http.service pair and calls login with the username and password inputs.
 */
package JalraTor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RsbAuthenticator implements Transformer {
    @Override
    public String getDescription() {
        // The descriptor declares both inputs as required.
        return "<rsb:info desc='This authenticates a given user in the request.'><ns prefix='rsb' name='http://www.ops.example/ns?Ops/v2/'/><input name='username' desc='The user name to authenticate.' required='true' /><input name='password' desc='The user password to authenticate.' required='true' /></rsb:info>";
    }

    @Override
    public void execute(OperationContext sess) throws ConnectorException {
        try {
            HttpServletRequest req = (HttpServletRequest) ((ValueTriple) sess.lookup("http.service")).getPrimary();
            HttpServletResponse resp = (HttpServletResponse) ((ValueTriple) sess.lookup("http.service")).getSecondary();
            // The response taken above is not used by the login.
            req.login(sess.getStringValue("username"), sess.getStringValue("password"));
        } catch (Exception e) {
            // Every failure, including a rejected login, is reported under the code
            // rsbAuthenticateUser with only the cause's message.
            throw new ConnectorException("rsbAuthenticateUser", e.getMessage());
        }
    }
}
