// Local stand-in for the app's backend server: the web search page that the app reads answers from.
package stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a result page in the markup the app's search reader looks for: a fact from facts.tsv as
 * a direct answer, arithmetic in the query (operator words from arithmetic_words.tsv) as a
 * calculator result. A query with neither gets an empty result block.
 */
class SearchPage {
    private static final Pattern TOKEN = Pattern.compile("\\d+(?:\\.\\d+)?|[-+*/]|[^\\s\\d+*/-]+");
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?");

    static String build(String query) throws IOException {
        String q = query == null ? "" : query;
        StringBuilder block = new StringBuilder();

        String fact = fact(q);
        if (fact != null) {
            block.append("<div class=\"Z0LcW\">").append(escape(fact)).append("</div>");
        }
        String calculation = calculate(q);
        if (calculation != null) {
            block.append("<span id=\"cwos\">").append(calculation).append("</span>");
        }

        return "<html><body><div id=\"main\"><div class=\"ULSxyf\">" + block + "</div></div></body></html>";
    }

    /**
     * The answer of the first fact whose key phrase occurs in the query.
     */
    private static String fact(String query) throws IOException {
        String normalized = " " + BackendServer.normalize(query) + " ";
        // Row: key phrase, answer.
        for (String[] row : BackendServer.rows("facts.tsv")) {
            if (normalized.contains(" " + BackendServer.normalize(row[0]) + " ")) {
                return row[1];
            }
        }
        return null;
    }

    /**
     * The value of the first run "number operator number ..." in the query, * and / before + and -;
     * null when there is none or it divides by zero.
     */
    private static String calculate(String query) throws IOException {
        // Operator words become their symbols, e.g. "12 times 7" becomes "12 * 7".
        String text = " " + symbolsKept(query) + " ";
        // Row: operator word or words, symbol.
        for (String[] row : BackendServer.rows("arithmetic_words.tsv")) {
            text = text.replace(" " + BackendServer.normalize(row[0]) + " ", " " + row[1] + " ");
        }

        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }

        for (int start = 0; start < tokens.size(); start++) {
            int end = start;
            while (end + 2 < tokens.size() && isOperator(tokens.get(end + 1)) && isNumber(tokens.get(end + 2))) {
                end += 2;
            }
            if (isNumber(tokens.get(start)) && end > start) {
                try {
                    return evaluate(tokens.subList(start, end + 1)).stripTrailingZeros().toPlainString();
                } catch (ArithmeticException e) {
                    return null;
                }
            }
        }
        return null;
    }

    // Lower case without diacritics, keeping decimal numbers and + - * / as separate words.
    private static String symbolsKept(String query) {
        String spaced = query.replaceAll("([-+*/])", " $1 ");
        StringBuilder kept = new StringBuilder();
        for (String part : spaced.trim().split("\\s+")) {
            if (part.matches("[-+*/]") || NUMBER.matcher(part).matches()) {
                kept.append(part).append(' ');
            } else {
                kept.append(BackendServer.normalize(part)).append(' ');
            }
        }
        return kept.toString().trim();
    }

    private static boolean isNumber(String token) {
        return NUMBER.matcher(token).matches();
    }

    private static boolean isOperator(String token) {
        return token.length() == 1 && "+-*/".contains(token);
    }

    // tokens alternate number, operator, number, ...
    private static BigDecimal evaluate(List<String> tokens) {
        List<BigDecimal> terms = new ArrayList<>();
        List<String> signs = new ArrayList<>();
        BigDecimal term = new BigDecimal(tokens.get(0));
        for (int i = 1; i < tokens.size(); i += 2) {
            String operator = tokens.get(i);
            BigDecimal number = new BigDecimal(tokens.get(i + 1));
            if (operator.equals("*")) {
                term = term.multiply(number);
            } else if (operator.equals("/")) {
                term = term.divide(number, MathContext.DECIMAL64);
            } else {
                terms.add(term);
                signs.add(operator);
                term = number;
            }
        }
        terms.add(term);

        BigDecimal result = terms.get(0);
        for (int i = 0; i < signs.size(); i++) {
            result = signs.get(i).equals("+") ? result.add(terms.get(i + 1)) : result.subtract(terms.get(i + 1));
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
