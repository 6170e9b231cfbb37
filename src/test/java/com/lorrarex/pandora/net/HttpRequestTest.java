package com.lorrarex.pandora.net;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void removeNullParamsDropsNullAndNullTextOnly() {
        Map<String, String> params = new HashMap<>();
        params.put("action", "config");
        params.put("token", null);
        params.put("uid", "null");
        params.put("name", "");
        Map<String, String> expected = new HashMap<>();
        expected.put("action", "config");
        expected.put("name", "");
        assertEquals(expected, HttpRequest.removeNullParams(params));
    }
}
