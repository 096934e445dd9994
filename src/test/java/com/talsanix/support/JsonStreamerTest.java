package com.talsanix.support;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class JsonStreamerTest {

    @Test
    public void booleansAreWrittenAsJsonBooleans() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonStreamer.streamJson(out, new JSONObject().put("is_active", false));
        assertEquals(Boolean.FALSE, new JSONObject(out.toString("UTF-8")).get("is_active"));
    }
}
