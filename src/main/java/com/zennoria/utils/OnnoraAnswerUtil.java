/*
 * Answers a spoken query, trying the app's own server first and falling back to a general web
 * answer lookup.
 */
package com.zennoria.utils;

import android.content.Context;

import com.zennoria._external.api.actions.AnswerResult;
import com.zennoria._external.api.ai_server.Server;
import com.zennoria._external.api.ai_server.packets.ResInfoQuestionPacket;
import com.zennoria.settings.AppSettings;

import java.util.Arrays;
import java.util.List;

public class OnnoraAnswerUtil {

    /**
     * Returns the server's text and url when the server marks its result as final. Otherwise it
     * queries GoogleAnswerUtil with the server's replacement query, or with the original query if
     * the server returns null or throws. A fallback answer whose type is in the saved list is
     * reported back to the server. A null fallback answer is returned unchanged.
     */
    public static AnswerResult getAnswerForQuery(String query, Context context) {
        String replacedQuery = query;

        try {
            ResInfoQuestionPacket infoQuestionPacket = Server.get().getInfoQuestionPacket(query, AppSettings.AssistantLanguage, context);
            if (infoQuestionPacket != null) {
                if (infoQuestionPacket.getFinalResult()) {
                    AnswerResult answer = new AnswerResult();
                    answer.resultText = infoQuestionPacket.getText();
                    answer.url = infoQuestionPacket.getUrl();
                    return answer;
                } else {
                    // A non-final server reply only rewrites the query text handed to the fallback
                    // lookup.
                    replacedQuery = infoQuestionPacket.getReplaceQuery();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AnswerResult answer = GoogleAnswerUtil.getGeneralResult(context, replacedQuery, AppSettings.AssistantLanguage);

        if (answer != null) {
            List<String> savedResultTypes = Arrays.asList(AnswerResult.DIRECT_ANSWER, AnswerResult.EXCHANGE_RATE,
                    AnswerResult.DATE_OF_BIRTH, AnswerResult.PLACE_OF_BIRTH, AnswerResult.DATE_OF_DEATH,
                    AnswerResult.PLACE_OF_DEATH, AnswerResult.DATE_PLACE_BIRTH, AnswerResult.DATE_PLACE_DEATH,
                    AnswerResult.CHILDREN, AnswerResult.PARENTS, AnswerResult.BOOKS, AnswerResult.MOVIES,
                    AnswerResult.QUOTES, AnswerResult.DESCRIPTION, AnswerResult.FILM_RELEASE_DATE,
                    AnswerResult.RESULT_DATE, AnswerResult.POPULATION, AnswerResult.OVERVIEW_DESCRIPTION);
            if (savedResultTypes.contains(answer.type)) {
                // Saved under the user's original query, not the replaced one, so later lookups
                // match what was actually asked.
                Server.get().sendSaveSearchResult(query, answer);
            }
        }

        return answer;
    }
}
