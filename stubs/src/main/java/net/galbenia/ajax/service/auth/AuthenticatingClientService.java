/*
 * Stand-in for the platform's sign-in service. There is no sign-in here: every request goes
 * through as it came, with the remote user the container knows (null for none).
 */
package net.galbenia.ajax.service.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticatingClientService {

    private static final AuthenticatingClientService INSTANCE = new AuthenticatingClientService();

    public static AuthenticatingClientService instance() {
        return INSTANCE;
    }

    public static HttpServletRequest wrapIfNecessary(HttpServletRequest request) {
        return request;
    }

    public String getRemoteUser(HttpServletRequest request, HttpServletResponse response) throws RemoteUserException {
        return request.getRemoteUser();
    }
}
