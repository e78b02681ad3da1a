package com.mivaria.operate.account.accountslector;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The accounts of a platform user, in the order the selector lists them.
 */
public class AccountsModel extends ArrayList<AccountsModel.AccountEntity> implements ResponseModel {

    /**
     * One account: its id, its last login time (0 if never), the "last login" mark and whether it
     * was chosen as the default (first) account.
     */
    public static class AccountEntity implements ResponseModel {
        private String id = "";
        private String name = "";
        private long lastLoginTime;
        private boolean lastLogin;
        private boolean defaultAccount;

        public String getId() {
            return id;
        }

        public void setLastLogin(boolean lastLogin) {
            this.lastLogin = lastLogin;
        }

        public void setDefaultAccount(boolean defaultAccount) {
            this.defaultAccount = defaultAccount;
        }

        public long getLastLoginTime() {
            return lastLoginTime;
        }

        public boolean isLastLogin() {
            return lastLogin;
        }

        public boolean isDefaultAccount() {
            return defaultAccount;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean isSuccess(int status, JSONObject body) {
            return new JSONLint().same(0, "code").notEmpty("result").on(body);
        }

        @Override
        public void parse(JSONObject data) {
            id = data.optString("id");
            name = data.optString("name");
            lastLoginTime = data.optLong("last_login_time");
        }
    }

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new JSONLint().same(0, "code").on(body);
    }

    @Override
    public void parse(JSONObject data) {
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            AccountEntity entity = new AccountEntity();
            entity.parse(accounts.optJSONObject(i));
            add(entity);
        }
    }

    /**
     * The account signed in most recently; a blank one (id "", never signed in) when none was.
     */
    public AccountEntity findLastLoginEntity() {
        AccountEntity last = new AccountEntity();
        for (AccountEntity entity : this) {
            if (entity.getLastLoginTime() > last.getLastLoginTime()) {
                last = entity;
            }
        }
        return last;
    }
}
