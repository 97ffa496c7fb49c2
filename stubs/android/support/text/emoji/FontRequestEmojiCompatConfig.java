/*
 * Stand-in for support-emoji's FontRequestEmojiCompatConfig (see EmojiCompat): the font named by
 * the FontRequest is fetched from its provider with support-compat's FontsContractCompat.
 */
package android.support.text.emoji;

import android.content.Context;
import android.support.v4.provider.FontRequest;
import android.support.v4.provider.FontsContractCompat;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {

    private final Context context;
    private final FontRequest request;

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
    }

    @Override
    Throwable loadFont() throws Exception {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            return new RuntimeException("Fetching the font failed with status " + result.getStatusCode());
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts.length == 0 || fonts[0].getResultCode() != FontsContractCompat.Columns.RESULT_CODE_OK) {
            return new RuntimeException("The provider returned no font");
        }
        // Success here needs only an OK result code; the font file is never read, unlike
        // support-emoji, which builds emoji metadata from it.
        return null;
    }
}
