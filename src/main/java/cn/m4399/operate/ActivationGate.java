package cn.m4399.operate;

/**
 * A check the player must pass before paying: {@link ActivationFlow} or {@link CdkActivation}.
 */
public interface ActivationGate {
    void start();

    void cancel();

    void setCallback(ResultCallback4<Void> callback);
}
