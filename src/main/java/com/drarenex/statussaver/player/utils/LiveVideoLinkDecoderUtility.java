/*
 * Decodes scrambled link strings and trims URLs for the live player. Both decoders build the
 * output with the same interleave: characters at even positions are appended and characters at odd
 * positions are prepended. They differ only in how each character is read. decodeVideoUrl shifts
 * every character down by 3. decodeDynamicValue reads two hex digits per character.
 */
package com.drarenex.statussaver.player.utils;

public class LiveVideoLinkDecoderUtility
{
    public static String decodeVideoUrl(String encodedUrl)
    {
        // Example: for "def", shifting gives a, b, c. Then a is appended, b is prepended and c is
        // appended, giving "bac".
        String result = "";
        int i = 0, j = -1;

        for (int x = 0, l = encodedUrl.length(); x < l; ++x)
        {
            char val = (char) (encodedUrl.charAt(x) - 3);

            // On entry j always equals i - 1, so the i > j test holds on the first pass and the
            // loop exits after one placement.
            while (true)
            {
                if (i % 2 == 0)
                {
                    result += val;

                    if (i > j)
                    {
                        ++j;
                        break;
                    }
                }
                else
                {
                    result = val + result;

                    if (i > j)
                    {
                        ++j;
                        break;
                    }
                }

                --j;
            }

            ++i;
        }

        return result;
    }

    public static String clearUrl(String url)
    {
        for(int i=0; i<3; i++)
        {
            int firstIndex = url.indexOf("/");
            url = url.substring(firstIndex+1);
        }

        return url;
    }

    public static String decodeDynamicValue(String value)
    {
        String result = "";
        int i = 0, j = -1;

        // The body also increments x and y, so each pass advances two digits. A trailing single
        // digit at an odd length is ignored. A non-hex pair throws NumberFormatException to the
        // caller.
        for (int x=0, y=1; x < value.length() && y < value.length(); ++x, ++y)
        {
            // Example: "414243" reads 0x41, 0x42, 0x43, giving 'A', 'B', 'C'. The interleave then
            // yields "BAC".
            int total = Integer.parseInt("" + value.charAt(x) + value.charAt(y), 16);
            char val = (char) total;

            while (true)
            {
                if (i % 2 == 0)
                {
                    result += val;

                    if (i > j)
                    {
                        ++j;
                        break;
                    }
                }
                else
                {
                    result = val + result;

                    if (i > j)
                    {
                        ++j;
                        break;
                    }
                }

                --j;
            }

            ++i;
            ++y;
            ++x;
        }

        return result;
    }
}
