/*
 * Shows the transparent assistant prompt. onCreate starts AssistantService when the mandatory
 * permissions are granted and it is not already running, hides the keyboard and the safety button,
 * and sets up the recognition animation. It then registers listeners on the shared message
 * processor, speech recognizer and text-to-speech objects and requests speech. Those listeners
 * swap between the animated recognition view and the input row as listening, processing, speaking
 * and execution progress, and they show the assistant's latest text. onDestroy removes the same
 * three listeners.
 */
package com.zennoria.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zennoria.R;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.assistant.processing.MessageProcessorListener;
import com.zennoria.assistant.speech.OSpeechManager;
import com.zennoria.assistant.speech.OSpeechRecognizer;
import com.zennoria.assistant.speech.OSpeechRecognizerListener;
import com.zennoria.assistant.speech.OSpeechResult;
import com.zennoria.assistant.speech.OTextToSpeech;
import com.zennoria.assistant.speech.OTextToSpeechListener;
import com.zennoria.assistant.ui.recognizerview.RecognitionView;
import com.zennoria.settings.AppSettings;
import com.zennoria.settings.SettingsActivity;
import com.zennoria.settings.tabs.ProfileFragment;
import com.zennoria.settings.tabs.profile.LanguagesFragment;
import com.zennoria.settings.tabs.profile.PermissionsFragment;

public class AssistantTriggerActivity extends AppCompatActivity {

    public static final String TAG = "AssistantTriggerActivity";

    private RecognitionView recognitionView;
    private LinearLayout keyboardLayout;
    private LinearLayout inputLayout;
    private TextView assistantMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in effect when the window is
        // created.
        setTheme(R.style.TransparentCompat);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trigger);

        // Without the mandatory permissions the prompt still opens but the service is not started;
        // isRunning keeps a second start from happening while an instance exists.
        if(PermissionsFragment.hasMandatoryPermissions(this) && !AssistantService.isRunning) {
            startAssistantService();
        }

        keyboardLayout = findViewById(R.id.keyboardLayout);
        // Typing input starts hidden, and onClickKeyboardButton toggles it.
        keyboardLayout.setVisibility(View.GONE);

        inputLayout = findViewById(R.id.inputLayout);

        assistantMessageTextView = findViewById(R.id.assistant_message);

        ImageButton safetyOverlayButton = findViewById(R.id.safetyOverlayButton);
        // INVISIBLE keeps the button's space in the layout while it is neither shown nor
        // clickable.
        safetyOverlayButton.setVisibility(View.INVISIBLE);
        safetyOverlayButton.setClickable(false);

        initRecognitionView();

        // Each of these three registrations is removed in onDestroy, so the shared objects stop
        // calling into this activity once it is gone.
        MessageProcessor.Instance().addListener(messageProcessorListener, MessageProcessor.ListenerPriorityLevel.HIGH);
        OSpeechRecognizer.addListener(speechRecognizerListener);
        OTextToSpeech.Instance().addListener(textToSpeechListener);

        // Listening is requested as soon as the prompt opens, so the user can speak without
        // tapping the microphone.
        OSpeechManager.requestSpeech();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        MessageProcessor.Instance().removeListener(messageProcessorListener);
        OSpeechRecognizer.removeListener(speechRecognizerListener);
        OTextToSpeech.Instance().removeListener(textToSpeechListener);

        super.onDestroy();
    }

    private void startAssistantService(){
        Intent intent = new Intent(this, AssistantService.class);
        intent.setAction(AssistantService.ACTION_START_SERVICE);

        // From Android 8 a service that will call startForeground has to be started this way;
        // AssistantService calls it in onStartCommand, and ContextCompat uses a plain start on
        // older releases.
        ContextCompat.startForegroundService(this, intent);
    }

    private void initRecognitionView(){
        recognitionView = findViewById(R.id.recognition_view);
        // The color array and the bar height array both have five entries.
        int[] colors = {
                ContextCompat.getColor(this, R.color.color1),
                ContextCompat.getColor(this, R.color.color1),
                ContextCompat.getColor(this, R.color.color1),
                ContextCompat.getColor(this, R.color.color1),
                ContextCompat.getColor(this, R.color.color1)
        };
        recognitionView.setColors(colors);
        recognitionView.setBarMaxHeightsInDp(new int[]{20, 24, 18, 23, 16});

        recognitionView.setCircleRadiusInDp(2);
        recognitionView.setSpacingInDp(4);
        recognitionView.setIdleStateAmplitudeInDp(2);
        recognitionView.setRotationRadiusInDp(10);
        // The animation is started while the view is hidden; the listeners below make it visible
        // when listening or processing begins.
        recognitionView.play();
        recognitionView.setVisibility(View.GONE);
    }

    //region onClick
    public void onClickOnEmptySurface(View view) {
        // The tap is ignored while text is being spoken, so leaving cannot cut off the answer;
        // moveTaskToBack(true) moves the whole task back even when this activity is not its root.
        if(!OTextToSpeech.isSpeaking()){
            moveTaskToBack(true);
        }
    }

    public void onClickTriggerSurface(View view) {
        if(!OTextToSpeech.isSpeaking()) {
            // The prompt's task moves back before AssistantMainActivity starts.
            moveTaskToBack(true);

            //Launch main activity
            Intent intent = new Intent(this, AssistantMainActivity.class);
            startActivity(intent);
        }
    }

    public void onClickMicrophoneButton(View view) {
        OSpeechManager.requestSpeech();
    }

    public void onClickSoundVisualizer(View view) {
        OSpeechManager.stopTextToSpeech();
    }

    public void onClickKeyboardButton(View view) {
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and becomes VISIBLE.
        if( keyboardLayout.getVisibility() == View.VISIBLE ){
            keyboardLayout.setVisibility(View.GONE);
        }
        else{
            keyboardLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onClickCameraButton(View view) {
    }
    //endregion

    private final OSpeechRecognizerListener speechRecognizerListener = new OSpeechRecognizerListener() {
        @Override
        public void onSpeechStart() {
            // View changes are posted with runOnUiThread so they run on the UI thread whichever
            // thread the recognizer calls from.
            runOnUiThread(() -> {
                recognitionView.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.INVISIBLE);
            });
        }

        @Override
        public void onSpeechStarted() {
            runOnUiThread(() -> {
                inputLayout.setVisibility(View.INVISIBLE);
                recognitionView.startSpeaking();
            });
        }

        @Override
        public void onSpeechStop() {

        }

        @Override
        public void onSpeechResult(OSpeechResult result) {
            runOnUiThread(() -> {
                // Only an error result resets the view here; a successful result leaves the
                // animation up until the message-processor callbacks take over.
                if(result.isError()){
                    recognitionView.setVisibility(View.GONE);
                    inputLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            recognitionView.onRmsChanged(rmsdB);
        }

        @Override
        public void onSpeechEnded() {

        }
    };

    MessageProcessorListener messageProcessorListener = new MessageProcessorListener() {
        @Override
        public void onSpeechRequest() {

        }

        @Override
        public void onActionStarted() {

        }

        @Override
        public void onActionEnded() {
            // When an action ends, the animation is hidden and the input row is shown again.
            runOnUiThread(() -> {
                recognitionView.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onMessageFromUser(String message) {
        }

        @Override
        public void onMessageFromAssistant(String message, String link) {
            runOnUiThread(() -> {
                // A null message leaves the previous text in place.
                if(message != null){
                    assistantMessageTextView.setText(message);
                }
            });
        }

        @Override
        public void onProcessingStarted() {
            // Processing reuses the same view with its processing animation; onProcessingEnded
            // stops that animation but leaves the view visible.
            runOnUiThread(() -> {
                recognitionView.setVisibility(View.VISIBLE);
                recognitionView.startProcessing();
                inputLayout.setVisibility(View.INVISIBLE);
            });
        }

        @Override
        public void onProcessingEnded() {
            runOnUiThread(() -> {
                recognitionView.endProcessing();
            });
        }

        @Override
        public void onExecutionStarted() {

        }

        @Override
        public void onExecutionEnded() {
            runOnUiThread(() -> {
                // The input row comes back after execution only when responses are activated
                // manually; otherwise the view stays as the other callbacks left it.
                if(AppSettings.ActivateResponseManually) {
                    recognitionView.setVisibility(View.GONE);
                    inputLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    OTextToSpeechListener textToSpeechListener = new OTextToSpeechListener() {
        @Override
        public void onSpeechStarted() {
            // Speech output uses the same startSpeaking animation as the recognizer's
            // onSpeechStarted.
            runOnUiThread(() -> {
                inputLayout.setVisibility(View.INVISIBLE);
                recognitionView.startSpeaking();
            });
        }

        @Override
        public void onSpeechEnded() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {
            recognitionView.onRmsChanged(rmsdB);
        }

        @Override
        public void onError(int errorCode) {
            // Only missing language data or an unsupported language leads anywhere: the settings
            // open on the profile's languages page with LANGUAGE_DATA_MISSING set, and other error
            // codes are ignored.
            if(errorCode == TextToSpeech.LANG_MISSING_DATA || errorCode == TextToSpeech.LANG_NOT_SUPPORTED){
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);

                intent.putExtra(SettingsActivity.SETTINGS_PAGE_ID, SettingsActivity.PAGE_PROFILE);
                intent.putExtra(ProfileFragment.PROFILE_PAGE_ID, ProfileFragment.PAGE_LANGUAGES);
                intent.putExtra(LanguagesFragment.LANGUAGE_DATA_MISSING, true);

                startActivity(intent);
            }
        }
    };
}
