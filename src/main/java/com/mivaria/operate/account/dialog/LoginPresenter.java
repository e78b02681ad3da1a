package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.widget.Toast;

import com.mivaria.operate.account.accountslector.AccountsModel;
import com.mivaria.operate.account.accountslector.AccountsSelectorDialog;
import com.mivaria.operate.account.accountslector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.impl.OperateShadow;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The login flow: the login dialog signs the platform user in, the account selector lists its
 * accounts, and the chosen account signs the game in (TheeOperate.setUser)
 */
public class LoginPresenter {

    private static final LoginPresenter instance = new LoginPresenter();

    public static LoginPresenter getInstance() {
        return instance;
    }

    /**
     * Gets OK once an account is signed in.
     */
    private AlListener<Void> listener;

    /**
     * Shows the login dialog; the listener gets OK once an account of the selector is signed in.
     */
    public void login(Activity activity, AlListener<Void> listener) {
        setListener(listener);
        new LoginDialog(activity).show();
    }

    public void setListener(AlListener<Void> listener) {
        this.listener = listener;
    }

    /**
     * Signs the platform user in by phone and code; its accounts are then listed in the selector,
     * which takes the login dialog's place.
     */
    public void signIn(Activity activity, String phone, String code) {
        Map<String, String> body = new HashMap<>();
        body.put("game_id", TheeOperate.getOptions().getGameId());
        body.put("phone", phone);
        body.put("code", code);
        Request.post().api(OperateProvider.getApi("account-login")).body(body).execute(PlatformUserInfoEntity.class, result -> {
            if (!result.success()) {
                toast(activity, result);
                return;
            }
            PlatformUserInfoEntity userInfo = result.data();
            String accountKey = userInfo.getAccountKey();
            Request.post().api(OperateProvider.getApi("account-list"))
                    .body(Collections.singletonMap("account_key", accountKey))
                    .execute(AccountsModel.class, accounts -> {
                        if (!accounts.success()) {
                            toast(activity, accounts);
                            return;
                        }
                        BaseLoginDialog.sendCloseBroadcast(activity);
                        AccountsSelectorDialog selector = new AccountsSelectorDialog(activity, accountKey, userInfo, accounts.data(), listener);
                        selector.reportSelectEvent();
                        selector.show();
                    });
        });
    }

    /**
     * Signs the game in with the account accountId of accountKey; a user signed in before is
     * logged out first (the impl's listeners are told). The selector closes on success.
     */
    public void signInAccount(Activity activity, String accountKey, String accountId) {
        Map<String, String> body = new HashMap<>();
        body.put("game_id", TheeOperate.getOptions().getGameId());
        body.put("account_key", accountKey);
        body.put("account_id", accountId);
        Request.post().api(OperateProvider.getApi("account-login")).body(body).execute(PlatformUserInfoEntity.class, result -> {
            if (!result.success()) {
                toast(activity, result);
                return;
            }
            if (TheeOperate.getUser() != null) {
                OperateShadow.notifyLogout();
            }
            TheeOperate.setUser(result.data().toJSONObject());
            BaseAccountsSelectorDialog.sendCloseBroadcast(activity);
            if (listener != null) {
                listener.onFinished(AlResult.OK);
            }
        });
    }

    /**
     * Creates an account for accountKey and lists it first in the selector.
     */
    public void createAccount(BaseAccountsSelectorDialog dialog, String accountKey) {
        Request.post().api(OperateProvider.getApi("account-create"))
                .body(Collections.singletonMap("account_key", accountKey))
                .execute(AccountsModel.AccountEntity.class, result -> {
                    if (!result.success()) {
                        toast(dialog.getOwnerActivity(), result);
                        return;
                    }
                    dialog.accountsModel.add(result.data());
                    dialog.prioritizeAccount(result.data().getId(), dialog.accountsModel);
                });
    }

    private static void toast(Activity activity, AlResult<?> result) {
        Toast.makeText(activity, result.message(), Toast.LENGTH_SHORT).show();
    }
}
