/*
 * Text helper for reading a stream. readFromInputStream decodes with the platform default charset,
 * ends every line with "\n" (the last one and "\r\n" endings included), and closes the stream when
 * it finishes or fails.
 */
package bridavex.swiftconnection.drive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {

    /**
     * Reads the whole stream as text, each line followed by "\n".
     */
    public static String readFromInputStream(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        }
        return builder.toString();
    }
}
