/*
 * Declares the public view of an app instance: its id, a save with callback, user login, the
 * session number, tags with optional numeric values, segments and birth day, plus the inherited
 * property access.
 */
package com.dortaro.moca;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface MOCAInstance extends MOCAPropertyContainer {

    String getId();

    /**
     * Saves this instance; the result is delivered to the callback.
     */
    void save(MOCACallback<MOCAInstance> callback);

    MOCAUser login(String userId);
    MOCAUser getUser();

    long getSessionNumber();
    Set<MOCATag> getTags();
    void addTag(String name);
    void addTag(String name, String value);
    Double getTagValue(String name);
    boolean containsTag(String name);
    void removeTag(String name);

    List<String> getSegments();

    Date getBirthDay();
}
