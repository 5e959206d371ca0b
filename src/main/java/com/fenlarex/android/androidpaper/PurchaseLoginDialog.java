/*
 * Collects a username and password and passes them to CredentialsManager.attemptLogin while an
 * indeterminate "signing in" dialog is shown. The outcome is not handled here; the owner closes
 * the progress dialog through dismissProgressDialog and dismisses this dialog itself. Input checks
 * and error toasts happen before any login attempt.
 */
package com.fenlarex.android.androidpaper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlarex.android.Utils;
import com.fenlarex.android.services.contentmanager.impl.CredentialsManager;

public class PurchaseLoginDialog extends Dialog implements
        View.OnClickListener {
    EditText m_etUsername, m_etPassword;
    Context m_context;
    Toast messageToast;
    ProgressDialog dialog;
    CredentialsManager m_cm;

    public PurchaseLoginDialog(Context context) {
        super(context);
        m_context = context;
        // The context supplies every resource lookup and the toasts; the credentials manager is
        // fetched once per dialog.
        m_cm = CredentialsManager.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Utils.getResourceId("layout", "purchase_dialog",
                m_context));

        int width = m_context.getResources().getDisplayMetrics().widthPixels;
        // The dialog takes six sevenths of the screen width; for example, 1080 pixels gives
        // 6*1080/7 = 925 after integer division.
        getWindow().setLayout(6 * width / 7, ViewGroup.LayoutParams.WRAP_CONTENT);

        m_etUsername = findViewById(Utils.getResourceId("id",
                "username", m_context));
        m_etPassword = findViewById(Utils.getResourceId("id",
                "password", m_context));
        // Every editor action on the password field, such as the keyboard's done key, attempts a
        // login and is consumed by returning true.
        m_etPassword
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {

                        handleAttemptLogin();

                        return true;
                    }
                });

        Button loginButton = findViewById(Utils.getResourceId("id",
                "btn_login", m_context));
        Button cancelButton = findViewById(Utils.getResourceId("id",
                "btn_cancel", m_context));

        loginButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        int viewID = v.getId();

        // The ids are resolved by name on each click and compared with the clicked view's id;
        // views matching neither are ignored.
        int login = Utils.getResourceId("id", "btn_login", m_context);
        int cancel = Utils.getResourceId("id", "btn_cancel", m_context);
        if (viewID == login) {
            handleAttemptLogin();
        } else if (viewID == cancel) {
            dismiss();
        }
    }

    private void handleAttemptLogin() {
        // Both fields empty shows error_invalid_signin, and an empty password shows warn_password.
        // An empty username with a password goes on to login, and the emptiness checks run before
        // trimming, so whitespace-only input is sent as an empty string.
        if (m_etUsername.getText().toString().isEmpty()
                && m_etPassword.getText().toString().isEmpty()) {
                showMessageToast(m_context.getString(Utils.getResourceId(
                		"string", "error_invalid_signin", m_context)));
        } else if (m_etPassword.getText().toString().isEmpty()) {
                showMessageToast(m_context.getString(Utils.getResourceId(
                		"string", "warn_password", m_context)));
        } else {
            String u = m_etUsername.getText().toString().trim();
            String p = m_etPassword.getText().toString().trim();
            showProgressDialog();
            m_cm.attemptLogin(u, p, false);
        }
    }

    public void showProgressDialog() {
        String message = m_context.getString(Utils.getResourceId("string",
                "signing_in", m_context));
        // Each attempt overwrites the field, so dismissProgressDialog closes only the most recent
        // progress dialog.
        dialog = ProgressDialog.show(m_context, "", message, true);
    }

    public void dismissProgressDialog() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    private void showMessageToast(String message) {
        // The previous toast is cancelled so that repeated invalid attempts do not queue messages.
        if (null != messageToast) {
            messageToast.cancel();
        }
        messageToast = Toast.makeText(m_context, message, Toast.LENGTH_SHORT);
        messageToast.show();
    }
}
