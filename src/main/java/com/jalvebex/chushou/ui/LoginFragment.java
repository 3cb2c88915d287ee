package com.jalvebex.chushou.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;

import org.json.JSONObject;

/**
 * Sign-in form. The account and password are sent with the server timestamp; the answer's user,
 * room and token are stored and the splash goes on as on a signed-in start (room, announcement,
 * profile completion or home).
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    private EditText accountEdit = null;
    private EditText passwordEdit = null;
    private View loginButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        accountEdit = (EditText) view.findViewById(R.id.login_account);
        passwordEdit = (EditText) view.findViewById(R.id.login_password);
        loginButton = view.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        // The account is kept when the user info is cleared on sign-out.
        accountEdit.setText(AppPreferences.getInstance().getUserAccount());
        return view;
    }

    @Override
    public void onClick(View v) {
        final String account = accountEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(account)) {
            CommonUtils.showToast(getString(R.string.login_account_empty));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            CommonUtils.showToast(getString(R.string.login_password_empty));
            return;
        }
        loginButton.setEnabled(false);
        ChuShouApi.getInstance().fetchTimestamp(new ChuShouApi.TimestampCallback() {
            @Override
            public void onTimestamp(String ts) {
                ChuShouApi.getInstance().login(account, password, CommonUtils.getDeviceId2(getActivity()), ts, new LoginHandler(account));
            }
        });
    }

    private class LoginHandler extends ResponseHandler {
        private final String account;

        LoginHandler(String account) {
            this.account = account;
        }

        @Override
        public void onSuccess(ResponseData response) {
            if (getActivity() == null) {
                return;
            }
            loginButton.setEnabled(true);
            try {
                JSONObject jsonObject = new JSONObject(response.getText());
                if (jsonObject.getInt("code") != 0) {
                    CommonUtils.showToast(jsonObject.optString("message", getString(R.string.login_failed)));
                    return;
                }
                AppPreferences.getInstance().saveUserInfo(jsonObject.getJSONObject("data"));
                AppPreferences.getInstance().setUserAccount(account);
                AppPreferences.getInstance().setUserLogin(true);
                startActivity(new Intent(getActivity(), SplashActivity.class));
                getActivity().finish();
            } catch (Exception e) {
                CommonUtils.showToast(getString(R.string.login_failed));
            }
        }

        @Override
        public void onFailure(ResponseData response) {
            if (getActivity() == null) {
                return;
            }
            loginButton.setEnabled(true);
            CommonUtils.showToast(getString(R.string.login_failed));
        }
    }
}
