/*
 * Edits basic profile settings: a nickname field, a logout button and seven switches, each
 * mirroring one AppSettings value. onViewCreated loads every widget from AppSettings and registers
 * the fragment itself as the focus and checked-change listener. Those callbacks write back to
 * AppSettings: the nickname on any focus change of its field, and all seven switch values whenever
 * any one switch flips. Logout clears the stored email and password and starts
 * AssistantMainActivity with the restart extra set.
 */
package com.zennoria.settings.tabs.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zennoria.R;
import com.zennoria.assistant.AssistantMainActivity;
import com.zennoria.settings.AppSettings;

public class BasicInfoFragment extends Fragment implements View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener{
    private EditText nicknameEditText;
    private SwitchCompat activationButtonOverlaySwitchCompat;
    private SwitchCompat wakeWordDetectionSwitchCompat;
    private SwitchCompat volumeTriggerSwitchCompat;
    private SwitchCompat phoneSpeakerOnCallsSwitchCompat;
    private SwitchCompat noSpeechDetectedSoundSwitchCompat;
    private SwitchCompat useWebResultsSwitchCompat;
    /**
     * Bound to the disableFollowupResponse view but read and written through the
     * ActivateResponseManually setting, so checked means that setting is true.
     */
    private SwitchCompat disableFollowupResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_basic_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nicknameEditText = view.findViewById(R.id.nickname_et);
        nicknameEditText.setText(AppSettings.getNickname(requireContext()));
        // The text is saved only from onFocusChange, not on each keystroke.
        nicknameEditText.setOnFocusChangeListener(this);

        // Empty strings overwrite the stored credentials before the restart intent is sent.
        view.findViewById(R.id.logout).setOnClickListener((btn) -> {
            AppSettings.setEmail("", requireContext());
            AppSettings.setPassword("", requireContext());
            Intent intent = new Intent(requireContext(), AssistantMainActivity.class);
            intent.putExtra(AssistantMainActivity.EXTRA_RESTART_APP, true);
            startActivity(intent);
        });

        activationButtonOverlaySwitchCompat = view.findViewById(R.id.activationButtonOverlay);
        // Each switch gets its stored value before its listener is attached, so loading does not
        // trigger onCheckedChanged or its writes back to AppSettings.
        activationButtonOverlaySwitchCompat.setChecked(
                AppSettings.getUseActivationButton(requireContext()));
        activationButtonOverlaySwitchCompat.setOnCheckedChangeListener(this);

        wakeWordDetectionSwitchCompat = view.findViewById(R.id.wakeWordDetection);
        wakeWordDetectionSwitchCompat.setChecked(
                AppSettings.getUseVoiceActivation(requireContext()));
        wakeWordDetectionSwitchCompat.setOnCheckedChangeListener(this);

        volumeTriggerSwitchCompat = view.findViewById(R.id.volumeTrigger);
        volumeTriggerSwitchCompat.setChecked(
                AppSettings.getUseVolumeActivation(requireContext()));
        volumeTriggerSwitchCompat.setOnCheckedChangeListener(this);

        phoneSpeakerOnCallsSwitchCompat = view.findViewById(R.id.phoneSpeakerOnCalls);
        phoneSpeakerOnCallsSwitchCompat.setChecked(
                AppSettings.getUsePhoneSpeakerOnCalls(requireContext()));
        phoneSpeakerOnCallsSwitchCompat.setOnCheckedChangeListener(this);

        noSpeechDetectedSoundSwitchCompat = view.findViewById(R.id.noSpeechDetectedSound);
        noSpeechDetectedSoundSwitchCompat.setChecked(
                AppSettings.getUseNoSpeechDetectedSound(requireContext()));
        noSpeechDetectedSoundSwitchCompat.setOnCheckedChangeListener(this);

        useWebResultsSwitchCompat = view.findViewById(R.id.useWebResults);
        useWebResultsSwitchCompat.setChecked(
                AppSettings.getUseWebResults(requireContext()));
        useWebResultsSwitchCompat.setOnCheckedChangeListener(this);

        disableFollowupResponse = view.findViewById(R.id.disableFollowupResponse);
        disableFollowupResponse.setChecked(
                AppSettings.getActivateResponseManually(requireContext()));
        disableFollowupResponse.setOnCheckedChangeListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        AppSettings.setNickname(nicknameEditText.getText().toString(),
                requireContext());
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        AppSettings.setUseActivationButton(
                activationButtonOverlaySwitchCompat.isChecked(),
                requireContext());
        AppSettings.setUseVoiceActivation(
                wakeWordDetectionSwitchCompat.isChecked(),
                requireContext());
        AppSettings.setUseVolumeActivation(
                volumeTriggerSwitchCompat.isChecked(),
                requireContext());
        AppSettings.setUsePhoneSpeakerOnCalls(
                phoneSpeakerOnCallsSwitchCompat.isChecked(),
                requireContext());
        AppSettings.setUseNoSpeechDetectedSound(
                noSpeechDetectedSoundSwitchCompat.isChecked(),
                requireContext());
        AppSettings.setUseWebResults(
                useWebResultsSwitchCompat.isChecked(),
                requireContext());
        AppSettings.setActivateResponseManually(
                disableFollowupResponse.isChecked(),
                requireContext());
    }
}
