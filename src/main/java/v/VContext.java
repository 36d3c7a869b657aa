/*
 * Shared constants: the UTF-8 charset, the JVM's available processor count, and twice that count.
 */
package v;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public interface VContext {
    Charset UTF_8 = StandardCharsets.UTF_8;
    int CORE_NUM = Runtime.getRuntime().availableProcessors();
    int CORE_NUM_DOUBLE = CORE_NUM << 1;
}
