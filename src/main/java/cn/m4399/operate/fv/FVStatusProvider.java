/*
 * Runs the face-verification status check and holds the enums used with it. checkStatus posts the
 * SDK common params plus user state, key and type. On success it passes a filled FVDialogInfo to
 * the caller. On failure it shows a dialog whose only button exits the app, and the caller's
 * callback is not invoked. In both cases the dialog passed in is dismissed. Key maps each status
 * name to the integer code compared against FVDialogInfo.status and to a localised title.
 */
package cn.m4399.operate.fv;

import android.content.DialogInterface;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class FVStatusProvider {
    private static final String faceDetectUrl = "https://sdk-api.example/openapiv2/faceDetect-index.html";

    /**
     * 验证形式
     **/
    public enum Type {
        login("login"),
        play("play"),
        pay("pay"),
        setting("setting");

        public final String type;

        Type(String type) {
            this.type = type;
        }
    }

    /**
     * 验证状态
     **/
    public enum Key {
        maintain("maintain") {
            @Override
            public int type() {
                return 0;
            }

            @Override
            public String title() {
                return ResHelper.getString(ResHelper.getStringId("m4399_ope_fv_status_maintain"));
            }
        },
        success("success") {
            @Override
            public int type() {
                return 1;
            }

            @Override
            public String title() {
                return ResHelper.getString(ResHelper.getStringId("m4399_ope_fv_status_success"));
            }
        },
        fail("fail") {
            @Override
            public int type() {
                return 2;
            }

            @Override
            public String title() {
                return ResHelper.getString(ResHelper.getStringId("m4399_ope_fv_status_fail"));
            }
        },
        limit("limit") {
            @Override
            public int type() {
                return 3;
            }

            @Override
            public String title() {
                return ResHelper.getString(ResHelper.getStringId("m4399_ope_fv_status_limit"));
            }
        };

        final String key;

        Key(String key) {
            this.key = key;
        }

        public abstract int type();

        public abstract String title();
    }

    /**
     * key must be exactly a Key constant name (maintain, success, fail or limit), because the
     * response handler calls Key.valueOf on it, and any other value throws there.
     */
    public static void checkStatus(final DialogInterface dialog, final String key, String type, final ResultCallback4<FVDialogInfo> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("key", key);
        params.put("type", type);

        HttpRequestBuilder.post()
                .setUrl(faceDetectUrl)
                .addBodyParams(params)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // The info starts from the key's code and title plus the constructor's
                        // default primary button. fromJson then overrides these with server
                        // fields, including status when the icon is known.
                        FVDialogInfo info = new FVDialogInfo(Key.valueOf(key).type(), Key.valueOf(key).title());
                        if (result.success()) {
                            info.fromJson(result.data().getJson());
                            callback.onResult(new AlResult<>(AlResult.OK, info));
                        } else {
                            // 弹出错误信息
                            new ConfirmDialog(SdkFacade.getInstance().getActivity(),
                                    new AbsDialog.DialogParams()
                                            .message(ResHelper.getStringId("m4399_ope_warning"))
                                            .negativeButton(ResHelper.getStringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppUtils.exitApp(SdkFacade.getInstance().getActivity());
                                                }
                                            }), ResHelper.getStringId("m4399_ope_anti_error")).show();
                        }

                        // The caller's dialog is dismissed after either branch. It is closed only
                        // once the response arrives, after any new dialog has been opened.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }
}
