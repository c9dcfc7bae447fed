/*
 * Reads the app logo view's layout attributes into fields. Only the view whose id ResHelper gives
 * for ct_account_app_logo is accepted.
 */
package cn.m4399.operate;

/**
 * The app logo's attributes: image, top offset, height and side margins (dp).
 */
final class LogoStyle extends ResAttrParser {
    String image;
    int offsetY;
    int height;
    int marginLeft;
    int marginRight;

    @Override
    boolean acceptAttr(int id) {
        return ResHelper.getViewId("ct_account_app_logo") == id;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("src".equals(name)) {
            // The image is kept as the resource name looked up from its id. Attribute names not
            // matched below are ignored.
            image = getResourceName(resId, null);
        } else if ("layout_marginTop".equals(name)) {
            offsetY = parseDip(value, 40);
        } else if ("layout_height".equals(name)) {
            height = parseDip(value, 80);
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDip(value, 0);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDip(value, 0);
        }
    }
}
