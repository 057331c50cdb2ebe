/*
 * Per-language store mapping each expression key to the list of its accepted translations.
 * Subclasses fill the map in init, which the constructor calls, and decide how names are
 * normalized. addTranslation creates an entry on the first use of an expression and then appends
 * to it, so duplicate translations are kept. The lookups hand back the live map or entry itself.
 */
package com.zennoria.assistant.languages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Language {

    public static final String EnglishISO = "en-US";
    public static final String GermanISO = "de-DE";
    public static final String HungarianISO = "hu-HU";
    public static final String RomanianISO = "ro-RO";

    private final HashMap<String, Translations> expressions = new HashMap<>();

    public Language() {
        // The expressions map is initialized before this call, so addTranslation works inside
        // init, but subclass fields are not yet set.
        init();
    }

    protected abstract void init();

    public void addTranslation(String expression, String translation) {
        if (!expressions.containsKey(expression)) {
            expressions.put(expression, new Translations(expression));
        }
        expressions.get(expression)
                .add(translation);
    }

    public HashMap<String, Translations> getAll() {
        return this.expressions;
    }

    public boolean has(String expression) {
        return expressions.containsKey(expression);
    }

    public Translations getTranslations(String expression) {
        if (expressions.containsKey(expression))
            return expressions.get(expression);
        // Returns null for an unknown expression, the same case in which has() reports false.
        return null;
    }

    public HashMap<String, Translations> getExpressions() {
        return expressions;
    }

    public abstract String getNormalizedName(String name);

    public static class Translations {
        private final String expression;
        private final List<String> translations;

        public Translations(String expression) {
            this.expression = expression;
            translations = new ArrayList<String>();
        }

        public String getExpression() {
            return expression;
        }

        public List<String> getAll() {
            return translations;
        }

        public void add(String translation) {
            translations.add(translation);
        }

        public boolean has(String translation) {
            // Linear, case-sensitive equals scan over the list.
            for (String entry : translations) {
                if (entry.equals(translation))
                    return true;
            }
            return false;
        }
    }
}
