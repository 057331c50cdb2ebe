/*
 * Reads back several text messages. process fetches up to 50 recent messages from the app named
 * "Messages". With no spoken contact it keeps every unseen one; otherwise it keeps every message
 * whose sender name begins with the spoken name. execute does nothing, and executionMessage sorts
 * the kept messages by date and renders them grouped by sender, so it relies on process having
 * created the list.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReadMessagesAction extends Action{
    public final static String R_NO_MESSAGES_FOUND="No messages have been found";
    public final static String R_MESSAGE_FROM="Message from %s";

    private String contactName;
    private List<MessagingApp.Message> messages;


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

        // A null name leaves normalizedName empty, and an empty name also counts as unspecified in
        // the check below.
        if(contactName!=null){
            normalizedName= StringUtil.normalize(contactName);
        }

        //get the last messages
        MessagingApp messagingApp= MessagingApp.getAppInstanceByName("Messages",context);

        List<MessagingApp.Message> messages=messagingApp.getLastMessages(50);

        this.messages=new ArrayList<>();

        // Without a name, only messages whose seen flag is false are kept, in list order.
        if(contactName==null || contactName.equals("")){
            for(MessagingApp.Message message:messages){
                if(!message.seen){
                    this.messages.add(message);
                }
            }
        }
        else {
            for(MessagingApp.Message message:messages){
                String contactNormalized= StringUtil.normalize(message.contactName).toLowerCase();

                // Prefix match on the normalized, lower-cased sender name. Unlike the no-name
                // branch, read and unread messages are both kept, for example every message from a
                // sender normalized to "anna" when "ann" is spoken.
                if(contactNormalized.toLowerCase().startsWith(normalizedName)){
                    this.messages.add(message);
                }
            }
        }

    }

    @Override
    public String executionMessage() {
        String result="";
        String prevName="";

        // Sorts in place by date, oldest first, so the grouping below follows time order rather
        // than fetch order.
        Collections.sort(messages, Comparator.comparing(m -> m.date));

        for(MessagingApp.Message message:messages){
            // Only a change of sender writes a new header. Two messages from A then one from B
            // give "Message from A : " before the first two lines and "Message from B : " before
            // the third. A contact who reappears after another sender gets a second header.
            if(!prevName.equals(message.contactName)){
                result+=String.format(getExpression(R_MESSAGE_FROM),message.contactName);
                result+=" : ";
                prevName=message.contactName;
            }
            result+=message.message+System.lineSeparator();
        }

        // Empty output means the list was empty, so the not-found text is returned.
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
        return "READ_MESSAGES";
    }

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
