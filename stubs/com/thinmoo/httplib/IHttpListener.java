// Stand-in for the com.thinmoo.httplib HTTP client, which cannot be had here: a small working replacement.
package com.thinmoo.httplib;

/** Result callback of an EasyHttpClient request, called on the main thread. */
public interface IHttpListener<T> {
    void onSuccess(T result);

    void onFail(int code, String message);
}
