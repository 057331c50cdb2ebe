/*
 * Robolectric tests of GoogleAnswerUtil. They cover the search URL and its uule location part
 * built from the phone's city, the single answers pulled from parsed Jsoup pages, and how weather
 * and general results are worded and chosen. PhoneGeocoder.city is static, so tearDown puts it
 * back after each test.
 */
package com.zennoria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennoria.Host;
import com.zennoria.PhoneGeocoder;
import com.zennoria._external.api.actions.AnswerResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnswerUtilTest {
    private static final String URL = "http://search.test/?q=x";
    private final Host host = new Host().phone();

    @After
    public void tearDown() {
        // One test sets the city to null; resetting here keeps the Paris expectations valid in any
        // test order.
        PhoneGeocoder.city = "Paris";
        host.shutdown();
    }

    @Test
    public void searchUrlAndUule() {
        // The phone is in Paris: 5 characters give 'F', then "Paris" in Base64.
        assertEquals(GoogleAnswerUtil.SEARCH_URL + "?q=what+is+2+%2B+2%3F&hl=de&uule=w+CAIQICIFUGFyaXM",
                GoogleAnswerUtil.getFormattedGoogleUrl(host.app, "what is 2 + 2?", "de-DE"));
        // Every expected uule starts with the nine characters w+CAIQICI; the tenth follows the
        // name's length, here 'C' for two characters, and the encoded name comes after it.
        assertEquals("w+CAIQICICYWI", GoogleAnswerUtil.uule("ab"));
        // Only that length character, at index 9, is checked for a 70-character name.
        assertEquals('G', GoogleAnswerUtil.uule(new String(new char[70]).replace('\0', 'a')).charAt(9));
    }

    @Test
    public void searchUrlWhereTheGeocoderNamesNoCity() {
        // With no city the name is empty, so the uule ends right after the length character 'A'.
        PhoneGeocoder.city = null;
        assertEquals(GoogleAnswerUtil.SEARCH_URL + "?q=weather&hl=en&uule=w+CAIQICIA",
                GoogleAnswerUtil.getFormattedGoogleUrl(host.app, "weather", "en-US"));
    }

    @Test
    public void extractors() {
        Document page = Jsoup.parse("<div class=\"Z0LcW\">Paris</div><span id=\"cwos\">84</span>"
                + "<span data-exchange-rate=\"0.92\">0.92 Euro</span>");
        assertResult("DIRECT_ANSWER", "Paris", GoogleAnswerUtil.getQABDirectAnswerResult(page, URL));
        assertResult("CALCULATION", "84", GoogleAnswerUtil.getCalculationResult(page, URL));
        assertResult("EXCHANGE_RATE", "0.92 Euro", GoogleAnswerUtil.getQABExchangeRateResult(page, URL));

        // The result is built from both inputs and each select's selected option, so Bitcoin, not
        // the first option Ether, names the source.
        Document crypto = Jsoup.parse("<div data-async-type=\"crypto_update\"><div><span data-exchange-rate=\"1\"></span>"
                + "<div class=\"O7Dhoe KWnk8d\"><input value=\"2\"><select><option>Ether</option><option selected>Bitcoin</option></select></div>"
                + "<div class=\"dQnYeb KWnk8d\"><input value=\"60000\"><select><option selected>Euro</option></select></div></div></div>");
        assertResult("EXCHANGE_RATE", "2 Bitcoin = 60000 Euro", GoogleAnswerUtil.getQABExchangeRateResult(crypto, URL));

        Document empty = Jsoup.parse("<div>nothing</div>");
        assertNull(GoogleAnswerUtil.getQABDirectAnswerResult(empty, URL));
        assertNull(GoogleAnswerUtil.getCalculationResult(empty, URL));
        assertNull(GoogleAnswerUtil.getQABExchangeRateResult(empty, URL));
    }

    @Test
    public void weatherIsCurrentOnlyForToday() {
        String today = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
        String tomorrow = new SimpleDateFormat("EEEE", Locale.GERMAN).format(new Date(System.currentTimeMillis() + 86400000L));
        // A day naming today gives the present-tense sentence, with the location cut at its comma;
        // another day gives the German forecast wording.
        assertResult("WEATHER", "Currently in Paris it's 21 degrees, Sunny.",
                GoogleAnswerUtil.getWeatherInfo(weather(today + " 14:00", "Paris, France"), "weather", "en-US", URL, host.app));
        assertResult("WEATHER", "Am " + tomorrow + " 14:00 wird es in Berlin 21 Grad sein, Sunny.",
                GoogleAnswerUtil.getWeatherInfo(weather(tomorrow + " 14:00", "Berlin"), "wetter", "de-DE", URL, host.app));
    }

    @Test
    public void generalResultPrefersTheDirectAnswer() {
        String bothUrl = GoogleAnswerUtil.getFormattedGoogleUrl(host.app, "capital of France and 12 times 7", "en-US");
        // Both answer kinds fit this query, and the direct answer is expected to win, with the URL
        // built for the same query.
        assertResult("DIRECT_ANSWER", "Paris", GoogleAnswerUtil.getGeneralResult(host.app, "capital of France and 12 times 7", "en-US"), bothUrl);
        assertEquals("84", GoogleAnswerUtil.getGeneralResult(host.app, "12 times 7", "en-US").resultText);
        assertNull(GoogleAnswerUtil.getGeneralResult(host.app, "hello there", "en-US"));
    }

    private static Document weather(String day, String location) {
        return Jsoup.parse("<span id=\"wob_tm\">21</span><span id=\"wob_ttm\">19</span><span id=\"wob_loc\">" + location
                + "</span><span id=\"wob_dts\">" + day + "</span><span id=\"wob_dc\">Sunny</span><span id=\"wob_pp\">10%</span>");
    }

    private static void assertResult(String type, String text, AnswerResult result) {
        assertResult(type, text, result, URL);
    }

    private static void assertResult(String type, String text, AnswerResult result, String url) {
        // Joining the three fields means a failure shows type, text and url together.
        assertEquals(type + " " + text + " " + url, result.type + " " + result.resultText + " " + result.url);
    }
}
