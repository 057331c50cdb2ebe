package com.zennoria.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.zennoria.R;

public class RegisterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication_register, container, false);
        return view;
    }

    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameEditText = view.findViewById(R.id.name);
        emailEditText = view.findViewById(R.id.email);
        passwordEditText = view.findViewById(R.id.password);
        confirmPasswordEditText = view.findViewById(R.id.confirmPassword);

        AppCompatButton registerButton = view.findViewById(R.id.register);
        registerButton.setOnClickListener(registerOnClickListener);
    }

    private final View.OnClickListener registerOnClickListener = view -> {
        if(!validateRegistrationData())
            return;
    };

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
