package com.mivaria.operate.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResTest {

    @Test
    public void looksUpResourcesByName() {
        AlContext.init(RuntimeEnvironment.getApplication());
        int id = Res.string("thee_ope_impl_upd_error_launch_apk_installer");
        assertNotEquals(0, id);
        assertEquals("无法打开安装程序", Res.getString(id));
        assertEquals(0, Res.string("thee_ope_no_such_name"));
    }
}
