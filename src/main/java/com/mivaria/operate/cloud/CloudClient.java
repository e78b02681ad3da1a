/*
 * Holds the environment reported for a cloud client: operating system, client kind, user agent,
 * store version, WeChat presence and cloud container. updateFromJson overwrites every field from a
 * snake_case JSON object, letting stored simulation settings take the place of the system and
 * client types. The values are written back out as a JSON string with either camelCase or
 * snake_case keys, and isAndroid and isIosBrowser compare the stored type strings.
 */
package com.mivaria.operate.cloud;

import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.persist.PublicSetting;

import org.json.JSONObject;

public class CloudClient {
    /**
     * 系统平台 android
     */
    public static final String SYSTEM_ANDROID = "android";

    /**
     * 系统平台 ios
     */
    public static final String SYSTEM_IOS = "ios";

    public static final String CLIENT_APP = "app"; // 客户端内
    public static final String CLIENT_BROWSER = "browser"; // 浏览器内

    public static final String VALUE_UNKNOWN = "unknown";

    public static final String SIMULATE_SYSTEM_TYPE_KEY = "sdk_simulate_cloud_system_type";
    public static final String SIMULATE_CLIENT_TYPE_KEY = "sdk_simulate_cloud_client_type";

    /**
     * Starts as unknown, so isAndroid and isIosBrowser return false before updateFromJson runs.
     */
    public String systemType = VALUE_UNKNOWN;
    public String systemVersion;
    public String clientType = VALUE_UNKNOWN;
    public String clientUa;
    public String vendingVersionName;
    public int vendingVersionCode;
    public boolean wechatInstalled;
    public String cgContainerId; // 云容器 id
    public String cgContainerType; // 云容器类型

    /**
     * 模拟数据（PublicSetting）优先于 JSON 中的系统类型和客户端类型
     */
    public void updateFromJson(JSONObject data) {
        // A missing system_type falls back to unknown rather than an empty string, and client_type
        // below does the same.
        systemType = PublicSetting.get(SIMULATE_SYSTEM_TYPE_KEY, data.optString("system_type", VALUE_UNKNOWN));
        systemVersion = data.optString("system_version", "");

        clientType = PublicSetting.get(SIMULATE_CLIENT_TYPE_KEY, data.optString("client_type", VALUE_UNKNOWN));
        clientUa = data.optString("client_ua", "");

        vendingVersionName = data.optString("vending_version_name", "");
        // -1 marks a missing version code. optBoolean below yields false when is_wechat_installed
        // is absent.
        vendingVersionCode = data.optInt("vending_version_code", -1);
        wechatInstalled = data.optBoolean("is_wechat_installed");

        cgContainerId = data.optString("cg_container_id", "");
        cgContainerType = data.optString("cg_container_type", "");
    }

    public String getCgContainerId() {
        return cgContainerId;
    }

    public String getCgContainerType() {
        return cgContainerType;
    }

    public boolean isIosBrowser() {
        // Both parts must match; for example, ios with the app client returns false.
        return systemType.equals(SYSTEM_IOS) && clientType.equals(CLIENT_BROWSER);
    }

    /**
     * camelCase 格式的属性
     */
    public String toCamelJson() {
        ChainedJSON json = new ChainedJSON();
        json.put("systemType", systemType);
        json.put("systemVersion", systemVersion);
        json.put("clientType", clientType);
        // This key spells UA in capitals, unlike the camelCase spelling of the field.
        json.put("clientUA", clientUa);
        // The version name and the two container fields go through putNonEmpty, while every other
        // field uses put.
        json.putNonEmpty("vendingVersionName", vendingVersionName);
        json.put("vendingVersionCode", vendingVersionCode);
        json.putNonEmpty("cgContainerId", cgContainerId);
        json.putNonEmpty("cgContainerType", cgContainerType);
        json.put("isWechatInstalled", wechatInstalled);
        return json.toString();
    }

    /**
     * snake_case 格式的属性
     */
    public String toSnakeJson() {
        // Writes under the same keys that updateFromJson reads, but any simulated system or client
        // type appears here as the value actually stored.
        ChainedJSON json = new ChainedJSON();
        json.put("system_type", systemType);
        json.put("system_version", systemVersion);
        json.put("client_type", clientType);
        json.put("client_ua", clientUa);
        json.putNonEmpty("vending_version_name", vendingVersionName);
        json.put("vending_version_code", vendingVersionCode);
        json.putNonEmpty("cg_container_id", cgContainerId);
        json.putNonEmpty("cg_container_type", cgContainerType);
        json.put("is_wechat_installed", wechatInstalled);
        return json.toString();
    }

    public boolean isAndroid() {
        return systemType.equals(SYSTEM_ANDROID);
    }
}
