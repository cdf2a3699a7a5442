/*
 * Screens finished live-caption utterances for configured terms and reports which ones should
 * raise an alert. Incoming text and rule terms both pass through normalize, so width, case,
 * punctuation and Chinese numbers before 号 compare equal. accept drops repeat utterances by
 * session and utterance id, gates on the enabled and foreground flags, then applies a per-term
 * cooldown. matchKind first looks for a literal hit at word-safe boundaries and then falls back to
 * NameSounds for homophones.
 */
package com.norvovo.beantest;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class KeywordMonitor {
    /**
     * Per-term quiet window in milliseconds: a term alerted at now=10000 is suppressed at 13000
     * (3000 < 4000) and allowed again at 14000.
     */
    static final long COOLDOWN_MS = 4_000;
    /**
     * Captures a run of Arabic or Chinese numerals followed by 号 or 號, so normalize can rewrite
     * the number into Arabic digits.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "([0-9零〇一二两三四五六七八九十百千万]+)\\s*[号號]");

    static final class Rule {
        final String label;
        final String value;
        final String normalized;
        final String[] sounds;

        Rule(String label, String value) {
            this(label, value, false);
        }

        /**
         * Pronunciation data is built only when phonetic is requested, and NameSounds may still
         * return null, which turns off homophone matching for this rule.
         */
        Rule(String label, String value, boolean phonetic) {
            this.label = label;
            this.value = value.trim();
            this.normalized = normalize(this.value);
            this.sounds = phonetic ? NameSounds.ofName(this.normalized) : null;
        }
    }

    private boolean enabled;
    private List<Rule> rules = Collections.emptyList();
    private final LinkedHashMap<String, Boolean> seen = new LinkedHashMap<>();
    private final Map<String, Long> lastAlert = new LinkedHashMap<>();
    private boolean foreground = true;

    /**
     * Deduplicates by normalized form, keeping the first rule for each form and dropping rules
     * that normalize to nothing. Cooldowns are kept only for terms that survive, so re-saving the
     * same list does not reset them.
     */
    void setRules(List<Rule> next) {
        LinkedHashMap<String, Rule> unique = new LinkedHashMap<>();
        for (Rule rule : next) if (!rule.normalized.isEmpty()) unique.putIfAbsent(rule.normalized, rule);
        rules = new ArrayList<>(unique.values());
        lastAlert.keySet().retainAll(unique.keySet());
    }

    int ruleCount() {
        return rules.size();
    }

    void setEnabled(boolean value) {
        enabled = value;
    }

    void setForeground(boolean value) {
        foreground = value;
    }

    /**
     * Only finished bean_live results with a non-empty session and utterance are considered. The
     * utterance is recorded as seen before the enabled and foreground check, so a copy re-sent
     * after enabling does not alert.
     */
    List<Rule> accept(String type, String session, String utterance,
                      String text, boolean finished, long now) {
        if (!"bean_live".equals(type) || !finished || session == null || session.isEmpty()
                || utterance == null || utterance.isEmpty()) return Collections.emptyList();
        String key = session + '\0' + utterance;
        if (seen.containsKey(key)) return Collections.emptyList();
        seen.put(key, true);
        while (seen.size() > 256) seen.remove(seen.keySet().iterator().next());
        if (!enabled || !foreground) return Collections.emptyList();
        List<Rule> hits = find(text);
        List<Rule> alerts = new ArrayList<>();
        for (Rule hit : hits) {
            Long previous = lastAlert.get(hit.normalized);
            // Suppressed hits leave lastAlert unchanged, so the window counts from the last alert
            // that was actually reported.
            if (previous != null && now - previous < COOLDOWN_MS) continue;
            alerts.add(hit);
            lastAlert.put(hit.normalized, now);
        }
        return alerts;
    }

    /**
     * Same matching as accept but without duplicate or cooldown bookkeeping; it is still blocked
     * while disabled or in the background.
     */
    List<Rule> test(String text) {
        return enabled && foreground ? find(text) : Collections.emptyList();
    }

    private List<Rule> find(String text) {
        List<Rule> out = new ArrayList<>();
        for (Rule rule : rules) if (!matchKind(rule, text).isEmpty()) out.add(rule);
        return out;
    }

    /**
     * Returns "literal", "homophone" or "". For example, rule "7号" inside "17号" has the digit 1
     * before it, so that occurrence is rejected and the search moves on one position.
     */
    static String matchKind(Rule rule, String text) {
        String hay = normalize(text);
        int from = 0;
        while ((from = hay.indexOf(rule.normalized, from)) >= 0) {
            int end = from + rule.normalized.length();
            boolean startSafe = from == 0 || !conflictingWordJoin(
                    rule.normalized.codePointAt(0), hay.codePointBefore(from));
            boolean endSafe = end == hay.length() || !conflictingWordJoin(
                    rule.normalized.codePointBefore(rule.normalized.length()),
                    hay.codePointAt(end));
            if (startSafe && endSafe) return "literal";
            from++;
        }
        // Homophones are checked against the raw text, not the normalized hay.
        return NameSounds.contains(text, rule.sounds) ? "homophone" : "";
    }

    /**
     * The second argument is the neighbouring character on either side. Digits clash with digits,
     * and Latin clashes with Latin or digits, so "bob" does not match inside "bobby". Han never
     * clashes.
     */
    private static boolean conflictingWordJoin(int ruleCodePoint, int before) {
        if (Character.isDigit(ruleCodePoint)) return Character.isDigit(before);
        if (Character.UnicodeScript.of(ruleCodePoint) == Character.UnicodeScript.LATIN) {
            return Character.UnicodeScript.of(before) == Character.UnicodeScript.LATIN
                    || Character.isDigit(before);
        }
        // CJK has no spaces, so adjacent Han text must not automatically veto a term.
        return false;
    }

    /**
     * Example: "三十二 號!" becomes "32号", since the numeral rewrite runs before punctuation becomes
     * spaces and spaces between Han and digits are removed.
     */
    static String normalize(String text) {
        if (text == null) return "";
        String s = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        Matcher matcher = NUMBER.matcher(s);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find())
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(number(matcher.group(1)) + "号"));
        matcher.appendTail(buffer);
        s = buffer.toString().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        // Drop spaces between Han characters and digits; Latin words stay separated.
        return s.replaceAll("(?<=[\\p{IsHan}0-9])\\s+(?=[\\p{IsHan}0-9])", "");
    }

    /**
     * Without unit characters, each character maps to a single digit ("一二三" gives "123", "两〇"
     * gives "20"). With units, value is accumulated: "三万五千" gives 30000 + 5000 = 35000, and "十五"
     * gives 15.
     */
    private static String number(String raw) {
        if (!raw.matches(".*[十百千万].*")) {
            StringBuilder plain = new StringBuilder();
            for (char ch : raw.toCharArray()) {
                int i = "零一二三四五六七八九".indexOf(ch);
                plain.append(ch == '〇' ? "0" : ch == '两' ? "2" : i >= 0 ? String.valueOf(i) : String.valueOf(ch));
            }
            return plain.toString();
        }
        int total = 0;
        int section = 0;
        int current = 0;
        for (char ch : raw.toCharArray()) {
            int digit = ch == '两' ? 2 : ch == '〇' ? 0 : "零一二三四五六七八九".indexOf(ch);
            if (digit < 0 && ch >= '0' && ch <= '9') digit = ch - '0';
            int unit = ch == '十' ? 10 : ch == '百' ? 100 : ch == '千' ? 1000 : 0;
            if (digit >= 0) current = digit;
            else if (unit > 0) {
                // A unit with no digit before it counts as one, as in 十 meaning 10.
                if (current == 0) current = 1;
                section += current * unit;
                current = 0;
            } else if (ch == '万') {
                total += (section + current == 0 ? 1 : section + current) * 10000;
                section = 0;
                current = 0;
            }
        }
        return String.valueOf(total + section + current);
    }
}
