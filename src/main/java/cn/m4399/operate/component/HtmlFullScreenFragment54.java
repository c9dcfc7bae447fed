/*
 * Routes customer service entry links. open builds an entry URL tagged with the service marker
 * from JSON data and launches it through EntryLauncher, whose startIn picks the fragment. A tagged
 * URL is parsed: below Android M, an alternate link keeps the configured fragment class. Otherwise
 * CustomerServiceFragment54 gets the stripped URL plus navigation, title and orientation. The
 * static fields carry values between calls, and every startIn reports a stats code.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {
    /**
     * Marker placed straight after '?' in entry URLs. startIn treats any URL containing it as a
     * service request, and parseQuery splits on "?" followed by it.
     */
    public static final String serviceType = "sdk_54kf";
    private static final String entryUrlKey = "HtmlFragment.KEY_ENTRY_URL";
    private static final String navigationKey = "HtmlFragment.KEY_NAVIGATION";
    private static final String alternateLinkKey = "alternate_link";
    /**
     * Static, so the value from the last open with data also decides the stats code of later
     * launches, including ones started without data.
     */
    private static boolean customerVip = false;
    /**
     * Set to empty at the start of every startIn. It is filled from the query only when the
     * service fragment is chosen.
     */
    public static String orientation;

    /**
     * @return a new entry launcher
     */
    public static EntryLauncher builder() {
        return new EntryLauncher();
    }

    public void open(final Activity activity, final String extraQuery, final JSONObject data) {
        String title = ResHelper.getString(ResHelper.getStringId("m4399_ope_index_customer_service_web_title"));
        // Defaults used when data is null: the localized title, navigation 0 and the raw
        // extraQuery as URL.
        int navigation = 0;
        String url = extraQuery;

        if (data != null) {
            title = data.optString("title");
            navigation = data.optInt("navigation");
            url = extraQuery + '?' + serviceType + "&orientation=" + Uri.encode(data.optString("orientation")) + "&" + alternateLinkKey + "=" + Uri.encode(data.optString(alternateLinkKey));
            customerVip = data.optBoolean("customer_vip");
        }
        // CustomerServiceFragment is used only when startIn keeps the configured class. That
        // happens when the URL lacks the marker, or when an alternate link applies below M.
        builder().setFragmentClass(CustomerServiceFragment.class).setTitle(title).setNavigation(navigation)
                .setEntryUrl(url).startIn(activity, OperateActivity.class);
    }

    @SuppressWarnings("WeakerAccess")
    public static class EntryLauncher extends HtmlFragment.Builder {

        public EntryLauncher() {
            super();
        }

        @Override
        public EntryLauncher setFragmentClass(Class<? extends HtmlFragment> fragmentClass) {
            super.setFragmentClass(fragmentClass);
            return this;
        }

        @Override
        public EntryLauncher setEntryUrl(String url) {
            super.setEntryUrl(url);
            return this;
        }

        @Override
        public EntryLauncher setTitleRes(Integer resId) {
            super.setTitleRes(resId);
            return this;
        }

        /**
         * Writes straight into the builder's args under the HtmlFragment orientation key.
         */
        public EntryLauncher orientation(int orientation) {
            args.putInt("HtmlFragment.KEY_ORIENTATION", orientation);
            return this;
        }

        /**
         * Below Android M the alternate link, when given, replaces the entry url set before.
         */
        public EntryLauncher alternateLinkKey(String link) {
            // Does nothing on M or later, or for an empty link; the entry URL set before then
            // stays in place.
            if (DeviceInfo.sdkInt < Build.VERSION_CODES.M && !TextUtils.isEmpty(link)) {
                args.putString(entryUrlKey, link);
            }
            return this;
        }

        private Map<String, String> parseQuery(String url) {
            Map<String, String> query = new HashMap<>();

            final String urlKey = "url";
            String entryUrl = url.split("\\?"+serviceType)[0];  // remove kf query params.
            query.put(urlKey, entryUrl);
            Uri uri = Uri.parse(url);
            for (String k : uri.getQueryParameterNames()) {
                String v = uri.getQueryParameter(k);
                query.put(k, v);
            }
            return query;
        }

        @Override
        public void startIn(Activity context, Class<? extends AbsActivity> activityClass) {
            // Raw Class, because it holds either the configured fragmentClass or
            // CustomerServiceFragment54.
            Class fragment;
            String entryUrl = args.getString(entryUrlKey);
            // Cleared first, so an orientation from an earlier service launch never carries into
            // this one.
            HtmlFullScreenFragment54.orientation = "";
            boolean serviceOpened = false;
            // A null or empty entry URL, or one without the marker, skips parsing and uses the
            // configured fragment class.
            final boolean requestingService = !TextUtils.isEmpty(entryUrl)
                    && entryUrl.contains(serviceType);
            if (requestingService) {
                Map<String, String> query = parseQuery(entryUrl);

                //Sdk Build.VERSION.SDK_INT <23 使用替代链接
                if (DeviceInfo.sdkInt < Build.VERSION_CODES.M && !TextUtils.isEmpty(query.get(alternateLinkKey))) {
                    args.putString(entryUrlKey, query.get(alternateLinkKey));
                    fragment = fragmentClass;
                } else {
                    // Service path: the entry URL is replaced by the part before the marker query.
                    args.putString(entryUrlKey, query.get("url"));

                    // Navigation is copied only when it is an optionally negative run of digits;
                    // for example "2" is stored and "2a" is dropped. A digit string outside int
                    // range makes parseInt throw NumberFormatException.
                    if (!TextUtils.isEmpty(query.get("navigation"))
                            && query.get("navigation").matches("-?\\d+")) {
                        args.putInt(navigationKey, Integer.parseInt(query.get("navigation")));
                    }

                    if (!TextUtils.isEmpty(query.get("title"))) {
                        args.putString("AbsFragment.KEY_FRAGMENT_TITLE", query.get("title"));
                    }

                    // Null when the URL has no orientation parameter.
                    HtmlFullScreenFragment54.orientation = query.get("orientation");
                    fragment = CustomerServiceFragment54.class;
                    serviceOpened = true;
                }
            } else {
                fragment = fragmentClass;
            }
            // The stats code depends on whether the service fragment was chosen and on the static
            // customerVip flag.
            StatsReporter.report(serviceOpened ? (customerVip ? 61 : 100) : 98);

            // args carries every change made above, including a replaced entry URL, into the
            // started activity.
            final AbsActivity.ActivityBuilder builder = AbsActivity.builder(context,
                    activityClass);
            builder.fragment(fragment).withArgs(args).start();
        }

    }

}
