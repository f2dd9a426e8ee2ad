/*
 * Cordova plugin that closes the app when JavaScript calls the "exit" action, first finishing
 * every activity with the same affinity and then ending the process; any other action is declined.
 */
package im.ckk.cordova.exit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Exit extends CordovaPlugin {

    @Override
    protected void pluginInitialize() {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("exit")) {
            try {
                cordova.getActivity().finishAffinity(); // 모든 액티비티 종료
                System.exit(0); // 프로세스 종료
                callbackContext.success();
            } catch(Exception e) {
                callbackContext.error("종료 실패: " + e.getMessage());
            }
            return true;
        }
        // Returning false tells Cordova this plugin does not handle the requested action.
        return false;
    }

}
