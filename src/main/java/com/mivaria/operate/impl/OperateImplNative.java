/*
 * JavaScript bridge that takes a JSON request shaped as name, args and callbacks and routes it to
 * the shared game toolbox. Queries fill a result object right away. Long-running speed-up and
 * clicker operations receive the callbacks object and the host callback so they can report later.
 * Every call returns a JSON string, which is "{}" for unknown names or malformed input.
 * invokeCallBack lets other code push a method name and arguments back to the host through the
 * same callback.
 */
package com.mivaria.operate.impl;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.clicker.ScreenshotManager;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.support.DLLChecker;
import com.mivaria.operate.impl.support.DLLDevice;
import com.mivaria.operate.impl.support.EmulatorInfo;
import com.mivaria.operate.support.AlLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class OperateImplNative implements IOperateNative {

    /**
     * Host callback captured at construction. It is passed to every asynchronous operation and
     * used by invokeCallBack.
     */
    private final IOperate.Callback mCallback;

    public OperateImplNative(IOperate.Callback callback) {
        mCallback = callback;
    }

    /**
     * Callable from a WebView page. For example, {"name":"isSpeedupRunning"} sent before the
     * config is fetched returns {"isSpeedupRunning":false}.
     */
    @JavascriptInterface
    @Override
    public String invoke(String json) {
        String dllVersion = DLLImplApk.singleton().getVersionSymbol();
        JSONObject ret = new JSONObject();
        // The activity comes from the provider's game activity, not from the request.
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        Floater floater = GameTool.getInstance().getFloater();
        try {
            // Malformed JSON throws JSONException, which the catch below logs, leaving ret empty.
            JSONObject jsonObject = new JSONObject(json);
            JSONObject args = jsonObject.optJSONObject("args");
            // optString gives "" for a missing name, which falls through to the default branch.
            String methodName = jsonObject.optString("name");
            AlLog.v("[GT-%s] invoke native method: %s", dllVersion, jsonObject);
            JSONObject callbacks = jsonObject.optJSONObject("callbacks");
            // This is null until the config is fetched; the queries on it then answer "{}" or false.
            GameToolConf gameToolConf = GameTool.getInstance().getProvider().getConf();
            switch (methodName) {
                case "getGameToolSwitch":
                    ret = GameTool.getInstance().getSwitchState();
                    break;
                case "getSpeedupRate":
                    if (gameToolConf != null) {
                        // Returns the whole config as JSON, not a single rate value.
                        ret = gameToolConf.toJson();
                    }
                    break;
                case "isSpeedupRunning":
                    ret.put("isSpeedupRunning", gameToolConf != null && gameToolConf.speedup.running);
                    break;
                case "isSpeedupMinimalMode":
                    ret.put("isSpeedupMinimalMode", gameToolConf != null && gameToolConf.speedup.minimalMode);
                    break;
                case "enterSpeedupMinimalMode":
                    // This and the other speed-up operations below put nothing in ret; their
                    // results go through callbacks and mCallback.
                    GameTool.getInstance().getSpeedup().enterMinimalMode(activity, callbacks, mCallback);
                    break;
                case "exitSpeedupMinimalMode":
                    GameTool.getInstance().getSpeedup().exitMinimalMode(activity, callbacks, mCallback);
                    break;
                case "setSpeedupRate":
                    GameTool.getInstance().getSpeedup().setRate(activity, callbacks, args, mCallback);
                    break;
                case "startSpeedup":
                    GameTool.getInstance().getSpeedup().startSpeedup(activity, callbacks, args, mCallback);
                    break;
                case "stopSpeedup":
                    GameTool.getInstance().getSpeedup().stopSpeedup(activity, callbacks, mCallback);
                    break;
                case "hasAlertPermission":
                    ret.put("result", Floater.hasAlertPermission(activity));
                    break;
                case "requestAlertPermission":
                    ret.put("result", Floater.requestAlertPermission(activity));
                    break;
                case "isFloatWindowEnable":
                    ret.put("result", floater.isEnabled());
                    break;
                case "isFloatWindowRunning":
                    ret.put("result", floater.isRunning());
                    break;
                case "startFloatWindow":
                    // Only marks the button as showing. stopFloatWindow also dismisses it.
                    floater.setShowing(true);
                    break;
                case "stopFloatWindow":
                    floater.setShowing(false);
                    floater.dismiss();
                    break;
                case "getClickerConfig":
                    GameTool.getInstance().getClicker().getConfig(args, callbacks, mCallback);
                    break;
                case "getClickerScheme":
                    // Bundles the saved schemes, the executing scheme and the current capture into
                    // one reply.
                    ret.put("result", GameTool.getInstance().getClicker().getScheme());
                    ret.put("execute", GameTool.getInstance().getClicker().getExecuteScheme());
                    ret.put("capture", ScreenshotManager.getCapture());
                    break;
                case "enterClickEdit":
                    GameTool.getInstance().getClicker().enterClickEdit(true);
                    break;
                case "enterRecordEdit":
                    GameTool.getInstance().getClicker().enterRecordEdit(true);
                    break;
                case "enterClickExecute":
                    if (args != null) {
                        // The edit flag is inverted here but passed unchanged to
                        // enterRecordExecute. With args {"schemeId":5} this calls
                        // enterClickExecute(5, true, true, "").
                        GameTool.getInstance().getClicker().enterClickExecute(args.optInt("schemeId"), !args.optBoolean("edit"), true, args.optString("eventParams"));
                    }
                    break;
                case "enterRecordExecute":
                    if (args != null) {
                        GameTool.getInstance().getClicker().enterRecordExecute(args.optInt("schemeId"), args.optBoolean("edit"), args.optString("eventParams"));
                    }
                    break;
                case "enterPreview":
                    // args is passed through even when the request has none.
                    GameTool.getInstance().getClicker().enterPreview(args);
                    break;
                case "saveScheme":
                    GameTool.getInstance().getClicker().saveScheme(args, callbacks, mCallback);
                    break;
                case "saveGlobalConfig":
                    GameTool.getInstance().getClicker().saveGlobalConfig(args, callbacks, mCallback);
                    break;
                case "screenCapture":
                    // An empty path name is used when no args are given.
                    String pathName = args != null ? args.optString("pathName") : "";
                    GameTool.getInstance().getClicker().screenCapture(activity, callbacks, pathName, mCallback);
                    break;
                case "exitCapture":
                    GameTool.getInstance().getClicker().exitCapture();
                    break;
                case "deleteScheme":
                    if (args != null) {
                        // optInt gives 0 when schemeId is absent. Without args nothing is deleted
                        // and no callback is made.
                        GameTool.getInstance().getClicker().deleteScheme(args.optInt("schemeId"), callbacks, mCallback);
                    }
                    break;
                case "isBeforeExecuting":
                    ret.put("result", GameTool.getInstance().getClicker().isBeforeExecuting());
                    break;
                case "isExecuting":
                    ret.put("result", GameTool.getInstance().getClicker().isExecuting());
                    break;
                case "isModifyClicker":
                    ret.put("result", GameTool.getInstance().getClicker().isModified());
                    break;
                case "clickerStatus":
                    ret.put("result", GameTool.getInstance().getClicker().getStatus());
                    break;
                case "pauseClicker":
                    GameTool.getInstance().getClicker().pause(activity);
                    break;
                case "exitClicker":
                    if (args != null) {
                        // Missing fields default to false and 0, the same values as the no-args
                        // branch.
                        GameTool.getInstance().getClicker().exit(args.optBoolean("exit"), false, args.optInt("type"));
                    } else {
                        GameTool.getInstance().getClicker().exit(false, false, 0);
                    }
                    break;
                case "getGameEngine": {
                    // UNKNOWN is reported until a config with a floater section exists.
                    FloaterConfig floaterConfig = gameToolConf != null ? gameToolConf.floater : null;
                    FloaterConfig.EngineType engineType = FloaterConfig.EngineType.UNKNOWN;
                    if (floaterConfig != null) {
                        engineType = floaterConfig.getEngineType();
                    }
                    ret.put("result", engineType);
                    break;
                }
                case "isEmulator":
                    // Each value is written under both camelCase and snake_case keys.
                    EmulatorInfo emulatorInfo = DLLDevice.getEmulatorInfo();
                    ret.put("isEmulator", emulatorInfo.emulator);
                    ret.put("isArch64", emulatorInfo.arch64);
                    ret.put("is_emulator", emulatorInfo.emulator);
                    ret.put("is_arch64", emulatorInfo.arch64);
                    ret.put("brand", emulatorInfo.brand);
                    ret.put("display_name", emulatorInfo.displayName);
                    break;

                case "isSchemeSupported":
                    // Without args the reply has no "supported" key at all.
                    if (args != null) {
                        boolean supported = DLLChecker.isSchemeSupported(args.optString("scheme"));
                        ret.put("supported", supported);
                    }
                    break;
                default:
                    AlLog.v("[GT] method '%s' not support", name());
                    break;
            }
        } catch (JSONException exception) {
            AlLog.e(exception, "[GT] method '%s' not support", name());
        }
        String retVal = ret.toString();
        AlLog.v("[GT-%s] end invoke method: %s", dllVersion, retVal);
        return retVal;
    }

    /**
     * Builds {"methodName": name, "args": [...]} and hands it to the host callback. For example,
     * invokeCallBack("onDone", 1, "x") sends {"methodName":"onDone","args":[1,"x"]}. A null
     * argument array gives an empty "args" list, and any exception, including one thrown by the
     * callback, is swallowed.
     */
    public void invokeCallBack(String methodName, Object ... args) {
        try {
            JSONObject json = new JSONObject();
            json.put("methodName", methodName);
            JSONArray array = new JSONArray();
            if (args != null) {
                for (Object v : args) {
                    array.put(v);
                }
            }
            json.put("args", array);
            mCallback.onResult(json);
        } catch (Exception e) {
        }
    }

    /**
     * Fixed bridge name, also printed in this class's log messages.
     */
    @Override
    public String name() {
        return "gameToolNativeApi";
    }
}
