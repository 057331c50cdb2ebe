/*
 * Reads back a single text message. process strips the trigger phrase to get an optional contact
 * name and fetches up to 50 recent messages from the app named "Messages". It keeps either the
 * first one or the first whose sender name begins with the spoken name. execute does nothing; the
 * answer is built entirely by executionMessage, which therefore relies on process having filled
 * the message list.
 */
package com.zennoria.assistant.processing.actions.messaging;

import android.content.Context;

import com.zennoria.assistant.apps.im.MessagingApp;
import com.zennoria.assistant.languages.GermanLanguage;
import com.zennoria.assistant.languages.HungarianLanguage;
import com.zennoria.assistant.languages.RomanianLanguage;
import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ReadMessageAction extends Action{
    public final static String R_NO_MESSAGES_FOUND="No messages have been found";
    public final static String R_MESSAGE_FROM="Message from %s";

    private String contactName;
    private List<MessagingApp.Message> messages;


    /**
     * Outside en-US the remainder is passed through the dictionary for AssistantLanguage, so that
     * language must be one registered in initDictionaries.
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

    @Override
    protected void initDictionaries() {
        addLanguage("ro-RO",new LanguageRomanian());
        addLanguage("hu-HU", new LanguageHungarian());
        addLanguage("de-DE", new LanguageGerman());

    }

    @Override
    public void init() {
        contactName=null; //by default query contact is not specified
    }

    @Override
    public void process(String text, Context context) {
        contactName=getContactNameFromQuery(text);
        String normalizedName="";

        if(contactName!=null){
            normalizedName= StringUtil.normalize(contactName);
        }

        //get the last messages
        MessagingApp messagingApp= MessagingApp.getAppInstanceByName("Messages",context);

        List<MessagingApp.Message> messages=messagingApp.getLastMessages(50);

        this.messages=new ArrayList<>();

        // Without a name, only the first entry of the fetched list is kept, and an empty list
        // keeps nothing.
        if(contactName==null || contactName.equals("")){
            if(!messages.isEmpty()){
                this.messages.add(messages.get(0));
            }
        }
        else {
            for(MessagingApp.Message message:messages){
                // Prefix match on the normalized, lower-cased sender, so a spoken "ann" matches a
                // sender normalized to "anna". The break keeps only the first hit in list order.
                String contactNormalized= StringUtil.normalize(message.contactName).toLowerCase();

                if(contactNormalized.toLowerCase().startsWith(normalizedName)){
                    this.messages.add(message);
                    break;
                }
            }
        }

    }

    @Override
    public String executionMessage() {
        String result="";
        String prevName="";

        // Sorts the stored list in place by date, ascending.
        messages.sort(Comparator.comparing(m -> m.date));

        for(MessagingApp.Message message:messages){
            // A header is written only when the sender changes, so consecutive messages from one
            // contact share it. For example, A:"hi", A:"yo", B:"ok" gives "Message from A : hi",
            // "yo", "Message from B : ok", each ending in a line separator.
            if(!prevName.equals(message.contactName)){
                result+=String.format(getExpression(R_MESSAGE_FROM),message.contactName);
                result+=" : ";
                prevName=message.contactName;
            }
            result+=message.message+System.lineSeparator();
        }

        // An empty result means no message was kept, so the not-found text is returned instead.
        if(result.equals("")){
            result=getExpression(R_NO_MESSAGES_FOUND);
        }

        return result;
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute(Context context) {
        return;
    }

    @Override
    public String intentName() {
        return "READ_MESSAGE";
    }

    /**
     * Each nested language class supplies that language's wording for the two response keys.
     */
    public static class LanguageRomanian extends RomanianLanguage {
        @Override
        public void init() {
            addTranslation(R_MESSAGE_FROM,"Mesaj de la %s");
            addTranslation(R_NO_MESSAGES_FOUND,"Nu s-au găsit mesaje.");
        }
    }
    public static class LanguageHungarian extends HungarianLanguage {
        @Override
        public void init() {
            addTranslation(R_MESSAGE_FROM,"%s üzenete");
            addTranslation(R_NO_MESSAGES_FOUND,"Nincsenek üzenetek.");
        }
    }
    public static class LanguageGerman extends GermanLanguage {
        @Override
        public void init() {
            addTranslation(R_MESSAGE_FROM,"Nachricht von %s");
            addTranslation(R_NO_MESSAGES_FOUND,"Es wurden keine Nachrichten gefunden.");
        }
    }
}
