/*
 * Gives names written in Chinese a per-character pinyin pattern and finds text containing
 * characters that sound the same in the same order. KeywordMonitor uses this to catch homophones
 * of a name.
 */
package com.norvovo.beantest;

import com.github.promeg.pinyinhelper.Pinyin;

import java.text.Normalizer;

final class NameSounds {
    /**
     * Returns null for single characters and for any name containing a non-Chinese character.
     */
    static String[] ofName(String name) {
        // Single characters and names with non-Chinese characters get no sound pattern.
        if (name.length() < 2) return null;
        String[] sounds = new String[name.length()];
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!Pinyin.isChinese(ch)) return null;
            sounds[i] = Pinyin.toPinyin(ch);
        }
        return sounds;
    }

    static boolean contains(String text, String[] sounds) {
        if (sounds == null || text == null) return false;
        // Only spaces and tabs are removed, so a name split by spacing still matches, but
        // punctuation between characters breaks the run.
        String s = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replaceAll("[\\p{Zs}\\t]+", "");
        for (int start = 0; start + sounds.length <= s.length(); start++) {
            int i = 0;
            while (i < sounds.length) {
                char ch = s.charAt(start + i);
                if (!Pinyin.isChinese(ch) || !sounds[i].equals(Pinyin.toPinyin(ch))) break;
                i++;
            }
            if (i == sounds.length) return true;
        }
        return false;
    }
}
