/*
 * Exercises DomainRecovery under Robolectric with one domain group of two hosts, and records each
 * host switch through the change listener. One test reports errors until the group fails over,
 * checks that only the host of the URL is rewritten, then moves the restore time into the past.
 * The other sets the server system property, checks that both restoreUrl and redirect route to it,
 * then clears the property.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DomainRecoveryTest {
    private static final String URL = "https://m.api-main.example/openapiv2/conf.html?a=1";

    private final DomainRecovery recovery = new DomainRecovery();
    private final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        // AppContext must be initialised first, because its files dir is the path given to
        // register.
        AppContext.init(new AppContext.Settings2(RuntimeEnvironment.getApplication()).setPackageName("operate"));
        // The first host is the one URL uses and the second is the one switched to.
        String[][] groups = {{"m.api-main.example", "ext-sdk.api-alt.example"}};
        recovery.register(groups, new String[0], AppContext.getInstance().getFilesDir().getPath(),
                new DomainRecovery.DomainChangeListener() {
                    @Override
                    public void onDomainChanged(String before, String now) {
                        changes.add(before + " -> " + now);
                    }
                });
    }

    @Test
    public void groupSwitchesAfterThreeErrorsAndIsRestored() {
        // Mixed status codes and negative codes; after these four reports restoreUrl still returns
        // the primary URL.
        recovery.reportHighError(URL, 503);
        recovery.reportLowError(URL, -12);
        recovery.reportHighError(URL, 302);
        recovery.reportHighError(URL, 404);
        assertEquals(URL, recovery.restoreUrl(URL));

        // The fifth report switches the group: the listener fires once, and only the host is
        // replaced while the path and query stay.
        recovery.reportLowError(URL, -13);
        assertEquals("[m.api-main.example -> ext-sdk.api-alt.example]", changes.toString());
        String backup = "https://ext-sdk.api-alt.example/openapiv2/conf.html?a=1";
        assertEquals(backup, recovery.restoreUrl(URL));

        // The restore time has come: the group is back on its primary.
        recovery.cycles[0].restoreAt = System.currentTimeMillis() - 1;
        // Once restoreAt has passed, restoreUrl gives the primary URL again.
        assertEquals(URL, recovery.restoreUrl(URL));
    }

    @Test
    public void standInServerTakesEveryUrl() {
        System.setProperty(DomainRecovery.SERVER_PROPERTY, "http://127.0.0.1:34567");
        try {
            assertEquals("http://127.0.0.1:34567/openapiv2/conf.html?a=1", recovery.restoreUrl(URL));
            // redirect replaces the scheme, host and port but keeps the path and query, including
            // the URL nested in the query.
            assertEquals("http://127.0.0.1:34567/x?u=https://a.example/",
                    DomainRecovery.redirect("http://other.example:8080/x?u=https://a.example/"));
        } finally {
            // Cleared in finally so the process-wide property cannot reach other tests.
            System.clearProperty(DomainRecovery.SERVER_PROPERTY);
        }
        // With the property gone and no errors reported, the URL comes back unchanged.
        assertEquals(URL, recovery.restoreUrl(URL));
    }
}
