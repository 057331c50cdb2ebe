/*
 * Shows the login form filled with the stored email and password and, on a click, sends the
 * entered credentials on a background thread. A successful reply stores nickname, email and
 * password in AppSettings and starts AssistantMainActivity with the restart flag. A null reply or
 * a rejection puts a message in the hidden state text on the UI thread. The static Authenticate
 * method repeats the login with the stored credentials, keeps the returned user id and API key,
 * and copies the server-side settings into AppSettings.
 */
package com.zennoria.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.zennoria.R;
import com.zennoria._external.api.ApiConnector;
import com.zennoria._external.api.account.LoginResponse;
import com.zennoria._external.api.account.SettingsData;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.settings.AppSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication_login, container, false);
        return view;
    }

    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView responseStateText;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        responseStateText = view.findViewById(R.id.responseStateText);
        // Kept hidden until a request fails.
        responseStateText.setVisibility(View.GONE);

        emailEditText = view.findViewById(R.id.email);
        emailEditText.setText(AppSettings.getEmail(requireContext()));
        passwordEditText = view.findViewById(R.id.password);
        passwordEditText.setText(AppSettings.getPassword(requireContext()));

        AppCompatButton loginButton = view.findViewById(R.id.login);
        loginButton.setOnClickListener(loginOnClickListener);
    }

    private final View.OnClickListener loginOnClickListener = view -> {
        if(!validateLoginData())
            return;

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // Taken now, as the screen may be left while the request runs.
        Activity activity = requireActivity();
        // A new single-thread executor per click; shutdown() below still lets the submitted task
        // run and then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            LoginResponse response = ApiConnector.get().getLoginResponse(email, password);

            // A null reply is treated as a connection failure rather than as wrong credentials.
            if(response == null) {
                // Views are changed only through runOnUiThread, as this code runs on the
                // executor's thread.
                activity.runOnUiThread(() -> {
                    responseStateText.setText("Server connection error");
                    responseStateText.setVisibility(View.VISIBLE);
                });
                return;
            }

            // Both conditions must hold: a reply with success true but userId 0 shows the
            // credentials message.
            if(response.success && response.userId != 0) {
                // These are the values Authenticate later sends through AppSettings.getEmail and
                // getPassword.
                AppSettings.setNickname(response.name, activity);
                AppSettings.setEmail(email, activity);
                AppSettings.setPassword(password, activity);

                Intent intent = new Intent(activity, AssistantMainActivity.class);
                intent.putExtra(AssistantMainActivity.EXTRA_RESTART_APP, true);
                activity.startActivity(intent);
            } else {
                activity.runOnUiThread(() -> {
                    responseStateText.setText("Invalid email or password");
                    responseStateText.setVisibility(View.VISIBLE);
                });
            }
        });
        executor.shutdown();
    };

    /**
     * False if either field is empty; whitespace such as a single space counts as filled, and both
     * checks run even after the first fails.
     */
    private boolean validateLoginData() {
        boolean validationResult = true;

        if(emailEditText.getText().toString().equals(""))
            validationResult = false;

        if(passwordEditText.getText().toString().equals(""))
            validationResult = false;

        return validationResult;
    }

    //region Authentication related methods

    public static LOGIN_RESPONSE_TYPE Authenticate(Context context) {
        // Runs synchronously on the caller's thread with the stored credentials; a null reply maps
        // to SERVER_ERROR and a false success flag to AUTHENTICATION_FAIL.
        LoginResponse loginResponse = ApiConnector.get().getLoginResponse(AppSettings.getEmail(context), AppSettings.getPassword(context));

        if(loginResponse == null) {
            return LOGIN_RESPONSE_TYPE.SERVER_ERROR;
        } else if(loginResponse.success) {
            // Kept in AppSettings fields rather than stored through a context; the key is needed
            // for the settings request just below.
            AppSettings.UserId = loginResponse.userId;
            AppSettings.API_KEY = loginResponse.api_key;

            SettingsData settingsData = ApiConnector.get().getSettings(AppSettings.API_KEY);

            // If the settings reply is null, the result is still success, but the nickname and
            // local settings keep their previous values.
            if(settingsData != null) {
                AppSettings.setNickname(loginResponse.name, context);
                AppSettings.setUseVoiceActivation(settingsData.useVoiceActivation, context);
                AppSettings.setUseVolumeActivation(settingsData.useVolumeActivation, context);
                AppSettings.setUseActivationButton(settingsData.useActivationButton, context);
                AppSettings.setUsePhoneSpeakerOnCalls(settingsData.usePhoneSpeakerOnCalls, context);
                AppSettings.setUseNoSpeechDetectedSound(settingsData.useNoSpeechSound, context);
                AppSettings.setUseWebResults(settingsData.useWebResults, context);
                AppSettings.setActivateResponseManually(settingsData.activateResponseManually, context);
            }

            return LOGIN_RESPONSE_TYPE.AUTHENTICATION_SUCCESS;
        } else {
            return LOGIN_RESPONSE_TYPE.AUTHENTICATION_FAIL;
        }
    }

    public enum LOGIN_RESPONSE_TYPE {
        AUTHENTICATION_FAIL,
        AUTHENTICATION_SUCCESS,
        SERVER_ERROR
    }

    //endregion
}
