package com.mivaria.operate.account.accountslector;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

/**
 * The account selector: nick, add account and the account list (the first is the default account)
 */
public class AccountsSelectorDialog extends BaseAccountsSelectorDialog {

    public AccountsSelectorDialog(Activity activity, String accountKey, PlatformUserInfoEntity userInfo, AccountsModel accountsModel, AlListener<Void> listener) {
        super(activity, new AbsDialog.Builder()
                        .width(Res.dimen("thee_ope_account_dialog_width"))
                        .layout(Res.layout("thee_ope_account_selector_dialog")),
                accountKey, userInfo, accountsModel, listener);
    }

    @Override
    public void initCustomViews() {
    }

    /**
     * The top of the switch row on screen plus one account row, so the bubble sits below the
     * first account.
     */
    @Override
    public int getPopupOffsetY() {
        int[] location = new int[2];
        findViewById(Res.id("thee_ope_account_selector_ll_switch")).getLocationOnScreen(location);
        return location[1] + Res.dip2px(44);
    }

    /**
     * The first row (none added yet) carries the default mark.
     */
    @Override
    public void bindAccountItem(LinearLayout wholeLl, View item, AccountsModel.AccountEntity accountEntity) {
        ((TextView) item.findViewById(Res.id("thee_ope_account_selector_item_tv_name"))).setText(accountEntity.getName());
        item.findViewById(Res.id("thee_ope_account_selector_item_ll_default"))
                .setVisibility(wholeLl.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        item.findViewById(Res.id("thee_ope_account_selector_item_tv_last_login"))
                .setVisibility(accountEntity.isLastLogin() ? View.VISIBLE : View.GONE);
    }
}
