/*
 * Runs a short dialog that resolves a spoken contact name to a phone number and dials it. process
 * looks up contacts by the name left after the trigger phrase, and actionStep records whether the
 * user has already been shown a list of several matches. Follow-up questions go out through
 * messageToUser while canExecute stays false. Once one contact is chosen, either readyToCall or
 * noPhoneNumberFound is set, executionMessage announces the outcome and execute dials. init must
 * reset the step and flags before each new request.
 */
package com.zennoria.assistant.processing.actions.calling;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.phone.Phone;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StartCallAction extends Action {

    public static final String Q_WHO_TO_CALL = "Who do you wanna call?";
    public static final String Q_NAME_AGAIN = "The contact has not been found, what was the name again?";
    public static final String Q_WHICH_ONE = "Which one do you mean?";

    public static final String R_CALLING = "Calling %s";
    public static final String R_NO_PHONE_NUMBER_FOUND = "No phone numbers have been found for this contact.";


    /**
     * Values of actionStep: the first means no candidate list has been shown yet, the second that
     * the next answer should pick one of the listed contacts.
     */
    public static final String ACTION_STEP_TO_WHO = "step_to_who";
    public static final String ACTION_STEP_TO_WHICH_ONE = "step_to_who_again";

    private String actionStep;
    private String contactName;
    private String contactPhoneNumber;
    private boolean noPhoneNumberFound;
    private boolean readyToCall;

    /**
     * Strips the trigger phrase through the base class; for any language other than en-US it also
     * passes the rest through that language dictionary's getNormalizedName.
     */
    public String getContactNameFromQuery(String query) {
        if (!AppSettings.AssistantLanguage.equals("en-US"))
            return dictionaries.get(AppSettings.AssistantLanguage).getNormalizedName(getQueryWithoutTriggerPhrase(query));
        else
            return getQueryWithoutTriggerPhrase(query);
    }

    /**
     * ACTION_CALL dials at once and needs the CALL_PHONE permission, so the permission is checked
     * first and only a toast is shown without it. A number 0712 becomes the URI "tel:0712".
     */
    public void callPhoneNumber(String phoneNumber, Context context) {
        String uriString = String.format("tel:%s", phoneNumber);

        // verify that the permission for making a call has been granted
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            // start the intent directly
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uriString));
            // Required when startActivity is called from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } else {
            // let the user know about the permission lack of grant,
            // not entirely elegant though
            Toast.makeText(context, "You did not grant the permission to make phone calls.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO", new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        // contactName is not cleared here because process overwrites it on every call.
        actionStep = ACTION_STEP_TO_WHO;
        contactPhoneNumber = null;
        readyToCall = false;
        noPhoneNumberFound = false;
    }

    @Override
    public void process(String query, Context context) {
        contactName = getContactNameFromQuery(query);

        if (contactName != null && !contactName.equals("")) {

            // Keys are contact ids passed to getPhoneNumbersByContactId, and values are the
            // display names shown and compared below.
            HashMap<String, String> contactIds = Phone.getContactIdsByName(contactName, context);

            // Several matches on the first step ask the user to choose, listing each display name
            // on its own line in HashMap order. Q_WHICH_ONE has no placeholder, so the contactName
            // passed to String.format is not inserted.
            if (contactIds.size() > 1 && actionStep.equals(ACTION_STEP_TO_WHO)) {
                actionStep = ACTION_STEP_TO_WHICH_ONE;

                String message = String.format(getExpression(Q_WHICH_ONE), contactName);

                for (Map.Entry<String, String> entry: contactIds.entrySet()) {
                    message = String.format("%s \n %s",  message, entry.getValue());
                }

                messageToUser(message);

            } else if (contactIds.size() > 1) {
                // On the answer step, each candidate and the reply are normalized, stripped of
                // every character outside ASCII letters and digits, and compared ignoring case.
                // For example "Ana-Maria" and "ana maria" both become "anamaria" and match. The
                // first match wins.
                for (Map.Entry<String, String> entry: contactIds.entrySet()) {
                    String contactNameNoSpecial = StringUtil.normalize(entry.getValue()).replaceAll("[^a-zA-Z0-9]", "");
                    String contactNameInputNoSpecial = StringUtil.normalize(contactName).replaceAll("[^a-zA-Z0-9]", "");

                    if (contactNameNoSpecial.equalsIgnoreCase(contactNameInputNoSpecial)) {
                        contactName = entry.getValue();
                        ArrayList<String> numbers = Phone.getPhoneNumbersByContactId(entry.getKey(), context);

                        if (numbers.size() > 0) {
                            contactPhoneNumber = numbers.get(0);
                            readyToCall = true;
                        } else {
                            noPhoneNumberFound = true;
                        }

                        break;
                    }
                }

                // No candidate matched the answer, so the dialog returns to the first step and
                // asks for the name again.
                if (contactPhoneNumber == null) {
                    actionStep = ACTION_STEP_TO_WHO;

                    messageToUser(getExpression(Q_NAME_AGAIN));
                }
            } else if (contactIds.size() == 1) {
                // A single match is taken without asking, and its stored display name replaces the
                // spoken one in the calling message.
                Map.Entry<String, String> firstEntry = contactIds.entrySet().iterator().next();
                contactName = firstEntry.getValue();
                ArrayList<String> numbers = Phone.getPhoneNumbersByContactId(firstEntry.getKey(), context);

                if (numbers.size() > 0) {
                    contactPhoneNumber = numbers.get(0);
                    readyToCall = true;
                } else {
                    noPhoneNumberFound = true;
                }

            } else {
                // No contact matched; actionStep is left unchanged, so an active list step stays
                // active for the next answer.
                messageToUser(getExpression(Q_NAME_AGAIN));
            }

        } else {
            // An empty name restarts the dialog at the first step.
            actionStep = ACTION_STEP_TO_WHO;
            messageToUser(getExpression(Q_WHO_TO_CALL));
        }
    }

    @Override
    public boolean canExecute() {
        // Either outcome ends the dialog with a final message; while both are false, process has
        // only asked a question.
        return readyToCall || noPhoneNumberFound;
    }

    @Override
    public String executionMessage() {
        // After a match, contactName holds the contact's display name rather than the user's
        // words.
        if (noPhoneNumberFound)
            return getExpression(R_NO_PHONE_NUMBER_FOUND);
        else
            return String.format(getExpression(R_CALLING), contactName);
    }

    /**
     * Only the first number of the chosen contact is dialled.
     */
    @Override
    public void execute(Context context) {
        // Nothing is dialled when the contact has no number.
        if (readyToCall)
            callPhoneNumber(contactPhoneNumber, context);
    }

    @Override
    public String intentName() {
        return "START_CALL";
    }

    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(StartCallAction.Q_WHO_TO_CALL, "Wen willst du anrufen?");
            addTranslation(StartCallAction.Q_WHICH_ONE, "Wen meinst du?");
            addTranslation(StartCallAction.Q_NAME_AGAIN, "Der Kontakt wurde nicht gefunden, wie war der Name nochmal?");
            addTranslation(StartCallAction.R_NO_PHONE_NUMBER_FOUND, "Für diesen Kontakt wurden keine Telefonnummern gefunden.");
            addTranslation(StartCallAction.R_CALLING, "Rufe %s an");
        }
    }

    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(StartCallAction.Q_WHO_TO_CALL, "Kit akarsz felhívni?");
            addTranslation(StartCallAction.Q_WHICH_ONE, "Amely az alábbiak közül?");
            addTranslation(StartCallAction.Q_NAME_AGAIN, "A partner nem található, mi a neve?");
            addTranslation(StartCallAction.R_NO_PHONE_NUMBER_FOUND, "Nem található telefonszám ehhez a névjegyhez.");
            addTranslation(StartCallAction.R_CALLING, "Hívom %s");
        }
    }

    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(StartCallAction.Q_WHO_TO_CALL, "Pe cine vrei să apelezi?");
            addTranslation(StartCallAction.Q_WHICH_ONE, "Care dintre următorii?");
            addTranslation(StartCallAction.Q_NAME_AGAIN, "Contactul nu a fost găsit, care este numele?");
            addTranslation(StartCallAction.R_NO_PHONE_NUMBER_FOUND, "Nu s-a găsit număr de telefon pentru acest contact.");
            addTranslation(StartCallAction.R_CALLING, "Se apelează %s");
        }
    }
}
