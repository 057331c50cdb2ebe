// Local stand-in for the app's backend server: the packets of its ai_server endpoint.
package stubs;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers a request packet by its opCode (see the app's OpCodes). Time and date questions are
 * recognised by the phrases in info_questions.tsv, yes and no by the words in sentiment_words.tsv.
 */
class AiServer {
    private static final int REQ_INFO_QUESTION = 1003;
    private static final int RES_INFO_QUESTION = 1004;
    private static final int RES_INFO_QUESTION_NO_RESULT = 1005;
    private static final int REQ_SENTIMENT_ANALYSIS = 1006;
    private static final int RES_SENTIMENT_ANALYSIS = 1007;
    private static final int REQ_SAVE_CRASH_ERROR = 1008;
    private static final int REQ_SAVE_SEARCH_RESULT = 1009;

    private final List<String> crashReports = new ArrayList<>();
    private final List<JsonObject> savedSearchResults = new ArrayList<>();
    // Saved result text by normalized phrase.
    private final Map<String, String> savedAnswers = new HashMap<>();

    /**
     * The reply packet, or null for an op code this server does not serve.
     */
    synchronized JsonObject answer(JsonObject packet) throws IOException {
        switch (packet.get("opCode").getAsInt()) {
            case REQ_INFO_QUESTION:
                return infoQuestion(BackendServer.text(packet, "message"), BackendServer.text(packet, "languageIso"));
            case REQ_SENTIMENT_ANALYSIS:
                return sentiment(BackendServer.text(packet, "text"), BackendServer.text(packet, "languageIso"));
            case REQ_SAVE_CRASH_ERROR:
                crashReports.add(BackendServer.text(packet, "stackTrace"));
                return reply(REQ_SAVE_CRASH_ERROR);
            case REQ_SAVE_SEARCH_RESULT:
                savedSearchResults.add(packet.deepCopy());
                savedAnswers.put(BackendServer.normalize(String.valueOf(BackendServer.text(packet, "phrase"))), BackendServer.text(packet, "result"));
                return reply(REQ_SAVE_SEARCH_RESULT);
            default:
                return null;
        }
    }

    synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    synchronized List<JsonObject> savedSearchResults() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject packet : savedSearchResults) {
            copies.add(packet.deepCopy());
        }
        return copies;
    }

    private static JsonObject reply(int opCode) {
        JsonObject packet = new JsonObject();
        packet.addProperty("opCode", opCode);
        return packet;
    }

    /**
     * A final answer for a time or date question or a saved phrase; otherwise the message comes
     * back as the query to look up.
     */
    private JsonObject infoQuestion(String message, String languageIso) throws IOException {
        String question = BackendServer.normalize(message == null ? "" : message);

        String text = null;
        // Row: languageIso, kind (time or date), question phrase, answer template.
        for (String[] row : BackendServer.rows("info_questions.tsv")) {
            if (row[0].equals(languageIso) && (" " + question + " ").contains(" " + BackendServer.normalize(row[2]) + " ")) {
                Locale locale = Locale.forLanguageTag(languageIso);
                DateTimeFormatter formatter = row[1].equals("time")
                        ? DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                        : DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);
                text = String.format(row[3], LocalDateTime.now().format(formatter.withLocale(locale)));
                break;
            }
        }
        if (text == null) {
            text = savedAnswers.get(question);
        }

        JsonObject packet;
        if (text != null) {
            packet = reply(RES_INFO_QUESTION);
            packet.addProperty("finalResult", true);
            packet.addProperty("text", text);
        } else {
            packet = reply(RES_INFO_QUESTION_NO_RESULT);
            packet.addProperty("finalResult", false);
            packet.addProperty("replaceQuery", message);
        }
        return packet;
    }

    /**
     * 1.0 when the first listed word found in the text is a yes word, -1.0 when it is a no word,
     * and no value when none occurs.
     */
    private JsonObject sentiment(String text, String languageIso) throws IOException {
        List<String> words = BackendServer.words(text == null ? "" : text);
        // Row: languageIso, yes or no, word or words.
        List<String[]> rows = BackendServer.rows("sentiment_words.tsv");

        JsonObject packet = reply(RES_SENTIMENT_ANALYSIS);
        for (int start = 0; start < words.size(); start++) {
            for (String[] row : rows) {
                List<String> listed = BackendServer.words(row[2]);
                if (row[0].equals(languageIso) && start + listed.size() <= words.size()
                        && words.subList(start, start + listed.size()).equals(listed)) {
                    packet.addProperty("value", row[1].equals("yes") ? 1.0f : -1.0f);
                    return packet;
                }
            }
        }
        return packet;
    }
}
