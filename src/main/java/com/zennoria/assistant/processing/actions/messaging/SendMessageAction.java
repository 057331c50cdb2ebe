/*
 * Runs a multi-turn dialogue for sending a text. actionStep records which question was last asked,
 * and each process call treats the reply as its answer, moves the step on and queues the next
 * prompt with messageToUser. The usual path is naming a recipient, dictating the text, then
 * confirming. canExecute turns true once the user confirms or the chosen contact has no phone
 * number, and executionMessage reports either the sent confirmation or the missing number. init
 * must run first, since it sets the starting step and clears both flags.
 */
package com.zennoria.assistant.processing.actions.messaging;

import android.content.Context;

import com.zennoria.assistant.apps.im.MessagingApp;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.phone.Phone;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SendMessageAction extends Action{
    public final static String Q_WHO_TO_MESSAGE="Who do you wanna message?";
    public final static String Q_WHICH_ONE="Which one did you mean?";
    public final static String Q_WHAT_MESSAGE="What is the message for %s ?";
    public final static String Q_NAME_AGAIN="The contact has not been found, what was the name again?";
    public final static String Q_CHANGE_MESSAGE="The message for %s is: \n %s. \n Would you like to change it?";
    public final static String Q_MESSAGE_AGAIN="What is the message again ?";


    public final static String R_MESSAGE_SENT="Message has been sent to %s";
    public final static String R_NO_PHONE_NUMBER_FOUND="No phone numbers have been found for this contact.";

    public final static String ACTION_STEP_TO_WHO="step_to_who";
    public final static String ACTION_STEP_COMPOSE_MESSAGE="step_compose_message";
    public final static String ACTION_STEP_CHANGE_OR_SEND="step_change_or_send";
    public final static String ACTION_STEP_CHANGE_MESSAGE="step_change_message";

    /**
     * Reply keywords passed to getMatchingExpression; the nested language classes give each one a
     * translation.
     */
    public final static String YES="yes";
    public final static String NO="no";
    public final static String SEND="send";
    public final static String CHANGE="change";
    public final static String CHANGE_IT="change it";

    private String contactName;
    private String textMessage;
    private String contactPhoneNumber;

    /**
     * Set once the user confirms the text; together with noPhoneNumberFound it drives canExecute.
     */
    private boolean readyToSend;
    private String actionStep;

    /**
     * Marks a dead end in the name step: execute then sends nothing, and executionMessage reports
     * the missing number.
     */
    private boolean noPhoneNumberFound;

    /**
     * Removes the trigger phrase and, outside en-US, normalizes the rest with the dictionary for
     * AssistantLanguage, which must be one added in initDictionaries.
     */
    public String getContactNameFromQuery(String query){
        String contact;

        if(!AppSettings.AssistantLanguage.equals("en-US")){
            contact=dictionaries.get(AppSettings.AssistantLanguage).getNormalizedName(getQueryWithoutTriggerPhrase(query));
        }
        else {
            contact=getQueryWithoutTriggerPhrase(query);
        }

        return contact;
    }


    /**
     * Looks up the messaging app by package name on every call and hands it the number and text.
     */
    public void sendMessage(String phoneNumber,String message, Context context){
        MessagingApp messagingApp=MessagingApp.getAppInstanceByPackageName("com.google.android.apps.messaging",context);
        messagingApp.sendMessage(phoneNumber,message);
    }
    /**
     * Maps a confirmation reply onto one of the five keywords through getMatchingExpression;
     * process treats any other result like a request to change.
     */
    public String getResponseKeyword(String query){
        return getMatchingExpression(query,new String[]{YES,NO,CHANGE_IT,CHANGE,SEND});
    }

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO",new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());
    }

    @Override
    public void init() {
        // Each new run restarts at the name question. textMessage is not reset here; it is
        // overwritten in the compose step.
        actionStep=ACTION_STEP_TO_WHO;

        contactName="";
        contactPhoneNumber="";

        readyToSend=false;
        noPhoneNumberFound=false;
    }

    @Override
    public void process(String text, Context context) {
        switch (actionStep){
            case ACTION_STEP_TO_WHO:
                contactName=getContactNameFromQuery(text);
                // With no usable name, the step stays the same and the user is asked who the
                // message is for, so the next reply is parsed as a name again.
                if(contactName==null || contactName.equals("")){
                    actionStep=ACTION_STEP_TO_WHO;
                    messageToUser(getExpression(Q_WHO_TO_MESSAGE));
                }
                else {
                    //attempt to find the contact in the phone
                    HashMap<String,String> contactIds= Phone.getContactIdsByName(contactName,context);
                    // Several matches keep the name step and list every matched name on its own
                    // line after the question. The order follows HashMap iteration, and the next
                    // reply is searched as a new name.
                    if(contactIds.size()>1){
                        actionStep=ACTION_STEP_TO_WHO;
                        String question=String.format(getExpression(Q_WHICH_ONE),contactName);

                        for(Map.Entry<String,String> entry:contactIds.entrySet()){
                            question=String.format("%s \n %s",question,entry.getValue());
                        }

                        messageToUser(question);
                    }
                    else if(contactIds.size()==1){
                        //get the right contact
                        Map.Entry<String,String> firstEntry = contactIds.entrySet().iterator().next();
                        // Replaces the spoken name with the stored display name, which later
                        // prompts and the sent confirmation use.
                        contactName=firstEntry.getValue();

                        ArrayList<String> phoneNumbers=Phone.getPhoneNumbersByContactId(firstEntry.getKey(),context);
                        if(phoneNumbers.size()>0){

                            contactPhoneNumber=phoneNumbers.get(0);
                            actionStep=ACTION_STEP_COMPOSE_MESSAGE;
                            messageToUser(String.format(getExpression(Q_WHAT_MESSAGE),contactName));
                        }
                        else {
                            // The step stays unchanged and no question is asked, so canExecute
                            // becomes true and the run ends with the no-number response.
                            noPhoneNumberFound=true;
                        }
                    }
                    else {
                        messageToUser(getExpression(Q_NAME_AGAIN));
                    }
                }
                break;
            case ACTION_STEP_COMPOSE_MESSAGE:
                // The reply is taken verbatim as the text, then read back with the recipient for
                // confirmation.
                textMessage=text;
                actionStep=ACTION_STEP_CHANGE_OR_SEND;
                messageToUser(String.format(getExpression(Q_CHANGE_MESSAGE),contactName,textMessage));

                break;
            case ACTION_STEP_CHANGE_OR_SEND:
                // The prompt asks whether to change the message, so "no" or "send" sends it as is.
                // "yes", "change" and any unrecognized reply ask for the text again and return to
                // the compose step.
                switch (getResponseKeyword(text)){
                    case SEND:
                    case NO:
                        // The step is left as it is; canExecute now returns true.
                        readyToSend=true; //prepare to send the actual message
                        break;
                    case CHANGE_IT:
                    case CHANGE:
                    case YES:
                    default:
                        //ask for a new message
                        messageToUser(getExpression(Q_MESSAGE_AGAIN));
                        actionStep=ACTION_STEP_COMPOSE_MESSAGE;
                }
                break;
            case ACTION_STEP_CHANGE_MESSAGE:
                textMessage=text;
                actionStep=ACTION_STEP_COMPOSE_MESSAGE;

                break;
        }

    }

    @Override
    public boolean canExecute() {
        // True in two cases: a confirmed text to send, or a contact without numbers, where execute
        // does nothing but the run still finishes.
        if(readyToSend || noPhoneNumberFound) {
            return true;
        }
        else {
            return false;
        }
    }
    @Override
    public void execute(Context context) {
        if(readyToSend){
            sendMessage(contactPhoneNumber,textMessage,context);
        }
    }

    @Override
    public String executionMessage() {
        // Checked first because the name step can end with no number; otherwise the name shown is
        // the stored display name.
        if(noPhoneNumberFound) {
            return getExpression(R_NO_PHONE_NUMBER_FOUND);
        }
        else {
            return String.format(getExpression(R_MESSAGE_SENT),contactName);
        }
    }


    @Override
    public String intentName() {
        return "SEND_MESSAGE";
    }


    /**
     * Supplies Romanian prompts, responses and reply keywords. The %s markers must stay in the
     * same order, because format fills them with the contact name first, then the text.
     */
    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(Q_WHO_TO_MESSAGE,"Cui vrei să trimiți mesajul?");
            addTranslation(Q_WHICH_ONE,"Care dintre următorii?");
            addTranslation(Q_WHAT_MESSAGE,"Care este mesajul pentru %s ?");
            addTranslation(Q_NAME_AGAIN,"Contactul nu a fost găsit, care este numele?");
            addTranslation(Q_CHANGE_MESSAGE,"Mesajul pentru %s este: \n %s. \n Ai vrea să îl schimbi ?");
            addTranslation(Q_MESSAGE_AGAIN,"Care este noul mesaj ?");


            addTranslation(R_MESSAGE_SENT,"Mesajul a fost trimis la %s");
            addTranslation(R_NO_PHONE_NUMBER_FOUND,"Nu s-a găsit număr de telefon pentru acest contact.");
            addTranslation(YES,"da");
            addTranslation(NO,"nu");
            addTranslation(SEND,"trimite");
            addTranslation(CHANGE,"schimbă");
            addTranslation(CHANGE_IT,"schimbă-l");
        }
    }

    /**
     * Hungarian wording; CHANGE and CHANGE_IT are each given two phrasings.
     */
    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(Q_WHO_TO_MESSAGE,"Kinek szeretné elküldeni az üzenetet?");
            addTranslation(Q_WHICH_ONE,"Amely az alábbiak közül?");
            addTranslation(Q_WHAT_MESSAGE,"Mi az üzenet  %s számára ?");
            addTranslation(Q_NAME_AGAIN,"A partner nem található, mi a neve?");
            addTranslation(Q_CHANGE_MESSAGE,"Az üzenet %s számára : \n %s. \n Szeretne változtatni rajta?");
            addTranslation(Q_MESSAGE_AGAIN,"Mi az új üzenet?");

            addTranslation(R_MESSAGE_SENT,"Elküldtem az üzenetet %s számára.");
            addTranslation(R_NO_PHONE_NUMBER_FOUND,"Nem található telefonszám ehhez a névjegyhez.");


            addTranslation(YES,"igen");
            addTranslation(NO,"nem");
            addTranslation(SEND,"küld");
            addTranslation(CHANGE,"változtatni");
            addTranslation(CHANGE,"valtozd");
            addTranslation(CHANGE_IT,"változd meg");
            addTranslation(CHANGE_IT,"változtasd meg");

        }
    }

    /**
     * German wording; CHANGE is given several phrasings, and the %s markers keep the order of the
     * English keys.
     */
    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(Q_WHO_TO_MESSAGE,"Wen willst du benachrichtigen?");
            addTranslation(Q_WHICH_ONE,"Wen meinst du?");
            addTranslation(Q_WHAT_MESSAGE,"Was ist die Botschaft für  %s ?");
            addTranslation(Q_NAME_AGAIN,"Der Kontakt wurde nicht gefunden, wie war der Name nochmal ?");
            addTranslation(Q_CHANGE_MESSAGE,"Die Nachricht für %s lautet : \n %s. \n Möchten Sie es ändern??");
            addTranslation(Q_MESSAGE_AGAIN,"Was ist die Nachricht nochmal?");

            addTranslation(R_MESSAGE_SENT,"Nachricht wurde gesendet an %s.");
            addTranslation(R_NO_PHONE_NUMBER_FOUND,"Für diesen Kontakt wurden keine Telefonnummern gefunden.");


            addTranslation(YES,"ja");
            addTranslation(NO,"nein");
            addTranslation(SEND,"senden");
            addTranslation(CHANGE,"Verändern");
            addTranslation(CHANGE,"Verändere");
            addTranslation(CHANGE,"Veränderung");
            addTranslation(CHANGE,"Verändere");
            addTranslation(CHANGE,"änderen");
            addTranslation(CHANGE_IT,"ändere es");
        }
    }
}
