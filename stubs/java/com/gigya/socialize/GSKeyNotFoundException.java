// Stand-in for the Gigya SDK's GSKeyNotFoundException: thrown when a GSObject lacks the key asked for.
package com.gigya.socialize;

public class GSKeyNotFoundException extends Exception {
    public GSKeyNotFoundException(String message) {
        super(message);
    }
}
