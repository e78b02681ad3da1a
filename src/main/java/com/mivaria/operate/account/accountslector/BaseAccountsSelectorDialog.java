/*
 * Base for a dialog that lists the saved accounts for one account key and lets the user sign in
 * with one or create a new one. The constructor stores the model and marks the last-login entity.
 * initView then fills the nick, the subclass views, the tip listener, the add button and the rows,
 * in that order. Each model entry gets an inflated row that the subclass binds, and row clicks and
 * add-button clicks go to the LoginPresenter singleton with the account key. show registers a
 * receiver for a per-process close action and dismiss unregisters it, so sendCloseBroadcast can
 * close an open selector from elsewhere, while prioritizeAccount reorders the model and rebuilds
 * the list.
 */
package com.mivaria.operate.account.accountslector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.persist.SdkPreference;

public abstract class BaseAccountsSelectorDialog extends ActionDialog {

    public static final String SHOW_POPUP_WINDOW_STATUS_KEY = "KEY_SHOW_POPUP_WINDOW_STATUS";
    /**
     * Game id and process id are appended so the action string differs per game and per process;
     * sendCloseBroadcast and registerCloseReceiver both build on this same string.
     */
    public static final String CLOSE_ACCOUNTS_SELECTOR_ACTION = "close.accounts.selector.dialog" + TheeOperate.getOptions().getGameId() + android.os.Process.myPid();
    /**
     * Captured once in the constructor; prioritizeAccount compares every entity id with it to
     * recompute the last-login flags, so it stays tied to the model given at construction.
     */
    public final AccountsModel.AccountEntity lastLoginEntity;
    public final String accountKey;
    /**
     * Not final: prioritizeAccount replaces it with a reordered model, and fillAccountList and
     * showDefaultTip read whichever model is current.
     */
    public AccountsModel accountsModel;
    public final PlatformUserInfoEntity userInfo;
    public BroadcastReceiver closeReceiver; // 关闭窗口广播


    public BaseAccountsSelectorDialog(Activity activity, AbsDialog.Builder builder, String accountKey, PlatformUserInfoEntity userInfo, AccountsModel accountsModel, AlListener<Void> listener) {
        super(activity, builder);
        // The listener is stored on the shared LoginPresenter singleton, so constructing a second
        // selector replaces the listener set by the first.
        LoginPresenter.getInstance().setListener(listener);
        this.accountKey = accountKey;
        this.accountsModel = accountsModel;
        this.lastLoginEntity = accountsModel.findLastLoginEntity();
        // An entity counts as last-logged-in only when its last-login time is non-zero; a time of
        // 0 leaves the flag false.
        this.lastLoginEntity.setLastLogin(lastLoginEntity.getLastLoginTime() != 0L);
        this.userInfo = userInfo;
        setOwnerActivity(activity);
    }

    public static void sendCloseBroadcast(Activity activity) {
        ReceiverCompat.notifyReceiver(activity, new Intent(CLOSE_ACCOUNTS_SELECTOR_ACTION));
    }

    /**
     * With isAdd true the existing rows are cleared before rebuilding. With false, rows are
     * appended, which is only right for the first fill from initView; a second false call would
     * duplicate every row.
     */
    public final void fillAccountList(boolean isAdd) {
        LinearLayout view = findViewById(Res.id("thee_ope_account_selector_ll"));
        if (isAdd) {
            view.removeAllViews();
        }
        // One row per model entry, in model order; with an empty model nothing is added, and with
        // isAdd true the container is left empty.
        for (int i = 0; i < this.accountsModel.size(); i++) {
            View item = LayoutInflater.from(getOwnerActivity()).inflate(Res.layout("thee_ope_account_selector_dialog_item"),
                    null);

            AccountsModel.AccountEntity accountEntity = accountsModel.get(i);
            // The subclass binds the row before it is added, and it also receives the whole
            // container.
            bindAccountItem(view, item, accountEntity);
            view.addView(item);

            item.setOnClickListener(new OnPreventMultipleClickListener() {

                @Override
                public void OnPreventMultipleClick(View v) {
                    EventId.EventAttribute.elementName = Res.getString(Res.string("thee_ope_event_id_login_account_select_account"));
                    EventReport.reportLoginAccountClick();
                    // accountEntity is captured per row, so each click signs in with that row's
                    // own id.
                    LoginPresenter.getInstance().signInAccount(getOwnerActivity(), accountKey, accountEntity.getId());
                }
            });


            // 默认账号（第一）展示引导
            if (i == 0) {
                // Only the first row, which prioritizeAccount marks as the default, can carry the
                // guide bubble.
                View firstAccountTip = item.findViewById(Res.id("thee_ope_account_selector_item_ll_default"));
                showDefaultTip(firstAccountTip);
            }

            // 最后一行去掉内边距
            if (i == accountsModel.size() - 1) {
                item.findViewById(Res.id("thee_ope_account_selector_item_rl_container_all"))
                        .setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void dismiss() {
        // 注销广播
        ReceiverCompat.unregisterReceiver(closeReceiver);
        // Cleared so the next show registers a fresh receiver rather than keeping a reference to
        // the unregistered one.
        closeReceiver = null;
        super.dismiss();
    }

    @Override
    public void initView() {
        // 展示用户信息
        showNick();
        // 子类自定义视图
        initCustomViews();
        // tip 点击事件
        setupTipClickListener();
        // 创建账号
        setupAddButton();
        // 展示所有账号列表
        fillAccountList(false);
    }

    public abstract void initCustomViews();


    /**
     * Called from initView and again from prioritizeAccount; each call sets the colour and
     * background again and installs a new click listener that replaces the earlier one.
     */
    public final void setupAddButton() {
        TextView addTv = findViewById(Res.id("thee_ope_account_selector_tv_add"));
        addTv.setTextColor(Color.parseColor("#FF4F5B"));
        addTv.setBackground(Res.getDrawable(Res.drawable("thee_ope_account_ripple_select_border_radius")));
        addTv.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.elementName = Res.getString(Res.string("thee_ope_event_id_login_account_create"));
                EventReport.reportLoginAccountClick();
                // Passes the dialog itself, not the activity, so the presenter receives this
                // selector instance.
                LoginPresenter.getInstance().createAccount(BaseAccountsSelectorDialog.this, accountKey);
            }
        });
    }

    public abstract int getPopupOffsetY();

    public final void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACCOUNTS_SELECTOR_ACTION);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any error from dismiss is caught and printed, so it does not escape
                    // onReceive.
                    dismiss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        ReceiverCompat.registerReceiver(closeReceiver, filter);
    }

    public void reportSelectEvent() {
        // Sets both shared static attributes, current page and element name, before reporting; the
        // row and add-button handlers set only the element name.
        EventId.EventAttribute.currentPage = Res.getString(Res.string("thee_ope_event_id_login_account_select"));
        EventId.EventAttribute.elementName = Res.getString(Res.string("thee_ope_event_id_login_account_switch"));
        EventReport.reportLoginAccountClick();
    }

    public abstract void bindAccountItem(LinearLayout wholeLl, View item, AccountsModel.AccountEntity accountEntity);

    public final void setupTipClickListener() {
        findViewById(Res.id("thee_ope_account_selector_iv_tip")).setOnClickListener(v -> {
            EventReport.reportOnCurrentPage("account_popup_click");
        });
    }

    public final void showNick() {
        TextView nickView = findViewById(Res.id("thee_ope_account_selector_tv_nick"));
        nickView.setText(userInfo.getNick());
    }

    @Override
    public void show() {
        // 广播信息
        registerCloseReceiver();
        // The receiver is registered before the dialog is shown, and the exposure event is
        // reported only after super.show returns.
        super.show();

        EventReport.reportOnCurrentPage("account_popup_exsopure");
    }

    /**
     * Moves the entity whose id equals accountId to the front and keeps the rest in their original
     * order. For example, [A, B, C] with accountId B becomes [B, A, C]. If no id matches, the
     * order is unchanged.
     */
    public void prioritizeAccount(String accountId, AccountsModel accounts) {
        AccountsModel temp = new AccountsModel();
        for (int i = 0; i < accounts.size(); i++) {
            AccountsModel.AccountEntity entity = accounts.get(i);
            // Only the entity matching the constructor's last-login entity keeps the flag, and
            // only if that entity was flagged; every other entity is reset to false.
            boolean isLastLogin = entity.getId().equals(lastLoginEntity.getId()) && lastLoginEntity.isLastLogin();
            entity.setLastLogin(isLastLogin);
            if (entity.getId().equals(accountId)) {
                temp.add(entity);
            }
        }
        // The second pass appends the non-matching entities. Entities with a duplicate matching id
        // were all placed first by the loop above.
        for (AccountsModel.AccountEntity entity : accounts) {
            if (!entity.getId().equals(accountId)) {
                temp.add(entity);
            }
        }
        // 第一个默认
        temp.get(0).setDefaultAccount(true);
        this.accountsModel = temp;
        setupAddButton();
        // true clears the existing rows first, so the reordered list replaces the old one rather
        // than being added below it.
        fillAccountList(true);
    }

    /**
     * 默认账号引导气泡，只展示一次
     */
    public final void showDefaultTip(View v) {
        // The preference flag keeps this to one showing per install. The work is posted to the
        // view's queue so the measured heights below are read after layout rather than during
        // initView.
        if (!SdkPreference.get(SHOW_POPUP_WINDOW_STATUS_KEY, false)
                && !OperateProvider.getInstance().isAccountTipOff() && !accountsModel.get(0).isDefaultAccount()) {
            v.post(() -> {
                LayoutInflater inflater = (LayoutInflater) getOwnerActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View defaultTipView = inflater.inflate(Res.layout("thee_ope_account_default_selector_tip_bubble"), null);
                // The later setFocusable(false) overrides the true passed here, so the bubble does
                // not take focus from the dialog; outside touches can still dismiss it.
                PopupWindow tipPopupWindow = new PopupWindow(defaultTipView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                tipPopupWindow.setOutsideTouchable(true);
                tipPopupWindow.setTouchable(true);
                tipPopupWindow.setFocusable(false);
                tipPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                tipPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);

                // Measured heights of the switch and add sections plus the subclass offset give
                // the y position. For example, heights of 40 and 60 with an offset of 10 place the
                // bubble at y = 110.
                int showYOffset = findViewById(Res.id("thee_ope_account_selector_ll_switch")).getMeasuredHeight()
                        + findViewById(Res.id("thee_ope_account_selector_ll_add")).getMeasuredHeight()
                        + getPopupOffsetY();

                // The flag is set before the bubble is shown, so it is not offered again even if
                // this showing is cut short.
                SdkPreference.set(SHOW_POPUP_WINDOW_STATUS_KEY, true);
                // The x offset is a fixed 75 dp, converted to pixels by Res.dip2px.
                tipPopupWindow.showAtLocation(v, Gravity.START | Gravity.TOP, Res.dip2px(75), showYOffset);

                // The bubble closes itself after 3000 ms. The isShowing check covers the case
                // where an outside touch has already dismissed it.
                v.postDelayed(() -> {
                    if (tipPopupWindow.isShowing()) {
                        tipPopupWindow.dismiss();
                    }
                }, 3000);
            });
        }
    }
}
