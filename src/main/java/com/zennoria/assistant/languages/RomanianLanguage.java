/*
 * Romanian name normalization delegates unchanged to StringUtil.normalize.
 */
package com.zennoria.assistant.languages;

import com.zennoria.utils.StringUtil;

public abstract class RomanianLanguage extends Language {

    public String getNormalizedName(String name) {
        return StringUtil.normalize(name);
    }
}
