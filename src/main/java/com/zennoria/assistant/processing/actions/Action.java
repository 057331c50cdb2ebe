package com.zennoria.assistant.processing.actions;

import android.content.Context;

import com.zennoria.assistant.languages.Language;
import com.zennoria.assistant.processing.MessageProcessor;
import com.zennoria.settings.AppSettings;
import com.zennoria.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

// This class is the base for all actions
public abstract class Action {
    private String triggerPhrase;

    private long interactionTimeStamp;

    protected HashMap<String, Language> dictionaries = new HashMap<>();

    /**
     * Runs initDictionaries() from the base constructor, before any subclass field initializer has
     * run, so overrides must not read their own instance fields.
     */
    public Action() {
        initDictionaries();
    }

    // Initialize the dictionaries
    protected abstract void initDictionaries();

    // Reset all possible values to be used again
    public abstract void init();

    // Called to process the query
    public abstract void process(String query, Context context);

    // Can execute flag that shows that everything has triggered correctly
    public abstract boolean canExecute();

    // The message to be communicated to the user before executing
    public abstract String executionMessage();

    // Executes the action
    public abstract void execute(Context context);

    // Name of the intent associated with the action
    public abstract String intentName();

    // Sends a message to the user
    protected void messageToUser(String message) {
        MessageProcessor.Instance().messageFromAssistant(message, null);
    }

    // Sends a message to the user with the web results attached
    protected void messageToUserWithWebResults(String message, String webResults) {
        MessageProcessor.Instance().messageFromAssistant(message, webResults);
    }

    // Adds a language to the base class
    protected void addLanguage(String code, Language language) {
        // The first language registered for a code wins; later calls with the same code are
        // ignored.
        if (!dictionaries.containsKey(code))
            dictionaries.put(code, language);
    }

    // Gets an expression based on the English base
    protected String getExpression(String expression) {
        // Every language other than "en-US" must hold a translation for the expression; an empty
        // translation list makes get(0) throw.
        if (AppSettings.AssistantLanguage.compareTo("en-US") != 0)
            return getExpressionTranslations(expression, AppSettings.AssistantLanguage).get(0);

        return expression;
    }

    /**
     * Never returns null: an unregistered language or an unknown expression gives an empty list.
     */
    protected List<String> getExpressionTranslations(String expression, String languageCode) {
        if (dictionaries.containsKey(languageCode) && Objects.requireNonNull(dictionaries.get(languageCode)).has(expression)) {
            return Objects.requireNonNull(dictionaries.get(languageCode)).getTranslations(expression).getAll();
        }

        return new ArrayList<>();
    }

    // Returns the query without the trigger phrase
    public String getQueryWithoutTriggerPhrase(String query) {
        String normalizedQuery = StringUtil.normalize(query);

        // The match is checked on normalized, lower-cased text, but the cut below counts on the
        // raw query, so it lines up only when the raw query starts with a phrase as long as the
        // trigger.
        if (normalizedQuery.toLowerCase().startsWith(StringUtil.normalize(getTriggerPhrase()).toLowerCase())) {
            int index = getTriggerPhrase().length();

            // Skips the separator after the trigger as well: trigger "call" with query "call Mom"
            // gives index 5 and "Mom". A query equal to the trigger gives "".
            if (index < query.length()) {
                index += 1;
            }

            return query.substring(index);
        }

        return query;
    }

    // Returns a match query expression from the list of expressions
    public String getMatchingExpression(String query, String[] expressions) {
        // The first expression in array order that matches wins.
        for (String expr : expressions) {
            // Tries to match the direct expression in English
            if (query.startsWith(expr)) {
                return expr;
            } else if (!AppSettings.AssistantLanguage.equals("en-US")) {
                // if the assistant does not have the english language then try
                // to match and check for translation matches
                for (String translation : getExpressionTranslations(expr, AppSettings.AssistantLanguage)) {
                    if (query.startsWith(translation)) {
                        // Returns the English expression even when a translation matched, so
                        // callers compare against the English form only.
                        return expr;
                    }
                }
            }
        }

        // An empty string means nothing matched.
        return "";
    }

    public long getInteractionTimeStamp() {
        return interactionTimeStamp;
    }

    public void setInteractionTimeStamp(long interactionTimeStamp) {
        this.interactionTimeStamp = interactionTimeStamp;
    }

    public void setTriggerPhrase(String triggerPhrase) {
        this.triggerPhrase = triggerPhrase;
    }

    public String getTriggerPhrase() {
        return triggerPhrase;
    }
}
