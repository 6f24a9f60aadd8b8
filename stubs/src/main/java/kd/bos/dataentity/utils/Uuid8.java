// Stand-in for the platform's short id generator: 8 characters drawn from a random UUID.
package kd.bos.dataentity.utils;

import java.util.UUID;

public final class Uuid8 {

    private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private Uuid8() {
    }

    public static String generateShortUuid() {
        String hex = UUID.randomUUID().toString().replace("-", "");
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            int v = Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
            sb.append(CHARS[v % 0x3E]);
        }
        return sb.toString();
    }
}
