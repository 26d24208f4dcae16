/*
 * Immutable holder of a login reply (user id, session token, handle, email and an error string),
 * all set once in the constructor and exposed through getters.
 */
package elritec.apps.oneminute.api;

public class LoginResponse {
    private final String id;
    private final String sessionToken;
    private final String handle;
    private final String email;
    private final String error;

    public LoginResponse(String id, String sessionToken, String handle, String email, String error) {
        this.id = id;
        this.sessionToken = sessionToken;
        this.handle = handle;
        this.email = email;
        this.error = error;
    }

    public String getId() {
        return id;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getHandle() {
        return handle;
    }

    public String getEmail() {
        return email;
    }

    public String getError() {
        return error;
    }
}
