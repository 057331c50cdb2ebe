/*
 * Answers a query by fetching a Google results page and pulling one short answer out of it.
 * getGeneralResult builds the URL with getFormattedGoogleUrl, which encodes the device's city with
 * uule and uses the first subtag of the language as hl. It parses the page with getDocument, runs
 * every extractor on either the first ULSxyf block or the whole document, and returns the first
 * hit in a fixed priority, with getOverviewDescription as the fallback. Several extractors remove
 * elements from the single parsed tree they all share, so the order of calls decides what later
 * ones see. daysOfWeek is static state that initDaysOfWeek fills on the first weather answer.
 */
package com.zennoria.utils;

import android.content.Context;
import android.location.Location;

import com.zennoria._external.api.actions.AnswerResult;
import com.zennoria.assistant.location.LocationManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * All members are static, so the class keeps no per-instance state and getGeneralResult is its
 * entry point for answers.
 */
public class GoogleAnswerUtil {
    /**
     * Maps a language tag to a map from a Calendar.DAY_OF_WEEK value to the weekday name. It is
     * null until initDaysOfWeek runs, which getWeatherInfo triggers on first use.
     */
    public static HashMap<String, HashMap<Integer, String>> daysOfWeek;

    /**
     * Address of the search page; the system property points runs at another server.
     */
    public static final String SEARCH_URL = System.getProperty("zennoria.search.url", "https://www.google.com/search");

    /**
     * Builds a fresh map on each call and replaces any earlier one. It holds four tags with seven
     * entries each. Tags are looked up by exact string, so "en-us" or "en" finds nothing.
     */
    public static void initDaysOfWeek() {
        daysOfWeek = new HashMap<>();
        daysOfWeek.put("en-US", new HashMap<>());
        daysOfWeek.get("en-US").put(Calendar.MONDAY, "Monday");
        daysOfWeek.get("en-US").put(Calendar.TUESDAY, "Tuesday");
        daysOfWeek.get("en-US").put(Calendar.WEDNESDAY, "Wednesday");
        daysOfWeek.get("en-US").put(Calendar.THURSDAY, "Thursday");
        daysOfWeek.get("en-US").put(Calendar.FRIDAY, "Friday");
        daysOfWeek.get("en-US").put(Calendar.SATURDAY, "Saturday");
        daysOfWeek.get("en-US").put(Calendar.SUNDAY, "Sunday");

        daysOfWeek.put("ro-RO", new HashMap<>());
        daysOfWeek.get("ro-RO").put(Calendar.MONDAY, "Luni");
        daysOfWeek.get("ro-RO").put(Calendar.TUESDAY, "Marți");
        daysOfWeek.get("ro-RO").put(Calendar.WEDNESDAY, "Miercuri");
        daysOfWeek.get("ro-RO").put(Calendar.THURSDAY, "Joi");
        daysOfWeek.get("ro-RO").put(Calendar.FRIDAY, "Vineri");
        daysOfWeek.get("ro-RO").put(Calendar.SATURDAY, "Sâmbătă");
        daysOfWeek.get("ro-RO").put(Calendar.SUNDAY, "Duminică");

        daysOfWeek.put("de-DE", new HashMap<>());
        daysOfWeek.get("de-DE").put(Calendar.MONDAY, "Montag");
        daysOfWeek.get("de-DE").put(Calendar.TUESDAY, "Dienstag");
        daysOfWeek.get("de-DE").put(Calendar.WEDNESDAY, "Mittwoch");
        daysOfWeek.get("de-DE").put(Calendar.THURSDAY, "Donnerstag");
        daysOfWeek.get("de-DE").put(Calendar.FRIDAY, "Freitag");
        daysOfWeek.get("de-DE").put(Calendar.SATURDAY, "Samstag");
        daysOfWeek.get("de-DE").put(Calendar.SUNDAY, "Sonntag");

        daysOfWeek.put("hu-HU", new HashMap<>());
        daysOfWeek.get("hu-HU").put(Calendar.MONDAY, "Hétfő");
        daysOfWeek.get("hu-HU").put(Calendar.TUESDAY, "Kedd");
        daysOfWeek.get("hu-HU").put(Calendar.WEDNESDAY, "Szerda");
        daysOfWeek.get("hu-HU").put(Calendar.THURSDAY, "Csütörtök");
        daysOfWeek.get("hu-HU").put(Calendar.FRIDAY, "Péntek");
        daysOfWeek.get("hu-HU").put(Calendar.SATURDAY, "Szombat");
        daysOfWeek.get("hu-HU").put(Calendar.SUNDAY, "Vasárnap");
    }

    // Builds the "uule" location parameter for a Google search from a place name.
    public static String uule(String text) {
        // The three loops build the 64-character alphabet: A–Z, then a–z, then 0–9, followed by
        // "-" and "_" (26+26+10+2).
        String uppercase = "";
        for (char i = 'A'; i <= 'Z'; i++) {
            uppercase += i;
        }
        String lowercase = "";
        for (char i = 'a'; i <= 'z'; i++) {
            lowercase += i;
        }
        String numbers = "";
        for (char i = '0'; i <= '9'; i++) {
            numbers += i;
        }

        String key = uppercase.concat(lowercase).concat(numbers).concat("-_");
        System.out.println(key);
        // The key is 64 characters long, so the character is picked by the text length modulo 64.
        // For example, "Paris" has 5 characters and gives key.charAt(5) = 'F', and a 70-character
        // name wraps to 70 % 64 = 6, which gives 'G'. The length is counted in the UTF-8 bytes
        // encoded below, so "München" gives 8.
        char lengthCharacter = key.charAt(text.getBytes(StandardCharsets.UTF_8).length % key.length());

        // The UTF-8 bytes are Base64-encoded with the standard alphabet and the "=" padding is
        // dropped. For example "Paris" becomes "UGFyaXM=" and then "UGFyaXM", so uule("Paris")
        // returns "w+CAIQICIFUGFyaXM". For an empty name the length 0 picks 'A' and the encoding
        // is empty, which gives "w+CAIQICIA".
        byte[] stringBytes = text.getBytes(StandardCharsets.UTF_8);
        String encoded = new String(Base64.getEncoder().encode(stringBytes));
        encoded = encoded.replaceAll("=", "");
        return String.format("w+CAIQICI%s%s", lengthCharacter, encoded);
    }

    /**
     * Builds the search URL for a query from three parts: the query, the device city passed
     * through uule, and the part of language before the first "-" as hl. For example, query
     * "weather today", language "de-DE" and city "Berlin" give q=weather+today, hl=de and
     * uule=w+CAIQICIGQmVybGlu, since "Berlin" has 6 bytes and encodes to "QmVybGlu".
     */
    public static String getFormattedGoogleUrl(Context context, String query, String language) {
        Location location = LocationManager.getDeviceLocation(context);
        String cityName = "";

        // Without a device location the city stays empty, so uule still produces a value for the
        // URL.
        if (location != null) {
            cityName = LocationManager.getCityName(context, location.getLatitude(), location.getLongitude());
        }

        // The geocoder names no city when its lookup fails: the parameter is then built as without
        // a location.
        if (cityName == null) {
            cityName = "";
        }

        // "en-US" splits into ["en", "US"]. A tag without "-" yields the whole string as element
        // 0.
        String[] languageComponents = language.split("-");

        String formattedUrl = "";
        String formattedUule = uule(cityName);
        try {
            // URLEncoder applies form encoding, so spaces become "+" and "weather today" turns
            // into "weather+today". The uule value is inserted without encoding.
            formattedUrl = String.format("%s?q=%s&hl=%s&uule=%s", SEARCH_URL,
                    URLEncoder.encode(query, StandardCharsets.UTF_8.toString()),
                    languageComponents[0],
                    formattedUule);
        } catch (Exception e) {
            // If encoding throws, the same URL is built with the query text inserted as it stands.
            e.printStackTrace();
            formattedUrl = String.format("%s?q=%s&hl=%s&uule=%s", SEARCH_URL,
                    query, languageComponents[0], formattedUule);
        }

        return formattedUrl;
    }

    /**
     * Fetches the page and returns the inner HTML of #main after removing scripts, styles,
     * single-class result divs and navigation; null for a page without #main.
     */
    public static String getPreparedHtmlResponse(String url) throws IOException {
        // Each call creates its own OkHttpClient and sends a fixed desktop-browser User-Agent.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.186 Safari/537.36")
                .build();

        // Try-with-resources closes the response after the body is read. An IOException from
        // execute or from reading the body reaches the caller, unlike in getDocument. The status
        // code is not checked, so an error page is parsed the same way as a result page.
        try (Response response = client.newCall(request).execute()) {
            Document htmlDocument = Jsoup.parse(response.body().string());
            Element mainDocument = htmlDocument.getElementById("main");
            if (mainDocument == null) {
                return null;
            }

            Elements scriptElements =  mainDocument.select("script");
            for (Element scriptElement : scriptElements) {
                scriptElement.remove();
            }

            Elements styleElements =  mainDocument.select("style");
            for (Element styleElement : styleElements) {
                styleElement.remove();
            }

            // Only div.g elements with exactly one class are removed. For example class="g" goes,
            // while class="g tF2Cxc" stays.
            Elements divElements =  mainDocument.select("div.g");
            for (Element divElement : divElements) {
                if (divElement.classNames().size() == 1) {
                    divElement.remove();
                }
            }

            // Elements.remove takes every match out of the tree in one call.
            mainDocument.select("div.Wt5Tfe").remove();
            mainDocument.select("#botstuff").remove();
            mainDocument.select("div[role=navigation]").remove();


            return mainDocument.html();
        }
    }

    /**
     * Sends the same request as getPreparedHtmlResponse plus a referer header and returns the
     * whole parsed page. It returns null when execute or reading the body throws IOException, and
     * getGeneralResult checks for that before going on. The status code is not checked.
     */
    public static Document getDocument(String url) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.186 Safari/537.36")
                .header("referer", "https://www.google.com/")
                .build();

        try (Response response = client.newCall(request).execute()) {
            return Jsoup.parse(response.body().string());
        }  catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This is the pattern of the single-field extractors: search inside htmlBody, take the first
     * match and wrap its text() with a type constant and the URL. text() is the descendant text
     * with whitespace normalised. No match gives null, and getGeneralResult then moves on to the
     * next candidate.
     */
    public static AnswerResult getQABDirectAnswerResult(Element htmlBody, String formattedUrl) {
        Elements directAnswers = htmlBody.getElementsByClass("Z0LcW");
        if (directAnswers.size() > 0) {
            return new AnswerResult(AnswerResult.DIRECT_ANSWER, directAnswers.get(0).text(), formattedUrl);
        }
        return null;
    }

    public static AnswerResult getQABExchangeRateResult(Element htmlBody, String formattedUrl) {
        // Tries two layouts: a crypto_update block holding two currency inputs, or else the text
        // of the first element with a data-exchange-rate attribute.
        Elements cryptoExchangeRateNodes = htmlBody.getElementsByAttributeValue("data-async-type", "crypto_update");
        if (cryptoExchangeRateNodes.size() > 0) {
            // Inside the crypto block every lookup below must succeed. get(0) on an empty list
            // throws IndexOutOfBoundsException and a null from selectFirst leads to
            // NullPointerException, and neither is caught here or in getGeneralResult.
            Element exchangeRateNode = cryptoExchangeRateNodes.get(0).getElementsByAttribute("data-exchange-rate").get(0).parent();

            Element firstExchangeRate = exchangeRateNode.getElementsByClass("O7Dhoe KWnk8d").get(0);
            Element secondExchangeRate = exchangeRateNode.getElementsByClass("dQnYeb KWnk8d").get(0);

            Element firstValue = firstExchangeRate.selectFirst("input");
            Elements firstCurrencyValue = firstExchangeRate.selectFirst("select").getElementsByAttribute("selected");

            Element secondValue = secondExchangeRate.selectFirst("input");
            Elements secondCurrencyValue = secondExchangeRate.selectFirst("select").getElementsByAttribute("selected");

            // Produces "<value> <currency> = <value> <currency>". For example, inputs with value
            // "1" and "2.5" and selected options "Bitcoin" and "Euro" give "1 Bitcoin = 2.5 Euro".
            // The value attribute is read from the markup.
            String formattedAnswer = firstValue.attr("value") + " " + firstCurrencyValue.text() + " = " +
                    secondValue.attr("value") + " " + secondCurrencyValue.text();
            return new AnswerResult(AnswerResult.EXCHANGE_RATE, formattedAnswer, formattedUrl);
        } else {
            Elements exchangeRateValues = htmlBody.getElementsByAttribute("data-exchange-rate");

            if (exchangeRateValues.size() > 0) {
                return new AnswerResult(AnswerResult.EXCHANGE_RATE, exchangeRateValues.get(0).text(), formattedUrl);
            }

        }
        return null;
    }

    public static AnswerResult getQABDateOfBirth(Element htmlBody, String formattedUrl) {
        // data-attrid must equal this string exactly. The same holds for the other kc:/ and dc:/
        // lookups below.
        Elements dateOfBirthResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/people/person:date of birth");
        if (dateOfBirthResults.size() > 0) {
            return new AnswerResult(AnswerResult.DATE_OF_BIRTH, dateOfBirthResults.get(0).text(), formattedUrl);
        }
        return null;
    }

    public static AnswerResult getQABPlaceOfBirth(Element htmlBody, String formattedUrl) {
        Elements placeOfBirthResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/people/person:place of birth");
        if (placeOfBirthResults.size() > 0) {
            return new AnswerResult(AnswerResult.PLACE_OF_BIRTH, placeOfBirthResults.get(0).text(), formattedUrl);
        }
        return null;
    }

    public static AnswerResult getQABDateOfDeath(Element htmlBody, String formattedUrl) {
        Elements dateOfDeathResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/people/deceased_person:date of death");
        if (dateOfDeathResults.size() > 0) {
            return new AnswerResult(AnswerResult.DATE_OF_DEATH, dateOfDeathResults.get(0).text(), formattedUrl);
        }
        return null;
    }

    public static AnswerResult getQABPlaceOfDeath(Element htmlBody, String formattedUrl) {
        Elements placeOfDeathResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/people/deceased_person:place of death");

        if (placeOfDeathResults.size() > 0) {
            return new AnswerResult(AnswerResult.PLACE_OF_DEATH, placeOfDeathResults.get(0).text(), formattedUrl);
        }
        return null;
    }

    public static AnswerResult getQABChildren(Element htmlBody, String formattedUrl) {
        Elements childrenNodes = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/people/person:children");

        if (childrenNodes.size() > 0) {
            // Only the text of the first carousel is used, so all names come back as one
            // space-joined string. getQABBooks instead puts one name per line.
            Elements children = childrenNodes.get(0).select("g-scrolling-carousel");

            if (children.size() > 0) {
                return new AnswerResult(AnswerResult.CHILDREN, children.get(0).text(), formattedUrl);
            }
        }
        return null;

    }

    public static AnswerResult getQABParents(Element htmlBody, String formattedUrl) {
        Elements parentsNodes = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/people/person:parents");

        if (parentsNodes.size() > 0) {
            Elements parents = parentsNodes.get(0).select("g-scrolling-carousel");

            if (parents.size() > 0) {
                return new AnswerResult(AnswerResult.PARENTS, parents.get(0).text(), formattedUrl);
            }
        }
        return null;
    }

    public static AnswerResult getQABBooks(Element htmlBody, String formattedUrl) {
        Elements bookResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/book/author:books only");

        if (bookResults.size() > 0) {
            Elements books = bookResults.get(0).select("g-scrolling-carousel");
            if (books.size() > 0) {
                // The candidates are every element in the first carousel that carries a
                // jscontroller attribute. The text() of each one includes all of its descendants'
                // text.
                Elements bookElements =  books.get(0).getElementsByAttribute("jscontroller");

                StringBuilder bookNames = new StringBuilder();
                for (Element book : bookElements) {
                    // Only carousel entries with non-empty text and a data-entityname attribute
                    // are kept. Each one ends in "\n", so the text has a trailing newline. If no
                    // entry qualifies, there is no answer.
                    if (!book.text().equals("") && book.hasAttr("data-entityname")) {
                        bookNames.append(book.text() + "\n");
                    }
                }
                if (bookNames.length() > 0) {
                    return new AnswerResult(AnswerResult.BOOKS, bookNames.toString(), formattedUrl);
                }
            }
        }
        return null;
    }

    public static AnswerResult getQABMovies(Element htmlBody, String formattedUrl) {
        Elements movieResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/people/person:movies");

        if (movieResults.size() > 0) {
            Elements movies = movieResults.get(0).select("g-scrolling-carousel");
            if (movies.size() > 0) {
                // Filters and formats the entries as getQABBooks does; only the data-attrid
                // differs.
                Elements movieElements =  movies.get(0).getElementsByAttribute("jscontroller");

                StringBuilder movieNames = new StringBuilder();
                for (Element movie : movieElements) {
                    if (!movie.text().equals("") && movie.hasAttr("data-entityname")) {
                        movieNames.append(movie.text() + "\n");
                    }
                }
                if (movieNames.length() > 0) {
                    return new AnswerResult(AnswerResult.MOVIES, movieNames.toString(), formattedUrl);
                }
            }
        }
        return null;
    }

    public static AnswerResult getQABAlbums(Element htmlBody, String formattedUrl) {
        Elements albumResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/music/artist:albums");

        if (albumResults.size() > 0) {
            Elements albums = albumResults.get(0).select("g-scrolling-carousel");
            if (albums.size() > 0) {
                // Filters and formats the entries as getQABBooks does, for the albums attribute.
                Elements albumElements =  albums.get(0).getElementsByAttribute("jscontroller");

                StringBuilder albumNames = new StringBuilder();
                for (Element album : albumElements) {
                    if (!album.text().equals("") && album.hasAttr("data-entityname")) {
                        albumNames.append(album.text() + "\n");
                    }
                }
                if (albumNames.length() > 0) {
                    return new AnswerResult(AnswerResult.ALBUMS, albumNames.toString(), formattedUrl);
                }
            }
        }
        return null;
    }

    public static AnswerResult getQABRecent(Element htmlBody, String formattedUrl) {
        Elements recentResults = htmlBody.getElementsByAttributeValue("data-attrid", "Recent");

        if (recentResults.size() > 0) {
            Elements recent = recentResults.get(0).select("g-scrolling-carousel");
            if (recent.size() > 0) {
                // Filters and formats the entries as getQABBooks does, for the "Recent" attribute.
                Elements recentElements =  recent.get(0).getElementsByAttribute("jscontroller");

                StringBuilder recentNames = new StringBuilder();
                for (Element recentResult : recentElements) {
                    if (!recentResult.text().equals("") && recentResult.hasAttr("data-entityname")) {
                        recentNames.append(recentResult.text() + "\n");
                    }
                }
                if (recentNames.length() > 0) {
                    return new AnswerResult(AnswerResult.RECENT, recentNames.toString(), formattedUrl);
                }
            }
        }
        return null;
    }

    public static AnswerResult getQABQuotes(Element htmlBody, String formattedUrl) {
        // Removes every wUrVib element under htmlBody before reading. The removal changes the tree
        // that getGeneralResult shares, so extractors run later no longer see those elements.
        htmlBody.getElementsByClass("wUrVib").remove();

        Elements quoteResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/people/person:quote");

        if (quoteResults.size() > 0) {
            return new AnswerResult(AnswerResult.QUOTES, quoteResults.get(0).text(), formattedUrl);
        }

        return null;
    }

    public static AnswerResult getQABDescription(Element htmlBody, String formattedUrl) {
        // Removes kX21rb elements before the lookup. getFilmReleaseDate repeats this because it
        // does not rely on this method running first.
        htmlBody.getElementsByClass("kX21rb").remove();

        Elements descriptionResults = htmlBody.getElementsByAttributeValue("data-attrid", "wa:/description");

        if (descriptionResults.size() > 0) {
            return new AnswerResult(AnswerResult.DESCRIPTION, descriptionResults.get(0).text(), formattedUrl);
        }

        return null;
    }

    public static AnswerResult getFilmReleaseDate(Element htmlBody, String formattedUrl) {
        htmlBody.getElementsByClass("kX21rb").remove();

        Elements filmReleaseResults = htmlBody.getElementsByAttributeValue("data-attrid", "kc:/film/film:release date");

        if (filmReleaseResults.size() > 0) {
            return new AnswerResult(AnswerResult.FILM_RELEASE_DATE, filmReleaseResults.get(0).text(), formattedUrl);
        }

        return null;
    }

    public static AnswerResult getResultDate(Element htmlBody, String formattedUrl) {
        Elements spanElements = htmlBody.getElementsByTag("span");
        for (Element spanElement : spanElements) {
            // getElementsByClass searches the span itself as well as its descendants, so a span
            // that carries Uo8X3b is removed as well.
            spanElement.getElementsByClass("Uo8X3b").remove();
        }

        // Matches only when the whole class attribute equals "uUjm4e", ignoring case and
        // surrounding spaces. An element with additional classes is not found, unlike with
        // getElementsByClass.
        Elements dateElements = htmlBody.getElementsByAttributeValue("class", "uUjm4e");
        if (dateElements.size() > 0) {
            return new AnswerResult(AnswerResult.RESULT_DATE, dateElements.get(0).text(), formattedUrl);
        }
        return null;
    }

    public static AnswerResult getQABPopulation(Element htmlBody, String formattedUrl) {
        Elements populationNodes = htmlBody.getElementsByAttributeValue("data-attrid", "dc:/legacy:location_statistical_region_population");

        if (populationNodes.size() > 0) {
            // Takes the first descendant with role="heading". If there is none, get(0) throws.
            Element populationValue = populationNodes.get(0).getElementsByAttributeValue("role", "heading").get(0);
            return new AnswerResult(AnswerResult.POPULATION, populationValue.text(), formattedUrl);
        }
        return null;
    }

    public static AnswerResult getQABStocks(Element htmlBody, String formattedUrl) {
        // Only the first g-card-section under htmlBody is examined, so the Price attribute and the
        // B82lxb controller must both be inside it.
        Element cardContent = htmlBody.selectFirst("g-card-section");
        if (cardContent != null) {
            Elements cardNodes = cardContent.getElementsByAttributeValue("data-attrid", "Price");

            if (cardNodes.size() > 0) {
                Element cardPrice = cardNodes.get(0).getElementsByAttributeValue("jscontroller", "B82lxb").get(0);
                return new AnswerResult(AnswerResult.STOCKS, cardPrice.text(), formattedUrl);
            }
        }
        return null;
    }

    public static AnswerResult getCalculationResult(Element htmlBody, String formattedUrl) {
        // The whole text of the element with id cwos is the answer, and the search is limited to
        // htmlBody.
        Element calculationResult = htmlBody.getElementById("cwos");
        if (calculationResult != null) {
            return new AnswerResult(AnswerResult.CALCULATION, calculationResult.text(), formattedUrl);
        }
        return null;
    }

    public static AnswerResult getWeatherInfo(Element htmlBody, String query, String language, String formattedUrl, Context context) {
        // The presence of wob_tm alone decides that this is a weather card. The other ids read
        // next must then exist, because .text() on a null from getElementById throws.
        Element weatherTemperatureValue = htmlBody.getElementById("wob_tm");
        if (weatherTemperatureValue != null) {
            String temperature = weatherTemperatureValue.text();
            String feelsLike = htmlBody.getElementById("wob_ttm").text();
            String location = htmlBody.getElementById("wob_loc").text();
            String day = htmlBody.getElementById("wob_dts").text();

            String description = htmlBody.getElementById("wob_dc").text();
            String humidity = htmlBody.getElementById("wob_pp").text();

            // Fills the weekday names on the first weather answer.
            if (daysOfWeek == null) {
                initDaysOfWeek();
            }

            // Keeps only the text before the first comma, so "Paris, France" becomes "Paris".
            if (location.contains(",")) {
                location = location.split(",")[0];
            }

            // Today's weekday comes from the device clock in the default time zone as a Calendar
            // constant such as Calendar.MONDAY.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

            String result = null;
            // language must be one of the four tags from initDaysOfWeek; otherwise the lookup
            // yields null and the call that follows throws.
            String todayName = daysOfWeek.get(language).get(dayOfWeek);

            // A case-insensitive substring test decides the tense. If wob_dts reads "Monday 10:00"
            // on a Monday, the answer is "Currently in Paris it's 18 degrees, Sunny.". On another
            // day it is "On Monday 10:00 in Paris will be 18 degrees, Sunny.".
            if (day.toLowerCase().contains(todayName.toLowerCase())) {
                switch (language) {
                    case "en-US":
                        result = String.format("Currently in %s it's %s degrees, %s.", location, temperature, description);
                        break;
                    case "ro-RO":
                        result = String.format("În prezent în %s sunt %s grade, %s.", location, temperature, description);
                        break;
                    case "hu-HU":
                        result = String.format("Jelenleg %s helységben %s fok van, %s.", location, temperature, description);
                        break;
                    case "de-DE":
                        result = String.format("Derzeit ist es in %s %s Grad, %s.", location, temperature, description);
                        break;
                }
            } else {
                switch (language) {
                    case "en-US":
                        result = String.format("On %s in %s will be %s degrees, %s.", day, location, temperature, description);
                        break;
                    case "ro-RO":
                        result = String.format("%s în %s vor fi %s grade, %s.", day, location, temperature, description);
                        break;
                    case "hu-HU":
                        result = String.format("%s %s helységben %s fok lesz, %s.", day, location, temperature, description);
                        break;
                    case "de-DE":
                        result = String.format("Am %s wird es in %s %s Grad sein, %s.", day, location, temperature, description);
                        break;
                }
            }

            return new AnswerResult(AnswerResult.WEATHER, result, formattedUrl);
        }
        return null;
    }

    public static String getOverviewDescription(Element htmlBody) {
        // The matching elements are removed before the lookup, so their text does not end up in
        // the returned description.
        htmlBody.getElementsByClass("Uo8X3b OhScic zsYMMe").remove();

        // Looks for data-attrid "description", which differs from "wa:/description" used by
        // getQABDescription.
        Elements descriptionElement = htmlBody.getElementsByAttributeValue("data-attrid", "description");

        if (descriptionElement.size() > 0) {
            return descriptionElement.get(0).text();
        }
       return null;
    }

    /**
     * Returns the best single answer for query, or null if the fetch fails or nothing matches.
     */
    public static AnswerResult getGeneralResult(Context context, String query, String language) {
        String formattedUrl = getFormattedGoogleUrl(context, query, language);

        Document htmlDocument = getDocument(formattedUrl);
        if (htmlDocument == null) {
            return null;
        }

        // Most extractors work inside the first ULSxyf block, and the others scan the whole
        // document. A page without this block goes straight to the overview description.
        Elements resultsElements = htmlDocument.getElementsByClass("ULSxyf");

        if (resultsElements.size() > 0) {
            Element firstResultsElement = resultsElements.get(0);

            // Every extractor runs before any choice is made, in this order. The removals in
            // getQABDescription, getQABQuotes, getFilmReleaseDate and getResultDate change the
            // tree that later calls and getOverviewDescription see, so reordering these calls can
            // change their results.
            AnswerResult directAnswerResult = getQABDirectAnswerResult(firstResultsElement, formattedUrl);
            AnswerResult exchangeRateResult = getQABExchangeRateResult(firstResultsElement, formattedUrl);
            AnswerResult descriptionResult = getQABDescription(firstResultsElement, formattedUrl);

            AnswerResult childrenResult = getQABChildren(htmlDocument, formattedUrl);
            AnswerResult parentsResult = getQABParents(htmlDocument, formattedUrl);

            AnswerResult booksResult = getQABBooks(htmlDocument, formattedUrl);
            AnswerResult moviesResult = getQABMovies(htmlDocument, formattedUrl);
            AnswerResult albumsResult = getQABAlbums(htmlDocument, formattedUrl);
            AnswerResult recentResult = getQABRecent(htmlDocument, formattedUrl);

            AnswerResult quotesResult = getQABQuotes(firstResultsElement, formattedUrl);

            AnswerResult dateOfBirthResult = getQABDateOfBirth(htmlDocument, formattedUrl);
            AnswerResult placeOfBirthResult = getQABPlaceOfBirth(htmlDocument, formattedUrl);

            AnswerResult dateOfDeathResult = getQABDateOfDeath(htmlDocument, formattedUrl);
            AnswerResult placeOfDeathResult = getQABPlaceOfDeath(htmlDocument, formattedUrl);

            AnswerResult filmReleaseDateResult = getFilmReleaseDate(htmlDocument, formattedUrl);
            AnswerResult resultDate = getResultDate(firstResultsElement, formattedUrl);

            AnswerResult populationResult = getQABPopulation(firstResultsElement, formattedUrl);
            AnswerResult stocksResult = getQABStocks(firstResultsElement, formattedUrl);
            AnswerResult calculationResult = getCalculationResult(firstResultsElement, formattedUrl);
            AnswerResult weatherResult = getWeatherInfo(firstResultsElement, query, language, formattedUrl, context);


            // The first non-null result in this order is returned.
            if (directAnswerResult != null) {
                return directAnswerResult;
            } else if (exchangeRateResult != null) {
                return exchangeRateResult;
            } else if (booksResult != null) {
                return booksResult;
            } else if (moviesResult != null) {
                return moviesResult;
            } else if (albumsResult != null) {
                return albumsResult;
            } else if (recentResult != null) {
                return recentResult;
            } else if (quotesResult != null) {
                return quotesResult;
            } else if (childrenResult != null) {
                return childrenResult;
            } else if (parentsResult != null) {
                return parentsResult;
            } else if (dateOfBirthResult != null && placeOfBirthResult != null) {
                // When both birth results exist they are joined with " \n" into one answer, for
                // example "<date text> \n<place text>". The death pair below is combined the same
                // way.
                return new AnswerResult(AnswerResult.DATE_PLACE_BIRTH, dateOfBirthResult.resultText + " \n" + placeOfBirthResult.resultText, formattedUrl);
            } else if (dateOfBirthResult != null) {
                return dateOfBirthResult;
            } else if (placeOfBirthResult != null) {
                return placeOfBirthResult;
            } else if (dateOfDeathResult != null && placeOfDeathResult != null) {
                return new AnswerResult(AnswerResult.DATE_PLACE_DEATH, dateOfDeathResult.resultText + " \n" + placeOfDeathResult.resultText, formattedUrl);
            } else if (dateOfDeathResult != null) {
                return dateOfDeathResult;
            } else if (placeOfDeathResult != null) {
                return placeOfDeathResult;
            } else if (descriptionResult != null) {
                // The description is computed early but checked late, so it wins only when none of
                // the list, people, birth or death answers matched.
                return descriptionResult;
            } else if (filmReleaseDateResult != null) {
                return filmReleaseDateResult;
            } else if (resultDate != null) {
                return resultDate;
            } else if (populationResult != null) {
                return populationResult;
            } else if (stocksResult != null) {
                return stocksResult;
            } else if (calculationResult != null) {
                return calculationResult;
            } else if (weatherResult != null) {
                return weatherResult;
            }
        }

        // Reached when there is no ULSxyf block or every extractor returned null, and it scans the
        // whole document.
        String descriptionResult = getOverviewDescription(htmlDocument);
        if (descriptionResult != null) {
            return new AnswerResult(AnswerResult.OVERVIEW_DESCRIPTION, descriptionResult, formattedUrl);
        }

        // null tells the caller that the page yielded no answer.
        return null;
    }

}
