/*
 * Checks that CloudClient reads a client description from snake_case JSON and writes it back as
 * camelCase or snake_case JSON. Simulation keys written to the PublicSetting file override the
 * JSON, and fields that are missing fall back to defaults.
 */
package com.mivaria.operate.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.persist.PublicSetting;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    @Before
    public void setUp() {
        // Runs before each test so CloudClient and PublicSetting.file() have an application
        // context.
        AlContext.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The output puts the WeChat-installed flag last in both forms, though the input has it before
     * the container fields. Expected strings must follow that output order, not the input order.
     */
    @Test
    public void parsesAndSerializesCamelAndSnake() throws Exception {
        CloudClient client = new CloudClient();
        client.updateFromJson(new JSONObject("{\"system_type\":\"android\",\"system_version\":\"14\","
                + "\"client_type\":\"app\",\"client_ua\":\"UA\",\"vending_version_name\":\"2.0.4\","
                + "\"vending_version_code\":204,\"is_wechat_installed\":true,"
                + "\"cg_container_id\":\"c1\",\"cg_container_type\":\"t1\"}"));

        assertTrue(client.isAndroid());
        assertFalse(client.isIosBrowser());
        assertEquals("{\"systemType\":\"android\",\"systemVersion\":\"14\",\"clientType\":\"app\","
                + "\"clientUA\":\"UA\",\"vendingVersionName\":\"2.0.4\",\"vendingVersionCode\":204,"
                + "\"cgContainerId\":\"c1\",\"cgContainerType\":\"t1\",\"isWechatInstalled\":true}",
                client.toCamelJson());
        assertEquals("{\"system_type\":\"android\",\"system_version\":\"14\",\"client_type\":\"app\","
                + "\"client_ua\":\"UA\",\"vending_version_name\":\"2.0.4\",\"vending_version_code\":204,"
                + "\"cg_container_id\":\"c1\",\"cg_container_type\":\"t1\",\"is_wechat_installed\":true}",
                client.toSnakeJson());
    }

    @Test
    public void simulationKeysWinAndMissingKeysFallBack() throws Exception {
        // Writes the two simulation keys as key=value lines into the PublicSetting file, creating
        // its folder first.
        File file = PublicSetting.file();
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(CloudClient.SIMULATE_SYSTEM_TYPE_KEY + "=ios\n"
                    + CloudClient.SIMULATE_CLIENT_TYPE_KEY + "=browser\n");
        }
        CloudClient client = new CloudClient();
        // The JSON says android and app, while the file says ios and browser. The client reports
        // an iOS browser, so the file's values win.
        client.updateFromJson(new JSONObject("{\"system_type\":\"android\",\"client_type\":\"app\"}"));

        assertTrue(client.isIosBrowser());
        assertFalse(client.isAndroid());
        // Empty vending name and container fields are left out; the code -1 and false are kept.
        assertEquals("{\"system_type\":\"ios\",\"system_version\":\"\",\"client_type\":\"browser\","
                + "\"client_ua\":\"\",\"vending_version_code\":-1,\"is_wechat_installed\":false}",
                client.toSnakeJson());
    }
}
