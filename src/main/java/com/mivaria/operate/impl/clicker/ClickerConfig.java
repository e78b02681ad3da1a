package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.impl.support.DLLJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The clicker part of the tool config: the global spot settings and the saved schemes; json is what
 * the server sent
 */
public class ClickerConfig {
    public boolean enabled;
    public int spotKept;                //点位持续时间，毫秒
    public double spotRadius;
    public int spotOutRadius;
    public int textSize;
    public int largeTextSize;
    public JSONObject spotExt;          //点位扩展信息
    public int pretendMode;             //轨迹显示模式：0 按次，1 自由绘制，2 回放时不绘制
    public List<Scheme> schemes = new ArrayList<>();
    public JSONObject json = new JSONObject();

    public void parse(JSONObject json) {
        this.json = json;
        enabled = json.optBoolean("enabled");
        spotKept = json.optInt("spot_kept");
        pretendMode = json.optInt("pretend_mode");
        // spot_ext may come as an object or as its JSON text.
        spotExt = json.optJSONObject("spot_ext");
        if (spotExt == null) {
            spotExt = new DLLJson(json.optString("spot_ext")).toJSONObject();
        }
        spotRadius = spotExt.optDouble("spot_radius", 0);
        spotOutRadius = spotExt.optInt("spot_out_radius");
        textSize = spotExt.optInt("text_size");
        largeTextSize = spotExt.optInt("large_text_size");
        JSONArray array = json.optJSONArray("schemes");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                Scheme scheme = new Scheme();
                scheme.parse(item);
                schemes.add(scheme);
            }
        }
    }

    public Scheme findScheme(int id) {
        for (Scheme scheme : schemes) {
            if (scheme.id == id) {
                return scheme;
            }
        }
        return null;
    }
}
