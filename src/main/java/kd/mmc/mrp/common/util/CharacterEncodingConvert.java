/*
 * Turns text into an identifier-safe string: ASCII letters, digits and underscore stay, and any
 * other char becomes u plus four lowercase hex digits of its UTF-16 value.
 */
package kd.mmc.mrp.common.util;

/**
 * 字符编码转换
 */
public class CharacterEncodingConvert {

    /**
     * 把文本转为可作字段标识的字符串：字母、数字和下划线保留，其余字符（中文、括号等）转为 u 加四位十六进制码，
     * 如 "[采购]" 转为 "u005bu91c7u8d2du005d"
     */
    public static String chineseToUnicode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
