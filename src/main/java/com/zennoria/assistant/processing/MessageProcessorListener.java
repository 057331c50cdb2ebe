/*
 * Callbacks that MessageProcessor makes, in priority order, as a query moves through user message,
 * processing, action and execution phases.
 */
package com.zennoria.assistant.processing;

/*
    Message processor listener
 */
public interface MessageProcessorListener
{

    void onMessageFromUser(String text);
    void onMessageFromAssistant(String text, String imageUrl);
    void onSpeechRequest();
    void onProcessingStarted();
    void onProcessingEnded();
    void onExecutionStarted();
    void onExecutionEnded();
    void onActionStarted();
    void onActionEnded();
}
