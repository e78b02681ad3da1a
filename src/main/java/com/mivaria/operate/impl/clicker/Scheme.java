/*
 * Holds one clicker scheme: its name, timing, repeat settings, spot display sizes and recorded
 * touch events, read from a server response and written back as JSON text. parse fills the fields
 * on the calling thread, taking spot settings from the global clicker config when one exists. It
 * then calls parseSpots, which decodes the spots on a shared thread pool and appends them to
 * touchEvents. loaded and loadedLatch mark when that work ends, so code that needs the touch
 * events right away should call awaitLoaded first.
 */
package com.mivaria.operate.impl.clicker;

import android.text.TextUtils;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scheme implements ResponseModel {
    /**
     * One static cached pool serves the spot parsing of every Scheme; it starts threads on demand
     * and reuses idle ones.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public int id;                      //ID
    public String displayName;          //录制名称
    public String desc;                 //录制描述
    public String snapshot;             //录制快照
    /**
     * A copy-on-write list, because the pool thread in parseSpots appends to it while other
     * threads may read or copy it, as toString does.
     */
    public List<TouchEvent> touchEvents = new CopyOnWriteArrayList<>();            //录制点信息
    public int spotKept;                //点位持续时间
    public double spotRadius;
    public int spotOutRadius;
    public int textSize;                //录制文字大小
    public int largeTextSize;

    public int timeStrategy;            //时间策略
    public String timeDelay;            //延时，格式为hours:minutes:seconds
    public int delayHours;              //点位延迟，小时

    /**
     * Taken from the response's own spot_ext in parse and then copied into spotExt under the same
     * key.
     */
    public String singleDuration;


    public int delayMinutes;            //点位延迟，分钟
    public int delaySeconds;            //点位延迟，秒
    public JSONObject spotExt;                //点位扩展信息，单点信息

    public int repeat;                  //重复执行次数
    public int repeatInt;               //重复执行间隔
    public boolean repeatEnabled;       //是否重复执行
    public int type;                    //录制类型：1点击录制，2操控录制
    public int execCount;               //执行次数
    public String shareCode;

    public int sourceSchemeId;        //源录制ID
    public int prevSchemeId;          //上一个录制ID
    public String sourceSchemeName;   //源录制名称

    public String prevSchemeName;     //上一个录制名称

    public int prevSchemeType;          //上一个录制类型
    public int level;                   //当前录制的层级

    public int sourceSchemeType;

    public int drawMode;                //轨迹显示模式，取自全局设置 pretend_mode

    // 异步加载支持
    public final CountDownLatch loadedLatch = new CountDownLatch(1);
    /**
     * Volatile, so the pool thread's write is seen by the fast path in awaitLoaded without waiting
     * on the latch.
     */
    public volatile boolean loaded = false;
    /**
     * Set only when the response carries spots as a real JSON array; a string-encoded spots value
     * leaves it unchanged.
     */
    public String spotsJson; // 缓存未解析的 spots 字符串

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Delegates the success test to a JSONLint rule chain built over the response's code and
        // result keys.
        return (new JSONLint().same(0, "code").notEmpty("result")).on(json);
    }

    @Override
    public void parse(JSONObject json) {

        // Numeric fields are read through optString and parsed, so both numbers and numeric
        // strings are accepted; a non-empty value that is not an integer throws
        // NumberFormatException out of parse.
        if (!TextUtils.isEmpty(json.optString("id"))) {
            this.id = Integer.parseInt(json.optString("id"));
        }
        if (!TextUtils.isEmpty(json.optString("type"))) {
            this.type = Integer.parseInt(json.optString("type"));
        }
        this.displayName = json.optString("display_name");
        this.desc = json.optString("desc");
        this.snapshot = json.optString("snapshot");
        this.sourceSchemeId = json.optInt("source_scheme_id");
        this.prevSchemeId = json.optInt("prev_scheme_id");
        this.prevSchemeType = json.optInt("prev_scheme_type");
        this.sourceSchemeName = json.optString("source_scheme_name");
        this.prevSchemeName = json.optString("prev_scheme_name");
        this.level = json.optInt("level");
        this.sourceSchemeType = json.optInt("source_scheme_type");
        this.execCount = json.optInt("exec_count", 0);
        this.shareCode = json.optString("share_code", "share_code_fallback");
        if (!TextUtils.isEmpty(json.optString("repeat"))) {
            this.repeat = Integer.parseInt(json.optString("repeat"));
        }
        // Derived after repeat is read: repeat 0 gives false and repeat 3 gives true.
        repeatEnabled = this.repeat != 0;
        if (!TextUtils.isEmpty(json.optString("repeat_int"))) {
            this.repeatInt = Integer.parseInt(json.optString("repeat_int"));
        }

        if (!TextUtils.isEmpty(json.optString("time_strategy"))) {
            this.timeStrategy = Integer.parseInt(json.optString("time_strategy"));
        }
        // timeDelay is assigned inside the condition, so it keeps the raw text even when empty.
        // "1:30:0" gives 1 hour, 30 minutes and 0 seconds. Text with any other number of parts
        // leaves the delay fields untouched. A bad part stops parsing there, so "1:x:5" sets only
        // hours to 1.
        if (!TextUtils.isEmpty(timeDelay = json.optString("time_delay"))) {
            String[] split = timeDelay.split(":");
            if (split.length == 3) {
                try {
                    this.delayHours = Integer.parseInt(split[0]);
                    this.delayMinutes = Integer.parseInt(split[1]);
                    this.delaySeconds = Integer.parseInt(split[2]);
                } catch (NumberFormatException e) {
                    AlLog.e(e, "this is a clicker parse exception: %s", e.getMessage());
                }
            }
        }
        // With a global config, spotKept, spotExt and drawMode come from the shared clicker
        // settings and the response's spot_kept is ignored. Without one, they come from the
        // response, and spotExt is null when spot_ext is missing or is not an object.
        final GameToolConf config = GameTool.getInstance().getProvider().getConf();
        if (config != null) {
            ClickerConfig clickerConfig = config.clicker;
            this.spotKept = clickerConfig.spotKept;
            // A copy, so this scheme's single_duration stays its own.
            this.spotExt = new DLLJson(clickerConfig.spotExt.toString()).toJSONObject();
            this.drawMode = clickerConfig.pretendMode;
        } else {
            if (!TextUtils.isEmpty(json.optString("spot_kept"))) {
                this.spotKept = Integer.parseInt(json.optString("spot_kept"));
            }
            this.spotExt = json.optJSONObject("spot_ext");
        }

        // Whichever source filled spotExt, a non-empty spot_ext in the response still supplies
        // single_duration.
        String extStr = json.optString("spot_ext");
        if (!TextUtils.isEmpty(extStr)) {
            DLLJson dllJson = new DLLJson(extStr);
            singleDuration = dllJson.getString("single_duration");
            // 将single_duration写入spotExt字段中
            DLLJson.put(spotExt, "single_duration", singleDuration);
        }
        if (spotExt != null) {
            // Record-type schemes use fixed sizes. Other types read them from spotExt, where a
            // missing key gives NaN for the radius and 0 for the int values.
            boolean record = this.type == EventClickerProvider.TYPE_RECORD;
            this.spotRadius = record ? 13.5 : this.spotExt.optDouble("spot_radius");
            this.spotOutRadius = record ? 15 : this.spotExt.optInt("spot_out_radius");
            this.textSize = record ? 17 : this.spotExt.optInt("text_size");
            this.largeTextSize = record ? 15 : this.spotExt.optInt("large_text_size");
        }
        // Runs last and returns at once, so touchEvents may still be empty when parse returns.
        parseSpots(json, type);
    }

    @Override
    public String toString() {
        // Copied first so the string is built from one fixed list even if the pool thread is still
        // appending.
        List<TouchEvent> touchList = new ArrayList<>(this.touchEvents);
        // id, type, repeat and the other numeric fields are written as quoted strings, which parse
        // reads back through optString and parseInt. Names and text go through JSONObject.quote,
        // which escapes them and writes null as an empty string.
        return "{" +
                "\"id\":\"" + id + "\"" +
                ",\"type\":\"" + type + "\"" +
                ",\"display_name\":" + JSONObject.quote(displayName) +
                ",\"desc\":" + JSONObject.quote(desc) +
                ",\"snapshot\":" + JSONObject.quote(snapshot) +
                ",\"repeat\":\"" + repeat + "\"" +
                ",\"repeat_int\":\"" + this.repeatInt + "\"" +
                ",\"time_strategy\":\"" + this.timeStrategy + "\"" +
                ",\"time_delay\":\"" + timeDelay + "\"" +
                ",\"spot_kept\":\"" + this.spotKept + "\"" +
                ",\"source_scheme_id\":" + this.sourceSchemeId +
                ",\"prev_scheme_type\":" + this.prevSchemeType +
                ",\"prev_scheme_id\":" + this.prevSchemeId +
                ",\"source_scheme_name\":" + JSONObject.quote(sourceSchemeName) +
                ",\"prev_scheme_name\":" + JSONObject.quote(prevSchemeName) +
                ",\"level\":" + this.level +
                ",\"source_scheme_type\":" + this.sourceSchemeType +
                ",\"exec_count\":" + this.execCount +
                ",\"share_code\":\"" + this.shareCode + "\"" +
                ",\"spot_ext\":" + this.spotExt +
                ",\"spots\":" + touchList +
                "}";
    }

    /**
     * Sets up a new, unsaved scheme from the global clicker settings. Unlike parse it has no null
     * check, so getConf() must return a config here. The default name is numbered from the saved
     * list: with 2 schemes saved it gets 3.
     */
    public void initDefault(int type) {
        this.type = type;
        this.timeStrategy = 1;
        ClickerConfig clicker = GameTool.getInstance().getProvider().getConf().clicker;
        boolean record = type == EventClickerProvider.TYPE_RECORD;
        this.spotKept = clicker.spotKept;
        this.spotRadius = record ? 13.5 : clicker.spotRadius;
        this.spotOutRadius = record ? 15 : clicker.spotOutRadius;
        this.textSize = record ? 17 : clicker.textSize;
        this.largeTextSize = record ? 15 : clicker.largeTextSize;
        this.spotExt = new DLLJson(clicker.spotExt.toString()).toJSONObject();
        this.drawMode = clicker.pretendMode;
        displayName = DLLRes.getString(Res.string(type == EventClickerProvider.TYPE_CLICK ? "thee_ope_clicker_click_display_name_default" : "thee_ope_clicker_record_display_name_default"), GameTool.getInstance().getProvider().getConf().clicker.schemes.size() + 1);
        // Matches the hours:minutes:seconds form that parse splits on.
        timeDelay = "0:0:0";
    }

    /**
     * Changes the given Scheme in place, with no defaults or checks; build returns that same
     * instance.
     */
    public static class Builder {
        public final Scheme scheme;

        public Builder(Scheme scheme) {
            this.scheme = scheme;
        }

        public Builder withId(int id) {
            scheme.id = id;
            return this;
        }

        public Builder withRepeat(int repeat) {
            scheme.repeat = repeat;
            return this;
        }

        public Builder withSpotKept(int kept) {
            scheme.spotKept = kept;
            return this;
        }

        public Builder withTimeStrategy(int timeStrategy) {
            scheme.timeStrategy = timeStrategy;
            return this;
        }

        public Builder withType(int type) {
            scheme.type = type;
            return this;
        }

        public Builder withDisplayName(String displayName) {
            scheme.displayName = displayName;
            return this;
        }

        public Builder withTimeDelay(String timeDelay) {
            scheme.timeDelay = timeDelay;
            return this;
        }

        public Builder withRepeatEnabled(boolean enabled) {
            scheme.repeatEnabled = enabled;
            return this;
        }

        public Builder withSpotRadius(double radius) {
            scheme.spotRadius = radius;
            return this;
        }

        public Scheme build() {
            return scheme;
        }
    }

    /**
     * 异步解析触摸事件点（在线程池中执行）
     */
    public final void parseSpots(JSONObject json, int type) {
        // Cached on the calling thread before the task is queued, so buildSaveParams can send the
        // raw array text unchanged.
        JSONArray spotsArray = json.optJSONArray("spots");
        if (spotsArray != null) {
            spotsJson = spotsArray.toString();
        }

        // The task reads json later on a pool thread, so the caller and that thread share the same
        // object.
        executor.execute(() -> {
            JSONArray array = json.optJSONArray("spots");
            // When spots is not an array it is treated as text; for record-type schemes that text
            // is Base64 of deflated data. A null result from inflateBase64 or empty text is
            // skipped by the isEmpty check.
            if (null == array) {
                String spot = json.optString("spots");
                if (type == EventClickerProvider.TYPE_RECORD) {
                    spot = SchemeManage.inflateBase64(spot);
                }
                // 有效性校验：确保 spot 不为空字符串
                if (!TextUtils.isEmpty(spot)) {
                    try {
                        array = new JSONArray(spot);
                    } catch (JSONException e) {
                        AlLog.e(e, "this is a clicker parse exception: %s", e.getMessage());
                    }
                }
            }
            try {
                if (array != null && array.length() > 0) {
                    // The first element decides the format. If it is not an object and the type is
                    // not click, record-type rows are compact arrays read with
                    // TouchEvent(JSONArray), and other types add nothing. Otherwise each element
                    // is read as an object.
                    if (array.optJSONObject(0) == null && type != EventClickerProvider.TYPE_CLICK) {
                        if (type == EventClickerProvider.TYPE_RECORD) {
                            for (int i = 0; i < array.length(); i++) {
                                touchEvents.add(new TouchEvent(array.optJSONArray(i)));
                            }
                        }
                    } else {
                        for (int i = 0; i < array.length(); i++) {
                            touchEvents.add(new TouchEvent(array.optJSONObject(i)));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                loaded = true;
                loadedLatch.countDown();
            }
        });
    }

    /**
     * 等待异步解析完成（适用于立即需要数据的场景）
     */
    public boolean awaitLoaded() {
        if (loaded) return true;
        try {
            // Returns false if the latch is not released within 5 seconds, for example when
            // parseSpots was never called on this instance.
            return loadedLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * 直接从JSONObject加载
     */
    public void loadFrom(JSONObject json) {
        // Same as parse, so the spots here also load in the background.
        parse(json);
    }

    /**
     * Raw text of the response's spots array, or null when spots arrived as a string.
     */
    public String getSpotsJson() {
        return spotsJson;
    }
}
