/*
 * Holds a static helper that turns a string's MD5 digest into hex, and deletes favorite rows by
 * contact id. The delete goes through a short-lived DatabaseSession opened with the stored context
 * and closed right afterwards.
 */
package app.call;

import java.security.MessageDigest;

public final class FavoriteDao {
    private String tableName;
    public AppContext context;

    public FavoriteDao() {
    }

    public static String md5(String string) {
        char hexDigits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            byte[] strTemp = string.getBytes();
            MessageDigest algm = MessageDigest.getInstance("MD5");
            algm.update(strTemp);
            byte[] digest = algm.digest();
            int digestLength = digest.length;
            // Each digest byte becomes two hex characters, so the 16-byte MD5 digest yields a
            // 32-character lowercase string.
            char str[] = new char[digestLength << 1];
            int k = 0;
            for (int i = 0; i < digestLength; i++) {
                byte byte0 = digest[i];
                // In Java, >>> binds before &, so the byte is sign-extended, shifted, then masked:
                // byte 0xA3 (-93) becomes 0xFFFFFFA3, shifts to 0x0FFFFFFA and masks to 0xA,
                // giving 'a'; the next line gives '3'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception ex) {
            return null;
        }
    }

    public FavoriteDao(AppContext context) {
        tableName = "favorites";
        this.context = context;
    }

    public final void deleteFavorite(ContactRecord contactRecord) {
        DatabaseSession session = new DatabaseSession();
        session.open(context);
        String strFilter = "id" + " = '" + contactRecord.id + "'";
        session.database.delete("favorites", strFilter, null);
        session.database.close();
        session.helper.close();
    }
}
