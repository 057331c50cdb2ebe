/*
 * Shows the registration form and, on a click, sends name, email and password on a background
 * thread, in the same way as the login screen. An error code of 0 stores the entered name, email
 * and password in AppSettings and starts AssistantMainActivity with the restart flag. A null reply
 * or a non-zero code shows a message in the hidden state text on the UI thread.
 */
package com.zennoria.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.zennoria.R;
import com.zennoria._external.api.ApiConnector;
import com.zennoria._external.api.account.RegisterResponse;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.settings.AppSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegisterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication_register, container, false);
        return view;
    }

    /**
     * Bound in onViewCreated; the click listener and validation read them, so they are set before
     * any click can arrive.
     */
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private TextView responseStateText;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameEditText = view.findViewById(R.id.name);
        emailEditText = view.findViewById(R.id.email);
        passwordEditText = view.findViewById(R.id.password);
        confirmPasswordEditText = view.findViewById(R.id.confirmPassword);

        responseStateText = view.findViewById(R.id.responseStateText);
        // Hidden until a request fails.
        responseStateText.setVisibility(View.GONE);

        AppCompatButton registerButton = view.findViewById(R.id.register);
        registerButton.setOnClickListener(registerOnClickListener);
    }

    private final View.OnClickListener registerOnClickListener = view -> {
        if(!validateRegistrationData())
            return;

        String name = nameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // Taken now, as the screen may be left while the request runs.
        Activity activity = requireActivity();
        // One executor per click; shutdown() lets the task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            RegisterResponse response = ApiConnector.get().getRegisterResponse(email, password, name);

            // A null reply means no usable server answer, so no account state is written.
            if(response == null) {
                activity.runOnUiThread(() -> {
                    responseStateText.setText("Server connection error");
                    responseStateText.setVisibility(View.VISIBLE);
                });
                return;
            }

            // Error code 0 means the account was made: it is stored like a login, and the restarted
            // app signs in with it.
            if(response.getErrorCode() == 0) {
                // The nickname comes from the form, since only the error code of the reply is
                // read.
                AppSettings.setNickname(name, activity);
                AppSettings.setEmail(email, activity);
                AppSettings.setPassword(password, activity);

                Intent intent = new Intent(activity, AssistantMainActivity.class);
                intent.putExtra(AssistantMainActivity.EXTRA_RESTART_APP, true);
                activity.startActivity(intent);
            } else {
                // Every non-zero code gets this same message; the code itself is not shown.
                activity.runOnUiThread(() -> {
                    responseStateText.setText("Registration failed, the e-mail may already be in use");
                    responseStateText.setVisibility(View.VISIBLE);
                });
            }
        });
        executor.shutdown();
    };

    /**
     * Returns false if any of the four fields is empty; a single space counts as filled.
     */
    private boolean validateRegistrationData() {
        boolean validationResult = true;

        if(nameEditText.getText().toString().equals(""))
            validationResult = false;

        if(emailEditText.getText().toString().equals(""))
            validationResult = false;

        if(passwordEditText.getText().toString().equals(""))
            validationResult = false;

        if(confirmPasswordEditText.getText().toString().equals(""))
            validationResult = false;

        return validationResult;
    }

}
