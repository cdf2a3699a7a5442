/*
 * Stand-in for the cloud's models (used by CloudStandIn): speech recognition, emotion estimation and the language
 * model that writes replies are not rebuilt. Plain rules computed from the input instead: a received audio session
 * is described (length, level), emotion is read from a few cue words in the text, and replies are four fixed
 * intents with a tone in brackets, one echoing what was said.
 */
package com.norvovo.stubs;

import java.util.Locale;

import org.json.JSONArray;

final class CloudRules {
    private static final String[][] MOODS = {
            {"angry", "急促", "！", "!", "生气", "烦死", "快点"},
            {"sad", "低落", "唉", "难过", "伤心", "好累"},
            {"happy", "轻快", "哈哈", "太好了", "开心", "谢谢"}};

    private CloudRules() { }

    /** What a session of PCM16 audio holds, in place of the words a recogniser would find. */
    static String describe(byte[] pcm, int rate, int channels, int chunks) {
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)) / 32768.0;
            sum += sample * sample;
        }
        int samples = pcm.length / 2;
        double level = samples == 0 || sum == 0 ? -96 : Math.max(-96, 10 * Math.log10(sum / samples));
        return String.format(Locale.ROOT, "收到录音豆音频 %.1f 秒（%d Hz，%d 声道，%d 块，平均电平 %.0f dBFS）",
                samples / (double) channels / rate, rate, channels, chunks, level);
    }

    /** {emotion, tone, evidence} from cue words in the text. */
    static String[] emotion(String text) {
        for (String[] mood : MOODS)
            for (int i = 2; i < mood.length; i++)
                if (text.contains(mood[i])) return new String[]{mood[0], mood[1], "文字线索「" + mood[i] + "」（仅按文字估计）"};
        return new String[]{"neutral", "平稳", "未见情绪字词（仅按文字估计）"};
    }

    /** Four different replies, each ending in a tone label; the first follows the mood when one is given. */
    static JSONArray options(String text, String mood) {
        boolean question = text.trim().matches("(?s).*([?？吗呢么])\\s*$");
        String gist = text.replaceAll("[\\s()（）?？!！。，,.“”\"]+", " ").trim();
        if (gist.length() > 10) gist = gist.substring(0, 10) + "…";
        String first = "angry".equals(mood) ? "别着急，我们慢慢说（安抚）"
                : "sad".equals(mood) ? "辛苦了，我陪你想办法（关心）"
                : "happy".equals(mood) ? "太好了，替你高兴（开心）"
                : question ? "好的，没问题（同意）" : "嗯，我明白了（平和）";
        return new JSONArray().put(first).put(question ? "抱歉，这次不太方便（婉拒）" : "谢谢你告诉我（感谢）")
                .put("你是说“" + gist + "”吗？（确认）").put("我想一想再回复你（保留）");
    }
}
