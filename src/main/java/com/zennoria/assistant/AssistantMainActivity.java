/*
 * Main assistant screen: it shows the chat history, action hints, a web result view and an
 * animated recognition view, and picks between install, sign-in and assistant layouts after a
 * background login and permission check. Listeners for MessageProcessor, OSpeechRecognizer and
 * OTextToSpeech are added in onCreate and removed in onDestroy, and most of their callbacks post
 * view changes through runOnUiThread. Typed text goes out through MessageProcessor.addMessage and
 * the microphone through OSpeechManager.requestSpeech. Extras passed to onNewIntent can exit the
 * app, restart the screen or load a web page.
 */
package com.zennoria.assistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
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
import com.zennoria.assistant.ui.action.ActionHintAdapter;
import com.zennoria.assistant.ui.message.Message;
import com.zennoria.assistant.ui.message.MessageAdapter;
import com.zennoria.assistant.ui.recognizerview.RecognitionView;
import com.zennoria.auth.AuthenticationFragment;
import com.zennoria.auth.LoginFragment;
import com.zennoria.settings.AppSettings;
import com.zennoria.settings.SettingsActivity;
import com.zennoria.settings.tabs.ProfileFragment;
import com.zennoria.settings.tabs.profile.LanguagesFragment;
import com.zennoria.settings.tabs.profile.PermissionsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssistantMainActivity extends AppCompatActivity
{
    //// CONSTANTS ////
    public static final String EXTRA_EXIT_APP = "extra_exit_app";
    public static final String EXTRA_RESTART_APP = "extra_restart_app";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * String extra with a page address; onNewIntent loads it only when its scheme is http or
     * https.
     */
    public static final String EXTRA_URL = "EXTRA_URL";

    /**
     * Bundle key under which onSaveInstanceState stores the chat messages and onCreate reads them
     * back.
     */
    private static final String STATE_MESSAGES_LIST = "State messages list";

    public static final String TAG = "AssistantMainActivity";


    //// MEMBERS ////
    public static boolean IsInForeground = false;

    private ListView messagesView;
    private MessageAdapter messageAdapter;

    private ListView actionsHintsView;
    private ActionHintAdapter actionHintAdapter;
    private ImageButton actionsToggleButton;

    private EditText editText;
    private LinearLayout keyboardLayout;
    private LinearLayout inputLayout;
    private RecognitionView recognitionView;

    /**
     * Shown in place of the chat list and hints whenever a URL result is loaded.
     */
    private WebView webView;


    //// EVENT METHODS ////
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate and setContentView so that every view inflated
        // afterwards uses it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        // Restore the message history after a configuration change
        List<Message> messages = new ArrayList<Message>();
        // Without saved state the history starts empty; after a configuration change the list
        // stored under STATE_MESSAGES_LIST replaces it.
        if(savedInstanceState != null)
        {
            messages = savedInstanceState.getParcelableArrayList(STATE_MESSAGES_LIST);
        }

        messageAdapter = new MessageAdapter(this, messages);
        actionHintAdapter = new ActionHintAdapter(this);

        setContentView(R.layout.activity_assistant);
        // Starts the login and permission check on a worker thread; its layout switching is posted
        // back to the UI thread, so it runs only after onCreate has returned and the views below
        // are set up.
        executeInitAsync();
        // Both fragment transactions are committed asynchronously, and they fill the setup and
        // authentication containers whichever layout executeInitAsync finally shows.
        getSupportFragmentManager().beginTransaction().replace(R.id.setup_fragment_container, new PermissionsFragment()).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.authentication_fragment_container, new AuthenticationFragment()).commit();
        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //// INITIALIZE VIEWS ////
        keyboardLayout = findViewById(R.id.keyboardLayout);
        // The typing panel starts hidden; onClickKeyboardButton toggles it.
        keyboardLayout.setVisibility(View.GONE);
        inputLayout = findViewById(R.id.inputLayout);

        editText = findViewById(R.id.editText);

        messagesView = findViewById(R.id.messages_view);
        messagesView.setAdapter(messageAdapter);
        // An empty history hides the list; onMessageFromAssistant shows it again when the first
        // reply arrives.
        if(messageAdapter.getCount() == 0)
        {
            messagesView.setVisibility(View.GONE);
        }

        actionsHintsView = findViewById(R.id.actions_hints_view);
        actionsHintsView.setAdapter(actionHintAdapter);
        actionsToggleButton = findViewById(R.id.action_hints_toggle_button);
        // The hint list and the arrow icon follow the stored setting, which
        // onClickToggleActionsView flips and saves.
        if(AppSettings.ShowActionHints)
        {
            actionsHintsView.setVisibility(View.VISIBLE);
            actionsToggleButton.setImageResource(R.drawable.ic_toggle_actions_arrow_up);
        }
        else
        {
            actionsHintsView.setVisibility(View.GONE);
            actionsToggleButton.setImageResource(R.drawable.ic_toggle_actions_arrow_down);
        }

        webView = findViewById(R.id.webresult);
        webView.setVisibility(View.GONE);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        // Loaded result pages can run scripts and use database and DOM storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The recognition view is configured and then hidden; speech or processing events show it.
        initRecognitionView();

        //// INITIALIZE LISTENERS ////
        MessageProcessor.Instance().addListener(messageProcessorListener, MessageProcessor.ListenerPriorityLevel.HIGH);
        OSpeechRecognizer.addListener(speechRecognizerListener);
        OTextToSpeech.Instance().addListener(textToSpeechListener);
    }
    /**
     * Runs the login attempt and the permission check on a single worker thread, then chooses the
     * visible layout on the UI thread; exactly one of the three branches below applies, depending
     * on the two results.
     */
    private void executeInitAsync()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() ->
        {
            // Background work
            boolean authenticated = LoginFragment.Authenticate(getApplicationContext()) == LoginFragment.LOGIN_RESPONSE_TYPE.AUTHENTICATION_SUCCESS;
            boolean hasMandatoryPermissions = PermissionsFragment.hasMandatoryPermissions(getApplicationContext());

            // After execution
            runOnUiThread(() ->
            {
                // Missing permissions win over the login result: the install layout is shown even
                // if authentication succeeded.
                if(hasMandatoryPermissions == false)
                {
                    findViewById(R.id.assisant_layout).setVisibility(View.GONE);
                    findViewById(R.id.action_bar).setVisibility(View.GONE);
                    findViewById(R.id.authentication_layout).setVisibility(View.GONE);
                    findViewById(R.id.install_layout).setVisibility(View.VISIBLE);
                }

                if(authenticated == false && hasMandatoryPermissions)
                {
                    findViewById(R.id.assisant_layout).setVisibility(View.GONE);
                    findViewById(R.id.action_bar).setVisibility(View.GONE);
                    findViewById(R.id.authentication_layout).setVisibility(View.VISIBLE);
                }

                if(hasMandatoryPermissions && authenticated)
                {
                    findViewById(R.id.assisant_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.install_layout).setVisibility(View.GONE);
                    findViewById(R.id.authentication_layout).setVisibility(View.GONE);

                    // Permissions are checked again with the activity context, and the service is
                    // started only when AssistantService.isRunning is false, so an already running
                    // service is not started a second time.
                    if(PermissionsFragment.hasMandatoryPermissions(this) && !AssistantService.isRunning)
                    {
                        startAssistantService();
                    }

                    View actionbar = findViewById(R.id.action_bar);
                    // The action bar is null-checked here, unlike in the two branches above.
                    if(actionbar != null)
                    {
                        actionbar.setVisibility(View.VISIBLE);
                    }
                }
            });
        });
        // The thread ends once the task has run.
        executor.shutdown();
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The cast requires getMessages to return an ArrayList; any other List type would throw
        // ClassCastException when state is saved.
        savedInstanceState.putParcelableArrayList(STATE_MESSAGES_LIST, (ArrayList<Message>) messageAdapter.getMessages());
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Extras are tested in order (exit, restart, URL), and only the first one that matches
        // acts.
        if(intent.getBooleanExtra(EXTRA_EXIT_APP, false))
        {
            exitApp();
        }
        else if(intent.getBooleanExtra(EXTRA_RESTART_APP, false))
        {
            restartApp();
        }
        else if(intent.getStringExtra(EXTRA_URL) != null && isWebUrl(intent.getStringExtra(EXTRA_URL)))
        {
            webView.loadUrl(intent.getStringExtra(EXTRA_URL));

            actionsHintsView.setVisibility(View.GONE);
            messagesView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            
            // The recognition view stays visible over the web page so that assistant activity is
            // still shown.
            recognitionView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onPostResume() 
    {
        super.onPostResume();

        // The flag is set only once resuming has fully completed, and onPause clears it before
        // calling super.
        IsInForeground = true;
    }
    @Override
    protected void onPause() 
    {
        IsInForeground = false;

        super.onPause();
    }
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        // Removing the listeners stops the long-lived singletons from calling into this activity
        // or keeping a reference to it after it is destroyed.
        MessageProcessor.Instance().removeListener(messageProcessorListener);
        OSpeechRecognizer.removeListener(speechRecognizerListener);
        OTextToSpeech.Instance().removeListener(textToSpeechListener);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed()
    {
        // Back opens a dialog instead of closing the screen: Yes moves the task to the background
        // with the activity still alive, No runs exitApp, and dismissing the dialog does nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        moveTaskToBack(true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        exitApp();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.qKeepInBackground).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.actionbar_assistant, menu);

        super.onCreateOptionsMenu(menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow goes to the parent activity declared for this one in the manifest.
        if (item.getItemId() == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        else if(item.getItemId() == R.id.action_settings)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
    

    //// LISTENER ////
    private final OSpeechRecognizerListener speechRecognizerListener = new OSpeechRecognizerListener()
    {
        @Override
        public void onSpeechStart() 
        {
            // INVISIBLE keeps the input row's space in the layout, so the recognition view appears
            // without shifting other views.
            runOnUiThread(() -> 
            {
                recognitionView.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.INVISIBLE);
            });
        }
        @Override
        public void onSpeechStarted() 
        {
            runOnUiThread(() -> 
            {
                inputLayout.setVisibility(View.INVISIBLE);
                recognitionView.startSpeaking();
            });
        }
        @Override
        public void onRmsChanged(float rmsdB) 
        {
            // The level is passed on directly from the caller's thread, without posting, to drive
            // the bar animation.
            recognitionView.onRmsChanged(rmsdB);
        }
        @Override
        public void onSpeechEnded()
        {
        }
        @Override
        public void onSpeechStop() 
        {
        }
        @Override
        public void onSpeechResult(OSpeechResult speechResult) 
        {
            runOnUiThread(() -> 
            {
                // On an error the recognition view is hidden and the input row returns; on success
                // the recognized text is added as a user message (the flag is true, while replies
                // use false).
                if(speechResult.isError())
                {
                    recognitionView.setVisibility(View.GONE);
                    inputLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    runOnUiThread(() -> 
                    {
                        messageAdapter.add(new Message(speechResult.getText(), true));
                        // Scrolls to the newest entry: with five messages the selection is index
                        // 4.
                        messagesView.setSelection(messagesView.getCount() - 1);
                    });
                }
            });
        }
    };
    /**
     * Follows MessageProcessor's stages (processing, execution, action, reply) to decide whether
     * the recognition view, web page, chat list or input row is shown.
     */
    MessageProcessorListener messageProcessorListener = new MessageProcessorListener()
    {
        @Override
        public void onMessageFromUser(String message) 
        {
        }
        @Override
        public void onMessageFromAssistant(String message, String url)
        {
            runOnUiThread(() -> 
            {
                // Every reply makes the recognition view visible, even if an earlier stage hid it.
                if(recognitionView.getVisibility() != View.VISIBLE)
                {
                    recognitionView.setVisibility(View.VISIBLE);
                }

                // When web results are enabled and a URL arrives, the page replaces the hints and
                // the chat; otherwise a hidden chat list, whether from a first reply or an earlier
                // web page, comes back, with hints only if that setting is on.
                if(AppSettings.UseWebResults && url != null)
                {
                    webView.loadUrl(url);
                    actionsHintsView.setVisibility(View.GONE);
                    messagesView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
                else if(messagesView.getVisibility() == View.GONE)
                {
                    webView.setVisibility(View.GONE);
                    if(AppSettings.ShowActionHints)
                    {
                        actionsHintsView.setVisibility(View.VISIBLE);
                    }
                    messagesView.setVisibility(View.VISIBLE);
                }

                // A null or empty text adds no entry; a non-empty one is still added while a web
                // page covers the list.
                if(message != null && !message.equals(""))
                {
                    messageAdapter.add(new Message(message, false));
                    messagesView.setSelection(messagesView.getCount() - 1);
                }
            });
        }
        @Override
        public void onSpeechRequest()
        {
        }
        @Override
        public void onActionStarted()
        {
        }
        @Override
        public void onActionEnded()
        {
            runOnUiThread(() ->
            {
                // The end of an action always returns to the input row.
                recognitionView.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
            });
        }
        @Override
        public void onProcessingStarted()
        {
            runOnUiThread(() -> 
            {
                // The processing animation starts and the input row is hidden, keeping its space.
                recognitionView.setVisibility(View.VISIBLE);
                recognitionView.startProcessing();

                inputLayout.setVisibility(View.INVISIBLE);
            });
        }
        @Override
        public void onProcessingEnded()
        {
            runOnUiThread(() -> 
            {
                if(recognitionView.getVisibility() != View.VISIBLE)
                {
                    recognitionView.setVisibility(View.VISIBLE);
                }
                // endProcessing runs after the view is made visible, so the animation change
                // happens on a shown view.
                recognitionView.endProcessing();
            });
        }
        @Override
        public void onExecutionStarted()
        {
            runOnUiThread(() -> 
            {
                if(recognitionView.getVisibility() != View.VISIBLE)
                {
                    recognitionView.setVisibility(View.VISIBLE);
                }
            });
        }
        @Override
        public void onExecutionEnded()
        {
            runOnUiThread(() -> 
            {
                // The input row returns at the end of execution only with
                // ActivateResponseManually; otherwise the recognition view stays until an action
                // ends or speech fails.
                if(AppSettings.ActivateResponseManually)
                {
                    recognitionView.setVisibility(View.GONE);
                    inputLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    OTextToSpeechListener textToSpeechListener = new OTextToSpeechListener()
    {
        @Override
        public void onSpeechStarted()
        {
            // Speech output uses the same view state as speech input: input hidden and the
            // speaking animation running.
            runOnUiThread(() -> 
            {
                inputLayout.setVisibility(View.INVISIBLE);
                recognitionView.startSpeaking();
            });
        }
        @Override
        public void onRmsChanged(float rmsdB)
        {
            // Forwards the output level from the caller's thread, as the recognizer's onRmsChanged
            // does.
            recognitionView.onRmsChanged(rmsdB);
        }
        @Override
        public void onSpeechEnded()
        {
            
        }
        @Override
        public void onError(int errorCode)
        {
            // Missing or unsupported language data: open the language settings page
            if(errorCode == TextToSpeech.LANG_MISSING_DATA || errorCode == TextToSpeech.LANG_NOT_SUPPORTED)
            {
                // Opens settings at the profile's languages page with a flag saying language data
                // is missing; other error codes are ignored.
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra(SettingsActivity.SETTINGS_PAGE_ID, SettingsActivity.PAGE_PROFILE);
                intent.putExtra(ProfileFragment.PROFILE_PAGE_ID, ProfileFragment.PAGE_LANGUAGES);
                intent.putExtra(LanguagesFragment.LANGUAGE_DATA_MISSING, true);
                startActivity(intent);
            }
        }
    };


    //// METHODS ////
    private void initRecognitionView()
    {
        recognitionView = findViewById(R.id.recognition_view);

        // Five colors, one per bar, matching the five maximum heights set below.
        int[] colors = 
        {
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
        // The animation is started before the view is hidden, so it is already running whenever
        // the view is shown.
        recognitionView.play();

        recognitionView.setVisibility(View.GONE);
    }
    private static boolean isWebUrl(String url)
    {
        // Uri.parse does not validate the text; the scheme is compared ignoring case, so HTTPS
        // passes, while a string without a scheme gives null and fails both tests.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
    private void startAssistantService()
    {
        Intent serviceIntent = new Intent(this, AssistantService.class);
        serviceIntent.setAction(AssistantService.ACTION_START_SERVICE);
        // ContextCompat picks startForegroundService on newer platform levels and startService on
        // older ones; a service started this way must call startForeground itself.
        ContextCompat.startForegroundService(this, serviceIntent);
    }
    
    private void restartApp()
    {
        // getIntent returns the intent that launched the activity, not the one delivered to
        // onNewIntent, so the new instance does not carry the restart extra.
        finish();
        startActivity(getIntent());
    }
    private void exitApp()
    {
        // The service is stopped first, then the listeners are removed by calling onDestroy
        // directly, and System.exit(0) ends the whole process, including any worker threads.
        Intent serviceIntent = new Intent(AssistantMainActivity.this, AssistantService.class);
        stopService(serviceIntent);

        onDestroy();

        finish();
        System.exit(0);
    }

    //// UI EVENTS ////
    public void onClickSettings(View view) 
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
    public void onClickSafetyOverlayButton(View view)
    {
        // Turns the safety overlay on and saves the setting; nothing here turns it off.
        AppSettings.setUseSafetyOverlay(true, this);
    }
    public void onClickSoundVisualizer(View view)
    {
        // Tapping the visualizer stops any speech output that is playing.
        OSpeechManager.stopTextToSpeech();
    }
    public void onClickMicrophoneButton(View view)
    {
        OSpeechManager.requestSpeech();
    }
    public void onClickKeyboardButton(View view)
    {
        if(keyboardLayout.getVisibility() == View.VISIBLE)
        {
            keyboardLayout.setVisibility(View.GONE);
        }
        else
        {
            keyboardLayout.setVisibility(View.VISIBLE);
        }
    }
    public void onClickSendButton(View view)
    {
        // The typed text, even an empty string, goes to MessageProcessor as it is, and the field
        // is then cleared for the next entry.
        MessageProcessor.Instance().addMessage(editText.getText().toString());
        editText.setText("");
    }
    public void onClickCameraButton(View view)
    {

    }
    public void onClickToggleActionsView(View view)
    {
        // Any visibility other than GONE counts as shown; when the hints are reopened, the adapter
        // is rebuilt for the current AssistantLanguage, and either way the choice is saved for the
        // next onCreate.
        if(actionsHintsView.getVisibility() != View.GONE)
        {
            actionsHintsView.setVisibility(View.GONE);
            actionsToggleButton.setImageResource(R.drawable.ic_toggle_actions_arrow_down);
            AppSettings.setShowActionHints(false, this);
        }
        else
        {
            actionsHintsView.setVisibility(View.VISIBLE);
            actionsToggleButton.setImageResource(R.drawable.ic_toggle_actions_arrow_up);
            actionHintAdapter.init(AppSettings.AssistantLanguage);
            actionHintAdapter.notifyDataSetChanged();
            AppSettings.setShowActionHints(true, this);
        }
    }
}
