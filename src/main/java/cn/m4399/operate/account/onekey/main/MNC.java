/*
 * Maps the SIM's operator code to one of three carriers or to Other. For each carrier it holds the
 * names passed when building each carrier SDK's login object, plus a resource-name suffix used for
 * the logo, display name and privacy URL. current checks value() against each constant's code list
 * in declaration order, and loginImpl turns a service type into a CmccLogin, CuLogin or CtLogin
 * for that carrier.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.CmccLogin;
import cn.m4399.operate.CtLogin;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Operator;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.account.onekey.cu.CuLogin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The carrier of the device's SIM, found by its MCC+MNC.
 */
public enum MNC {
    Mobile(Operator.CM_MOBILE, Operator.CU_MOBILE, Operator.CT_MOBILE, "mobile",
            "46000", "46002", "46004", "46007", "46008"),
    Unicom(Operator.CM_UNICOM, Operator.CU_UNICOM, Operator.CT_UNICOM, "unicom",
            "46001", "46006", "46009"),
    Telecom(Operator.CM_TELECOM, Operator.CU_TELECOM, Operator.CT_TELECOM, "telecom",
            "46003", "46005", "46011"),
    /**
     * Other has no names and no codes, so current reaches it only as the fallback, and loginImpl
     * always returns null for it.
     */
    Other(null, null, null, "other");

    private final String cmName;
    private final String cuName;
    private final String ctName;
    private final String resName;
    private final List<String> codes;

    MNC(String cmName, String cuName, String ctName, String resName, String... codes) {
        this.cmName = cmName;
        this.cuName = cuName;
        this.ctName = ctName;
        this.resName = resName;
        this.codes = Arrays.asList(codes);
    }

    /**
     * The SIM's MCC+MNC, "" without a SIM.
     */
    public static String value() {
        TelephonyManager manager = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        // A null operator or a missing TelephonyManager both give "".
        return operator == null ? "" : operator;
    }

    public static MNC current() {
        String value = value();
        for (MNC mnc : values()) {
            // For example, "46006" matches Unicom, while "" matches no list and falls through to
            // Other.
            if (mnc.codes.contains(value)) {
                return mnc;
            }
        }
        return Other;
    }

    public static void showP3rdAndMNC(int p3rdNameId) {
        Logger2.infoFormat("====== 3rd service: %s, MNC: %s(%s)",
                ResHelper.getString(p3rdNameId), current().name(), value());
    }

    /**
     * The service (carrier SDK) to use: the config's choice, else the carrier's own SDK.
     */
    public Operator loginImpl(String serviceType, String major) {
        // An empty or null serviceType falls back to major; for example ("", "cu") on Unicom gives
        // new CuLogin(Operator.CU_UNICOM, "cu"). An unknown service, or a carrier with no name for
        // that service, gives null, which callers must handle.
        String service = serviceType == null || serviceType.isEmpty() ? major : serviceType;
        if ("cm".equals(service) && cmName != null) {
            return new CmccLogin(cmName, service);
        } else if ("cu".equals(service) && cuName != null) {
            return new CuLogin(cuName, service);
        } else if ("ct".equals(service) && ctName != null) {
            return new CtLogin(ctName, service);
        }
        return null;
    }

    public int defaultAppLogo() {
        // The resource name ends in resName, for example "m4399_login_logo_unicom" for Unicom.
        return ResHelper.getDrawableId("m4399_login_logo_" + resName);
    }

    public int displayName() {
        return ResHelper.getStringId("m4399_login_mnc_" + resName);
    }

    public int privacyProtocol() {
        return ResHelper.getStringId("m4399_login_privacy_url_" + resName);
    }

    /**
     * Each carrier's own SDK, by lower-case carrier name.
     */
    public static final class MajorTypes {
        private static final Map<String, String> types = new HashMap<>();

        static {
            types.put(Operator.MOBILE, "cm");
            types.put(Operator.UNICOM, "cu");
            types.put(Operator.TELECOM, "ct");
        }

        /**
         * A key other than the three Operator carrier names returns def.
         */
        public static String opt(String key, String def) {
            String type = types.get(key);
            return type == null ? def : type;
        }
    }
}
