package tr.com.zentanex.pronicdeysdroid.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import app.model.Setting;
import app.orders.model.ConfigEntry;
import stubs.ErpStandIn;
import tr.com.zentanex.pronicdeysdroid.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void theTokenIsFetchedOnceAndTheRepliesAreRead() throws Exception {
        ErpStandIn erp = TestSupport.server();
        int tokens = erp.tokensIssued();

        // The pairs travel in the query: the right password logs the terminal in.
        ConfigEntry login = ApiClient.postForm("terminal/login", new NameValue[]{
                new NameValue("companyId", "1"), new NameValue("terminalname", "TERMINAL-01"), new NameValue("password", "1")});
        assertTrue(login.success);
        assertEquals(1, ((JSONArray) login.data).getJSONObject(0).getInt("TERMINALREF"));

        Setting periods = ApiClient.sendRequest("setting/getperiods", "GET");
        assertTrue(periods.success);
        assertTrue(((JSONArray) periods.data).length() > 0);

        // A refused licence is a reply like any other, Data false.
        Setting licence = ApiClient.postWithParams("setting/licenceControl", new NameValuePair[]{new NameValuePair("key", "00:11:22")});
        assertEquals(false, licence.data);

        // At most one new token over the three requests shows the token is reused; it is zero when
        // a token was already held from an earlier test.
        assertTrue(erp.tokensIssued() - tokens <= 1);
    }

    @Test
    public void anotherServerIsAskedForATokenOfItsOwn() throws Exception {
        ErpStandIn first = TestSupport.server();
        assertTrue(ApiClient.sendRequest("terminal/getall", "GET").success);
        ErpStandIn second = ErpStandIn.start(0);
        try {
            AppSettings.setEndpoint("http://127.0.0.1:" + second.port() + "/");
            assertTrue(ApiClient.tryConnection(AppSettings.getEndpoint()).success);
            assertTrue(ApiClient.sendRequest("terminal/getall", "GET").success);
            // Exactly one token from the second server shows the first server's token was not sent
            // to it.
            assertEquals(1, second.tokensIssued());
        } finally {
            second.stop();
            TestSupport.server();
        }
    }

    @Test
    public void anHttpErrorReachesTheCallerAsAnException() throws Exception {
        TestSupport.server();
        // An unknown route ends as success false instead of an exception, unlike the raw
        // executeRequest call below.
        ConfigEntry unknown = ApiClient.postForm("no/such/route", null);
        assertFalse(unknown.success);
        try {
            // the token form without its fields is a bad request (HTTP 400)
            ApiClient.executeRequest(new java.net.URL(AppSettings.getApiUrl() + "token"), "POST");
        } catch (IOException expected) {
            // Returning from the catch skips the fail call, so the test passes only when an
            // IOException is thrown.
            return;
        }
        fail("an HTTP error must be thrown");
    }

    @Test
    public void parametersAreReadFromTheServer() throws Exception {
        TestSupport.loggedIn();
        TestSupport.parameter(9, 3);
        assertEquals(3, ParameterCache.getParameter(9));
    }
}
