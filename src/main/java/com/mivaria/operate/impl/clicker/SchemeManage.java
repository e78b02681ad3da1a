/*
 * Sends clicker schemes to the server: save, delete, global settings update and execution reports.
 * Each request starts from the provider's common parameters, posts to its endpoint and answers an
 * external caller through sendCallback, which wraps the result as a methodName plus one-element
 * args array. Saving reads the recorder's current scheme through buildSaveParams. Record-type
 * touch events are packed into compact rows, deflated and Base64-encoded by encodeSpots.
 * inflateBase64 reverses that packing for Scheme.parseSpots.
 */
package com.mivaria.operate.impl.clicker;

import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchemeManage {


    /**
     * All four endpoints are built once when the class loads, so the provider must already be set
     * up the first time this class is used.
     */
    public static final String saveApiUrl = DLLImplApk.singleton().getProvider().apiStk() + "tool-clickerSave";
    public static final String deleteApiUrl = DLLImplApk.singleton().getProvider().apiStk() + "tool-clickerDel";
    public static final String saveGlobalConfigApiUrl = DLLImplApk.singleton().getProvider().apiStk() + "tool-clickerSaveGlobalConfig";
    public static final String execReportApiUrl = DLLImplApk.singleton().getProvider().apiStk() + "tool-clickerExecReport";

    /**
     * 保存录制数据
     */
    public static void saveScheme(final JSONObject callbacks, final IOperate.Callback callback, final AlListener<Void> resultListener, boolean showResultToast, final boolean isExec) {
        // The body is the common parameters plus the scheme fields. Waiting on awaitLoaded first
        // makes sure the background spot parsing has filled touchEvents and spotsJson; it can
        // block the calling thread for up to 5 seconds.
        Map<String, String> body = ImplOpeProvider.getInstance().getCommonParams().toMap();
        final Scheme scheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
        // The null check guards only the wait; buildSaveParams still needs a current recorder
        // scheme.
        if (null != scheme) {
            scheme.awaitLoaded();
        }
        body.putAll(buildSaveParams());
        Request.post().api(saveApiUrl).body(body).execute(Scheme.class, new AlListener<Scheme>() {
            @Override
            public void onFinished(AlResult<Scheme> result) {
                if (result.success()) {
                    // On execution the scheme the server returns becomes the recorder's current
                    // one; a plain save clears it.
                    if (isExec) {
                        GameTool.getInstance().getClicker().getRecorder().setScheme(result.data());

                    } else {
                        GameTool.getInstance().getClicker().getRecorder().setScheme(null);
                    }
                    // An external caller gets onSuccess with the returned scheme's JSON text. An
                    // internal save instead runs onSaveSuccess and reports the event.
                    if (null != callback) {
                        //保存成功，回传录制数据
                        sendCallback(callback, callbacks.optString("onSuccess"), String.valueOf(result.data()));
                    } else {

                        GameTool.getInstance().getClicker().onSaveSuccess();

                        //上报事件，只有内部触发的录制才上报
                        ImplEventReport.report(Res.string("thee_ope_event_clicker_str_save_success"));

                    }
                    // These save-state flags are set the same way on both success paths.
                    SaveSchemeProvider.saveSucceeded = true;
                    GameTool.getInstance().getClicker().setModified(false);
                    GameTool.getInstance().getClicker().setSaved(true);
                    if (null != resultListener) {
                        resultListener.onFinished(AlResult.OK);
                    }
                } else {
                    SaveSchemeProvider.saveSucceeded = false;
                    if (null != resultListener) {
                        resultListener.onFinished(new AlResult<Void>(result.code(), false, "failed"));
                    }
                    if (null != callback) {
                        // The failure payload carries the code, message and result text, for
                        // example {"code":…,"message":…,"result":"null"} when there is no data.
                        String failedResult = new DLLJson().put("code", result.code()).put("message", result.message()).put("result", String.valueOf(result.data())).toString();
                        sendCallback(callback, callbacks.optString("onFailure"), failedResult);
                    }
                }
                // With showResultToast set, a toast appears after both success and failure;
                // network errors show fixed text instead of the server message.
                if (showResultToast) {
                    if (result.isNetworkError()) {
                        DLLToast.show(DLLRes.getString(Res.string("thee_ope_clicker_network_error_normal")));
                    } else {
                        DLLToast.show(result.message());
                    }
                }
            }
        });
    }

    /**
     * 更新录制设置配置
     */
    public static void updateGlobalConfig(final JSONObject configJson, final JSONObject callbacks, final IOperate.Callback callback) {
        // The local clicker config is changed before the request is sent, so it keeps the new
        // values even if the server call fails.
        Map<String, String> body = ImplOpeProvider.getInstance().getCommonParams().toMap();

        // A missing spot_kept or pretend_mode gives 0 through optInt.
        int spotKept = configJson.optInt("spot_kept");
        String spotExt = configJson.optString("spot_ext");
        int pretendMode = configJson.optInt("pretend_mode");
        ClickerConfig config = GameTool.getInstance().getProvider().getConf().clicker;
        config.spotExt = new DLLJson(spotExt).toJSONObject();
        config.spotKept = spotKept;
        config.pretendMode = pretendMode;
        body.put("spot_kept", String.valueOf(spotKept));
        body.put("spot_ext", spotExt);
        body.put("pretend_mode", String.valueOf(pretendMode));

        Request.post().api(saveGlobalConfigApiUrl).body(body).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    sendCallback(callback, callbacks.optString("onSuccess"), String.valueOf(result.data().json()));
                } else {
                    String failedResult = new DLLJson().put("code", result.code()).put("message", result.message()).put("result", String.valueOf(result.data())).toString();
                    sendCallback(callback, callbacks.optString("onFailure"), failedResult);
                }
            }
        });
    }


    /**
     * 删除录制
     */
    public static void deleteScheme(int id, final JSONObject callbacks, final IOperate.Callback callback) {
        Map<String, String> body = ImplOpeProvider.getInstance().getCommonParams().toMap();
        body.put("id", String.valueOf(id));
        Request.post().api(deleteApiUrl).body(body).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // Answers through onSuccess or onFailure, then clears the current scheme whatever
                // the result.
                if (result.success()) {
                    sendCallback(callback, callbacks.optString("onSuccess"), String.valueOf(result.data().json()));
                } else {
                    String failedResult = new DLLJson().put("code", result.code()).put("message", result.message()).put("result", String.valueOf(result.data())).toString();
                    sendCallback(callback, callbacks.optString("onFailure"), failedResult);
                }
                GameTool.getInstance().getClicker().getRecorder().setScheme(null);
            }
        });
    }

    /**
     * 回传录制执行数据
     */
    public static void reportExecution(int id, long duration) {

        // The request is sent and its result is ignored; the listener does nothing.
        Map<String, String> body = ImplOpeProvider.getInstance().getCommonParams().toMap();
        body.put("id", String.valueOf(id));
        body.put("duration", String.valueOf(duration));
        Request.post().api(execReportApiUrl).body(body).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
            }
        });
    }

    /**
     * 组装录制参数
     *
     * @return 参数集合
     */
    public static HashMap<String, String> buildSaveParams() {
        // All values are strings; String.valueOf turns a null spotExt or scheme name into the text
        // "null".
        Scheme scheme = GameTool.getInstance().getClicker().getRecorder().getScheme();
        HashMap<String, String> queries = new HashMap<>();
        queries.put("type", String.valueOf(scheme.type));
        queries.put("display_name", scheme.displayName);
        // A null desc leaves the key out; any other desc, empty or not, is sent as it is.
        if (null != scheme.desc) {
            if (TextUtils.isEmpty(scheme.desc)) {
                queries.put("desc", "");
            } else {
                queries.put("desc", scheme.desc);
            }
        }
        if (!TextUtils.isEmpty(scheme.snapshot)) {
            queries.put("snapshot", scheme.snapshot);
        }
        queries.put("repeat", String.valueOf(scheme.repeat));
        queries.put("repeat_int", String.valueOf(scheme.repeatInt));
        queries.put("time_strategy", String.valueOf(scheme.timeStrategy));
        queries.put("time_delay", scheme.timeDelay);
        queries.put("spot_kept", String.valueOf(scheme.spotKept));
        queries.put("spot_ext", String.valueOf(scheme.spotExt));
        queries.put("source_scheme_id", String.valueOf(scheme.sourceSchemeId));
        queries.put("prev_scheme_id", String.valueOf(scheme.prevSchemeId));
        queries.put("prev_scheme_type", String.valueOf(scheme.prevSchemeType));
        queries.put("source_scheme_name", String.valueOf(scheme.sourceSchemeName));
        queries.put("prev_scheme_name", String.valueOf(scheme.prevSchemeName));
        // Click schemes send the raw spots text cached by parseSpots so points pass through
        // unchanged, falling back to the list's text. Record schemes send packed, compressed rows.
        // Other types send no spots.
        if (scheme.type == EventClickerProvider.TYPE_CLICK) {
            String spots = scheme.getSpotsJson();
            if (spots != null) {
                queries.put("spots", spots);
            } else {
                queries.put("spots", String.valueOf(scheme.touchEvents));
            }
        } else if (scheme.type == EventClickerProvider.TYPE_RECORD) {
            queries.put("spots", encodeSpots(String.valueOf(scheme.touchEvents)));
        }
        // A new scheme has id 0, so it is sent without an id; a positive id is sent too.
        if (scheme.id > 0) {
            queries.put("id", String.valueOf(GameTool.getInstance().getClicker().getRecorder().getScheme().id));
        }
        return queries;
    }

    /**
     * 向调用方回传结果
     */
    public static void sendCallback(IOperate.Callback callback, String methodName, String callbackResult) {
        // For example, methodName "onSuccess" and result "r" give
        // {"methodName":"onSuccess","args":["r"]}. Any Throwable, including one from a null
        // callback, is logged, so it never reaches the network listener.
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put("methodName", methodName);
            JSONArray args = new JSONArray();
            args.put(callbackResult);
            resultJson.put("args", args);
            callback.onResult(resultJson);
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker callback exception: %s", e.getMessage());
        }
    }

    /**
     * Chunk size for each deflate or inflate step and the starting size of the output stream.
     */
    public static final int bufferSize = 1024;

    /**
     * Deflates at the best compression level until the deflater reports it has finished, one chunk
     * at a time. Android's Base64.DEFAULT adds line breaks to the encoded text.
     */
    public static String deflateBase64(final String str) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(str.getBytes());
        deflater.finish();
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buffer);
            bos.write(buffer, 0, byteCount);
        }
        deflater.end();

        return new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
    }

    /**
     * Reverses deflateBase64: decodes the Base64 text, then inflates it chunk by chunk until the
     * end of the stream.
     */
    public static String inflateBase64(final String str) {
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.decode(str, Base64.DEFAULT));
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferSize);
        try {
            while (!inflater.finished()) {
                int byteCount = inflater.inflate(buffer);
                // A zero-byte step while the inflater needs input means the data stopped before
                // its end; without this check the loop would never finish.
                if (byteCount == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("incomplete compressed data");
                }
                bos.write(buffer, 0, byteCount);
            }
        } catch (DataFormatException e) {
            AlLog.e(e, "this is a clicker decode exception: %s", e.getMessage());
            // Corrupt or cut-short compressed data yields null rather than an exception.
            return null;
        } finally {
            inflater.end();
        }
        // Bytes are turned into text with the default charset, the same one deflateBase64 used.
        return bos.toString();
    }

    /**
     * Packs each event object into a row of [sample_at, action, x, y], with x and y cut to ints,
     * so {"sample_at":500,"action":0,"x":12.7,"y":30.2} becomes [500,0,12,30]. The rows are then
     * deflated and Base64-encoded. If any step fails, for example an element that is not an
     * object, the input is returned unchanged and uncompressed.
     */
    public static String encodeSpots(String spots) {
        try {
            JSONArray result = new JSONArray();
            JSONArray jsonArray = new JSONArray(spots);
            for (int i = 0, n = jsonArray.length(); i < n; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray array = new JSONArray();
                array.put(jsonObject.optLong("sample_at"));
                array.put(jsonObject.optInt("action"));
                array.put((int) jsonObject.optDouble("x"));
                array.put((int) jsonObject.optDouble("y"));
                result.put(array);
            }
            spots = deflateBase64(result.toString());
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker tryEncode exception: %s", e.getMessage());
        }
        return spots;
    }
}
