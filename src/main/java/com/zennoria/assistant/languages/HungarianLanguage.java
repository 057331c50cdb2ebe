/*
 * Normalizes a name, then strips one trailing suffix so inflected forms reduce to a base name.
 */
package com.zennoria.assistant.languages;

import com.zennoria.utils.StringUtil;

public abstract class HungarianLanguage extends Language {

    public String getNormalizedName(String name) {
        name = StringUtil.normalize(name);

        int removeCharCount = 0;

        // Longer suffixes are tested first. A name ending in "ot" matches the 2-character branch
        // before the lone "t", so 2 characters are removed. A name equal to a suffix becomes
        // empty.
        if (name.endsWith("nak") || name.endsWith("nek") || name.endsWith("hoz") || name.endsWith("tol")) {
            removeCharCount = 3;
        } else if (name.endsWith("-t") || name.endsWith("-e") || name.endsWith("ot") || name.endsWith("ra") || name.endsWith("re")) {
            removeCharCount = 2;
        } else if (name.endsWith("t")) {
            removeCharCount = 1;
        }

        return name.substring(0, name.length() - removeCharCount);
    }
}
