/*
 * A phone-and-code login dialog built on the shared account dialog width and its own layout. Its
 * commit button hands the typed phone and code to LoginPresenter.signIn, which on success sends
 * the login dialogs' close broadcast and opens the account selector with the returned user's
 * accounts.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 手机号验证码登录弹窗
 */
public class LoginDialog extends BaseLoginDialog {

    public LoginDialog(Activity activity) {
        super(activity, new AbsDialog.Builder()
                .width(Res.dimen("thee_ope_account_dialog_width"))
                .layout(Res.layout("thee_ope_account_login_dialog")));
    }

    @Override
    public void initView() {
        EditText phone = findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText code = findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        setOnClickListener(Res.id("thee_ope_account_id_tv_commit"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The fields are read when the button is tapped, so the text typed by then is
                // sent. The owner activity gives the toast and the selector their activity.
                LoginPresenter.getInstance().signIn(getOwnerActivity(), phone.getText().toString(), code.getText().toString());
            }
        });
    }
}
