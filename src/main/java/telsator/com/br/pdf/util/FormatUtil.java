/*
 * Formats a byte count as a size in binary units, such as 1.5 KiB.
 */
package telsator.com.br.pdf.util;

public class FormatUtil {

    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // exp is the power of 1024 to use: 1536 gives exp 1, letter K and 1.5 KiB.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp - 1) + "i";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }
}
