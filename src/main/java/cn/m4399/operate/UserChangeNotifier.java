/*
 * Wraps each typed listener in a java.util.Observer registered on the SdkFacade singleton, which
 * passes on only those notifications whose argument is a UserModel.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells a listener of each user change SdkFacade notifies (login, switch, logout).
 */
public class UserChangeNotifier {

    public interface UserChangeListener {
        void onUserChanged(@NonNull UserModel user);
    }

    public static void addListener(final UserChangeListener listener) {
        SdkFacade.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Any other argument, null included, is dropped, so the listener only ever
                // receives a non-null UserModel.
                if (arg instanceof UserModel) {
                    listener.onUserChanged((UserModel) arg);
                }
            }
        });
    }
}
