package com.zennoria.utils;

import java.text.Normalizer;

public class StringUtil {

    /**
     * Folds a text for matching: diacritics are stripped and letters lower-cased, so "Péternek"
     * becomes "peternek" and "Germană" matches "germana".
     */
    public static String normalize(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase();
    }
}
