/*
 * Singleton that takes user queries from speech results or callers and runs each one through an
 * Action, reporting every phase to listeners in priority order. Queries wait in a queue ordered by
 * when they were added, and each run call handles at most one. The current action is kept across
 * queries, so a multi-step action keeps getting follow-ups until it can execute, the user says
 * "stop", or 30 seconds pass with no input. When the action cannot execute yet, more speech is
 * requested unless responses are set to be started by hand.
 */
package com.zennoria.assistant.processing;

import android.content.Context;

import com.zennoria.assistant.processing.actions.Action;
import com.zennoria.assistant.speech.OSpeechRecognizerListener;
import com.zennoria.assistant.speech.OSpeechResult;
import com.zennoria.assistant.wakeword.OWakeWordRecognizer;
import com.zennoria.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

/*
    Class that processes commands.
 */
public class MessageProcessor implements OSpeechRecognizerListener
{

    /**
     * It is ordered by QueueMessage.timestamp, so the oldest query is handled first.
     */
    private PriorityBlockingQueue<QueueMessage> messageQueue;
    /**
     * The time after the last query during which the current action still takes follow-ups.
     */
    private static final long interactionTimeoutMs = 30000;
    private List<MessageProcessorListenerPriority> listeners;
    private boolean isProcessing;
    /**
     * The action in progress across queries; it is null between interactions.
     */
    private Action action;
    private static MessageProcessor instance;


    // Singleton instance
    public static MessageProcessor Instance()
    {

        if (instance == null) {

            instance = new MessageProcessor();
        }

        return instance;
    }


    // Singleton constructor
    private MessageProcessor()
    {

        init();
    }


    // Initialization
    public void init()
    {

        // Calling init again replaces the queue and listener list, dropping pending queries and
        // registrations.
        messageQueue = new PriorityBlockingQueue<>();
        listeners = new ArrayList<>();
    }


    // Run the processor
    public void run(Context context)
    {

        if (context != null) {

            // poll does not block and takes one message per call, so run has to be called
            // repeatedly; with a null context the message stays queued.
            QueueMessage queueMessage = messageQueue.poll();

            if (queueMessage != null) {

                if (queueMessage.query != null) {

                    execute(queueMessage.query, queueMessage.action, context);
                }
            }
        }
    }


    // Add a listener
    public void addListener(MessageProcessorListener listener, ListenerPriorityLevel priorityLevel)
    {

        this.listeners.add(new MessageProcessorListenerPriority(priorityLevel, listener));

        // Sorting after each add keeps HIGH before MEDIUM before LOW, and Collections.sort is
        // stable, so listeners at the same level stay in registration order.
        Collections.sort(this.listeners);
    }


    // Remove a listener
    public void removeListener(MessageProcessorListener listener)
    {

        for (MessageProcessorListenerPriority listenerPriority : listeners) {

            // This matches by identity and removes only the first registration of that listener;
            // breaking right after removal keeps the for-each from touching the modified list.
            if (listenerPriority.listener == listener) {

                this.listeners.remove(listenerPriority);
                break;
            }
        }
    }


    // Execute the action for a query
    public void execute(String query, Action action, Context context)
    {


        // Notify listeners of the query the user said
        messageFromUser(query);

        // Notify listeners that processing started
        processingStarted();


        // Get action based on the query
        if (this.action != null) {

            // Determine based on time and if the query is "stop" if the previous action is done
            long diff = (this.action.getInteractionTimeStamp() + interactionTimeoutMs) -
                    System.currentTimeMillis();
            // E.g. a last interaction at 1,000,000 ms with a timeout of 30,000 ms: at 1,025,000
            // diff is 5,000 and the action is still fresh, at 1,031,000 diff is -1,000 and it is
            // stale.
            boolean fresh = diff >= 0;

            // "stop" in any case only clears the old action; the word itself then goes through
            // classification as a new query.
            if (!fresh || query.equalsIgnoreCase("STOP")) {

                // If it is not fresh then start a fresh interaction
                this.action = null;
            }
        }

        if (this.action == null) {

            // A supplied action is used only when no interaction is ongoing; otherwise the query
            // goes to the current action and the supplied one is ignored.
            if (action != null) {

                this.action = action;
            }
            else {

                this.action = ActionClassifier.getInterpretedMessageAction(query);
            }

            // init and actionStarted run once per interaction, not for each follow-up query.
            this.action.init();
            actionStarted();
        }

        if (this.action != null) {

            // Reset timestamp
            this.action.setInteractionTimeStamp(System.currentTimeMillis());
            // The timestamp is refreshed before processing, so the 30-second window counts from
            // the latest query.
            this.action.process(query, context);
        }

        processingEnded();

        if (this.action != null) {

            executionStarted();

            if (this.action.canExecute()) {

                String executionMessage = this.action.executionMessage();

                if (executionMessage != null) {

                    messageFromAssistant(executionMessage, null);
                }

                this.action.execute(context);

                // The action is cleared after executing so the next query starts a new
                // interaction, and actionEnded fires below.
                this.action = null;
            }
            else {

                if (!AppSettings.ActivateResponseManually) {
                    // The action is kept, and the next queued query within the timeout goes to it.
                    startListeningForSpeech();
                }
            }

            executionEnded();
        }

        // actionEnded fires only when no action remains, so not while an action waits for more
        // input.
        if (this.action == null) {

            actionEnded();
        }
    }


    // Get the context of the listeners
    public Context getContext()
    {

        for (MessageProcessorListenerPriority listenerPriority : listeners) {

            // Returns the first listener that is a Context, in priority order, or null if there is
            // none.
            if (listenerPriority.listener instanceof Context) {

                return (Context) listenerPriority.listener;
            }
        }

        return null;
    }


    // Public getter for isProcessing
    public boolean isProcessing()
    {

        return isProcessing;
    }


    // Ask the listeners to start listening for speech
    public void startListeningForSpeech()
    {

        for (MessageProcessorListenerPriority listenerPriority : listeners) {

            listenerPriority.listener.onSpeechRequest();
        }
    }


    // Add a message into the queue
    public void addMessage(String query)
    {

        messageQueue.add(new QueueMessage(query, null));
    }


    // Add a message with a given action into the queue
    public void addMessageWithAction(String query, Action action)
    {

        messageQueue.add(new QueueMessage(query, action));
    }


    // Public method to check if the message queue is empty
    public boolean messageQueueIsEmpty()
    {

       return messageQueue.isEmpty();
    }


    // Method for listeners after the user speaks
    private void messageFromUser(final String message)
    {

        // Iterating over a copy lets listeners register or remove themselves inside a callback
        // without a ConcurrentModificationException.
        List<MessageProcessorListenerPriority> listenersClone =  new ArrayList<>(listeners);

        for (MessageProcessorListenerPriority listenerPriority : listenersClone) {

            listenerPriority.listener.onMessageFromUser(message);
        }
    }


    // Method for listeners when the assistant responds
    public void messageFromAssistant(final String message, final String imageUrl)
    {

        List<MessageProcessorListenerPriority> listenersClone = new ArrayList<>(listeners);

        for (MessageProcessorListenerPriority listenerPriority : listenersClone) {

            listenerPriority.listener.onMessageFromAssistant(message, imageUrl);
        }
    }


    // Method for listeners when processing starts
    private void processingStarted()
    {

        // The flag is set before the callbacks run, so listeners see isProcessing as true.
        isProcessing = true;
        List<MessageProcessorListenerPriority> listenersClone =  new ArrayList<>(listeners);

        for (MessageProcessorListenerPriority listenerPriority : listenersClone) {

            listenerPriority.listener.onProcessingStarted();
        }
    }


    // Method for listeners when processing is done
    private void processingEnded()
    {

        isProcessing = false;
        List<MessageProcessorListenerPriority> listenersClone = new ArrayList<>(listeners);

        for (MessageProcessorListenerPriority listenerPriority : listenersClone) {

            listenerPriority.listener.onProcessingEnded();
        }
    }


    // Method for listeners when an execution starts
    private void executionStarted()
    {

        List<MessageProcessorListenerPriority> listenersClone =  new ArrayList<>(listeners);

        for (MessageProcessorListenerPriority listenerPriority : listenersClone) {

            listenerPriority.listener.onExecutionStarted();
        }
    }


    // Method for listeners when an execution is done
    private void executionEnded()
    {

        List<MessageProcessorListenerPriority> listenersClone = new ArrayList<>(listeners);

        for (MessageProcessorListenerPriority listenerPriority : listenersClone) {

            listenerPriority.listener.onExecutionEnded();
        }
    }


    // Method for listeners when an action starts
    private void actionStarted()
    {

        List<MessageProcessorListenerPriority> listenersClone = new ArrayList<>(listeners);

        for (MessageProcessorListenerPriority listenerPriority : listenersClone) {

            listenerPriority.listener.onActionStarted();
        }
    }


    // Method for listeners when an action is done
    private void actionEnded()
    {

        List<MessageProcessorListenerPriority> listenersClone = new ArrayList<>(listeners);

        for (MessageProcessorListenerPriority listenerPriority : listenersClone) {

            listenerPriority.listener.onActionEnded();
        }
    }


    // Callbacks (what to do with the dictated text)
    @Override
    public void onSpeechResult(OSpeechResult result)
    {

        // Errors are not queued; the wake word recognizer is restarted instead.
        if (!result.isError()) {

            addMessage(result.getText());
        } else {

            OWakeWordRecognizer.get().start();
        }
    }


    // Speech Recognizer Callbacks
    @Override
    public void onSpeechStart()
    {}

    @Override
    public void onRmsChanged(float rmsdB)
    {}

    @Override
    public void onSpeechStop()
    {
    }

    @Override
    public void onSpeechEnded()
    {
    }

    @Override
    public void onSpeechStarted()
    {
    }

    private static class QueueMessage implements Comparable<QueueMessage>
    {

        private final String query;
        private final Action action;
        private final long timestamp;

        public QueueMessage(String query, Action action)
        {

            this.query = query;
            this.action = action;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public int compareTo(QueueMessage queueMessage)
        {

            // An earlier timestamp sorts first, e.g. 1,000 against 1,500 gives -500; equal
            // timestamps compare as 0.
            return (int) (this.timestamp - queueMessage.timestamp);
        }
    }


    // Priority levels
    public enum ListenerPriorityLevel
    {

        /**
         * A lower value means a higher priority.
         */
        HIGH(0), MEDIUM(1), LOW(2);

        private final int value;

        ListenerPriorityLevel(int value)
        {

            this.value = value;
        }

        public int getValue()
        {

            return value;
        }
    }


    // Simple class that stores the MessageProcessorListener and their priority
    private static class MessageProcessorListenerPriority implements Comparable<MessageProcessorListenerPriority>
    {

        private final MessageProcessorListener listener;
        private final ListenerPriorityLevel priorityLevel;


        public MessageProcessorListenerPriority(ListenerPriorityLevel priorityLevel,
                                                MessageProcessorListener listener)
        {

            this.priorityLevel = priorityLevel;
            this.listener = listener;
        }

        @Override
        public int compareTo(MessageProcessorListenerPriority listenerPriority)
        {

            // Ascending value order puts HIGH (0) ahead of LOW (2).
            return this.priorityLevel.getValue() - listenerPriority.priorityLevel.getValue();
        }
    }
}
