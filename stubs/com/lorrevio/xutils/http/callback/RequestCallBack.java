/*
 * Stand-in for xUtils 2's RequestCallBack (xUtils 2 is not served here): what HttpUtils.send
 * calls back on the main thread.
 */
package com.lorrevio.xutils.http.callback;

import com.lorrevio.xutils.exception.HttpException;
import com.lorrevio.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /**
     * xUtils 2's RequestCallBack also has onStart and onLoading to override; this stub has
     * neither.
     */
    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
