/*
 * JsonCallback that shows a LoadingDialog for the lifetime of a request. The dialog is fetched
 * once from the activity in the constructor, shown in onStart after JsonCallback adds its request
 * parameters, and hidden in onFinish.
 */
package com.github.shadowsocks.fragment.net.callback;

import android.app.Activity;

import com.lzy.okgo.request.base.Request;

import com.lzy.okgo.model.Response;

public abstract class DialogCallback<T> extends JsonCallback<T> {

    private LoadingDialog dialog;

    public DialogCallback(Activity activity) {
        super();

        initDialog(activity);
    }

    private void initDialog(Activity activity) {
        dialog = LoadingDialog.Companion.get(activity);
    }

    @Override
    public abstract void onSuccess(Response<T> response);

    @Override
    public void onFinish() {
        super.onFinish();
        dialog.hide();
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) {
        super.onStart(request);
        dialog.show();
    }
}
