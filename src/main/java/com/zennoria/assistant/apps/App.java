package com.zennoria.assistant.apps;

import android.content.Context;

/**
 * Base of the apps the assistant drives; keeps the context subclasses start activities and query
 * content with.
 */
public abstract class App {

    protected Context context;

    public App(Context context) {
        this.context = context;
    }
}
