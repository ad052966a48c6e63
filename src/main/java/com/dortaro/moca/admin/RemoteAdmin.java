/*
 * Turns a command string into calls on the library's managers through the shared library context.
 * "upload" starts the instance upload and the stored-event upload, and "fetch" starts a proximity
 * reload whose result is only logged. getInstance builds a new object on each call, and that
 * object holds nothing but the context.
 */
package com.dortaro.moca.admin;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.utils.MLog;

/**
 * Runs the commands a push message can carry: "upload" sends the instance and the stored events
 * to the cloud now, "fetch" reloads the proximity data.
 */
public class RemoteAdmin {
    private final MOCA.LibContext _context;

    private RemoteAdmin(MOCA.LibContext context) {
        _context = context;
    }

    public static RemoteAdmin getInstance(MOCA.LibContext context) {
        return new RemoteAdmin(context);
    }

    /**
     * The comparison is exact and case-sensitive; a null command goes to the unknown branch and is
     * only logged.
     */
    public void executeCommand(String command) {
        MLog.i("Remote command: %s", command);
        if ("upload".equals(command)) {
            // Both calls only start work and return; neither waits for the other, so the two
            // uploads may finish in either order.
            _context.getInstance().uploadAsync();
            _context.getStorageManager().uploadAsync();
        } else if ("fetch".equals(command)) {
            _context.getProximityManager().fetchAsync(new MOCACallback<ProximityData>() {
                @Override
                public void success(ProximityData result) {
                    MLog.d("Proximity data fetched by remote command");
                }

                @Override
                public void failure(MOCAException error) {
                    MLog.w("Remote fetch failed: %s", error.getMessage());
                }
            });
        } else {
            MLog.w("Unknown remote command: %s", command);
        }
    }
}
