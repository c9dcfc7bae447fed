/*
 * Fetches a string result from a content provider by calling a named method on it and turning the
 * returned Bundle into a ProviderResult. The URI, method name and Bundle keys come from
 * ProviderConstants.decode. A null Bundle gives code -1, a stored code other than 0 gives -2, and
 * code 0 gives the stored message with code 0.
 */
package com.tencent.turingfd.sdk.mfa;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class ProviderDataFetcher implements ProviderFetcher
{
    @Override
    public ProviderResult query(Context context)
    {
        Uri uri = Uri.parse(ProviderConstants.decode(ProviderConstants.AUTHORITY_ID));
        String method = ProviderConstants.decode(ProviderConstants.METHOD_NAME_ID);
        Bundle resultBundle = null;


        boolean acquirePst = false;
        int sdkVersion = Build.VERSION.SDK_INT;
        // From API 17 the call goes through a ContentProviderClient; below that it goes straight
        // through the ContentResolver.
        if (sdkVersion >= 17)
            acquirePst = true;

        if (acquirePst) {
            ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);


            // A null client, such as when no provider matches the URI, leaves the Bundle null and
            // so yields code -1.
            if (client != null) {
                // Any Throwable from the call is swallowed here, leaving the Bundle null and the
                // result -1.
                try {
                    resultBundle = client.call(method, null, null);
                } catch (Throwable t) {}
                finally {
                    // ContentProviderClient.close() exists from API 24; older levels use
                    // release().
                    if (sdkVersion >= 24)
                        client.close();
                    else
                        client.release();
                }

            }
        }
        else {
            // This path has no try block, so an exception from the resolver call leaves query
            // without a result.
            resultBundle = context.getContentResolver().call(uri, method, null, null);
        }

        ProviderResult result;
        if (resultBundle == null) {
            result = ProviderResult.fromCode(-1);
        } else {
            // A Bundle without the code key reads as -1 and therefore maps to -2.
            int code = resultBundle.getInt(ProviderConstants.decode(
                            ProviderConstants.CODE_KEY_ID),
                    -1
            );
            if (code == 0) {
                result = new ProviderResult(
                        resultBundle.getString(
                                ProviderConstants.decode(ProviderConstants.MSG_KEY_ID)
                        ), 0
                );
            } else {
                result = ProviderResult.fromCode(-2);
            }
        }

        return result;
    }


    /**
     * Needs no setup; query does all the work per call.
     */
    @Override
    public void attach(Context context) { }
}
