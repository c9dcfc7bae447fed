/*
 * Checks how HttpResponse and VolleyRequests turn replies and failures into AlResult codes. A JSON
 * body keeps the server's code and message, and is a success only when the parser accepts it.
 * Transport and parse failures give codes in the 180s.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.support.AlResult;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpResponseTest {

    /**
     * This parser counts a reply as a success only when the body's code is 200, and reads name
     * from the result object.
     */
    static class Model implements ResponseParser {
        String name;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject body) {
            return body.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject result) {
            name = result.optString("name");
        }
    }

    @Before
    public void setUp() {
        // Gives the SDK its application context and package name before each test, since the
        // parse-error text below is read through ResHelper.
        AppContext.init(new AppContext.Settings2(RuntimeEnvironment.getApplication()).setPackageName("operate"));
    }

    @Test
    public void repliesGiveTheServerCodeOr188() throws Exception {
        // A body code of 200 gives success, keeps the body's code and message, and parses result
        // into data.
        AlResult<Model> good = HttpResponse.parseResult(200,
                new JSONObject("{\"code\":200,\"message\":\"ok\",\"result\":{\"name\":\"x\"}}"), Model.class);
        assertTrue(good.success());
        assertEquals(200, good.code());
        assertEquals("ok", good.message());
        assertEquals("x", good.data().name);

        // Any other body code is passed through as the error code with the server's message.
        AlResult<Model> error = HttpResponse.parseResult(200,
                new JSONObject("{\"code\":403001,\"message\":\"denied\"}"), Model.class);
        assertFalse(error.success());
        assertEquals(403001, error.code());
        assertEquals("denied", error.message());

        // A body flagged as JSON that fails to parse gives code 188 and the parse-error string.
        // The 7 is the length of "<html/>".
        HttpResponse html = new HttpResponse().setJson(true).setBody("<html/>".getBytes(), 7);
        AlResult<Model> notJson = html.parse(Model.class);
        assertFalse(notJson.success());
        assertEquals(188, notJson.code());
        assertEquals(ResHelper.getString("m4399_network_error_parse"), notJson.message());
    }

    @Test
    public void transportFailuresGive18xCodes() {
        // Nothing listens on port 1: the connection is refused.
        HttpResponse refused = HttpRequestBuilder.get().setUrl("http://127.0.0.1:1/check.html").execute();
        // A refused connection gives status 185, and parsing that response gives 188.
        assertEquals(185, refused.getStatusCode());
        assertEquals(188, refused.parse(Model.class).code());

        // Volley's NoConnectionError maps to 184. TimeoutError maps to 187 and counts as a network
        // error.
        assertEquals(184, VolleyRequests.parseVolleyError(new NoConnectionError()).code());
        AlResult<?> timeout = VolleyRequests.parseVolleyError(new TimeoutError());
        assertEquals(187, timeout.code());
        assertTrue(timeout.isNetworkError());
    }
}
