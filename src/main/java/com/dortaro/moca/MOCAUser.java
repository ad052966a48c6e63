package com.dortaro.moca;

/**
 * The app user logged in on this instance (MOCAInstance.login).
 */
public class MOCAUser {
    private final String _id;

    public MOCAUser(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }
}
