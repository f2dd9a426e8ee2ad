/*
 * Runs the Exit plugin through CordovaHost with a SecurityManager whose checkExit records the code
 * and throws. This stops System.exit from ending the JVM that runs the tests. The empty
 * checkPermission lets every other check pass, and the manager is removed in finally so later
 * tests run without it.
 */
package im.ckk.cordova.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talmelio.deliveryk.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Test
    public void exitFinishesTheActivitiesAndEndsTheProcessWithStatusZero() {
        CordovaHost host = CordovaHost.start();
        // An array so that the anonymous class can write it; -1 means exit was never called.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            host.exec("Exit", "exit", "[]");
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        // The plugin finishes the activity before it asks to exit.
        assertTrue(host.activity.isFinishing());
        // The exit was stopped here, so only its catch answers: nothing reports success.
        assertNotEquals(PluginResult.Status.OK.ordinal(), host.results.get(0).getStatus());
    }

    @Test
    public void anyOtherActionIsInvalid() {
        CordovaHost host = CordovaHost.start().exec("Exit", "close", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.results.get(0).getStatus());
    }
}
