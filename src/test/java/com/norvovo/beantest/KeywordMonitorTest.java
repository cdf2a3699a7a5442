/*
 * Plain JUnit checks of KeywordMonitor's text rules: normalize(), matchKind() returning "literal",
 * "homophone" or an empty string, and how accept(), test() and setRules() behave over a timed
 * series of utterances.
 */
package com.norvovo.beantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The keyword rules behind the alerts: normalisation, word boundaries, cooldown, homophones, rule lists. */
public class KeywordMonitorTest {
    private static KeywordMonitor.Rule rule(String value) { return new KeywordMonitor.Rule("临时关键词1", value); }

    private static String kind(String value, String text) { return KeywordMonitor.matchKind(rule(value), text); }

    @Test public void normalisesWidthCaseAndChineseNumbers() {
        // Fullwidth Ｂ becomes b and 三 becomes 3; the space after the Latin letter stays, the one
        // between Chinese characters goes, and ! is dropped.
        assertEquals("b 3号", KeywordMonitor.normalize("Ｂ 三 号!"));
        // Worked numbers: 三十 gives 30, 三百零五 gives 305, 两万三千 gives 23000, 一二三 is read digit by
        // digit as 123, and 號 folds to 号; spaces between the words vanish.
        assertEquals("30号305号23000号123号12号", KeywordMonitor.normalize("三十号 三百零五号 两万三千号 一二三号 十二號"));
        assertEquals("张伟 tom", KeywordMonitor.normalize(" 张 伟，TOM "));
        assertEquals("literal", kind("30号", "请三十号到窗口办理"));
        assertEquals("literal", kind("ＴＯＭ", "hi, tom!"));
    }

    @Test public void matchesOnlyWholeWords() {
        // A match may not touch another Latin letter or digit: 12 inside 123 or 3号 after a 1
        // fails, while a Chinese character or a space next to it counts as a boundary.
        assertEquals("", kind("12", "123"));
        assertEquals("", kind("ab", "cabd"));
        assertEquals("", kind("tom", "tom2 here"));
        assertEquals("", kind("3号", "请13号"));
        assertEquals("literal", kind("3号", "请第3号"));
        assertEquals("literal", kind("张伟", "我叫张伟吗"));
        assertEquals("literal", kind("ab", "cab ab"));
    }

    @Test public void alertsOncePerFinalUtteranceAndRuleWithinCooldown() {
        KeywordMonitor monitor = new KeywordMonitor();
        monitor.setRules(Arrays.asList(rule("张伟"), rule("30号")));
        // Seen while disabled: never alerted later.
        assertEquals(0, monitor.accept("bean_live", "s", "u0", "张伟", true, 0).size());
        monitor.setEnabled(true);
        assertEquals(0, monitor.accept("bean_live", "s", "u0", "张伟", true, 1).size());
        // Non-final text and a source other than bean_live give no alert.
        assertEquals(0, monitor.accept("bean_live", "s", "u1", "张伟", false, 1).size());
        assertEquals(0, monitor.accept("phone_mic", "s", "u1", "张伟", true, 1).size());
        assertEquals(1, monitor.accept("bean_live", "s", "u1", "张伟", true, 10_000).size());
        assertEquals(0, monitor.accept("bean_live", "s", "u1", "张伟", true, 20_000).size());
        // 13 999 is 3 999 ms after the alert at 10 000, so it is held back; at 14 000, 4 000 ms
        // later, the name alerts again together with the first hit of 30号.
        assertEquals(0, monitor.accept("bean_live", "s", "u2", "张伟", true, 13_999).size());
        List<KeywordMonitor.Rule> both = monitor.accept("bean_live", "s", "u3", "张伟三十号", true, 14_000);
        assertEquals(2, both.size());
        // A rule reload keeps the cooldown of terms still present.
        monitor.setRules(Arrays.asList(rule("张伟")));
        // 15 000 is only 1 000 ms after the last alert.
        assertEquals(0, monitor.accept("bean_live", "s", "u4", "张伟", true, 15_000).size());
        // Out of the foreground, even an elapsed cooldown of 6 000 ms gives no alert, and test()
        // returns nothing.
        monitor.setForeground(false);
        assertEquals(0, monitor.accept("bean_live", "s", "u5", "张伟", true, 20_000).size());
        assertEquals(0, monitor.test("张伟").size());
    }

    @Test public void namesMatchBySoundOnlyWhenPhonetic() {
        KeywordMonitor.Rule name = new KeywordMonitor.Rule("姓名", "张 伟", true);
        // The spaced value still matches a same-sounding name but not a different one; a plain
        // rule with the same text never matches by sound.
        assertEquals("homophone", KeywordMonitor.matchKind(name, "章维你过来"));
        assertEquals("", KeywordMonitor.matchKind(name, "张飞你过来"));
        assertEquals("", kind("张伟", "章维你过来"));
        assertNull(new KeywordMonitor.Rule("姓名", "伟", true).sounds);
        assertNull(new KeywordMonitor.Rule("姓名", "Tom张", true).sounds);
    }

    @Test public void ruleListDropsEmptyAndMergesSameTerm() {
        KeywordMonitor monitor = new KeywordMonitor();
        // 三十号 and 30 号 normalise to one term and merge, keeping the earliest rule's label; a value
        // of only a space and a comma normalises to nothing and is dropped.
        monitor.setRules(Arrays.asList(new KeywordMonitor.Rule("姓名", "三十号"), rule("30 号"), rule(" ，")));
        assertEquals(1, monitor.ruleCount());
        monitor.setEnabled(true);
        assertEquals("姓名", monitor.test("三十号").get(0).label);
    }
}
